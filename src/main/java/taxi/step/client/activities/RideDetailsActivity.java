/*
 * Shows the details of one ride that arrives as a JSON string in an intent extra: the route
 * addresses, car class, cost, order time, ride duration, and the driver's name and photo. onCreate
 * parses the string with OrderHistoryData.fromJson and gives the addresses to AddressAdapter. It
 * then stretches the list to its full content height and fills the text and image views. If the
 * extra is missing, cannot be parsed, or has no addresses, every detail view keeps its layout
 * content. The integer extra "calling-fragment" decides whether the driver block or the abolish
 * button is hidden.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.avatar.AvatarHelper;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.location.LocationAddressHelper;

public class RideDetailsActivity extends AppCompatActivity {

    private static final String LOG_TAG = "RideDetailsActivity";

    private ListView routeListView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_details);

        routeListView = (ListView)findViewById(R.id.route);

        Intent intent = getIntent();
        if (intent != null){
            OrderHistoryData orderHistoryData = null;

            // The extra holds the JSON text that OrderHistoryData.toJson produces, as
            // RidesFutureFragment sends it.
            String orderHistoryDataStr = intent.getStringExtra(getResources().getString(R.string.orders_history_extra_name));

            Log.i(LOG_TAG, "onCreate: orderHistoryDataStr = " + orderHistoryDataStr);

            // A null or empty extra skips parsing, so orderHistoryData stays null and nothing
            // below is filled.
            if (orderHistoryDataStr != null && orderHistoryDataStr.length() > 0){

                try {
                    JSONObject orderHistoryDataJson = new JSONObject(orderHistoryDataStr);

                    orderHistoryData = OrderHistoryData.fromJson(orderHistoryDataJson);

                } catch (JSONException e) {
                    // A parse failure is only printed; orderHistoryData stays null, so the screen
                    // opens with empty details instead of closing.
                    e.printStackTrace();
                }
            }

            // All the detail views are filled only when the parsed order has an address list, even
            // though the other fields do not depend on it.
            if ( orderHistoryData != null && orderHistoryData.addresses != null){

                AddressAdapter adapter = new AddressAdapter(this, R.layout.list_item_addresses_view, orderHistoryData.addresses);

                routeListView.setAdapter(adapter);
                // Must run after setAdapter, because the height is measured from the rows the
                // adapter produces.
                setListViewHeightBasedOnChildren(routeListView);

                TextView textViewCarClass = (TextView) findViewById(R.id.car_class);
                textViewCarClass.setText(orderHistoryData.carClass);

                TextView textViewCost = (TextView)findViewById(R.id.ride_cost);
                textViewCost.setText(orderHistoryData.cost);

                TextView textViewTime = (TextView)findViewById(R.id.order_datetime);
                textViewTime.setText(orderHistoryData.orderTime);

                TextView textViewRideTime = (TextView)findViewById(R.id.ride_time);
                // duration is formatted directly, independent of the device time zone
                long rideSeconds = orderHistoryData.rideDurationTimeMillis / 1000;
                // Whole seconds are split into hours, minutes and seconds with integer division:
                // 3725000 ms gives 3725 s, shown as "01:02:05". Hours do not wrap, so 90000 s
                // shows as "25:00:00", and leftover milliseconds are dropped.
                String rideDuration = String.format("%02d:%02d:%02d",
                        rideSeconds / 3600, (rideSeconds / 60) % 60, rideSeconds % 60);
                textViewRideTime.setText(rideDuration);

                TextView textViewDriversName = (TextView)findViewById(R.id.drivers_name);
                textViewDriversName.setText(orderHistoryData.driversName);

                ImageView avatar = (ImageView)findViewById(R.id.driver_avatar);
                // AvatarHelper turns the driver's photo string, treated as Base64, into the image
                // shown in this view.
                AvatarHelper.setAvatarFromBase64Str(avatar, orderHistoryData.driversPhoto, getResources());
            }
        }

        // A missing extra reads as 0. RidesFutureFragment sends 1 for preliminary orders, which
        // hides the driver details; any other value hides the abolish button instead.
        if ( getIntent().getIntExtra("calling-fragment",0) == 1){

            View driverLayout = findViewById(R.id.driver_layout);
            driverLayout.setVisibility(View.GONE);

        } else {

            Button abolishButton = (Button)findViewById(R.id.abolish);
            abolishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the list a fixed height equal to all its rows, so every address shows without the list
     * scrolling. Example: three rows of 60 px, 2 px dividers and 8 px top and bottom padding give
     * 180 + 4 + 16 = 200 px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        final int numbItems = listAdapter.getCount();
        for (int i = 0; i < numbItems; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Measuring with (0, 0) uses an unspecified spec, so each row reports its natural
            // height instead of one bounded by the list.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Only numbItems - 1 dividers are counted, because dividers sit between rows and not after
        // the last one.
        totalHeight += (listView.getDividerHeight() * (numbItems - 1)) + listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Lays out each route address with an icon and a label that depends on its place in the route.
     * Every getView call inflates a fresh row and ignores convertView.
     */
    private class AddressAdapter extends ArrayAdapter<Address> {

        private ArrayList<Address> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<Address> data) {
            super(context, textViewResourceId, data);
            this.data = data;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.list_item_addresses_view, parent, false);
            TextView label = (TextView) row.findViewById(R.id.text);
            label.setSelected(true);//to run marquee (scroll text)
            label.setText(LocationAddressHelper.getStreetAndNumber(data.get(position)));

            ImageView iconImageView = (ImageView)row.findViewById(R.id.image_view_icon);

            TextView sublabel = (TextView) row.findViewById(R.id.address_type);

            // The first address is the source, the last is the destination, and the ones between
            // are stops: three addresses give Source, Stop, Destination. With a single address,
            // position 0 is checked first, so it shows as Source.
            if (position == 0){
                iconImageView.setImageResource(R.drawable.address_start);
                sublabel.setText(getResources().getString(R.string.Source));
            } else if (position == data.size() - 1) {
                iconImageView.setImageResource(R.drawable.address_finish);
                sublabel.setText(getResources().getString(R.string.Destination));
            } else {
                iconImageView.setImageResource(R.drawable.address_transit);
                sublabel.setText(getResources().getString(R.string.Stop));
            }

            return row;
        }

    }
}
