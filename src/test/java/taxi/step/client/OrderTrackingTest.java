/*
 * Drives the app end to end under Robolectric. AppHost signs a user in, and the test orders a ride
 * through the main screen, the order form and address editing, then watches DriverFoundActivity
 * change as each get_order_info poll answered by StandIn moves the order on. The test also plays
 * the system's part for STService. hostService drains the services the app started or stopped and
 * builds or destroys the single ServiceController held in service, and pump and waitFor call it on
 * every step so the service follows the app. Results are read from the rides history in shared
 * preferences, or asked of the server directly through ServerCommunications.
 */
package taxi.step.client;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import taxi.step.client.activities.DriverFoundActivity;
import taxi.step.client.activities.EditAddressNavBar;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.SubmitOrderActivityNavBar;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestCancelOrder;
import taxi.step.client.serverapi.ServerRequestGetOrderInfo;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.service.STService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.client.AppHost.field;

/**
 * An order followed on the driver screen from the main screen's Start to its end, against the
 * stand-in server (one order state per get_order_info poll; STService polls every 10 s, and the
 * test asks it to poll at once the way the screen does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OrderTrackingTest.Places.class)
public class OrderTrackingTest {
    /** The device's geocoder: every point is a house on the street named here. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Street used for every geocoded address. signIn sets it to one street, and order switches
         * it to the destination just before the map is tapped, so the address looked up after the
         * tap carries the destination's name.
         */
        static String street;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.getDefault());
            address.setThoroughfare(street);
            // Feature name "1" joins the street in the address text, as in the "Литейный проспект,
            // 1" checked in the cancelled-order test.
            address.setFeatureName("1");
            address.setLocality("Санкт-Петербург");
            address.setLatitude(lat);
            address.setLongitude(lng);
            List<Address> list = new ArrayList<>();
            list.add(address);
            return list;
        }
    }

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running STService, or null when none runs. Only hostService sets or clears it, and
     * stopService destroys one still running when a test ends.
     */
    private ServiceController<STService> service;
    /**
     * Phone set by signIn; the request lines awaited from StandIn are matched against it.
     */
    private String phone;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    @Test
    public void anOrderIsFollowedFromStartToTheFinishScreen() throws Exception {
        // Right after ordering, before any poll has found a driver, the radar is shown and the
        // driver's details are hidden.
        MainActivityNavBar main = signIn("9001110001");
        DriverFoundActivity screen = order(main, "Садовая улица");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radar_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.driver_layout).getVisibility());

        untilTheDriverIsFound(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.radar_view).getVisibility());
        assertFalse(text(screen, R.id.drivers_name).isEmpty());
        // The plate must be one word with no spaces, and the car model at least two
        // space-separated words.
        assertTrue(text(screen, R.id.registration_plate).matches("\\S+"));
        assertTrue(text(screen, R.id.car_model).matches("\\S+ \\S+.*"));
        // The photo from get_driver_photo is the stand-in's 64 px PNG; the default avatar is 96 px.
        waitFor("the photo", 20000, () -> ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.user_avatar))
                .getDrawable()).getBitmap().getWidth() == 64);
        // Directions: about 1 km at 30 km/h, shown in km with one decimal and in whole minutes.
        waitFor("the distance", 20000, () -> !text(screen, R.id.distance).startsWith("0.0"));
        assertTrue(text(screen, R.id.distance), text(screen, R.id.distance).matches("[0-9]\\.[0-9] км"));
        // At 30 km/h, 1 km takes 2 minutes, which falls inside the 1 to 9 minute range the arrival
        // pattern allows.
        assertTrue(text(screen, R.id.arrival), text(screen, R.id.arrival).matches("[1-9] мин"));

        // From here STService's own polls drive the order, 10 s apart.
        waitFor("the car waiting", 45000, () -> visible(screen, R.id.waiting_info));
        // Waiting has just begun, so the counter reads 0.
        assertEquals("0", text(screen, R.id.waiting_time));
        GoogleMap map = map(screen);
        // Two markers, read from the map's markers field through AppHost.field. The route polyline
        // can come later, hence the wait that follows.
        assertEquals(2, ((List<?>) field(map, "markers")).size());
        waitFor("the route", 20000, () -> ((List<?>) field(map, "polylines")).size() == 1);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // By the waiting state exactly one notification has been posted. Its text is
        // Car_submitted, a space, the Registration_plate label and the plate shown on screen.
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals(app.getString(R.string.Car_submitted) + " " + app.getString(R.string.Registration_plate)
                + text(screen, R.id.registration_plate), notifications.getAllNotifications().get(0).extras.getString("android.text"));

        waitFor("the ride", 20000, () -> visible(screen, R.id.driver_evaluation));
        // The rating starts with three red stars. The first tap on the fifth star lights all five,
        // and a second tap on it leaves four.
        assertEquals(3, redStars(screen));
        screen.findViewById(R.id.star_fifth).performClick();
        assertEquals(5, redStars(screen));
        screen.findViewById(R.id.star_fifth).performClick();
        assertEquals(4, redStars(screen));

        waitFor("the finish screen", 20000, () -> visible(screen, R.id.finish_screen));
        // Finishing writes the ride at index 0 of the history, marked not cancelled and carrying
        // the driver's name shown on screen.
        JSONObject ride = history().getJSONObject(0);
        assertFalse(ride.getBoolean("canceled"));
        assertEquals(text(screen, R.id.drivers_name), ride.getString("driversName"));
        // The ride lasted one poll: about 10 s.
        long duration = ride.getLong("orderDurationTimeMillis");
        assertTrue("ride duration " + duration, duration > 0 && duration < 60000);

        // Turned, the screen shows the finish again, and so does the service it restarts: one ride.
        DriverFoundActivity turned = (DriverFoundActivity) host.recreateTop();
        pump();
        // The restarted service reports the finished order and stops itself. hostService then
        // destroys it and sets service to null, which ends this wait.
        waitFor("the service's finished update", 20000, () -> service == null);
        assertTrue(visible(turned, R.id.finish_screen));
        // Still one entry: neither the recreated screen nor the restarted service recorded the
        // ride a second time.
        assertEquals(1, history().length());

        // Exit on the finish screen must also finish the main screen beneath it.
        turned.findViewById(R.id.exit).performClick();
        waitFor("the app to close", 20000, () -> main.isFinishing());
    }

    @Test
    public void cancelFromTheMenuAsksToConfirmThenReturnsToTheMainScreen() throws Exception {
        MainActivityNavBar main = signIn("9001110002");
        DriverFoundActivity screen = order(main, "Садовая улица");
        untilTheDriverIsFound(screen);

        // Cancel is chosen through the options menu. The confirmation dialog must carry
        // account_may_be_blocked as its message before the positive button sends the cancellation.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.Cancel));
        waitFor("the confirmation", 20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_may_be_blocked), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", 20000, () -> host.top() == main);
        assertTrue(screen.isFinishing());
        // Once the main screen is back on top, the server itself must report the order in the
        // cancelled state string.
        assertEquals("отменен", orderStateOnTheServer());
    }

    @Test
    public void anOrderCancelledByTheServiceIsKeptAndTheNextOrderStartsAfresh() throws Exception {
        MainActivityNavBar main = signIn("9001110003");
        order(main, "Садовая улица");
        host.recreateTop(); // turning the device saves the order to the screen's prefs
        // The cancellation happens on the server only. The forced poll that follows is what lets
        // STService learn of it, return to the main screen with the Order_canceled toast and mark
        // the history entry canceled.
        cancelOnTheServer();
        pollNow();
        waitFor("the main screen", 20000, () -> host.top() == main);
        assertEquals(app.getString(R.string.Order_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(history().getJSONObject(0).getBoolean("canceled"));

        // The second order must open a fresh driver screen, searching with the radar and addressed
        // to the new destination, rather than being closed at once because of the cancelled order
        // kept before.
        DriverFoundActivity second = order(main, "Литейный проспект");
        pump();
        assertFalse(second.isFinishing());
        assertEquals(View.VISIBLE, second.findViewById(R.id.radar_view).getVisibility());
        assertEquals("Литейный проспект, 1", text(second, R.id.textAddressCloseTo));
    }

    @Test
    public void aStateWithoutAScreenOfItsOwnIsKeptWhenTheDeviceTurns() {
        Intent intent = new Intent(app, DriverFoundActivity.class);
        intent.putExtra(app.getString(R.string.order_state_extra_name), 5); // the driver refused
        // State 5 comes only from the extra. Recreating and tearing the screen down must leave it
        // in ORDER_STATE_PREFS under the same key; -1 is what is read back when nothing was
        // stored.
        Robolectric.buildActivity(DriverFoundActivity.class, intent).setup().recreate().pause().stop().destroy();
        assertEquals(5, app.getSharedPreferences(DriverFoundActivity.ORDER_STATE_PREFS, 0)
                .getInt(app.getString(R.string.order_state_extra_name), -1));
    }

    @Test
    public void anOrderFoundCancelledWhenTheScreenOpensIsNoLongerFollowed() {
        Intent intent = new Intent(app, DriverFoundActivity.class);
        intent.putExtra(app.getString(R.string.orders_history_extra_name), "{}");
        intent.putExtra(app.getString(R.string.order_state_extra_name), 12);
        // With the history extra as an empty JSON object and state 12, the screen finishes during
        // setup. hostService then finds no started service, so service stays null.
        assertTrue(Robolectric.buildActivity(DriverFoundActivity.class, intent).setup().get().isFinishing());
        hostService();
        assertEquals(null, service);
    }

    // ------------------------------------------------------------------ the host and the user

    private MainActivityNavBar signIn(String phone) throws Exception {
        // The phone and the geocoder street are both reset before each sign-in, so addresses
        // looked up while signing in fall on this street.
        this.phone = phone;
        Places.street = "Невский проспект";
        return host.signIn(phone);
    }

    /** Start on the main screen, a destination picked on the map, then Order. */
    private DriverFoundActivity order(MainActivityNavBar main, String destination) throws Exception {
        main.findViewById(R.id.buttonStart).performClick();
        SubmitOrderActivityNavBar form = host.waitForScreen(SubmitOrderActivityNavBar.class, 30000);
        RecyclerView addresses = ((DragListView) form.findViewById(R.id.list_view)).getRecyclerView();
        // The row at adapter position 1 is the one tapped to edit. Its view holder exists only
        // once the list is laid out, hence the wait.
        host.waitFor("the address list", 20000, () -> addresses.findViewHolderForAdapterPosition(1) != null);
        addresses.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 30000);
        Places.street = destination;
        View map = edit.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A tap moves the map there; the address under the map's centre is looked up when it stops.
        host.waitFor("the destination", 20000, () -> tap(map) && AppHost.texts(edit).contains(destination));
        StandIn.clear();
        // Done returns to the form. The form must send edit_order for this phone and close its
        // dialog, which is the route's cost wait, before Order can be pressed.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitForScreen(SubmitOrderActivityNavBar.class, 30000);
        StandIn.await("edit_order " + phone, 20000);
        host.waitFor("the route's cost", 20000, () -> !ShadowDialog.getLatestDialog().isShowing());
        form.findViewById(R.id.buttonSubmitOrder).performClick();
        // followNext takes the screen that Order opens, and pump then lets the app start
        // STService, which hostService builds.
        DriverFoundActivity screen = (DriverFoundActivity) host.followNext(30000);
        pump();
        return screen;
    }

    private static boolean tap(View view) {
        // A down and an up at the same instant and at (10, 10) make a tap. The method returns true
        // so it can lead the && in a waitFor condition, which repeats the tap on each check until
        // the destination shows.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        return true;
    }

    /** The host's part for services: runs the service the app starts and ends it when the app stops it. */
    private boolean hostService() {
        // Queued stops are drained before queued starts. With both queued, the old controller is
        // destroyed first and a new one is then built.
        ShadowApplication shadowApp = shadowOf(app);
        // Every queued stop is consumed, but only the first one destroys anything, because service
        // is null after it.
        while (shadowApp.getNextStoppedService() != null)
            if (service != null) {
                service.destroy();
                service = null;
            }
        Intent start;
        // Only a start arriving while service is null builds a controller; any other start is
        // consumed and dropped, so at most one STService runs. startCommand is called with flags 0
        // and start id 1.
        while ((start = shadowApp.getNextStartedService()) != null)
            if (service == null)
                service = Robolectric.buildService(STService.class, start).create().startCommand(0, 1);
        // Always true, so it can lead the && in waitFor's condition.
        return true;
    }

    private void pump() {
        host.pump();
        hostService();
    }

    private void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        // hostService runs before every check, so a service the app starts or stops during the
        // wait is followed at once.
        host.waitFor(what, timeoutMs, () -> hostService() && condition.getAsBoolean());
    }

    /** Accepted, sent to a driver, then the driver comes: three polls, the first of them STService's own. */
    private void untilTheDriverIsFound(DriverFoundActivity screen) throws InterruptedException {
        pollNow();
        pollNow();
        waitFor("the driver", 20000, () -> visible(screen, R.id.driver_layout));
    }

    /** Asks STService to poll at once, as the driver screen does when it starts; one order state a poll. */
    private void pollNow() throws InterruptedException {
        StandIn.clear();
        // The broadcast carries the get-now extra set to true. pump lets the service run by
        // hostService receive it, and then get_order_info for this phone is awaited.
        Intent now = new Intent(app.getString(R.string.order_info_confirm_broadcast_action));
        now.putExtra(app.getString(R.string.order_state_get_now_extra_name), true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(now);
        pump();
        StandIn.await("get_order_info " + phone, 20000);
    }

    /** The service cancels the order, as its dispatcher would (sent through the app's session). */
    private static void cancelOnTheServer() throws Exception {
        // The cancellation carries one entry of type confirm with value true. The future holds
        // whether the server answered with success, and the test fails unless it did within 20 s.
        ServicesList confirmed = new ServicesList();
        TaxiServiceType confirm = new TaxiServiceType();
        confirm.type = "confirm";
        confirm.value = "true";
        confirmed.data.add(confirm);
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        ServerCommunications.getInstance().doAsyncRequestToServer(new ServerRequestCancelOrder(confirmed) {
            public void onSuccess(ServerRequestResult result) { done.complete(true); }
            public void onError(ServerRequestResult result) { done.complete(false); }
        });
        assertTrue(done.get(20, TimeUnit.SECONDS));
    }

    /** The order's state as the server has it (asked through the app's session). */
    private static String orderStateOnTheServer() throws Exception {
        // Success and error both complete the future with the raw reply, whose orderState is taken
        // out with JsonResponseHelper.
        CompletableFuture<String> reply = new CompletableFuture<>();
        ServerCommunications.getInstance().doAsyncRequestToServer(new ServerRequestGetOrderInfo() {
            public void onSuccess(ServerRequestResult result) { reply.complete(result.resultDescription); }
            public void onError(ServerRequestResult result) { reply.complete(result.resultDescription); }
            public boolean doNext() { return false; }
        });
        return JsonResponseHelper.extractOrderInfo(reply.get(20, TimeUnit.SECONDS)).orderState;
    }

    // ------------------------------------------------------------------ what the screen shows

    private JSONArray history() throws Exception {
        // The history is a JSON array under the orders-history key in RidesHistory. It defaults to
        // "[]" when nothing is stored, so an empty history has length 0.
        return new JSONArray(app.getSharedPreferences("RidesHistory", 0)
                .getString(app.getString(R.string.orders_history_extra_name), "[]"));
    }

    private static boolean visible(DriverFoundActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(DriverFoundActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int redStars(DriverFoundActivity screen) {
        // A star counts as red when its drawable was created from star_big_red; all five star
        // views are checked.
        int red = 0;
        for (int id : new int[]{R.id.star_first, R.id.star_second, R.id.star_third, R.id.star_fourth, R.id.star_fifth})
            if (shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.star_big_red)
                red++;
        return red;
    }

    private GoogleMap map(DriverFoundActivity screen) {
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda. waitFor pumps until the callback has run, failing after 5 s.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the map", 5000, () -> map[0] != null);
        return map[0];
    }

}
