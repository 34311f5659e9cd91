/*
 * Exercises the taxi client's address screens end to end under Robolectric: the main screen, the
 * address editor, the search screen with its tabs, the favourites list and an older address
 * screen. Every test but the last signs in, feeds a GPS fix through the shadow location manager,
 * and then clicks, types, speaks, taps the map or presses keys, waiting through the host for the
 * screen or text it expects next. Geocoding goes through the Gazetteer shadow, whose fixed table
 * answers both point and name lookups. Its static delay and counter let two tests slow searches
 * down and count them, and those tests reset the delay in finally blocks. The helpers read views
 * back as plain strings (editor fields joined by spaces, list rows by " | "), so assertions
 * compare text.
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
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import taxi.step.client.activities.AlertActivity;
import taxi.step.client.activities.EditAddressNavBar;
import taxi.step.client.activities.EditLocation;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.SearchAddressActivity;
import taxi.step.client.activities.SearchAddressFavoriteActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressTest.Gazetteer.class)
public class AddressTest {
    /**
     * The phone's geocoder: a few places of the city, found by point (within ~300 m) or by the words of a name.
     * Robolectric's own shadow keeps its answers per Geocoder (the app's are private) and leaves the
     * synchronous name search to the platform, which times out.
     */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * Each row holds latitude, longitude, thoroughfare and feature name, in that order;
         * place() casts the columns by these positions, so a new row must keep the types Double,
         * Double, String, String.
         */
        static final Object[][] PLACES = {
                {59.9313, 30.2991, "Съездовская линия", "9"},
                {59.9301, 30.3620, "Невский проспект", "85"},
                {59.9500, 30.3160, "Кронверкский проспект", "49А корпус 2"},
                {59.9570, 30.3560, "площадь Ленина", "6"},
        };
        /** A slow network: each name search takes this long. */
        static volatile long delayMs;
        /**
         * Counts name searches as they start; it is volatile so that the test thread sees
         * increments made by whichever thread runs the search, and tests compare it against a
         * value they read before acting.
         */
        static volatile int searches;

        /**
         * Point lookup: a place matches when it lies within 0.003 degrees of latitude and 0.006 of
         * longitude, whatever max says. For example, (59.9400, 30.3300) is at least 0.0087 degrees
         * of latitude from every row, so the list comes back empty, which is what the no-address
         * test relies on.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // An empty list, not null, is returned when nothing is near.
            List<Address> found = new ArrayList<>();
            for (Object[] p : PLACES)
                if (Math.abs((Double) p[0] - lat) < 0.003 && Math.abs((Double) p[1] - lng) < 0.006)
                    found.add(place(p));
            return found;
        }

        /**
         * Name lookup: the name is lowercased and split on runs of spaces, and a place matches
         * only if every word occurs somewhere in its "thoroughfare feature" text. "площадь Ленина
         * 6" matches the fourth row, while "улица Неизвестная 1" matches none because its first
         * word is in no row. Matching is by substring, so a partial house number such as "8" also
         * matches "85", and an empty name yields one empty word that every row contains.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Counted before the delay, so a test can see that a search has begun while it is
            // still sleeping.
            searches++;
            // The delay runs on the caller's thread, so whichever thread performs the search stays
            // blocked for delayMs; at 0 the search returns at once.
            AppHost.sleep(delayMs);
            List<Address> found = new ArrayList<>();
            for (Object[] p : PLACES)
                if (Arrays.stream(name.toLowerCase().split(" +")).allMatch((p[2] + " " + p[3]).toLowerCase()::contains))
                    found.add(place(p));
            return found;
        }

        /**
         * Builds a Russian-locale Address with coordinates, thoroughfare, feature name, the city
         * as locality and the country code; both lookups return fresh objects, so the app may
         * change them freely.
         */
        private static Address place(Object[] p) {
            Address a = new Address(new Locale("ru", "RU"));
            a.setLatitude((Double) p[0]);
            a.setLongitude((Double) p[1]);
            a.setThoroughfare((String) p[2]);
            a.setFeatureName((String) p[3]);
            a.setLocality("Санкт-Петербург");
            a.setCountryCode("RU");
            return a;
        }
    }

    /**
     * The same coordinates as the PLACES rows, so map taps and GPS fixes at these points fall
     * within the point lookup's tolerance of exactly one place.
     */
    private static final LatLng SYEZDOVSKAYA = new LatLng(59.9313, 30.2991), NEVSKY = new LatLng(59.9301, 30.3620),
            KRONVERKSKY = new LatLng(59.9500, 30.3160), LENINA = new LatLng(59.9570, 30.3560);

    /**
     * JUnit makes a new test instance per test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * Picks an address twice: by tapping the map inside the editor, and by choosing a metro
     * station on the search screen's fourth tab. In both cases the choice comes back to the main
     * screen.
     */
    @Test
    public void jobPickOnTheMapAndOnTheSearchScreen() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        main.findViewById(R.id.pencil).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        // The editor opens on the address of the current fix, split into its fields.
        assertEquals("Съездовская линия 9", fields(edit));

        tapMap(edit, KRONVERKSKY);
        // The feature name "49А корпус 2" is expected in the editor as separate house, letter and
        // block fields, which fields() joins with spaces, while the main screen shows it compacted
        // as "49Ак2".
        host.waitFor("the tapped place", 10000, () -> fields(edit).equals("Кронверкский проспект 49 А 2"));
        assertEquals("Санкт-Петербург", text(edit, R.id.city));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        waitForAddress(main, "Кронверкский проспект, 49Ак2");

        main.findViewById(R.id.fab_search_address).performClick();
        SearchAddressActivity search = host.waitForScreen(SearchAddressActivity.class, 10000);
        ListView tube = tab(search, 3, R.id.tube_station_list);
        tapRow(tube, "Площадь Ленина");
        // The station row is capitalised differently from the gazetteer's thoroughfare; the main
        // screen is expected to show the geocoded form.
        waitForAddress(main, "площадь Ленина, 6");
    }

    /**
     * One editor session fed four ways in turn: typed toponym and house, a spoken phrase, a fresh
     * GPS fix after the locate button, and a railway station picked on the search screen. Each
     * source must fill the fields and move the map there.
     */
    @Test
    public void editorTakesTypedSpokenLocatedAndSearchedAddresses() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        // The main map's zoom is read before editing, so the last assertion can check that
        // returning with an address does not change it.
        float zoom = map(main).getCameraPosition().zoom;
        main.findViewById(R.id.pencil).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);

        type(edit, R.id.address_toponym, "Невский");
        type(edit, R.id.address_house, "85");
        host.waitFor("the typed place", 10000, () -> fields(edit).equals("Невский проспект 85") && near(map(edit), NEVSKY));

        say(edit, "площадь Ленина 6");
        host.waitFor("the spoken place", 10000, () -> fields(edit).equals("площадь Ленина 6") && near(map(edit), LENINA));

        edit.findViewById(R.id.fab_pick_address).performClick();
        fix(KRONVERKSKY);
        host.waitFor("my location", 10000, () -> fields(edit).equals("Кронверкский проспект 49 А 2") && near(map(edit), KRONVERKSKY));

        edit.findViewById(R.id.clear_toponym).performClick();
        // The clear button empties every field, not only the toponym, since fields() joins all
        // four.
        assertEquals("", fields(edit));

        edit.findViewById(R.id.fab_search_address).performClick();
        SearchAddressActivity search = host.waitForScreen(SearchAddressActivity.class, 10000);
        tapRow(tab(search, 2, R.id.railway_station_list), "Московский вокзал");
        // Checking that the editor is on top again confirms that the search screen returned to the
        // editor rather than to the main screen.
        host.waitFor("the searched place", 10000, () -> host.top() == edit && fields(edit).equals("Невский проспект 85"));

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        waitForAddress(main, "Невский проспект, 85");
        assertEquals(zoom, map(main).getCameraPosition().zoom, 0.01);
    }

    /**
     * When a spoken name finds nothing, an alert is shown. A later map tap on an empty spot finds
     * nothing either, so Done must return RESULT_CANCELED and the main screen keeps its earlier
     * address.
     */
    @Test
    public void noAddressFoundLeavesTheMainScreensAddress() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        main.findViewById(R.id.pencil).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);

        say(edit, "улица Неизвестная 1");
        host.waitForScreen(AlertActivity.class, 10000).findViewById(R.id.buttonOk).performClick();
        host.waitFor("the editor", 10000, () -> host.top() == edit);

        tapMap(edit, new LatLng(59.9400, 30.3300));
        host.waitFor("the map there", 10000, () -> near(map(edit), new LatLng(59.9400, 30.3300)));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the main screen", 10000, () -> host.top() == main);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals("Съездовская линия, 9", text(main, R.id.textAddressCloseTo));
    }

    /**
     * Seeds the order history and then switches between the search tabs, coming back to pages
     * already shown. Rows must not double and no extra text watcher may be added to the search
     * field, and typing into that field filters the history.
     */
    @Test
    public void searchTabsListHistoryAndPlacesOnceWhenTheirPagesAreMadeAgain() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        // Each history entry is an Address serialised by Gson, produced by the Gazetteer's point
        // lookup, so the search screen must read back exactly this format.
        JSONArray history = new JSONArray(); // as the order screen keeps the addresses of the orders
        for (LatLng place : new LatLng[]{NEVSKY, KRONVERKSKY})
            history.put(new Gson().toJson(new Geocoder(main).getFromLocation(place.latitude, place.longitude, 1).get(0)));
        main.getSharedPreferences("HistoryPrefs", Context.MODE_PRIVATE).edit()
                .putString(main.getString(R.string.addresses_extra_name), history.toString()).commit();
        main.findViewById(R.id.fab_search_address).performClick();
        SearchAddressActivity search = host.waitForScreen(SearchAddressActivity.class, 10000);

        List<String> historyRows = Arrays.asList("Невский проспект, 85 | Санкт-Петербург", "Кронверкский проспект, 49Ак2 | Санкт-Петербург");
        assertEquals(historyRows, rows(tab(search, 0, R.id.history_list)));
        // The watcher count is taken after the first page is shown and compared after the other
        // tabs are visited and the first one is shown again; a page that attached another watcher
        // each time it was made would raise it.
        int watchers = watchers(search.findViewById(R.id.search));
        assertEquals(Arrays.asList("Аэропорт Пулково | Пулковское шоссе, 41"), rows(tab(search, 1, R.id.airport_list)));
        assertEquals(5, rows(tab(search, 2, R.id.railway_station_list)).size());
        assertEquals(7, rows(tab(search, 3, R.id.tube_station_list)).size());
        assertEquals(historyRows, rows(tab(search, 0, R.id.history_list)));
        assertEquals(watchers, watchers(search.findViewById(R.id.search)));
        assertEquals(7, rows(tab(search, 3, R.id.tube_station_list)).size());

        ((TextView) search.findViewById(R.id.search)).setText("крон");
        ListView list = tab(search, 0, R.id.history_list);
        // "крон" keeps only the second history row, the one whose street contains it.
        assertEquals(historyRows.subList(1, 2), rows(list));
        tapRow(list, "Кронверкский");
        waitForAddress(main, "Кронверкский проспект, 49Ак2");
    }

    /**
     * The first tap on Home with nothing stored opens the editor to set it. After that, a new
     * search screen's Home button must send the stored address straight to the main screen.
     */
    @Test
    public void homeIsSetOnceAndKept() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        main.findViewById(R.id.fab_search_address).performClick();
        SearchAddressActivity search = host.waitForScreen(SearchAddressActivity.class, 10000);
        search.findViewById(R.id.button_home).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        fix(LENINA);
        host.waitFor("my location", 10000, () -> fields(edit).equals("площадь Ленина 6"));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the search screen", 10000, () -> host.top() == search);
        search.onBackPressed();
        host.waitFor("the main screen", 10000, () -> host.top() == main);

        main.findViewById(R.id.fab_search_address).performClick();
        // Requiring a different SearchAddressActivity instance ensures the second Home tap is made
        // on a screen built after the first one finished.
        host.waitFor("the search screen", 10000, () -> host.top() instanceof SearchAddressActivity && host.top() != search);
        host.top().findViewById(R.id.button_home).performClick();
        waitForAddress(main, "площадь Ленина, 6");
    }

    @Test
    public void favouritesAreAddedEditedAndDeleted() throws Exception {
        // Adds two favourites and edits the first one through its row's edit button. Then
        // selection mode removes it, leaving only the second.
        SearchAddressFavoriteActivity favourites = favourites(signedInAt(SYEZDOVSKAYA));
        assertTrue((favourites.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        favourites.onBackPressed();
        // Back pressed on the favourites screen is expected not to finish it.
        assertFalse(favourites.isFinishing());

        addFavourite(favourites, NEVSKY);
        ListView list = favourites.findViewById(R.id.favorite_list);
        // Position 2 is the first favourite after the home and work rows; getView builds a fresh
        // row so its edit button can be clicked directly.
        list.getAdapter().getView(2, null, list).findViewById(R.id.edit).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        host.waitFor("the editor's map", 10000, () -> near(map(edit), NEVSKY));
        tapMap(edit, KRONVERKSKY);
        host.waitFor("the tapped place", 10000, () -> fields(edit).equals("Кронверкский проспект 49 А 2"));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the favourites", 10000, () -> host.top() == favourites);
        addFavourite(favourites, LENINA);
        // After the edit the first favourite reads as the tapped Kronverksky place rather than
        // Nevsky, and the second keeps its own place.
        assertEquals(Arrays.asList("Кронверкский проспект, 49Ак2", "площадь Ленина, 6"), favouriteRows(favourites));

        // In selection mode a row tap marks the row instead of choosing it, so Delete acts on the
        // marked row.
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.Select));
        tapRow(list, "Кронверкский");
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.Delete));
        assertEquals(Arrays.asList("площадь Ленина, 6"), favouriteRows(favourites));
    }

    /**
     * Reaches the add footer by keyboard instead of touch, then checks that tapping the new
     * favourite sends its address to the main screen.
     */
    @Test
    public void footerByKeyboardAddsAndAPickedFavouriteComesBack() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        SearchAddressFavoriteActivity favourites = favourites(main);
        ListView list = favourites.findViewById(R.id.favorite_list);
        list.requestFocus();
        // With no favourites yet, position 2 is the row after home and work, the one that adds a
        // favourite.
        list.setSelection(2);
        // The selection takes effect only once the list is laid out, so Enter is sent after that.
        host.waitFor("the list laid out", 5000, () -> !list.isLayoutRequested());
        // A key down and its key up on Enter act on the selected row as a click.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        fix(NEVSKY);
        host.waitFor("my location", 10000, () -> fields(edit).equals("Невский проспект 85"));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the favourites", 10000, () -> host.top() == favourites);

        tapRow(list, "Невский");
        waitForAddress(main, "Невский проспект, 85");
    }

    /**
     * With nothing stored, the home and work rows still show their labels without an address.
     * Setting work and leaving by the Up button returns RESULT_OK, and a freshly opened favourites
     * screen shows the address stored for work.
     */
    @Test
    public void favouritesWithNothingStoredKeepEmptyHomeAndWorkSlots() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        Intent intent = new Intent(main, SearchAddressFavoriteActivity.class);
        SearchAddressFavoriteActivity favourites = (SearchAddressFavoriteActivity) host.open(intent, -1);
        ListView list = favourites.findViewById(R.id.favorite_list);
        // Only the first two rows are compared, because the list also holds the footer.
        assertEquals(Arrays.asList("Дом", "Работа"), rows(list).subList(0, 2));

        // Position 1 is the work row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.edit).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        fix(NEVSKY);
        host.waitFor("my location", 10000, () -> fields(edit).equals("Невский проспект 85"));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the favourites", 10000, () -> host.top() == favourites);
        favourites.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.waitFor("the main screen", 10000, () -> host.top() == main);
        assertEquals(Activity.RESULT_OK, shadowOf(favourites).getResultCode());

        // A new screen from the same intent must read work's address back from storage rather than
        // from the earlier screen.
        ListView again = host.open(intent, -1).findViewById(R.id.favorite_list);
        assertEquals(Arrays.asList("Дом", "Работа | Невский проспект, 85"), rows(again).subList(0, 2));
    }

    /**
     * A 3-second name search must not hold up typing in the editor. Closing the editor while a
     * search and a location request are pending must leave only the one search that already began,
     * and no GPS listener.
     */
    @Test
    public void editorTypesOnDuringASlowSearchAndLeavesNothingRunning() throws Exception {
        MainActivityNavBar main = signedInAt(SYEZDOVSKAYA);
        main.findViewById(R.id.pencil).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        Gazetteer.delayMs = 3000;
        try {
            int searches = Gazetteer.searches;
            type(edit, R.id.address_toponym, "Невский");
            // The toponym's search has started and is sleeping in the Gazetteer when the house
            // digits are typed.
            host.waitFor("a search", 10000, () -> Gazetteer.searches > searches);
            long typing = System.currentTimeMillis();
            type(edit, R.id.address_house, "85");
            // Typing two characters must return within a second even though a search is still
            // sleeping.
            assertTrue(System.currentTimeMillis() - typing < 1000);

            edit.findViewById(R.id.fab_pick_address).performClick();
            ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
            // The locate button registers a GPS listener; Done is pressed while it is still
            // waiting for a fix, so the test can check that closing the editor removes it.
            host.waitFor("a location request", 10000, () -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
            AppHost.sleep(3500); // the closed screen may be destroyed after the house's delay
            host.waitFor("the main screen", 10000, () -> host.top() == main);
            host.run(4000); // past the typed house's delay
            // Exactly one more search than before: the toponym's. The house typed later never
            // reached the geocoder.
            assertEquals(searches + 1, Gazetteer.searches);
            assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        } finally {
            Gazetteer.delayMs = 0;
        }
    }

    /**
     * The older address screen: a recording started again after an alert has paused the screen
     * must reach the speech recognizer, and typing must stay responsive while a slow search runs.
     * Leaving the screen must stop further searches.
     */
    @Test
    public void olderAddressScreenRecordsAfterAPauseAndTypesOnDuringASlowSearch() throws Exception {
        // Without a registered recognition service the screen could not find a recogniser, so the
        // service is added before the screen opens.
        speechService(RuntimeEnvironment.getApplication());
        EditLocation location = (EditLocation) host.open(new Intent(RuntimeEnvironment.getApplication(), EditLocation.class), -1);
        location.findViewById(R.id.buttonRecordLocation).performClick();
        AlertActivity.showAlert(location, "…");
        host.waitForScreen(AlertActivity.class, 10000).findViewById(R.id.buttonOk).performClick();
        host.waitFor("the address screen", 10000, () -> host.top() == location);
        location.findViewById(R.id.buttonRecordLocation).performClick();
        // A recognizer intent on the latest SpeechRecognizer shows that the second tap began
        // listening.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());

        ListView found = location.findViewById(R.id.listAddressesFound);
        type(location, R.id.editTextAddress, "Невский");
        // The list's first item being non-null means the first, undelayed search has filled it.
        host.waitFor("the found addresses", 10000, () -> found.getAdapter().getItem(0) != null);
        Gazetteer.delayMs = 3000;
        try {
            int searches = Gazetteer.searches;
            TextView field = location.findViewById(R.id.editTextAddress);
            // The delay is set before appending, so this search is the slow one counted next.
            field.append(" 85");
            host.waitFor("a search", 10000, () -> Gazetteer.searches > searches);
            assertNotNull(found.getAdapter().getItem(0)); // the shown rows stay while it runs
            long typing = System.currentTimeMillis();
            field.append(" ");
            // A single space appended while the slow search sleeps must return within a second.
            assertTrue(System.currentTimeMillis() - typing < 1000);

            location.onBackPressed();
            AppHost.sleep(1500); // the closed screen may be destroyed after the key's delay
            host.run(4500); // past the running search and the last key's delay
            // Only the search started before leaving counts; the key typed after it never reaches
            // the geocoder.
            assertEquals(searches + 1, Gazetteer.searches);
        } finally {
            Gazetteer.delayMs = 0;
        }
    }

    // ---- helpers

    private SearchAddressFavoriteActivity favourites(MainActivityNavBar main) {
        // Opens the search screen from the main screen and moves from it to favourites.
        main.findViewById(R.id.fab_search_address).performClick();
        host.waitForScreen(SearchAddressActivity.class, 10000).findViewById(R.id.button_favorites).performClick();
        return host.waitForScreen(SearchAddressFavoriteActivity.class, 10000);
    }

    /** Adds a favourite through the footer and the editor, at my location. */
    private void addFavourite(SearchAddressFavoriteActivity favourites, LatLng place) {
        // The favourites' add button opens the editor, which is expected to hide its own search
        // button.
        favourites.findViewById(R.id.add_favorite).performClick();
        EditAddressNavBar edit = host.waitForScreen(EditAddressNavBar.class, 10000);
        assertEquals(View.GONE, edit.findViewById(R.id.fab_search_address).getVisibility());
        fix(place);
        // Waiting for non-empty fields as well as the map ensures the fix has been geocoded before
        // Done, so the favourite is stored with an address.
        host.waitFor("my location", 10000, () -> near(map(edit), place) && !fields(edit).isEmpty());
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.Done));
        host.waitFor("the favourites", 10000, () -> host.top() == favourites);
    }

    /** The favourites after home and work. */
    private static List<String> favouriteRows(SearchAddressFavoriteActivity favourites) {
        // Drops the first two rows (home and work) and the last row (the add footer), then keeps
        // each row's text before its first " | ". A row without that separator would make indexOf
        // return -1 and substring throw.
        List<String> rows = rows(favourites.findViewById(R.id.favorite_list));
        List<String> added = new ArrayList<>();
        for (String row : rows.subList(2, rows.size() - 1))
            added.add(row.substring(0, row.indexOf(" | ")));
        return added;
    }

    private MainActivityNavBar signedInAt(LatLng place) throws Exception {
        // Sign-in takes a phone number; the stored state is cleared first so this test's sign-in
        // is not affected by earlier ones.
        StandIn.clear(); // the SMS of this class's earlier sign-ins
        MainActivityNavBar main = host.signIn("9008880808");
        // The main screen resolves its address from this fix, so the wait below ends once the fix
        // is geocoded.
        fix(place);
        host.waitFor("the main screen's address", 20000, () -> !text(main, R.id.textAddressCloseTo).isEmpty());
        return main;
    }

    private void waitForAddress(MainActivityNavBar main, String address) {
        // Requires the main screen on top as well, so a match on a main screen still hidden under
        // another screen does not count.
        host.waitFor("the main screen with " + address, 10000,
                () -> host.top() == main && text(main, R.id.textAddressCloseTo).equals(address));
    }

    /** A fix of the phone's GPS, once the app listens. */
    private void fix(LatLng place) {
        // The shadow delivers a simulated fix only to listeners already registered, so the app
        // must be listening before the fix is sent.
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        host.waitFor("a location request", 10000, () -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place.latitude);
        fix.setLongitude(place.longitude);
        // Accuracy of 5 m and timestamps taken from both the wall clock and the elapsed-realtime
        // clock date the fix as now.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
    }

    /** A speech recognition service on the phone. */
    private static void speechService(Context context) throws Exception {
        // Registers a service component with an intent filter for
        // RecognitionService.SERVICE_INTERFACE, so a package manager query for recognition
        // services finds one; addServiceIfNotPresent makes repeated calls harmless.
        Intent recognition = new Intent(RecognitionService.SERVICE_INTERFACE);
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(recognition.getAction()));
    }

    /** Taps the mic and says the words. */
    private void say(Activity activity, String words) throws Exception {
        // The service is registered before the mic tap, since the screen looks for a recogniser
        // when recording starts.
        speechService(activity);
        activity.findViewById(R.id.fab_mic).performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready-for-speech comes first, then a results bundle with the one recognised phrase, in
        // the order a real recogniser reports.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        recognizer.triggerOnResults(results);
    }

    /** Empties the field and types the text a key at a time. */
    private static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        // Each appended character fires the field's text watchers separately, so the app sees one
        // change per key as when typing, not one bulk change.
        field.setText("");
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    private static String fields(EditAddressNavBar edit) {
        StringBuilder sb = new StringBuilder();
        // The four editor fields in order; empty ones are skipped so no double spaces appear, and
        // all four empty give "".
        for (int id : new int[]{R.id.address_toponym, R.id.address_house, R.id.address_letter, R.id.address_block})
            if (!text(edit, id).isEmpty())
                sb.append(sb.length() > 0 ? " " : "").append(text(edit, id));
        return sb.toString();
    }

    /** How many text watchers the field has. */
    private static int watchers(TextView field) throws Exception {
        // Reads TextView's private watcher list by reflection, because TextView offers no public
        // count.
        java.lang.reflect.Field listeners = TextView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(field)).size();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private GoogleMap map(Activity activity) {
        // getMapAsync reports the map through a callback; the one-slot array lets the lambda store
        // it, and the wait returns once it has arrived.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        host.waitFor("the map", 5000, () -> map[0] != null);
        return map[0];
    }

    /**
     * True when the camera's centre is within 0.001 degrees of the place on both axes.
     */
    private static boolean near(GoogleMap map, LatLng place) {
        LatLng at = map.getCameraPosition().target;
        return Math.abs(at.latitude - place.latitude) < 0.001 && Math.abs(at.longitude - place.longitude) < 0.001;
    }

    /** A finger's tap on the map's view where the place is shown. */
    private void tapMap(Activity activity, LatLng place) {
        // The map's projection turns the place into pixels, so the tap lands where the place is
        // drawn at the current camera.
        Point pt = map(activity).getProjection().toScreenLocation(place);
        View view = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, not a drag or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
    }

    /** Selects the search screen's tab and returns its page's list. */
    private ListView tab(SearchAddressActivity search, int index, int listId) {
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(index).select();
        // A tab's page and its list are built after selection, so the list is looked up only once
        // it exists.
        host.waitFor("tab " + index, 5000, () -> search.findViewById(listId) != null);
        return search.findViewById(listId);
    }

    /** The texts of the list's rows, one row a line. */
    private static List<String> rows(ListView list) {
        // Each row is built anew through getView, so rows beyond the visible part are read as
        // well.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /**
     * Flattens a row view to text: a TextView gives its own text, and a ViewGroup joins its
     * children's non-empty texts with " | ". For example, children "Дом" and "" give "Дом", while
     * "Работа" and an address give "Работа | Невский проспект, 85"; any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            sb.append(sb.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return sb.toString();
    }

    /**
     * Clicks the first row whose text contains the given fragment, passing a fresh row view, its
     * position and its adapter id, as a touch on the row would.
     */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rows(list).get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        // Lists every row so a failed lookup shows what the list held.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }
}
