package taxi.step.client.serverapi;

/**
 * Sends no parameters; the finish_order action in the URL selects the operation.
 */
public abstract class ServerRequestFinishOrder implements IServerRequest {
	
	private static final String ACTION = "?action=finish_order";

	@Override
	public String getUrl() {
        return SERVER_ADDRESS + ACTION;
	}

	@Override
	public String getPostParameters() {
		return "";
	}

	/**
	 * there are no requests to perform after success order finishing 
	 */
	@Override
	public boolean doNext() {
		return false;
	}

}
