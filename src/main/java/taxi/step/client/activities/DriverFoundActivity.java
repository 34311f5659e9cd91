package taxi.step.client.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.avatar.AvatarHelper;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.data.OrderInfo;
import taxi.step.client.data.RouteDistanceAndTime;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.location.LocationAddressHelper;
import taxi.step.client.map.DistanceAndTimeReceivedEvent;
import taxi.step.client.map.RouteProvider;
import taxi.step.client.map.RouteReceiveErrorEvent;
import taxi.step.client.map.RouteReceivedEvent;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.OrderStateHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestCancelOrder;
import taxi.step.client.serverapi.ServerRequestGetDriverPhoto;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.service.STService;

/**
 * The map arrives later through onMapReady, so the state handlers may run while map is still null;
 * every handler that draws on it checks for null first.
 */
public class DriverFoundActivity extends AppCompatActivity
	implements OnMapReadyCallback {

	/**
	 * Preferences file holding the order in progress: written in onDestroy, read by
	 * extractStateFromSharedPrefs and wiped by clearPrefsAndFinish.
	 */
	public static final String ORDER_STATE_PREFS = "OrderStatePrefs";
	/**
	 * Result codes passed to setResult by clearPrefsAndFinish: the exit button gives RESULT_EXIT,
	 * while order-again, a canceled state and every cancel-request outcome give
	 * RESULT_ORDER_AGAIN.
	 */
	public static final int RESULT_ORDER_AGAIN = 1;
	public static final int RESULT_EXIT = 2;

	/**
	 * Fallback camera target used by onMapReady and handleRouteReceived when no source address is
	 * known.
	 */
	private static final double SPB_LAT = 59.93129238473064;
	private static final double SPB_LNG = 30.29913928359747;

	private SharedPreferences prefs = null;

	/**
	 * Receives the results of RouteProvider fetches and server requests and routes each one by its
	 * event type to a handler method of this activity.
	 */
	private AsyncWork internalEventHandler = null;

	/**
	 * Null until onMapReady runs.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment = null;

	private Address sourceAddress = null;
	private Address destinationAddress = null;
	private int cost = -1;

	private ImageView imageViewDriverPhoto = null;

	/**
	 * Maps a numeric order state to a public handler taking one OrderInfo. Class.getMethod only
	 * finds public methods, so renaming a handler or making it private empties its entry and that
	 * state is only logged as not found.
	 */
	private Map<Integer, Method> orderStateHandlers = null;

	/**
	 * Holds the route as a list of legs; handleRouteReceived only ever stores a single leg, at
	 * index 0, replacing it on each new route.
	 */
	private ArrayList<ArrayList<LatLng>> routePoly = null;

	/**
	 * History record built from the intent extra; the handlers fill in driver name, photo, order
	 * time, ride duration and the canceled flag before it is appended to history.
	 */
	private OrderHistoryData orderHistoryData = null;
	/**
	 * Epoch milliseconds at which the ride began, or 0 while it has not begun; kept in both the
	 * bundle and the prefs so a restored screen does not restart the ride clock.
	 */
	private long rideStartTime = 0;
	/**
	 * Set once the finished ride has been written to history, so repeated finished broadcasts do
	 * not append it again.
	 */
	private boolean rideInHistory = false;

	/**
	 * Current rating, 0 to 5; the starting 3 matches the default used by both restore paths.
	 */
	private int starsSet = 3;
	/**
	 * Minutes counted while the driver waits, raised by one on each tick of waitingMinutesTimer
	 * and saved with the order.
	 */
	private int waitingMinutes = 0;
	/**
	 * Created at most once, by the first showWaiting, and cancelled in onDestroy.
	 */
	private Timer waitingMinutesTimer = null;
	/**
	 * The order as last received; each state handler and each successful broadcast replaces it,
	 * and onDestroy and onSaveInstanceState save it.
	 */
	private OrderInfo orderInfo;

	private static final String LOG_TAG = "DriverFoundActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_found);

		// Created before any route or server request is issued, since those requests report back
		// through this handler.
		internalEventHandler = new AsyncWork(this);

		prefs = getSharedPreferences(ORDER_STATE_PREFS, MODE_PRIVATE);
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.map);
		// The map callback comes later, so the handleOrderState call below runs before map is set
		// and draws nothing on it.
		mapFragment.getMapAsync(this);

		// Must be built before handleOrderState is called further down, or every state would be
		// reported as having no handler.
		orderStateHandlers = initMethodsMap();

		// Set on the field, so the order is there to save even when no state handler runs for it.
		orderInfo = new OrderInfo();
		Intent intent = getIntent();
		if (intent != null) {
			// The intent may carry a JSON history record for this order; a missing or empty extra
			// leaves orderHistoryData null.
			String orderHistoryDataStr = intent.getStringExtra(
				getResources().getString(R.string.orders_history_extra_name));
			Log.i(LOG_TAG, "onCreate: orderHistoryDataStr = " + orderHistoryDataStr);
			if (orderHistoryDataStr != null && orderHistoryDataStr.length() > 0) {
				try {
					JSONObject orderHistoryDataJson = new JSONObject(orderHistoryDataStr);
					orderHistoryData = OrderHistoryData.fromJson(orderHistoryDataJson);
				} catch (JSONException e) {
					// A malformed record is only logged and leaves orderHistoryData null.
					Log.e(LOG_TAG, "onCreate: ");
				}
			}
		}
		// Needs at least two addresses: the first is taken as pickup and the last as destination,
		// so a list of three uses indexes 0 and 2 and skips the middle stop.
		if (orderHistoryData != null && orderHistoryData.addresses != null
			&& orderHistoryData.addresses.size() > 1) {
			sourceAddress = orderHistoryData.addresses.get(0);
			destinationAddress = orderHistoryData.addresses.get(orderHistoryData.addresses.size() - 1);
		}

		// extractStateFromBundle returns true whenever a bundle exists, so the prefs are read only
		// on a launch with no saved instance state; either path may overwrite the addresses taken
		// from the intent above.
		if (! extractStateFromBundle(savedInstanceState, orderInfo)) {
			extractStateFromSharedPrefs(prefs, orderInfo);
		}
		// A restored finished order was added to history when its finish screen first showed.
		rideInHistory = orderInfo.orderStateInt == OrderStateHelper.ORDER_STATE_FINISHED;

		// -1 is the "nothing saved" default of both restore paths. The intent then supplies the
		// state, with ORDER_STATE_SUBMITTED (searching) when it carries none.
		if (orderInfo.orderStateInt == -1 && intent != null) {
			orderInfo.orderStateInt = intent.getIntExtra(
				getResources().getString(R.string.order_state_extra_name), OrderStateHelper.ORDER_STATE_SUBMITTED);
			orderInfo.orderState = intent.getStringExtra(
				getResources().getString(R.string.order_state_name_extra_name));
		}
		// Shows the destination street and number when an address was found.
		if (destinationAddress != null) {
			TextView destinationTextView = (TextView) findViewById(R.id.textAddressCloseTo);
			destinationTextView.setText(LocationAddressHelper.getStreetAndNumber(destinationAddress));
		}

		// Shows the view set for the restored or intent-supplied state; a canceled state finishes
		// the screen here.
		handleOrderState(orderInfo);

		imageViewDriverPhoto = (ImageView)findViewById(R.id.user_avatar);

		// A cancelled order has already stopped the service and closed the screen above.
		if (! isFinishing())
			startSTService();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Register the BroadcastReceiver
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
			new IntentFilter(getResources().getString(R.string.order_info_broadcast_action)));

		// The receiver is registered first so that an order-info broadcast sent in response to
		// this request can reach it.
		getOrderInfoNow();
	}

	@Override
	public void onStop() {
		// Paired with the registration in onStart; broadcasts sent while stopped are missed, and
		// the next onStart asks for the current state again.
		super.onStop();

		// Unregister the BroadcastReceiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling stops further minute ticks from posting to this destroyed screen; purge drops
		// the cancelled task from the timer's queue.
		if (waitingMinutesTimer != null) {
			waitingMinutesTimer.cancel();
			waitingMinutesTimer.purge();
		}

		// Persists the order so a later launch without an instance bundle can restore it through
		// extractStateFromSharedPrefs. The keys match the ones read there. A finishing screen has
		// ended its order and leaves the prefs as they are.
		if (isFinishing())
			return;
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(getResources().getString(R.string.stars_set_extra_name), starsSet);
		editor.putInt(getResources().getString(R.string.waiting_minutes_extra_name), waitingMinutes);
		// State 0 is not a key of the handler map, so saving it would restore a screen with no
		// handler.
		if (orderInfo.orderStateInt == 0) {
			Log.e(LOG_TAG, "Warning! putting orderStateInt 0 to prefs");
		}
		editor.putInt(getResources().getString(R.string.order_state_extra_name), orderInfo.orderStateInt);
		editor.putString(getResources().getString(R.string.order_state_name_extra_name), orderInfo.orderState);
		editor.putFloat(getResources().getString(R.string.kilometers_extra_name), orderInfo.distance);
		editor.putInt(getResources().getString(R.string.minutes_extra_name), orderInfo.time);
		editor.putString(getResources().getString(R.string.driver_name_extra_name), orderInfo.driverName);
		editor.putString(getResources().getString(R.string.driver_id_extra_name), orderInfo.driverId);
		editor.putString(getResources().getString(R.string.driver_photo_extra_name), orderInfo.driverPhoto);
		editor.putString(getResources().getString(R.string.car_model_extra_name), orderInfo.carModel);
		editor.putString(getResources().getString(R.string.car_brand_extra_name), orderInfo.carBrand);
		editor.putString(getResources().getString(R.string.car_color_extra_name), orderInfo.carColor);
		editor.putString(getResources().getString(R.string.registration_plate_extra_name), orderInfo.registrationPlate);
		editor.putLong(getResources().getString(R.string.ride_start_time_extra_name), rideStartTime);

		// Both addresses go in as a two-element JSON array of Gson strings, source at index 0 and
		// destination at index 1, the order extractStateFromSharedPrefs reads back. A null address
		// becomes the JSON text null, which Gson reads back as null.
		JSONArray addressesArray = new JSONArray();
		Gson gson = new Gson();
		String json = gson.toJson(sourceAddress);
		addressesArray.put(json);
		gson = new Gson();
		json = gson.toJson(destinationAddress);
		addressesArray.put(json);
		editor.putString(getResources().getString(R.string.address_extra_name), addressesArray.toString());

		// commit writes synchronously, so the order is on disk before the activity is gone.
		editor.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys are the same ones extractStateFromBundle reads; unlike the prefs, the addresses
		// are stored here as Parcelables under two separate keys.
		outState.putInt(getResources().getString(R.string.stars_set_extra_name), starsSet);
		outState.putInt(getResources().getString(R.string.order_state_extra_name), orderInfo.orderStateInt);
		outState.putInt(getResources().getString(R.string.waiting_minutes_extra_name), waitingMinutes);
		outState.putString(getResources().getString(R.string.order_state_name_extra_name), orderInfo.orderState);
		outState.putFloat(getResources().getString(R.string.kilometers_extra_name), orderInfo.distance);
		outState.putInt(getResources().getString(R.string.minutes_extra_name), orderInfo.time);
		outState.putString(getResources().getString(R.string.driver_name_extra_name), orderInfo.driverName);
		outState.putString(getResources().getString(R.string.driver_id_extra_name), orderInfo.driverId);
		outState.putString(getResources().getString(R.string.driver_photo_extra_name), orderInfo.driverPhoto);
		outState.putString(getResources().getString(R.string.car_model_extra_name), orderInfo.carModel);
		outState.putString(getResources().getString(R.string.car_brand_extra_name), orderInfo.carBrand);
		outState.putString(getResources().getString(R.string.car_color_extra_name), orderInfo.carColor);
		outState.putString(getResources().getString(R.string.registration_plate_extra_name), orderInfo.registrationPlate);

		outState.putParcelable(getResources().getString(R.string.address_extra_name), sourceAddress);
		outState.putParcelable(getResources().getString(R.string.destination_address_extra_name), destinationAddress);

		outState.putLong(getResources().getString(R.string.ride_start_time_extra_name), rideStartTime);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_driver_found, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.Cancel) {
			// Sends the cancel without confirmation first; a confirmation_required reply brings up
			// confirmCancel, which resends it confirmed.
			cancelOrder(false);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back only closes an open drawer and never calls super, so it cannot leave this screen
		// while an order is shown.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		try {
			// Customise the styling of the base map using a JSON object defined
			// in a raw resource file.
			boolean success = map.setMapStyle(
				MapStyleOptions.loadRawResourceStyle(
					this, R.raw.googlemap_style));
			if (!success) {
				Log.e("Error", "GoogleMaps style parsing failed.");
			}
		} catch (Resources.NotFoundException e) {
			Log.e("Error", "Cannot find GoogleMaps style file.");
		}

		// The map is display only; the camera moves under code control, in handleRouteReceived.
		map.getUiSettings().setAllGesturesEnabled(false);

		LatLng pos;
		// Centres on the pickup address at zoom 12 when one is known, otherwise on the fallback
		// position.
		if (sourceAddress == null)
			pos = new LatLng(SPB_LAT, SPB_LNG);
		else
			pos = new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 12));
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.exit:
				// Both buttons clear the saved order before leaving and differ only in the result
				// code handed to the caller.
				clearPrefsAndFinish(RESULT_EXIT);
				break;
			case R.id.order_again:
				clearPrefsAndFinish(RESULT_ORDER_AGAIN);
				break;
			case R.id.call_driver:
				break;
			case R.id.star_first:
				// Each star button passes its position to switchStars, which either sets the
				// rating to that number or lowers it by one.
				switchStars(1);
				break;
			case R.id.star_second:
				switchStars(2);
				break;
			case R.id.star_third:
				switchStars(3);
				break;
			case R.id.star_fourth:
				switchStars(4);
				break;
			case R.id.star_fifth:
				switchStars(5);
				break;
		}
	}

	/**
	 * onDestroy does not save a finishing screen, so the prefs stay empty for the next order. The
	 * fields are reset to a fresh order in state 1 with three stars and no waiting minutes. The
	 * STService is stopped before the result is set and the screen finishes.
	 */
	private void clearPrefsAndFinish(int result) {
		// Runs while the screen is finishing, so onDestroy does not write the reset order back
		// into the prefs.
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		orderInfo = new OrderInfo();
		orderInfo.orderStateInt = OrderStateHelper.ORDER_STATE_SUBMITTED;
		starsSet = 3;
		waitingMinutes = 0;
		stopSTService();
		setResult(result);
		finish();
	}

	private boolean extractStateFromBundle(Bundle bundle, OrderInfo orderInfo) {
		if (bundle == null)
			return false;

		// -1 marks a bundle without a saved state, so onCreate falls back to the intent for it.
		orderInfo.orderStateInt = bundle.getInt(getResources().getString(R.string.order_state_extra_name), -1);
		orderInfo.orderState = bundle.getString(getResources().getString(R.string.order_state_name_extra_name), "принят");
		waitingMinutes = bundle.getInt(getResources().getString(R.string.waiting_minutes_extra_name), 0);
		starsSet = bundle.getInt(getResources().getString(R.string.stars_set_extra_name), 3);
		// Draws the restored rating on the five star views.
		initStars(starsSet);

		orderInfo.driverName = bundle.getString(getResources().getString(R.string.driver_name_extra_name), "");
		orderInfo.driverId = bundle.getString(getResources().getString(R.string.driver_id_extra_name), "");
		orderInfo.driverPhoto = bundle.getString(getResources().getString(R.string.driver_photo_extra_name), "");
		orderInfo.registrationPlate = bundle.getString(getResources().getString(R.string.registration_plate_extra_name), "");
		orderInfo.carModel = bundle.getString(getResources().getString(R.string.car_model_extra_name), "");
		orderInfo.carBrand = bundle.getString(getResources().getString(R.string.car_brand_extra_name), "");
		orderInfo.carColor = bundle.getString(getResources().getString(R.string.car_color_extra_name), "");
		orderInfo.distance = bundle.getFloat(getResources().getString(R.string.kilometers_extra_name), 0);
		orderInfo.time = bundle.getInt(getResources().getString(R.string.minutes_extra_name), 0);
		rideStartTime = bundle.getLong(getResources().getString(R.string.ride_start_time_extra_name), 0);

		// Read as Parcelables, the form in which onSaveInstanceState wrote them; a missing key
		// gives null.
		sourceAddress = bundle.getParcelable(getResources().getString(R.string.address_extra_name));
		destinationAddress = bundle.getParcelable(getResources().getString(R.string.destination_address_extra_name));

		Log.i(LOG_TAG, "extractStateFromBundle: orderInfo.orderState = " + orderInfo.orderStateInt
			+ "; orderStateName = " + orderInfo.orderState);

		return true;
	}

	private boolean extractStateFromSharedPrefs(SharedPreferences prefs, OrderInfo orderInfo) {
		if (prefs == null)
			return false;

		// Same keys and defaults as the bundle path, plus the cost, which defaults to the string
		// "0".
		orderInfo.orderStateInt = prefs.getInt(getResources().getString(R.string.order_state_extra_name), -1);
		orderInfo.orderState = prefs.getString(getResources().getString(R.string.order_state_name_extra_name), "принят");
		waitingMinutes = prefs.getInt(getResources().getString(R.string.waiting_minutes_extra_name), 0);
		starsSet = prefs.getInt(getResources().getString(R.string.stars_set_extra_name), 3);
		initStars(starsSet);

		orderInfo.driverName = prefs.getString(getResources().getString(R.string.driver_name_extra_name), "");
		orderInfo.driverId = prefs.getString(getResources().getString(R.string.driver_id_extra_name), "");
		orderInfo.driverPhoto = prefs.getString(getResources().getString(R.string.driver_photo_extra_name), "");
		orderInfo.cost = prefs.getString(getResources().getString(R.string.cost_extra_name), "0");
		orderInfo.registrationPlate = prefs.getString(getResources().getString(R.string.registration_plate_extra_name), "");
		orderInfo.carModel = prefs.getString(getResources().getString(R.string.car_model_extra_name), "");
		orderInfo.carBrand = prefs.getString(getResources().getString(R.string.car_brand_extra_name), "");
		orderInfo.carColor = prefs.getString(getResources().getString(R.string.car_color_extra_name), "");
		orderInfo.distance = prefs.getFloat(getResources().getString(R.string.kilometers_extra_name), 0);
		orderInfo.time = prefs.getInt(getResources().getString(R.string.minutes_extra_name), 0);
		// When nothing was saved the default empty string makes the JSONArray constructor throw;
		// the exception is caught and the addresses from the intent are kept.
		String addresses = prefs.getString(getResources().getString(R.string.address_extra_name), "");
		rideStartTime = prefs.getLong(getResources().getString(R.string.ride_start_time_extra_name), 0);
		try {
			JSONArray addressesJson = new JSONArray(addresses);
			// An array with only one element sets the source and then throws at index 1, leaving
			// the destination as it was.
			String addressGsonStr = addressesJson.getString(0);
			Gson gson = new Gson();
			sourceAddress = gson.fromJson(addressGsonStr, Address.class);
			addressGsonStr = addressesJson.getString(1);
			destinationAddress = gson.fromJson(addressGsonStr, Address.class);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "extractStateFromSharedPrefs: JSONException = " + e.getMessage());
		}

		Log.i(LOG_TAG, "extractStateFromSharedPrefs: orderInfo.orderStateInt = " + orderInfo.orderStateInt
			+ "; orderInfo.orderState = " + orderInfo.orderState);
		// Returns false even after reading the prefs; onCreate ignores this result.
		return false;
	}

	private HashMap<Integer, Method> initMethodsMap() {
		// Nine states are mapped: the three search states to showSearching, driver-confirmed to
		// showFound, the two invitation states to showWaiting, then riding, finished and canceled.
		HashMap<Integer, Method> orderStateHandlingMethods = new HashMap<>();
		try {
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_SUBMITTED, DriverFoundActivity.class.getMethod("showSearching", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_SENT_TO_DRIVER, DriverFoundActivity.class.getMethod("showSearching", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_DRIVER_RECEIVED, DriverFoundActivity.class.getMethod("showSearching", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_DRIVER_CONFIRMED, DriverFoundActivity.class.getMethod("showFound", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_CLIENT_INVITED, DriverFoundActivity.class.getMethod("showWaiting", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_CLIENT_INVITATION, DriverFoundActivity.class.getMethod("showWaiting", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_CLIENT_ON_BOARD, DriverFoundActivity.class.getMethod("showRiding", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_FINISHED, DriverFoundActivity.class.getMethod("showFinish", OrderInfo.class));
			orderStateHandlingMethods.put(OrderStateHelper.ORDER_STATE_CANCELED, DriverFoundActivity.class.getMethod("canceled", OrderInfo.class));
		} catch(NoSuchMethodException e) {
			Log.e(LOG_TAG, "initMethodsMap: exception while adding reference to method into the map: " + e.getMessage());
			e.printStackTrace();
		}
		return orderStateHandlingMethods;
	}

	public void showSearching(OrderInfo orderInfo) {
		Log.i(LOG_TAG, "showSearching");
		this.orderInfo = orderInfo;
		// An order before its finish (here and in showFound) has its ride still to record.
		rideInHistory = false;
		setTitle("Поиск такси...");
		findViewById(R.id.finish_screen).setVisibility(View.GONE);
		findViewById(R.id.driver_layout).setVisibility(View.GONE);
		findViewById(R.id.marker_address).setVisibility(View.GONE);
		findViewById(R.id.arrival_info).setVisibility(View.GONE);
		findViewById(R.id.fab_pick_address).setVisibility(View.GONE);
		findViewById(R.id.waiting_info).setVisibility(View.GONE);
		findViewById(R.id.driver_evaluation).setVisibility(View.GONE);
		RadarView radarView = (RadarView)findViewById(R.id.radar_view);
		// The radar circles animate for as long as the search lasts; showFound and showRiding stop
		// and hide them.
		radarView.setShowCircles(true);
		radarView.startAnimation();
	}

	public void showFound(OrderInfo orderInfo) {
		Log.i(LOG_TAG, "showFound");
		this.orderInfo = orderInfo;
		rideInHistory = false;
		setTitle("Едем к Вам");
		RadarView radarView = (RadarView)findViewById(R.id.radar_view);
		radarView.stopAnimation();
		radarView.setVisibility(View.GONE);
		findViewById(R.id.finish_screen).setVisibility(View.GONE);
		findViewById(R.id.waiting_info).setVisibility(View.GONE);
		findViewById(R.id.driver_evaluation).setVisibility(View.GONE);
		// Hides the searching views and shows the driver card, the arrival info and the pickup
		// marker.
		findViewById(R.id.searching_taxi_text).setVisibility(View.GONE);
		findViewById(R.id.driver_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.marker_address).setVisibility(View.VISIBLE);
		findViewById(R.id.arrival_info).setVisibility(View.VISIBLE);
		findViewById(R.id.fab_pick_address).setVisibility(View.VISIBLE);

		TextView driversName = (TextView)findViewById(R.id.drivers_name);
		TextView registrationPlate = (TextView)findViewById(R.id.registration_plate);
		TextView carModel = (TextView)findViewById(R.id.car_model);
		driversName.setText(orderInfo.driverName);
		registrationPlate.setText(orderInfo.registrationPlate);
		// Brand and model are joined with one space, for example a brand of Kia and a model of Rio
		// show as "Kia Rio".
		carModel.setText(orderInfo.carBrand + " " + orderInfo.carModel);

		TextView kilometers = (TextView)findViewById(R.id.distance);
		// Shows the saved values first; when either is zero a fresh estimate is requested below
		// and overwrites them when it arrives.
		kilometers.setText(String.format(Locale.getDefault(), "%.1f %s",
			orderInfo.distance, getResources().getString(R.string.kilometer)));
		TextView time = (TextView)findViewById(R.id.arrival);
		time.setText(String.format(Locale.getDefault(), "%d %s",
			orderInfo.time, getResources().getString(R.string.minute)));

		// Asks for the distance and time from the pickup to the car's current position, with index
		// 0; the result comes back through distanceAndTimeReceived.
		if (sourceAddress != null && (orderInfo.distance == 0 || orderInfo.time == 0)) {
			fetchDistanceAndTimeAsync(0, new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude()),
				new LatLng(orderInfo.carCurrentLat, orderInfo.carCurrentLng));
		}
		else {
			Log.e(LOG_TAG, "showFound: sourceAddress is null");
		}

		findViewById(R.id.map_marker).setVisibility(View.GONE);

		// Without a stored photo the server is asked for one by driver id; otherwise the stored
		// Base64 text is decoded into the avatar view.
		if (orderInfo.driverPhoto == null || orderInfo.driverPhoto.length() == 0) {
			getDriverPhoto(orderInfo.driverId);
		}
		else {
			AvatarHelper.setAvatarFromBase64Str(imageViewDriverPhoto, orderInfo.driverPhoto, getResources());
		}

		// Copies the driver's name into the history record so that the saved ride names the
		// driver.
		orderHistoryData.driversName = orderInfo.driverName;
	}

	public void showWaiting(OrderInfo orderInfo) {
		Log.i(LOG_TAG, "showWaiting");
		// Starts from the driver-found view and adds the waiting info on top.
		showFound(orderInfo);
		this.orderInfo = orderInfo;
		// Overwritten on every waiting-state call, so it ends up holding the time of the last
		// waiting update before the ride.
		orderHistoryData.orderTimeMillis = Calendar.getInstance().getTimeInMillis();
		setTitle("Ждём Вас");
		findViewById(R.id.waiting_info).setVisibility(View.VISIBLE);
		TextView waitingMinutesTextView = (TextView)findViewById(R.id.waiting_time);
		// Shows the minutes counted so far, which may come from a restored order.
		waitingMinutesTextView.setText(Integer.toString(waitingMinutes));
		if (map != null) {
			// Clearing drops the markers and route from the previous update before they are drawn
			// again: one marker at the car and, when known, one at the pickup.
			map.clear();

			MarkerOptions taxiPositionMarkerOptions = new MarkerOptions();
			LatLng position = new LatLng(orderInfo.carCurrentLat, orderInfo.carCurrentLng);
			taxiPositionMarkerOptions.position(position);
			map.addMarker(taxiPositionMarkerOptions);

			if (sourceAddress != null) {
				MarkerOptions clientPositionMarkerOptions = new MarkerOptions();
				position = new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude());
				clientPositionMarkerOptions.position(position);
				map.addMarker(clientPositionMarkerOptions);
			}
		}

		// Started only once per screen; it first fires after 60 s and then every 60 s, so the
		// counter shows whole elapsed minutes.
		if (waitingMinutesTimer == null) {
			waitingMinutesTimer = new Timer();
			waitingMinutesTimer.schedule(new TimerHandler(), 60000, 60000);
		}
		// The route from pickup to car is requested with index 100 and drawn by
		// handleRouteReceived, which replaces any route drawn before.
		if (sourceAddress != null)
			fetchRoutePolylineAsync(100, new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude()),
				new LatLng(orderInfo.carCurrentLat, orderInfo.carCurrentLng));
	}

	public void showRiding(OrderInfo orderInfo) {
		Log.i(LOG_TAG, "showRiding");
		this.orderInfo = orderInfo;
		// Removes the waiting markers and route from the map.
		if (map != null)
			map.clear();
		// The ride starts here. showFinish and repeated broadcasts come back here, so only the first
		// call stamps it.
		if (rideStartTime == 0)
			rideStartTime = Calendar.getInstance().getTimeInMillis();
		setTitle("В пути");
		findViewById(R.id.finish_screen).setVisibility(View.GONE);
		findViewById(R.id.map_marker).setVisibility(View.GONE);
		findViewById(R.id.searching_taxi_text).setVisibility(View.GONE);
		RadarView radarView = (RadarView)findViewById(R.id.radar_view);
		radarView.stopAnimation();
		radarView.setVisibility(View.GONE);
		// Hides the car details, the call button and its divider lines, and shows the rating stars
		// used during and after the ride.
		findViewById(R.id.car_info).setVisibility(View.GONE);
		findViewById(R.id.waiting_info).setVisibility(View.GONE);
		findViewById(R.id.call_driver).setVisibility(View.GONE);
		findViewById(R.id.horizontal_line).setVisibility(View.GONE);
		findViewById(R.id.vertical_line).setVisibility(View.GONE);

		findViewById(R.id.driver_evaluation).setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the STService first. It then reuses showRiding to hide the searching and waiting views
	 * before switching to the finish screen and appending the ride to history, once per ride.
	 */
	public void showFinish(OrderInfo orderInfo) {
		Log.i(LOG_TAG, "showFinish");
		// Stops the service before anything else, so no further updates arrive for this finished
		// order.
		stopSTService();
		showRiding(orderInfo);
		this.orderInfo = orderInfo;

		// showRiding has just run, so rideStartTime is set; for example, a start at 1,000,000 ms
		// and a finish at 1,900,000 ms give 900,000 ms, fifteen minutes.
		orderHistoryData.rideDurationTimeMillis = Calendar.getInstance().getTimeInMillis() - rideStartTime;
		Log.i(LOG_TAG, "showFinish: current time = " + Calendar.getInstance().getTimeInMillis()
			+ "; order started at = " + orderHistoryData.orderTimeMillis
			+ "; ride duration = " + orderHistoryData.rideDurationTimeMillis);

		setTitle("Приехали!");
		// The finish screen replaces the map entirely.
		findViewById(R.id.map).setVisibility(View.GONE);
		findViewById(R.id.finish_screen).setVisibility(View.VISIBLE);
		findViewById(R.id.marker_address).setVisibility(View.GONE);
		findViewById(R.id.arrival_info).setVisibility(View.GONE);
		findViewById(R.id.fab_pick_address).setVisibility(View.GONE);

		// The flag is set after the first write and survives a restore through the check in
		// onCreate, so the ride is appended at most once.
		if (! rideInHistory)
			saveOrdersHistory(orderHistoryData);
		rideInHistory = true;
	}

	/**
	 * Terminal state: stops the STService, records the order as canceled in history, clears the
	 * saved order and closes the screen.
	 */
	public void canceled(OrderInfo orderInfo) {
		stopSTService();
		this.orderInfo = orderInfo;
		Toast.makeText(this, getResources().getString(R.string.Order_canceled), Toast.LENGTH_LONG).show();
		// Marked as canceled and saved right away, since clearPrefsAndFinish below ends the
		// screen.
		orderHistoryData.canceled = true;
		saveOrdersHistory(orderHistoryData);
		clearPrefsAndFinish(RESULT_ORDER_AGAIN);
	}

	private void incrementWaitingMinutes() {
		TextView waitingTimeTextView = (TextView)findViewById(R.id.waiting_time);
		// Pre-increment shows the new count; this touches a view, so it is only called through
		// incrementWaitingMinutesInMainLooper.
		waitingTimeTextView.setText(Integer.toString(++waitingMinutes));
	}

	private void saveOrdersHistory(OrderHistoryData orderData) {
		Log.i(LOG_TAG, "saveOrdersHistory: orderHistoryData.driversName = " + orderData.driversName);
		// History is a JSON array under the orders-history key of its own preferences file; the
		// entry is read, appended to and written back whole.
		SharedPreferences sharedPreferences = getSharedPreferences("RidesHistory", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		String historyStr = sharedPreferences.getString(
			getResources().getString(R.string.orders_history_extra_name), null);
		JSONArray historyJson;
		if (historyStr != null) {
			try {
				historyJson = new JSONArray(historyStr);
			} catch (JSONException e) {
				// Unreadable stored history is replaced by a new array, so the old entries are
				// lost when it is written back.
				historyJson = new JSONArray();
				Log.e(LOG_TAG, "showFinish: exception while receiving history from prefs = " + e.getMessage());
			}
		}
		else {
			historyJson = new JSONArray();
		}
		// Entries are appended, so the array keeps rides in the order they were saved.
		historyJson.put(OrderHistoryData.toJson(orderData));
		editor.putString(getResources().getString(R.string.orders_history_extra_name), historyJson.toString());
		editor.commit();
	}

	private void initStars(int starsSet) {
		ImageView firstStar = (ImageView)findViewById(R.id.star_first);
		ImageView secondStar = (ImageView)findViewById(R.id.star_second);
		ImageView thirdStar = (ImageView)findViewById(R.id.star_third);
		ImageView fourthStar = (ImageView)findViewById(R.id.star_fourth);
		ImageView fifthStar = (ImageView)findViewById(R.id.star_fifth);

		// Paints the first starsSet stars red and the rest white, for example 3 gives red, red,
		// red, white, white; a value outside 0 to 5 leaves the stars as they are.
		switch (starsSet) {
			case 0:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 1:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 2:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 3:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 4:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 5:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				break;
		}
	}

	private void switchStars(int starNum) {
		ImageView firstStar = (ImageView)findViewById(R.id.star_first);
		ImageView secondStar = (ImageView)findViewById(R.id.star_second);
		ImageView thirdStar = (ImageView)findViewById(R.id.star_third);
		ImageView fourthStar = (ImageView)findViewById(R.id.star_fourth);
		ImageView fifthStar = (ImageView)findViewById(R.id.star_fifth);

		// Tapping star n sets the rating to n, and tapping it again when the rating is already n
		// lowers it to n - 1. With a rating of 3, a tap on star 3 gives 2 and a tap on star 5
		// gives 5; stars below n are always red and stars above it always white.
		switch (starNum) {
			case 1:
				if (starsSet == 1) {
					firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
					starsSet = 0;
				}
				else {
					firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
					starsSet = 1;
				}
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 2:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				if (starsSet == 2) {
					secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
					starsSet = 1;
				}
				else {
					secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
					starsSet = 2;
				}
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 3:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				if (starsSet == 3) {
					thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
					starsSet = 2;
				}
				else {
					thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
					starsSet = 3;
				}
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 4:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				if (starsSet == 4) {
					fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
					starsSet = 3;
				}
				else {
					fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
					starsSet = 4;
				}
				fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
				break;
			case 5:
				firstStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				secondStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				thirdStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				fourthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
				if (starsSet == 5) {
					fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_white));
					starsSet = 4;
				}
				else {
					fifthStar.setImageDrawable(getResources().getDrawable(R.drawable.star_big_red));
					starsSet = 5;
				}
				break;
		}
	}

	private void fetchDistanceAndTimeAsync(int index,
		LatLng source,
		LatLng destination)
	{
		// Uses a new RouteProvider for each request; the result reaches internalEventHandler with
		// the same index.
		RouteProvider routeProvider = new RouteProvider();
		routeProvider.fetchDistanceAndTimeAsync(internalEventHandler, source, destination, index);
	}

	private void fetchRoutePolylineAsync(int index,
		LatLng source,
		LatLng destination)
	{
		RouteProvider routeProvider = new RouteProvider();
		// The route points come back as a RouteReceivedEvent carrying the given index.
		routeProvider.fetchUrlAsync(internalEventHandler, source, destination, index);
	}

	private void startSTService() {
		Log.e(LOG_TAG, "startSTService");
		Intent intent = new Intent(this, STService.class);
		// Started from onCreate unless the order was already canceled while restoring.
		startService(intent);
	}

	private void stopSTService() {
		Log.e(LOG_TAG, "stopSTService");
		Intent serviceIntent = new Intent(this, STService.class);
		stopService(serviceIntent);
	}

	private void stopSTServiceInMainLooper() {
		// Posted to the main looper, the same route the broadcast receiver uses for its other
		// work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				stopSTService();
			}
		});
	}

	private void confirmCancel() {
		Resources resources = getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The message warns that the account may be blocked; OK resends the cancel with
		// confirmation, NO leaves the order running.
		dialog.setMessage(resources.getString(R.string.account_may_be_blocked));
		dialog.setPositiveButton(resources.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
				@SuppressWarnings("unused") int which) {
				cancelOrder(true);
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(resources.getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
				@SuppressWarnings("unused") int which) {
				dialog.cancel();
			}
		});
		// Cannot be dismissed by back or an outside tap, so one of the two buttons must be chosen.
		dialog.setCancelable(false);
		dialog.create();
		dialog.show();
	}

	private void handleOrderState(final OrderInfo orderInfo) {
		Log.i(LOG_TAG, "handleOrderState: state = " + orderInfo.orderState
			+ "; stateInt = " + orderInfo.orderStateInt);
		// Looks up the handler by numeric state; a state not in the map is only logged and the
		// screen stays as it is.
		Method m = orderStateHandlers.get(orderInfo.orderStateInt);
		if (m != null) {
			try {
				// Invokes the handler on this activity. An exception thrown inside it arrives
				// wrapped in InvocationTargetException and is logged, not rethrown, so a failing
				// handler leaves the screen half updated.
				m.invoke(this, orderInfo);
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "IllegalAccessException = " + e.getMessage());
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "IllegalArgumentException = " + e.getMessage());
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Log.e(LOG_TAG, "InvocationTargetException = " + e.getMessage());
				Log.e(LOG_TAG, "handleOrderState: state = " + orderInfo.orderState
					+ "; stateInt = " + orderInfo.orderStateInt);
				e.printStackTrace();
			}
		}
		else {
			Log.e(LOG_TAG, "method for state " + orderInfo.orderState
				+ " = " + orderInfo.orderStateInt + " not found");
		}
	}

	/**
	 * Handlers change views, so the call is posted to the main looper.
	 */
	private void handleOrderStateInMainLooper(final OrderInfo orderInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleOrderState(orderInfo);
			}
		});
	}

	private void setDistanceAndTimeOnMainLooper(final int distance, final int time) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TextView distanceTextView = (TextView) findViewById(R.id.distance);
				if (distanceTextView != null) {
					// Distance arrives in metres and is shown in kilometres to one decimal: 2500
					// becomes 2.5.
					orderInfo.distance = distance;
					orderInfo.distance /= 1000;
					distanceTextView.setText(String.format(Locale.getDefault(), "%.1f %s",
						orderInfo.distance, getResources().getString(R.string.kilometer)));
				}
				TextView timeTextView = (TextView) findViewById(R.id.arrival);
				if (timeTextView != null) {
					// Time arrives in seconds and is rounded up to whole minutes: 125 s gives 2
					// plus 1, so 3 minutes, while 120 s gives exactly 2.
					orderInfo.time = time / 60 + (time % 60 > 0 ? 1 : 0);
					timeTextView.setText(String.format(Locale.getDefault(), "%d %s",
						orderInfo.time, getResources().getString(R.string.minute)));
				}
			}
		});
	}

	private void distanceAndTimeReceived(RouteDistanceAndTime distanceAndTime, int index) {
		Log.i(LOG_TAG, "distanceAndTime = " + distanceAndTime.distance + " " + distanceAndTime.time);
		// Only distance and time are passed on to be shown.
		setDistanceAndTimeOnMainLooper(distanceAndTime.distance, distanceAndTime.time);
	}

	private void getDriverPhoto(String driverId) {
		IServerRequest getDriverPhoto = new ServerRequestGetDriverPhoto(driverId) {
			boolean doNext = true;

			@Override
			public void onSuccess(ServerRequestResult result) {
				// Passes the result through AsyncWork, which ends in
				// handleGetDriverPhotoRequestResult.
				internalEventHandler.execute(new GetDriverPhotoResult(result));
			}

			@Override
			public void onError(ServerRequestResult result) {

			}

			@Override
			public boolean doNext() {
				return doNext;
			}
		};
		ServerCommunications.getInstance().doAsyncRequestToServer(getDriverPhoto);
	}

	private void cancelOrder(final boolean confirmed) {
		ServicesList servicesList = new ServicesList();
		if (confirmed) {
			// A confirmed cancel carries one service entry of type confirm with the value true;
			// the unconfirmed one sends an empty list.
			TaxiServiceType confirm = new TaxiServiceType();
			confirm.type = "confirm";
			confirm.value = "true";
			servicesList.data.add(confirm);
		}
		IServerRequest request = new ServerRequestCancelOrder(servicesList) {
			boolean doNext = true;

			@Override
			public void onSuccess(ServerRequestResult result) {
				Log.i(LOG_TAG, "cancelOrder: onSuccess result = " + result.resultDescription);
				// Success and error replies take the same path; handleCancelOrderRequestResult
				// tells them apart by result.result.
				internalEventHandler.execute(new CancelOrderResult(result, confirmed));
			}

			@Override
			public void onError(ServerRequestResult result) {
				Log.i(LOG_TAG, "cancelOrder: onError result = " + result.resultDescription);
				internalEventHandler.execute(new CancelOrderResult(result, confirmed));
			}

			@Override
			public boolean doNext() {
				return doNext;
			}
		};
		ServerCommunications.getInstance().doAsyncRequestToServer(request);
	}

	/**
	 * Runs on the Timer's own thread, so it only posts the increment to the main looper.
	 */
	private class TimerHandler extends TimerTask {
		@Override
		public void run() {
			incrementWaitingMinutesInMainLooper();
		}
	}

	private void incrementWaitingMinutesInMainLooper() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				incrementWaitingMinutes();
			}
		});
	}

	private class AsyncWork extends AsyncWorker<IInternalEvent> {
		private DriverFoundActivity driverFoundActivity = null;

		public AsyncWork(DriverFoundActivity driverFoundActivity) {
			this.driverFoundActivity = driverFoundActivity;
		}

		@Override
		public void execute(IInternalEvent event) {
			@SuppressWarnings("unchecked")
			Object obj = event.getObject();
			// Events are told apart by their class, and each is forwarded with its payload cast to
			// the type its handler expects.
			if (event instanceof DistanceAndTimeReceivedEvent) {
				driverFoundActivity.distanceAndTimeReceived((RouteDistanceAndTime) obj,
					((DistanceAndTimeReceivedEvent) event).getIndex());
			}
			else if (event instanceof RouteReceiveErrorEvent) {
			}
			else if (event instanceof GetDriverPhotoResult) {
				driverFoundActivity.handleGetDriverPhotoRequestResult((ServerRequestResult)obj);
			}
			else if (event instanceof CancelOrderResult) {
				driverFoundActivity.handleCancelOrderRequestResult(
					(ServerRequestResult) obj, ((CancelOrderResult) event).isConfirmed());
			}
			else if (event instanceof RouteReceivedEvent) {
				// Unchecked cast; RouteReceivedEvent is expected to carry the list of route
				// points.
				driverFoundActivity.handleRouteReceived((ArrayList<LatLng>)obj,
					((RouteReceivedEvent)event).getIndex());
			}
			else if (event instanceof RouteReceiveErrorEvent) {
				driverFoundActivity.handleRouteReceiveError((String)obj);
			}
		}
	}

	/**
	 * Wraps the photo reply so that AsyncWork can recognise it by type.
	 */
	private class GetDriverPhotoResult implements IInternalEvent {
		private ServerRequestResult result;
		public GetDriverPhotoResult(ServerRequestResult result) {
			this.result = result;
		}
		public ServerRequestResult getObject() { return result;  }
	}

	/**
	 * Also carries whether the cancel was sent confirmed, which decides whether a
	 * confirmation_required reply opens the dialog.
	 */
	private class CancelOrderResult implements IInternalEvent {
		private ServerRequestResult result;
		private boolean confirmed = false;
		public CancelOrderResult(ServerRequestResult result, boolean confirmed) {
			this.result = result;
			this.confirmed = confirmed;
		}
		public ServerRequestResult getObject() { return result; }
		public boolean isConfirmed() { return confirmed;  }
	}

	private void handleCancelOrderRequestResult(final ServerRequestResult result,
		final boolean alreadyConfirmed)
	{
		Log.i(LOG_TAG, "handleCancelOrderRequestResult: result = " + result.resultDescription
			+ "; alreadyConfirmed = " + alreadyConfirmed);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Three outcomes: an unconfirmed cancel answered with success and
				// confirmation_required opens the dialog; any other success closes the screen; a
				// failure closes it too and shows the server's description in an alert. A
				// confirmed cancel answered with confirmation_required counts as a plain success.
				if (! alreadyConfirmed && result.result
					&& result.resultDescription.compareTo("confirmation_required") == 0)
				{
					confirmCancel();
				}
				else if (result.result) {
					clearPrefsAndFinish(RESULT_ORDER_AGAIN);
				}
				else {
					clearPrefsAndFinish(RESULT_ORDER_AGAIN);
					AlertActivity.showAlert(DriverFoundActivity.this, result.resultDescription);
				}
			}
		});
	}

	private void handleGetDriverPhotoRequestResult(final ServerRequestResult result) {
		Log.i(LOG_TAG, "handleGetDriverPhotoRequestResult: result = " + result.resultDescription);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The reply description holds the Base64 photo; it is stored in the order and in
				// the history record, then decoded into the avatar view.
				orderInfo.driverPhoto = result.resultDescription;
				orderHistoryData.driversPhoto = result.resultDescription;
				AvatarHelper.setAvatarFromBase64Str(imageViewDriverPhoto,
					orderInfo.driverPhoto, getResources());
			}
		});
	}

	protected void handleRouteReceived(ArrayList<LatLng> route, final int index) {
		if (routePoly == null)
			routePoly = new ArrayList<>();
		// Only leg 0 is kept, so each new route replaces the previous one instead of being added
		// to it.
		if (routePoly.size() == 0)
			routePoly.add(route);
		else
			routePoly.set(0, route);
		Log.e(LOG_TAG, "routeReceived: index = " + index + "; route size = " + route.size());
		final PolylineOptions lineOptions = new PolylineOptions();
		// Builds a 10-pixel red polyline from all points of every leg held.
		for (ArrayList<LatLng> leg: routePoly) {
			lineOptions.addAll(leg);
			lineOptions.width(10);
			lineOptions.color(Color.RED);
		}
		// Without a map the route is kept in routePoly but not drawn.
		if (map != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					LatLng pos;
					if (sourceAddress == null)
						pos = new LatLng(SPB_LAT, SPB_LNG);
					else
						pos = new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude());
					// Zooms in to 17 on the pickup, or on the fallback position, then adds the
					// route; adding does not remove any polyline already drawn.
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
					map.addPolyline(lineOptions);
				}
			});
		}
	}

	private void handleRouteReceiveError(String error) {
		Log.e(LOG_TAG, "handleRouteReceiveError: error = " + error);
	}

	private void getOrderInfoNow() {
		// Sent on the confirm action with the get-now flag set, the same action confirmReceive
		// uses for its echoes.
		Intent in = new Intent();
		in.putExtra(getResources().getString(R.string.order_state_get_now_extra_name), true);
		in.setAction(getResources().getString(R.string.order_info_confirm_broadcast_action));
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
	}

	// Initialize a new BroadcastReceiver instance
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		// Every order-info broadcast is echoed back by confirmReceive before it is handled. On
		// success the message is parsed into a new orderInfo and its state handled on the main
		// looper; on failure the service is stopped.
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra(
				DriverFoundActivity.this.getResources().getString(R.string.order_info_extra_name));
			boolean success = intent.getBooleanExtra(
				DriverFoundActivity.this.getResources().getString(R.string.result_success_extra_name), false);
			confirmReceive(message, success);
			if (success) {
				// Replaces the whole order with the parsed one, so values the message lacks, such
				// as a distance filled in locally, are lost.
				orderInfo = JsonResponseHelper.extractOrderInfo(message);
				Log.i(LOG_TAG, "DriverFound broadcastReceiver: onReceive: message = "
					+ message + "; stateFromServer = " + orderInfo.orderState);
				handleOrderStateInMainLooper(orderInfo);
			}
			else if (! success) {
				stopSTServiceInMainLooper();
			}
		}
		// Sends the same message and success flag back on the confirm action, acknowledging the
		// broadcast it just received.
		private void confirmReceive(String message, boolean success) {
			Intent in = new Intent();
			in.putExtra(getResources().getString(R.string.order_info_extra_name), message);
			in.putExtra(getResources().getString(R.string.result_success_extra_name), success);
			in.setAction(getResources().getString(R.string.order_info_confirm_broadcast_action));
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
		}
	};
}
