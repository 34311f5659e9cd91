/*
 * Event carrying a measured item row height in pixels, posted to the event worker on each bind.
 */
package taxi.step.client.draglistview;

import taxi.step.client.async.IInternalEvent;

public class DragListOnBindViewHolder implements IInternalEvent {
    private int lineHeight;

    public DragListOnBindViewHolder(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public Object getObject() {
        return lineHeight;
    }
}
