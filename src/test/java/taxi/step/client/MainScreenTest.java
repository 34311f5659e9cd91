/*
 * Drives the navigation-bar main screen and the older MainActivity end to end under Robolectric,
 * with AppHost starting and closing activities and pumping the main looper while the app's threads
 * work. Each test signs in through AppHost.signIn, then steers the screen with device events
 * (location fixes, taps, speech results, broadcasts) and reads what it shows through views and
 * private fields fetched with AppHost.field. Screens the main one opens are answered by setting a
 * result, finishing them and pumping, so the host hands the result back. The shadow geocoder keeps
 * static state that setUp resets before each test.
 */
package taxi.step.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import taxi.step.client.activities.AddCreditCardActivity;
import taxi.step.client.activities.AlertActivity;
import taxi.step.client.activities.DELETE_ME;
import taxi.step.client.activities.DriverFoundActivity;
import taxi.step.client.activities.EditAddressNavBar;
import taxi.step.client.activities.EditLocation;
import taxi.step.client.activities.ListViewAdapterWithButton;
import taxi.step.client.activities.MainActivity;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.NewsActivity;
import taxi.step.client.activities.RidesActivity;
import taxi.step.client.activities.SearchAddressActivity;
import taxi.step.client.activities.SettingsActivity;
import taxi.step.client.activities.SplashScreen;
import taxi.step.client.activities.SubmitOrderActivityNavBar;
import taxi.step.client.activities.SupportActivity;
import taxi.step.client.activities.UserProfileActivity;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AddressInfo;
import taxi.step.client.data.OrderHistoryData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.step.client.AppHost.field;

