/*
 * Drives the order form, opened by the main screen's Start, through AppHost and checks both what
 * the form shows and what the server records. Each route, class, service, time and comment change
 * must appear in an edit_order request that StandIn captures for this test's phone, and submitting
 * must end in a finish_order and a result code on the form. openForm signs in, fixes the pickup
 * through the main screen's geocoder and opens the form, recreated while the request lock is held
 * when asked. settle waits until the form's worker and progress dialog are idle. Tests call
 * StandIn.clear before an action, so that edited matches only the request that action caused.
 */
package taxi.step.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import taxi.step.client.activities.AddCreditCardActivity;
import taxi.step.client.activities.AdditionalServiceAdapter;
import taxi.step.client.activities.AlertActivity;
import taxi.step.client.activities.ChildrenActivity;
import taxi.step.client.activities.CommentToDriverActivity;
import taxi.step.client.activities.EditAddressNavBar;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.OptionsSpinnerAdapter;
import taxi.step.client.activities.RidesActivity;
import taxi.step.client.activities.SubmitOrderActivity;
import taxi.step.client.activities.SubmitOrderActivityNavBar;
import taxi.step.client.activities.SubmitOrderActivityUI;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestResetOrder;
import taxi.step.client.serverapi.ServerRequestResult;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making an order on SubmitOrderActivityNavBar, opened from the main screen's Start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by openForm. edited and the StandIn.await patterns use it to match only this account's
     * requests, which is why each test signs in with a different number.
     */
    private String phone;
    private MainActivityNavBar main;
    private SubmitOrderActivityNavBar form;

    @Test
    public void ordersATaxiFromTheMainScreen() throws Exception {
        openForm("9009000101");
        // Row 0 is the pickup that openForm made the main screen's geocoder return.
        assertEquals("Невский проспект, 1", rowText(0));
        assertEquals("150", cost());

        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        assertEquals("Московский проспект, 100", edited("destination=(.*?), destination_coords"));
        // Any cost other than the starting 150 counts as the new route's price.
        host.waitFor("the route's cost", 20000, () -> !cost().equals("150"));

        form.findViewById(R.id.car2).performClick();
        assertEquals("2", edited("car_class_selected=(\\d+)"));
        settle();

        // The comment: a preset phrase, then a phrase by voice.
        form.findViewById(R.id.editTextComment).performClick();
        // The cast fails unless the screen that followNext returns after the tap is the comment
        // screen.
        CommentToDriverActivity comment = (CommentToDriverActivity) host.followNext(10000);
        comment.findViewById(R.id.clear_comment).performClick();
        ((ViewGroup) comment.findViewById(R.id.commentsLayout)).getChildAt(0).performClick();
        // Registers a service that answers RecognitionService.SERVICE_INTERFACE, because without
        // one the package manager reports no speech recognizer and the microphone button has
        // nothing to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(new ComponentName("speech", "speech.Service"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(
                new ComponentName("speech", "speech.Service"), new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        comment.findViewById(R.id.fab_mic).performClick();
        // The ready and results callbacks are fired by hand on the recognizer the mic button
        // created, in the order a real recognizer calls them.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        Bundle words = new Bundle();
        words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("подъезд 3")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words);
        comment.onOptionsItemSelected(new RoboMenuItem(R.id.Ready));
        host.waitFor("the comment", 10000, () -> host.top() == form);
        // The preset phrase and the spoken one are joined by a line break.
        assertEquals("Буду ждать у подъезда\nподъезд 3", text(R.id.editTextComment));
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());   // the closed screen let it go

        // Card payment opens the card screen.
        ((Spinner) form.findViewById(R.id.spinnerPayment)).setSelection(1);
        // Selection 1 on the payment spinner is card payment, which starts the card screen; that
        // screen is then closed without adding a card.
        assertTrue(host.followNext(10000) instanceof AddCreditCardActivity);
        host.top().finish();
        host.pump();

        // Cleared so that the comment matched below comes from the submit's own edit_order.
        StandIn.clear();
        form.findViewById(R.id.buttonSubmitOrder).performClick();
        // The regex's doubled backslash means the request carries the line break escaped as a
        // backslash and n, while the field on the form held a real newline.
        assertEquals("Буду ждать у подъезда\\nподъезд 3", edited("comment=(.*)\\}"));
        StandIn.await("finish_order " + phone, 20000);
        host.waitFor("the form to close", 20000, form::isFinishing);
        assertEquals(RESULT_OK, shadowOf(form).getResultCode());
        // Mode 0 is Context.MODE_PRIVATE. After a successful order the history stored under the
        // addresses key holds both ends of the route.
        String history = form.getSharedPreferences("HistoryPrefs", 0).getString(form.getString(R.string.addresses_extra_name), "");
        assertTrue(history, history.contains("Невский проспект") && history.contains("Московский проспект"));
    }

    @Test
    public void eachRouteChangeSendsTheRouteAndShowsTheNewCost() throws Exception {
        openForm("9009000102");
        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        newCost();

        // "+" adds a stop before the destination, set on the map.
        StandIn.clear();
        // The plus button starts the map screen; returnAddress answers it the way a chosen point
        // would.
        form.findViewById(R.id.buttonAddPoint).performClick();
        returnAddress(address("Средний проспект", "20", 59.94, 30.25));
        assertEquals("[\"Средний проспект, 20\"]", edited("stops=(\\[.*?\\])"));
        newCost();
        // The new stop sits at row 1, between the source and the destination, which moves down to
        // row 2.
        assertEquals("Средний проспект, 20", rowText(1));

        // Dragging the stop to the top makes it the source.
        StandIn.clear();
        DragListView list = form.findViewById(R.id.list_view);
        // The private listener is read by reflection so that the drag can be played without touch
        // events. field needs DragListView.class because that is the class declaring the field.
        DragListView.DragListListener dragListener = (DragListView.DragListListener) field(list, DragListView.class, "mDragListListener");
        // Start, move and end in this order is what a real drag delivers; the listener sees the
        // item go from position 1 to position 0.
        dragListener.onItemDragStarted(1);
        list.getAdapter().changeItemPosition(1, 0);
        dragListener.onItemDragEnded(1, 0);
        assertEquals("Средний проспект, 20", edited("source=(.*?), source_coords"));
        // The old source, Невский проспект, becomes the only stop.
        assertEquals("[\"Невский проспект, 1\"]", edited("stops=(\\[.*?\\])"));
        newCost();

        // Removing the stop sends the route without it.
        StandIn.clear();
        row(1).findViewById(R.id.buttonRemoveAddress).performClick();
        assertEquals("[]", edited("stops=(\\[.*?\\])"));
        newCost();
        // Only the source and destination rows are left after the stop is removed.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void classesMinivansAndServicesAreSentAsEdits() throws Exception {
        openForm("9009000103");
        assertFalse(text(R.id.car4).equals(text(R.id.car5)));   // six and eight seats
        // car4 is a body type, not a class, so it goes out as car_body_type_selected, value 13.
        form.findViewById(R.id.car4).performClick();
        assertEquals("13", edited("car_body_type_selected=(\\d+)"));
        settle();
        form.findViewById(R.id.car3).performClick();
        assertEquals("3", edited("car_class_selected=(\\d+)"));
        settle();

        // Expands the options so that the service switches can be clicked.
        form.findViewById(R.id.options_title).performClick();
        String services = "";
        int[] switches = {R.id.animals, R.id.placard, R.id.smoking, R.id.english_driver};
        // Each click adds one id to the selection, and the list sent is cumulative: 21, then
        // 21,22, then 21,22,23 and finally 21,22,23,24 for the four switches in order.
        for (int i = 0; i < switches.length; i++) {
            // Cleared on each pass so that edited sees the request this click caused, not one from
            // an earlier click.
            StandIn.clear();
            form.findViewById(switches[i]).performClick();
            services += (i == 0 ? "" : ",") + (21 + i);
            assertEquals(services, edited("services_selected=([\\d,]*)"));
            settle();
            if (i == 0) assertEquals("450", cost());   // Business 400 + the pet's 50
        }
        assertEquals("700", cost());   // Business 400 + pet 50, name sign 100, smoking 50, English 100
    }

    @Test
    public void childSeatsAreSetShownAndSent() throws Exception {
        openForm("9009000104");
        form.findViewById(R.id.options_title).performClick();
        // The children switch is service 25, and turning it on shows the group holding the seats
        // line.
        form.findViewById(R.id.children).performClick();
        assertEquals("25", edited("services_selected=([\\d,]*)"));
        settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.children_group).getVisibility());

        form.findViewById(R.id.children_number_and_age).performClick();
        // The cast fails unless the tap started the children screen.
        ChildrenActivity children = (ChildrenActivity) host.followNext(10000);
        ListView rows = children.findViewById(R.id.children_list);
        ((EditText) rows.getChildAt(0).findViewById(R.id.count)).setText("2");
        rows.getChildAt(0).findViewById(R.id.add).performClick();
        host.waitFor("the second row", 10000, () -> rows.getChildCount() == 2);
        ((Spinner) rows.getChildAt(1).findViewById(R.id.age)).setSelection(13);   // 3 years
        // Pumping lets the spinner's selection reach the screen before Ready reads the rows.
        host.pump();
        children.onOptionsItemSelected(new RoboMenuItem(R.id.Ready));
        host.waitFor("the form", 10000, () -> host.top() == form);

        // The first row keeps its default age and shows its count of 2 in brackets; the second row
        // shows only its age.
        assertEquals("1 год (2), 3 года", text(R.id.children_number_and_age));
        // Three seats in all, matching two in the first row plus the second row.
        assertEquals("3", edited("seat=(\\d+)"));
        settle();   // the reply's dialog is closed before the next test starts
    }

    @Test
    public void aLaterTimeIsSentShownAndMakesAPreliminaryOrder() throws Exception {
        openForm("9009000105");
        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        settle();

        form.findViewById(R.id.timeTextView).performClick();
        // The time picker is a dialog, so it is found through ShadowDialog and not through
        // host.followNext.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.dayPicker)).setValue(29);
        ((NumberPicker) picker.findViewById(R.id.hourPicker)).setValue(10);
        ((NumberPicker) picker.findViewById(R.id.minutePicker)).setValue(11);
        StandIn.clear();
        picker.findViewById(R.id.date_time_set).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 29);
        // Example: today plus 29 days in dd.MM.yyyy, then 10:55, which is exactly 16 characters,
        // the length the regex captures.
        String expected = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(day.getTime()) + " 10:55";
        assertEquals(expected, edited("date_start=(.{16})"));
        settle();
        assertEquals(expected, text(R.id.timeTextView));

        // Opened again, the minute picker shows :55, not :00.
        form.findViewById(R.id.timeTextView).performClick();
        // Reopening the picker shows minute value 11 again, that is :55 read back into five-minute
        // steps.
        assertEquals(11, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minutePicker)).getValue());
        ShadowDialog.getLatestDialog().dismiss();

        assertEquals("", text(R.id.editTextComment));   // a new order has no comment of its own
        form.findViewById(R.id.buttonSubmitOrder).performClick();
        host.waitFor("the form to close", 20000, form::isFinishing);
        // A time set for later makes the submit place a preliminary order, with its own result
        // code instead of RESULT_OK.
        assertEquals(SubmitOrderActivityNavBar.RESULT_PRELIMINARY_ORDER, shadowOf(form).getResultCode());
    }

    @Test
    public void aServerErrorOnFinishIsShownAndTheOrderCanBeSentAgain() throws Exception {
        openForm("9009000106");
        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        settle();
        // The same account drops its order elsewhere (another phone): the server has no pickup now.
        ServerCommunications.getInstance().doAsyncRequestToServer(new ServerRequestResetOrder() {
            @Override public void onSuccess(ServerRequestResult result) { }
            @Override public void onError(ServerRequestResult result) { }
        });
        // Waits until the server has received this phone's reset before the form submits.
        StandIn.await("reset_order " + phone, 20000);

        form.findViewById(R.id.buttonSubmitOrder).performClick();
        // The failed finish starts AlertActivity with the server error text instead of closing the
        // form.
        Activity alert = host.followNext(20000);
        assertTrue(alert instanceof AlertActivity);
        assertTrue(AppHost.texts(alert).contains(form.getString(R.string.Server_error)));
        alert.finish();
        host.pump();
        // After the alert closes, the form stays open so the order can be sent again.
        assertFalse(form.isFinishing());

        // The route sent again, to a place with no street, the same button now places the order.
        setRowAddress(1, address(null, "Пулково", 59.80, 30.26));
        settle();
        form.findViewById(R.id.buttonSubmitOrder).performClick();
        host.waitFor("the form to close", 20000, form::isFinishing);
        assertEquals(RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void theDrawerOpensTheRidesKeepsTheFormOnExitAndBackDropsTheOrder() throws Exception {
        // Opening with car2 checks that the class picked on the main screen reaches the form's
        // first edit.
        openForm("9009000107", R.id.car2);
        assertEquals("2", edited("car_class_selected=(\\d+)"));   // the class chosen on the main screen
        settle();
        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        settle();
        NavigationView drawer = form.findViewById(R.id.nav_view);

        // Menu items are passed straight to the form's handler instead of opening the drawer.
        form.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_history));
        assertTrue(host.followNext(10000) instanceof RidesActivity);
        host.top().finish();
        host.pump();

        // Exit closes the app; the next start opens the form as it was.
        form.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_exit));
        // A null top means every screen of the app has closed.
        host.waitFor("the app to close", 20000, () -> host.top() == null);
        // The relaunched main screen opens the saved form through all_graphics, and the rows and
        // the checked class are then compared with what was set before Exit.
        host.launch().findViewById(R.id.all_graphics).performClick();
        form = host.waitForScreen(SubmitOrderActivityNavBar.class, 20000);
        settle();
        assertEquals("Невский проспект, 1", rowText(0));
        assertEquals("Московский проспект, 100", rowText(1));
        assertEquals(R.id.car2, ((RadioGroup) form.findViewById(R.id.carClassesRadioGroup)).getCheckedRadioButtonId());

        // Back asks first, then resets the order and leaves.
        StandIn.clear();
        form.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.all_data_will_be_lost), shadowOf(question).getMessage().toString());
        // Confirming the question is what resets the order and returns to the main screen with
        // RESULT_BACK_PRESSED.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor("the main screen", 20000, () -> host.top() instanceof MainActivityNavBar);
        StandIn.await("reset_order " + phone, 20000);
        assertEquals(SubmitOrderActivityNavBar.RESULT_BACK_PRESSED, shadowOf(form).getResultCode());
    }

    @Test
    public void aCommentWithAnAmpersandAndAPlusIsSentAsTyped() throws Exception {
        openForm("9009000136");
        setRowAddress(1, address("Московский проспект", "100", 59.88, 30.318));
        settle();
        ((TextView) form.findViewById(R.id.editTextComment)).setText("Подъезд 2+3 & код 15");
        StandIn.clear();
        form.findViewById(R.id.buttonSubmitOrder).performClick();
        // The captured comment must equal the typed text, so neither character was altered or
        // split on the way.
        assertEquals("Подъезд 2+3 & код 15", edited("comment=(.*)\\}"));
        host.waitFor("the form to close", 20000, form::isFinishing);
    }

    @Test
    public void formsTurnedBeforeTheServersFirstReplyAskForTheOrderAgain() throws Exception {
        // Turned: the form is recreated before any of its first requests are answered, yet it must
        // still load and show the 150 cost.
        openForm("9009000108", R.id.car1, true);
        assertEquals("150", cost());

        // Each older form is turned the same way and must still fill its class spinner or cost
        // once the server replies.
        Activity older = turnedOlderForm(SubmitOrderActivity.class);
        host.waitFor("the classes", 20000, () -> ((Spinner) older.findViewById(R.id.spCarClass)).getCount() > 0);
        older.finish();
        host.pump();
        Activity ui = turnedOlderForm(SubmitOrderActivityUI.class);
        host.waitFor("the cost", 20000, () -> ((TextView) ui.findViewById(R.id.ride_cost)).length() > 0);
        assertFalse(text(ui, R.id.car4).equals(text(ui, R.id.car5)));   // six and eight seats
    }

    @Test
    public void theOlderFormsPutATimeOfDayAlreadyPastOnTomorrowAndWantATime() throws Exception {
        Calendar day = Calendar.getInstance();
        // Example: run at exactly 00:00 the sum is 0 and the test is skipped, since the time
        // picked below would not be in the past today.
        assumeTrue(day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE) > 0);   // 00:00 has passed today
        day.add(Calendar.DATE, 1);
        // Tomorrow's date in dd.MM.yyyy followed by 00:00, the value the older form is expected to
        // move a passed time of day onto.
        String tomorrow = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(day.getTime()) + " 00:00";
        phone = "9009000109";
        host.signIn(phone);

        // Tomorrow 00:00 picked on the time screen is shown and sent as such.
        Activity older = host.open(olderForm(SubmitOrderActivity.class), -1);
        host.waitFor("the classes", 20000, () -> ((Spinner) older.findViewById(R.id.spCarClass)).getCount() > 0);
        // Waits for the edit carrying the form's default time, so that the clear below drops it
        // before a new time is picked.
        edited("date_start=");   // the default time
        StandIn.clear();
        // The older form picks the time on a separate screen, reached through followNext, unlike
        // the navigation-bar form's dialog.
        older.findViewById(R.id.buttonTime).performClick();
        Activity time = host.followNext(10000);
        ((NumberPicker) time.findViewById(R.id.dayPicker)).setValue(1);
        ((NumberPicker) time.findViewById(R.id.hourPicker)).setValue(0);
        ((NumberPicker) time.findViewById(R.id.minutePicker)).setValue(0);
        time.findViewById(R.id.date_time_set).performClick();
        host.pump();
        assertEquals(tomorrow, text(older, R.id.timeTextView));
        assertEquals(tomorrow, edited("date_start=(.{16})"));
        older.finish();
        host.pump();

        // The other form shows the order's time as the server has it.
        Activity ui = host.open(olderForm(SubmitOrderActivityUI.class), -1);
        host.waitFor("the cost", 20000, () -> ((TextView) ui.findViewById(R.id.ride_cost)).length() > 0);
        assertEquals(tomorrow, text(ui, R.id.timeTextView));

        // With the time cleared, the order is not placed.
        ((TextView) ui.findViewById(R.id.timeTextView)).setText("");
        ui.findViewById(R.id.buttonSubmitOrder).performClick();
        // An empty time field keeps the form open instead of submitting.
        assertFalse(ui.isFinishing());
    }

    @Test
    public void recycledOptionRowsShowTheirOwnEntry() {
        // Only on is set to enabled. The disabled entry off relies on the field's default.
        TaxiServiceType on = new TaxiServiceType(), off = new TaxiServiceType();
        on.name = "Седан";
        on.enabled = true;
        off.name = "Универсал";
        ArrayList<TaxiServiceType> options = new ArrayList<>(Arrays.asList(on, off));
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // The drop-down row of an enabled entry reused for a disabled one.
        OptionsSpinnerAdapter spinner = new OptionsSpinnerAdapter(RuntimeEnvironment.getApplication(), options);
        // The drop-down row made for the enabled entry at position 0 is passed back as convertView
        // for position 1. A reused row must not keep the enabled entry's background.
        View row = spinner.getDropDownView(1, spinner.getDropDownView(0, null, parent), parent);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());

        // A checked service's row reused for an unchecked one leaves the first service as it was.
        List<Boolean> changes = new ArrayList<>();
        // The listener records every change the adapter reports, so an empty list means none was
        // reported.
        AdditionalServiceAdapter services = new AdditionalServiceAdapter(RuntimeEnvironment.getApplication(), options, (list, use) -> changes.add(use));
        // Binding the checked service's view to the unchecked entry must neither switch off the
        // first service nor report a change.
        services.getView(1, services.getView(0, null, parent), parent);
        assertTrue(on.enabled);
        assertEquals(0, changes.size());
    }

    // ------------------------------------------------------------------ helpers

    static Address address(String street, String number, double lat, double lng) {
        // Each address is in the Russian locale with a fixed locality. Street and number go into
        // the thoroughfare and feature name.
        Address a = new Address(new Locale("ru", "RU"));
        a.setThoroughfare(street);
        a.setFeatureName(number);
        a.setLocality("Санкт-Петербург");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private void openForm(String phone) throws Exception {
        // Defaults to class car1 and a form that is not turned.
        openForm(phone, R.id.car1);
    }

    private void openForm(String phone, int carClass) throws Exception {
        openForm(phone, carClass, false);
    }

    /**
     * Signs in, puts the pickup point under the main screen's pointer, picks the class and opens the form with Start;
     * turned, the form is recreated before the server has answered any of its requests.
     */
    private void openForm(String phone, int carClass, boolean turned) throws Exception {
        // Stored before signing in so that later request matches use this account.
        this.phone = phone;
        main = host.signIn(phone);
        main.findViewById(carClass).performClick();
        // The private geocoder is read by reflection and its shadow primed, so the reverse lookup
        // after the map click returns Невский проспект, 1.
        shadowOf((Geocoder) field(main, MainActivityNavBar.class, "geocoder"))
                .setFromLocation(Collections.singletonList(address("Невский проспект", "1", 59.936, 30.315)));
        main.onMapClick(new LatLng(59.936, 30.315));
        // Start is pressed only after the pickup text is filled, that is, once the lookup's result
        // is shown.
        host.waitFor("the pickup address", 10000, () -> ((TextView) main.findViewById(R.id.textAddressCloseTo)).length() > 0);
        // When turned, holding the request lock keeps the form's requests from going out while it
        // is opened and recreated. Otherwise a new Object is locked, which holds nothing back.
        synchronized (turned ? requests() : new Object()) {
            main.findViewById(R.id.buttonStart).performClick();
            form = host.waitForScreen(SubmitOrderActivityNavBar.class, 20000);
            if (turned)
                form = (SubmitOrderActivityNavBar) host.recreateTop();
        }
        // The pattern's brace is escaped because StandIn.await treats it as a regex.
        StandIn.await("edit_order " + phone + " \\{date_start=", 20000);   // the last request of the start
        settle();
    }

    /** The lock the app's requests to the server take one at a time: held, no request goes out. */
    private static Object requests() {
        // AppHost.field is given no declaring class here, unlike this class's own field helper.
        return AppHost.field(ServerCommunications.getInstance(), "lock");
    }

    /** An older form of the order (not started by the live app) with a two-address route. */
    private static Intent olderForm(Class<? extends Activity> cls) {
        Context app = RuntimeEnvironment.getApplication();
        // The two route points come with coordinates in the same order as the addresses.
        return new Intent(app, cls)
                .putExtra(app.getString(R.string.addresses_extra_name), "[\"Невский проспект, 1\",\"Московский проспект, 100\"]")
                .putExtra(app.getString(R.string.coordinates_extra_name), "[[59.936,30.315],[59.88,30.318]]");
    }

    /** Opens the older form and turns it before the server has answered it. */
    private Activity turnedOlderForm(Class<? extends Activity> cls) {
        // The lock is held across both the open and the recreate, so the first instance's requests
        // are not answered before the second one exists.
        synchronized (requests()) {
            host.open(olderForm(cls), -1);
            return host.recreateTop();
        }
    }

    /** Taps a route row, and the map screen it opens answers with the address. */
    private void setRowAddress(int position, Address address) throws Exception {
        // Cleared so that the edit matched afterwards is the one this address change causes.
        StandIn.clear();
        row(position).performClick();
        returnAddress(address);
    }

    private void returnAddress(Address address) {
        Activity map = host.followNext(10000);
        // The message names the screen that did open when it is not the map screen.
        assertTrue(String.valueOf(map), map instanceof EditAddressNavBar);
        // The address goes back as a Parcelable extra under the key the form reads, with
        // RESULT_OK, and pumping delivers that result to the form.
        map.setResult(RESULT_OK, new Intent().putExtra(map.getString(R.string.address_extra_name), address));
        map.finish();
        host.pump();
    }

    private View row(int position) {
        RecyclerView rows = ((DragListView) form.findViewById(R.id.list_view)).getRecyclerView();
        // The RecyclerView may not have laid the row out yet, so the wait holds until a holder
        // exists for that adapter position.
        host.waitFor("route row " + position, 10000, () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position) {
        return ((TextView) row(position).findViewById(R.id.text)).getText().toString();
    }

    /** Waits for the cost to change, and for the form to handle the rest of the reply. */
    private void newCost() {
        String before = cost();
        // The cost read before the wait is the baseline; any different text counts as the new
        // cost.
        host.waitFor("a new cost", 20000, () -> !cost().equals(before));
        settle();
    }

    private String text(int id) {
        return text(form, id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String cost() {
        return text(R.id.ride_cost);
    }

    /** The part the regex picks out of the next edit_order the stand-in received from this phone. */
    private String edited(String regex) throws InterruptedException {
        // The lazy wildcard after the escaped brace lets the regex match any field inside this
        // phone's edit_order body.
        return StandIn.await("edit_order " + phone + " \\{.*?" + regex, 20000);
    }

    /** Waits until the form's replies are handled: no spinner, its event worker idle; then runs what they posted. */
    private void settle() {
        // All three must hold together: the progress dialog gone, the worker's queue empty, and
        // its thread either not started or waiting.
        host.waitFor("the form to settle", 20000, () -> {
            try {
                Object worker = field(form, SubmitOrderActivityNavBar.class, "internalEventHandler");
                Thread thread = (Thread) field(worker, AsyncWorker.class, "workerThread");
                return field(form, SubmitOrderActivityNavBar.class, "progressDialog") == null
                        && ((Collection<?>) field(worker, AsyncWorker.class, "queue")).isEmpty()
                        && (thread == null || thread.getState() == Thread.State.WAITING);
            } catch (Exception e) {
                // Reflection failures become an AssertionError, so the waiting lambda needs no
                // checked exception.
                throw new AssertionError(e);
            }
        });
        // Pumping runs on the main looper whatever the worker posted while the wait ran.
        host.pump();
    }

    static Object field(Object object, Class<?> cls, String name) throws Exception {
        // getDeclaredField looks only at cls itself and not its superclasses, so callers pass the
        // class that declares the field, as with AsyncWorker.class for the worker's fields.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
