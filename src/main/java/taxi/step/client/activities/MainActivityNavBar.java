/*
 * Main map screen of the taxi client. The point under the centre of the map is turned into a
 * pickup address, nearby cars are fetched from the server every ten seconds and drawn, and the
 * chosen address and car class are passed to the order submission screen. Results from background
 * work (authorization, location fixes, available and downloaded updates) arrive as events through
 * the inner AsyncWork dispatcher, and order-state broadcasts open the driver screen. The
 * submit-screen flag and its car class are saved in onSaveInstanceState and onDestroy and read
 * back in onCreate, and onResume acts on them. Preliminary orders are stored as a JSON array in
 * shared preferences, and a Timer fires twenty minutes before the earliest one to show it on the
 * driver screen.
 */
package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.authorization.AccessDeniedEvent;
import taxi.step.client.authorization.AlreadyAuthorizedEvent;
import taxi.step.client.authorization.AuthorizationSuccessEvent;
import taxi.step.client.authorization.LoggedOutEvent;
import taxi.step.client.authorization.NotAuthorizedEvent;
import taxi.step.client.avatar.AvatarHelper;
import taxi.step.client.data.CarOnMapData;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.data.OrderInfo;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.location.LocationAddressHelper;
import taxi.step.client.location.LocationChangedEvent;
import taxi.step.client.location.LocationCheckSettingsEvent;
import taxi.step.client.location.LocationStatusEvent;
import taxi.step.client.map.RouteProvider;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestGetDriversInArea;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.update.UpdateAvailableEvent;
import taxi.step.client.update.UpdateDownloadedEvent;
import taxi.step.client.update.UpdateManager;

/**
 * The activity is its own listener for drawer items, map readiness, map taps, camera idle, the
 * car-class radio group and speech recognition, so each of those callbacks is a method of this
 * class and shares its fields directly.
 */
