/*
 * Lets the user choose an address and returns it to the caller as a RESULT_OK result, with the
 * Address under address_extra_name. Four tabs list history, airports, railway and tube places. The
 * home and work buttons return a stored address or, when none is stored, open EditAddressNavBar to
 * set one. The favourites button opens SearchAddressFavoriteActivity, which can send back edited
 * home and work addresses or a chosen address. Home and work are kept as Gson JSON in the
 * SearchAddressPrefs file, loaded in onCreate and written back in onDestroy.
 */
package taxi.step.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;

import taxi.step.client.R;
import taxi.step.client.location.LocationAddressHelper;

public class SearchAddressActivity extends AppCompatActivity {

    private static final String LOG_TAG = "SearchAddressActivity";

    private PageAdapter pageAdapter;
    private ViewPager viewPager;
    private EditText editTextSearch = null;
    private SearchAddressHistoryFragment searchAddressHistoryFragment = null;

    private SharedPreferences prefs = null;

    /**
     * Home and work stay null until a stored or edited value arrives; a null value makes the
     * matching button open the editor instead of returning.
     */
    private Address homeAddress = null;
    private Address workAddress = null;
    /**
     * Set only from a favourites pick, and returned to the caller from onResume.
     */
    private Address favouriteAddress = null;
    private ArrayList<Address> favoriteAddresses = new ArrayList<Address>();

    public static final String SEARCH_ADDRESS_PREFS = "SearchAddressPrefs";

    /**
     * Holds EDIT_HOME or EDIT_WORK to tell which slot an editor result fills. The four constants
     * share one numbering but have two uses: SHOW_FAVORITES and EDIT_STOP_LOCATION are request
     * codes, while EDIT_HOME and EDIT_WORK are only values of this field.
     */
    private int editingAddress = 0;
    private final static int EDIT_HOME = 0;
    private final static int EDIT_WORK = 1;
    private final static int SHOW_FAVORITES = 2;
    private final static int EDIT_STOP_LOCATION = 3;

    /**
     * Set in onActivityResult when a favourite is picked; onResume then returns that address and
     * finishes.
     */
    private boolean favoriteAddressSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(SEARCH_ADDRESS_PREFS, MODE_PRIVATE);

        setContentView(R.layout.activity_search_address);

        pageAdapter = new PageAdapter(getSupportFragmentManager());
        searchAddressHistoryFragment = new SearchAddressHistoryFragment();

        viewPager = (ViewPager) findViewById(R.id.container);
        editTextSearch = (EditText) findViewById(R.id.search);

        setupViewPager(viewPager, searchAddressHistoryFragment );
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Tab indexes follow the order in which setupViewPager adds its four fragments, so any
        // change to that order or count must be matched here.
        tabLayout.getTabAt(0).setIcon( R.drawable.icon_history);
        tabLayout.getTabAt(1).setIcon( R.drawable.icon_airports);
        tabLayout.getTabAt(2).setIcon( R.drawable.icon_railway);
        tabLayout.getTabAt(3).setIcon( R.drawable.icon_tube);

