/*
 * Shows the launch screen. On each resume it brings the app's locale in line with the saved
 * language setting and replays a staged logo animation. It then opens MainActivityNavBar for a
 * result, either when the user taps the graphics or when a timer thread, created once per
 * instance, finishes sleeping. onActivityResult turns the returned code into restartFlag or
 * finishFlag, and the next onResume acts on it by closing this screen or relaunching the app as a
 * fresh task. The tap and timer threads share mainRunning, so whichever gets there first starts
 * the main screen and the other skips it.
 */
package taxi.step.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Locale;

import taxi.step.client.R;

public class SplashScreen extends AppCompatActivity {
    private static final String LOG_TAG = "SplashScreen";

    /**
     * restartFlag and finishFlag are written only in onActivityResult and read by the onResume
     * that follows it; each result sets exactly one of them.
     */
    private boolean restartFlag = false;
    private boolean finishFlag = false;
    /**
     * Request code used by every startActivityForResult call here and checked in onActivityResult.
     */
    private static final int MAIN_ACTIVITY_REQUEST = 1;
    /**
     * Set by whichever thread first starts the main screen and never reset, so later taps and the
     * timer do nothing for this instance.
     */
    boolean mainRunning = false;
    /**
     * Timer thread created by the first onResume and interrupted in onDestroy.
     */
    private Thread myThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the listener, the animations and the timer are all set up
        // in onResume, so they run again each time the screen comes back.
        setContentView(R.layout.activity_splash_screen);

