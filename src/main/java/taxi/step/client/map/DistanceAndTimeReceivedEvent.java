package taxi.step.client.map;

import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.RouteDistanceAndTime;

/**
 * Carries a route's distance (metres) and time (seconds); index is the one passed to
 * RouteProvider.fetchDistanceAndTimeAsync.
 */
public class DistanceAndTimeReceivedEvent implements IInternalEvent {
    private RouteDistanceAndTime distanceAndTime;
    private int index;

    public DistanceAndTimeReceivedEvent(RouteDistanceAndTime distanceAndTime, int index) {
        this.distanceAndTime = distanceAndTime;
        this.index = index;
    }

    @Override
    public RouteDistanceAndTime getObject() {
        return distanceAndTime;
    }

    public int getIndex() {
        return index;
    }
}
