/*
 * Shows metro stations read from a string-array resource, filters them as the user types in a
 * search field owned by the host activity, and hands the tapped station's Address back as the
 * host's result. onCreateView builds the full list and hooks an AddressFinder onto that field, and
 * onDestroyView unhooks it. Each edit swaps in a new AddressAdapter over either the full list or a
 * prefix-matched subset. onItemClick reads the station from whichever adapter is current, then
 * finishes the host with RESULT_OK.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import taxi.step.client.R;
import taxi.step.client.location.LocationAddressHelper;

public class SearchAddressTubeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final static String LOG_TAG = "SearchAddressActivity";

    private EditText editTextSearch = null;
    private AddressFinder addressFinder = null;
    private ListView stationList = null;

    /**
     * Full parsed station list. Filtering builds new lists from it and never changes it, so
     * clearing the query can show it again.
     */
    private ArrayList<Metro> metroStations = new ArrayList<Metro>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.search_address_tube_fragment, container, false);

        stationList = v.findViewById(R.id.tube_station_list);
        String[] stationItems = getResources().getStringArray(R.array.tube_station_list);

        // The search field is looked up in the host activity's layout, not in this fragment's
        // view, so the host must already provide R.id.search when this runs.
        editTextSearch = getActivity().findViewById(R.id.search);
        addressFinder = new AddressFinder();
        editTextSearch.addTextChangedListener(addressFinder);

        // The array alternates station names and their addresses as JSON
        Metro metroStation = new Metro();
        // Even indexes start a new station with its name. Odd indexes parse JSON into its Address
        // and only then add the station. A trailing name with no address is never added. For
        // example, four items give two stations. The list is emptied first, as the pager makes this
        // view again each time the page comes back.
        metroStations.clear();
        for (int i = 0; i < stationItems.length; i++) {
            if (i % 2 == 0) {
                metroStation = new Metro();
                metroStation.Name = stationItems[i];
            } else {
                Gson gson = new Gson();
                metroStation.address = gson.fromJson(stationItems[i], Address.class);
                metroStations.add(metroStation);
            }
        }
        stationList.setAdapter(new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, metroStations));
        stationList.setOnItemClickListener(this);

        return  v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host's search field outlives this view, so the view's watcher is taken off it.
        editTextSearch.removeTextChangedListener(addressFinder);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the adapter now set, which may hold a filtered list, so the position
        // matches what is shown rather than an index into metroStations.
        Address address = ((Metro) adapterView.getAdapter().getItem(position)).address;
        Intent intent = new Intent();

        // Address is Parcelable, so it can travel as an extra; the host activity then finishes and
        // delivers it as its result.
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * One list entry: a display name and the Address parsed from the JSON item that follows it.
     */
    private class Metro {
        public String Name;
        public Address address;
    }

    /**
     * Keeps its own reference to the list it was built with and reads rows from it, so each filter
     * result gets a new adapter.
     */
    private class AddressAdapter extends ArrayAdapter<Metro> {
        private ArrayList<Metro> data;
        AddressAdapter(Context context, int textViewResourceId, ArrayList<Metro> objects) {
            super(context, textViewResourceId, objects);
            data = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
            // A fresh row is inflated on every call. It shows the station name, the street and
            // number taken from its Address, and a fixed tube icon.
            View row = getLayoutInflater().inflate(R.layout.simple_list_item_icon_2, parent, false);
            TextView label = row.findViewById(android.R.id.text1);
            ImageView iconImageView = row.findViewById(android.R.id.icon);
            TextView sublabel = row.findViewById(android.R.id.text2);
            label.setText(data.get(position).Name);
            sublabel.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
            iconImageView.setImageResource(R.drawable.icon_tube);

            return row;
        }



    }

    /**
     * Only afterTextChanged does work, and it sees the whole text after each edit.
     */
    private class AddressFinder implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String stringToSearch = editable.toString();
            Log.i(LOG_TAG, "MetroFragment: afterTextChanged: stringToSearch = " + stringToSearch);
            // An empty query puts back an adapter over the full list.
            if (stringToSearch.length() == 0) {
                stationList.setAdapter(new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, metroStations));
            } else {
                ArrayList<Metro> stationsFound = new ArrayList<Metro>();
                for (Metro metroStation : metroStations) {
                    // Case-insensitive prefix match on the name: a query of "ab" keeps "Abc" but
                    // not "Cab". Both sides are lowercased with the default locale.
                    if (metroStation.Name.toLowerCase().startsWith(stringToSearch.toLowerCase())) {
                        stationsFound.add(metroStation);
                    }
                }
                stationList.setAdapter(new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, stationsFound));
            }
        }
    }

}
