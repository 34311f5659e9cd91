package taxi.step.client.serverapi;

public interface IServerRequest {
    /**
     * The base address ends with a slash, so any path appended to it should not start with one.
     */
    public final static String SERVER_ADDRESS = "https://cms.ride-service.example/api/client/";

    /**
     * Get url of server side entity.
     */
    String getUrl();

    /**
     * Get POST parameters of the request.
     */
    String getPostParameters();

    /**
     * Do something with received data.
     */
    void onSuccess(ServerRequestResult result);

    /**
     * Auxiliary method there is some error in process of sending/receiving data to/from server side.
     */
    void onError(ServerRequestResult errorMessage);

    /**
     * Mark that right after this action following should be executed.
     */
    boolean doNext();

}