        Animation anim_alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
        Log.i(LOG_TAG, "onCreate");
    }

    @Override
    protected void onResume () {
        super.onResume();
        // The main screen returned a code other than RESULT_RESTART, so this screen closes instead
        // of replaying the splash.
        if (finishFlag) {
            finish();
            return;
        }
        // The flag is cleared before relaunching. NEW_TASK together with CLEAR_TASK empties the
        // current task, so the launch intent starts the app over from its entry activity.
        if (restartFlag) {
            restartFlag = false;
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(i);
            return;
        }

        // The stored language defaults to an empty string when none was saved.
        SharedPreferences languagePreferences = getSharedPreferences("SETTINGS_PREFS", MODE_PRIVATE);
        String language = languagePreferences.getString(getResources().getString(R.string.language_extra_name), "");
        // The saved language is compared with the activity and application configurations; the
        // base context's language is only logged.
        String activityLanguage = getResources().getConfiguration().locale.getLanguage();
        String appLanguage = getApplication().getResources().getConfiguration().locale.getLanguage();
        String baseLanguage = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        Log.i(LOG_TAG, "onResume language = " + language +
                "; baseLanguage = " + baseLanguage +
                "; appLanguage = " + appLanguage +
                "; activityLanguage = " + activityLanguage);

        // setLocale runs unless the saved language equals both the activity and application
        // languages. For example, saved "ru" with activity "en" triggers it; saved "ru" with both
        // already "ru" skips it.
        if (!(language.compareTo(activityLanguage) == 0 && language.compareTo(appLanguage) == 0)) {
            Log.i(LOG_TAG, "onCreate: calling setLocale " + language);
            setLocale(language);
        }

        RelativeLayout rl_all_graphics = (RelativeLayout)findViewById(R.id.all_graphics);
        // A tap on any part of the graphics skips the rest of the animation and timer wait.
        rl_all_graphics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local variable shadows the myThread field, so a tap neither replaces nor
                // interrupts the timer thread.
                Thread myThread = new Thread() {
                    @Override
                    public void run() {
                        // If the timer has already started the main screen, the tap does nothing.
                        if (!mainRunning) {
                            mainRunning = true;
                            Intent intent = new Intent(getApplicationContext(), MainActivityNavBar.class);
                            startActivityForResult(intent, MAIN_ACTIVITY_REQUEST);
                        }
                    }
                };
                myThread.start();
            }
        });

        // Durations are in milliseconds. The total is 4000 + 2000 + 4 × 500 = 8000, and the timer
        // sleeps for exactly that long, so the main screen opens as the last animation ends.
        int step_duration = 4000;
        int taxi_duration = 500;
        int underline_duration = 2000;
        int all_anim_duration = step_duration + underline_duration + 4 * taxi_duration;
        int sleep_duration = all_anim_duration;

        // Scales only along X, from 0 to full width, over the whole 8000 ms, so the progress bar
        // grows for the entire splash.
        Animation anim_splash_progress = new ScaleAnimation(0.0f, 1.0f,
                1.0f, 1.0f);
        anim_splash_progress.setDuration(all_anim_duration);
        LinearLayout ll_progress = (LinearLayout)findViewById(R.id.progress);
        ll_progress.startAnimation(anim_splash_progress);

        // The logo fades in first, starting at once.
        Animation anim_splash_step = new AlphaAnimation(0.0f, 1.0f);
        anim_splash_step.setDuration(step_duration);
        ImageView iv_splash_step = (ImageView)findViewById(R.id.iv_splash_step);
        iv_splash_step.startAnimation(anim_splash_step);

        Animation anim_splash_underline = new ScaleAnimation(0.0f, 1.0f,
                1.0f, 1.0f);
        anim_splash_underline.setDuration(underline_duration);
        // The underline starts growing after the logo fade, at 4000 ms, and ends at 6000 ms.
        anim_splash_underline.setStartOffset(step_duration);
        LinearLayout ll_underline = (LinearLayout)findViewById(R.id.underline);
        ll_underline.startAnimation(anim_splash_underline);

        // The four letters fade in one after another, each offset by one more taxi_duration: they
        // start at 6000, 6500, 7000 and 7500 ms, so the last ends at 8000 ms with the progress
        // bar.
        Animation anim_splash_taxi_t = new AlphaAnimation(0.0f, 1.0f);
        anim_splash_taxi_t.setDuration(taxi_duration);
        anim_splash_taxi_t.setStartOffset(step_duration + underline_duration + taxi_duration * 0);
        ImageView iv_splash_taxi_t = (ImageView)findViewById(R.id.iv_splash_taxi_t);
        iv_splash_taxi_t.startAnimation(anim_splash_taxi_t);

        Animation anim_splash_taxi_a = new AlphaAnimation(0.0f, 1.0f);
        anim_splash_taxi_a.setDuration(taxi_duration);
        anim_splash_taxi_a.setStartOffset(step_duration + underline_duration + taxi_duration * 1);
        ImageView iv_splash_taxi_a = (ImageView)findViewById(R.id.iv_splash_taxi_a);
        iv_splash_taxi_a.startAnimation(anim_splash_taxi_a);

        Animation anim_splash_taxi_x = new AlphaAnimation(0.0f, 1.0f);
        anim_splash_taxi_x.setDuration(taxi_duration);
        anim_splash_taxi_x.setStartOffset(step_duration + underline_duration + taxi_duration * 2);
        ImageView iv_splash_taxi_x = (ImageView)findViewById(R.id.iv_splash_taxi_x);
        iv_splash_taxi_x.startAnimation(anim_splash_taxi_x);

        Animation anim_splash_taxi_i = new AlphaAnimation(0.0f, 1.0f);
        anim_splash_taxi_i.setDuration(taxi_duration);
        anim_splash_taxi_i.setStartOffset(step_duration + underline_duration + taxi_duration * 3);
        ImageView iv_splash_taxi_i = (ImageView)findViewById(R.id.iv_splash_taxi_i);
        iv_splash_taxi_i.startAnimation(anim_splash_taxi_i);

        // An interrupt during the sleep opens the main screen at once, unless it comes from
        // onDestroy.
        if(myThread == null ) {
            // Guarded so that each instance has only one countdown: onResume runs again when the
            // main screen returns, and that must not start a second timer.
            myThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Log.i(LOG_TAG, "myThread run: sleeping " + sleep_duration);
                        sleep(sleep_duration);
                        // isFinishing stops the main screen from starting over a splash that is
                        // already closing.
                        if (!mainRunning && !isFinishing()) {
                            mainRunning = true;
                            Intent intent = new Intent(getApplicationContext(), MainActivityNavBar.class);
                            Log.i(LOG_TAG, "myThread run: starting MainActivityNavBar");
                            startActivityForResult(intent, MAIN_ACTIVITY_REQUEST);
                        }
                    } catch (InterruptedException e) {
                        if (!mainRunning && !isDestroyed()) {
                            mainRunning = true;
                            Intent intent = new Intent(getApplicationContext(), MainActivityNavBar.class);
                            startActivityForResult(intent, MAIN_ACTIVITY_REQUEST);
                        }
                    }
                }
            };
            myThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
        // The interrupt wakes the sleeping timer, and its catch block then sees isDestroyed() and
        // starts nothing.
        if (myThread != null)
            myThread.interrupt();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Android delivers this before the onResume that follows the main screen's return, so the
        // flag set here takes effect there.
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_RESTART asks for a restart. Any other code, including RESULT_OK and
        // RESULT_CANCELED, closes this screen.
        if (requestCode == MAIN_ACTIVITY_REQUEST) {
            if (resultCode == MainActivityNavBar.RESULT_RESTART)
                restartFlag = true;
            else
                finishFlag = true;
        }

    }

    /**
     * Set the locale
     * @param lang - lang
     */
    public void setLocale (String lang) {
        // Sets the JVM default locale, then writes the locale into three Resources objects: the
        // base context's, the application's and this activity's. Doing all three makes the
        // comparison in onResume match the next time.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = getBaseContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        res = getApplication().getResources();
        dm = res.getDisplayMetrics();
        conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        res = getResources();
        dm = res.getDisplayMetrics();
        conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }
}
