/*
 * Lists the preliminary orders stored as a JSON array string in the "PreliminaryOrders" shared
 * preferences. onCreateView reads and parses that array into OrderHistoryData objects and shows
 * each one as a row with its start and finish address. Tapping a row turns the order back into
 * JSON and opens RideDetailsActivity with "calling-fragment" set to 1. The list is read once each
 * time the view is created, so changes stored while the view exists are not shown.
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

/**
 * A fragment that shows preliminary orders.
 */
public class RidesFutureFragment extends Fragment {
    private static final String LOG_TAG = "RidesFutureFragment";

    private SharedPreferences preferences = null;

    private ArrayList<OrderHistoryData> preliminaryOrdersData = null;

    private ListView preliminaryRidesListView = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_future_rides, container, false);

        // The preferences are opened when the view is created, so a recreated view lists whatever
        // is stored at that moment.
        preferences = getActivity().getSharedPreferences("PreliminaryOrders", Context.MODE_PRIVATE);

        preliminaryRidesListView = (ListView) view.findViewById(R.id.rides_future_list);

        preliminaryOrdersData = extractPreliminaryOrdersFromPrefs(preferences);

        preliminaryRidesListView.setAdapter(new AddressAdapter(getContext(), R.layout.ride_list_item, preliminaryOrdersData));

        preliminaryRidesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the OrderHistoryData at the tapped position, which is the
                // same object the row was built from.
                OrderHistoryData orderHistoryData = (OrderHistoryData) parent.getAdapter().getItem(position);
                JSONObject orderHistoryDataJson = OrderHistoryData.toJson(orderHistoryData);

                Intent intent = new Intent();
                intent.setClass(RidesFutureFragment.this.getContext(), RideDetailsActivity.class);
                // The value 1 tells RideDetailsActivity to hide the driver block and keep the
                // abolish button visible.
                intent.putExtra("calling-fragment", 1);
                // The order goes across as a JSON string that RideDetailsActivity parses back with
                // OrderHistoryData.fromJson.
                intent.putExtra(RidesFutureFragment.this.getString(R.string.orders_history_extra_name), orderHistoryDataJson.toString());

                RidesFutureFragment.this.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Returns an empty list, never null, when there are no preferences, no stored key, or
     * unparseable text. If a later element fails to parse, the orders read before it are kept: in
     * an array of three whose third entry is not an object, two orders are returned.
     */
    private ArrayList<OrderHistoryData> extractPreliminaryOrdersFromPrefs(SharedPreferences preferences) {

        ArrayList<OrderHistoryData> result = new ArrayList<>();

        if( preferences == null ) {
            return result;
        }

        // A null default separates "never stored" from stored text and skips parsing altogether.
        String historyStr = preferences.getString(getResources().getString(R.string.preliminary_orders_extra_name),null);

        if( historyStr == null) {
            return result;
        }

        try {
            JSONArray ordersHistoryJsonArray = new JSONArray(historyStr);

            for(int i=0; i<ordersHistoryJsonArray.length(); i++) {
                JSONObject orderHistoryDataJson = ordersHistoryJsonArray.getJSONObject(i);

                OrderHistoryData orderHistoryData = OrderHistoryData.fromJson(orderHistoryDataJson);

                result.add(orderHistoryData);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException while extracting order's history = " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds one row per order with its start and finish addresses and a canceled marker. Every
     * getView call inflates a fresh row and ignores convertView.
     */
    private class AddressAdapter extends ArrayAdapter<OrderHistoryData> {

        private ArrayList<OrderHistoryData> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<OrderHistoryData> data) {
            super(context, textViewResourceId, data);
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Because the row is new each time, nothing from a previous order can carry over, so
            // the canceled marker below never needs resetting.
            View row = getLayoutInflater().inflate(R.layout.ride_list_item, parent, false);
            TextView startAddress = (TextView) row.findViewById(R.id.start_address);
            TextView finishAddress = (TextView) row.findViewById(R.id.finish_address);
            OrderHistoryData orderHistoryData = data.get(position);
            // Addresses are shown only with at least two entries: the first is the start and the
            // last the finish.
            if( orderHistoryData.addresses.size() > 1 ) {
                startAddress.setText(LocationAddressHelper.getStreetAndNumber(orderHistoryData.addresses.get(0)));
                finishAddress.setText(LocationAddressHelper.getStreetAndNumber(orderHistoryData.addresses.get(orderHistoryData.addresses.size() - 1)));
            }
            // The info view is made visible only for canceled orders; on other rows it keeps the
            // visibility set in the layout.
            if( orderHistoryData.canceled ) {
                row.findViewById(R.id.info).setVisibility(View.VISIBLE);
            }

            return row;
        }

    }
}
