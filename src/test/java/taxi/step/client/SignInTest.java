/*
 * Checks signing in against StandIn. Each test launches the app through AppHost and taps
 * all_graphics to reach the login pager, then types the phone on its first page and the password
 * on the second. Passwords are taken from the SMS and call lines StandIn reports as sent. Some
 * tests restart StandIn with session options or call the application's onCreate before a second
 * launch, to check what the next start does with the stored login. type sets a field and presses
 * Next, and page finds a pager page by its fragment class.
 */
package taxi.step.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import taxi.step.client.activities.AlertActivity;
import taxi.step.client.activities.AuthorizationFragment;
import taxi.step.client.activities.InitialActivities;
import taxi.step.client.activities.MainActivity;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.PasswordFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Ten digits without a country code; the profile later stores it with a leading 7.
     */
    private static final String PHONE = "9001112233";
    private final AppHost host = new AppHost();

    @Test
    public void signsInWithThePasswordFromTheSmsAndNextTimeWithTheStoredLogin() throws Exception {
        StandIn.start();
        InitialActivities login = openLoginScreen();
        page(login, AuthorizationFragment.class).findViewById(R.id.buttonNext).performClick();
        // Next with an empty phone asks for the number and stays on page 0.
        assertEquals(string(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, login.viewPager.getCurrentItem());

        type(page(login, AuthorizationFragment.class), R.id.authActivityEditTextPhone, PHONE);
        // A typed phone moves the pager to the password page at once.
        assertEquals(1, login.viewPager.getCurrentItem());
        host.waitFor("the SMS toast", 20000, () -> string(R.string.Wait_for_sms_with_password).equals(ShadowToast.getTextOfLatestToast()));
        // The whole SMS text captured from StandIn is delivered to the app as a received SMS, and
        // that alone is enough to reach the main screen.
        AppHost.receiveSms(StandIn.await("SMS to " + PHONE + ": (.*)", 20000));
        MainActivityNavBar main = host.waitForScreen(MainActivityNavBar.class, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("ProfilePrefs", 0);
        // The stored second phone is "7" followed by the ten typed digits.
        assertEquals("7" + PHONE, profile.getString(string(R.string.second_phone_extra_name), null));

        // The next start (a new process: the application's onCreate reads the stored login again).
        main.finish();
        host.pump();
        StandIn.clear();
        RuntimeEnvironment.getApplication().onCreate();
        AppHost next = new AppHost();
        next.launch().findViewById(R.id.all_graphics).performClick();
        next.waitForScreen(MainActivityNavBar.class, 20000);
        // The stored login is used without the login screen: a login request for this phone is
        // sent on this start.
        StandIn.await("^login " + PHONE, 20000);
        StandIn.await("^check_app_version " + PHONE, 20000);   // signed in: the update check runs in the session
        // No screen opened on this second start may be the login screen.
        for (Activity screen : next.opened)
            assertFalse(screen instanceof InitialActivities);
    }

    @Test
    public void typedPasswordSignsInWhileEmptyAndWrongOnesAreRefused() throws Exception {
        StandIn.start();
        InitialActivities login = openLoginScreen();
        type(page(login, AuthorizationFragment.class), R.id.authActivityEditTextPhone, PHONE);
        // The greedy ".*: " keeps only the text after the last ": " in the SMS, whereas the first
        // test passes the whole SMS on.
        String password = StandIn.await("SMS to " + PHONE + ": .*: (.*)", 20000);
        View passwordPage = page(login, PasswordFragment.class);

        passwordPage.findViewById(R.id.buttonNext).performClick();
        assertEquals(string(R.string.enter_password), ShadowToast.getTextOfLatestToast());

        // The password with an extra 0 appended is wrong. AlertActivity shows
        // Wrong_login_or_password, OK returns to the login screen, and the right password then
        // signs in.
        type(passwordPage, R.id.authActivityEditTextPassword, password + "0");
        AlertActivity alert = host.waitForScreen(AlertActivity.class, 20000);
        assertTrue(AppHost.texts(alert).contains(string(R.string.Wrong_login_or_password)));
        alert.findViewById(R.id.buttonOk).performClick();
        host.waitForScreen(InitialActivities.class, 5000);

        type(passwordPage, R.id.authActivityEditTextPassword, password);
        host.waitForScreen(MainActivityNavBar.class, 20000);
    }

    @Test
    public void passwordByCallGoesOnToAnInstantCallWhenThePasswordTimedOut() throws Exception {
        StandIn.start();
        InitialActivities login = openLoginScreen();
        type(page(login, AuthorizationFragment.class), R.id.authActivityEditTextPhone, PHONE);
        String smsPassword = StandIn.await("SMS to " + PHONE + ": .*: (.*)", 20000);
        View passwordPage = page(login, PasswordFragment.class);

        // A live password: the server calls with it.
        passwordPage.findViewById(R.id.buttonGetPasswordByPhone).performClick();
        // Asked while the SMS password is still live, the call carries that same password.
        assertEquals(smsPassword, StandIn.await("CALL to " + PHONE + ": (.*)", 20000));
        host.waitFor("the call toast", 20000, () -> string(R.string.Wait_for_call_with_password).equals(ShadowToast.getTextOfLatestToast()));

        // A fresh server holds no password for the login, as after the minutes it keeps one: PASSWORD_TIMED_OUT.
        StandIn.start("--session-seconds", "600");
        passwordPage.findViewById(R.id.buttonGetPasswordByPhone).performClick();
        String callPassword = StandIn.await("CALL to " + PHONE + ": (.*)", 20000);
        // Both get_password_by_call and get_password_by_sms must have been sent for this phone.
        StandIn.await("^get_password_by_call " + PHONE, 0);
        StandIn.await("^get_password_by_sms " + PHONE, 0);   // the instant call
        type(passwordPage, R.id.authActivityEditTextPassword, callPassword);
        host.waitForScreen(MainActivityNavBar.class, 20000);
    }

    @Test
    public void anExpiredSessionIsOpenedAgainAndTheRequestRepeated() throws Exception {
        host.signIn(PHONE, "--session-seconds", "2");
        StandIn.clear();
        // The next request (the update check 5 s after sign-in, or the cars on the map) comes when
        // the 2 s session is over: it is refused, the app signs in again and repeats it.
        String action = StandIn.await("^(\\w+) -$", 20000);
        StandIn.awaitInOrder(20000, "^" + action + " -$", "^login " + PHONE, "^" + action + " " + PHONE);
    }

    @Test
    public void theSmsPasswordFillsTheShownPageAfterTheScreenTurned() throws Exception {
        StandIn.start();
        InitialActivities login = openLoginScreen();
        type(page(login, AuthorizationFragment.class), R.id.authActivityEditTextPhone, PHONE);
        String sms = StandIn.await("SMS to " + PHONE + ": (.*)", 20000);
        // The screen is recreated between the SMS being sent and being received, so the password
        // must reach the page the recreated screen shows.
        host.recreateTop();
        AppHost.receiveSms(sms);
        host.waitForScreen(MainActivityNavBar.class, 20000);
    }

    @Test
    public void afterLeavingTheAccountTheNextStartAsksForTheLogin() throws Exception {
        host.signIn(PHONE);
        Activity older = host.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        // Leave-account is clicked on a MainActivity opened over the signed-in app.
        shadowOf(older).clickMenuItem(R.id.action_leave_account);
        host.waitForScreen(InitialActivities.class, 20000);

        // The next start (a new process).
        RuntimeEnvironment.getApplication().onCreate();
        AppHost next = new AppHost();
        next.launch().findViewById(R.id.all_graphics).performClick();
        // With the stored login gone, the next start lands on the login screen.
        next.waitForScreen(InitialActivities.class, 20000);
    }

    @Test
    public void aNumberTypedWithItsPlusReachesTheServerAsTyped() throws Exception {
        StandIn.start();
        InitialActivities login = openLoginScreen();
        type(page(login, AuthorizationFragment.class), R.id.authActivityEditTextPhone, "+7 900 111-00-23");
        // The number reaches StandIn as +79001110023: the spaces and dash are dropped, but the +
        // and the 7 are kept. The + is escaped in each pattern.
        String smsPassword = StandIn.await("SMS to \\+79001110023: .*: (.*)", 20000);
        View passwordPage = page(login, PasswordFragment.class);
        passwordPage.findViewById(R.id.buttonGetPasswordByPhone).performClick();
        assertEquals(smsPassword, StandIn.await("CALL to \\+79001110023: (.*)", 20000));

        StandIn.start("--session-seconds", "600");   // no password kept: the instant call
        passwordPage.findViewById(R.id.buttonGetPasswordByPhone).performClick();
        type(passwordPage, R.id.authActivityEditTextPassword, StandIn.await("CALL to \\+79001110023: (.*)", 20000));
        host.waitForScreen(MainActivityNavBar.class, 20000);
        // The later login also carries +79001110023.
        StandIn.await("^login \\+79001110023", 0);
    }

    private InitialActivities openLoginScreen() {
        StandIn.clear();
        // Tapping all_graphics on the launched screen moves on to the login screen.
        host.launch().findViewById(R.id.all_graphics).performClick();
        return host.waitForScreen(InitialActivities.class, 20000);
    }

    private static View page(InitialActivities login, Class<? extends Fragment> cls) {
        // Returns the view of the first fragment of the given class, and fails with an
        // AssertionError naming the class if none matches.
        for (Fragment fragment : login.getSupportFragmentManager().getFragments())
            if (cls.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    /** Types the text into the page's field and taps Next. */
    private static void type(View page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
        page.findViewById(R.id.buttonNext).performClick();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
