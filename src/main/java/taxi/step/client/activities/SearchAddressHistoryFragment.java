/*
 * Shows previously used addresses from the HistoryPrefs store and returns the tapped one to the
 * host activity. onCreateView loads the stored list into historyItems and attaches an
 * AddressFinder to the host's search field, so the host layout must contain R.id.search;
 * onDestroyView detaches it. As the user types, AddressFinder swaps in an adapter over the
 * matching entries. onItemClick takes the address from whichever adapter is current, sets
 * RESULT_OK and finishes the host.
 */
package taxi.step.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;

import taxi.step.client.R;
import taxi.step.client.location.LocationAddressHelper;

public class SearchAddressHistoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String HISTORY = "HistoryPrefs";
    private static final String LOG_TAG = "SearchAddressHistory";
    private SharedPreferences preferences = null;
    /**
     * Holds the full stored history. Filtering builds new lists and leaves this one intact.
     */
    private ArrayList<Address> historyItems = new ArrayList<>();
    private EditText editTextSearch = null;
    private AddressFinder addressFinder = null;
    private ListView historyListView = null;


    public SearchAddressHistoryFragment() {
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_address_history_fragment, container, false);

        historyListView = (ListView) view.findViewById(R.id.history_list);

        preferences = getActivity().getSharedPreferences(HISTORY, Context.MODE_PRIVATE);

        // The search field belongs to the host activity, not to this fragment's view, so it is
        // looked up through getActivity().
        editTextSearch = (EditText) getActivity().findViewById(R.id.search);
        addressFinder = new AddressFinder();
        editTextSearch.addTextChangedListener(addressFinder);

        // The return value is ignored. The method returns true even when nothing is stored or
        // parsing fails, and entries read before a failure are kept. The list is emptied first, as
        // the pager makes this view again each time the page comes back.
        historyItems.clear();
        extractHistoryFromSharedPrefs(preferences);

        AddressAdapter addressAdapter = new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, historyItems);
        historyListView.setAdapter(addressAdapter);

        historyListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host's search field outlives this view, so the view's watcher is taken off it.
        editTextSearch.removeTextChangedListener(addressFinder);
    }

    /**
     * Appends each Gson-encoded Address from the JSON array stored under the addresses key. A
     * parse error is logged and stops reading, and entries already appended are kept.
     */
    private boolean extractHistoryFromSharedPrefs(SharedPreferences preferences) {
        if (preferences == null) {
            return false;
        }

        String historyAddressesStr = preferences.getString(getResources().getString(R.string.addresses_extra_name), null);
        if (historyAddressesStr != null) {
            try {
                JSONArray historyAddressesJson = new JSONArray(historyAddressesStr);
                for (int i = 0; i < historyAddressesJson.length(); i++) {
                    String historyAddressStr = historyAddressesJson.getString(i);
                    Gson gson = new Gson();
                    Address address = gson.fromJson(historyAddressStr, Address.class);
                    Log.i(LOG_TAG, "extractHistoryFromSharedPrefs: adding favourite address = " + address);
                    historyItems.add(address);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "extractHistoryFromSharedPrefs: JSONException = " + e.getMessage());
            }
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the adapter currently in place, so after filtering the position
        // refers to the filtered list, not to historyItems.
        Address address = (Address) adapterView.getAdapter().getItem(position);
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        // The host gets RESULT_OK with the address as a Parcelable extra and is then closed, which
        // ends the search.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Filters the history as the search text changes; only afterTextChanged does any work.
     */
    private class AddressFinder implements TextWatcher {
        public AddressFinder() {
            super();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable editable) {
            String stringToSearch = editable.toString();

            Log.i(LOG_TAG, "afterTextChanged: stringToSearch = " + stringToSearch);

            // An empty query shows the full history again.
            if (stringToSearch.length() == 0) {
                AddressAdapter addressAdapter = new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, historyItems);
                historyListView.setAdapter(addressAdapter);
            }
            else {
                ArrayList<Address> addressesFound = new ArrayList<>();
                for (Address address : historyItems) {
                    String addressStr = LocationAddressHelper.getStreetAndNumber(address);
                    // Matches case-insensitively on a prefix of the street-and-number text.
                    // Example: typing "main" keeps "Main Street 5" but not "Old Main Street".
                    if (addressStr.toLowerCase().startsWith(stringToSearch.toLowerCase())) {
                        addressesFound.add(address);
                    }
                }

                // A new adapter over the matches replaces the list content, and historyItems is
                // not touched.
                AddressAdapter addressAdapter = new AddressAdapter(getActivity(), R.layout.simple_list_item_icon_2, addressesFound);
                historyListView.setAdapter(addressAdapter);
            }

        }
    }

        /**
         * Rows show the street and number, with the locality beneath.
         */
        private class AddressAdapter extends ArrayAdapter<Address> {

            private ArrayList<Address> data;

            AddressAdapter(Context context, int textViewResourceId, ArrayList<Address> objects) {
                super(context, textViewResourceId, objects);
                this.data = objects;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Each row is inflated fresh and convertView is not reused.
                View row = getLayoutInflater().inflate(R.layout.simple_list_item_icon_2, parent, false);

                TextView label = (TextView) row.findViewById(android.R.id.text1);
                ImageView iconImageView = (ImageView) row.findViewById(android.R.id.icon);
                TextView sublabel = (TextView) row.findViewById(android.R.id.text2);

                label.setText(LocationAddressHelper.getStreetAndNumber(data.get(position)));
                sublabel.setText(data.get(position).getLocality());
                iconImageView.setImageResource(R.drawable.icon_location);

                return row;
            }
        }

}
