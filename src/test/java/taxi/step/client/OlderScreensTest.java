/*
 * Opens each screen in a table through AppHost, one after another, with the intent extras that
 * screen reads, and checks that it reaches the resumed state with its key view shown. Each row
 * pairs an intent built by intent() with a view id and a predicate. The loop waits for the
 * predicate, so a screen that loads from the server passes only after its reply is handled. The
 * host is signed in first, and each screen is finished before the next opens.
 */
package taxi.step.client;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import taxi.step.client.activities.AdditionalServicesActivity;
import taxi.step.client.activities.AuthorizationActivity;
import taxi.step.client.activities.DriverInfoActivity;
import taxi.step.client.activities.EditLocation;
import taxi.step.client.activities.MainActivity;
import taxi.step.client.activities.ProfileActivity;
import taxi.step.client.activities.SetTimeActivity;
import taxi.step.client.activities.SubmitOrderActivity;
import taxi.step.client.activities.SubmitOrderActivityUI;
import taxi.step.client.activities.SupportCloseTicketActivity;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older screens nothing in the live app starts: each opens with the extras its own code reads. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    /**
     * The application context builds the intents and resolves the string resources that name the
     * extra keys.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** An intent for the class with extras given as (string resource of the key, value) pairs. */
    private Intent intent(Class<? extends Activity> cls, Object... extras) {
        Intent intent = new Intent(app, cls);
        // Walks the varargs two at a time: the even entry is an Integer resource id naming the key
        // and the next is its value. An odd-length array throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < extras.length; i += 2) {
            String key = app.getString((Integer) extras[i]);
            // Integer values go in as int extras, such as SetTimeActivity's hours 14 and minutes
            // 35. Any other value is cast to String, so a value of another type throws
            // ClassCastException.
            if (extras[i + 1] instanceof Integer)
                intent.putExtra(key, (int) (Integer) extras[i + 1]);
            else
                intent.putExtra(key, (String) extras[i + 1]);
        }
        return intent;
    }

    /**
     * The predicate holds once any text that AppHost.texts collects from the screen equals the
     * given string.
     */
    private static Predicate<Activity> shows(String text) {
        return a -> AppHost.texts(a).contains(text);
    }

    @Test
    public void eachOlderScreenOpensAndShowsItsViews() throws Exception {
        AppHost host = new AppHost();
        host.signIn("9004445566"); // the submit screens ask the server for the order on open
        String addresses = "[\"Nevsky 1\",\"Sadovaya 5\",\"Moskovsky 10\"]";
        String coordinates = "[[59.935,30.325],[59.925,30.317],[59.851,30.321]]";
        String services = "{\"car_body_types\":[{\"id\":\"11\",\"name\":\"Sedan\"}],"
                + "\"car_classes\":[{\"id\":\"1\",\"name\":\"Economy\"}],"
                + "\"services\":[{\"id\":\"21\",\"name\":\"Pet\"},{\"id\":\"23\",\"name\":\"Smoking driver\"}],"
                + "\"discounts\":[{\"id\":\"31\",\"name\":\"No discount\"}]}";
        // Used where the screen's content needs no check: the row then only asserts that the
        // screen resumes with its key view shown.
        Predicate<Activity> any = a -> true;
        // intent, a key view, what the screen shows once it has read its extras (and its server's answer)
        Object[][] screens = {
                {intent(MainActivity.class), R.id.buttonSubmitOrder, any},
                {intent(EditLocation.class, R.string.address_extra_name, "Nevsky 1"), R.id.editTextAddress, shows("Nevsky 1")},
                {intent(SubmitOrderActivity.class, R.string.addresses_extra_name, addresses,
                        R.string.coordinates_extra_name, coordinates), R.id.textViewSource,
                        shows("Moskovsky 10").and(a -> ((Spinner) a.findViewById(R.id.spCarClass)).getCount() > 0)},
                {intent(SubmitOrderActivityUI.class, R.string.addresses_extra_name, addresses,
                        R.string.coordinates_extra_name, coordinates), R.id.carClassesRadioGroup,
                        (Predicate<Activity>) a -> ((TextView) a.findViewById(R.id.ride_cost)).length() > 0},
                {intent(AuthorizationActivity.class), R.id.authActivityEditTextPhone, shows("900 444-55-66")},
                {intent(DriverInfoActivity.class, R.string.registration_plate_extra_name, "A123BC",
                        R.string.car_color_extra_name, "white", R.string.car_brand_extra_name, "Skoda",
                        R.string.car_model_extra_name, "Octavia", R.string.driver_name_extra_name, "Ivan",
                        R.string.driver_id_extra_name, "77"), R.id.textDriverName, shows("Octavia").and(shows("Ivan"))},
                {intent(ProfileActivity.class, R.string.login_extra_name, "9004445566"), R.id.editTextUserName, any},
                {intent(SetTimeActivity.class, R.string.hours_extra_name, 14, R.string.minutes_extra_name, 35),
                        R.id.hourPicker, (Predicate<Activity>) a -> ((NumberPicker) a.findViewById(R.id.minutePicker)).getValue() == 7},
                {intent(AdditionalServicesActivity.class, R.string.available_services_extra_name, services,
                        R.string.current_user_choice_extra_name, "{\"services_selected\":\"23\"}"),
                        R.id.lvAdditionalServices, shows("Smoking driver")},
                {intent(SupportCloseTicketActivity.class), R.id.close, any},
        };
        // Rows are read by position: 0 is the intent, 1 the key view id, 2 the predicate.
        // SetTimeActivity is expected to show 7 on the minute picker for 35 minutes, the same
        // five-minute steps OrderTest relies on when picker value 11 is sent as :55.
        for (Object[] screen : screens) {
            Activity activity = host.open((Intent) screen[0], -1);
            String name = activity.getClass().getSimpleName();
            @SuppressWarnings("unchecked")
            Predicate<Activity> shown = (Predicate<Activity>) screen[2];
            // The predicate must hold before the state checks run, so a screen still loading fails
            // only once the wait runs out.
            host.waitFor(name + " with its data", 20000, () -> shown.test(activity));
            // The cast assumes each listed screen is a FragmentActivity, and the screen's simple
            // name labels any failing assertion.
            assertEquals(name, Lifecycle.State.RESUMED, ((FragmentActivity) activity).getLifecycle().getCurrentState());
            // isShown needs the view and every ancestor visible and attached, so a key view left
            // hidden fails here.
            assertTrue(name, activity.findViewById((Integer) screen[1]).isShown());
            // Finishing and then pumping closes this screen before the next row's screen is
            // opened.
            activity.finish();
            host.pump();
        }
    }
}
