/*
 * Lets the user choose English or Russian, previewing the choice at once and saving it only on
 * Done. Selecting a radio button calls setLocale, which writes the locale into the base context,
 * application and activity resources and recreates the screen. The Done item stores the choice in
 * SETTINGS_PREFS and returns RESULT_OK only when it differs from the stored value. The home button
 * re-applies the stored language without recreating and returns RESULT_CANCELED.
 */
package taxi.step.client.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import java.util.Locale;

import taxi.step.client.R;

public class SettingsActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private final static String LOG_TAG = "SettingsActivity";

    /**
     * Name of the private preferences file that holds the chosen language.
     */
    public final static String SETTINGS_PREFS = "SETTINGS_PREFS";

    private RadioGroup radioGroupLanguage = null;

    private SharedPreferences preferences = null;

    /**
     * Language picked on this screen. It is null until a button is checked or a menu item is
     * handled, and a recreated activity starts again from null.
     */
    private String newLanguage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        radioGroupLanguage = findViewById(R.id.language_radio_group);
        preferences = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);

        // Any language other than en is shown as Russian.
        String lang = getResources().getConfiguration().locale.getLanguage();
        switch (lang) {
            case "en":
                radioGroupLanguage.check(R.id.lang_en);
                break;
            default:
                radioGroupLanguage.check(R.id.lang_ru);
                break;
        }

        // The listener is attached after the initial check, so that check does not call setLocale
        // and recreate the activity.
        radioGroupLanguage.setOnCheckedChangeListener(this);
        setTitle(R.string.title_activity_settings);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The stored language, or an empty string when none was saved; in that case any selection
        // counts as a change.
        String oldLang = preferences.getString(getResources().getString(R.string.language_extra_name), "");
        int radioButtonID = radioGroupLanguage.getCheckedRadioButtonId();

        // Read from the checked button each time, since newLanguage is null again after a
        // recreate.
        switch (radioButtonID) {
            case R.id.lang_en:
                newLanguage = "en";
                break;
            case R.id.lang_ru:
                newLanguage = "ru";
                break;
        }

        final int id = item.getItemId();
        switch (id) {
            case R.id.Done:
                if (newLanguage == null || oldLang.compareTo(newLanguage) == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString(getResources().getString(R.string.language_extra_name), newLanguage);
                    // commit writes synchronously, so the value is stored before the result is
                    // delivered.
                    prefsEditor.commit();
                    setResult(RESULT_OK);
                    finish();
                }
                return true;
            case android.R.id.home: // Go back
                // Undoes the preview by re-applying the stored language. No recreate is needed
                // because the activity is finishing.
                if (newLanguage != null && oldLang.compareTo(newLanguage) != 0) {
                    setLocale(oldLang, false);
                }
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        Log.i(LOG_TAG, "onCheckedChanged: i = " + i);
       switch (i) {
           case R.id.lang_en:
               newLanguage = "en";
               break;
           case R.id.lang_ru:
                newLanguage = "ru";
                break;
       }
       // Previews the choice at once by recreating the screen with the new resources.
       setLocale(newLanguage, true);
    }

    /**
     * Applies the given language to the base context, application and activity resources.
     * @param lang language code
     * @param makeRecreate whether the activity is recreated afterwards
     */
    public  void setLocale(String lang, boolean makeRecreate) {
        String localeLang = getResources().getConfiguration().locale.getLanguage();
        String appLang = getApplication().getResources().getConfiguration().locale.getLanguage();

        Log.i(LOG_TAG, "setLocale language = " + lang + "; appLanguage = " + appLang + "; activityLanguage = " + localeLang );

        // Nothing is done when both the activity and the application already use this language.
        if (lang.compareTo(localeLang) == 0 && lang.compareTo(appLang) == 0) {
            Log.i(LOG_TAG, "setLocale: nothing to do");
            return;
        }

        Locale myLocale = new Locale(lang);
        // Also sets the JVM default locale, which default-locale formatting created afterwards
        // uses.
        Locale.setDefault(myLocale);
        // Each of the three Resources objects is updated in turn with the same locale, so code
        // reading any of them sees the new language.
        Resources resourcesBaseContext = getBaseContext().getResources();
        DisplayMetrics dm = resourcesBaseContext.getDisplayMetrics();
        Configuration conf = resourcesBaseContext.getConfiguration();
        conf.locale = myLocale;
        resourcesBaseContext.updateConfiguration(conf, dm);

        Resources resourcesApp = getApplication().getResources();
        dm = resourcesApp.getDisplayMetrics();
        conf = resourcesApp.getConfiguration();
        conf.locale = myLocale;
        resourcesApp.updateConfiguration(conf, dm);

        Resources resourcesActivity = getResources();
        dm = resourcesActivity.getDisplayMetrics();
        conf = resourcesActivity.getConfiguration();
        conf.locale = myLocale;
        resourcesActivity.updateConfiguration(conf, dm);

        // Only the radio-button preview recreates; the back path passes false.
        if (makeRecreate) {
            recreate();
        }
    }
}
