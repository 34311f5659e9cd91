/*
 * Binds address entries to rows of a draggable list and reports the row height to an async event
 * worker. Each created view holder is kept in a field, along with its parent, so getLineHeight can
 * measure that view against the screen width. onBindViewHolder fills the row text and tags the
 * view with its entry. It then posts the measured height as a DragListOnBindViewHolder event. The
 * grab-handle id and long-press flag given to the constructor are passed to every view holder.
 */
package taxi.step.client.draglistview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AddressInfo1;

public class ItemAdapter extends DragItemAdapter<AddressInfo1, ItemAdapter.ViewHolder> {

    private static final String LOG_TAG = "MainActivity";
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private AsyncWorker<IInternalEvent> mEventHandler;
    /**
     * Last view holder created, not necessarily the one being bound; getLineHeight always measures
     * this one.
     */
    private ViewHolder holder;
    private ViewGroup parent;

    public ItemAdapter(ArrayList<AddressInfo1> list, int layoutId, int grabHandleId, AsyncWorker<IInternalEvent>  eventHandler, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        mEventHandler = eventHandler;
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        this.parent = parent;
        holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).addressStr;
        holder.mText.setText(text);
        holder.itemView.setTag(mItemList.get(position));
        // Posted on every bind, so scrolling or refreshing sends one height event per row bound.
        mEventHandler.handleEventAsync(new DragListOnBindViewHolder(getLineHeight()));
    }

    public int getLineHeight() {
        // measures the last created item view against the screen width
        if (parent == null || holder == null) {
            return 0;
        }

        // The parent's context must be an Activity, or this cast throws ClassCastException.
        Point size = new Point();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getSize(size);

        // Width is capped at the screen width minus 16 dp, while a height spec of 0 means
        // unspecified, so the view takes its natural height.
        holder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(
                        size.x - dpToPx(holder.itemView.getContext(), 16),
                        View.MeasureSpec.AT_MOST
                ),
                0
        );

        // Adds one twelfth of the measured height, rounded down by integer division: 120 px gives
        // 130, 125 gives 135.
        return holder.itemView.getMeasuredHeight() + holder.itemView.getMeasuredHeight() / 12;
    }

    private int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().
                getDisplayMetrics();
        // Scales by horizontal dpi over the 160 dpi baseline rather than by screen density: 16 dp
        // at an xdpi of 320 gives 32 px.
        int px = Math.round(dp * (displayMetrics.xdpi
                / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The row id comes from the entry's uniqueValue field.
        return mItemList.get(position).uniqueValue;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView mText;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        @Override
        public void onItemClicked(View view) {
            Toast.makeText(view.getContext(), "Item clicked", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onItemLongClicked(View view) {
            Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();

            return true;
        }
    }
}
