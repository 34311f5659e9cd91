/*
 * Adds nothing to SwipeRefreshLayout; one constructor is for creating it in code, the other takes
 * the attributes when XML layout inflation creates it.
 */
package taxi.step.client.draglistview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The SwipeRefreshLayout around the drag list in list_layout.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
