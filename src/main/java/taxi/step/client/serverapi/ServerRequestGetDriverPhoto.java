/*
 * Asks get_driver_photo for a driver's photo, posting the id as it stands: id 17 gives
 * "id_driver=17", and a null id gives "id_driver=null".
 */
package taxi.step.client.serverapi;

public abstract class ServerRequestGetDriverPhoto implements IServerRequest {

    private static final String ACTION = "?action=get_driver_photo";
    private String driverId = null;

    public ServerRequestGetDriverPhoto(String driverId) {
        this.driverId = driverId;
    }

    @Override
    public String getUrl() {
        return SERVER_ADDRESS + ACTION;
    }

    @Override
    public String getPostParameters() {
        return "id_driver=" + driverId;
    }

    /**
     * there are no requests to perform after getting driver photo
     */
    @Override
    public boolean doNext() {
        return false;
    }

}
