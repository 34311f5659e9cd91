/*
 * Runs the main order screen: a map, plus an ordered list of addresses made of a start point, up
 * to MAX_NUMBER_OF_STOPS intermediate stops and a destination, with the route legs between them
 * and the car's position during an order. Points come from the device location, map taps, marker
 * drags and the EditLocation screen, and each of these ends in handleNewCoordinates. That method
 * fills the selected entry, redraws the markers and requests the adjacent legs, whose routes come
 * back as events through AsyncWork into routeReceived. addressInfos and routePoly change together
 * at the same index, leg i joining entries i and i + 1, and stop view ids and marker tags are lent
 * from pools and returned on removal. The state goes to the instance Bundle, or to
 * SharedPreferences when the activity finishes, and onCreate reads it back before the map exists.
 * Authorization, update checks and local order-status broadcasts drive the menu, the subtitle and
 * the follow-up screens.
 */
package taxi.step.client.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.authorization.AccessDeniedEvent;
import taxi.step.client.authorization.AlreadyAuthorizedEvent;
import taxi.step.client.authorization.AuthorizationSuccessEvent;
import taxi.step.client.authorization.LoggedOutEvent;
import taxi.step.client.authorization.NotAuthorizedEvent;
import taxi.step.client.data.AddressInfo;
import taxi.step.client.data.OrderInfo;
import taxi.step.client.draglistview.DragListOnBindViewHolder;
import taxi.step.client.draglistview.ListFragment;
import taxi.step.client.draglistview.MySwipeRefreshLayout;
import taxi.step.client.location.LocationAddressHelper;
import taxi.step.client.location.LocationChangedEvent;
import taxi.step.client.location.LocationCheckSettingsEvent;
import taxi.step.client.location.LocationStatusEvent;
import taxi.step.client.map.RouteProvider;
import taxi.step.client.map.RouteReceiveErrorEvent;
import taxi.step.client.map.RouteReceivedEvent;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.OrderStateHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestResetOrder;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.serverapi.ServerRequestResumeOrder;
import taxi.step.client.service.STService;
import taxi.step.client.update.UpdateAvailableEvent;
import taxi.step.client.update.UpdateManager;

