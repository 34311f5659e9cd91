/*
 * Robolectric tests that sign in through AppHost, open each account screen from the navigation
 * drawer or its header, act on it, and check the resulting views, toasts and shared preferences.
 * Order history is written straight into SharedPreferences in the JSON form the rides screen
 * reads. Helpers at the end build options menus the way the action bar does, answer picture
 * requests, and read or fill groups of text fields, joined with "|".
 */
package taxi.step.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import taxi.step.client.activities.AddCreditCardActivity;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.RideDetailsActivity;
import taxi.step.client.activities.RidesActivity;
import taxi.step.client.activities.SettingsActivity;
import taxi.step.client.activities.SplashScreen;
import taxi.step.client.activities.SupportActivity;
import taxi.step.client.activities.SupportChatActivity;
import taxi.step.client.activities.SupportNewTicketActivity;
import taxi.step.client.activities.UserProfileActivity;
import taxi.step.client.application.STClientApp;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.data.Profile;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's account screens: rides, profile, language, payment card, support. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    // ---------------------------------------------------------------- rides

    @Test
    public void ridesListPastAndPreliminaryOrdersOpenTheirDetailsAndClearTheHistory() throws Exception {
        MainActivityNavBar main = host.signIn("9001110001");
        Address nevsky = address("Невский проспект", "28"), sadovaya = address("Садовая улица", "5");
        Address stop = address("Средний проспект В.О.", "31");
        // A ride with a stop keeps [source, stop, destination]: the row shows the last as its finish.
        OrderHistoryData done = order(nevsky, sadovaya, "350", "12:30");
        done.addresses.add(1, stop);
        done.driversName = "Иван Петров";
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which the details screen must show as
        // 01:02:05.
        done.rideDurationTimeMillis = 3725000;
        OrderHistoryData cancelled = order(sadovaya, nevsky, "200", "13:00");
        cancelled.canceled = true;
        // Both past rides go into one JSON array under the history key, finished first, so it
        // becomes row 0.
        store("RidesHistory", R.string.orders_history_extra_name, done, cancelled);
        OrderHistoryData preliminary = order(sadovaya, nevsky, "500", "18:00");
        preliminary.addresses.add(1, stop);
        // The preliminary order has its own file and key, and it is the only row of the future
        // list.
        store("PreliminaryOrders", R.string.preliminary_orders_extra_name, preliminary);

        RidesActivity rides = drawer(main, R.id.nav_history, RidesActivity.class);
        ListView past = rides.findViewById(R.id.rides_past_list), future = rides.findViewById(R.id.rides_future_list);
        // The lists fill after the screen opens, so the test waits until both have their rows.
        host.waitFor("the rides", 10000, () -> past.getChildCount() == 2 && future.getChildCount() == 1);
        assertEquals("Невский проспект, 28", text(past.getChildAt(0), R.id.start_address));
        // The finish column shows the last address, not the stop inserted at index 1.
        assertEquals("Садовая улица, 5", text(past.getChildAt(0), R.id.finish_address));
        // Row 0, the finished ride, hides its info view; row 1, the cancelled ride, shows it.
        assertEquals(View.GONE, past.getChildAt(0).findViewById(R.id.info).getVisibility());
        assertEquals(View.VISIBLE, past.getChildAt(1).findViewById(R.id.info).getVisibility());
        assertEquals("Садовая улица, 5", text(future.getChildAt(0), R.id.start_address));
        assertEquals("Невский проспект, 28", text(future.getChildAt(0), R.id.finish_address));

        // Every listed string must appear somewhere in the details screen's texts, including the
        // stop, the cost, the formatted duration and the driver.
        past.performItemClick(past.getChildAt(0), 0, 0);
        RideDetailsActivity details = host.waitForScreen(RideDetailsActivity.class, 10000);
        String shown = AppHost.texts(details);
        for (String s : new String[]{"Невский проспект, 28", "Средний проспект В.О., 31", "Садовая улица, 5", "350", "12:30", "01:02:05", "Иван Петров"})
            assertTrue(s + " in " + shown, shown.contains(s));
        // The abolish button stays hidden for a past ride but is shown for the preliminary order
        // below.
        assertEquals(View.GONE, details.findViewById(R.id.abolish).getVisibility());
        details.onBackPressed();
        host.waitForScreen(RidesActivity.class, 10000);

        // The preliminary order has no driver yet, so its driver block is hidden.
        future.performItemClick(future.getChildAt(0), 0, 0);
        details = host.waitForScreen(RideDetailsActivity.class, 10000);
        assertTrue(AppHost.texts(details).contains("18:00"));
        assertEquals(View.GONE, details.findViewById(R.id.driver_layout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.abolish).getVisibility());
        details.onBackPressed();
        host.waitForScreen(RidesActivity.class, 10000);

        ((ViewPager) rides.findViewById(R.id.container)).setCurrentItem(1);
        // menuItem builds a fresh options menu, so this reads the Clear item's state for the
        // second page.
        assertFalse(menuItem(rides, R.id.Clear).isEnabled());
        ((ViewPager) rides.findViewById(R.id.container)).setCurrentItem(0);
        // recreateTop returns a new activity instance, so later lookups must use it rather than
        // the old one.
        RidesActivity turned = (RidesActivity) host.recreateTop(); // turning the device keeps the pages
        ListView pastAgain = turned.findViewById(R.id.rides_past_list);
        host.waitFor("the rides again", 10000, () -> pastAgain.getChildCount() == 2);
        // Clear must empty both the shown list and the stored history file.
        turned.onOptionsItemSelected(menuItem(turned, R.id.Clear));
        host.waitFor("an empty history", 10000, () -> pastAgain.getChildCount() == 0);
        assertTrue(prefs("RidesHistory").getAll().isEmpty());
    }

    // ---------------------------------------------------------------- profile

    @Test
    public void profileTakesAPhotoForTheAvatarAndSavesToTheServer() throws Exception {
        MainActivityNavBar main = host.signIn("9001110002");
        UserProfileActivity profile = openProfile(main);
        // fields joins texts with "|": a new profile has only the sign-in phone, so name and mail
        // appear as an empty "||" before it.
        assertEquals("||9001110002", fields(profile, R.id.user_name, R.id.user_mail, R.id.user_phone));
        // Each clear button empties only its own field, leaving all three empty.
        for (int id : new int[]{R.id.clear_name, R.id.clear_mail, R.id.clear_phone})
            profile.findViewById(id).performClick();
        assertEquals("||", fields(profile, R.id.user_name, R.id.user_mail, R.id.user_phone));

        // The current avatar bitmap is kept to show that the album pick replaces it.
        Bitmap before = bitmap(profile.findViewById(R.id.user_avatar));
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO writes a real 40x40 PNG, so the content resolver has decodable bytes behind the
        // picture URI.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(profile.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // The album path returns a URI whose image is read through the content resolver.
        answer(profile, R.id.choose_from_album, Intent.ACTION_GET_CONTENT, new Intent().setData(picture));
        assertNotSame(before, bitmap(profile.findViewById(R.id.user_avatar))); // (Robolectric's decoder makes it 100x100)
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // The camera path returns the bitmap in the "data" extra, and the avatar must use that
        // same object.
        answer(profile, R.id.take_picture, MediaStore.ACTION_IMAGE_CAPTURE, new Intent().putExtra("data", photo));
        assertSame(photo, bitmap(profile.findViewById(R.id.user_avatar)));

        // The phone is typed with a space and dashes and is read back as the ten digits
        // 9123456789.
        fill(profile, "Иван", "912 345-67-89", "ivan@example.com");
        StandIn.clear();
        profile.onOptionsItemSelected(menuItem(profile, R.id.Ready));
        StandIn.await("update_profile 9001110002", 10000);
        host.waitFor("the saved toast", 10000, () -> string(R.string.Successfully_saved).equals(ShadowToast.getTextOfLatestToast()));
        profile.onBackPressed();
        host.waitForScreen(MainActivityNavBar.class, 10000);
        // After the return to the main screen, the drawer header's avatar has the camera bitmap's
        // width of 30.
        assertEquals(30, bitmap(header(main).findViewById(R.id.user_avatar)).getWidth());

        // Reopening the profile reads back the values that were saved.
        profile = openProfile(main);
        assertEquals("Иван|ivan@example.com|9123456789", fields(profile, R.id.user_name, R.id.user_mail, R.id.user_phone));
    }

    @Test
    public void profileIsNotSentWithAShortPhoneOrABadEmail() throws Exception {
        UserProfileActivity profile = openProfile(host.signIn("9001110007"));
        // "912 345-67-8" holds nine digits, one short of the ten in the valid number, so the phone
        // check rejects it.
        fill(profile, "Иван", "912 345-67-8", "ivan@example.com");
        profile.onOptionsItemSelected(menuItem(profile, R.id.Ready));
        assertEquals(string(R.string.Enter_valid_phone_number), ShadowToast.getTextOfLatestToast());
        // With a valid phone, an address with no domain suffix is rejected with the email message.
        fill(profile, "Иван", "912 345-67-89", "ivan@example");
        profile.onOptionsItemSelected(menuItem(profile, R.id.Ready));
        assertEquals(string(R.string.Enter_valid_email), ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt opens a dialog, and the stored name stays empty.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", prefs(UserProfileActivity.PROFILE_PREFS).getString(string(R.string.user_name_extra_name), null));
    }

    @Test
    public void profileWithAnAmpersandAndAPlusIsStoredAsTyped() throws Exception {
        UserProfileActivity profile = openProfile(host.signIn("9001110024"));
        // & and + are special in form encoding; the profile the server returns must still keep
        // them exactly as typed.
        fill(profile, "Анна & Иван", "912 345-67-89", "anna+ivan@example.com");
        profile.onOptionsItemSelected(menuItem(profile, R.id.Ready));
        host.waitFor("the saved toast", 10000, () -> string(R.string.Successfully_saved).equals(ShadowToast.getTextOfLatestToast()));
        // What the server keeps comes back with the next login.
        Profile stored = JsonResponseHelper.extractProfile(((ServerCommunications) ServerCommunications.getInstance())
                .restartSession(STClientApp.getAuthorizationManager().getAuthData()).resultDescription);
        // Name and mail are joined into one string, so one assert checks both.
        assertEquals("Анна & Иван|anna+ivan@example.com", stored.userName + "|" + stored.email);
    }

    // ---------------------------------------------------------------- language

    @Test
    public void languageAppliesAtOnceAndTheAppRestartsInIt() throws Exception {
        MainActivityNavBar main = host.signIn("9001110003");
        // English is picked first and Russian next, each without pressing Done.
        drawer(main, R.id.nav_settings, SettingsActivity.class).findViewById(R.id.lang_en).performClick();
        host.pump();
        host.top().findViewById(R.id.lang_ru).performClick();
        host.pump();
        // The settings screen already shows its Russian title before Done is pressed.
        assertTrue(AppHost.texts(host.top()).contains("Настройки"));
        // Done stores "ru" under the language key, which the next assert reads.
        host.top().onOptionsItemSelected(menuItem(host.top(), R.id.Done));
        assertEquals("ru", prefs(SettingsActivity.SETTINGS_PREFS).getString(string(R.string.language_extra_name), null));

        // Requiring a splash screen after index 0 of the opened screens shows a new launch rather
        // than the first one.
        host.waitFor("a new splash screen", 20000, () -> host.top() instanceof SplashScreen && host.opened.indexOf(host.top()) > 0);
        host.top().findViewById(R.id.all_graphics).performClick();
        main = host.waitForScreen(MainActivityNavBar.class, 20000);
        // After the restart, the drawer's history item has its Russian title.
        assertEquals("История", main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_history).getTitle().toString());
    }

    // ---------------------------------------------------------------- card

    @Test
    public void cardIsGroupedByFourSavedAndShownAgain() throws Exception {
        MainActivityNavBar main = host.signIn("9001110004");
        AddCreditCardActivity card = drawer(main, R.id.nav_credit_card, AddCreditCardActivity.class);
        TextView number = card.findViewById(R.id.credit_card_number);
        // Typing one digit at a time checks that the grouping holds as the text grows, not only
        // for a pasted number.
        for (char c : "4111111111111111".toCharArray())
            number.append(String.valueOf(c));
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        fillCard(card, "12", "30", "123", "IVAN PETROV", "Моя карта");
        card.onOptionsItemSelected(menuItem(card, R.id.Ready));
        assertEquals(string(R.string.Card_data_successfully_saved), ShadowToast.getTextOfLatestToast());
        card.onBackPressed();
        host.waitForScreen(MainActivityNavBar.class, 10000);

        card = drawer(main, R.id.nav_credit_card, AddCreditCardActivity.class);
        // After saving and reopening, all six fields come back, and the number is still grouped.
        assertEquals("4111 1111 1111 1111|12|30|123|IVAN PETROV|Моя карта", fields(card, R.id.credit_card_number,
                R.id.credit_card_month, R.id.credit_card_year, R.id.credit_card_CVC, R.id.credit_card_fio, R.id.credit_card_name));
    }

    @Test
    public void cardIsNotSavedWithABadNumberExpiryCvcOrHolder() throws Exception {
        AddCreditCardActivity card = drawer(host.signIn("9001110006"), R.id.nav_credit_card, AddCreditCardActivity.class);
        // 4111111111111112 differs from the valid number only in its last digit; each other case
        // blanks exactly one field and expects that field's message.
        Object[][] cases = {
                {"4111111111111112", "12", "30", "123", "IVAN PETROV", R.string.Error_in_card_number},
                {"4111111111111111", "", "30", "123", "IVAN PETROV", R.string.Error_in_month},
                {"4111111111111111", "12", "", "123", "IVAN PETROV", R.string.Error_in_year},
                {"4111111111111111", "12", "30", "", "IVAN PETROV", R.string.Error_in_cvc},
                {"4111111111111111", "12", "30", "123", "", R.string.Error_in_cardholders_name},
        };
        // setText replaces the whole number, so each case starts from its own value and not from
        // the one before.
        for (Object[] c : cases) {
            ((TextView) card.findViewById(R.id.credit_card_number)).setText((String) c[0]);
            fillCard(card, (String) c[1], (String) c[2], (String) c[3], (String) c[4], "");
            card.onOptionsItemSelected(menuItem(card, R.id.Ready));
            // The assert message names the case by its number, month and year.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], string((Integer) c[5]), ShadowToast.getTextOfLatestToast());
        }
        // No rejected case writes anything to the card preferences.
        assertTrue(prefs("CreditCardPrefs").getAll().isEmpty());
    }

    @Test
    public void cardIsNotReportedSavedWhenItsKeyStoreCannotBeMade() throws Exception {
        MainActivityNavBar main = host.signIn("9001110007");
        // mkdirs must return true here, so the directory is new for this test.
        assertTrue(new File(main.getFilesDir(), "STClientKeyStore").mkdirs());   // a folder where the key store goes
        AddCreditCardActivity card = drawer(main, R.id.nav_credit_card, AddCreditCardActivity.class);
        ((TextView) card.findViewById(R.id.credit_card_number)).setText("4111111111111111");
        fillCard(card, "12", "30", "123", "IVAN PETROV", "");
        card.onOptionsItemSelected(menuItem(card, R.id.Ready));
        // The failed save shows the not-saved message and leaves the card preferences empty.
        assertEquals(string(R.string.Card_data_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("CreditCardPrefs").getAll().isEmpty());
    }

    // ---------------------------------------------------------------- support

    @Test
    public void supportShowsTicketsAChatAndNewTicketTopics() throws Exception {
        SupportActivity support = drawer(host.signIn("9001110005"), R.id.nav_support, SupportActivity.class);
        ListView tickets = support.findViewById(R.id.tickets_list);
        // More than two rows are needed, because rows 0 to 2 are checked below.
        host.waitFor("the tickets", 10000, () -> tickets.getChildCount() > 2);
        assertEquals("Как отменить поездку?|Сегодня|" + string(R.string.processing),
                fields(tickets.getChildAt(0), R.id.title, R.id.datetime, R.id.state));
        assertEquals("2", text(tickets.getChildAt(1), R.id.num_messages));
        assertEquals(string(R.string.solved), text(tickets.getChildAt(2), R.id.state));
        // Only the solved ticket at row 2 is checked for a visible rating view.
        assertEquals(View.VISIBLE, tickets.getChildAt(2).findViewById(R.id.evaluation).getVisibility());

        tickets.performItemClick(tickets.getChildAt(0), 0, 0);
        SupportChatActivity chat = host.waitForScreen(SupportChatActivity.class, 10000);
        host.waitFor("the chat", 10000, () -> AppHost.texts(chat).contains("Все в порядке!"));
        // The first ticket's chat is closed: it shows the closed text, and both the send button
        // and the chat box are hidden.
        assertTrue(AppHost.texts(chat).contains(string(R.string.chat_ticket_closed)));
        assertTrue(AppHost.texts(chat).contains("26.03.2018"));
        assertEquals(View.GONE, chat.findViewById(R.id.button).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.layout_chatbox).getVisibility());
        chat.onBackPressed();

        host.waitForScreen(SupportActivity.class, 10000).findViewById(R.id.new_ticket).performClick();
        SupportNewTicketActivity newTicket = host.waitForScreen(SupportNewTicketActivity.class, 10000);
        // The topic list for a new ticket arrives after the screen opens, so the test waits for
        // one known topic.
        host.waitFor("the topics", 10000, () -> AppHost.texts(newTicket).contains("Способы оплаты"));
    }

    @Test
    public void chatRowsReusedForTheFirstMessageOfADayShowItsDate() {
        // The chat screen is built directly, without signing in, and its adapter already has rows
        // to bind.
        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.chat);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Sent rows 1 and 4, received rows 3 and 2: the first of each shares its day with the row before.
        for (int[] rows : new int[][]{{1, 4}, {3, 2}}) {
            // A holder made for the first row's type is then rebound to the second row, as
            // RecyclerView reuses rows; the date header must go from hidden to shown.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(rows[0]));
            adapter.bindViewHolder(holder, rows[0]);
            assertEquals(View.GONE, holder.itemView.findViewById(R.id.message_date_layout).getVisibility());
            adapter.bindViewHolder(holder, rows[1]);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.message_date_layout).getVisibility());
        }
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T drawer(MainActivityNavBar main, int item, Class<T> screen) {
        // Selects the drawer item as a tap would, then waits for the screen it opens.
        main.onNavigationItemSelected(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(item));
        return host.waitForScreen(screen, 10000);
    }

    /**
     * Header view 0 holds the avatar and the profile button.
     */
    private static View header(MainActivityNavBar main) {
        return main.<NavigationView>findViewById(R.id.nav_view).getHeaderView(0);
    }

    private UserProfileActivity openProfile(MainActivityNavBar main) {
        header(main).findViewById(R.id.user_profile).performClick();
        return host.waitForScreen(UserProfileActivity.class, 10000);
    }

    /** Taps the button and answers the picture request as the camera or the gallery would. */
    private static void answer(Activity screen, int button, String action, Intent result) {
        screen.findViewById(button).performClick();
        // The started request must carry the camera or gallery action before a result is sent back
        // for it.
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** The screen's own options menu, built and prepared as the action bar would. */
    private static MenuItem menuItem(Activity activity, int id) {
        // A PopupMenu supplies an empty Menu to fill; onPrepareOptionsMenu then applies the
        // screen's enabled states, which the Clear check depends on.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static Address address(String street, String house) {
        // Rows show the thoroughfare, then the feature name, joined by a comma, as the asserts
        // expect.
        Address address = new Address(new Locale("ru", "RU"));
        address.setThoroughfare(street);
        address.setFeatureName(house);
        address.setLatitude(59.93);
        address.setLongitude(30.3);
        return address;
    }

    private static OrderHistoryData order(Address from, Address to, String cost, String time) {
        OrderHistoryData order = new OrderHistoryData();
        order.addresses = new ArrayList<>(Arrays.asList(from, to));
        order.carClass = "Эконом";
        order.cost = cost;
        order.orderTime = time;
        // The order time is one day ahead: 24 * 3600 * 1000 = 86400000 ms.
        order.orderTimeMillis = System.currentTimeMillis() + 24 * 3600 * 1000L;
        return order;
    }

    /** Stores the orders as DriverFoundActivity and MainActivityNavBar do: a JSON array of OrderHistoryData.toJson. */
    private static void store(String file, int key, OrderHistoryData... orders) {
        JSONArray array = new JSONArray();
        for (OrderHistoryData order : orders)
            array.put(OrderHistoryData.toJson(order));
        // commit writes synchronously, so the data is stored before the screen that reads it
        // opens.
        prefs(file).edit().putString(string(key), array.toString()).commit();
    }

    private static android.content.SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String fields(Object screen, int... ids) {
        // Takes an activity, whose decor view is searched, or any view; joining with "|" makes
        // empty fields show as adjacent bars.
        View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        StringJoiner joined = new StringJoiner("|");
        for (int id : ids)
            joined.add(text(root, id));
        return joined.toString();
    }

    private static Bitmap bitmap(View image) {
        // The image must hold a BitmapDrawable; any other drawable throws ClassCastException here.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /**
     * The arguments come as name, phone, mail, unlike the name, mail, phone order of the field
     * asserts.
     */
    private static void fill(Activity profile, String name, String phone, String mail) {
        ((TextView) profile.findViewById(R.id.user_name)).setText(name);
        ((TextView) profile.findViewById(R.id.user_phone)).setText(phone);
        ((TextView) profile.findViewById(R.id.user_mail)).setText(mail);
    }

    /**
     * The card number is not set here; callers set or type it first.
     */
    private static void fillCard(Activity card, String month, String year, String cvc, String holder, String name) {
        ((TextView) card.findViewById(R.id.credit_card_month)).setText(month);
        ((TextView) card.findViewById(R.id.credit_card_year)).setText(year);
        ((TextView) card.findViewById(R.id.credit_card_CVC)).setText(cvc);
        ((TextView) card.findViewById(R.id.credit_card_fio)).setText(holder);
        ((TextView) card.findViewById(R.id.credit_card_name)).setText(name);
    }
}
