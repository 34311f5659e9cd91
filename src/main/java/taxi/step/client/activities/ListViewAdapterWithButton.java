/*
 * Adapter that lists the stop points of a route with a remove button on each row, showing every
 * entry of the address list except the first and the last. Row views are recycled. Each row's text
 * and button get ids taken from their AddressInfo, so onClick finds the clicked entry by matching
 * ids and calls MainActivity to edit or remove it.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.data.AddressInfo;

public class ListViewAdapterWithButton extends BaseAdapter implements View.OnClickListener {
    private final static String LOG_TAG = "MainActivity";
    private LayoutInflater inflater     = null;
    private ArrayList<AddressInfo> data = null;
    private MainActivity mainActivity = null;
    public ListViewAdapterWithButton(MainActivity activity, ArrayList<AddressInfo> data) {
        mainActivity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }
//<editor-fold desc="Переопределены методы">
    @Override
    public int getCount() {
        // The first and last entries are left out, so five addresses give a count of 3, and two or
        // fewer give 0.
        if (data != null &&
            data.size() > 2) {
            return data.size()-2;
        } else {
            return 0;
        }
    }

    @Override
    public AddressInfo getItem(int i) {
        // Position i maps to data index i + 1. With five addresses, positions 0 to 2 return
        // indices 1 to 3, and any position past the second-to-last entry returns null.
        if (data != null &&
            i + 1 < data.size() - 1)
        {
            return data.get(i + 1);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.address_list_item_with_cross, viewGroup, false);
            // The children's ids are replaced below, so a reused row finds them by these tags.
            v.setTag(R.id.tvText, v.findViewById(R.id.tvText));
            v.setTag(R.id.buttonRemoveAddress, v.findViewById(R.id.buttonRemoveAddress));
        }
        if (data != null &&
            i + 1 < data.size()-1)
        {
            final int position = i;
            AddressInfo addressInfo = getItem(position);
            if (addressInfo != null) {
                TextView tv = (TextView) v.getTag(R.id.tvText);
                if (tv != null) {
                    tv.setText(addressInfo.addressStr);
                    // Setting the ids from the entry is what lets onClick find it again, since one
                    // listener serves every row.
                    tv.setId(addressInfo.textViewId);
                    tv.setOnClickListener(this);
                }
                ImageButton ib = (ImageButton) v.getTag(R.id.buttonRemoveAddress);
                if (ib != null) {
                    ib.setId(addressInfo.buttonId);
                    ib.setOnClickListener(this);
                }
            }
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        Log.i(LOG_TAG, "onClick v.getId = " + v.getId());
        //находим итем, на котором нажали
        for (AddressInfo addressInfo : data) {
            if (v.getId() == addressInfo.buttonId) {
                Log.i(LOG_TAG, "onClick found addressInfo: address = " + addressInfo.addressStr + ", calling removeStopPoint");
                mainActivity.removeStopPoint(addressInfo);
                break;
            } else if (v.getId() == addressInfo.textViewId) {
                addressInfo.selected = true;
                mainActivity.editStopPoint(addressInfo);
            }
        }
    }
//</editor-fold>
}
