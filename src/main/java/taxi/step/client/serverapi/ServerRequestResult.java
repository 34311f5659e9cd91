package taxi.step.client.serverapi;

/**
 * One object carries either outcome. On failure resultDescription holds error text, which the
 * retry loop checks for a "NO SESSION" prefix.
 */
public class ServerRequestResult {
	/** boolean value indicates whether the operation was successful */
	public boolean result = false;
	/** result of the operation descriptive text, could take a error of failed operation or
	 * result mast be parsed*/
	public String resultDescription = ""; // here either error or parsed result mast be

	public ServerRequestResult(){}

	public ServerRequestResult(boolean result, String resultDescription) {
		this.result = result;
		this.resultDescription = resultDescription;
	}
}
