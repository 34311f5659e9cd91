/*
 * Shows a taxi order for review, lets the user change its options, and submits it. onCreate reads
 * the route from the launching intent and splits it into source, stops, destination and a
 * coordinate route. It then either restores options from the saved state or asks the server to
 * resume the order and apply the addresses. Each server reply updates the cost, the merged user
 * choice in currentUserChoice, orderTime and the controls. Reply handlers reach the views only
 * through Handlers posted to the main looper. The progress dialog shown before a request chain is
 * hidden by whichever callback ends that chain.
 */
package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.data.OrderTime;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.serverapi.IRequestResultProcessor;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestEditOrder;
import taxi.step.client.serverapi.ServerRequestFinishOrder;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.serverapi.ServerRequestResumeOrder;

public class SubmitOrderActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SubmitOrderActivity";

    /**
     * Order matters: onCreate fills addressesAndCoords by index 0 to 6, and
     * createAddressesServiceList walks this array to send one entry per field, with the field name
     * as the entry's type.
     */
    private static final String addressesAndCoordsFields[] = {"source", "source_coords", "destination",
        "destination_coords", "stops", "stops_coords", "route"};
    /**
     * Coordinates in travel order: the source, then each stop, then the destination. It is sent to
     * the server as the "route" field.
     */
    private JSONArray route;


    // values are JSONs describing variables which can take more than one value
    private HashMap<String, ServicesList> serverAvailableOptions = null;
    // map of all addresses and coordinates fields used in app
    private HashMap<String, String> addressesAndCoords = null;

    /**
     * Raw text of the last resume reply. It is saved in the Bundle and passed to
     * AdditionalServicesActivity. Null or empty means no options have arrived yet.
     */
    private String serverAvailableOptionsStr = null;

    private String sourceAddress = null;
    private String destinationAddress = null;
    /**
     * JSON array text of the intermediate addresses, for example ["B"] for a trip A to B to C, and
     * [] for a trip with no stops.
     */
    private String stops = null;

    private JSONArray sourceCoordinates = null;
    private JSONArray destinationCoordinates = null;
    private JSONArray stopsCoordinates = null;

    // JSON describing options one user chose
    private JSONObject currentUserChoice = null;

    private LinearLayout llForStopsAndText = null;
    private LinearLayout llForStops = null;
    private TextView textViewStops = null;
    private LinearLayout llSelectedAdditionalServices = null;

    private TextView sourceTextView = null;
    private TextView destinationTextView = null;
    private EditText commentEditText = null;
    private TextView timeTextView = null;
    private Spinner spCarBodyType = null;
    private Spinner spCarClass = null;
    private Spinner spDiscount = null;

    private Object progressDialogLock = new Object();
    private ProgressDialog progressDialog = null;

    /**
     * Kept as text from the server. setCost shows it only when it starts with neither "-" nor
     * "null", so the "-1" here shows an empty subtitle.
     */
    private String cost = "-1";

    /**
     * initOrder and getStartDateString treat -1 in hours or minutes as "no time chosen".
     */
    private OrderTime orderTime = new OrderTime();

    // variables for interactions with other activities
    private static final int SET_ADDITIONAL_SERVICES_REQUEST = 0;
    /**
     * Request codes checked in onActivityResult to tell which child activity replied.
     */
    private static final int SET_TIME_REQUEST = 1;

    /**
     * Result codes for the activity that started this one. onClick sets the two drop codes from
     * the change-address buttons.
     */
    public static final int RESULT_DROP_SOURCE = 1;
    public static final int RESULT_DROP_DESTINATION = 2;
    public static final int RESULT_BACK_PRESSED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG,"onCreate");

        setContentView(R.layout.activity_submit_order);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        llForStopsAndText = (LinearLayout) findViewById(R.id.layoutForStopsAndText);

        llForStops = (LinearLayout) findViewById(R.id.layoutForStops);
        textViewStops = (TextView) findViewById(R.id.textViewStoppingPoints);

        llSelectedAdditionalServices = (LinearLayout) findViewById(R.id.llSelectedAdditionalServices);
        spCarBodyType = (Spinner) findViewById(R.id.spCarBodyType);
        spCarClass = (Spinner) findViewById(R.id.spCarClass);
        spDiscount = (Spinner) findViewById(R.id.spDiscount);
        commentEditText = (EditText) findViewById(R.id.editTextComment);
        sourceTextView = (TextView) findViewById(R.id.textViewSource);
        destinationTextView = (TextView ) findViewById(R.id.textViewDestination);
        timeTextView = (TextView) findViewById(R.id.timeTextView);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are JSON arrays in travel order. Element 0 is the source, the last
            // element is the destination, and anything between is a stop. For ["A","B","C"] the
            // source is A, the destination is C and stops is ["B"]. With a single element, source
            // and destination are the same address and there are no stops.
            String addresses = intent.getStringExtra(getResources().getString(R.string.addresses_extra_name));
            String coordinates = intent.getStringExtra(getResources().getString(R.string.coordinates_extra_name));

            JSONArray stopsJson = new JSONArray();

            try {
                JSONArray addressesArray = new JSONArray(addresses);

                sourceAddress = addressesArray.getString(0);
                destinationAddress = addressesArray.getString(addressesArray.length() - 1);

                for (int i = 1; i < addressesArray.length() - 1; i++) {
                    String addr = addressesArray.getString(i);
                    stopsJson.put(addr);
                }

                stops = stopsJson.toString();

                Log.i(LOG_TAG, "onCreate: stopsJson" + stopsJson.toString());

                // Each element is itself a JSON array of coordinates, at the same index as its
                // address.
                JSONArray coordinatesArray = new JSONArray(coordinates);
                Log.i(LOG_TAG, "onCreate: coordinatesArray = " + coordinatesArray.toString());


                sourceCoordinates = coordinatesArray.getJSONArray(0);
                destinationCoordinates = coordinatesArray.getJSONArray(coordinatesArray.length()-1);

                // generate and add route JSON for server
                route = new JSONArray();
                // The route is built alongside the stop coordinates so that it keeps travel order:
                // source first, then the stops as the loop adds them, then the destination after
                // the loop.
                route.put(sourceCoordinates);

                stopsCoordinates = new JSONArray();
                for (int i = 1; i < coordinatesArray.length() - 1; i++) {
                    JSONArray addr = coordinatesArray.getJSONArray(i);
                    stopsCoordinates.put(addr);
                    route.put(addr);
                }

                Log.i(LOG_TAG, "onCreate: stopsCoordinates" + stopsCoordinates.toString());

                route.put(destinationCoordinates);

                // add stops to additional info window
                if (stopsJson.length() > 0) {
                    llForStopsAndText.setVisibility(View.VISIBLE);

                    for (int i = 0; i < stopsJson.length(); i++) {
                        TextView textView = new TextView(this);
                        textView.setText(stopsJson.getString(i));

                        llForStops.addView(textView);
                    }
                }

                // add empty row
                TextView textView = new TextView(this);
                llForStops.addView(textView);


            } catch (JSONException e) {
                Log.e(LOG_TAG, "onCreate: error while creating JSON: " + e.getMessage());
                e.printStackTrace();
            }

            // Addresses are stored as plain text. Coordinates, stops and route are stored as JSON
            // text, because every value goes to the server as a string.
            addressesAndCoords = new HashMap<String, String>();

            addressesAndCoords.put(addressesAndCoordsFields[0], sourceAddress);
            addressesAndCoords.put(addressesAndCoordsFields[1], sourceCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[2], destinationAddress);
            addressesAndCoords.put(addressesAndCoordsFields[3], destinationCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[4], stops);
            addressesAndCoords.put(addressesAndCoordsFields[5], stopsCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[6], route.toString());

            sourceTextView.setText(sourceAddress);
            destinationTextView.setText(destinationAddress);
        }

        // -1 reaches OptionChangeListener when nothing was restored. Since no spinner position
        // equals -1, the first real change is always sent.
        int selectedCarBodyType = -1;
        int selectedCarClass = -1;
        int selectedDiscount = -1;

        // restore from savedInstanceState or get from the server if it is first initialization
        if (savedInstanceState != null) {
            // Only options, cost and choice come from the Bundle. Addresses are rebuilt from the
            // intent above, not from the address keys that onSaveInstanceState writes.
            serverAvailableOptionsStr = savedInstanceState.getString(getResources().
                    getString(R.string.available_services_extra_name), "");
            serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);

            cost = savedInstanceState.getString(getResources().
                    getString(R.string.cost_extra_name), "-1");

            String currentUserChoiceStr = savedInstanceState.getString(getResources().
                    getString(R.string.current_user_choice_extra_name), "");

            // If no choice was saved, the default "" makes the JSONObject constructor throw. The
            // three positions then stay -1 and currentUserChoice stays null.
            try {
                currentUserChoice = new JSONObject(currentUserChoiceStr);

                // Indexes 0, 1 and 3 are car body, car class and discount. Index 2 is the
                // additional services, which have no spinner and are handled in onActivityResult.
                selectedCarBodyType = currentUserChoice.getInt(JsonResponseHelper.userChoiceOptionNames[0]);
                selectedCarClass = currentUserChoice.getInt(JsonResponseHelper.userChoiceOptionNames[1]);
                selectedDiscount = currentUserChoice.getInt(JsonResponseHelper.userChoiceOptionNames[3]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, false);

            // setControlsInActualState only posts its work to the main looper, so it runs after
            // onCreate returns. setAdapters runs now, so the spinners already have adapters when
            // the selections are applied.
            setControlsInActualState(serverAvailableOptions);
            setAdapters(serverAvailableOptions);
            // Turned before the server's first reply: no options were saved, so they are asked for.
            if (serverAvailableOptionsStr.isEmpty()) {
                initOrder(createAddressesServiceList());
            }
        }
        else {
            Log.i(LOG_TAG, "onCreate: savedInstanceState is null, calling initOrder");
            initOrder(createAddressesServiceList());
        }

        // Each listener starts at the restored position, so re-selecting that same position does
        // not send an edit.
        spCarBodyType.setOnItemSelectedListener(new OptionChangeListener("Car body", selectedCarBodyType));
        spCarClass.setOnItemSelectedListener(new OptionChangeListener("Car class", selectedCarClass));
        spDiscount.setOnItemSelectedListener(new OptionChangeListener("Discount", selectedDiscount));

        // Shows the restored cost, or clears the subtitle for the default "-1".
        setCost(cost);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any dialog while the activity stops. Later callbacks that call
        // hideProgressDialog then find it null and only clear the field.
        hideProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.i(LOG_TAG, "onSaveInstanceState");

        // An empty options string is not saved, and restoring then asks the server again.
        if ((serverAvailableOptionsStr != null) && (!serverAvailableOptionsStr.isEmpty())) {
            outState.putString(getResources().getString(R.string.available_services_extra_name),
                    serverAvailableOptionsStr);
        }

        if (currentUserChoice != null) {
            Log.i(LOG_TAG, "onSaveInstanceState: currentUserChoice: " + currentUserChoice);

            outState.putString(getResources().getString(R.string.current_user_choice_extra_name),
                    currentUserChoice.toString());
        }

        outState.putString(getResources().getString(R.string.source_address_extra_name), sourceAddress);
        outState.putString(getResources().getString(R.string.destination_address_extra_name), destinationAddress);
        outState.putString(getResources().getString(R.string.stops_extra_name), stops);
        outState.putString(getResources().getString(R.string.cost_extra_name), cost);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSubmitOrder:
                // finishOrder only starts the requests. The activity closes with RESULT_OK right
                // away, without waiting for the server's reply.
                finishOrder();

                setResult(RESULT_OK);
                finish();
                break;

            case R.id.buttonTime:
                startSetTimeDialog();

                break;

            case R.id.buttonSelectAdditionalServices:
                startAdditionalServicesDialog();

                break;
            case R.id.buttonChangeSource:
                setResult(RESULT_DROP_SOURCE);
                finish();
                break;

            case R.id.buttonChangeDestination:
                setResult(RESULT_DROP_DESTINATION);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(LOG_TAG, "onActivityResult requestCode = " + requestCode +
            "; resultCode = " + resultCode);

        if (requestCode == SET_ADDITIONAL_SERVICES_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The child returns the whole additional-services selection as one string. It is
                // sent as a single service whose type is userChoiceOptionNames[2].
                String additionalOptionsSelected = data.getStringExtra(getResources().getString(R.string.current_user_choice_extra_name));

                TaxiServiceType type = new TaxiServiceType();
                type.type = JsonResponseHelper.userChoiceOptionNames[2];
                type.value = additionalOptionsSelected;

                editOrder(type);
            }
        }
        else if (requestCode == SET_TIME_REQUEST) {
            Log.i(LOG_TAG, "setTime Activity finished with resultCode = " + resultCode);

            if (resultCode == RESULT_OK) {
                // -1 is used if an extra is missing. getStartDateString then shows "not set",
                // while createTimeServiceType still builds an edit from those values.
                orderTime.hours = data.getIntExtra(getResources().getString(R.string.hours_extra_name), -1);
                orderTime.minutes = data.getIntExtra(getResources().getString(R.string.minutes_extra_name), -1);

                timeTextView.setText(getStartDateString(orderTime.hours, orderTime.minutes, false));

                editOrder(createTimeServiceType(orderTime.hours, orderTime.minutes));
            }

        }
    }

    private void startSetTimeDialog() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SetTimeActivity.class);
        startActivityForResult(intent, SET_TIME_REQUEST);
    }

    private void startAdditionalServicesDialog() {
        // Does nothing until both the options and the current choice exist, that is, after the
        // first resume reply or a restore that had them.
        if (serverAvailableOptionsStr != null && currentUserChoice != null) {
            Intent intent = new Intent();
            intent.putExtra(getResources().getString(R.string.available_services_extra_name), serverAvailableOptionsStr);
            intent.putExtra(getResources().getString(R.string.current_user_choice_extra_name), currentUserChoice.toString());
            intent.setClass(getApplicationContext(), AdditionalServicesActivity.class);
            startActivityForResult(intent, SET_ADDITIONAL_SERVICES_REQUEST);
        }
    }

    /**
     * Builds a chain of requests: resume the order, then edit it with the addresses, and possibly
     * set a default start time. One progress dialog covers the whole chain. The resume request
     * reports doNext() true only after it succeeds, and it leaves the dialog up for the edits that
     * follow.
     */
    private void initOrder(ServicesList servicesList) {
        ArrayList<IServerRequest> resumeAndEdit = new ArrayList<IServerRequest>();
        resumeAndEdit.add(createResumeOrderRequest(false));

        // If the user already chose a time, the address edit is the last step, and its success
        // hides the dialog.
        if (orderTime.hours != -1 && orderTime.minutes != -1) {
            resumeAndEdit.add(createEditOrderRequest(servicesList, true, null));
        }
        else {
            // Decides the address edit's doNext(). It returns true only while no time has been
            // set, so the default-time edit follows. When it returns false, that edit's onSuccess
            // hides the dialog itself.
            IRequestResultProcessor requestResultProcessor = new IRequestResultProcessor() {
                @Override
                public boolean processResult(ServerRequestResult result) {
                    return (orderTime.hours == -1 || orderTime.minutes == -1);
                }
            };

            resumeAndEdit.add(createEditOrderRequest(servicesList, false, requestResultProcessor));

            // generate default time: now plus 20 minutes, rounded up to the next 5 minutes
            final long twentyMinutes = 20 * 60 * 1000;
            final long fiveMinutes = 5 * 60 * 1000;

            long currentTime = Calendar.getInstance().getTimeInMillis();
            currentTime += twentyMinutes;
            long remainder = currentTime % fiveMinutes;
            currentTime += fiveMinutes - remainder;

            // Date.getHours and getMinutes read the rounded instant in the device's local time
            // zone.
            Date date = new Date(currentTime);
            ServicesList timeList = new ServicesList();
            timeList.data.add(createTimeServiceType(date.getHours(), date.getMinutes()));

            // The last request in the chain passes true, so its success hides the dialog.
            resumeAndEdit.add(createEditOrderRequest(timeList, true, null));

        }

        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(resumeAndEdit);
    }

    /**
     * Single edits show no progress dialog. On success the edit still calls hideProgressDialog,
     * which does nothing when no dialog is open.
     */
    private void editOrder(ServicesList changedServices) {
        ServerCommunications.getInstance().doAsyncRequestToServer(createEditOrderRequest(changedServices, true, null));
    }

    /**
     * Wraps one changed option in a ServicesList so that it goes through the same edit request as
     * a batch.
     */
    private void editOrder(TaxiServiceType changedService) {
        Log.i(LOG_TAG, "editOrder changedService: name = " + changedService.name + "; value = " + changedService.value +
            "; type = " + changedService.type);

        ServicesList servicesList = new ServicesList();
        servicesList.data.add(changedService);

        ServerCommunications.getInstance().doAsyncRequestToServer(createEditOrderRequest(servicesList, true, null));
    }

    private void finishOrder() {
        String commentStr = commentEditText.getText().toString();

        ArrayList<IServerRequest> finish = new ArrayList<IServerRequest>();

        // A comment edit is sent only for non-empty text. It passes false so that the dialog stays
        // up until the finish request that follows replies.
        if (commentStr.length() > 0) {
            ServicesList servicesList = new ServicesList();

            TaxiServiceType comment = new TaxiServiceType();
            comment.type = "comment";
            comment.value = commentStr;

            servicesList.data.add(comment);

            finish.add(createEditOrderRequest(servicesList, false, null));
        }

        finish.add(createFinishOrderRequest(true));

        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(finish);
    }

    /**
     * Called from reply handlers and from onCreate, so the view work is posted to the main looper.
     * For each spinner it selects the first entry the server marks enabled. Because setAdapters
     * builds each spinner from the same list, the list index is the spinner position. For example,
     * [sedan off, wagon on] selects position 1. If no entry is enabled, the selection is left
     * unchanged.
     */
    private void setControlsInActualState(final HashMap<String, ServicesList> serverAvailableOptions) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (serverAvailableOptions == null) {
                    Log.e(LOG_TAG, "setControlsInActualState: serverAvailableOptions is null, returning");
                    return;
                }

                ArrayList<TaxiServiceType> services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[0].optionName).data;

                int counter = 0;
                for (TaxiServiceType serviceType : services) {
                    if (serviceType.enabled) {
                        Log.i(LOG_TAG, "setControlsInActualState: new selection in CarBody Type: counter = " + counter);
                        SubmitOrderActivity.this.spCarBodyType.setSelection(counter);

                        break;
                    }

                    ++counter;
                }

                counter = 0;
                services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName).data;
                for (TaxiServiceType serviceType : services) {
                    if (serviceType.enabled) {
                        SubmitOrderActivity.this.spCarClass.setSelection(counter);

                        break;
                    }

                    ++counter;
                }

                counter = 0;
                // The additional-services block is rebuilt from scratch on each call, so stale
                // names from an earlier reply do not remain.
                SubmitOrderActivity.this.llSelectedAdditionalServices.removeAllViews();

                services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName).data;
                for (TaxiServiceType serviceType : services) {
                    if (serviceType.enabled) {
                        // add to selected services table
                        TextView textAdditionalService = new TextView(SubmitOrderActivity.this);
                        textAdditionalService.setText(serviceType.name);
                        textAdditionalService.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        SubmitOrderActivity.this.llSelectedAdditionalServices.addView(textAdditionalService);

                        // Here counter counts enabled services, not list positions, so zero means
                        // nothing was chosen.
                        ++counter;
                    }
                }

                // if user didn't order additional services then add NO
                if (counter == 0) {
                    TextView textAdditionalService = new TextView(SubmitOrderActivity.this);
                    textAdditionalService.setText(getResources().getString(R.string.NO));
                    textAdditionalService.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    SubmitOrderActivity.this.llSelectedAdditionalServices.addView(textAdditionalService);
                }

                counter = 0;

                services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[3].optionName).data;
                for (TaxiServiceType serviceType : services) {
                    if (serviceType.enabled) {
                        SubmitOrderActivity.this.spDiscount.setSelection(counter);

                        break;
                    }

                    ++counter;
                }

                // Refreshes the time label, since parseUserChoice may have changed orderTime.
                SubmitOrderActivity.this.timeTextView.setText(getStartDateString(orderTime.hours, orderTime.minutes, false));
            }
        });
    }

    /**
     * Adapters must be set on the main thread. Posting here before setControlsInActualState posts
     * its own work keeps the order: adapters first, then selections.
     */
    private void setAdaptersInMainLooper(final HashMap<String, ServicesList> serverAvailableOptions) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setAdapters(serverAvailableOptions);
            }
        });
    }

    /**
     * Touches views directly, so it runs on the caller's thread. onCreate calls it directly, while
     * reply handlers go through setAdaptersInMainLooper. Index 2, the additional services, gets no
     * adapter because it has no spinner.
     */
    private void setAdapters(final HashMap<String, ServicesList> serverAvailableOptions) {
        ArrayList<TaxiServiceType> services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[0].optionName).data;
        SubmitOrderActivity.this.spCarBodyType.setAdapter(new OptionsSpinnerAdapter(SubmitOrderActivity.this,
                services));

        services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName).data;
        SubmitOrderActivity.this.spCarClass.setAdapter(new OptionsSpinnerAdapter(SubmitOrderActivity.this,
                services));

        services = serverAvailableOptions.get(JsonResponseHelper.serverOptions[3].optionName).data;
        SubmitOrderActivity.this.spDiscount.setAdapter(new OptionsSpinnerAdapter(SubmitOrderActivity.this,
                services));
    }

    private void setCostInMainLooper(final String cost) {
        // The field is set at once, not in the posted Runnable, so a state save that happens
        // before the Runnable runs already keeps the new cost.
        this.cost = cost;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCost(cost);
            }
        });
    }

    private void setCost(String cost) {
        this.cost = cost;

        // For example, "350" shows the Cost text followed by "350 руб.", while "-1" or "null"
        // clears the subtitle.
        if (!cost.startsWith("-") && !cost.startsWith("null")) {
            getSupportActionBar().setSubtitle(getResources().getString(R.string.Cost) + cost + " руб.");
        }
        else {
            getSupportActionBar().setSubtitle("");
        }
    }

    private void showToastInMainLooper(final String message)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SubmitOrderActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Newly edited values win, and keys found only in the older choice are kept. For example, old
     * {a:1,b:2} and new {b:5} give {b:"5",a:"2"}, because values are copied with getString. It
     * returns null when either input is null or has no keys, since names() is null for an empty
     * object, and the caller then keeps the old choice. A JSONException returns whatever was
     * merged up to that point.
     */
    private JSONObject mergeCurrentChoiceJSONS(JSONObject currentUserChoice, JSONObject currentlyEditedOptions) {
        JSONObject mergedCurrentUserChoice = new JSONObject();

        if (currentUserChoice == null || currentlyEditedOptions == null) {
            return null;
        }

        JSONArray currentlyEditedNames = currentlyEditedOptions.names();
        JSONArray alreadyEditedNames = currentUserChoice.names();

        if (currentlyEditedNames == null || alreadyEditedNames == null) {
            return null;
        }

        String value;

        try {
            for (int i = 0; i < currentlyEditedNames.length(); ++i) {
                value = currentlyEditedOptions.getString(currentlyEditedNames.getString(i));
                mergedCurrentUserChoice.put(currentlyEditedNames.getString(i), value);
            }

            for (int i = 0; i < alreadyEditedNames.length(); ++i) {
                if (!mergedCurrentUserChoice.has(alreadyEditedNames.getString(i))) {
                    value = currentUserChoice.getString(alreadyEditedNames.getString(i));
                    mergedCurrentUserChoice.put(alreadyEditedNames.getString(i), value);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return mergedCurrentUserChoice;
    }

    /**
     * Seven entries, one per field in addressesAndCoordsFields. Each value comes from
     * addressesAndCoords, so this must run after onCreate has filled that map.
     */
    private ServicesList createAddressesServiceList() {
        ServicesList addresses = new ServicesList();
        addresses.data = new ArrayList<TaxiServiceType>();

        for (String addrOrCoord: addressesAndCoordsFields) {
            TaxiServiceType type = new TaxiServiceType();
            type.type = addrOrCoord;
            type.value = addressesAndCoords.get(addrOrCoord);

            addresses.data.add(type);
        }

        return addresses;
    }

    /**
     * The server's form includes seconds, while the labels use the format without seconds.
     */
    private TaxiServiceType createTimeServiceType(int hours, int minutes) {
        String timeStr = getStartDateString(hours, minutes, true);
        TaxiServiceType date = new TaxiServiceType();
        date.name = "date_start";
        date.type = "date_start";
        date.value = timeStr;

        return date;
    }

    private IServerRequest createResumeOrderRequest(final boolean hideProgressOnSuccess) {
        IServerRequest resumeOrder = new ServerRequestResumeOrder() {
            private boolean doNext = false;

            @Override
            public void onSuccess(ServerRequestResult result) {
                serverAvailableOptionsStr = result.resultDescription;
                serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
                currentUserChoice = JsonResponseHelper.extractCurrentChoice(result.resultDescription,
                        JsonResponseHelper.userChoiceOptionNames);

                JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, true);

                setAdaptersInMainLooper(serverAvailableOptions);
                setControlsInActualState(serverAvailableOptions);

                if (hideProgressOnSuccess) {
                    hideProgressDialog();
                }

                // Set only on success. The chain then goes on to the edits, and onError knows
                // whether the dialog is still owned by a later request.
                doNext = true;
            }

            @Override
            public void onError(ServerRequestResult result) {
                if (!doNext) {
                    // hide progress dialog only if there was an error, otherwise progress dialog is hidden
                    // after next request
                    hideProgressDialog();
                }

                AlertActivity.showAlert(SubmitOrderActivity.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };

        return resumeOrder;
    }

    private IServerRequest createEditOrderRequest(ServicesList changedServices, final boolean hideProgressOnSuccess,
            final IRequestResultProcessor requestResultProcessor) {

        IServerRequest editOrder = new ServerRequestEditOrder(changedServices) {
            // Defaults to true, so an edit that is part of a chain lets the next request run
            // unless the processor says otherwise.
            boolean doNext = true;

            @Override
            public void onSuccess(ServerRequestResult result) {
                String cost = JsonResponseHelper.extractCost(result.resultDescription);
                setCostInMainLooper(cost);

                // The reply holds only the options this edit touched. They are merged into the
                // stored choice, and only they are parsed into the options and orderTime.
                JSONObject currentlyEditedUserChoice = JsonResponseHelper.extractCurrentChoice(result.resultDescription,
                        JsonResponseHelper.userChoiceOptionNames);

                JSONObject mergedUserChoice = mergeCurrentChoiceJSONS(currentUserChoice, currentlyEditedUserChoice);
                if (mergedUserChoice != null) {
                    currentUserChoice = mergedUserChoice;
                }

                JsonResponseHelper.parseUserChoice(serverAvailableOptions,
                        orderTime, currentlyEditedUserChoice, false);

                setControlsInActualState(serverAvailableOptions);

                if (requestResultProcessor != null) {
                    doNext = requestResultProcessor.processResult(result);
                }

                // The dialog is hidden either when the caller asked for it or when this edit stops
                // the chain. The chain must not end with the dialog still shown.
                if (hideProgressOnSuccess || !doNext) {
                    hideProgressDialog();
                }
            }

            @Override
            public void onError(ServerRequestResult result) {
                // Any failed edit hides the dialog and shows the server's message.
                hideProgressDialog();
                AlertActivity.showAlert(SubmitOrderActivity.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };

        return editOrder;
    }

    private IServerRequest createFinishOrderRequest(final boolean hideProgress) {
        return new ServerRequestFinishOrder() {
            @Override
            public void onSuccess(ServerRequestResult result) {
                showToastInMainLooper(getResources().getString(R.string.Order_submitted));

                if (hideProgress) {
                    hideProgressDialog();
                }
            }

            @Override
            public void onError(ServerRequestResult result) {
                String error;
                // A reply starting with "SERVICE FAULT" is replaced by the generic server-error
                // text. Any other text is shown as it is.
                if (result.resultDescription.startsWith("SERVICE FAULT")) {
                    error = getResources().getString(R.string.Server_error);
                }
                else {
                    error = result.resultDescription;
                }

                AlertActivity.showAlert(SubmitOrderActivity.this, error);

                hideProgressDialog();
            }
        };
    }

    /**
     * The date part is today, or tomorrow when the given time of day has already passed, with the
     * given hours and minutes. Seconds are taken from the current time and are not reset.
     */
    String getStartDateString(int hours, int minutes, boolean withSeconds) {
        // Example: if it is 18:40 now and the arguments are 9 and 0, 09:00 today is before now, so
        // the date moves to tomorrow. The same hour and minute as now keep the current seconds, so
        // the time is not before now and stays today. setDate rolls past month ends because Date
        // is lenient.
        Log.i(LOG_TAG, "getStartDateString: hours = " + hours + "; minutes = " + minutes);

        Calendar now = Calendar.getInstance();
        Date date = now.getTime();

        if (hours != -1 && minutes != -1) {
            date.setHours(hours);
            date.setMinutes(minutes);
            if (date.before(now.getTime())) {
                date.setDate(date.getDate() + 1);
            }

            if (withSeconds) {
                return DateFormat.format("dd.MM.yyyy HH:mm:ss", date).toString();
            }
            else {
                return DateFormat.format("dd.MM.yyyy HH:mm", date).toString();
            }

        }

        return getResources().getString(R.string.Not_set);
    }

    private void showProgressDialog() {
        // The lock makes show and hide run one at a time, since both the UI handlers and the
        // request callbacks call them. At most one dialog exists, so repeated calls share it.
        synchronized (progressDialogLock) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.Receiving_data_from_server));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private void hideProgressDialog() {
        synchronized (progressDialogLock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Cleared even when already null, so the next showProgressDialog always creates a new
            // dialog.
            progressDialog = null;
        }
    }

    /**
     * Sends an edit when the user picks a different spinner entry. currentPosition tracks the last
     * position acted on, so selecting that position again sends nothing.
     */
    private class OptionChangeListener implements AdapterView.OnItemSelectedListener {
        private int currentPosition = -1;
        private String optionName;
        private boolean firstSelectionCommitted = false;

        public OptionChangeListener(String optionName, int currentPosition) {
            this.optionName = optionName;
            this.currentPosition = currentPosition;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.i(LOG_TAG, "OptionChangeListener " + optionName + " : onItemSelected: currentPosition = " +
                currentPosition + "; position = " + position);

            // The first callback comes from setting the adapter or from the server-driven
            // selection, not from the user, so it is skipped.
            if (!firstSelectionCommitted) {
                // don't call edit because it is triggered when controls in actual state are set
                firstSelectionCommitted = true;
                return;
            }

            if (position != currentPosition) {
                currentPosition = position;

                // The adapter's item is copied before its type is renamed, so the list the spinner
                // shows keeps the server's name.
                TaxiServiceType optionSelected = new TaxiServiceType((TaxiServiceType) parent.getItemAtPosition(position));
                // Maps the server's option name to the name the edit request expects. A name
                // missing from the map leaves the type null.
                optionSelected.type = JsonResponseHelper.serverToOrderOptionNameMapping.get(optionSelected.type);

                editOrder(optionSelected);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
