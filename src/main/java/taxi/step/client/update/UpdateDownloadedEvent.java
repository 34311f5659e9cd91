/*
 * Event whose getObject returns the local URI string of a downloaded update package.
 */
package taxi.step.client.update;

import taxi.step.client.async.IInternalEvent;

public class UpdateDownloadedEvent implements IInternalEvent {

    private String uri = null;

    public UpdateDownloadedEvent(String uri) {
        this.uri = uri;
    }

    @Override
    public String getObject() {
        return uri;
    }
}
