package taxi.step.client.activities;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Vertical LinearLayoutManager for the order screen's address list.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    private static final String LOG_TAG = "MyLinearLayoutManager";

    public MyLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    /**
     * SubmitOrderActivityNavBar removes entries from the adapter's list without notifying the
     * adapter (the list is rebuilt later), so a layout pass in between may hit RecyclerView's
     * "Inconsistency detected" IndexOutOfBoundsException; it is logged instead of crashing.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "onLayoutChildren: " + e.getMessage());
        }
    }
}
