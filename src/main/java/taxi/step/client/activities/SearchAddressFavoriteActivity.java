/*
 * Lets the user keep a list of favourite addresses and pick one to return to the calling activity.
 * Slot 0 is drawn as home and slot 1 as work. onCreate fills the shared addresses list from the
 * saved instance state, or else from the FavouritePrefs store padded to two slots and overlaid
 * with entries from the intent. Every later step edits that same list and then resets the adapter
 * or redraws its views. Edits go through EditAddressNavBar: startEditLocationActivity launches it,
 * onActivityResult takes its answer, and editingIndex carries the slot to replace between those
 * two calls. A select mode marks entries past the first two for removal, and the list is written
 * back to FavouritePrefs in onDestroy when the activity finishes.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import taxi.step.client.R;
import taxi.step.client.data.FavouriteAddress;
import taxi.step.client.location.LocationAddressHelper;

public class SearchAddressFavoriteActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Result code for a picked entry. It is RESULT_FIRST_USER, so the caller can tell it from the
     * RESULT_OK that the up item sends with home and work.
     */
    public static final int ITEM_SELECTED = RESULT_FIRST_USER + 0;
    private static final String LOG_TAG = "SearchAddressActivity";
    private static final String FAVOURITE_PREFS = "FavouritePrefs";
    /**
     * Request code used to launch EditAddressNavBar; onActivityResult ignores results that come
     * back under any other code.
     */
    private static final int EDIT_STOP_LOCATION = 3;
    private ListView favoriteList = null;
    private ArrayList<FavouriteAddress> addresses = new ArrayList<>();
    /**
     * Slot the pending edit will replace. With -1, or any index past the end, onActivityResult
     * appends the edited address instead.
     */
    private int editingIndex = -1;
    private SharedPreferences preferences = null;
    /**
     * When true, taps toggle marks on entries instead of returning them, and the menu shows Delete
     * in place of Select and Reorder.
     */
    private boolean selectModeOn = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_address_favorite_activity);

        favoriteList = findViewById(R.id.favorite_list);

        View footer = getLayoutInflater().inflate(R.layout.search_address_favorite_list_footer, null);
        // The footer sits after the last address, so its position equals addresses.size();
        // onItemClick relies on that to tell it from an entry.
        favoriteList.addFooterView(footer);

        preferences = getSharedPreferences(FAVOURITE_PREFS, Context.MODE_PRIVATE);

        // A saved bundle takes precedence because it holds the whole list, marks included. Stored
        // prefs and the intent are read only when no bundle list is found.
        boolean addressesExtracted = extractAddressesFromBundle(savedInstanceState);
        if (!addressesExtracted) {
            addressesExtracted = extractAddressesFromSharedPrefs(preferences);
            // The first two slots are reserved for home and work; an unset one holds no address,
            // as the caller's "null" entries do
            for (int i = addresses.size(); i < 2; i++) {
                addresses.add(new FavouriteAddress(null, false));
            }
            Intent intent = getIntent();
            if (intent != null) {
                // The extra is a JSON array of Gson-encoded Address strings. Entry 0 overwrites
                // the home slot and entry 1 the work slot, so the caller's values replace the
                // stored ones.
                String addressesStr = intent.getStringExtra(getResources().getString(R.string.favorites_extra_name));
                if (addressesStr != null) {
                    try {
                        JSONArray addressesJson = new JSONArray(addressesStr);
                        for (int index = 0; index < addressesJson.length(); index++) {
                            try {
                                String addressGsonStr = addressesJson.getString(index);
                                Gson gson = new Gson();
                                Address address = gson.fromJson(addressGsonStr, Address.class);
                                Log.i(LOG_TAG, "onCreate: from intent " + LocationAddressHelper.getAddressStringFromAddress(address));
                                FavouriteAddress favouriteAddress = new FavouriteAddress(address, false);
                                addresses.set(index, favouriteAddress);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "FavoriteActivity: JSONException while getString = " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "FavoriteActivity: JSONException while creating addressesJson = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }

        // The adapter is given the list itself, so later changes to addresses show once the
        // adapter is reset or its views are invalidated.
        favoriteList.setAdapter(new AddressAdapter(this, R.layout.simple_list_item_icon_edit_2, addresses));
        favoriteList.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is chosen by select mode. onPrepareOptionsMenu then sets which of
        // Delete, Select and Reorder are visible.
        if (selectModeOn) {
            getMenuInflater().inflate(R.menu.menu_search_address_favorites, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.menu_delete_selected, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (selectModeOn)
        {
            menu.findItem(R.id.Delete).setVisible(true);
            menu.findItem(R.id.Select).setVisible(false);
            menu.findItem(R.id.Reorder).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.Delete).setVisible(false);
            menu.findItem(R.id.Select).setVisible(true);
            menu.findItem(R.id.Reorder).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case (android.R.id.home):
            {
                Intent intent = new Intent();
                // The up item returns only the home and work addresses, as Parcelable extras, with
                // RESULT_OK. Other entries reach the caller only through onItemClick.
                intent.putExtra(getResources().getString(R.string.home_extra_name), addresses.get(0).address);
                intent.putExtra(getResources().getString(R.string.work_extra_name), addresses.get(1).address);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
            case R.id.Select:
            {
                // Only entries past home and work can be marked, so with two or fewer entries
                // select mode is not entered.
                if (addresses.size() > 2)
                {
                    selectModeOn = true;
                    // invalidateOptionsMenu makes the framework run onPrepareOptionsMenu again,
                    // which swaps the visible items.
                    invalidateOptionsMenu();
                }
                return true;
            }
            case R.id.Delete:
            {
                selectModeOn = false;
                invalidateOptionsMenu();
                // i advances only when nothing is removed, because remove shifts the next entry
                // into slot i. Example: [home, work, a*, b*, c] removes a, then b (now at 2), then
                // keeps c, leaving three entries. Starting at 2 means home and work are never
                // removed.
                for (int i = 2; i < addresses.size(); ) {
                    if (addresses.get(i).selected) {
                        addresses.remove(i);
                    }
                    else i++;
                }
                // A new adapter makes the list show the shortened data.
                favoriteList.setAdapter(new AddressAdapter(this, R.layout.simple_list_item_icon_edit_2, addresses));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // The back key is ignored. The activity closes through the up item or by picking an entry,
        // and both of those set a result.
        return;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only a real finish saves here. A destroy caused by a configuration change relies on
        // onSaveInstanceState instead.
        if (isFinishing()) {
            JSONArray addressesArray = new JSONArray();
            Gson gson;
            for (FavouriteAddress address : addresses) {
                if (address != null) {
                    gson = new Gson();
                    // Only the Address is stored, so marks are not kept across launches. An entry
                    // with no address is written as Gson's "null" and reads back as an empty slot.
                    String json = gson.toJson(address.address);
                    addressesArray.put(json);
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getResources().getString(R.string.addresses_extra_name), addressesArray.toString());
            // commit writes synchronously, so the list is stored before onDestroy returns.
            editor.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "FavoriteActivity: onSaveInstanceState");
        JSONArray addressesArray = new JSONArray();
        for (FavouriteAddress address : addresses) {
            Gson gson = new Gson();
            // Here the whole FavouriteAddress is stored, marks included, unlike in onDestroy;
            // extractAddressesFromBundle reads it back as that type.
            String json = gson.toJson(address);
            addressesArray.put(json);
        }
        outState.putString(getResources().getString(R.string.addresses_extra_name), addressesArray.toString());
        outState.putBoolean(getResources().getString(R.string.selection_mode_extra_name), selectModeOn);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The footer row follows the addresses; picked by the keyboard it adds one, as its tap does.
        if (position >= addresses.size()) {
            onClick(view);
        } else if (selectModeOn) {
            // A marked entry can be unmarked at any position. Only positions above 1 can be
            // marked, which keeps home and work out of deletes.
            if (addresses.get(position) != null && addresses.get(position).selected) {
                addresses.get(position).selected = false;
            } else if (position > 1 && addresses.get(position) != null) {
                addresses.get(position).selected = true;
            }

            // Rows are redrawn so the adapter can apply or drop the mark colour.
            favoriteList.invalidateViews();
        } else {
            // With no entry at the position, the result still carries ITEM_SELECTED but no address
            // extra.
            Intent intent = new Intent();
            // An empty slot still finishes with ITEM_SELECTED, but with no address in the extra.
            if (addresses.get(position) != null) {
                Address address = addresses.get(position).address;
                intent.putExtra(getResources().getString(R.string.address_extra_name), address);
            }
            setResult(ITEM_SELECTED, intent);
            finish();
        }
    }

    public void onClick(View view)
    {
        // Only the add button reacts. An editingIndex of -1 makes onActivityResult append the new
        // address as a new entry.
        if (view.getId() == R.id.add_favorite) {
            editingIndex = -1;
            startEditLocationActivity(null);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A cancelled edit, or a result for another request, leaves the list unchanged.
        if ((requestCode == EDIT_STOP_LOCATION) && (resultCode == Activity.RESULT_OK))
        {
            Address address = (Address) data.getParcelableExtra(getResources().getString(R.string.address_extra_name));
            FavouriteAddress favouriteAddress = new FavouriteAddress(address, false);

            // An index in range replaces that slot, which is how home, work and existing entries
            // are edited; any other index appends.
            if ((editingIndex > -1) && (editingIndex < addresses.size())) {
                addresses.set(editingIndex, favouriteAddress);
            }
            else {
                addresses.add(favouriteAddress);
            }

            favoriteList.setAdapter(new AddressAdapter(this, R.layout.simple_list_item_icon_edit_2, addresses));

            // Home and work edits are also written, as Gson JSON, to SearchAddressPrefs under the
            // home or work key. That store is separate from FavouritePrefs, and other slots are
            // kept only in the list.
            if (editingIndex == 0) {
                SharedPreferences preferences = getSharedPreferences("SearchAddressPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(address);
                editor.putString(getResources().getString(R.string.home_extra_name), json);
                editor.commit();
            }
            else if (editingIndex == 1) {
                SharedPreferences preferences = getSharedPreferences("SearchAddressPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(address);
                editor.putString(getResources().getString(R.string.work_extra_name), json);
                editor.commit();
            }
        }
    }

    /**
     * Appends each stored address as an unmarked entry and returns true. It returns false when
     * there is no store, no saved list or malformed JSON, and keeps any entries appended before
     * the failure.
     */
    private boolean extractAddressesFromSharedPrefs(SharedPreferences preferences)
    {
        if (preferences == null) {
            return false;
        }

        String addressesStr = preferences.getString(getResources().getString(R.string.addresses_extra_name), null);
        if (addressesStr == null) {
            return false;
        }

        try {
            JSONArray addressesJson = new JSONArray(addressesStr);
            for (int index = 0; index < addressesJson.length(); index++) {
                String addressGsonStr = addressesJson.getString(index);
                Gson gson = new Gson();
                Address address = gson.fromJson(addressGsonStr, Address.class);

                FavouriteAddress favouriteAddress = new FavouriteAddress(address, false);

                addresses.add(favouriteAddress);
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "FavoriteActivity: extractAddressesFromSharedPrefs: JSONException = " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the list from the form onSaveInstanceState writes: FavouriteAddress objects with
     * their marks. Select mode is read before the list check, so it is restored even when no list
     * is found.
     */
    private boolean extractAddressesFromBundle(Bundle bundle)
    {
        if (bundle == null) {
            return false;
        }

        String addressesStr = bundle.getString(getResources().getString(R.string.addresses_extra_name), null);
        selectModeOn = bundle.getBoolean(getResources().getString(R.string.selection_mode_extra_name), false);
        if (addressesStr == null) {
            return false;
        }

        try {
            JSONArray addressesJson = new JSONArray(addressesStr);
            for (int index = 0; index < addressesJson.length(); index++) {
                String addressGsonStr = addressesJson.getString(index);
                Gson gson = new Gson();
                FavouriteAddress address = gson.fromJson(addressGsonStr, FavouriteAddress.class);
                addresses.add(address);
            }
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "FavoriteActivity: extractAddressesFromBundle: JSONException = " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Click handler for a row's edit icon. It is bound to the row's position when the row is
     * drawn.
     */
    private class AddressEditor implements View.OnClickListener
    {
        private int position;
        private SearchAddressFavoriteActivity searchAddressFavoriteActivity = null;

        public AddressEditor(SearchAddressFavoriteActivity searchAddressFavoriteActivity, int position)
        {
            this.searchAddressFavoriteActivity = searchAddressFavoriteActivity;
            this.position = position;
        }

        @Override
        public void onClick(View view)
        {
            Log.i(LOG_TAG, "FavoriteActivity: AddressEditor: onClick position = " + position);

            // The position was fixed when the row was drawn, so it is checked against the list as
            // it is now.
            if ((position < 0) || (position >= addresses.size())) {
                return;
            }

            Address address = null;

            if (addresses.get(position) != null) {
                address = addresses.get(position).address;
            }
            // Records the slot so that onActivityResult replaces it rather than appending.
            editingIndex = position;
            searchAddressFavoriteActivity.startEditLocationActivity(address);
        }
    }

    /**
     * Opens EditAddressNavBar with the address to edit, or null for a new one, and asks it to hide
     * its search button. The answer arrives in onActivityResult under EDIT_STOP_LOCATION.
     */
    private void startEditLocationActivity(Address address) {
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        intent.putExtra(getResources().getString(R.string.hide_search_button_extra_name), true);
        intent.setClass(this, EditAddressNavBar.class);
        startActivityForResult(intent, EDIT_STOP_LOCATION);
    }

    private class AddressAdapter extends ArrayAdapter<FavouriteAddress> {

        private ArrayList<FavouriteAddress> data;

        AddressAdapter(Context context, int textViewResourceId, ArrayList<FavouriteAddress> objects) {
            super(context, textViewResourceId, objects);
            this.data = objects;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A fresh row is inflated every time and convertView is not reused, so no colour or
            // text carries over from an earlier row and unmarked rows need no reset.
            View row = getLayoutInflater().inflate(R.layout.simple_list_item_icon_edit_2, parent, false);

            TextView label = row.findViewById(R.id.text1);
            ImageView iconImageView = row.findViewById(R.id.icon);
            TextView sublabel = row.findViewById(R.id.text2);
            ImageView editAddress = row.findViewById(R.id.edit);
            editAddress.setOnClickListener(new AddressEditor(SearchAddressFavoriteActivity.this, position));

            // Slots 0 and 1 get fixed labels and icons with their address below. Other slots show
            // the street and number as both label and sublabel.
            if (position == 0) {
                label.setText("Дом");
                sublabel.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
                iconImageView.setImageResource(R.drawable.icon_home);
            }
            else if (position == 1) {
                label.setText("Работа");
                sublabel.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
                iconImageView.setImageResource(R.drawable.icon_office);
            }
            else {
                label.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
                sublabel.setText(LocationAddressHelper.getStreetAndNumber(data.get(position).address));
                iconImageView.setImageResource(R.drawable.icon_favorite);
            }

            if (data.get(position).selected) {
                // Marked rows get a red label: ARGB alpha 0xAA, red 0xAA, no green or blue.
                label.setTextColor(0xAAAA0000);
            }

            return row;
        }
    }

}