public class MainActivityNavBar extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleMap.OnMapClickListener,
                                                    GoogleMap.OnCameraIdleListener, RadioGroup.OnCheckedChangeListener,
                                                    RecognitionListener {
    private static final String LOG_TAG = "MainActivity";
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; together with
     * REQUEST_CHECK_SETTINGS they take the values 0 to 7, and each value must stay distinct or one
     * screen's result would be handled as another's.
     */
    private static final int AUTHORIZATION_REQUEST = 0;
    private static final int PROFILE_CHANGE_REQUEST = 1;
    private static final int EDIT_STOP_LOCATION = 4;
    private static final int SEARCH_ADDRESS = 5;
    private static final int SUBMIT_ORDER_REQUEST = 3;
    private static final int DRIVER_FOUND = 6;
    private static final int SETTINGS_REQUEST = 7;

    /**
     * Request code given to the location-settings resolution in showLocationTurnOnDialog;
     * onActivityResult only logs whether the user accepted or declined.
     */
    public static final int REQUEST_CHECK_SETTINGS = 2;
    /**
     * Preferences file that onDestroy writes with the camera target, the zoom, the submit-screen
     * flag and its car class, and that onCreate reads when no saved bundle exists.
     */
    public static final String MAP_PREFS = "MapPrefs";
    /**
     * Holds the JSON of the last submitted order, which is read back when an order-state broadcast
     * has to open the driver screen without an order string of its own.
     */
    public static final String ORDER_PREFS = "OrderPrefs";
    /**
     * Preferences file whose single entry is a JSON array of every pending preliminary order.
     */
    public static final String PRELIMINARY_ORDERS = "PreliminaryOrders";
    /**
     * Result this activity sets before finishing when the settings screen reported a language
     * change.
     */
    public static final int RESULT_RESTART = 1;

    /**
     * Zoom used whenever the camera jumps to a tapped, searched, edited, spoken or detected
     * location.
     */
    private static final float DEFAULT_ZOOM = 17f;
    /**
     * The car timer first runs one second after onResume and then every ten seconds until onPause
     * or the next onResume cancels it.
     */
    private static final int TIMER_CARS_ON_MAP_START_DELAY = 1000; // ms
    private static final int TIMER_CARS_ON_MAP_PERIOD = 10 * 1000; // ms

    private STClientApp app = null;
    private UpdateManager updateManager = null;
    private Geocoder geocoder = null;
    private ProgressDialog progressDialog = null;
    /**
     * Shared by showProgressDialog and hideProgressDialog, so the check of the dialog reference
     * and its replacement happen as one step.
     */
    private Object progressDialogLock = new Object();
    private SpeechRecognizer speechRecognizer = null;
    /**
     * True from startListening until onResults or onError; the microphone button starts or stops
     * listening based on it.
     */
    private boolean recordingStarted = false;
    /**
     * Tracks whether this screen has started the location manager; the pick-address button toggles
     * on it, and locationChanged clears it after the first fix.
     */
    private boolean locationDetectionStarted = false;
    private SharedPreferences mapPrefs = null;
    /**
     * When non-null, onMapReady restores this camera instead of the default city view and does not
     * start location detection.
     */
    private CameraPosition savedCameraPosition = null;
    /**
     * Geocoded pickup address. Camera idle, search, edit and speech results replace it, and it may
     * be null; getCarsOnMap and the edit screen do nothing while it is null.
     */
    private Address address;
    private String addressStr;
    /**
     * Receives events from the location manager, the authorization manager and the update manager,
     * and hands each one to the matching method of this activity.
     */
    private AsyncWork internalEventHandler = null;
    private boolean authorizationActivityCanceled;
    /**
     * Stops startAuthorizationActivity from stacking a second authorization screen; only a
     * RESULT_OK from that screen clears it.
     */
    private boolean authorizationActivityIsOnScreen = false;
    /**
     * Set when notAuthorized shows an alert. The next onResume skips one authorize call and then
     * clears the flag.
     */
    private boolean alertShown;
    /**
     * Set when the submit screen returns RESULT_QUIT_APPLICATION; the next onResume then closes
     * every activity of the task.
     */
    private boolean submitOrderActivityExit = false;
    /**
     * True while the submit screen is open. It is saved to the bundle and to MAP_PREFS, so a
     * recreated or relaunched activity reopens that screen from onResume.
     */
    private boolean submitOrderActivityIsOnScreen = false;
    private boolean languageChanged = false;
    /**
     * Car-class index to use when the submit screen is reopened, taken from the quit result or
     * from saved state.
     */
    private int carClassIndexFromSubmitOrderActivity = 0;
    /**
     * Set true on the main thread once an update is reported available, just before the options
     * menu is invalidated.
     */
    private boolean showUpdateMenuItem = false;

    private SupportMapFragment mapFragment = null;
    private GoogleMap map = null;
    /**
     * Refreshed on every camera idle and read by getCarsOnMap on the timer thread; it stays null
     * until the first camera idle.
     */
    private Projection projection = null;
    /**
     * Half the map view's width and height in pixels, which is the screen point geocoded as the
     * pickup; both stay 0 until onMapReady or the layout listener measures the view.
     */
    private int mapViewCenterX = 0;
    private int mapViewCenterY = 0;
    private RadioGroup carClassesRadioGroup = null;
    private TextView textViewAddressCloseTo = null;
    private TextView textViewCity = null;
    private Button buttonMic = null;
    private Button buttonPickAddress = null;
    RoundedImageView avatarImageView = null;

    /**
     * Background timer that calls getCarsOnMap; it exists only between onResume and onPause.
     */
    private Timer timerCarsOnMapRenew = null;
    /**
     * Cars drawn on the previous tick, each holding the rotation it was drawn with, so the next
     * tick can derive headings by driver id.
     */
    private ArrayList<CarOnMapData> carsOnMapData = new ArrayList<>();
    private ArrayList<CarOnMapData> nearestCarsOnMapData = new ArrayList<>();
    private float currentZoom = DEFAULT_ZOOM;

    /**
     * Opened in onCreate and used by onActivityResult and savePreliminaryOrders to read and
     * rewrite the stored array.
     */
    SharedPreferences preliminaryOrdersPrefs = null;
    /**
     * In-memory copy of the stored preliminary orders; the timer task removes a fired order from
     * it and saves what remains.
     */
    private ArrayList<OrderHistoryData> preliminaryOrders = null;
    /**
     * At most one pending preliminary-order timer; null when none is pending, and the task clears
     * it when it fires.
     */
    private Timer timerForPreliminaryOrder = null;

    /**
     * Lead time of 1,200,000 ms before a preliminary order at which the driver screen is opened.
     */
    private static final int TWENTY_MINUTES = 20 * 60 * 1000; // ms

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");

        String activityLanguage = this.getResources().getConfiguration().locale.getLanguage();
        String appLanguage = getApplication().getResources().getConfiguration().locale.getLanguage();
        String baseLanguage = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        Log.i(LOG_TAG, "onCreate baseLanguage = " + baseLanguage + "; appLanguage = "
                        + appLanguage + "; activityLanguage = " + activityLanguage);

        // The layout must be set before any findViewById below, including the ones inside
        // initCarClassesRadioButtons.
        setContentView(R.layout.activity_main_nav_bar);

        // toolbar replaces the default action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar; its title is blanked so only the drawer toggle and
        // the views inside the toolbar show.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Labels the five car-class buttons and makes this activity the radio group's listener.
        initCarClassesRadioButtons();

        buttonMic = findViewById(R.id.fab_mic);
        buttonPickAddress = findViewById(R.id.fab_pick_address);

        app = (STClientApp)getApplication();
        mapPrefs = getSharedPreferences(MAP_PREFS, MODE_PRIVATE);

        // Created before the location manager's init so that init can be given it as the target
        // for location events.
        internalEventHandler = new AsyncWork(this);
        updateManager = new UpdateManager((STClientApp)getApplication());
        geocoder = new Geocoder(this, Locale.getDefault());

        // Only initialises the location manager with the handler; detection starts later in
        // onMapReady or from the pick-address button.
        STClientApp.getLocationManager().init(this, internalEventHandler);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer; syncState draws the icon
        // for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        textViewAddressCloseTo = findViewById(R.id.textAddressCloseTo);
        textViewCity = findViewById(R.id.city);

        initCarClassesRadioButtons();

        textViewAddressCloseTo.setSelected(true);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Runs on every layout pass of the map view, so the stored centre follows size changes,
        // for example a 1080 by 1500 view gives a centre of 540, 750.
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Posting defers the size read until the current layout pass has finished.
                    mapFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if((mapFragment != null) && (mapFragment.getView() != null))
                            {
                                mapViewCenterX = mapFragment.getView().getWidth() / 2;
                                mapViewCenterY = mapFragment.getView().getHeight() / 2;
                            }
                            Log.i(LOG_TAG, "onGlobalLayout: mapViewCenterY = " + mapViewCenterY + "; mapViewCenterX = " + mapViewCenterX);
                        }
                    });
                }
            });

        authorizationActivityCanceled = false;
        alertShown = false;

        // Loads the stored preliminary orders; a missing entry reads as an empty string, whose
        // parse failure is caught and gives an empty list.
        preliminaryOrdersPrefs = getSharedPreferences(PRELIMINARY_ORDERS, MODE_PRIVATE);
        preliminaryOrders = extractPreliminaryOrdersFromString(preliminaryOrdersPrefs.getString(
                getResources().getString(R.string.preliminary_orders_extra_name), ""));
        Log.i(LOG_TAG, "onCreate: preliminaryOrders.size = " + preliminaryOrders.size());
        // A dummy order with orderTimeMillis of Long.MAX_VALUE marks "none found"; the loop keeps
        // the earliest order, so stored times 7,200,000 and 3,600,000 leave 3,600,000.
        OrderHistoryData currentPreliminaryOrder = new OrderHistoryData();
        currentPreliminaryOrder.orderTimeMillis = Long.MAX_VALUE;
        if ((preliminaryOrders != null) && (preliminaryOrders.size() > 0)) {
            for (OrderHistoryData preliminaryOrder: preliminaryOrders) {
                if (preliminaryOrder.orderTimeMillis < currentPreliminaryOrder.orderTimeMillis) {
                    currentPreliminaryOrder = preliminaryOrder;
                    Log.i(LOG_TAG, "onCreate: currentPreliminaryOrder.time = " + currentPreliminaryOrder.orderTime);
                }
            }
        }

        // Still holding the sentinel means no orders were stored and no timer is started.
        if (currentPreliminaryOrder.orderTimeMillis != Long.MAX_VALUE) {
            Date preliminaryOrderDate = new Date();
            // The timer date is twenty minutes before the order; for an order at 3,600,000 ms the
            // task is due at 2,400,000 ms, and Timer runs a task whose date has already passed at
            // once.
            preliminaryOrderDate.setTime(currentPreliminaryOrder.orderTimeMillis - TWENTY_MINUTES);

            timerForPreliminaryOrder = new Timer();
            Log.i(LOG_TAG, "onCreate: starting timer for preliminary order at "  + preliminaryOrderDate);
            // The task receives the order time so that it can find the same order in
            // preliminaryOrders again when it fires.
            timerForPreliminaryOrder.schedule(new PreliminaryOrderTimerTask(currentPreliminaryOrder.orderTimeMillis),
                    preliminaryOrderDate);
        }

        // A saved bundle (activity recreation) takes priority; without one, as on a fresh launch,
        // the values that onDestroy wrote to MAP_PREFS are used.
        if (!extractStateFromBundle(savedInstanceState)) {
            extractStateFromSharedPrefs(mapPrefs);
        }

        // Tapping the profile block in the drawer header opens the profile screen, which is
        // started without a result.
        View userProfileView = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_profile);
        userProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), UserProfileActivity.class);
                startActivity(intent);
            }
        });

        // hardcoded user status, points and points left
        setUserStatus(0,5, 35);
        // The avatar view sits inside the drawer header, so it must be looked up from the header
        // view rather than from the activity layout.
        avatarImageView = userProfileView.findViewById(R.id.user_avatar);
        loadUserAvatar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        // the profile screen may have changed the avatar
        loadUserAvatar();

        // Cancels a timer that is still alive before a new one is made, so two timers never poll
        // the server at the same time.
        if (timerCarsOnMapRenew != null) {
            Log.e(LOG_TAG, "onResume: cancelling timerCarsOnMapRenew");
            timerCarsOnMapRenew.cancel();
            timerCarsOnMapRenew.purge();
        }

        Log.i(LOG_TAG, "onResume: submitOrderActivityIsOnScreen = " + submitOrderActivityIsOnScreen
                + "; submitOrderActivityExit = " + submitOrderActivityExit + "; languageChanged = " + languageChanged);

        // Exit path requested by the submit screen. Setting submitOrderActivityIsOnScreen to true
        // first makes onDestroy save it, so on the next launch onCreate reads it back and onResume
        // reopens the submit screen with the saved car class.
        if (submitOrderActivityExit) {
            submitOrderActivityExit = false;
            submitOrderActivityIsOnScreen = true;
            finishAffinity();
            return;
        }

        // Reopens the submit screen without an address and returns before the receiver, the
        // authorization check and the car timer are set up.
        if (submitOrderActivityIsOnScreen) {
            startSubmitOrderActivity(null, carClassIndexFromSubmitOrderActivity);
            return;
        }

        // The language change flagged in onActivityResult is acted on here, since onActivityResult
        // runs before onResume; the activity finishes with RESULT_RESTART.
        if (languageChanged) {
            languageChanged = false;
            setResult(RESULT_RESTART);
            finish();
            return;
        }

        // The receiver is registered before getOrderInfoNow sends its request, so an order-state
        // broadcast is handled as soon as it arrives.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(getResources().getString(R.string.order_info_broadcast_action)));

        getOrderInfoNow();

        // Skips one authorization round right after notAuthorized has shown its alert, then clears
        // the flag so later resumes authorize again.
        if (!alertShown) {
            Log.i(LOG_TAG, "onResume: calling authorize");
            app.getAuthorizationManager().authorize(internalEventHandler);
        }
        alertShown = false;

        // A fresh Timer is needed because a cancelled Timer cannot schedule new tasks.
        timerCarsOnMapRenew = new Timer();
        timerCarsOnMapRenew.schedule(new TimerHandler(), TIMER_CARS_ON_MAP_START_DELAY, TIMER_CARS_ON_MAP_PERIOD);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause");

        // Order-state broadcasts are handled only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Stops polling for cars while the screen is hidden; the field is nulled so onResume
        // creates a new timer.
        if (timerCarsOnMapRenew != null) {
            Log.e(LOG_TAG, "onPause: cancelling timerCarsOnMapRenew");
            timerCarsOnMapRenew.cancel();
            timerCarsOnMapRenew.purge();
            timerCarsOnMapRenew = null;
        }
    }

    /**
     * Called when the map is ready to be used.
     * Sets the map listeners and style, then moves the camera to the saved position,
     * or to the default position and starts location detection.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept for all later camera moves and marker drawing, and the camera-idle and
        // tap callbacks are routed to this activity.
        map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnMapClickListener(this);

        // The view may already be laid out here, so the centre is measured now as well as in the
        // layout listener.
        View mapFragmentView = mapFragment.getView();
        if (mapFragmentView != null) {
            mapViewCenterY = mapFragmentView.getHeight() / 2;
            mapViewCenterX = mapFragmentView.getWidth() / 2;
        }

        // A style that fails to load or parse is only logged, and the map keeps its default look.
        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
            if (!success) {
                Log.e("Error", "GoogleMaps style parsing failed.");
            }
        }
        catch (Resources.NotFoundException e) {
            Log.e("Error", "Cannot find GoogleMaps style file.");
        }

        // Only the target and zoom of the saved position are used, so bearing and tilt start from
        // their defaults.
        if (savedCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(savedCameraPosition.target.latitude, savedCameraPosition.target.longitude),
                    savedCameraPosition.zoom));
        } else {
            // With nothing saved, the camera shows the helper's default city at zoom 12 while
            // location detection runs, and locationChanged then moves it to the user.
            LatLng pos = new LatLng(LocationAddressHelper.SPB_LAT, LocationAddressHelper.SPB_LNG);
            currentZoom = 12;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, currentZoom));

            STClientApp.getLocationManager().start(this, internalEventHandler);
            locationDetectionStarted = true;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Recentres on the tapped point at the default zoom; the camera-idle callback that follows
        // geocodes it as the new pickup.
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng ,DEFAULT_ZOOM));
        }
    }

    @Override
    public void onCameraIdle() {
        // Runs whenever camera movement stops, including after the code's own moveCamera calls, so
        // every jump to an address ends in a fresh reverse lookup.
        CameraPosition cameraPosition = map.getCameraPosition();
        currentZoom = cameraPosition.zoom;

        projection = getMapProjection();
        // The screen centre pixel is converted to coordinates; if the centre is still 0, 0, the
        // top-left corner of the view is looked up instead.
        LatLng latLng = getPointerLatLng(projection, mapViewCenterX, mapViewCenterY);

        // The looked-up address replaces the previous one even when it is null, and the text view
        // shows the string built from it.
        address = LocationAddressHelper.getAddressFromLatLng(geocoder, latLng, 0);
        addressStr = LocationAddressHelper.getAddressStringFromAddress(address);
        textViewAddressCloseTo.setText(addressStr);

        // Without a locality the city label is cleared rather than keeping the previous city.
        if ((address != null) && (address.getLocality() != null)) {
            textViewCity.setText(address.getLocality());
        } else {
            textViewCity.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open drawer; otherwise finishAffinity closes every
        // activity of this task, not only this one.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finishAffinity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The camera is saved only once the map exists; before onMapReady only the submit-screen
        // state goes into the bundle.
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            Log.i(LOG_TAG, cameraPosition.toString());
            if (cameraPosition != null) {
                outState.putDouble(getResources().getString(R.string.lat_extra_name), cameraPosition.target.latitude);
                outState.putDouble(getResources().getString(R.string.lng_extra_name), cameraPosition.target.longitude);
                outState.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
            }
        }
        // These two values are what extractStateFromBundle reads back when the activity is
        // recreated.
        outState.putBoolean(getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), submitOrderActivityIsOnScreen);
        outState.putInt(getResources().getString(R.string.car_class_extra_name), carClassIndexFromSubmitOrderActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");

        // Cancels a pending preliminary-order task so it cannot fire for a destroyed activity.
        if (timerForPreliminaryOrder != null) {
            timerForPreliminaryOrder.cancel();
            timerForPreliminaryOrder.purge();
            timerForPreliminaryOrder = null;
        }

        // Latitude and longitude are stored as strings because SharedPreferences has no double
        // type; zoom fits in a float.
        SharedPreferences.Editor editor = mapPrefs.edit();
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            if (cameraPosition != null) {
                editor.putString(getResources().getString(R.string.lat_extra_name), new Double(cameraPosition.target.latitude).toString());
                editor.putString(getResources().getString(R.string.lng_extra_name), new Double(cameraPosition.target.longitude).toString());
                editor.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
            }
        }

        // The submit-screen flag and car class are saved even without a map, so the next launch
        // can reopen that screen.
        editor.putBoolean(getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), submitOrderActivityIsOnScreen);
        editor.putInt(getResources().getString(R.string.car_class_extra_name), carClassIndexFromSubmitOrderActivity);

        // commit writes synchronously, so the values are on disk before the process may go away.
        editor.commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        Log.i(LOG_TAG, "onCheckedChanged: i = " + i);
    }

    /**
     * Dispatches clicks by view id for the buttons and the address text.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.fab_search_address:
                startSearchAddressActivity();
                break;
            case R.id.pencil:
            // The pencil and the address text both open the edit screen with the current zoom;
            // startEditLocationActivity does nothing while the address is null.
            case R.id.textAddressCloseTo:
                float zoom = DEFAULT_ZOOM;
                if (map != null) {
                    CameraPosition cameraPosition = map.getCameraPosition();
                    zoom = cameraPosition.zoom;
                }
                startEditLocationActivity(address, zoom);
                break;
            case R.id.buttonStart:
                // getCheckedRadioButtonId gives -1 when no class is selected, which
                // carClassId2Index turns into index -1.
                int carClass = carClassesRadioGroup.getCheckedRadioButtonId();
                startSubmitOrderActivity(address, carClassId2Index(carClass));
                break;

            case R.id.fab_mic:
                // First press: create the recognizer once, on demand, and only if the device
                // offers recognition, then start listening.
                if (recordingStarted == false) {
                    if ((speechRecognizer == null) && SpeechRecognizer.isRecognitionAvailable(this)) {
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                        speechRecognizer.setRecognitionListener(this);
                    }
                    // Without a recognition service on the device there is nothing to listen with.
                    if (speechRecognizer == null) {
                        Toast.makeText(this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();
                        break;
                    }
                    // The dialog stays until onReadyForSpeech or onError hides it; it is not
                    // cancelable, so the user waits for one of them.
                    showProgressDialog(getResources().getString(R.string.Preparing_for_speech));

                    speechRecognizer.startListening(new Intent());
                    recordingStarted = true;
                    // The button shows its selected look while listening; onResults and onError
                    // restore it.
                    buttonMic.setBackgroundResource(R.drawable.round_button_sel);
                    buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_white, 0, 0);
                    Log.i(LOG_TAG, "android version = " + android.os.Build.VERSION.SDK_INT);
                    // Below Lollipop the 15 dp top padding is applied again after each background
                    // change of the button.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }
                } else {
                    // Second press stops listening; the button is reset later, when the recognizer
                    // delivers onResults or onError.
                    if (recordingStarted && (speechRecognizer != null)) {
                        speechRecognizer.stopListening();
                        recordingStarted = false;
                    }
                }
                break;
            case R.id.fab_pick_address:
                // First press starts location detection and highlights the button; locationChanged
                // stops detection and restores the button after the first fix.
                if (locationDetectionStarted == false) {
                    buttonPickAddress.setBackgroundResource(R.drawable.round_button_sel);
                    buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target_white, 0, 0);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }
                    STClientApp.getLocationManager().start(this, internalEventHandler);
                    locationDetectionStarted = true;
                } else {
                    // A second press before any fix stops detection and restores the button by
                    // hand.
                    buttonPickAddress.setBackgroundResource(R.drawable.round_button);
                    buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target, 0, 0);
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }
                    STClientApp.getLocationManager().stop();
                    locationDetectionStarted = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.i(LOG_TAG, "onActivityResult: requestCode = " + requestCode + "; resultCode = " + resultCode);

        // A cancelled authorization only sets the flag and leaves authorizationActivityIsOnScreen
        // set, so later authorization failures do not launch the screen again.
        if (requestCode == AUTHORIZATION_REQUEST) {
            if (resultCode == RESULT_CANCELED) {
                authorizationActivityCanceled = true;
            } else if (resultCode == RESULT_OK) {
                authorizationActivityCanceled = false;
                authorizationActivityIsOnScreen = false;
            }
        } else if (requestCode == EDIT_STOP_LOCATION) {
            // The edit screen returns an address and zoom; the camera move that follows makes
            // onCameraIdle geocode the new centre and replace address again.
            if (resultCode == RESULT_OK) {
                address = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));
                float zoom = data.getFloatExtra(getResources().getString(R.string.zoom_extra_name), DEFAULT_ZOOM);
                if ((address != null) && (map != null)) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), zoom));
                }
            }
        } else if (requestCode == SUBMIT_ORDER_REQUEST) {
            // 3: back pressed in the submit order screen
            if ((resultCode == SubmitOrderActivityNavBar.RESULT_BACK_PRESSED) || (resultCode == RESULT_CANCELED)) {
                // Back or cancel from the submit screen clears the flag and restarts location
                // detection, so the map recentres on the user again.
                Log.i(LOG_TAG, "onActivityResult for SUBMIT_ORDER_REQUEST: result is RESULT_BACK_PRESSED or RESULT_CANCELED");
                submitOrderActivityIsOnScreen = false;
                STClientApp.getLocationManager().start(this, internalEventHandler);
                locationDetectionStarted = true;
            } else if (resultCode == SubmitOrderActivityNavBar.RESULT_REQUEST_ADDRESS) {
                submitOrderActivityIsOnScreen = false;
            } else if (resultCode == RESULT_OK) {
                // A placed order is stored in ORDER_PREFS before the driver screen opens, so later
                // order-state broadcasts can reload it.
                submitOrderActivityIsOnScreen = false;
                String orderHistoryDataStr = data.getStringExtra(getResources().getString(R.string.orders_history_extra_name));
                SharedPreferences orderPrefs = getSharedPreferences(ORDER_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = orderPrefs.edit();
                editor.putString(getResources().getString(R.string.orders_history_extra_name), orderHistoryDataStr);
                editor.commit();

                // -1 and an empty name tell startDriverFoundActivity to leave out the order-state
                // extras.
                startDriverFoundActivity(orderHistoryDataStr, -1, "");
            } else if (resultCode == SubmitOrderActivityNavBar.RESULT_PRELIMINARY_ORDER) {
                // preliminary order created
                submitOrderActivityIsOnScreen = false;
                String preliminaryOrderStr = data.getStringExtra(getResources().getString(R.string.orders_history_extra_name));

                // A string that does not parse leaves the order null; it is then not stored and no
                // timer is set, but the toast is still shown.
                JSONObject preliminaryOrderJson = null;
                try {
                    preliminaryOrderJson = new JSONObject(preliminaryOrderStr);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "onActivityResult: error while creating preliminaryOrderJson = " + e.getMessage());
                }

                SharedPreferences.Editor editor = preliminaryOrdersPrefs.edit();
                // The new order is appended to the stored array, and an unreadable stored array is
                // replaced by an empty one.
                String preliminaryOrdersPrefsStr = preliminaryOrdersPrefs.getString(
                        getResources().getString(R.string.preliminary_orders_extra_name), null);

                JSONArray preliminaryOrdersJson;
                if (preliminaryOrdersPrefsStr != null) {
                    try {
                        preliminaryOrdersJson = new JSONArray(preliminaryOrdersPrefsStr);
                    } catch (JSONException e) {
                        preliminaryOrdersJson = new JSONArray();
                        Log.e(LOG_TAG, "onActivityResult: exception while receiving history from prefs = " + e.getMessage());
                    }
                } else {
                    preliminaryOrdersJson = new JSONArray();
                }

                if (preliminaryOrderJson != null) {
                    preliminaryOrdersJson.put(preliminaryOrderJson);
                }

                editor.putString(getResources().getString(R.string.preliminary_orders_extra_name),
                        preliminaryOrdersJson.toString());
                editor.commit();
                Toast.makeText(this, getResources().getString(R.string.Preliminary_order_created), Toast.LENGTH_LONG).show();
                // The in-memory list is rebuilt from the full array just written, so it matches
                // storage and the timer task can find the new order.
                preliminaryOrders = extractPreliminaryOrdersFromString(preliminaryOrdersJson.toString());

                // A timer is started only when none is pending; for an order at 9,000,000 ms the
                // task is due at 7,800,000 ms.
                if ((timerForPreliminaryOrder == null) && (preliminaryOrderJson != null)) {
                    OrderHistoryData preliminaryOrder = OrderHistoryData.fromJson(preliminaryOrderJson);
                    Date date = new Date();
                    date.setTime(preliminaryOrder.orderTimeMillis - TWENTY_MINUTES);

                    timerForPreliminaryOrder = new Timer();
                    Log.i(LOG_TAG, "onActivityResult: starting timer for preliminary order at "  + date);
                    timerForPreliminaryOrder.schedule(new PreliminaryOrderTimerTask(preliminaryOrder.orderTimeMillis), date);
                }
            } else if (resultCode == SubmitOrderActivityNavBar.RESULT_QUIT_APPLICATION) {
                // The quit itself happens in the following onResume, which runs after this
                // callback.
                submitOrderActivityExit = true;
                if (data != null) {
                    // A missing extra gives class index 0.
                    carClassIndexFromSubmitOrderActivity = data.getIntExtra(getResources().getString(R.string.car_class_extra_name), 0);
                }
            }
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            // The location-settings answer is only logged; detection is not restarted here.
            switch (resultCode) {
                case RESULT_OK:
                    // User agreed to make the required location settings changes.
                    Log.i(LOG_TAG, "User agreed to make required location settings changes.");
                    break;
                case RESULT_CANCELED:
                    // User chose not to make the required location settings changes.
                    Log.i(LOG_TAG, "User chose not to make required location settings changes.");
                    break;
            }
        } else if (requestCode == DRIVER_FOUND) {
            // When the driver screen reports exit, this screen finishes too.
            if (resultCode == DriverFoundActivity.RESULT_EXIT) {
                finish();
            }
        } else if (requestCode == SEARCH_ADDRESS) {
            if (resultCode == RESULT_OK) {
                // A search result moves the camera to the address at the default zoom; the
                // camera-idle callback then re-geocodes the centre.
                address = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));
                if ((address != null) && (map != null)) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), DEFAULT_ZOOM));
                }
            }
        } else if (requestCode == SETTINGS_REQUEST) {
            // Only RESULT_OK from settings counts as a language change; onResume then finishes
            // with RESULT_RESTART.
            if (resultCode == RESULT_OK) {
                languageChanged = true;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item opens its screen without a result, except settings, which is started for a
        // result so a language change can be detected.
        switch (id) {
            case R.id.nav_exit:
                finishAffinity();
                break;
            case R.id.nav_history:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), RidesActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_credit_card:
                intent = new Intent();
                intent.setClass(getApplicationContext(), AddCreditCardActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_share:
                intent = new Intent();
                intent.setClass(getApplicationContext(), ShareActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_news:
                intent = new Intent();
                intent.setClass(getApplicationContext(), NewsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_support:
                intent = new Intent();
                intent.setClass(getApplicationContext(), SupportActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_test:
                intent = new Intent();
                intent.setClass(getApplicationContext(), DELETE_ME.class);
                startActivity(intent);
                break;
            case R.id.nav_settings:
                intent = new Intent();
                intent.setClass(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent, SETTINGS_REQUEST);
                break;
            default:
                break;
        }

        // The drawer is closed for every item, and true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.i(LOG_TAG, "onReadyForSpeech");
        // Recognition is ready, so the "preparing" dialog is removed.
        hideProgressDialog();
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        Log.i(LOG_TAG, "onError");
        // Any recognition error hides the dialog, shows a toast and returns the microphone button
        // to its idle look so the next press starts listening again.
        hideProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();

        recordingStarted = false;
        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
        }
    }

    // called when speech recognition has finished
    @Override
    public void onResults(Bundle bundle) {
        Log.i(LOG_TAG, "onResults:");
        // The recognizer's candidate phrases are passed to the helper, which returns the matching
        // addresses.
        ArrayList<String> words = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        ArrayList<Address> addressesFound = LocationAddressHelper.getAddressesInSPb(geocoder, words);
        if (addressesFound.size() > 0) {
            // The first match becomes the pickup address and the camera centres on it.
            address = addressesFound.get(0);
            // The locality is put before the street only when it differs from the literal city
            // name in the comparison; a null locality gives street and number only.
            if ((address.getLocality() != null) &&
                    (address.getLocality().compareTo("Санкт-Петербург") != 0)) {
                addressStr = address.getLocality() + ", " + LocationAddressHelper.getStreetAndNumber(address);
            } else {
                addressStr = LocationAddressHelper.getStreetAndNumber(address);
            }
            textViewAddressCloseTo.setText(addressStr);
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), DEFAULT_ZOOM));
            }
        } else {
            // With no match an alert asks the user to try again, and the pickup is left unchanged.
            AlertActivity.showAlert(this, getResources().getString(R.string.Address_not_found_try_again));
        }

        for (Address addressInSaintPetersburg : addressesFound) {
            Log.i(LOG_TAG, "address = " + addressInSaintPetersburg.getCountryName() + ", " +
                    addressInSaintPetersburg.getCountryCode() + ", " + addressInSaintPetersburg.getLocality() + ", " +
                    addressInSaintPetersburg.getSubLocality() + ", " + addressInSaintPetersburg.getThoroughfare() + ", " +
                    addressInSaintPetersburg.getFeatureName() + "; coordinates = " + addressInSaintPetersburg.getLatitude() + "," +
                    addressInSaintPetersburg.getLongitude());
        }
        // Whatever the result, the button returns to its idle look and a new press starts
        // listening again.
        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
        }
        recordingStarted = false;
    }

    @Override
    public void onPartialResults(Bundle bundle) {
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    /*
    Extracts part of state of the activity from Bundle:
        - whether SubmitOrderActivity is on screen, the car class selected there
     */
    private boolean extractStateFromBundle(Bundle savedInstance) {
        // A null bundle returns false so that onCreate falls back to the values in MAP_PREFS.
        if (savedInstance == null) {
            return false;
        }

        submitOrderActivityIsOnScreen = savedInstance.getBoolean(
                getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), false);
        // A missing entry gives class index 0, which is the first car class.
        carClassIndexFromSubmitOrderActivity = savedInstance.getInt(getResources().getString(R.string.car_class_extra_name), 0);

        Log.i(LOG_TAG, "extractStateFromBundle: submitOrderActivityIsOnScreen = " + submitOrderActivityIsOnScreen);
        return true;
    }

    /*
    Extracts part of state of the activity from SharedPreferences:
        - whether SubmitOrderActivity is on screen, the car class selected there
     */
    private boolean extractStateFromSharedPrefs(SharedPreferences mapPrefs) {
        // Defaults are false and 0, so a first launch with no saved data does not reopen the
        // submit screen.
        submitOrderActivityIsOnScreen = mapPrefs.getBoolean(getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), false);
        carClassIndexFromSubmitOrderActivity = mapPrefs.getInt(getResources().getString(R.string.car_class_extra_name), 0);

        Log.i(LOG_TAG, "extractStateFromSharedPrefs: submitOrderActivityIsOnScreen = " + submitOrderActivityIsOnScreen);
        return true;
    }

    private void loadUserAvatar() {
        // Reads the avatar as a Base64 string from ProfilePrefs; onResume calls this again so a
        // changed avatar shows after returning to this screen.
        SharedPreferences preferences = getSharedPreferences("ProfilePrefs", Context.MODE_PRIVATE);
        String avatarStr = preferences.getString(getResources().getString(R.string.avatar_extra_name), "");
        AvatarHelper.setAvatarFromBase64Str(avatarImageView, avatarStr, getResources());
    }

    // Not used now
    private boolean extractAddressAndCoordinatesFromBundle(Bundle savedInstance) {
        boolean result = false;

        if (savedInstance == null) {
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle bundle is null, returning "  + result);
            return result;
        }

        double lat = savedInstance.getDouble(getResources().getString(R.string.lat_extra_name), -1);
        double lng = savedInstance.getDouble(getResources().getString(R.string.lng_extra_name), -1);
        float zoom = savedInstance.getFloat(getResources().getString(R.string.zoom_extra_name), -1);

        submitOrderActivityIsOnScreen = savedInstance.getBoolean(
                getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), false);

        if ((lat != -1) && (lng != -1) && (zoom != -1)) {
            LatLng latLng = new LatLng(lat, lng);
            savedCameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
        }

        return result;
    }

    // Not used now
    private boolean extractAddressAndCoordinatesFromSharedPrefs(SharedPreferences sharedPrefs) {
        boolean result = false;

        double lat = Double.parseDouble(sharedPrefs.getString(getResources().getString(R.string.lat_extra_name), "-1"));
        double lng = Double.parseDouble(sharedPrefs.getString(getResources().getString(R.string.lng_extra_name), "-1"));
        float zoom = sharedPrefs.getFloat(getResources().getString(R.string.zoom_extra_name), -1);

        submitOrderActivityIsOnScreen = sharedPrefs.getBoolean(
                getResources().getString(R.string.show_on_start_submit_order_activity_extra_name), false);

        if ((lat != -1) && (lng != -1) && (zoom != -1)) {
            LatLng latLng = new LatLng(lat, lng);
            savedCameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
        }

        return result;
    }

    private void showProgressDialog(String message) {
        synchronized (progressDialogLock) {
            // Only one dialog is created; a second call while one is showing is ignored, message
            // included.
            if (progressDialog == null) {
                Log.i(LOG_TAG, "showing progress dialog");
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private void hideProgressDialog() {
        synchronized (progressDialogLock) {
            if (progressDialog != null) {
                Log.i(LOG_TAG, "hiding progress dialog");
                // The reference is cleared even when no dialog was showing, so the next show
                // always starts from a clean state.
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    // dispatches internal events to the handler methods of the activity
    private class AsyncWork extends AsyncWorker<IInternalEvent> {

        /**
         * Keeps the activity so each event can be passed on to the matching method.
         */
        public AsyncWork(MainActivityNavBar activity) {
            this.mainActivityNavBar = activity;
        }

        @Override
        public void execute(IInternalEvent event) { // Event processing
            // Each event type maps to one activity method, and the payload is cast to the type
            // that event carries, for example a Location for LocationChangedEvent or the APK URI
            // string for UpdateDownloadedEvent.
            Object obj = event.getObject();
            if (event instanceof AuthorizationSuccessEvent) {
                mainActivityNavBar.successfullyAuthorized(false);
            }
            if (event instanceof AlreadyAuthorizedEvent) {
                mainActivityNavBar.successfullyAuthorized(true);
            } else if (event instanceof NotAuthorizedEvent) {
                mainActivityNavBar.notAuthorized((ServerRequestResult)obj);
            } else if (event instanceof AccessDeniedEvent) {
                mainActivityNavBar.startAuthorizationActivity();
            } else if (event instanceof LoggedOutEvent) {
                mainActivityNavBar.startAuthorizationActivity();
            } else if (event instanceof LocationCheckSettingsEvent) {
                mainActivityNavBar.showLocationTurnOnDialog((ResolvableApiException)obj);
            } else if (event instanceof LocationStatusEvent) {
                mainActivityNavBar.showLocationTurnOnDialog((Status)obj);
            } else if (event instanceof LocationChangedEvent) {
                mainActivityNavBar.locationChanged((Location)obj);
            } else if (event instanceof UpdateAvailableEvent) {
                mainActivityNavBar.addUpdateApplicationMenuItem();
            } else if (event instanceof UpdateDownloadedEvent) {
                mainActivityNavBar.installUpdate((String)obj);
            }
        }

        /**
         * The activity that receives the dispatched calls.
         */
        private MainActivityNavBar mainActivityNavBar;
    }

    protected void startAuthorizationActivity() {
        Log.i(LOG_TAG, "startAuthorizationActivity starting AuthorizationActivity");

        // The update manager is stopped while the user is sent to authorize;
        // successfullyAuthorized starts it again.
        if (!authorizationActivityIsOnScreen) {
            if (updateManager != null) {
                updateManager.stop();
            }
            Intent intent = new Intent();
            // The flag is set before the screen starts, so repeated access-denied or logout events
            // in between do not start it twice.
            authorizationActivityIsOnScreen = true;
            intent.setClass(this, InitialActivities.class);
            this.startActivityForResult(intent, AUTHORIZATION_REQUEST);
        }
    }

    private void startSubmitOrderActivity(Address address, int carClass) {
        Intent intent = new Intent();
        // The address is optional; when onResume reopens the screen it passes none.
        if (address != null) {
            intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        }
        intent.putExtra(getResources().getString(R.string.car_class_extra_name), carClass);

        intent.setClass(this, SubmitOrderActivityNavBar.class);
        // The flag is set before the launch so that onSaveInstanceState and onDestroy record the
        // open submit screen.
        submitOrderActivityIsOnScreen = true;
        startActivityForResult(intent, SUBMIT_ORDER_REQUEST);
    }

    private void startEditLocationActivity(Address address, float zoom) {
        // Without a geocoded address there is nothing to edit, so the tap is ignored.
        if (address == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        intent.putExtra(getResources().getString(R.string.zoom_extra_name), zoom);

        intent.setClass(this, EditAddressNavBar.class);
        startActivityForResult(intent, EDIT_STOP_LOCATION);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), ProfileActivity.class);
        this.startActivityForResult(intent, PROFILE_CHANGE_REQUEST);
    }

    private void startSearchAddressActivity() {
        // The chosen address comes back in onActivityResult under SEARCH_ADDRESS.
        Intent intent = new Intent();
        intent.setClass(this, SearchAddressActivity.class);
        this.startActivityForResult(intent, SEARCH_ADDRESS);
    }

    private void startDriverFoundActivity(String orderHistoryDataStr, int orderStateInt, String orderStateName) {
        // Unregistering stops later order-state broadcasts from opening another driver screen on
        // top of this one; onResume registers the receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.orders_history_extra_name), orderHistoryDataStr);
        // The order-state extras are added only for real values, so -1 and an empty name leave
        // them out.
        if (orderStateInt != -1) {
            intent.putExtra(getResources().getString(R.string.order_state_extra_name), orderStateInt);
        }
        if (orderStateName.length() > 0) {
            intent.putExtra(getResources().getString(R.string.order_state_name_extra_name), orderStateName);
        }
        intent.setClass(getApplicationContext(), DriverFoundActivity.class);
        startActivityForResult(intent, MainActivityNavBar.DRIVER_FOUND);
    }

    // event from AsyncWork called during processing of events AuthorizationSuccessEvent and AlreadyAuthorizedEvent
    protected void successfullyAuthorized(boolean alreadyAuthorized) {
        Log.i(LOG_TAG, "successfullyAuthorized: alreadyAuthorized = " + alreadyAuthorized);
        // The update check starts only after authorization has succeeded or was already in place.
        updateManager.start(this, internalEventHandler);
    }

    // event from AsyncWork called during processing of event NotAuthorizedEvent
    protected void notAuthorized(ServerRequestResult serverRequestResult)
    {
        Log.i(LOG_TAG, "notAuthorized");
        // An alert is shown only when the server result is present, and alertShown then stops the
        // next onResume from authorizing again at once.
        if (serverRequestResult != null) {
            alertShown = true;
            AlertActivity.showAlert(this, serverRequestResult.resultDescription);
        }
    }

    // event from AsyncWork called when location detection has succeeded
    protected void locationChanged(final Location location) {

        Log.i(LOG_TAG, "locationChanged latitude = " + location.getLatitude() +
                "; longitude = " + location.getLongitude());
        // Detection is one-shot: the first fix stops the location manager and clears the flag.
        STClientApp.getLocationManager().stop();
        locationDetectionStarted = false;
        // Posting to UI thread, since this code works with the map and views
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Camera and button changes run on the main thread through the posted task, since
                // the event may come from another thread.
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, DEFAULT_ZOOM));
                }

                buttonPickAddress.setBackgroundResource(R.drawable.round_button);
                buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target, 0, 0);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                }
            }
        });
    }

    // event from AsyncWork called when Google Location Services requires user to allow detecting user location
    protected void showLocationTurnOnDialog(ResolvableApiException resolvable) {
        // The user's answer arrives in onActivityResult under REQUEST_CHECK_SETTINGS; if the
        // dialog cannot be sent, the failure is only printed.
        try {
            // Show the dialog by calling startResolutionForResult().
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            resolvable.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    protected void showLocationTurnOnDialog(Status status) {
        // Same as the other overload, but starting from a Status; a ClassCastException thrown
        // there is also caught and printed.
        try {
            // Show the dialog by calling startResolutionForResult().
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    // event from AsyncWork for adding update application menu item
    private void addUpdateApplicationMenuItem() {
        // Posting to UI thread, since this code modifies UI.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // invalidateOptionsMenu asks for the options menu to be rebuilt once the flag is
                // set.
                showUpdateMenuItem = true;
                invalidateOptionsMenu();
            }
        });
    }

    // event from AsyncWork for installing the update
    private void installUpdate(String uriStr) {
        Uri apkUri = Uri.parse(uriStr);
        Log.i(LOG_TAG, "installUpdate: " + uriStr);

        // Viewing the APK URI with the package-archive MIME type hands the file to the system
        // installer, and the whole task is then closed.
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(install);

        finishAffinity();
    }

    private void getCarsOnMap() {
        // onCameraIdle may replace the address (with null when a lookup fails) before the answer
        // is drawn, so the request and its answer use the address of this tick.
        final Address address = this.address;
        // Called from the timer thread; nothing is requested before the map exists or while there
        // is no pickup address.
        if ((map == null) || (address == null)) {
            return;
        }

        // The corners of the visible map are looked up only to check that a projection exists; a
        // null corner skips this tick.
        LatLng latLngUpperLeftScreenCorner = getPointerLatLng(projection, 0, 0);
        LatLng latLngBottomRightScreenCorner = getPointerLatLng(projection, 2 * mapViewCenterX, 2 * mapViewCenterY);

        // The requested area is a square of half a degree around the pickup, not the visible map;
        // a pickup at 59.9, 30.3 asks for the top-left 60.4, 29.8 and the bottom-right 59.4, 30.8.
        LatLng latLngUpperLeft = new LatLng(address.getLatitude() + 0.5, address.getLongitude() - 0.5);
        LatLng latLngBottomRight = new LatLng(address.getLatitude() - 0.5, address.getLongitude() + 0.5);

        if ((latLngUpperLeftScreenCorner == null) || (latLngBottomRightScreenCorner == null)) {
            Log.e(LOG_TAG, "Can't get corner latlng, getCarsOnMap failed");
            return;
        }

        // The area is sent as four name and value pairs, with each coordinate turned into text by
        // String.valueOf.
        ServicesList mapCorners = new ServicesList();

        TaxiServiceType type = new TaxiServiceType();
        type.type = "topleft_lat";
        type.value = String.valueOf(latLngUpperLeft.latitude);
        mapCorners.data.add(type);

        type = new TaxiServiceType();
        type.type = "topleft_lng";
        type.value = String.valueOf(latLngUpperLeft.longitude);
        mapCorners.data.add(type);

        type = new TaxiServiceType();
        type.type = "botright_lat";
        type.value = String.valueOf(latLngBottomRight.latitude);
        mapCorners.data.add(type);

        type = new TaxiServiceType();
        type.type = "botright_lng";
        type.value = String.valueOf(latLngBottomRight.longitude);
        mapCorners.data.add(type);

        // doNext always returns true in this request.
        IServerRequest getDriversInAreaOrder = new ServerRequestGetDriversInArea(mapCorners) {
            boolean doNext = true;

            @Override
            public void onSuccess(ServerRequestResult result) {
                // Markers are drawn only when the map exists; the drawing is posted to the main
                // thread because GoogleMap may only be used there.
                if (map != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            double nearestEconomDistance = Double.MAX_VALUE;
                            double nearestComfortDistance = Double.MAX_VALUE;
                            double nearestBusinessDistance = Double.MAX_VALUE;

                            ArrayList<CarOnMapData> carsOnMapDataNew =
                                    JsonResponseHelper.extractCarOnMapData(result.resultDescription);
                            // Every marker is removed and all cars from the new answer are drawn
                            // again, so cars missing from the answer disappear.
                            map.clear();

                            // in this loop the nearest distances per car class are determined
                            for (CarOnMapData carOnMapData : carsOnMapDataNew) {
                                double distance = Math.sqrt(Math.pow(address.getLatitude() - carOnMapData.lat, 2.0) +
                                        Math.pow(address.getLongitude() - carOnMapData.lng, 2.0));
                                switch (carOnMapData.carClass) {
                                    case "Эконом":
                                        if (distance < nearestEconomDistance) {
                                            nearestEconomDistance = distance;
                                        }
                                        break;

                                    case "Комфорт":
                                        if (distance < nearestComfortDistance) {
                                            nearestComfortDistance = distance;
                                        }
                                        break;

                                    case "Бизнес":
                                        if (distance < nearestBusinessDistance) {
                                            nearestBusinessDistance = distance;
                                        }
                                        break;
                                }
                            }

                            for(int i = 0; i < nearestCarsOnMapData.size(); i++)
                            {

                            }

                            // in this loop cars are drawn on the map, rotated by their direction of movement
                            for (CarOnMapData carOnMapData : carsOnMapDataNew) {
                                // The heading comes from the same driver's position on the
                                // previous tick; a newly seen driver starts at 0 degrees.
                                CarOnMapData carOnMapDataPrev = findCarOnMapDataByDriverId(carsOnMapData, carOnMapData.idDriver);
                                double rotateAngle = 0;
                                if (carOnMapDataPrev != null) {
                                    // The heading is recalculated only after a move larger than
                                    // 0.00002 in latitude or longitude; smaller moves keep the
                                    // previous angle, so a parked car does not spin.
                                    if ((Math.abs(carOnMapDataPrev.lng - carOnMapData.lng) > 0.00002) || (Math.abs(carOnMapDataPrev.lat - carOnMapData.lat) > 0.00002)) {
                                        // 57.29 turns the atan result from radians into degrees; a
                                        // previous position 0.0001 north and 0.0001 west of the
                                        // new one gives atan(-1), about -45 degrees, and equal
                                        // latitudes make the ratio infinite, giving plus or minus
                                        // 90.
                                        rotateAngle = 57.29 * Math.atan(((carOnMapDataPrev.lng - carOnMapData.lng) / (carOnMapDataPrev.lat - carOnMapData.lat)));
                                    } else {
                                        rotateAngle = carOnMapDataPrev.rotateAngle;
                                    }
                                }

                                LatLng carPosition = new LatLng(carOnMapData.lat, carOnMapData.lng);
                                MarkerOptions taxiPositionMarkerOptions = new MarkerOptions();
                                taxiPositionMarkerOptions.position(carPosition);
                                taxiPositionMarkerOptions.rotation((float)rotateAngle);
                                // The angle is stored on the new data so the next tick can reuse
                                // it when the car has not moved.
                                carOnMapData.rotateAngle = rotateAngle;
                                // Each class string picks its icon, and any unknown class gets the
                                // same gray icon as the third class.
                                switch (carOnMapData.carClass) {
                                    case "Эконом":
                                        map.addMarker(taxiPositionMarkerOptions).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_orange_top));
                                        break;

                                    case "Комфорт":
                                        map.addMarker(taxiPositionMarkerOptions).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_red_top));
                                        break;

                                    case "Бизнес":
                                        map.addMarker(taxiPositionMarkerOptions).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_gray_top));
                                        break;

                                    default:
                                        map.addMarker(taxiPositionMarkerOptions).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.car_gray_top));
                                        break;
                                }
                            }
                            // The new list becomes the reference for the next tick's heading
                            // calculation.
                            carsOnMapData = carsOnMapDataNew;
                        }
                        });
                }
            }

            @Override
            public void onError(ServerRequestResult result) {
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };

        // The request is sent asynchronously, so the timer thread returns at once and drawing
        // happens later in onSuccess.
        ServerCommunications.getInstance().doAsyncRequestToServer(getDriversInAreaOrder);
    }

    private LatLng getPointerLatLng(Projection projection, int x, int y) {
        LatLng result = null;
        // Without a projection the result is null, and callers treat null as "skip".
        if (projection != null) {
            Point point = new Point(x, y);
            result = projection.fromScreenLocation(point);
        }
        Log.i(LOG_TAG, "getPointerLatLng result = " + ((result != null) ? result.toString() : "null"));
        return result;
    }

    private Projection getMapProjection() {
        // The projection is taken fresh from the map, so it matches the camera at the time of the
        // call.
        if (map != null) {
            return map.getProjection();
        } else {
            return null;
        }
    }

    private CarOnMapData findCarOnMapDataByDriverId(ArrayList<CarOnMapData> carOnMapData, int idDriver) {
        // Linear search that returns the first entry with the driver id, or null when the driver
        // was not on the previous tick.
        for (CarOnMapData carOnMap : carOnMapData) {
            if (carOnMap.idDriver == idDriver) {
                return carOnMap;
            }
        }
        return null;
    }

    // Method to be called when timer tick comes
    private class TimerHandler extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, not on the main thread.
            getCarsOnMap();
        }
    }

    private void startDriverFoundActivityInMainLooper(int orderStateInt, String orderStateName) {
        // Posting to UI thread, since this method may be called from a background thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The order JSON saved when the order was placed is reloaded, or an empty string
                // is used if none was stored.
                SharedPreferences orderPrefs = getSharedPreferences(MainActivityNavBar.ORDER_PREFS, MODE_PRIVATE);
                String orderHistoryDataStr = orderPrefs.getString(getResources().getString(R.string.orders_history_extra_name), "");
                startDriverFoundActivity(orderHistoryDataStr, orderStateInt, orderStateName);
            }
        });
    }

    private void startDriverFoundActivityInMainLooper(final String orderHistoryDataStr, final int orderStateInt,
                                                        final String orderStateName) {
        // Posting to UI thread, since this method may be called from a background thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Used when the caller already has the order JSON, as the preliminary-order task
                // does.
                startDriverFoundActivity(orderHistoryDataStr, orderStateInt, orderStateName);
            }
        });
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The message is the order-info JSON; the success flag defaults to false, so a
            // broadcast without it is ignored.
            String message = intent.getStringExtra(getResources().getString(R.string.order_info_extra_name));
            boolean success = intent.getBooleanExtra(getResources().getString(R.string.result_success_extra_name), false);

            if (success) {
                OrderInfo orderInfo = JsonResponseHelper.extractOrderInfo(message);
                Log.i(LOG_TAG, "MainActivity broadcastReceiver: onReceive: message = " + message +
                        "; stateFromServer = " + orderInfo.orderState);
                // Any successful order-state broadcast opens the driver screen with the state
                // number and name taken from the message.
                startDriverFoundActivityInMainLooper(orderInfo.orderStateInt, orderInfo.orderState);
            }
        }
    };

    private void getOrderInfoNow() {
        Log.i(LOG_TAG, "getOrderInfoNow");
        Intent in = new Intent();
        // Broadcasts a request for the current order state; broadcastReceiver, registered just
        // before in onResume, handles order_info_broadcast_action messages.
        in.putExtra(getResources().getString(R.string.order_state_get_now_extra_name), true);
        in.setAction(getResources().getString(R.string.order_info_confirm_broadcast_action));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
    }

    private void fetchDistanceAndTimeAsync(int index, LatLng from, LatLng to) {

        Log.i(LOG_TAG, "fetchDistanceAndTimeAsync: from = " + from.toString() + "; to = " + to.toString());

        RouteProvider routeProvider = new RouteProvider();
        routeProvider.fetchDistanceAndTimeAsync(internalEventHandler,
                                                from, to,
                                                index);
    }

    private void initCarClassesRadioButtons() {
        // The group's listener only logs; the chosen class is read when Start is pressed.
        carClassesRadioGroup =   findViewById(R.id.carClassesRadioGroup);
        carClassesRadioGroup.setOnCheckedChangeListener(this);

        RadioButton car1 = findViewById(R.id.car1);
        // Each label is two lines of HTML: the class name, then a smaller line with a fixed minute
        // count or, for the two minivan classes, the seat count and the preorder text.
        car1.setText(Html.fromHtml(getString(R.string.car_class_economy) + "<br /><small>5 " + getString(R.string.minute) + "</small>"));

        RadioButton car2 = findViewById(R.id.car2);
        car2.setText(Html.fromHtml(getString(R.string.car_class_comfort) + "<br /><small>10 " + getString(R.string.minute) + "</small>"));

        RadioButton car3 = findViewById(R.id.car3);
        car3.setText(Html.fromHtml(getString(R.string.car_class_business) + "<br /><small>15 " + getString(R.string.minute) + "</small>"));

        RadioButton car4 = findViewById(R.id.car4);
        car4.setText(Html.fromHtml(getString(R.string.car_class_minivan) + " 6 " + getString(R.string.seats) + "<br /><small>" + getString(R.string.preorder) + "</small>"));

        RadioButton car5 = findViewById(R.id.car5);
        car5.setText(Html.fromHtml(getString(R.string.car_class_minivan) + " 8 " + getString(R.string.seats) + "<br /><small>" + getString(R.string.preorder) + "</small>"));
    }

    private int carClassId2Index(int carClassId) {
        // Maps the five button ids to indexes 0 to 4; any other id, including -1 for no selection,
        // stays -1. For example, car3 gives 2.
        int result = -1;
        switch (carClassId) {
            case R.id.car1:
                result = 0;
                break;
            case R.id.car2:
                result = 1;
                break;
            case R.id.car3:
                result = 2;
                break;
            case R.id.car4:
                result = 3;
                break;
            case R.id.car5:
                result = 4;
                break;
            default:
                break;
        }

        return result;
    }

    public void setUserStatus(int status, int points, int pointsLeft) {
        // The views live in the drawer header, so each one is looked up inside header view 0.
        NavigationView navView = findViewById(R.id.nav_view);
        ImageView userStatusIcon = navView.getHeaderView(0).findViewById(R.id.user_status_icon);
        TextView userStatus = navView.getHeaderView(0).findViewById(R.id.user_status);
        TextView userPoints = navView.getHeaderView(0).findViewById(R.id.user_points);
        TextView userPointsLeft = navView.getHeaderView(0).findViewById(R.id.user_points_left);

        String appLanguage = getApplication().getResources().getConfiguration().locale.getLanguage();
        // Russian gets the plural form from inclinePointsRU and other languages from
        // inclinePointsEN; the onCreate call with 5 and 35 gives the third Russian form for both.
        if ("ru".equals(appLanguage)) {
            userPoints.setText("("+points + " " + inclinePointsRU(points) + ")");
            userPointsLeft.setText(pointsLeft + " " + inclinePointsRU(pointsLeft) + " " + getString(R.string.to_next_level));
        }
        else
        {
            userPoints.setText("("+points + " " + inclinePointsEN(points) + ")");
            userPointsLeft.setText(pointsLeft + " " + inclinePointsEN(pointsLeft) + " " + getString(R.string.to_next_level));
        }

        // Status values 0 to 4 set the icon and title; any other value leaves what the layout
        // already shows.
        switch(status) {
            case 0:
                userStatusIcon.setImageResource(R.drawable.status_newbie);
                userStatus.setText(getString(R.string.newbie));
                break;
            case 1:
                userStatusIcon.setImageResource(R.drawable.status_geak);
                userStatus.setText(getString(R.string.geak));
                break;
            case 2:
                userStatusIcon.setImageResource(R.drawable.status_expert);
                userStatus.setText(getString(R.string.expert));
                break;
            case 3:
                userStatusIcon.setImageResource(R.drawable.status_pirate);
                userStatus.setText(getString(R.string.pirate));
                break;
            case 4:
                userStatusIcon.setImageResource(R.drawable.status_ace);
                userStatus.setText(getString(R.string.ace));
                break;
        }
    }

    private String inclinePointsEN(int count) {
        // Only exactly 1 takes the singular; 0 and 5 give the plural.
        if (count == 1) {
            return "point";
        } else {
            return "points";
        }
    }

    private String inclinePointsRU(int count) {
        // Counts from 5 to 20 always take the third form, so 12 gives it even though its last
        // digit is 2.
        if ((count >= 5) && (count <= 20)) {
            return "баллов";
        }

        // Outside that range the last digit decides: 21 gives the first form, 23 the second, and
        // 35 or 0 the third; a negative count has a negative remainder and gets the third form.
        int lastDigit = count % 10;

        if (lastDigit == 1) {
            return "балл";
        } else if ((lastDigit >= 2) && (lastDigit <= 4)) {
            return "балла";
        } else {
            return "баллов";
        }
    }

    private class PreliminaryOrderTimerTask extends TimerTask {

        /**
         * The order time is the key used to find the order again when the task fires.
         */
        public PreliminaryOrderTimerTask(long orderTime)
        {
            this.orderTime = orderTime;
        }

        /**
         * Runs on the Timer thread; the driver screen is opened through a task posted to the main
         * thread.
         */
        public void run() {

            // if preliminary order's time has come, then:
            // - call DriverFoundActivity which displays this order
            // - remove preliminary order from preliminary orders list of this activity
            timerForPreliminaryOrder = null;
            // The list is filled in onCreate, so the null branch only logs.
            if (preliminaryOrders != null) {
                for (int i = 0; i < preliminaryOrders.size(); i++) {
                    // Only the first order whose time matches exactly is shown and removed; the
                    // rest of the list is untouched.
                    if (preliminaryOrders.get(i).orderTimeMillis == orderTime) {
                        JSONObject preliminaryOrderJson = OrderHistoryData.toJson(preliminaryOrders.get(i));
                        startDriverFoundActivityInMainLooper(preliminaryOrderJson.toString(), -1, "");
                        preliminaryOrders.remove(i);
                        break;
                    }
                }

                // The remaining list is written back even when no order matched; no timer is
                // scheduled here for the next order.
                savePreliminaryOrders(preliminaryOrders);
            } else {
                Log.e(LOG_TAG, "PreliminaryOrderTimerTask: preliminaryOrders is null");
            }
        }

        private long orderTime;
    }

    private void savePreliminaryOrders(ArrayList<OrderHistoryData> preliminaryOrders) {

        // The whole stored array is rebuilt from the list, so storage matches the list exactly.
        JSONArray preliminaryOrdersJson = new JSONArray();
        for (OrderHistoryData preliminaryOrder : preliminaryOrders) {
            preliminaryOrdersJson.put(OrderHistoryData.toJson(preliminaryOrder));
        }

        // saving to storage
        SharedPreferences.Editor editor = preliminaryOrdersPrefs.edit();
        editor.putString(getResources().getString(R.string.preliminary_orders_extra_name),
                preliminaryOrdersJson.toString());
        editor.commit();
    }

    private ArrayList<OrderHistoryData> extractPreliminaryOrdersFromString(String preliminaryOrdersStr) {
        ArrayList<OrderHistoryData> result = new ArrayList<>();

        // Null gives an empty list, so callers never have to check for null.
        if (preliminaryOrdersStr == null) {
            return result;
        }

        // A parse failure partway keeps the orders read so far; a string that is not an array,
        // such as the empty default, gives an empty list.
        try {
            JSONArray ordersHistoryJsonArray = new JSONArray(preliminaryOrdersStr);

            for (int i = 0; i < ordersHistoryJsonArray.length(); i++) {
                JSONObject orderHistoryDataJson = ordersHistoryJsonArray.getJSONObject(i);
                OrderHistoryData orderHistoryData = OrderHistoryData.fromJson(orderHistoryDataJson);
                result.add(orderHistoryData);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException while extracting order's history = " + e.getMessage());
        }

        return result;
    }
}