/**
 * Acts as the listener for view clicks, map readiness, map taps and marker drags, so all of these
 * callbacks work on the same address and leg lists below.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    private static final String      LOG_TAG = "MainActivity";
    private              STClientApp app     = null;
    private              UpdateManager updateManager = null;
    private              Geocoder geocoder    = null;
    private              GoogleMap map              = null;
    /**
     * map stays null until onMapReady runs. mapReady guards the map calls made outside onMapReady,
     * because points can be restored, picked or received before the map exists.
     */
    private boolean mapReady = false;
    /**
     * Holds the screen state across a finished activity. onDestroy writes it, and onCreate reads
     * it only when no Bundle was restored or the Bundle failed to parse.
     */
    private SharedPreferences mapPrefs = null;
    /**
     * The one event sink handed to the location manager, the authorization manager, the update
     * manager and every route fetch. Its execute sends each event to a method of this activity.
     */
    private              AsyncWork        internalEventHandler                = null;
    /**
     * Set when the authorization screen returns RESULT_CANCELED. The next onResume then finishes
     * this activity instead of authorizing again.
     */
    private              boolean          authorizationActivityCanceled;
    /**
     * Blocks a second authorization screen while one is shown. It is cleared only when that screen
     * returns RESULT_OK.
     */
    private boolean authorizationActivityIsOnScreen = false;
    private TextView stopsHeader = null;
    private FrameLayout dragListContainer = null;
    private ListFragment dragListFragment = null;
    private MySwipeRefreshLayout dragListRefreshLayout = null;
    private DragListView stopsList = null;
    /**
     * Measured height of one drag-list row. The value 0 means no row has reported yet, and
     * container resizes are skipped until one does.
     */
    private int dragListLineHeight = 0;
    private Button addStopButton = null;
    private TextView sourceTextView = null;
    private TextView destinationTextView = null;
    /**
     * Services text from the last successful resume-order request. It is handed to the submit
     * screen and saved with the rest of the state; it is empty before that.
     */
    private String serverAvailableServices = "";
    /**
     * Set when notAuthorized shows an alert, so the onResume that follows the alert closing does
     * not call authorize again. onResume clears it every time.
     */
    private boolean alertShown;
    /**
     * Read by onPrepareOptionsMenu. Only addUpdateApplicationMenuItem changes it, and only to
     * true.
     */
    private boolean showUpdateMenuItem = false;

    /**
     * With the start and the destination, addressInfos holds at most MAX_NUMBER_OF_STOPS + 2
     * entries. The add-stop button is hidden at that size and shown again below it.
     */
    private static final int MAX_NUMBER_OF_STOPS = 5;
    /**
     * Free view ids for stop text views, 10000 to 10004. createAddressInfo takes from the front,
     * and removals append the ids back at the end.
     */
    private List<Integer> textViewIdsPool = null;
    /**
     * Free ids for stop buttons, 10005 to 10009. They are lent and returned the same way as
     * textViewIdsPool.
     */
    private List<Integer> buttonIdsPool = null;
    /**
     * Marker tags STOP_POINT_0 to STOP_POINT_6. The first two stay in the pool for the start and
     * the destination, so each stop takes the element at index 2 and returned tags go to the end.
     */
    private List<String> mapMarkerTagsPool = null;

    /**
     * Ordered route points: index 0 is the start, the last index is the destination, and stops lie
     * between them. Outside dropOrder the two fixed entries are always present, because removing
     * them only clears their fields.
     */
    private ArrayList<AddressInfo> addressInfos = null;
    /**
     * Leg i holds the polyline points from entry i to entry i + 1, so this list has one element
     * fewer than addressInfos. Every insert or removal of an entry changes both lists at the same
     * index.
     */
    private ArrayList<ArrayList<LatLng>> routePoly = null;
    /** The two points of each route request, by the request's number. */
    private ArrayList<LatLng[]> routeRequests = new ArrayList<LatLng[]>();
    /**
     * Car position from the last order update that had a driver. While it is null, no car marker
     * is drawn.
     */
    private LatLng taxiPosition = null;
    /**
     * Only restored from saved state and passed on to the submit screen; nothing in this class
     * otherwise changes it.
     */
    private String orderCurrentUserSettings = "";

    /**
     * Request codes that onActivityResult uses to tell the returning screens apart.
     */
    private static final int AUTHORIZATION_REQUEST = 0;
    private static final int PROFILE_CHANGE_REQUEST = 1;
    public static final int REQUEST_CHECK_SETTINGS = 2;
    private static final int SUBMIT_ORDER_REQUEST = 3;
    private static final int EDIT_STOP_LOCATION = 4;
    /**
     * Bases of the two id pools. Text view ids run from 10000 and button ids from 10005, so the
     * ranges do not overlap.
     */
    private static final int STOPS_TEXT_VIEW_IDS = 10000;
    private static final int STOPS_BUTTONS_IDS = 10000 + MAX_NUMBER_OF_STOPS;
    private OrderInfo orderInfo;
    /**
     * Camera restored from saved state. onMapReady applies it last, so it takes precedence over
     * the fallback position.
     */
    private CameraPosition savedCameraPosition = null;
    private static final String MAP_PREFS = "MapPrefs";
    /**
     * Fallback camera target, used only when no address is known when the map becomes ready.
     */
    private static final double SPB_LAT = 59.93129238473064;
    private static final double SPB_LNG = 30.29913928359747;
    /**
     * Client-side order state code. It is saved and restored, set to submitted on submit, and
     * replaced by the server's state on each order broadcast that reports a change.
     */
    private int orderState = OrderStateHelper.ORDER_STATE_FINISHED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_linear);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        app = (STClientApp)getApplication();
        // The handler is created before the location manager is initialised with it and before any
        // request that reports back through it.
        this.internalEventHandler = new AsyncWork(this);
        updateManager = new UpdateManager((STClientApp)getApplication());
        mapPrefs = getSharedPreferences(MAP_PREFS, MODE_PRIVATE);
        STClientApp.getLocationManager().init(this, this.internalEventHandler);
        geocoder = new Geocoder(this, Locale.getDefault());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // The map arrives later in onMapReady, so nothing else in onCreate may call map.
        mapFragment.getMapAsync(this);
        // The pools must be filled before initSourceAndDestInfosEntries, which reads tags 0 and 1,
        // and before any restored stop asks createAddressInfo for ids.
        textViewIdsPool = new LinkedList<Integer>();
        for (int textViewIndex = 0; textViewIndex < MAX_NUMBER_OF_STOPS; textViewIndex++)
            textViewIdsPool.add(STOPS_TEXT_VIEW_IDS + textViewIndex);
        buttonIdsPool = new LinkedList<Integer>();
        for (int btnIndex = 0; btnIndex < MAX_NUMBER_OF_STOPS; btnIndex++)
            buttonIdsPool.add(STOPS_BUTTONS_IDS + btnIndex);
        mapMarkerTagsPool = new LinkedList<String>();
        for (int tagIndex = 0; tagIndex < MAX_NUMBER_OF_STOPS + 2; tagIndex++)
            mapMarkerTagsPool.add("STOP_POINT_" + tagIndex);
        addressInfos = new ArrayList<AddressInfo>();
        routePoly = new ArrayList<ArrayList<LatLng>>();
        stopsHeader = (TextView)findViewById(R.id.textViewStopsHeader);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        dragListFragment = ListFragment.newInstance();
        // The drag-list fragment is placed in the container here. Its views are looked up in
        // onStart, once the transaction has taken effect.
        ft.replace(R.id.container, dragListFragment, "fragment").commit();
        addStopButton = (Button)findViewById(R.id.buttonAddStop);
        sourceTextView = (TextView)findViewById(R.id.textViewSource);
        destinationTextView = (TextView)findViewById(R.id.textViewDestination);
        // Needs the pools and both lists to exist. It adds the start, the destination and the one
        // leg between them, and the restore below edits those entries.
        initSourceAndDestInfosEntries(sourceTextView, destinationTextView);
        authorizationActivityCanceled = false;
        alertShown = false;
        // The Bundle is tried first; SharedPreferences are read only when there is no Bundle or
        // its JSON fails to parse. Restored entries get positions here, but their markers are
        // drawn in onMapReady.
        if (!extractAddressAndCoordinatesFromBundle(savedInstanceState))
            extractAddressAndCoordinatesFromSharedPrefs(mapPrefs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The views are looked up again on every start, and the drag and swipe listeners are
        // attached to the list here.
        dragListContainer = (FrameLayout)findViewById(R.id.container);
        dragListRefreshLayout = (MySwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        stopsList = (DragListView)findViewById(R.id.list_view);
        stopsList.setDragListListener(new StopPointDragListener());
        stopsList.setSwipeListener(new StopPointSwipeListener());
        // Restored entries hold their address strings, but their text views have not been filled
        // yet, so the text is copied in on each start.
        for (AddressInfo addressInfo : addressInfos) {
            if ((addressInfo != null) && (addressInfo.textView != null) && (addressInfo.addressStr != null))
                addressInfo.textView.setText(addressInfo.addressStr);
        }
        // More than two entries means at least one stop exists, so the stop header and list are
        // shown.
        if (addressInfos.size() > 2) {
            stopsHeader.setVisibility(View.VISIBLE);
            stopsList.setVisibility(View.VISIBLE);
        }
        Log.i(LOG_TAG, "onStart: stopsList is " + ((stopsList == null) ? "null" : "not null"));
        // The receiver is registered here and unregistered in onStop, so order updates are handled
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(getResources().getString(R.string.order_info_broadcast_action)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a canceled authorization screen ends this
        // activity here.
        if (authorizationActivityCanceled)
        {
            Log.i(LOG_TAG, "onResume: authorizationActivityCanceled is true, finishing");
            finish();
        }
        else if (!alertShown)
        {
            Log.i(LOG_TAG, "onResume: calling authorize");
            app.getAuthorizationManager().authorize(this.internalEventHandler);
        }
        alertShown = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy: stopping update manager");
        if (updateManager != null)
            updateManager.stop();
        // Only a real finish writes SharedPreferences. A destroy that is not a finish relies on
        // onSaveInstanceState instead.
        if (isFinishing()) {
            CameraPosition cameraPosition = null;
            // If the map never became ready, the camera is null and its keys are not written, so
            // any earlier camera values in the file stay as they were.
            if (mapReady)
                cameraPosition = map.getCameraPosition();
            JSONArray addressesArray          = new JSONArray();
            JSONArray coordinatesJsonArray    = new JSONArray();
            JSONArray routePolylineJsonArray = new JSONArray();
            JSONArray taxiPositionJsonArray = new JSONArray();
            // Null entries are skipped, so the address and coordinate arrays stay aligned with
            // each other.
            for (AddressInfo addressInfo : addressInfos) {
                if (addressInfo != null) {
                    addressesArray.put(addressInfo.addressStr);
                    coordinatesJsonArray.put(LocationAddressHelper.latLngToJSON(addressInfo.latLng));
                }
            }
            taxiPositionJsonArray.put(LocationAddressHelper.latLngToJSON(taxiPosition));
            // Each leg becomes an array of [lat, lng] pairs. JSONArray.put throws JSONException
            // for a non-finite double; a leg that fails this way is logged and left out.
            for (ArrayList<LatLng> route : routePoly)
            {
                try {
                    JSONArray routeJSON = new JSONArray();
                    for (LatLng point : route)
                    {
                        JSONArray pointJSON = new JSONArray();
                        pointJSON.put(point.latitude);
                        pointJSON.put(point.longitude);
                        routeJSON.put(pointJSON);
                    }
                    routePolylineJsonArray.put(routeJSON);
                } catch (JSONException exception) {
                    Log.e(LOG_TAG, exception.getMessage());
                    exception.printStackTrace();
                }
            }
            putAddressesAndCoordinatesToSharedPrefs(mapPrefs, orderState, taxiPositionJsonArray, addressesArray, coordinatesJsonArray,
                                                    routePolylineJsonArray, cameraPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "onStop: stopping location manager and unregister local broadcast receiver");
        // Location updates are stopped together with the receiver, and onMapReady or a later start
        // turns them on again.
        STClientApp.getLocationManager().stop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs again after invalidateOptionsMenu, which is how an update notice makes the
        // update item appear.
        if (!showUpdateMenuItem)
            menu.findItem(R.id.action_update_application).setVisible(false);
        else
            menu.findItem(R.id.action_update_application).setVisible(true);
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
        Log.i(LOG_TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "onSaveInstanceState");
        // Uses the same serialization as onDestroy, but into the Bundle, where the camera is
        // stored as doubles. onCreate reads it back with extractAddressAndCoordinatesFromBundle.
        CameraPosition cameraPosition = null;
        if (mapReady) {
            cameraPosition = map.getCameraPosition();
            Log.i(LOG_TAG, cameraPosition.toString());
        }
        JSONArray addressesArray           = new JSONArray();
        JSONArray coordinatesJsonArray     = new JSONArray();
        JSONArray taxiPositionJsonArray = new JSONArray();
        JSONArray routePolylineJsonArray = new JSONArray();
        for (AddressInfo addressInfo : addressInfos) {
            if (addressInfo != null) {
                addressesArray.put(addressInfo.addressStr);
                coordinatesJsonArray.put(LocationAddressHelper.latLngToJSON(addressInfo.latLng));
            }
            else
                Log.i(LOG_TAG, "onSaveInstanceState: found entry but latlng or addressStr is null");
        }
        taxiPositionJsonArray.put(LocationAddressHelper.latLngToJSON(taxiPosition));
        for (ArrayList<LatLng> route : routePoly)
        {
            try {
                JSONArray routeJSON = new JSONArray();
                for (LatLng point : route)
                {
                    JSONArray pointJSON = new JSONArray();
                    pointJSON.put(point.latitude);
                    pointJSON.put(point.longitude);
                    routeJSON.put(pointJSON);
                }
                routePolylineJsonArray.put(routeJSON);
            } catch (JSONException exception) {
                Log.e(LOG_TAG, exception.getMessage());
                exception.printStackTrace();
            }
        }
        putAddressesAndCoordinatesToBundle(outState, orderState, taxiPositionJsonArray, addressesArray, coordinatesJsonArray,
                                           routePolylineJsonArray, cameraPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                startSettingsActivity();
                break;
            case R.id.action_exit:
                finish();
                break;
            case R.id.action_leave_account:
                // Logging out also stops update checks. The handler maps LoggedOutEvent to
                // startAuthorizationActivity.
                app.getAuthorizationManager().logOut(this.internalEventHandler);
                if (updateManager != null)
                    updateManager.stop();
                break;
            case R.id.action_update_application:
                if (updateManager != null)
                    updateManager.updateNow();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The listeners are set here rather than in onCreate because the map object exists only
        // from this point.
        map = googleMap;
        map.setOnMarkerDragListener(this);
        map.setOnMapClickListener(this);
        mapReady = true;
        try {
            // Customise the styling of the base map tiles
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
            if (!success)
                Log.e("Error", "GoogleMaps style parsing failed.");
        }
        catch (Resources.NotFoundException e) {
            Log.e("Error", "Cannot find GoogleMaps style file.");
        }
        // Restored entries have coordinates but no markers yet. Each one gets a draggable marker
        // tagged with its markerTag, which onMarkerDragEnd uses to find the entry.
        boolean someAddressIsSet = false;
        for (AddressInfo addressInfo : addressInfos)
        {
            if ((addressInfo != null) && (addressInfo.latLng != null)) {
                addressInfo.markerOptions = new MarkerOptions();
                addressInfo.markerOptions.position(addressInfo.latLng);
                addressInfo.markerOptions.draggable(true);
                Marker marker = map.addMarker(addressInfo.markerOptions);
                marker.setTag(addressInfo.markerTag);
                someAddressIsSet = true;
            }
        }
        // All legs go into one red polyline 10 wide. Width and colour are set on each pass, but
        // the result is the same as setting them once.
        PolylineOptions pathOptions = new PolylineOptions();
        for (ArrayList<LatLng> leg : routePoly) {
            pathOptions.addAll(leg);
            pathOptions.width(10);
            pathOptions.color(Color.RED);
        }
        if (routePoly.size() > 0)
            map.addPolyline(pathOptions);
        // With no known address, the camera moves to the fallback point at zoom 12 unless a saved
        // camera exists. The start entry is then selected and location updates begin, so the first
        // fix fills the start through locationChanged.
        if (!someAddressIsSet) {
            LatLng position = new LatLng(SPB_LAT, SPB_LNG);
            if (savedCameraPosition == null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
            Log.i(LOG_TAG, "onMapReady: calling locationManager.start");
            addressInfos.get(0).selected = true;
            STClientApp.getLocationManager().start(this, this.internalEventHandler);
        }
        // The saved camera is applied last, so it overrides the fallback move above.
        if (savedCameraPosition != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedCameraPosition.target.latitude,
                           savedCameraPosition.target.longitude), savedCameraPosition.zoom));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap counts only while some entry is selected. The first call fills and deselects every
        // selected entry, so later turns of the loop find nothing to fill.
        for (AddressInfo addressInfo : addressInfos)
        {
            if ((addressInfo != null) && (addressInfo.selected))
                handleNewCoordinates(latLng, null, false);
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // Drag start and drag only log a missing tag. The position is read once, when the drag
        // ends.
        Object tagObject = marker.getTag();
        if (tagObject == null)
            Log.i(LOG_TAG, "onMarkerDragStart: tag is null");
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        Object tagObject = marker.getTag();
        if (tagObject == null)
            Log.i(LOG_TAG, "onMarkerDrag: tag is null");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        LatLng position = marker.getPosition();
        String stringTag = (String)marker.getTag();
        Log.i(LOG_TAG, "onMarkerDragEnd: tag = " + stringTag);
        // The entry whose markerTag matches is selected and moved. The empty address passed on
        // makes handleNewCoordinates look the address up from the new position.
        if (stringTag != null)
        {
            for (AddressInfo addressInfo : addressInfos)
            {
                if (stringTag == addressInfo.markerTag) {
                    Log.i(LOG_TAG, "onMarkerDragEnd: found tag = " + addressInfo.markerTag);
                    addressInfo.selected = true;
                    handleNewCoordinates(position, "", false);
                }
            }
        }
        else
        {
            Log.e(LOG_TAG, "tag is null");
        }
    }

    @Override
    public void onClick(View view) {
        boolean found = false;
        // Entry text views are matched first by id: the start and destination use their layout
        // ids, and stops use pool ids. A match selects that entry and opens the editor with its
        // current text.
        for (AddressInfo addressInfo : addressInfos) {
            if ((addressInfo != null) && (addressInfo.textViewId == view.getId())) {
                addressInfo.selected = true;
                startEditLocationActivity(addressInfo.textView.getText().toString());
                found = true;
            }
        }
        if (!found) {
            switch (view.getId()) {
                // The new stop goes just before the destination and starts selected, while the
                // start loses its selection, so the editor's result fills the stop. A canceled
                // editor removes it again in onActivityResult.
                case R.id.buttonAddStop:
                    stopsHeader.setVisibility(View.VISIBLE);
                    stopsList.setVisibility(View.VISIBLE);
                    AddressInfo addressInfoNew = insertAddressesInfosEntry(addressInfos.size() - 1, null, "", true);
                    addressInfos.get(0).selected = false;
                    // Seven entries means five stops, the limit, so the button is hidden.
                    if (addressInfos.size() >= MAX_NUMBER_OF_STOPS + 2)
                        addStopButton.setVisibility(View.GONE);
                    if (dragListLineHeight != 0)
                        updateDragListContainerHeight();
                    if (addressInfoNew != null)
                        startEditLocationActivity(addressInfoNew.addressStr);
                    break;
                case R.id.buttonDropOrder:
                    // The map is cleared first. dropOrder then resets the lists and redraws from
                    // the fresh, empty entries.
                    if (mapReady)
                        map.clear();
                    dropOrder();
                    break;
                case R.id.buttonSubmitOrder:
                    // Every entry must have both an address and coordinates. The first gap shows a
                    // toast and ends the submit without changing orderState.
                    JSONArray addressesArray           = new JSONArray();
                    JSONArray coordinatesJsonArray     = new JSONArray();
                    for (AddressInfo addressInfo : addressInfos) {
                        if ((addressInfo != null) && (addressInfo.latLng != null) && (addressInfo.addressStr != null)) {
                            addressesArray.put(addressInfo.addressStr);
                            coordinatesJsonArray.put(LocationAddressHelper.latLngToJSON(addressInfo.latLng));
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The state is marked submitted before the submit screen opens. The submit
                    // screen's RESULT_OK then starts STService.
                    orderState = OrderStateHelper.ORDER_STATE_SUBMITTED;
                    startSubmitOrderActivity(addressesArray, coordinatesJsonArray);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult: requestCode = " + requestCode + "; resultCode = " + resultCode);
        if (requestCode == AUTHORIZATION_REQUEST) {
            // Only RESULT_CANCELED and RESULT_OK change the flags; any other result code leaves
            // them unchanged.
            if (resultCode == Activity.RESULT_CANCELED)
                authorizationActivityCanceled = true;
            else if (resultCode == Activity.RESULT_OK) {
                authorizationActivityCanceled = false;
                authorizationActivityIsOnScreen = false;
            }
        }
        else if (requestCode == PROFILE_CHANGE_REQUEST) {
            // A denied access from the profile screen stops update checks and logs out, which
            // leads back to the authorization screen.
            if (resultCode == ProfileActivity.RESULT_ACCESS_DENIED) {
                if (updateManager != null)
                    updateManager.stop();
                app.getAuthorizationManager().logOut(this.internalEventHandler);
            }
        }
        else if (requestCode == REQUEST_CHECK_SETTINGS) {
            // Results of the location-settings dialog are only logged.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    Log.i(LOG_TAG, "User agreed to make required location settings changes.");
                    break;
                case Activity.RESULT_CANCELED:
                    // The user was asked to change settings, but chose not to
                    Log.i(LOG_TAG, "User chose not to make required location settings changes.");
                    break;
            }
        }
        else if (requestCode == SUBMIT_ORDER_REQUEST) {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    // A confirmed order starts STService. dropOrder and failed order broadcasts
                    // stop it.
                    Intent serviceIntent = new Intent(this, STService.class);
                    startService(serviceIntent);
                    break;
            }
        }
        else if (requestCode == EDIT_STOP_LOCATION) {
            // RESULT_OK: a new address and its coordinates were chosen
            if (resultCode == Activity.RESULT_OK) {
                // Missing coordinate extras read as 0.0. The chosen point goes to the selected
                // entry, and the camera moves to it at zoom 14.
                String address = data.getStringExtra(getResources().getString(R.string.address_extra_name));
                double lat = data.getDoubleExtra(getResources().getString(R.string.lat_extra_name), 0.0);
                double lng = data.getDoubleExtra(getResources().getString(R.string.lng_extra_name), 0.0);
                handleNewCoordinates(new LatLng(lat, lng), address, true);
            }
            else if (resultCode == Activity.RESULT_FIRST_USER) {
                // The entry stays selected, so the next map tap places it.
                Log.i(LOG_TAG, "onActivityResult EDIT_STOP_LOCATION: change location on map");
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel, the first selected entry after the source that still has no position
                // is removed. Every other selected entry is only deselected.
                int index = 0;
                for (AddressInfo addressInfo : addressInfos) {
                    if ((addressInfo != null) && (addressInfo.selected)) {
                        // Example: the start is filled, and the user adds a stop and then cancels.
                        // The stop at index 1 is selected and has no position, so it is removed
                        // and the method returns.
                        if ((index > 0) && (addressInfo.latLng == null)) {
                            removeStopPoint(addressInfo);
                            handleNewCoordinates(null, null, false);
                            addressInfo.selected = false;
                            return;
                        }
                        addressInfo.selected = false;
                    }
                    index++;
                }
            }
        }
    }

    public void removeStopPoint(AddressInfo addressInfo) {
        // The first loop only logs the current entries. The second loop finds the target by its
        // textViewId.
        int index = 0;
        Log.i(LOG_TAG, "removeStopPoint for " + addressInfo.addressStr +
              "; addressInfos.size = " + addressInfos.size() +
              "; routePoly.size = " + routePoly.size());
        Log.i(LOG_TAG, "removeStopPoint addressInfos:");
        for (AddressInfo entry : addressInfos) {
            Log.i(LOG_TAG, index + ". " + entry.addressStr);
            index++;
        }
        index = 0;
        for (AddressInfo entry : addressInfos) {
            if (entry.textViewId == addressInfo.textViewId) {
                Log.i(LOG_TAG, "removeStopPoint: found index = " + index);
                // The start and destination are only cleared, keeping the two fixed entries and
                // their markerTag. Their legs stay in routePoly.
                if ((index == 0) || (index == addressInfos.size() - 1)) {
                    addressInfo.textView.setText("");
                    addressInfo.latLng = null;
                    addressInfo.addressStr = "";
                    addressInfo.selected = false;
                    addressInfo.markerOptions = null;
                }
                else {
                    // Example: entries [S, A, B, D] with legs [S-A, A-B, B-D]. Removing A at index
                    // 1 leaves [S, B, D] and legs [S-A, B-D], and leg 0 is then fetched again for
                    // S to B.
                    addressInfos.remove(index);
                    Log.i(LOG_TAG, "removeStopPoint: removing " + index + "-th element from routePoly");
                    routePoly.remove(index);
                    // The stop's text view id, button id and tag go back to the end of their pools
                    // for later stops to reuse.
                    textViewIdsPool.add(addressInfo.textViewId);
                    buttonIdsPool.add(addressInfo.buttonId);
                    mapMarkerTagsPool.add(addressInfo.markerTag);
                    if (mapReady) {
                        if (index < addressInfos.size()) {
                            Log.i(LOG_TAG, "removeStopPoint: calling fetchRoutePolyline(" + (index - 1) + ", " + index + ")");
                            fetchRoutePolyline(index - 1, addressInfos.get(index - 1).latLng, addressInfos.get(index).latLng);
                        }
                    }
                }
                break;
            }
            index++;
        }
        // Fewer than three entries means no stops remain, so the stop header and list are hidden.
        if (addressInfos.size() < 3) {
            stopsHeader.setVisibility(View.GONE);
            stopsList.setVisibility(View.GONE);
        }
        if (addressInfos.size() < MAX_NUMBER_OF_STOPS + 2)
            addStopButton.setVisibility(View.VISIBLE);
        if (dragListLineHeight != 0)
            updateDragListContainerHeight();
        // Redraws the markers of the remaining entries. With a null position, no entry is filled.
        handleNewCoordinates(null, null, false);
    }

    public void editStopPoint(final AddressInfo addressInfo) {
        // Unlike onClick, this does not select the entry, so the editor's result goes to whichever
        // entry is already selected.
        startEditLocationActivity(addressInfo.textView.getText().toString());
    }

    private void startEditLocationActivity(String currentAddress) {
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), currentAddress);
        intent.setClass(this, EditLocation.class);
        // The result comes back in onActivityResult under EDIT_STOP_LOCATION.
        startActivityForResult(intent, EDIT_STOP_LOCATION);
    }

    protected void startAuthorizationActivity() {
        Log.i(LOG_TAG, "startAuthorizationActivity starting AuthorizationActivity");
        // Update checks stop while the user is not signed in. successfullyAuthorized starts them
        // again.
        if (!authorizationActivityIsOnScreen) {
            if (updateManager != null)
                updateManager.stop();
            Intent      intent      = new Intent();
            authorizationActivityIsOnScreen = true;
            intent.setClass(this, InitialActivities.class);
            startActivityForResult(intent, AUTHORIZATION_REQUEST);
        }
    }

    private void startSettingsActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ProfileActivity.class);
        startActivityForResult(intent, PROFILE_CHANGE_REQUEST);
    }

    private void startSubmitOrderActivity(JSONArray addressesArrayJSON, JSONArray coordinatesArrayJSON) {
        Intent intent = new Intent();
        // Addresses and coordinates are sent as JSON strings. The services text is whatever the
        // last resume-order request returned, and is empty before that.
        intent.putExtra(getResources().getString(R.string.available_services_extra_name), serverAvailableServices);
        intent.putExtra(getResources().getString(R.string.addresses_extra_name), addressesArrayJSON.toString());
        intent.putExtra(getResources().getString(R.string.coordinates_extra_name), coordinatesArrayJSON.toString());
        intent.putExtra(getResources().getString(R.string.order_user_current_settings_extra_name), orderCurrentUserSettings);
        intent.setClass(getApplicationContext(), SubmitOrderActivityUI.class);
        startActivityForResult(intent, SUBMIT_ORDER_REQUEST);
    }

    private void startDriverInfoActivity(OrderInfo orderInfo) {
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.registration_plate_extra_name), orderInfo.registrationPlate);
        intent.putExtra(getResources().getString(R.string.car_color_extra_name), orderInfo.carColor);
        intent.putExtra(getResources().getString(R.string.car_brand_extra_name),orderInfo.carBrand);
        intent.putExtra(getResources().getString(R.string.car_model_extra_name), orderInfo.carModel);
        intent.putExtra(getResources().getString(R.string.driver_name_extra_name), orderInfo.driverName);
        intent.putExtra(getResources().getString(R.string.driver_id_extra_name), orderInfo.driverId);
        intent.setClass(getApplicationContext(), DriverInfoActivity.class);
        // Started without a result code, so nothing comes back from the driver screen.
        startActivity(intent);
    }

    private void putAddressesAndCoordinatesToBundle(Bundle outState, int orderState, JSONArray taxiPositionJSON,
                                                    JSONArray addressesArrayJSON, JSONArray coordinatesArrayJSON,
                                                    JSONArray routesArrayJSON, CameraPosition cameraPosition) {
        outState.putInt(getResources().getString(R.string.order_state_extra_name), orderState);
        outState.putString(getResources().getString(R.string.taxi_position_extra_name), taxiPositionJSON.toString());
        outState.putString(getResources().getString(R.string.available_services_extra_name), serverAvailableServices);
        outState.putString(getResources().getString(R.string.addresses_extra_name), addressesArrayJSON.toString());
        outState.putString(getResources().getString(R.string.coordinates_extra_name), coordinatesArrayJSON.toString());
        outState.putString(getResources().getString(R.string.route_polyline_extra_name), routesArrayJSON.toString());
        outState.putString(getResources().getString(R.string.order_user_current_settings_extra_name), orderCurrentUserSettings);
        // Camera keys are written only when a camera is given, so a missing camera reads back as
        // the -1 defaults.
        if (cameraPosition != null) {
            outState.putDouble(getResources().getString(R.string.lat_extra_name), cameraPosition.target.latitude);
            outState.putDouble(getResources().getString(R.string.lng_extra_name), cameraPosition.target.longitude);
            outState.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
        }
        Log.i(LOG_TAG, "putAddressAndCoordinatesToBundle stored in putAdBundle: ; addressesArray = " + addressesArrayJSON.toString() +
                       "; coordinatesArray = " + coordinatesArrayJSON.toString() + "; orderCurrentUserSettings = " +
                       orderCurrentUserSettings);
        Log.i(LOG_TAG, "putAddressAndCoordinatesToBundle stored in Bundle: routesArray = " + routesArrayJSON.toString());
    }

    private void putAddressesAndCoordinatesToSharedPrefs(SharedPreferences prefs, int orderState,
                                                         JSONArray taxiPositionJSON, JSONArray addressesArrayJSON,
                                                         JSONArray coordinatesArrayJSON, JSONArray routePolylineJsonArray,
                                                         CameraPosition cameraPosition) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getResources().getString(R.string.order_state_extra_name), orderState);
        editor.putString(getResources().getString(R.string.taxi_position_extra_name), taxiPositionJSON.toString());
        editor.putString(getResources().getString(R.string.available_services_extra_name), serverAvailableServices);
        editor.putString(getResources().getString(R.string.addresses_extra_name), addressesArrayJSON.toString());
        editor.putString(getResources().getString(R.string.coordinates_extra_name), coordinatesArrayJSON.toString());
        editor.putString(getResources().getString(R.string.route_polyline_extra_name), routePolylineJsonArray.toString());
        editor.putString(getResources().getString(R.string.order_user_current_settings_extra_name), orderCurrentUserSettings);
        if (cameraPosition != null) {
            // SharedPreferences has no double type, so latitude and longitude are stored as
            // strings. extractAddressAndCoordinatesFromSharedPrefs parses them back.
            editor.putString(getResources().getString(R.string.lat_extra_name), new Double(cameraPosition.target.latitude).toString());
            editor.putString(getResources().getString(R.string.lng_extra_name), new Double(cameraPosition.target.longitude).toString());
            editor.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
        }
        // commit writes synchronously, so the state is stored before onDestroy returns.
        editor.commit();
        Log.i(LOG_TAG, "putAddressesAndCoordinatesToSharedPrefs stored in shared prefs: ; addressesArray = " + addressesArrayJSON.toString() +
                "; coordinatesArray = " + coordinatesArrayJSON.toString() + "; orderCurrentUserSettings = " +
                orderCurrentUserSettings);
    }

    private boolean extractAddressAndCoordinatesFromBundle(Bundle bundle) {
        boolean result = false;
        // A null Bundle returns false, which makes onCreate read SharedPreferences instead.
        if (bundle == null) {
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle bundle is null, returning " +
                    result);
            return result;
        }
        try {
            String addressesStr = null;
            String coordinatesStr = null;
            String routePolylineStr = null;
            orderState = bundle.getInt(getResources().getString(R.string.order_state_extra_name), OrderStateHelper.ORDER_STATE_FINISHED);
            serverAvailableServices = bundle.getString(getResources().getString(R.string.available_services_extra_name), "");
            addressesStr = bundle.getString(getResources().getString(R.string.addresses_extra_name), "");
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle addresses = " + addressesStr);
            coordinatesStr = bundle.getString(getResources().getString(R.string.coordinates_extra_name), "");
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle coordinates = " + coordinatesStr);
            routePolylineStr = bundle.getString(getResources().getString(R.string.route_polyline_extra_name));
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle routes = " + routePolylineStr);
            String taxiPositionStr = bundle.getString(getResources().getString(R.string.taxi_position_extra_name));
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle taxiPositionStr = " + taxiPositionStr);
            // Only a two-element [lat, lng] array sets taxiPosition. Any other length leaves the
            // field unchanged.
            if (taxiPositionStr.length() > 0) {
                JSONArray taxiPositionJSON = new JSONArray(taxiPositionStr);
                if (taxiPositionJSON.length() == 2) {
                    double taxiLat = taxiPositionJSON.getDouble(0);
                    double taxiLng = taxiPositionJSON.getDouble(1);
                    taxiPosition = new LatLng(taxiLat, taxiLng);
                }
            }
            JSONArray coordinatesArray = new JSONArray(coordinatesStr);
            JSONArray addressesArray = new JSONArray(addressesStr);
            JSONArray routePolylineJsonArray = new JSONArray(routePolylineStr);
            extractAddressesFromJson(coordinatesArray, addressesArray, routePolylineJsonArray);
            orderCurrentUserSettings = bundle.getString(getResources().getString(R.string.order_user_current_settings_extra_name), "");
            // true is set only after the entries have been filled. A JSONException before this
            // point returns false.
            result = true;
            double lat = bundle.getDouble(getResources().getString(R.string.lat_extra_name), -1);
            double lng = bundle.getDouble(getResources().getString(R.string.lng_extra_name), -1);
            float zoom = bundle.getFloat(getResources().getString(R.string.zoom_extra_name), -1);
            // -1 marks a missing camera value. savedCameraPosition is built only when all three
            // values differ from it.
            if ((lat != -1) && (lng != -1) && (zoom != -1.0f)) {
                LatLng latLng = new LatLng(lat, lng);
                savedCameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "extractAddressAndCoordinatesFromBundle JSONException: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    private boolean extractAddressAndCoordinatesFromSharedPrefs(SharedPreferences prefs) {
        boolean result = false;
        try {
            String addressesStr;
            String coordinatesStr;
            String routePolylineStr;
            JSONArray coordinatesArray;
            JSONArray addressesArray;
            JSONArray routePolylineJsonArray;
            orderState = prefs.getInt(getResources().getString(R.string.order_state_extra_name), OrderStateHelper.ORDER_STATE_FINISHED);
            serverAvailableServices = prefs.getString(getResources().getString(R.string.available_services_extra_name), "");
            addressesStr = prefs.getString(getResources().getString(R.string.addresses_extra_name), "");
            coordinatesStr = prefs.getString(getResources().getString(R.string.coordinates_extra_name), "");
            routePolylineStr = prefs.getString(getResources().getString(R.string.route_polyline_extra_name), "");
            // On a first run the defaults are empty strings, and new JSONArray throws on an empty
            // string. The method then returns false, and the entries stay empty apart from the
            // order state and services text read above.
            addressesArray = new JSONArray(addressesStr);
            coordinatesArray = new JSONArray(coordinatesStr);
            routePolylineJsonArray = new JSONArray(routePolylineStr);
            String taxiPositionStr = prefs.getString(getResources().getString(R.string.taxi_position_extra_name), "");
            if (taxiPositionStr.length() > 0) {
                JSONArray taxiPositionJSON = new JSONArray(taxiPositionStr);
                if (taxiPositionJSON.length() == 2) {
                    double taxiLat = taxiPositionJSON.getDouble(0);
                    double taxiLng = taxiPositionJSON.getDouble(1);
                    taxiPosition = new LatLng(taxiLat, taxiLng);
                }
            }
            extractAddressesFromJson(coordinatesArray, addressesArray, routePolylineJsonArray);
            orderCurrentUserSettings = prefs.getString(getResources().getString(R.string.order_user_current_settings_extra_name), "");
            result = true;
            // The camera coordinates were written as strings, so they are parsed here, with "-1"
            // as the missing value.
            String doubleStr = prefs.getString(getResources().getString(R.string.lat_extra_name), "-1");
            double lat = Double.parseDouble(doubleStr);
            doubleStr = prefs.getString(getResources().getString(R.string.lng_extra_name), "-1");
            double lng = Double.parseDouble(doubleStr);
            float zoom = prefs.getFloat(getResources().getString(R.string.zoom_extra_name), -1);
            if ((lat != -1) && (lng != -1) && (zoom != -1.0f)) {
                LatLng latLng = new LatLng(lat, lng);
                savedCameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
            }
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs extracted from prefs: ; addressesStr = " + addressesStr +
                    "; coordinatesStr = " + coordinatesStr + "; orderCurrentUserSettings = " +
                    orderCurrentUserSettings + "; taxiPosition = " +
                    taxiPosition);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs JSONException: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    private void extractAddressesFromJson(JSONArray coordinatesArray, JSONArray addressesArray, JSONArray routePolylineJsonArray) {
        Log.i(LOG_TAG, "extractAddressesFromJson: routePolylineJson.size = " + routePolylineJsonArray.length());
        // Example: saved addresses [S, A, B, D]. Index 0 edits the start; index 1 inserts A,
        // giving [S, A, D]; index 2 inserts B, giving [S, A, B, D]; index 3 is the last, so it
        // edits entry 3, the destination.
        for (int index = 0; index < addressesArray.length(); index++) {
            try {
                String addressStr = addressesArray.getString(index);
                JSONArray latLngArray = coordinatesArray.getJSONArray(index);
                LatLng latLng = null;
                // A coordinate array with fewer than two values leaves the entry without a
                // position.
                if (latLngArray.length() > 1)
                    latLng = new LatLng(latLngArray.getDouble(0), latLngArray.getDouble(1));
                if ((index == 0) || (index == addressesArray.length() - 1))
                    editAddressesInfoEntry(index, latLng, addressStr, false);
                else
                    insertAddressesInfosEntry(index, latLng, addressStr, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ((routePolylineJsonArray != null) && (routePolylineJsonArray.length() > 0)) {
            for (int routeIndex = 0; routeIndex < routePolylineJsonArray.length(); routeIndex++) {
                try {
                    JSONArray leg = routePolylineJsonArray.getJSONArray(routeIndex);
                    ArrayList<LatLng> route = new ArrayList<>();
                    for (int pointIndex = 0; pointIndex < leg.length(); pointIndex++) {
                        JSONArray pointJSON = leg.getJSONArray(pointIndex);
                        LatLng point = new LatLng(pointJSON.getDouble(0), pointJSON.getDouble(1));
                        route.add(point);
                    }
                    Log.i(LOG_TAG, "extractAddressesFromJson: editing 0 routePoly, size is " + routePoly.size());
                    // Legs are written by position, and the list grows where routePoly is shorter.
                    // A leg that fails to parse is skipped and keeps its current contents.
                    if (routeIndex >= routePoly.size())
                        routePoly.add(new ArrayList<LatLng>());
                    routePoly.set(routeIndex, route);
                } catch (JSONException exception) {
                    Log.e(LOG_TAG, "extractAddressesFromJson JSONException: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }
    }
    
    private boolean editAddressesInfoEntry(int indexToEdit, LatLng latLng, String address, boolean selected) {
        // Called only for the two fixed entries. It returns false and changes nothing when the
        // index is past the end or the entry is null.
        if (addressInfos.size() > indexToEdit) {
            AddressInfo addressInfo = addressInfos.get(indexToEdit);
            if (addressInfo != null) {
                addressInfo.latLng = latLng;
                addressInfo.addressStr = address;
                addressInfo.selected = selected;
                return true;
            }
        }
        return false;
    }

    private AddressInfo createAddressInfo(LatLng latLng, String address, boolean selected) {
        AddressInfo addressInfo = null;
        int textViewId = 0;
        int buttonId = 0;
        String mapTag = null;
        // Each of the three values is taken only if its pool has one. A zero id or a null tag
        // means none was free.
        if (textViewIdsPool.size() > 0) {
            textViewId = textViewIdsPool.get(0);
            textViewIdsPool.remove(0);
        }
        if (buttonIdsPool.size() > 0) {
            buttonId = buttonIdsPool.get(0);
            buttonIdsPool.remove(0);
        }
        // Indices 0 and 1 of the tag pool belong to the fixed entries, so a stop's tag is taken
        // from index 2.
        if (mapMarkerTagsPool.size() > 2) {
            mapTag = mapMarkerTagsPool.get(2);
            mapMarkerTagsPool.remove(2);
        }
        // An entry is built only when all three values were found; otherwise null is returned. The
        // entry gets a new TextView rather than a view from the layout.
        if ((textViewId != 0) && (buttonId != 0) && (mapTag != null)) {
            Log.i(LOG_TAG, "createAddressInfoEntry creating with textViewId = " + textViewId + "; buttonId = " + buttonId +
                    "; mapTag = " + mapTag);
            addressInfo = new AddressInfo(latLng, address, new TextView(this), textViewId, buttonId, null, mapTag, selected);
        }
        else
            Log.e(LOG_TAG, "createAddressesInfosEntry can't find free id " + "textViewId = " + textViewId + "; buttonId = " + buttonId);
        return addressInfo;
    }

    private void initSourceAndDestInfosEntries(TextView s, TextView d) {
        // The start is created selected, so the first position that arrives fills it. Tags 0 and 1
        // are read without removal, so they stay in the pool.
        addressInfos.add(new AddressInfo(null, "", s, s.getId(), 0, null, mapMarkerTagsPool.get(0), true));
        s.setText("");
        // The one leg between start and destination, added so routePoly stays one shorter than
        // addressInfos.
        routePoly.add(new ArrayList<LatLng>());
        addressInfos.add(new AddressInfo(null, "", d, d.getId(), 0, null, mapMarkerTagsPool.get(1), false));
        d.setText("");
    }

    private AddressInfo insertAddressesInfosEntry(int atIndex, LatLng latLng, String addressStr, boolean selected) {
        AddressInfo addressInfo = createAddressInfo(latLng, addressStr, selected);
        Log.i(LOG_TAG, "insertAddressesInfoEntry: index = " + atIndex + "; addressInfos.size = " + addressInfos.size() +
                "; routePoly.size = " + routePoly.size());
        // Example: with [S, D] and legs [L0], inserting at 1 gives [S, X, D] and [L0, empty]. L0
        // keeps the old S-to-D points until X gets a position and both of its legs are fetched.
        // When no ids are free, nothing is inserted.
        if (addressInfo != null) {
            addressInfos.add(atIndex, addressInfo);
            routePoly.add(atIndex, new ArrayList<LatLng>());
        }
        return addressInfo;
    }

    private void handleNewCoordinates(LatLng latLng, String address, boolean moveCamera) {
        if (mapReady) {
            // The whole map is cleared, including the route line. The line comes back only when
            // routeReceived or an order broadcast draws it again.
            map.clear();
            if ((latLng != null) && moveCamera)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
        }
        int index = 0;
        for (AddressInfo addressInfo : addressInfos) {
            // A non-null position goes to every selected entry, which is then deselected. With a
            // null position, this branch never runs and the call only redraws.
            if ((addressInfo != null) && (addressInfo.selected) && (latLng != null))
            {
                addressInfo.markerOptions = new MarkerOptions();
                addressInfo.markerOptions.position(latLng);
                addressInfo.markerOptions.draggable(true);
                if (mapReady) {
                    Marker marker = map.addMarker(addressInfo.markerOptions);
                    marker.setTag(addressInfo.markerTag);
                }
                // An empty or null address is looked up from the position with the geocoder. The
                // looked-up text is then kept for any later selected entry in the same pass.
                if ((address == null) || (address.length() == 0))
                    address = LocationAddressHelper.getAddressStringFromLatLng(geocoder, latLng);
                addressInfo.latLng = latLng;
                addressInfo.addressStr = address;
                addressInfo.textView.setText(address);
                addressInfo.selected = false;
                Log.i(LOG_TAG, "handleNewCoordinates: addressInfos.size = " + addressInfos.size());
                // Example: filling entry 2 of [S, A, B, D] requests leg 1 (A to B) and leg 2 (B to
                // D). The start gets only the leg after it, and the destination only the leg
                // before it.
                if (mapReady && (addressInfos.size() > 1)) {
                    if (index > 0) {
                        Log.i(LOG_TAG, "handleNewCoordinates: calling fetchRoutePolyline(" + (index - 1) + ", " + index + ")");
                        fetchRoutePolyline(index - 1, addressInfos.get(index - 1).latLng, addressInfos.get(index).latLng);
                    }
                    if (index < addressInfos.size() - 1) {
                        Log.i(LOG_TAG, "handleNewCoordinates: calling fetchRoutePolyline(" + index + ", " + (index + 1) + ")");
                        fetchRoutePolyline(index, addressInfos.get(index).latLng, addressInfos.get(index + 1).latLng);
                    }
                }
            }
            else if (addressInfo.markerOptions != null) {
                if (mapReady) {
                    Marker marker = map.addMarker(addressInfo.markerOptions);
                    marker.setTag(addressInfo.markerTag);
                }
            }
            index++;
        }
        // The car marker is drawn last, with its own icon and no tag.
        if (mapReady && (taxiPosition != null)) {
            MarkerOptions options = new MarkerOptions();
            options.position(taxiPosition);
            map.addMarker(options).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_directions_car_black));
        }
    }

    private void dropOrder() {
        // Only the stops between the fixed entries hold pool ids and the pool tags taken from
        // index 2 on, so only those are returned before the list is cleared.
        for (int index = 1; index < addressInfos.size() - 1; index++) {
            textViewIdsPool.add(addressInfos.get(index).textViewId);
            buttonIdsPool.add(addressInfos.get(index).buttonId);
            mapMarkerTagsPool.add(addressInfos.get(index).markerTag);
        }
        addressInfos.clear();
        routePoly.clear();
        stopsHeader.setVisibility(View.GONE);
        stopsList.setVisibility(View.GONE);
        addStopButton.setVisibility(View.VISIBLE);
        // Rebuilds the start and destination on the same layout views with empty text, along with
        // their one leg.
        initSourceAndDestInfosEntries(sourceTextView, destinationTextView);
        if (dragListLineHeight != 0)
            updateDragListContainerHeight();
        taxiPosition = null;
        // Stops the service from the main thread and redraws the now empty map. The server is then
        // asked to reset the order and resume, which refreshes the services text.
        stopServiceInMainLooper();
        handleNewCoordinates(null, null, false);
        resetAndResumeOrder();
    }

    /**
     * The route comes back later as a RouteReceivedEvent carrying the request's number, and
     * routeReceived stores it at the leg that then joins the same two points (legIndex may have
     * moved by then).
     */
    private void fetchRoutePolyline(int legIndex, LatLng source, LatLng dest) {
        RouteProvider provider = new RouteProvider();
        // The request number is the pair's position in routeRequests, which only grows.
        // routeReceived reads the pair back by that number.
        routeRequests.add(new LatLng[]{source, dest});
        provider.fetchUrlAsync(this.internalEventHandler, source, dest, routeRequests.size() - 1);
    }

    protected void successfullyAuthorized(boolean existing) {
        Log.i(LOG_TAG, "successfullyAuthorized: alreadyAuthorized = " + existing);
        // Both a new and an existing authorization start the update checks with the shared
        // handler.
        updateManager.start(this, this.internalEventHandler);
    }

    protected void notAuthorized(ServerRequestResult result) {
        Log.i(LOG_TAG, "notAuthorized");
        // A null result shows nothing and leaves alertShown false, so the next onResume authorizes
        // again.
        if (result != null)
        {
            alertShown = true;
            AlertActivity.showAlert(this, result.resultDescription);
        }
    }

    protected void showLocationTurnOnDialog(ResolvableApiException status) {
        try {
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            // Opens the system dialog that can change location settings. Its answer arrives in
            // onActivityResult under REQUEST_CHECK_SETTINGS.
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    protected void showLocationTurnOnDialog(Status status) {
        try {
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            // Does the same for the Status form of the request. A ClassCastException is also
            // caught and only printed.
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    protected void locationChanged(final Location location) {
        Log.i(LOG_TAG, "locationChanged latitude = " + location.getLatitude() + "; longitude = " + location.getLongitude());
        // Only the first fix is used: updates stop at once, and the position is posted to the main
        // thread. There it fills the selected entry with a looked-up address and moves the camera
        // to zoom 14.
        STClientApp.getLocationManager().stop();
        new Handler(Looper.getMainLooper()).post(
            new Runnable() {
                @Override
                public void run() {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    handleNewCoordinates(latLng, "", true);
                }
            }
        );
    }

    protected void routeReceived(ArrayList<LatLng> route, int request) {
        // Stops removed, moved or dropped since the request shift the legs, so the leg is found by
        // its two points; a route whose points no longer meet is dropped.
        LatLng[] points = routeRequests.get(request);
        int index = -1;
        // Example: request 3 was for (A, B) while they were entries 1 and 2. If a stop was since
        // inserted before A, they now sit at entries 2 and 3, and the route is stored as leg 2.
        // When several legs match, the last one wins.
        for (int leg = 0; leg + 1 < addressInfos.size(); leg++)
            if (points[0].equals(addressInfos.get(leg).latLng) && points[1].equals(addressInfos.get(leg + 1).latLng))
                index = leg;
        Log.e(LOG_TAG, "routeReceived: index = " + index + "; routePoly size = " + routePoly.size());
        if (index < 0)
            return;
        routePoly.set(index, route);
        // The line is built from every leg at this point. The posted redraw clears the map first,
        // so markers and the line are added back together on the main thread.
        final PolylineOptions pathOptions = new PolylineOptions();
        for (ArrayList<LatLng> leg : routePoly) {
            pathOptions.addAll(leg);
            pathOptions.width(10);
            pathOptions.color(Color.RED);
        }
        if (mapReady) {
            new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        handleNewCoordinates(null, "", false);
                        map.addPolyline(pathOptions);
                    }
                }
            );
        }
    }

    protected void routeReceiveError(String error) {

    }

    /**
     * Keeps addressInfos and routePoly in the order of the drag list after a row is dropped.
     */
    private class StopPointDragListener extends DragListView.DragListListenerAdapter {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            // The refresh layout is turned back on after a drop, as the swipe listener does when a
            // swipe ends.
            dragListRefreshLayout.setEnabled(true);
            if (fromPosition != toPosition) {
                AddressInfo addressInfo = addressInfos.get(fromPosition + 1);
                addressInfos.remove(fromPosition + 1);
                routePoly.remove(fromPosition + 1);
                // The moved entry's ids and tag go back to the pools before the insert, so the
                // insert can find free ones. It may still take different ids than the removed
                // entry had.
                textViewIdsPool.add(addressInfo.textViewId);
                buttonIdsPool.add(addressInfo.buttonId);
                mapMarkerTagsPool.add(addressInfo.markerTag);
                // The reinserted entry is left selected, so it is the one the next incoming
                // position fills.
                addressInfo.selected = true;
                // list positions exclude the start point, so list position p is entry p + 1 in
                // both directions; the new entry keeps the marker of the moved one
                AddressInfo movedInfo = insertAddressesInfosEntry(toPosition + 1, addressInfo.latLng, addressInfo.addressStr, addressInfo.selected);
                movedInfo.markerOptions = addressInfo.markerOptions;
                // Example: list [A, B, C] over entries [S, A, B, C, D]. Dragging A from 0 to 2
                // gives [S, B, C, A, D], and leg 1, now B to C, is fetched again.
                if (fromPosition + 2 < addressInfos.size())  // we don't count start and end
                    fetchRoutePolyline(fromPosition + 1, addressInfos.get(fromPosition + 1).latLng, addressInfos.get(fromPosition + 2).latLng);
                // The map is cleared and only the car marker is drawn back. The other markers and
                // the route come back with the next redraw.
                if (mapReady && (taxiPosition != null))
                {
                    map.clear();
                    MarkerOptions options = new MarkerOptions();
                    options.position(taxiPosition);
                    map.addMarker(options).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_directions_car_black));
                }
            }
        }
    }

    private class StopPointSwipeListener extends ListSwipeHelper.OnSwipeListenerAdapter {
        @Override
        public void onItemSwipeStarted(ListSwipeItem item) {
            // The refresh layout is off while an item is swiped and on again when the swipe ends.
            dragListRefreshLayout.setEnabled(false);
        }

        @Override
        public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
            dragListRefreshLayout.setEnabled(true);
            if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT || swipedDirection == ListSwipeItem.SwipeDirection.RIGHT ||
                    swipedDirection == ListSwipeItem.SwipeDirection.LEFT_AND_RIGHT) {
                AddressInfo adapterItem = (AddressInfo) item.getTag();
                // The position is read before the row is removed, then mapped to its entry in
                // addressInfos.
                int pos = stopsList.getAdapter().getPositionForItem(adapterItem);
                stopsList.getAdapter().removeItem(pos);
                removeStopPoint(addressInfos.get(pos + 1)); // we don't have data for start point in list
                handleNewCoordinates(null, null, false);
            }
        }
    }

    private void updateDragListContainerHeight() {
        ViewGroup.LayoutParams params = dragListContainer.getLayoutParams();
        // Example: rows of 96 px and five entries, which is three stops, give a height of 288 px.
        params.height = dragListLineHeight * (addressInfos.size() - 2);
        if (params.height == 0) // keep a non-zero height when there are no stop points
            params.height = 1;
        dragListContainer.setLayoutParams(params);
        dragListContainer.requestLayout();
    }

    private void setDragListItemHeight(int height) {
        // Only the first reported item height is used. Later bind events do not change it; adding
        // and removing stops updates the container with it.
        if (dragListLineHeight == 0) {
            dragListLineHeight = height;
            updateDragListContainerHeight();
        }
    }

    private void showOrderState(String orderStatus) {
        String orderStateStr = orderStatus;
        // A status that starts with one fixed server phrase is replaced by the Car_submitted
        // string. Any other status is shown as received, after the Order_status prefix.
        if (orderStatus.startsWith("\u043a\u043b\u0438\u0435\u043d\u0442 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d"))
            orderStateStr = getResources().getString(R.string.Car_submitted);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.Order_status) + orderStateStr);
    }

    private void addUpdateApplicationMenuItem() {
        // Posted to the main thread, so the flag change and the menu rebuild happen there whatever
        // thread delivered the event. invalidateOptionsMenu leads to onPrepareOptionsMenu, which
        // then shows the item.
        new Handler(Looper.getMainLooper()).post(
            new Runnable() {
                @Override
                public void run() {
                    showUpdateMenuItem = true;
                    invalidateOptionsMenu();
                }
            }
        );
    }

    private void showToastInMainLooper(final String message) {
        // Posts the toast to the main thread, using this activity as the context.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    private void stopServiceInMainLooper() {
        // Stops STService from the main thread. It is called when an order is dropped or a
        // broadcast reports a failure.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(MainActivity.this, STService.class);
                        stopService(serviceIntent);
                    }
                }
        );
    }

    private void showDriverInfoInMainLooper(final OrderInfo orderInfo) {
        // Opens the driver screen from the main thread with this update's car and driver details.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        startDriverInfoActivity(orderInfo);
                    }
                }
        );
    }

    private void showOrderStateInMainLooper(final String orderState) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        showOrderState(orderState);
                    }
                }
        );
    }

    private void resetAndResumeOrder() {
        Log.i(LOG_TAG, "resetAndResumeOrder");
        // Both requests go to ServerCommunications in one list, the reset first and the resume
        // second.
        ArrayList<IServerRequest> requests = new ArrayList<IServerRequest>();
        ServerRequestResetOrder reset = new ServerRequestResetOrder() {
            // doNext stays false unless the reset succeeds. A failed reset reports nothing.
            boolean doNext = false;

            @Override
            public void onSuccess(ServerRequestResult result) {
                doNext = true;
            }

            @Override
            public void onError(ServerRequestResult result) {

            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };
        requests.add(reset);
        ServerRequestResumeOrder resume = new ServerRequestResumeOrder() {
            @Override
            public void onSuccess(ServerRequestResult result) {
                // The resume result's description becomes the services text for the next submit
                // and for the saved state.
                serverAvailableServices = result.resultDescription;
            }

            @Override
            public void onError(ServerRequestResult result) {
                AlertActivity.showAlert(MainActivity.this, result.resultDescription);
            }
        };
        requests.add(resume);
        ServerCommunications.getInstance().doAsyncRequestsToServer(requests);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the success flag, the extra defaults to false and the update is treated as a
            // failure.
            String orderInfoJson = intent.getStringExtra(getResources().getString(R.string.order_info_extra_name));
            boolean result = intent.getBooleanExtra(getResources().getString(R.string.result_success_extra_name), false);
            if (result) {
                orderInfo = JsonResponseHelper.extractOrderInfo(orderInfoJson);
                // Example: with orderState at submitted, an update whose state maps to
                // ORDER_STATE_CLIENT_INVITED opens the driver screen once and stores the new code.
                // Later updates with the same state therefore do not open it again.
                final int stateFromServer = OrderStateHelper.orderState2Code(orderInfo.orderState);
                showOrderStateInMainLooper(orderInfo.orderState);
                if (orderState != stateFromServer) {
                    if (stateFromServer == OrderStateHelper.ORDER_STATE_CLIENT_INVITED)
                        showDriverInfoInMainLooper(orderInfo);
                    orderState = stateFromServer;
                }
                // With a driver, the car position is updated and the map is redrawn from
                // routePoly, the entry markers and the car marker. Without one, the map is left
                // unchanged.
                if (orderInfo.hasDriver)
                {
                    taxiPosition = new LatLng(orderInfo.carCurrentLat, orderInfo.carCurrentLng);
                    if (mapReady)
                    {
                        map.clear();
                        final PolylineOptions pathOptions = new PolylineOptions();
                        for (ArrayList<LatLng> leg : routePoly) {
                            pathOptions.addAll(leg);
                            pathOptions.width(10);
                            pathOptions.color(Color.RED);
                        }
                        if (routePoly.size() > 0)
                            map.addPolyline(pathOptions);
                        for (AddressInfo addressInfo : addressInfos)
                        {
                            // Each entry with a position is redrawn from its stored markerOptions
                            // and tagged again, so drags still find it.
                            if ((addressInfo != null) && (addressInfo.latLng != null))
                            {
                                Marker marker = map.addMarker(addressInfo.markerOptions);
                                marker.setTag(addressInfo.markerTag);
                            }
                        }
                        if (taxiPosition != null) {
                            MarkerOptions options = new MarkerOptions();
                            options.position(taxiPosition);
                            map.addMarker(options).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_directions_car_black));
                        }
                    }
                }
            }
            else if (result == false)
                stopServiceInMainLooper();
        }
    };

    /**
     * Sends each internal event to the matching activity method by its type. The payload from
     * getObject is cast to what that event type carries.
     */
    private class AsyncWork extends AsyncWorker<IInternalEvent>
    {
        private MainActivity mainActivity;

        public AsyncWork(MainActivity mainActivity)
        {
            this.mainActivity = mainActivity;
        }

        @Override
        public void execute(IInternalEvent event) {
            Object obj = event.getObject();
            // This first test stands on its own. The chain that follows calls at most one more
            // method.
            if (event instanceof AuthorizationSuccessEvent)
                mainActivity.successfullyAuthorized(false);
            if (event instanceof AlreadyAuthorizedEvent)
                mainActivity.successfullyAuthorized(true);
            else if (event instanceof NotAuthorizedEvent)
                mainActivity.notAuthorized((ServerRequestResult)obj);
            else if (event instanceof AccessDeniedEvent)
                mainActivity.startAuthorizationActivity();
            else if (event instanceof LoggedOutEvent)
                mainActivity.startAuthorizationActivity();
            else if (event instanceof LocationCheckSettingsEvent)
                mainActivity.showLocationTurnOnDialog((ResolvableApiException)obj);
            else if (event instanceof LocationStatusEvent)
                mainActivity.showLocationTurnOnDialog((Status)obj);
            else if (event instanceof LocationChangedEvent)
                mainActivity.locationChanged((Location)obj);
            else if (event instanceof RouteReceivedEvent)
                mainActivity.routeReceived((ArrayList<LatLng>)obj, ((RouteReceivedEvent)event).getIndex());
            else if (event instanceof  RouteReceiveErrorEvent)
                mainActivity.routeReceiveError((String)obj);
            else if (event instanceof DragListOnBindViewHolder)
                mainActivity.setDragListItemHeight((Integer)obj);
            else if (event instanceof UpdateAvailableEvent)
                mainActivity.addUpdateApplicationMenuItem();
        }
    }
}
