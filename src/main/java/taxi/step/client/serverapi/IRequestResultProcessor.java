package taxi.step.client.serverapi;

/**
 * Abstract listener for report server call result
 */
public interface IRequestResultProcessor {
    /**
     * @param result-result of server call.
     */
    boolean processResult(ServerRequestResult result);
}
