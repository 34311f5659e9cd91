/*
 * Lets the user pick a moment: a day within the next 30 days, an hour, and a minute in steps of
 * five, returned to the caller as intent extras. Starting values come from the saved-state bundle
 * when one exists, otherwise from the launching intent, and getDayIndex turns that year, month and
 * day into a picker position. Years are kept as calendar year minus 1900 and months zero-based, as
 * Calendar.MONTH gives them. Both onSaveInstanceState and onClick rebuild the fields from the
 * pickers, so the fields hold the latest pick only after one of them runs.
 */
package taxi.step.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import taxi.step.client.R;

public class SetTimeActivity extends AppCompatActivity {
    private final static String LOG_TAG = "SubmitOrderActivity";

    /**
     * Last known selection; -1 marks a value the intent did not supply.
     */
    private boolean nearestTime = false;
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hours = -1;
    private int minutes = -1;

    private NumberPicker dayNumberPicker = null;
    private NumberPicker hoursNumberPicker = null;
    private NumberPicker minutesNumberPicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);
        Calendar calendar = Calendar.getInstance();

        dayNumberPicker = findViewById(R.id.dayPicker);
        // The picker index is the number of days from today, 0 to 29, matching the 30 labels from
        // getDatesFromCalendar.
        dayNumberPicker.setMinValue(0);
        dayNumberPicker.setMaxValue(29);
        dayNumberPicker.setDisplayedValues(getDatesFromCalendar());

        hoursNumberPicker = findViewById(R.id.hourPicker);
        hoursNumberPicker.setMinValue(0);
        hoursNumberPicker.setMaxValue(23);

        minutesNumberPicker = findViewById(R.id.minutePicker);
        // Twelve labels, with index i standing for i*5 minutes: 0 gives "00", 1 gives "05", 11
        // gives "55".
        String[] minutesValues = new String[12];
        for (int i = 0; i < minutesValues.length; i++) {
            String minutes = Integer.toString(i * 5);
            minutesValues[i] = minutes.length() < 2 ? "0" + minutes : minutes;
        }
        // The labels are set before the maximum, so the twelve-item array already covers the 0..11
        // range when that range is applied.
        minutesNumberPicker.setDisplayedValues(minutesValues);
        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setMaxValue(minutesValues.length - 1);

        // A saved bundle wins over the intent; the intent is read only on a fresh start.
        if (!extractStateFromBundle(savedInstanceState)) {
            Intent intent = getIntent();

            if (intent != null) {
                year = intent.getIntExtra(getResources().getString(R.string.year_extra_name), -1);
                month = intent.getIntExtra(getResources().getString(R.string.month_extra_name), -1);
                day = intent.getIntExtra(getResources().getString(R.string.day_extra_name), -1);
                hours = intent.getIntExtra(getResources().getString(R.string.hours_extra_name), -1);
                minutes = intent.getIntExtra(getResources().getString(R.string.minutes_extra_name), -1);

                Log.i(LOG_TAG, "SetTimeActivity: onCreate got from intent year = " + year + "; month = " + month + "; day = " + day + "; hours = " + hours + "; minutes = " + minutes);
            }
        }

        // getDayIndex falls back to 0, today, when the date is outside the 30-day window or was
        // never supplied.
        dayNumberPicker.setValue(getDayIndex(year, month, day));
        hoursNumberPicker.setValue(hours);
        // Minutes become a picker index by integer division: 37 gives 7, shown as "35". A missing
        // value of -1 gives 0, and anything from 60 up gives an index above 11, which is reset to
        // 0.
        int minutesIndex = minutes / 5;
        if (minutesIndex > minutesNumberPicker.getMaxValue()) {
            minutesIndex = 0;
        }
        minutesNumberPicker.setValue(minutesIndex);
    }

    @Override
    public void onBackPressed() {
        // Back ends with RESULT_CANCELED and no extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is taken from the pickers, not the fields. The day offset becomes a real date by
        // adding it to today.
        nearestTime = false;
        int dayNumber = dayNumberPicker.getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dayNumber);

        year = calendar.get(Calendar.YEAR) - 1900;
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);

        hours = hoursNumberPicker.getValue();
        // Saved as real minutes (index times five) so the division in onCreate recovers the index:
        // index 3 is saved as 15 and restored as 3.
        minutes = minutesNumberPicker.getValue() * 5;

        outState.putBoolean(getResources().getString(R.string.nearest_time_extra_name), nearestTime);
        outState.putInt(getResources().getString(R.string.year_extra_name), year);
        outState.putInt(getResources().getString(R.string.month_extra_name), month);
        outState.putInt(getResources().getString(R.string.day_extra_name), day);
        outState.putInt(getResources().getString(R.string.hours_extra_name), hours);
        outState.putInt(getResources().getString(R.string.minutes_extra_name), minutes);
    }


    public void onClick(View view) {
        if (view.getId() == R.id.date_time_set) {
            // checkDate accepts every input, so each press of this button returns a result.
            if (checkDate(day, hours, minutes)) {
                Intent intent = new Intent();

                nearestTime = false;
                int dayNumber = dayNumberPicker.getValue();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, dayNumber);

                year = calendar.get(Calendar.YEAR) - 1900;
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DATE);

                hours = hoursNumberPicker.getValue();
                // Unlike onSaveInstanceState, the field here holds the picker index. It is
                // multiplied by five only for the log and the extra, so index 9 is sent as 45
                // minutes.
                minutes = minutesNumberPicker.getValue();

                Log.i(LOG_TAG, "SetTimeActivity: year = " + year + ";month = " + month + "; day = " + day + "; hours = " + hours + "; minutes = " + minutes * 5);

                intent.putExtra(getResources().getString(R.string.nearest_time_extra_name), nearestTime);
                intent.putExtra(getResources().getString(R.string.year_extra_name), year);
                intent.putExtra(getResources().getString(R.string.month_extra_name), month);
                intent.putExtra(getResources().getString(R.string.day_extra_name), day);
                intent.putExtra(getResources().getString(R.string.hours_extra_name), hours);
                intent.putExtra(getResources().getString(R.string.minutes_extra_name), minutes * 5);

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Returns false only for a null bundle. A bundle without these keys still returns true and
     * yields zeros and false.
     */
    private boolean extractStateFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return false;

        nearestTime = savedInstanceState.getBoolean(getResources().getString(R.string.nearest_time_extra_name));
        year = savedInstanceState.getInt(getResources().getString(R.string.year_extra_name));
        month = savedInstanceState.getInt(getResources().getString(R.string.month_extra_name));
        day = savedInstanceState.getInt(getResources().getString(R.string.day_extra_name));
        hours = savedInstanceState.getInt(getResources().getString(R.string.hours_extra_name));
        minutes = savedInstanceState.getInt(getResources().getString(R.string.minutes_extra_name));

        Log.i(LOG_TAG, "SetTimeActivity: extractStateFromBundle day = " + day + "; hours = " + hours + "; minutes = " + minutes);

        return true;
    }

    private boolean checkDate(int day, int hours, int minutes) {
        // Every date is accepted
        return true;
    }

    /**
     * Builds 30 labels where entry i is i days from now: the today and tomorrow strings, then
     * dates formatted as weekday, day and month in the default locale. The calendar is advanced
     * after every entry, including the two fixed labels, to keep the offsets aligned.
     */
    private String[] getDatesFromCalendar() {
        List<String> days =  new ArrayList<String>();
        DateFormat format = new SimpleDateFormat("EEE, d MMM");

        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            if (i == 0) {
                days.add(getResources().getString(R.string.today));
            } else if (i == 1) {
                days.add(getResources().getString(R.string.tomorrow));
            } else {
                days.add(format.format(calendar.getTime()));
            }
            calendar.add(Calendar.DATE, 1);
        }
        // The array passed in is one element short, so toArray allocates a new one of the list's
        // full size, 30 entries.
        return days.toArray(new String[days.size() - 1]);
    }

    /**
     * Walks from today through today plus 29, comparing with the same minus-1900 year and
     * zero-based month as the stored fields, and returns the first matching offset or 0.
     */
    private int getDayIndex(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();

        for (int i = 0; i < 30; i++) {
            Log.i(LOG_TAG, "getDayIndex: comparing with " + (calendar.get(Calendar.YEAR) - 1900) + " "  + calendar.get(Calendar.MONTH) + " "  + calendar.get(Calendar.DATE));
            if (year == calendar.get(Calendar.YEAR) - 1900 && month == calendar.get(Calendar.MONTH) && day == calendar.get(Calendar.DATE)) {
                Log.i(LOG_TAG, "getDayIndex: returning " + i);
                return i;
            }
            calendar.add(Calendar.DATE, 1);
        }
        Log.i(LOG_TAG, "getDayIndex: not found, returning 0");

        return 0;
    }
}
