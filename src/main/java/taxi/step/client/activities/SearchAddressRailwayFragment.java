/*
 * Lists the railway stations defined in a string-array resource and returns the address of the
 * tapped one to the host activity. onCreateView pairs the array's entries into RailwayStation
 * objects and shows them through AddressAdapter. onItemClick reads the station back from the
 * adapter, sets RESULT_OK with its address and finishes the host.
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

public class SearchAddressRailwayFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String LOG_TAG = "SearchAddressActivity";

    @Override
    public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.search_address_railway_fragment, container, false);

        ListView stationList = (ListView) view.findViewById(R.id.railway_station_list);

        // The array alternates station names and their addresses as JSON
        String[] stationItems = getResources().getStringArray(R.array.railway_station_list);
        ArrayList<RailwayStation> railwayStations = new ArrayList<>();
        RailwayStation railwayStation = new RailwayStation();

        // Even indexes start a station with its name, and odd indexes complete it and add it, so a
        // station is added only once its address is read. Example: four entries give two stations,
        // and a fifth, unpaired name is never added.
        for (int i = 0; i < stationItems.length; i++) {
            if (i % 2 == 0) {
                railwayStation = new RailwayStation();
                railwayStation.Name = stationItems[i];
            }
            else {
                Gson gson = new Gson();
                // Each address is parsed by Gson from JSON straight into an Address.
                railwayStation.address = gson.fromJson(stationItems[i], Address.class);
                railwayStations.add(railwayStation);
            }
        }

        AddressAdapter addressAdapter = new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, railwayStations);
        stationList.setAdapter(addressAdapter);
        stationList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The adapter holds RailwayStation items, so this cast matches what onCreateView put in.
        RailwayStation station = (RailwayStation) adapterView.getAdapter().getItem(position);
        Address address = station.address;
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Pairs a display name with its parsed address; these objects are built only in onCreateView.
     */
    private class RailwayStation
    {
        public String Name;
        public Address address;
    }

    private class AddressAdapter extends ArrayAdapter<RailwayStation> {

        private ArrayList<RailwayStation> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<RailwayStation> objects) {
            super(context, textViewResourceId, objects);
            this.data = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Each row is inflated fresh and shows the station name over its street and number.
            View row = getLayoutInflater().inflate(R.layout.simple_list_item_icon_2, parent, false);

            TextView label = (TextView) row.findViewById(android.R.id.text1);
            ImageView iconImageView = (ImageView) row.findViewById(android.R.id.icon);
            TextView sublabel = (TextView) row.findViewById(android.R.id.text2);

            label.setText(data.get(position).Name);
            sublabel.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
            iconImageView.setImageResource(R.drawable.icon_railway);

            return row;
        }
    }

}