        // Runs after the views are set up; homeAddress and workAddress stay null when nothing was
        // saved.
        extractAddressesFromSharedPrefs(prefs);

  }

    @Override
    public void onResume(){
        super.onResume();
        // Android delivers onActivityResult just before onResume when returning from the
        // favourites screen, so the pick is seen here. The flag is reset first so the result is
        // sent once.
        if(favoriteAddressSelected){
            favoriteAddressSelected = false;
            Intent intent = new Intent();
            intent.putExtra(getResources().getString(R.string.address_extra_name), favouriteAddress);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Both slots are written on every destroy, even when unchanged; Gson writes a null address
        // as the JSON literal null.
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(homeAddress);
        editor.putString(getResources().getString(R.string.home_extra_name), json);
        gson = new Gson();
        json = gson.toJson(workAddress);
        editor.putString(getResources().getString(R.string.work_extra_name), json);
        editor.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // The editor's result goes to the slot chosen before the editor started; any other
            // editingAddress value leaves the result unused.
            case EDIT_STOP_LOCATION:
                if(resultCode == RESULT_OK) {
                    switch(editingAddress){
                        case EDIT_HOME: homeAddress = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));break;
                        case EDIT_WORK: workAddress = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));break;
                    }
                }

            break;
            case SHOW_FAVORITES:
                // RESULT_OK from favourites carries the possibly edited home and work addresses; a
                // missing extra sets that slot to null.
                if(resultCode == RESULT_OK){
                    if(data != null){
                        homeAddress = data.getParcelableExtra(getResources().getString(R.string.home_extra_name));
                        workAddress = data.getParcelableExtra(getResources().getString(R.string.work_extra_name));
                        Log.i(LOG_TAG, "onActivityResult: homeAddress = " + homeAddress);
                        Log.i(LOG_TAG, "onActivityResult: workAddress = " + workAddress);
                    }
                }
                else if (resultCode == SearchAddressFavoriteActivity.ITEM_SELECTED){
                    if(data != null) {
                        favoriteAddressSelected = true;
                        favouriteAddress = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));
                        Log.i(LOG_TAG, "onActivityResult: favouriteAddress = " + favouriteAddress);
                    }
                }
            break;
            default:
                break;
        }
    }

    private void extractAddressesFromSharedPrefs(SharedPreferences preferences){
        // Each address is a Gson JSON string under its own resource key; a missing key leaves the
        // field null.
        String homeAddressStr = preferences.getString(getResources().getString(R.string.home_extra_name), null);
        if(homeAddressStr != null) {
            Gson gson = new Gson();
            homeAddress = gson.fromJson(homeAddressStr, Address.class);
        }
        String workAddressStr = preferences.getString(getResources().getString(R.string.work_extra_name), null);
        if(workAddressStr != null) {
            Gson gson = new Gson();
            workAddress = gson.fromJson(workAddressStr, Address.class);
        }
        Log.i(LOG_TAG, "extractAddressesFromSharedPrefs: homeAddress = " +  LocationAddressHelper.getStreetAndNumber(homeAddress) + "; workAddress = " +  LocationAddressHelper.getStreetAndNumber(workAddress));
    }

    /**
     * Dispatches clicks from the favourites, home and work buttons by view id; any other id is
     * ignored.
     */
    public void onClick(View view ) {
        switch (view.getId()) {
            case R.id.button_favorites:
                startFavouritesActivity();
                break;
            case R.id.button_home:
                if(homeAddress == null) {
                    // editingAddress is set before the editor starts so that onActivityResult
                    // knows which slot the result fills.
                    editingAddress = EDIT_HOME;
                    startEditLocationActivity();
                }
                else{
                    Intent intent = new Intent();
                    intent.putExtra(getResources().getString(R.string.address_extra_name), homeAddress);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.button_work:
                if(workAddress == null) {
                    editingAddress = EDIT_WORK;
                    startEditLocationActivity();
                }
                else{
                    Intent intent = new Intent();
                    intent.putExtra(getResources().getString(R.string.address_extra_name), workAddress);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void startFavouritesActivity(){
        // The favourites screen gets a JSON array of two strings, each of them Gson JSON: index 0
        // is home and index 1 is work. A null address is still added, as the string null, so both
        // positions are always present.
        JSONArray addressesJson = new JSONArray();
        Intent intent = new Intent();

        Gson gson = new Gson();
        String json = gson.toJson(homeAddress);
        addressesJson.put(json);
        gson = new Gson();
        json = gson.toJson(workAddress);
        addressesJson.put(json);

        Log.i(LOG_TAG, "starting favorites activity with addresses = " + addressesJson.toString());
        intent.putExtra(getResources().getString(R.string.favorites_extra_name), addressesJson.toString());
        intent.setClass(getApplicationContext(), SearchAddressFavoriteActivity.class);
        startActivityForResult(intent, SHOW_FAVORITES);
    }

    private void startEditLocationActivity() {
        Intent intent = new Intent();
        intent.setClass(this, EditAddressNavBar.class);
        startActivityForResult(intent, EDIT_STOP_LOCATION);
    }

    private void setupViewPager(ViewPager viewPager, SearchAddressHistoryFragment searchAddressHistoryFragment) {
        PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
        adapter.addFragment(searchAddressHistoryFragment, getString(R.string.history));
        adapter.addFragment(new SearchAddressAirportsFragment(), getString(R.string.airports));
        adapter.addFragment(new SearchAddressRailwayFragment(), getString(R.string.railway));
        adapter.addFragment(new SearchAddressTubeFragment(), getString(R.string.tube));
        viewPager.setAdapter(adapter);
    }
}
