/*
 * Lists airports from a string-array resource and, on a tap, ends the hosting activity with
 * RESULT_OK and the airport's Address under address_extra_name. onCreateView pairs the array's
 * entries into Airport objects. AddressAdapter shows each one as a name, a street line and the
 * airport icon, and onItemClick reads the tapped Airport back from the adapter.
 */
package taxi.step.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.location.LocationAddressHelper;

public class SearchAddressAirportsFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.search_address_airports_fragment, container, false);
        ListView airportList = (ListView) view.findViewById(R.id.airport_list);
        String [] airportItems = getResources().getStringArray(R.array.airport_list);
        ArrayList<Airport> airports = new ArrayList<>();
        Airport airport = new Airport();
        // Items alternate: airport name, then its address as JSON
        for(int i = 0; i < airportItems.length; i++){
            // Each even index starts a new Airport, and the following odd index completes and adds
            // it. An array of 6 entries therefore gives 3 airports, and a trailing name with no
            // address is never added.
            if(i % 2 == 0){
                airport = new Airport();
                airport.Name = airportItems[i];
            }
            else{
                Gson gson = new Gson();
                // Each address entry must be Gson JSON for android.location.Address; a malformed
                // entry makes Gson throw, and the exception leaves onCreateView.
                airport.address = gson.fromJson(airportItems[i], Address.class);
                airports.add(airport);
            }
        }

        airportList.setAdapter(new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, airports));
        airportList.setOnItemClickListener(this);
        return view;
    }

    private static final String LOG_TAG = "SearchAddressAirportsFragment";

    private class Airport {
        public String Name;
        public Address address;
    }

    /**
     * Adapter to show address results
     */
    private class AddressAdapter extends ArrayAdapter<Airport> {
        /**
         * This is the same list passed to the base class, read directly by position.
         */
        private ArrayList<Airport> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<Airport> data) {
            super(context, textViewResourceId, data);
            this.data = data;
        }

        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.simple_list_item_icon_2, parent, false);
            TextView label = (TextView) row.findViewById(android.R.id.text1);
            ImageView iconImageView = (ImageView) row.findViewById(android.R.id.icon);
            TextView sublabel = (TextView) row.findViewById(android.R.id.text2);

            label.setText(data.get(position).Name);
            sublabel.setText( LocationAddressHelper.getStreetAndNumber(data.get(position).address));
            iconImageView.setImageResource(R.drawable.icon_airports);

            return row;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Address address = ((Airport)adapterView.getAdapter().getItem(position)).address;
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        // The result is set on the activity hosting this fragment, which then finishes, so the
        // address reaches whichever activity started it for a result.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
