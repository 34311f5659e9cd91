/*
 * Shows the optional taxi services as a checklist, pre-checks the ones already chosen and returns
 * the new choice to the caller as a comma-separated string of service values. onCreate reads the
 * server's service description from the launching intent and builds a map from option name to
 * parsed services. It takes the earlier choice from saved state or from a JSON user-choice extra.
 * parseUserChoice marks the matching services enabled, then a posted task installs the adapter and
 * stretches the list to fit its rows. The adapter reports checkbox changes through
 * onAdditionalServiceChanged, and Ok or Back return the rebuilt string.
 */
package taxi.step.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.data.ServerOption;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.serverapi.JsonResponseHelper;

public class AdditionalServicesActivity extends AppCompatActivity
        implements IAdditionalServiceChanged{
    private static final String LOG_TAG = "SubmitOrderActivity";
    /**
     * Built in onCreate with one entry per name in JsonResponseHelper.serverOptions; this screen
     * only reads the entry at serverOptions[2].
     */
    private HashMap<String, ServicesList> serverAvailableOptions = null;
    /**
     * Parsed only on a fresh start, when there is no saved instance state.
     */
    private JSONObject currentUserChoice = null;
    private String serverAvailableOptionsStr = null;
    private String currentUserChoiceStr = null;

    /**
     * Comma-separated values of the enabled services, e.g. "2,5"; it is saved across recreation
     * and is the result sent back.
     */
    private String additionalOptionsSelected = null;
    private ListView listAdditionalServices = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_services);

        listAdditionalServices =
                (ListView) findViewById(R.id.lvAdditionalServices);
        Intent intent = getIntent();
        if(intent != null) {
            serverAvailableOptionsStr = intent.getStringExtra(getResources().
                getString(R.string.available_services_extra_name));
            // The map must exist before parseUserChoice runs at the end of onCreate, because that
            // method reads from it.
            serverAvailableOptions = extractServerAvailableOptions(
                    JsonResponseHelper.serverOptions, serverAvailableOptionsStr);

            currentUserChoiceStr = intent.getStringExtra(getResources().
                getString(R.string.current_user_choice_extra_name));
        }

        // After recreation the saved string wins over the intent extra, so changes made before a
        // rotation are kept.
        if(savedInstanceState != null)
        {
            additionalOptionsSelected = savedInstanceState.getString(getResources().
                    getString(R.string.current_user_choice_extra_name));
        }
        else {
            // On a JSONException, including a missing key for getString, additionalOptionsSelected
            // stays null and no service starts checked.
            try {
                currentUserChoice = new JSONObject(currentUserChoiceStr);
                additionalOptionsSelected = currentUserChoice.
                        getString(JsonResponseHelper.userChoiceOptionNames[2]);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "AdditionalServicesActivity: can't create currentUserChoice json object: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Runs on both paths, so the list is always filled even when nothing was selected.
        parseUserChoice(additionalOptionsSelected);
     }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(getResources().getString(
                R.string.current_user_choice_extra_name), additionalOptionsSelected);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Ok: the current selection goes back with RESULT_OK and is not
        // discarded.
        finishWithResult();
    }

    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonCancel: {
                // Cancel returns no intent, so the caller gets no selection string.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            case R.id.buttonOk: {
                finishWithResult();
                break;
            }
        }
    }

    private void finishWithResult() {
        Log.i(LOG_TAG, "AdditionalServicesActivity: finishWithResult: additionalOptionsSelected = " +
        additionalOptionsSelected);
        Intent resultIntent = new Intent();
        // The output uses the same extra key as the input, but the value is now the plain comma
        // string and not the JSON object that came in.
        resultIntent.putExtra(getResources().getString(R.string.current_user_choice_extra_name), additionalOptionsSelected);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    /**
     * For each option name it fills a ServicesList by running
     * JsonResponseHelper.extractServiceTypes on the same string. Three option names give three map
     * entries, and a repeated name would overwrite the earlier entry.
     */
    private HashMap<String, ServicesList> extractServerAvailableOptions(ServerOption[] serverOptionsNames, String availableServices)
    {
        Log.i(LOG_TAG, "AdditionalServicesActivity: extractServerAvailableOptions: availableServices = " +
        availableServices);
        HashMap<String, ServicesList> result = new HashMap<>();
        for(int i = 0, length = serverOptionsNames.length; i < length; ++i) {
            ServicesList servicesList = new ServicesList();
            servicesList.name = serverOptionsNames[i].optionName;
            servicesList.data = JsonResponseHelper.extractServiceTypes(availableServices, serverOptionsNames[i].optionName);
            result.put(serverOptionsNames[i].optionName, servicesList);
        }
        return result;
    }

    /**
     * Splits the selection on commas and enables each service whose value equals one of the pieces
     * exactly, without trimming. For example, "2,5" enables the services whose values are "2" and
     * "5".
     */
    private void parseUserChoice(String additionalOptionsSelected) {
        if(additionalOptionsSelected != null && additionalOptionsSelected.length() > 0) {
            String[] servicesSelectedArr = additionalOptionsSelected.split(",");

            ArrayList<TaxiServiceType> services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName).data;
            for (TaxiServiceType st : services){
                for (String str : servicesSelectedArr) {
                    // compareTo returning 0 means the strings are equal; break stops at the first
                    // match for this service.
                    if (st.value.compareTo(str) == 0){
                        st.enabled = true;
                        break;
                    }
                }
            }
        }
        // The same map, with its enabled flags now set, is what the adapter will display.
        setControlsInActualState(serverAvailableOptions);
    }

    private void setControlsInActualState(final HashMap<String, ServicesList> serverAvailableOptions)
    {
        // Posting to the main looper runs the adapter setup as a later message on the UI thread,
        // after the current call returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The activity is passed twice: once as the Context and once as the
                // IAdditionalServiceChanged listener. The list is the same one whose flags
                // parseUserChoice set.
                listAdditionalServices.setAdapter(new AdditionalServiceAdapter(
                                AdditionalServicesActivity.this,
                                serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName).data,
                        AdditionalServicesActivity.this));
                adjustListViewHeight(listAdditionalServices);
            }
        });
    }

    @Override
    public void onAdditionalServiceChanged(ArrayList<TaxiServiceType> data, boolean isChecked) {
        Log.i(LOG_TAG, "AdditionalServicesActivity: onAdditionalServices");
        additionalOptionsSelected = "";
        for (TaxiServiceType st : data)
        {
            if(st.enabled)
            {
                additionalOptionsSelected += st.value;
                additionalOptionsSelected += ",";
            }
        }
        // Drops the trailing comma, so "2,5," becomes "2,5". With nothing enabled the result is ""
        // rather than null.
        if(additionalOptionsSelected.length() > 0)
            additionalOptionsSelected = additionalOptionsSelected.
                    substring(0, additionalOptionsSelected.length() - 1);
        Log.i(LOG_TAG, "AdditionalServicesActivity: onAdditionalServices: additionalOptionsSelected = " +
        additionalOptionsSelected);
    }

    /**
     * Scales by xdpi / DENSITY_DEFAULT, where DENSITY_DEFAULT is 160; for example, 16 dp on a
     * screen with an xdpi of 320 gives 32 px.
     */
    private int dpToPx(Context context, int dp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp*(displayMetrics.xdpi/ DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Sets the ListView height to the sum of all row heights plus the dividers between them. For
     * example, three 100 px rows with 2 px dividers give 300 + 2 × 2 = 304.
     */
    private void adjustListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;

        int totalHeight = 0;
        Point size = new Point();
        ((Activity)listView.getContext()).
                getWindowManager().getDefaultDisplay().getSize(size);
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // Each row gets at most the screen width minus 16 dp and an unspecified height, so its
            // wrapped text decides its height.
            listItem.measure(View.MeasureSpec.makeMeasureSpec(size.x - dpToPx(listView.getContext(), 16), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight()
                * (adapter.getCount()-1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
