/*
 * Pairs the error text of a failed request with that request's index; getObject returns the text
 * as a String.
 */
package taxi.step.client.map;

import taxi.step.client.async.IInternalEvent;

/**
 * Carries the error text of a failed RouteProvider request.
 */
public class RouteReceiveErrorEvent implements IInternalEvent {
    private String error;
    private int index;

    public RouteReceiveErrorEvent(String error, int index) {
        this.error = error;
        this.index = index;
    }

    @Override
    public String getObject() {
        return error;
    }

    public int getIndex() {
        return index;
    }
}
