/*
 * Shows the rider's past trips as a list read from the private preferences file RidesHistory,
 * where a JSON array of order records is stored as one string. onCreateView loads and parses that
 * string into OrderHistoryData objects and binds them through AddressAdapter. A tap turns the
 * chosen record back into JSON and opens RideDetailsActivity with it. clearHistory empties both
 * the preferences file and the in-memory list and rebinds the view, so it relies on onCreateView
 * having set the fields first.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.location.LocationAddressHelper;

public class RidesPastFragment extends Fragment {

    public static final String HISTORY = "RidesHistory";

    private SharedPreferences historyPrefs = null;
    private ArrayList<OrderHistoryData> ordersHistoryData = null;
    private ListView ridesHistoryListView = null;

    private static final String LOG_TAG = "RidesActivity";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_past_rides, container, false);

        historyPrefs = getActivity().getSharedPreferences(HISTORY, Context.MODE_PRIVATE);

        // Never null: the parser returns an empty list when the preferences are missing or nothing
        // is stored.
        ordersHistoryData = extractHistoryFromPrefs(historyPrefs);

        ridesHistoryListView = (ListView) view.findViewById(R.id.rides_past_list);
        ridesHistoryListView.setAdapter(new AddressAdapter(getContext(), R.layout.ride_list_item, ordersHistoryData));
        ridesHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderHistoryData orderHistoryData = ((OrderHistoryData)parent.getAdapter().getItem(position));
                // The record is passed as JSON text under the same resource key that the history
                // is stored under in preferences.
                JSONObject orderHistoryDataJson = OrderHistoryData.toJson(orderHistoryData);
                Intent intent = new Intent();
                intent.setClass(getContext(), RideDetailsActivity.class);
                intent.putExtra("calling-fragment", 0);
                intent.putExtra(getString(R.string.orders_history_extra_name), orderHistoryDataJson.toString());
                startActivity(intent);
            }
        });

        return view;
    }

    private ArrayList<OrderHistoryData> extractHistoryFromPrefs(SharedPreferences preferences){

        ArrayList<OrderHistoryData> result = new ArrayList<>();

        if (preferences == null)
            return result;

        // The whole history sits under one key as a JSON array string; a missing key gives null,
        // and that yields an empty list.
        String historyStr = preferences.getString(getResources().getString(R.string.orders_history_extra_name), null);
        if (historyStr == null)
            return result;

        // Parsing stops at the first malformed entry, but records added before it stay in the
        // result. For example, a bad entry at index 2 of 5 yields the first two rides, and the
        // error is only logged.
        try {
            JSONArray ordersHistoryJsonArray = new JSONArray(historyStr);
            for (int i = 0; i < ordersHistoryJsonArray.length(); ++i) {
                JSONObject orderHistoryDataJson = ordersHistoryJsonArray.getJSONObject(i);
                OrderHistoryData orderHistoryData = OrderHistoryData.fromJson(orderHistoryDataJson);
                result.add(orderHistoryData);
            }
        }catch(JSONException e){
            Log.e(LOG_TAG, "JSONException while extracting order's history = " + e.getMessage());
        }

        return result;
    }

    public void clearHistory(){
        // Call only after onCreateView, since historyPrefs, ordersHistoryData and
        // ridesHistoryListView are set there. clear() drops every key in the RidesHistory file,
        // not just the history entry, and commit writes synchronously before the in-memory list is
        // emptied.
        SharedPreferences.Editor editor = historyPrefs.edit();
        editor.clear();
        editor.commit();
        ordersHistoryData.clear();
        // The list was cleared in place, and setting a new adapter over it makes the ListView
        // redraw as empty.
        ridesHistoryListView.setAdapter(new AddressAdapter(getContext(), R.layout.ride_list_item, ordersHistoryData));

    }

    /**
     * Adapter shows past rides
     */
    private class AddressAdapter extends ArrayAdapter<OrderHistoryData> {
        /**
         * This is the same list instance the fragment holds, so clearing ordersHistoryData also
         * empties this adapter's data.
         */
        private ArrayList<OrderHistoryData> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<OrderHistoryData> data) {
            super(context, textViewResourceId, data);
            this.data = data;
        }

        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so the canceled
            // marker below only needs to be shown and never hidden again.
            View row = getLayoutInflater().inflate(R.layout.ride_list_item, parent, false);
            TextView startAddress = (TextView) row.findViewById(R.id.start_address);
            TextView finishAddress = (TextView) row.findViewById(R.id.finish_address);

            OrderHistoryData orderHistoryData = data.get(position);

            // Addresses are shown only when there are at least two: the first is the start and the
            // last the finish. With fewer, both labels keep their layout text.
            if (orderHistoryData.addresses.size() > 1) {
                startAddress.setText(LocationAddressHelper.getStreetAndNumber(orderHistoryData.addresses.get(0)));
                finishAddress.setText(LocationAddressHelper.getStreetAndNumber(orderHistoryData.addresses.get(orderHistoryData.addresses.size() - 1)));
            }

            // Cancelled rides reveal the info view; for other rides it keeps the visibility set in
            // the layout.
            if (orderHistoryData.canceled)
                row.findViewById(R.id.info).setVisibility(View.VISIBLE);

            return row;
        }
    }
}
