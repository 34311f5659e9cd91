package taxi.step.client.serverapi;

/**
 * ServerCommunications.killSession sends this with empty callbacks and no parameters.
 */
public abstract class ServerRequestKillSession implements IServerRequest {
	
	private static final String ACTION = "?action=kill_session";
	
	@Override
	public String getUrl() {
        return SERVER_ADDRESS + ACTION;
	}

	@Override
	public String getPostParameters() {
		return "";
	}

	/**
	 * there are no requests to perform after current session killed; 
	 */
	@Override
	public boolean doNext() {
		return false;
	}
	
}