/**
 * The shadow replaces Geocoder for every test of this class, so all address lookups reach
 * TownGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.TownGeocoder.class)
public class MainScreenTest {
    /**
     * The device's geocoder: one house for any point, and the addresses it knows by name. (Robolectric's
     * ShadowGeocoder answers only the listener form of getFromLocationName; at SDK 35 the blocking
     * form the app calls goes to the platform service and fails with an IOException after 15 s.)
     */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        /**
         * Template for reverse lookups: only its locality, street and number are used, so tests
         * build it at 0, 0. While null, every point is unknown.
         */
        static Address house;
        /**
         * Forward lookups by exact query text; a query not in the map finds nothing.
         */
        static final Map<String, List<Address>> names = new HashMap<>();
        /**
         * Every point reverse-geocoded, in order; tests count it to see how many tries the app
         * made and compare its last entry with a tapped point.
         */
        static final List<LatLng> asked = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, whatever the device has.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            asked.add(new LatLng(lat, lng));
            // A new list each call, holding the house moved to the asked point: with house Nevsky
            // 28 and a call for (59.94, 30.32), the answer is Nevsky 28 at (59.94, 30.32). The max
            // argument is ignored here and below.
            return house == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(
                    address(house.getLocality(), house.getThoroughfare(), house.getFeatureName(), lat, lng)));
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Returns the listed addresses in the order the test put them, so a test can place a
            // wrong-city match first.
            return names.containsKey(name) ? names.get(name) : new ArrayList<>();
        }
    }

    private static final String SPB = "Санкт-Петербург";
    /**
     * Registered in setUp as a RecognitionService so that a speech recogniser resolves; one test
     * removes it to see the mic's error.
     */
    private static final ComponentName RECOGNISER = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
    /**
     * JUnit makes a new test instance per test method, so each test gets its own host, and the
     * AppHost constructor stops the update timers of earlier tests' main screens.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // Static shadow state outlives each test in the same JVM, so it is cleared here.
        TownGeocoder.house = null;
        TownGeocoder.names.clear();
        TownGeocoder.asked.clear();
        // the phone's speech recogniser
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(RECOGNISER);
        // The intent filter is what lets a lookup by RecognitionService.SERVICE_INTERFACE find the
        // component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(RECOGNISER, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void theMapShowsTheAddressOfAFixATapAndWordsSpokenAndTheCarsAround() throws Exception {
        MainActivityNavBar main = host.signIn("9001112233");
        GoogleMap map = map(main);
        // A non-null style field shows the app applied a map style.
        assertNotNull(field(map, "style"));

        // my location, on start
        TownGeocoder.house = address(SPB, "Невский проспект", "28", 0, 0);
        fix(59.94, 30.32);
        // The screen joins street and number as "street, number"; the city goes to its own view.
        host.waitFor("the fix's address", 10000, () -> text(main, R.id.textAddressCloseTo).equals("Невский проспект, 28"));
        assertEquals(new LatLng(59.94, 30.32), map.getCameraPosition().target);
        assertEquals(SPB, text(main, R.id.city));

        // a tap: the address of the point under the centre
        TownGeocoder.house = address(SPB, "Садовая улица", "5", 0, 0);
        View surface = main.findViewById(R.id.map);
        // The expected point is taken from the map's own projection before the tap, for the same
        // quarter of the surface that is then tapped.
        LatLng tapped = map.getProjection().fromScreenLocation(new Point(surface.getWidth() / 4, surface.getHeight() / 4));
        tap(surface, surface.getWidth() / 4, surface.getHeight() / 4);
        host.waitFor("the tapped point's address", 10000, () -> text(main, R.id.textAddressCloseTo).equals("Садовая улица, 5"));
        // The camera's target and the geocoder's last question are both compared within 1e-6
        // degrees of the projected point rather than exactly.
        assertNear(tapped, map.getCameraPosition().target);
        assertNear(tapped, TownGeocoder.asked.get(TownGeocoder.asked.size() - 1));

        // my location, on request
        TownGeocoder.house = address(SPB, "Невский проспект", "1", 0, 0);
        // The location button asks again; the fix is delivered only after the click.
        main.findViewById(R.id.fab_pick_address).performClick();
        fix(59.936, 30.314);
        host.waitFor("the fix's address", 10000, () -> text(main, R.id.textAddressCloseTo).equals("Невский проспект, 1"));
        assertEquals(new LatLng(59.936, 30.314), map.getCameraPosition().target);

        // words: the address found in the city
        TownGeocoder.names.put("Гороховая 2", Arrays.asList(address("Москва", "Гороховская улица", "2", 55.77, 37.67),
                address(SPB, "Гороховая улица", "2", 59.935, 30.313)));
        main.findViewById(R.id.fab_mic).performClick();
        speak("Гороховая 2");
        // Checked at once: speak has already pumped the looper after the results.
        assertEquals(new LatLng(59.935, 30.313), map.getCameraPosition().target);

        // the cars around, with the icon of their class
        host.waitFor("the cars around", 25000, () -> markers(map).size() == 15);
        Map<Integer, Integer> icons = new TreeMap<>();
        // Counts markers per icon resource id, so the check holds whatever order the markers were
        // added in.
        for (Object marker : markers(map))
            icons.merge(icon(marker), 1, Integer::sum);
        Map<Integer, Integer> expected = new TreeMap<>();
        expected.put(R.drawable.car_orange_top, 5);
        expected.put(R.drawable.car_red_top, 5);
        expected.put(R.drawable.car_gray_top, 5);
        assertEquals(expected, icons);
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void nothingFoundLeavesTheAddressEmptyAndWordsOutsideTheCityShowAddressNotFound() throws Exception {
        MainActivityNavBar main = host.signIn("9001112233");
        GoogleMap map = map(main);
        // house is still null from setUp, so the first lookup after sign-in fails and the app
        // tries six points; waiting for exactly six gives a base from which the tap's tries count
        // up to 12.
        host.waitFor("the first address", 10000, () -> TownGeocoder.asked.size() == 6);

        // six tries around a point the geocoder doesn't know, then no address: nothing to edit
        View surface = main.findViewById(R.id.map);
        tap(surface, surface.getWidth() / 4, surface.getHeight() / 4);
        host.waitFor("six tries", 10000, () -> TownGeocoder.asked.size() == 12);
        assertEquals("", text(main, R.id.textAddressCloseTo));
        assertEquals("", text(main, R.id.city));
        // With no address shown, the pencil opens nothing: pump returns null when no activity was
        // opened.
        main.findViewById(R.id.pencil).performClick();
        assertNull(host.pump());

        TownGeocoder.names.put("Тверская 1", Arrays.asList(address("Москва", "Тверская улица", "1", 55.757, 37.613)));
        // Kept to show the failed voice search does not move the camera.
        LatLng before = map.getCameraPosition().target;
        main.findViewById(R.id.fab_mic).performClick();
        // Two hypotheses: the first matches only a Moscow address, the second nothing at all, so
        // the app ends in the not-found alert.
        speak("Тверская 1", "тверская один");
        AlertActivity alert = host.waitForScreen(AlertActivity.class, 10000);
        assertEquals(main.getString(R.string.Address_not_found_try_again), text(alert, R.id.textViewMessage));
        assertEquals(before, map.getCameraPosition().target);
    }

    @Test
    public void withoutASpeechRecogniserTheMicSaysSoAndTheCarsStayWhenAnAddressIsLostBeforeTheyAreDrawn() throws Exception {
        MainActivityNavBar main = signedInAt(59.94, 30.32);
        GoogleMap map = map(main);
        // Removed after sign-in, so the mic looks for a recogniser and finds none, which shows the
        // error toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(RECOGNISER);
        main.findViewById(R.id.fab_mic).performClick();
        assertEquals(main.getString(R.string.Speech_recognition_error), ShadowToast.getTextOfLatestToast());

        // the cars are asked for around Nevsky 28; before their answer is drawn, the camera stops
        // where the geocoder finds nothing
        StandIn.clear();
        StandIn.await("get_drivers_in_area", 25000);
        AppHost.sleep(1000);
        TownGeocoder.house = null;
        // Called directly instead of moving the camera, so the lookup for the same target runs
        // with the geocoder now finding nothing; the 15 markers must survive it.
        main.onCameraIdle();
        host.pump();
        assertEquals("", text(main, R.id.textAddressCloseTo));
        assertEquals(15, markers(map).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOlderScreenDropsACancelledStopAndTheRouteOfADroppedOrder() throws Exception {
        // Opened over the signed-in main screen with request code -1, so no result goes back to
        // the screen below.
        MainActivity older = olderScreen();
        pick(older, R.id.textViewSource, "Невский проспект, 28", 59.94, 30.32);
        pick(older, R.id.textViewDestination, "Садовая улица, 5", 59.927, 30.318);

        older.findViewById(R.id.buttonAddStop).performClick();
        // A cancelled stop leaves addressInfos at just source and destination, and the stops
        // header stays hidden.
        finish(host.waitForScreen(EditLocation.class, 10000), Activity.RESULT_CANCELED, null);
        assertEquals(2, entries(older).size());
        assertEquals(View.GONE, older.findViewById(R.id.textViewStopsHeader).getVisibility());
        // The map's polylines field holds the drawn routes; one route for the two points.
        host.waitFor("the route", 10000, () -> polylines(older).size() == 1);

        // the order dropped while the route to a new destination is on its way (the screen's
        // events are held until it is dropped)
        CountDownLatch dropped = new CountDownLatch(1);
        ((AsyncWorker<IInternalEvent>) field(older, "internalEventHandler")).handleEventAsync(() -> {
            try {
                dropped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        });
        StandIn.clear();
        pick(older, R.id.textViewDestination, "Литейный проспект, 10", 59.947, 30.348);
        older.findViewById(R.id.buttonDropOrder).performClick();
        // Waits until StandIn sees the directions request for the new destination, which starts
        // while the worker is still blocked; only then is the worker released.
        StandIn.await("directions -", 10000);
        dropped.countDown();
        // One second of pumping lets the held events run; the route answer arrives after the drop
        // and must draw nothing.
        host.run(1000);
        assertEquals(0, polylines(older).size());
    }

    @Test
    public void theOlderScreenMovesAStopToWhereItIsDroppedAndItsRowsShowTheirOwnStops() throws Exception {
        MainActivity older = olderScreen();
        pick(older, R.id.textViewSource, "Невский проспект, 28", 59.94, 30.32);
        pick(older, R.id.textViewDestination, "Московский проспект, 1", 59.92, 30.318);
        // Each stop's longitude grows with the entries already present: 2, 3 then 4 give 30.332,
        // 30.333 and 30.334, so the stops are distinct points. Stops go in between source and
        // destination.
        for (String stop : new String[]{"Садовая улица, 5", "Гороховая улица, 2", "Литейный проспект, 10"})
            pick(older, R.id.buttonAddStop, stop, 59.93, 30.33 + entries(older).size() * 0.001);

        // the first stop dragged to the third place
        DragListView list = older.findViewById(R.id.list_view);
        ((DragListView.DragListListener) field(list, "mDragListListener")).onItemDragEnded(0, 2);
        List<String> order = new ArrayList<>();
        for (AddressInfo entry : entries(older))
            order.add(entry.addressStr);
        assertEquals(Arrays.asList("Невский проспект, 28", "Гороховая улица, 2", "Литейный проспект, 10",
                "Садовая улица, 5", "Московский проспект, 1"), order);

        // a driver on the way: the five points and the car on the map
        LocalBroadcastManager.getInstance(older).sendBroadcast(new Intent(older.getString(R.string.order_info_broadcast_action))
                .putExtra(older.getString(R.string.result_success_extra_name), true)
                .putExtra(older.getString(R.string.order_info_extra_name), new JSONObject().put("order_state", "водитель подтвердил")
                        .put("has_driver", true).put("lat", 59.935).put("lng", 30.325).toString()));
        host.pump();
        // Five points plus the car give six markers.
        assertEquals(6, markers((GoogleMap) field(older, "map")).size());

        // a list row reused for the next stops shows each of them
        ListViewAdapterWithButton adapter = new ListViewAdapterWithButton(older, entries(older));
        View row = adapter.getView(0, null, new FrameLayout(older));
        // The row made for position 0 is passed back as the view to reuse, so each check proves
        // the row shows the new stop, not the old one: position 1 must show entries[2], Liteyny
        // 10.
        for (int i = 1; i < 3; i++) {
            AddressInfo entry = entries(older).get(i + 1);
            row = adapter.getView(i, row, new FrameLayout(older));
            assertEquals(entry.addressStr, ((TextView) row.findViewById(entry.textViewId)).getText().toString());
        }
    }

    @Test
    public void startOpensTheOrderScreenWhoseOrderOrPreOrderLeadsToTheDriverScreen() throws Exception {
        MainActivityNavBar main = signedInAt(59.94, 30.32);
        // The minivan rows start with their seat counts, six and eight.
        assertTrue(((TextView) main.findViewById(R.id.car4)).getText().toString().startsWith("Минивэн 6 мест"));   // six and eight seats
        assertTrue(((TextView) main.findViewById(R.id.car5)).getText().toString().startsWith("Минивэн 8 мест"));
        main.findViewById(R.id.car3).performClick();
        main.findViewById(R.id.buttonStart).performClick();
        SubmitOrderActivityNavBar submit = host.waitForScreen(SubmitOrderActivityNavBar.class, 10000);
        Address sent = submit.getIntent().getParcelableExtra(main.getString(R.string.address_extra_name));
        assertEquals("Невский проспект", sent.getThoroughfare());
        // The third car row is sent as class 2.
        assertEquals(2, submit.getIntent().getIntExtra(main.getString(R.string.car_class_extra_name), -1));

        // a pre-order: kept, and its reminder opens the driver screen 20 minutes before it
        long at = System.currentTimeMillis() + 20 * 60 * 1000 + 5000;
        finish(submit, SubmitOrderActivityNavBar.RESULT_PRELIMINARY_ORDER, order(at));
        assertEquals(main.getString(R.string.Preliminary_order_created), ShadowToast.getTextOfLatestToast());
        // stored reads the preliminary orders JSON array from the app's shared preferences; the
        // order is kept there with its time.
        assertEquals(at, stored(main).getJSONObject(0).getLong("orderTimeInMillis"));
        DriverFoundActivity driver = host.waitForScreen(DriverFoundActivity.class, 10000);
        assertTrue(System.currentTimeMillis() >= at - 20 * 60 * 1000);
        assertEquals(at, new JSONObject(driver.getIntent().getStringExtra(main.getString(R.string.orders_history_extra_name)))
                .getLong("orderTimeInMillis"));
        // Once its reminder has opened the driver screen, the order is taken off the stored list.
        host.waitFor("the order off the list", 10000, () -> stored(main).length() == 0);
        finish(driver, Activity.RESULT_CANCELED, null);

        // an order now: the driver screen at once
        main.findViewById(R.id.buttonStart).performClick();
        submit = host.waitForScreen(SubmitOrderActivityNavBar.class, 10000);
        // An order with the current time skips the stored list and opens the driver screen
        // directly.
        finish(submit, Activity.RESULT_OK, order(System.currentTimeMillis()));
        host.waitForScreen(DriverFoundActivity.class, 10000);
    }

    @Test
    public void theAddressAndSearchScreensGiveTheirAddressToTheMap() throws Exception {
        MainActivityNavBar main = signedInAt(59.94, 30.32);
        GoogleMap map = map(main);

        main.findViewById(R.id.pencil).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        Address sent = edit.getIntent().getParcelableExtra(main.getString(R.string.address_extra_name));
        assertEquals("Невский проспект", sent.getThoroughfare());
        // The current zoom, 17, goes to the address screen with the address.
        assertEquals(17f, edit.getIntent().getFloatExtra(main.getString(R.string.zoom_extra_name), 0), 0);
        finish(edit, Activity.RESULT_OK, new Intent()
                .putExtra(main.getString(R.string.address_extra_name), address(SPB, "Литейный проспект", "10", 59.947, 30.348))
                .putExtra(main.getString(R.string.zoom_extra_name), 15f));
        // The returned address and zoom both move the camera: target (59.947, 30.348), zoom 15.
        assertEquals(new LatLng(59.947, 30.348), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        main.findViewById(R.id.textAddressCloseTo).performClick();
        // A cancelled edit leaves the camera where it was.
        finish(host.waitForScreen(EditAddressNavBar.class, 10000), Activity.RESULT_CANCELED, null);
        assertEquals(new LatLng(59.947, 30.348), map.getCameraPosition().target);

        main.findViewById(R.id.fab_search_address).performClick();
        SearchAddressActivity search = host.waitForScreen(SearchAddressActivity.class, 10000);
        finish(search, Activity.RESULT_OK, new Intent()
                .putExtra(main.getString(R.string.address_extra_name), address(SPB, "Московский проспект", "1", 59.92, 30.318)));
        // The search result carries only an address, and the camera ends at zoom 17.
        assertEquals(new LatLng(59.92, 30.318), map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDrawerOpensEachScreenAndANewLanguageRestartsTheApp() throws Exception {
        MainActivityNavBar main = host.signIn("9001112233");
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.user_profile).performClick();
        finish(host.waitForScreen(UserProfileActivity.class, 10000), Activity.RESULT_CANCELED, null);

        // Each menu item paired with the screen it must open.
        Object[][] items = {{R.id.nav_history, RidesActivity.class}, {R.id.nav_credit_card, AddCreditCardActivity.class},
                {R.id.nav_news, NewsActivity.class}, {R.id.nav_support, SupportActivity.class}};
        for (Object[] item : items) {
            // Selection is called directly on the screen rather than by tapping inside the drawer.
            main.onNavigationItemSelected(nav.getMenu().findItem((Integer) item[0]));
            finish(host.waitForScreen((Class<? extends Activity>) item[1], 10000), Activity.RESULT_CANCELED, null);
        }

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        // Sharing starts a chooser, which the host records in started but does not open, since its
        // intent names no component of the app.
        host.waitFor("the share chooser", 10000, () -> !host.started.isEmpty()
                && Intent.ACTION_CHOOSER.equals(host.started.get(host.started.size() - 1).getAction()));
        // With nothing opened for the share, the main screen must come back on top.
        host.waitFor("the main screen", 10000, () -> host.top() == main);

        // the test screen: a tap on a star folds the rating away, a second brings it back
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_test));
        DELETE_ME test = host.waitForScreen(DELETE_ME.class, 10000);
        // The third star then the first: the rating folds away and comes back, and the header
        // shows its prompt.
        test.findViewById(R.id.star_third).performClick();
        test.findViewById(R.id.star_first).performClick();
        assertEquals("оцените работу водителя", text(test, R.id.show_stars));
        finish(test, Activity.RESULT_CANCELED, null);

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        SettingsActivity settings = host.waitForScreen(SettingsActivity.class, 10000);
        // Picks the language that is not checked now, so the click always changes it.
        int other = ((RadioGroup) settings.findViewById(R.id.language_radio_group)).getCheckedRadioButtonId() == R.id.lang_ru
                ? R.id.lang_en : R.id.lang_ru;
        settings.findViewById(other).performClick();
        // The click changes the language; whichever SettingsActivity is on top afterwards is the
        // one used next.
        settings = host.waitForScreen(SettingsActivity.class, 10000);
        // A RoboMenu filled by the screen itself supplies the Done item.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        settings.onOptionsItemSelected(menu.findItem(R.id.Done));
        // A second SplashScreen among the opened activities shows the app started again; the old
        // main screen must be finishing.
        host.waitFor("a new start", 20000, () -> host.opened.stream().filter(a -> a instanceof SplashScreen).count() == 2);
        assertTrue(main.isFinishing());

        // the app starts again signed in; exit closes it
        SplashScreen splash = host.waitForScreen(SplashScreen.class, 10000);
        // A tap on the splash graphics goes on at once; still signed in, the main screen follows
        // without the login screen.
        splash.findViewById(R.id.all_graphics).performClick();
        MainActivityNavBar again = host.waitForScreen(MainActivityNavBar.class, 20000);
        again.onNavigationItemSelected(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_exit));
        host.pump();
        // After exit the host's stack is empty, so top is null.
        assertNull(host.top());
    }

    // ------------------------------------------------------------------ helpers

    /** Signed in, the map at a fix on Nevsky 28. */
    private MainActivityNavBar signedInAt(double lat, double lng) throws Exception {
        // The fix's point is the caller's; its address is always Nevsky 28, whatever the point.
        MainActivityNavBar main = host.signIn("9001112233");
        map(main);
        TownGeocoder.house = address(SPB, "Невский проспект", "28", 0, 0);
        fix(lat, lng);
        host.waitFor("the fix's address", 10000, () -> text(main, R.id.textAddressCloseTo).equals("Невский проспект, 28"));
        return main;
    }

    /** The older main screen over the signed-in one, its map ready. */
    private MainActivity olderScreen() throws Exception {
        host.signIn("9001112233");
        // Request code -1: nothing is handed back to the screen below when this one closes.
        MainActivity older = (MainActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.waitFor("the map", 10000, () -> field(older, "map") != null);
        return older;
    }

    /** A tap on the view opens the address screen, which gives back this address. */
    private void pick(MainActivity older, int view, String address, double lat, double lng) {
        // Serves source, destination and the add-stop button alike: each opens EditLocation, which
        // returns the address text and its latitude and longitude as separate extras.
        older.findViewById(view).performClick();
        finish(host.waitForScreen(EditLocation.class, 10000), Activity.RESULT_OK, new Intent()
                .putExtra(older.getString(R.string.address_extra_name), address)
                .putExtra(older.getString(R.string.lat_extra_name), lat)
                .putExtra(older.getString(R.string.lng_extra_name), lng));
    }

    private static List<?> polylines(MainActivity older) {
        // polylines is a private field of the map object, which is itself read from the screen.
        return (List<?>) field(field(older, "map"), "polylines");
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<AddressInfo> entries(MainActivity older) {
        return (ArrayList<AddressInfo>) field(older, "addressInfos");
    }

    /** The screen closes with this result, which the host hands to the one below. */
    private void finish(Activity screen, int result, Intent data) {
        // The result is set before finishing; pump then closes the screen, hands the result to the
        // screen below when that is the one that asked with a request code of 0 or more, and
        // resumes it.
        screen.setResult(result, data);
        screen.finish();
        host.pump();
    }

    private static Intent order(long at) {
        OrderHistoryData order = new OrderHistoryData();
        // An order of one address, Nevsky 28, at the given time, passed as the JSON text of
        // OrderHistoryData.
        order.addresses = new ArrayList<>(Arrays.asList(address(SPB, "Невский проспект", "28", 59.94, 30.32)));
        order.orderTimeMillis = at;
        return new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.orders_history_extra_name),
                OrderHistoryData.toJson(order).toString());
    }

    private static JSONArray stored(Activity main) {
        try {
            // A missing or unreadable entry fails the test through IllegalStateException.
            return new JSONArray(main.getSharedPreferences(MainActivityNavBar.PRELIMINARY_ORDERS, Context.MODE_PRIVATE)
                    .getString(main.getString(R.string.preliminary_orders_extra_name), ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Address address(String city, String street, String number, double lat, double lng) {
        // Russian locale, as the addresses are Russian.
        Address a = new Address(new Locale("ru"));
        a.setLocality(city);
        a.setThoroughfare(street);
        a.setFeatureName(number);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private GoogleMap map(MainActivityNavBar main) throws Exception {
        // The map is set by the app once it is ready, so this waits for it before any test touches
        // the camera.
        host.waitFor("the map", 10000, () -> field(main, "map") != null);
        return (GoogleMap) field(main, "map");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> markers(GoogleMap map) {
        // A copy, so counting and iterating don't see the app's later changes to the map's list.
        return new ArrayList<>((List<Object>) field(map, "markers"));
    }

    private static int icon(Object marker) {
        // A marker's icon keeps the drawable resource id it was built from.
        return (Integer) field(field(marker, "icon"), "resourceId");
    }


    private void fix(double lat, double lng) {
        // Pumps first so pending main-looper work runs before the fix is delivered.
        host.pump();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        // Times are set to now, so the fix carries current wall-clock and elapsed-realtime
        // timestamps.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager platform = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(fix);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down then up at the same point, 50 ms apart, which the map takes as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The recogniser gets ready and hears the words. */
    private void speak(String... words) {
        // Pumps first so the recogniser the mic click set up exists before the latest one is
        // fetched.
        host.pump();
        SpeechRecognizer recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recogniser).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(recogniser).triggerOnResults(results);
        // Pumps again so the app's handling of the results, such as moving the camera, has run
        // when speak returns.
        host.pump();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // A tolerance of 1e-6 degrees on each axis.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }
}
