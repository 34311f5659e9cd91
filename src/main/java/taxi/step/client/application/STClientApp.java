/*
 * Sets up process-wide state when the app starts. It turns on crash reporting, clears the
 * per-session preference files, applies the saved UI language, and creates the server
 * communication singleton and the authorization and location managers, which the rest of the app
 * reads through static getters. `instance` must be assigned before `AuthorizationManager` is
 * built, because its constructor calls `getInstance().getAppVersion()`. Activity lifecycle
 * callbacks track the live `InitialActivities`, and creating it registers an SMS receiver.
 * Passwords that receiver reports to `onPasswordReceived` are saved to the login preferences and
 * handed to that activity.
 */
package taxi.step.client.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import taxi.step.client.R;
import taxi.step.client.activities.InitialActivities;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.authorization.AuthorizationManager;
import taxi.step.client.location.LocationManager;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.sms.IPasswordListener;
import taxi.step.client.sms.SMSReceiver;
import taxi.step.client.update.UpdateManager;

/**
 * Crash reports go out as JSON over HTTP PUT with basic authentication, and are also passed on to
 * the Android framework's own crash handling.
 */
@ReportsCrashes(
        formUri = "https://reports.example:5984/acra-stclient/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "REPORT_LOGIN",
        formUriBasicAuthPassword = "REPORT_PASSWORD",
        alsoReportToAndroidFramework = true
)
public class STClientApp extends Application
    implements IPasswordListener
{
    // user experience settings
    public static final String ORDER_HISTORY = "OrderHistory";
    // user log in settings
    private static final String LOGIN_PREFS = "LoginPrefs";
    private static final String UPDATE_PREFS = "UpdatePrefs";
    private static final String LOG_TAG = "STClientApp";

    /**
     * Null until `onCreate` runs, so `getInstance` and anything built on it, such as
     * `AuthorizationManager`'s constructor, need `onCreate` to have started first.
     */
    private static STClientApp instance = null;
    /**
     * Created once in `onCreate` and shared process-wide through the static getters below.
     */
    private static AuthorizationManager authorizationManager = null;
    private static LocationManager locationManager = null;
    private static UpdateManager updateManager = null;
    /**
     * The "LoginPrefs" file, shared with `AuthorizationManager`. It holds the login, the password,
     * the show-on-start flag and the password taken from SMS.
     */
    private SharedPreferences preferences;
    /**
     * Non-null exactly while the receiver is registered. This is what stops a second registration
     * and a second unregistration.
     */
    private BroadcastReceiver smsReceiver = null;
    /**
     * The live `InitialActivities`, set when it is created and cleared when it is destroyed.
     * `onPasswordReceived` only forwards to an activity that still exists.
     */
    private InitialActivities authorizationActivity = null;


    @Override
    public void onCreate() {
        super.onCreate();

        // Initialised right after `super.onCreate` so that failures in the rest of startup are
        // already reported.
        ACRA.init(this);

        // create singleton instance
        instance = this;

        // Runs before anything reads those files, so each process start begins with empty input,
        // map, order and comment state.
        dropActivitiesSharedPrefs();

        // get last user settings from storage
        preferences = getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE);

        // get last saved user language
        SharedPreferences languagePreferences = getSharedPreferences("SETTINGS_PREFS", MODE_PRIVATE);
        // The key name comes from a string resource. An empty string comes back when no language
        // was ever saved.
        String language = languagePreferences.getString(getResources().getString(R.string.language_extra_name), "");
        String appLanguage = getResources().getConfiguration().locale.getLanguage();
        String baseLanguage = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        Log.i(LOG_TAG, "onCreate " + "language = " + language + "; baseLanguage = " + baseLanguage + "; appLanguage = " + appLanguage);
        // set last saved language as local language
        if (language.compareTo(appLanguage) != 0)
        {
            Log.i(LOG_TAG, "onCreate: calling setLocale " + language);
            setLocale(language);
        }
        // Created after the locale is applied and given the application's resources.
        ServerCommunications.createInstance(getApplicationContext().getResources());
        // create authorization manager with last saved data
        authorizationManager = new AuthorizationManager(getApplicationContext().getResources(), preferences);
        locationManager = new LocationManager();
        // monitor app load and unload
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity)
            {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Exact class match, so subclasses of `InitialActivities` are not tracked.
                if (activity.getClass().equals(InitialActivities.class))
                {
                    Log.i(LOG_TAG, "onActivityDestroyed: InitialActivities destroyed");
                    authorizationActivity = null;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle)
            {
                if (activity.getClass().equals(InitialActivities.class))
                {
                    Log.i(LOG_TAG, "onActivityCreated: InitialActivities created");
                    authorizationActivity = (InitialActivities)activity;
                    // Called on every creation of the activity. After the first time it only logs
                    // an error, because the receiver stays registered until `onTerminate`.
                    registerSMSReceiver();
                } else
                if (activity.getClass().equals(MainActivityNavBar.class))
                {
                    Log.i(LOG_TAG, "onActivityCreated: MainActivityNavBar created");
                }
            }
        });
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        Log.i(LOG_TAG, "onTerminate");
        unregisterSMSReceiver();
    }

    /**
     * Required by `IPasswordListener`; it hands out the application context.
     */
    @Override
    public Context getContext()
    {
        return getApplicationContext();
    }

    /**
     * The password is stored before forwarding, so it is kept even when no authorization activity
     * is alive to receive it.
     */
    @Override
    public void onPasswordReceived(String password)
    {
        // store password in preferences and pass it to the authorization activity if it exists
        storePasswordFromSMS(password);
        if (authorizationActivity != null)
            authorizationActivity.setPasswordFromSMS(password);
    }

    /**
     * Returns null if called before `onCreate`.
     */
    public static STClientApp getInstance()
    {
        return instance;
    }

    public static LocationManager getLocationManager() { return locationManager; }

    public static AuthorizationManager getAuthorizationManager() {
        return authorizationManager;
    }

    public static UpdateManager getUpdateManager() {
        return updateManager;
    }

    /**
     * Returns the versionCode as a decimal string, for example 42 gives "42". If the package
     * lookup fails the result is "0". `AuthorizationManager` attaches this to the login data.
     */
    public String getAppVersion()
    {
        int v = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            v = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return Integer.toString(v);
    }

    private void storePasswordFromSMS(String passwordFromSMS)
    {
        Log.i(LOG_TAG, "storePasswordFromSMS: storing password");
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getResources().getString(R.string.password_from_sms_extra_name), passwordFromSMS);
            // `commit` writes synchronously, so the value is on disk before the activity is given
            // it.
            editor.commit();
        }
    }

    /**
     * Listens for the SMS-received broadcast. The highest possible priority makes this receiver
     * one of the first offered the broadcast. `SMSReceiver` gets this object as its
     * `IPasswordListener`.
     */
    private void registerSMSReceiver()
    {
        if (smsReceiver == null)
        {
            Log.i(LOG_TAG, "registering SMS receiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED"); // Для того, чтобы ловить такие интенты
            filter.setPriority(Integer.MAX_VALUE);
            smsReceiver = new SMSReceiver(this);
            registerReceiver(smsReceiver, filter); // Регистрируем наш приёмник
        } else
            Log.e(LOG_TAG, "SMS receiver already registered");
    }

    private void unregisterSMSReceiver()
    {
        if (smsReceiver != null)
        {
            Log.i(LOG_TAG, "unregistering SMS receiver");
            // The field is nulled after unregistering so that a later `registerSMSReceiver` can
            // register again.
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Empties five preference files one after another, each with a synchronous commit. Keys in
     * other files, such as login and profile data, are left alone.
     */
    public void dropActivitiesSharedPrefs()
    {
        Log.i(LOG_TAG, "dropActivitiesSharedPrefs");
        SharedPreferences.Editor editor;
        SharedPreferences userInputPrefs = getSharedPreferences("UserInputPrefs", Context.MODE_PRIVATE);
        editor = userInputPrefs.edit();
        editor.clear();
        editor.commit();

        SharedPreferences mapPrefs = getSharedPreferences("MapPrefs", Context.MODE_PRIVATE);
        editor = mapPrefs.edit();
        editor.clear();
        editor.commit();

        SharedPreferences submitOrderPrefs = getSharedPreferences("prefsSubmitOrder", Context.MODE_PRIVATE);
        editor = submitOrderPrefs.edit();
        editor.clear();
        editor.commit();

        SharedPreferences orderStatePrefs = getSharedPreferences("OrderStatePrefs", Context.MODE_PRIVATE);
        editor = orderStatePrefs.edit();
        editor.clear();
        editor.commit();

        SharedPreferences commentPrefs = getSharedPreferences("CommentPrefs", Context.MODE_PRIVATE);
        editor = commentPrefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Height in pixels from the default display's metrics; `getScreenWidth` below does the same
     * for the width.
     */
    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Multiplies by the system display density and truncates toward zero. For example, 10 dp at
     * density 1.5 gives 15, and 3 dp gives 4.5, which truncates to 4.
     */
    public static int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a language-only locale with no country. It updates the base context's resources and
     * then the application's, so strings loaded through either one use the saved language.
     */
    public void setLocale(String lang)
    {
        Locale myLocale = new Locale(lang);
        Resources res = getBaseContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        res = getResources();
        dm = res.getDisplayMetrics();
        conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
