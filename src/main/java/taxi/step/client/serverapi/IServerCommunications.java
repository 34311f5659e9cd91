package taxi.step.client.serverapi;

import java.util.ArrayList;

/**
 * Interface to organize client/server communications.
 * User can send data,receive or just call function on the server.
 * Communication with server is async
 */
public interface IServerCommunications {
    /**
     * Per the async contract, this returns without waiting for the server's reply.
     */
    void doAsyncRequestToServer(IServerRequest serverRequest);

    void doAsyncRequestsToServer(ArrayList<IServerRequest> requestsArray);
}
