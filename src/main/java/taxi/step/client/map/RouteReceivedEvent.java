package taxi.step.client.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import taxi.step.client.async.IInternalEvent;

/**
 * Carries the decoded route points; index is the one passed to RouteProvider.fetchUrlAsync.
 */
public class RouteReceivedEvent implements IInternalEvent {
    private ArrayList<LatLng> route;
    private int index;

    public RouteReceivedEvent(ArrayList<LatLng> route, int index) {
        this.route = route;
        this.index = index;
    }

    @Override
    public ArrayList<LatLng> getObject() {
        return route;
    }

    public int getIndex() {
        return index;
    }
}
