/*
 * Runs the screen where a taxi order is reviewed and submitted, keeping the chosen car class,
 * extra services, start time and cost in step with the server. onCreate splits the intent's
 * address and coordinate arrays into source, stops and destination and stores them in
 * addressesAndCoords. initOrder then queues a resume request followed by edit requests. The resume
 * callback parses the offered options, fills the control-id maps and posts setControls to the main
 * looper. Radio and switch changes each send a one-option edit whose reply updates the cost and
 * merges into currentUserChoice. Submitting queues comment and time edits before a finish request,
 * while one lock-guarded progress dialog spans each chain.
 */
package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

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

/**
 * The activity listens to both the car-class radio group and the service switches; Java picks
 * between the two onCheckedChanged overloads by parameter type.
 */
public class SubmitOrderActivityUI extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener{

    private static final String LOG_TAG = "SubmitOrderActivity";
    private static final int SET_ADDITIONAL_SERVICES_REQUEST = 0;
    private static final int SET_TIME_REQUEST = 1;
    public static final int RESULT_DROP_SOURCE = 1;
    public static final int RESULT_DROP_DESTINATION = 2;
    public static final int RESULT_BACK_PRESSED = 3;
    /**
     * Name of the private preferences file that keeps the last time and comment text between
     * separate launches, written only when the activity is finishing.
     */
    private static final String USER_INPUT_PREFS = "UserInputPrefs";

    /**
     * Keys passed to JsonResponseHelper.extractCurrentChoice in both the resume and edit
     * callbacks; they select which parts of a reply make up currentUserChoice.
     */
    public static final String[] userChoiceOptionNames = new String[]{
            "car_body_type_selected",
            "car_class_selected",
            "services_selected",
            "discount_selected",
            "date_start"
    };

    /**
     * The index comments matter: onCreate fills addressesAndCoords by position, and
     * createAddressesServiceList walks this array in order, so the first edit request lists its
     * entries in this order. A reordering must be matched by the put calls in onCreate.
     */
    private static final String[] addressesAndCoordsFields = new String[] {
            "source",  //0
            "source_coords",    //1
            "destination",
            "destination_coords",
            "stops",
            "stops_coords",
            "route"
    };

    private ScrollView expander_content;
    private TextView expander_title;
    private SharedPreferences userInputPrefs = null;
    private HashMap<String, String> serverToOrderOptionNameMapping = null;
    /**
     * Offered options keyed by group name from JsonResponseHelper.serverOptions; each entry's
     * enabled flag marks the current pick. It is replaced on every resume reply and changed in
     * place by the switch handler.
     */
    private HashMap<String, ServicesList> serverAvailableOptions = null;
    private HashMap<String, String> addressesAndCoords = null;
    /**
     * Raw resume reply text, kept so it can go into the saved bundle and be parsed again; it stays
     * null until the first resume reply arrives.
     */
    private String serverAvailableOptionsStr = null;
    private String sourceAddress = null;
    private String destinationAddress = null;
    private String stops = null;
    private JSONArray sourceCoordinates = null;
    private JSONArray destinationCoordinates = null;
    private JSONArray stopsCoordinates = null;
    private JSONArray route = null;
    /**
     * The user's current choice as flat JSON; a resume reply replaces it and each edit reply
     * merges its keys over it.
     */
    private JSONObject currentUserChoice = null;

    /**
     * Control id to a copy of the matching service, used by both change handlers; a null value or
     * missing id means the control is not tied to any service.
     */
    private HashMap<Integer, TaxiServiceType> controlIdToTaxiServiceType = null;
    /**
     * Reverse lookup used by setControls to find the button or switch for a service name.
     */
    private HashMap<String, Integer> taxiServiceNameToControlId = null;
    private RadioGroup carClassesRadioGroup = null;
    private TextInputEditText commentEditText = null;
    private TextView costTextView = null;

    /**
     * Keeps the check-and-create in showProgressDialog and the dismiss-and-clear in
     * hideProgressDialog from interleaving when request callbacks and the UI both reach them.
     */
    private Object progressDialogLock = new Object();
    private ProgressDialog progressDialog = null;

    /**
     * Cost as text from the server; "-1" marks no cost, which setCost shows as an empty field, and
     * the value survives recreation through the bundle.
     */
    private String cost = "-1";
    /**
     * Start hour and minute as parsed from replies by JsonResponseHelper.parseUserChoice; -1 in
     * either part means no time is set, which initOrder and getStartDateString both check.
     */
    private OrderTime orderTime = new OrderTime();
    /**
     * Records whether the additional-services panel is open so onCreate can reopen it after
     * recreation.
     */
    private boolean additionalServicesExpanded = false;
    private boolean childrenExpanded=false;
    private boolean plackardExpanded=false;
    private Switch childrenSwitch = null;
    private Switch animalSwitch = null;
    private Switch placardSwitch = null;
    private Switch smokingSwitch = null;
    private Switch englishDriverSwitch = null;
    private TextInputEditText timeTextView = null;
    /**
     * Filled by getAllSwitches from the ride_options subtree and used in onCreate to attach label
     * click listeners.
     */
    List<Switch> switches = new ArrayList<Switch>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order_ui);
        // Must follow setContentView, because it looks up the radio buttons in the inflated
        // layout.
        initCarClassesRadioButtons();
        expander_title = (TextView) findViewById(R.id.expander_title);
        expander_content = (ScrollView) findViewById(R.id.expander_content);
        // The panel starts collapsed, so a later toggle_contents call opens it.
        expander_content.setVisibility(View.GONE);
        costTextView = (TextView) findViewById(R.id.ride_cost);
        childrenSwitch=(Switch)findViewById(R.id.children);
        // Every switch reports to onCheckedChanged(CompoundButton, boolean), which returns early
        // for ids that have no mapped service.
        childrenSwitch.setOnCheckedChangeListener(this);
        animalSwitch=(Switch)findViewById(R.id.animals);
        animalSwitch.setOnCheckedChangeListener(this);
        placardSwitch=(Switch)findViewById(R.id.placard);
        placardSwitch.setOnCheckedChangeListener(this);
        smokingSwitch=(Switch)findViewById(R.id.smoking);
        smokingSwitch.setOnCheckedChangeListener(this);
        englishDriverSwitch=(Switch)findViewById(R.id.english_driver);
        englishDriverSwitch.setOnCheckedChangeListener(this);
        timeTextView=(TextInputEditText) findViewById(R.id.timeTextView);
        commentEditText = (TextInputEditText) findViewById(R.id.editTextComment);

        userInputPrefs = getSharedPreferences(USER_INPUT_PREFS, MODE_PRIVATE);

        // clicking an option's label toggles the switch next to it
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch sits at child index 0 of the label's LinearLayout parent. toggle
                // fires the switch's own change listener, so a label tap takes the same
                // server-edit path as tapping the switch.
                Switch sw =(Switch) ((LinearLayout) v.getParent()).getChildAt(0);
                Log.i(LOG_TAG, "View.OnClickListener: onClick: id = " + v.getId());
                sw.toggle();
            }
        };
        // Depth-first walk that appends to switches, so every nested switch in the options block
        // gets a clickable label.
        getAllSwitches((ViewGroup) findViewById(R.id.ride_options));
        for (Switch sw: switches) {
            // The label is expected at index 1 of the same parent; the layout must keep switch
            // first and label second or these casts fail.
            TextView label = (TextView)((LinearLayout) sw.getParent()).getChildAt(1);
            label.setOnClickListener(listener);
        }

        // Created empty here and filled by initControlsMapping once the options are known, either
        // from the bundle below or from the resume reply.
        controlIdToTaxiServiceType = new HashMap<>();
        taxiServiceNameToControlId = new HashMap<>();
        Intent intent = getIntent();
        if (intent != null){
            // A JSON array of strings with the source first, the destination last and stops
            // between. For ["A","B","C"] the source is A, the destination C and stops ["B"]; a
            // single element makes source and destination the same with no stops.
            String addresses = intent.getStringExtra(getResources().getString(R.string.addresses_extra_name));
            String coordinates = intent.getStringExtra(getResources().getString(R.string.coordinates_extra_name));

            JSONArray stopsJson = new JSONArray();
            try {
                JSONArray addressesArray = new JSONArray(addresses);
                sourceAddress = addressesArray.getString(0);
                destinationAddress = addressesArray.getString(addressesArray.length() - 1);
                // Starts at 1 and stops before the last index, so only the middle elements count
                // as stops.
                for (int i = 1; i < addressesArray.length() - 1; ++i) {
                    String addr = addressesArray.getString(i);
                    stopsJson.put(addr);
                }
                stops = stopsJson.toString();
                Log.i(LOG_TAG, "onCreate: stopsJson" + stopsJson.toString());

                // Same layout as the addresses, but each element is itself a JSON array.
                JSONArray coordinatesArray = new JSONArray(coordinates);
                Log.i(LOG_TAG, "onCreate: coordinatesArray = " + coordinatesArray.toString());

                sourceCoordinates = coordinatesArray.getJSONArray(0);
                destinationCoordinates = coordinatesArray.getJSONArray(coordinatesArray.length() - 1);
                // route lists every point in travel order. Coordinates [p0,p1,p2] give route
                // [p0,p1,p2] and stopsCoordinates [p1].
                route = new JSONArray();
                route.put(sourceCoordinates);
                stopsCoordinates = new JSONArray();
                for (int coordIndex = 1; coordIndex < coordinatesArray.length() - 1; ++ coordIndex) {
                    JSONArray addr = coordinatesArray.getJSONArray(coordIndex);
                    stopsCoordinates.put(addr);
                    route.put(addr);
                }
                Log.i(LOG_TAG, "onCreate: stopsCoordinates" + stopsCoordinates.toString());
                route.put(destinationCoordinates);

                if (stopsJson.length() > 0) {

                    for (int stopIndex = 0; stopIndex < stopsJson.length(); stopIndex++) {
                        TextView textView = new TextView(SubmitOrderActivityUI.this);
                        textView.setText(stopsJson.getString(stopIndex));
                    }

                }
            }
            catch (JSONException e){
                Log.e(LOG_TAG, "onCreate: error while creating JSON: " + e.getMessage());
                e.printStackTrace();
            }
            // Values are stored as JSON text, with the coordinate and stop arrays serialized;
            // createAddressesServiceList reads them back for the first edit request.
            addressesAndCoords = new HashMap<>();
            addressesAndCoords.put(addressesAndCoordsFields[0], sourceAddress);
            addressesAndCoords.put(addressesAndCoordsFields[1], sourceCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[2], destinationAddress);
            addressesAndCoords.put(addressesAndCoordsFields[3], destinationCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[4], stops);
            addressesAndCoords.put(addressesAndCoordsFields[5], stopsCoordinates.toString());
            addressesAndCoords.put(addressesAndCoordsFields[6], route.toString());
        }

        // A recreated activity rebuilds its state from the bundle, and contacts the server only
        // when the options had not come before it was recreated.
        // The control maps must be filled before setControls, because it looks buttons up by
        // service name.
        if (savedInstanceState != null){
            Log.i(LOG_TAG, "extracting data from savedInstanceState");
            // The empty default stands for a bundle saved before any resume reply, since
            // onSaveInstanceState leaves the key out then.
            serverAvailableOptionsStr = savedInstanceState.getString(getResources().getString(R.string.available_services_extra_name), "");
            Log.i(LOG_TAG, "serverAvailableOptionsStr = " + serverAvailableOptionsStr);
            serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
            // initControlsMapping returns at once when the parsed options are null.
            initControlsMapping(serverAvailableOptions, controlIdToTaxiServiceType, taxiServiceNameToControlId);

            // The "-1" default matches the no-cost marker, so the cost field stays blank.
            cost = savedInstanceState.getString(getResources().getString(R.string.cost_extra_name), "-1");
            String currentUserChoiceStr = savedInstanceState.getString(getResources().getString(R.string.current_user_choice_extra_name), "");
            Log.i(LOG_TAG, "currentUserChoiceStr = " + currentUserChoiceStr);

            additionalServicesExpanded = savedInstanceState.getBoolean(getResources().getString(R.string.additional_services_expanded_extra_name), false);
            // The panel was just set to GONE, so one toggle reopens it and sets the flag again.
            if (additionalServicesExpanded)
                toggle_contents(expander_title);
            String timeStr = savedInstanceState.getString(getResources().getString(R.string.time_extra_name));
            timeTextView.setText(timeStr);
            String commentStr = savedInstanceState.getString(getResources().getString(R.string.comment_extra_name));
            commentEditText.setText(commentStr);
            try {
                // A missing key leaves the "" default, which JSONObject rejects with
                // JSONException, so currentUserChoice stays null.
                currentUserChoice = new JSONObject(currentUserChoiceStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, false);
            // Called directly because onCreate already runs on the main thread, unlike the request
            // callbacks that post through setControlsInMainLooper.
            setControls(serverAvailableOptions);
            // Turned before the server's first reply: no options were saved, so they are asked for.
            if (serverAvailableOptionsStr.isEmpty())
                initOrder(createAddressesServiceList());
        }
        else{
            // On a fresh start the time and comment come from the preferences that onDestroy
            // writes, defaulting to empty text when none were saved.
            String timeStr = userInputPrefs.getString(getResources().getString(R.string.time_extra_name), "");
            timeTextView.setText(timeStr);
            String commentStr = userInputPrefs.getString(getResources().getString(R.string.comment_extra_name), "");
            commentEditText.setText(commentStr);
            Log.i(LOG_TAG, "onCreate: savedInstanceState is null, calling initOrder");
            // initOrder shows the progress dialog and queues the resume and edit requests.
            initOrder(createAddressesServiceList());
        }
        // On a fresh start the cost is still "-1", so the field is shown blank until a reply sets
        // it.
        setCost(cost);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left on a destroyed window.
        hideProgressDialog();
        // isFinishing separates a real close from a recreation. The time and comment are written
        // only on a real close, and commit writes them before returning.
        if(isFinishing()) {
            SharedPreferences.Editor editor = userInputPrefs.edit();
            String timeStr = timeTextView.getText().toString();
            editor.putString(getResources().getString(R.string.time_extra_name), timeStr);
            String commentStr = commentEditText.getText().toString();
            editor.putString(getResources().getString(R.string.comment_extra_name), commentStr);
            editor.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "onSaveInstanceState");
        // Skipped when empty. Restoring then asks the server again.
        if (serverAvailableOptionsStr != null && !serverAvailableOptionsStr.isEmpty())
            outState.putString(getResources().getString(R.string.available_services_extra_name), serverAvailableOptionsStr);

        // Null before the first reply, so the key is left out and onCreate falls back to its empty
        // default.
        if (currentUserChoice != null) {
            Log.i(LOG_TAG, "onSaveInstanceState: currentUserChoice: " + currentUserChoice);
            outState.putString(getResources().getString(R.string.current_user_choice_extra_name), currentUserChoice.toString());
        }

        outState.putString(getResources().getString(R.string.source_address_extra_name), sourceAddress);
        outState.putString(getResources().getString(R.string.destination_address_extra_name), destinationAddress);
        outState.putString(getResources().getString(R.string.stops_extra_name), stops);
        // Saved as text so onCreate can call setCost with it directly.
        outState.putString(getResources().getString(R.string.cost_extra_name), cost);
        outState.putBoolean(getResources().getString(R.string.additional_services_expanded_extra_name), additionalServicesExpanded);
        String timeStr = timeTextView.getText().toString();
        outState.putString(getResources().getString(R.string.time_extra_name), timeStr);
        String commentStr = commentEditText.getText().toString();
        outState.putString(getResources().getString(R.string.comment_extra_name), commentStr);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // A cleared group gives -1 and any unmapped id gives null, so both are logged and ignored.
        TaxiServiceType newOptionSelected = controlIdToTaxiServiceType.get(checkedId);
        if (newOptionSelected == null) {
            Log.e(LOG_TAG, "onCheckChanged control is not tied to service");
            return;
        }
        Log.i(LOG_TAG, "onCheckChanged newOptionSelected name = " + newOptionSelected.name + "; type =" + newOptionSelected.type);
        // The entry's type names its group in serverAvailableOptions.
        ServicesList servicesList = serverAvailableOptions.get(newOptionSelected.type);

        // The map holds copies made when the mapping was built, so the current enabled flag is
        // read from the live list.
        TaxiServiceType thisOptionInMainMap = findTaxiServiceByName(servicesList.data, newOptionSelected.name);
        Log.i(LOG_TAG, "onCheckChanged thisOptionInMainMap name = " + thisOptionInMainMap.name + "; type =" + thisOptionInMainMap.type + "; enabled = " + thisOptionInMainMap.enabled);

        // Returns when the server already has this class. setControls checks the radio button from
        // replies, which fires this listener again, and this return stops that from sending a new
        // edit.
        if (thisOptionInMainMap.enabled){
            return;
        }

        // Copied so renaming the type does not alter the map entry; the server group name is
        // mapped to the name the edit request expects, and the radio pick sends the entry's own
        // value.
        TaxiServiceType optionSelected = new TaxiServiceType(newOptionSelected);
        optionSelected.type = JsonResponseHelper.serverToOrderOptionNameMapping.get(optionSelected.type);
        editOrder(optionSelected);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Log.i(LOG_TAG, "onCheckedChanged isChecked = " + isChecked);

        TaxiServiceType newOptionSelected = controlIdToTaxiServiceType.get(compoundButton.getId());
        if (newOptionSelected == null) {
            Log.e(LOG_TAG, "onCheckedChanged control is not tied to service");
            return;
        }
        Log.i(LOG_TAG, "onCheckedChanged newOptionSelected name = " + newOptionSelected.name + "; type = " + newOptionSelected.type + "; id = " + newOptionSelected.value);
        ServicesList servicesList = serverAvailableOptions.get(newOptionSelected.type);

        TaxiServiceType thisOptionInMainMap = findTaxiServiceByName(servicesList.data, newOptionSelected.name);

        Log.i(LOG_TAG, "onCheckedChanged thisOptionInMainMap name = " + thisOptionInMainMap.name + "; type =" + thisOptionInMainMap.type + "; enabled = " + thisOptionInMainMap.enabled);

        // The placard and children switches also show or hide their extra input group, and this
        // runs before the early returns so the group follows the switch even when no request is
        // sent.
        if (compoundButton.getId() == placardSwitch.getId())
            setPlackardGroup(isChecked);
        if (compoundButton.getId() == childrenSwitch.getId())
            setChildrenGroup(isChecked);

        // Returns when the switch already matches the server, which also covers setControls
        // checking switches from a reply.
        if (isChecked && thisOptionInMainMap.enabled)
            return;

        if (!isChecked && !thisOptionInMainMap.enabled)
            return;

        String additionalOptionsSelected = "";


        // The live entry is updated in place, then every enabled entry's value is joined with
        // commas in list order. With values [3,5,7], 3 and 7 enabled and 5 turned on, the text
        // becomes "3,5,7,".
        for (TaxiServiceType service : servicesList.data) {
            if (service.name.compareTo(newOptionSelected.name) == 0) {
                service.enabled = isChecked;
            }
            if (service.enabled) {
                additionalOptionsSelected += service.value;
                additionalOptionsSelected += ",";
            }
        }

        // Drops the trailing comma, giving "3,5,7"; when nothing is enabled the string stays empty
        // and an empty value is sent.
        if (additionalOptionsSelected.length() > 0)
            additionalOptionsSelected = additionalOptionsSelected.substring(0, additionalOptionsSelected.length() - 1);

        Log.i(LOG_TAG, "onCheckedChanged additionalOptionsSelected = " + additionalOptionsSelected);
        TaxiServiceType optionSelected = new TaxiServiceType(newOptionSelected);
        optionSelected.type = JsonResponseHelper.serverToOrderOptionNameMapping.get(optionSelected.type);
        // The value carries the whole selected set, not only the switch that changed.
        optionSelected.value = additionalOptionsSelected;
        editOrder(optionSelected);
    }

    public void onClick(View v) {
        Log.i(LOG_TAG, "onClick");
        // Only the submit button acts; setResult and finish run right after the requests are
        // queued, without waiting for the server's answer.
        if (v.getId() == R.id.buttonSubmitOrder) {

            // finishOrder returns false only when the time field is empty, and then the screen
            // stays open.
            if (finishOrder()) {
                setResult(RESULT_OK);
                finish();
            }

        }
    }

    /**
     * Shows the extra input group under the children switch while it is on and records that in
     * childrenExpanded.
     */
    private void setChildrenGroup(boolean isChecked) {
        TextInputLayout children_group = (TextInputLayout) findViewById(R.id.children_group);
        if (isChecked) {
            children_group.setVisibility(View.VISIBLE);
            childrenExpanded = true;
        } else {
            children_group.setVisibility(View.GONE);
            childrenExpanded = false;
        }
    }

    /**
     * Same as setChildrenGroup, for the placard switch's input group.
     */
    private void setPlackardGroup(boolean isChecked) {
        TextInputLayout placard_group = (TextInputLayout) findViewById(R.id.placard_group);
        if (isChecked) {
            placard_group.setVisibility(View.VISIBLE);
            plackardExpanded = true;
        } else {
            placard_group.setVisibility(View.GONE);
            plackardExpanded = false;
        }
    }

    /**
     * Each label is HTML with the name over a smaller second line, and the activity is registered
     * as the group's listener.
     */
    private void initCarClassesRadioButtons(){
        carClassesRadioGroup = (RadioGroup) findViewById(R.id.carClassesRadioGroup);
        carClassesRadioGroup.setOnCheckedChangeListener(this);
        RadioButton car1 = (RadioButton) findViewById(R.id.car1);
        car1.setText(Html.fromHtml("Эконом<br /><small>5 мин</small>"));
        RadioButton car2 = (RadioButton) findViewById(R.id.car2);
        car2.setText(Html.fromHtml("Комфорт<br /><small>10 мин</small>"));
        RadioButton car3 = (RadioButton) findViewById(R.id.car3);
        car3.setText(Html.fromHtml("Бизнес<br /><small>15 мин</small>"));
        RadioButton car4 = (RadioButton) findViewById(R.id.car4);
        car4.setText(Html.fromHtml("Минивэн 6 мест<br /><small>предзаказ</small>"));
        RadioButton car5 = (RadioButton) findViewById(R.id.car5);
        car5.setText(Html.fromHtml("Минивэн 8 мест<br /><small>предзаказ</small>"));
    }

    /**
     * Builds both lookups from three option groups by fixed names. The five radio buttons draw on
     * two groups (indices 1 and 0), so the one radio group mixes classes and body types. A name
     * missing from a group stores null in controlIdToTaxiServiceType, which the handlers treat as
     * an untied control, while the name-to-id entry is still added.
     */
    private void initControlsMapping(HashMap<String, ServicesList> serverAvailableOptions,
                                     HashMap<Integer, TaxiServiceType> controlIdToTaxiServiceType,
                                     HashMap<String, Integer> taxiServiceNameToControlId) {
        if (serverAvailableOptions == null) {
            Log.e(LOG_TAG, "initControlIdToTaxiServiceMapping serverAvailableOptions is null");
            return;
        }

        // car classes
        ArrayList<TaxiServiceType> servicesList = serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName).data;

        controlIdToTaxiServiceType.put(R.id.car1, findTaxiServiceByName(servicesList, "Эконом"));
        taxiServiceNameToControlId.put("Эконом", R.id.car1);


        controlIdToTaxiServiceType.put(R.id.car2, findTaxiServiceByName(servicesList, "Комфорт"));
        taxiServiceNameToControlId.put("Комфорт", R.id.car2);

        controlIdToTaxiServiceType.put(R.id.car3, findTaxiServiceByName(servicesList, "Бизнес"));
        taxiServiceNameToControlId.put("Бизнес", R.id.car3);

        // car body types
        servicesList = serverAvailableOptions.get(JsonResponseHelper.serverOptions[0].optionName).data;
        controlIdToTaxiServiceType.put(R.id.car4, findTaxiServiceByName(servicesList, "Минивэн 6 мест"));
        taxiServiceNameToControlId.put("Минивэн 6 мест", R.id.car4);

        controlIdToTaxiServiceType.put(R.id.car5, findTaxiServiceByName(servicesList, "Минивэн 8 мест"));
        taxiServiceNameToControlId.put("Минивэн 8 мест", R.id.car5);

        // services selected
        servicesList = serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName).data;
        controlIdToTaxiServiceType.put(R.id.children, findTaxiServiceByName(servicesList, "Детское кресло 3-7 лет"));
        taxiServiceNameToControlId.put("Детское кресло 3-7 лет", R.id.children);

        controlIdToTaxiServiceType.put(R.id.animals, findTaxiServiceByName(servicesList, "Перевозка животного"));
        taxiServiceNameToControlId.put("Перевозка животного", R.id.animals);

        controlIdToTaxiServiceType.put(R.id.placard, findTaxiServiceByName(servicesList, "Встреча с табличкой"));
        taxiServiceNameToControlId.put("Встреча с табличкой", R.id.placard);

        controlIdToTaxiServiceType.put(R.id.smoking, findTaxiServiceByName(servicesList, "Курящий водитель"));
        taxiServiceNameToControlId.put("Курящий водитель", R.id.smoking);

        controlIdToTaxiServiceType.put(R.id.english_driver, findTaxiServiceByName(servicesList, "Знание английского"));
        taxiServiceNameToControlId.put("Знание английского", R.id.english_driver);
    }

    /**
     * Mirrors the server's choice onto the controls, returning early when the options or a needed
     * group are absent. It reads the car-class group and the service group, not the body-type
     * group.
     */
    private void setControls(HashMap<String, ServicesList> serverAvailableOptions) {
        if (serverAvailableOptions == null)
            return;

        // car classes
        ServicesList servicesList = serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName);
        if (servicesList == null)
            return;

        // An index of -1 is treated as no enabled class. check fires the group listener, which
        // returns because the entry is already enabled.
        int i = servicesList.getEnabled();
        if (i != -1)
            carClassesRadioGroup.check(taxiServiceNameToControlId.get(servicesList.data.get(i).name));

        // services selected
        servicesList = serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName);
        if (servicesList == null)
            return;

        // Only turns switches on, and a switch turned on here fires its handler, which returns
        // because its state already matches the server.
        for (TaxiServiceType serviceType : servicesList.data) {
            if (serviceType.enabled && taxiServiceNameToControlId.containsKey(serviceType.name)){
                Switch sw = (Switch) findViewById(taxiServiceNameToControlId.get(serviceType.name));
                if (sw != null)
                    sw.setChecked(true);
            }
        }

        // Overwrites the time field with the server's time in the short format, or with the
        // Not_set text when either part is -1.
        timeTextView.setText(getStartDateString(orderTime.hours, orderTime.minutes, false));
    }

    /**
     * Request callbacks update views only through this and setCostInMainLooper, which post the
     * work to the main thread.
     */
    private void setControlsInMainLooper(final HashMap<String, ServicesList> serverAvailableOptions) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                setControls(serverAvailableOptions);

            }
        });
    }

    /**
     * Text starting with "-" or "null" blanks the field; anything else gets the Currency string
     * appended, so "350" shows as "350" plus that text.
     */
    private void setCost(String cost){
        this.cost = cost;
        if (cost.startsWith("-") || cost.startsWith("null")) {
            costTextView.setText("");
        } else {
            costTextView.setText(cost + getResources().getString(R.string.Currency));
        }
    }

    /**
     * Stored at once so onSaveInstanceState sees the new cost even before the posted update runs.
     */
    private void setCostInMainLooper(final String cost){
        this.cost = cost;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                setCost(cost);

            }
        });
    }

    /**
     * Queues resume first and then edits. With a known time, one edit sends the addresses and
     * hides the dialog. Otherwise the addresses edit keeps the dialog up, and a third edit
     * proposes a start time.
     */
    private void initOrder(ServicesList servicesList){

        ArrayList<IServerRequest> resumeAndEdit = new ArrayList<>();
        resumeAndEdit.add(createResumeOrderRequest(false));

        if (orderTime.hours != -1 && orderTime.minutes != -1)
            resumeAndEdit.add(createEditOrderRequest(servicesList, true, null));
        else{
            // Twenty minutes from now, rounded up to the next five-minute mark. At 10:02:30 the
            // sum is 10:22:30; the remainder of 2:30 adds 2:30, giving 10:25:00. A time already on
            // a mark still gets a full five minutes, so 10:25:00 becomes 10:30:00.
            final long fiveMinutes = 5 * 60 * 1000;
            long twentyMinutes = 20 * 60 * 1000;
            IRequestResultProcessor requestResultProcessor = new IRequestResultProcessor() {
                @Override
                public boolean processResult(ServerRequestResult result) {
                    // Runs after the addresses edit reply and lets the queued time edit go on only
                    // when that reply still leaves the time unset, so a time the server already
                    // holds is kept.
                    return orderTime.hours == -1 || orderTime.minutes == -1;
                }
            };

            // false keeps the dialog up. When the processor returns false, the callback hides the
            // dialog itself.
            resumeAndEdit.add(createEditOrderRequest(servicesList,false, requestResultProcessor));
            long time = Calendar.getInstance().getTimeInMillis() + twentyMinutes;
            // round up to the next 5 minutes
            time = time + (fiveMinutes - (time % fiveMinutes));
            Date d = new Date(time);
            servicesList = new ServicesList();
            // Date.getHours and getMinutes use the device's local time zone.
            servicesList.data.add(createTimeServiceType(d.getHours(), d.getMinutes()));
            resumeAndEdit.add(createEditOrderRequest(servicesList, true, null));
        }

        // The dialog is shown before the queue starts; the request passed true, or one whose
        // processor stops the chain, hides it.
        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(resumeAndEdit);
    }

    /**
     * Sends one changed option. No dialog is shown for it, and the hide on success does nothing
     * when none is up.
     */
    private void editOrder(TaxiServiceType changedService){
        Log.i(LOG_TAG, "editOrder changedService: name = " + changedService.name + "; value = " + changedService.value + "; type = " + changedService.type);
        ServicesList servicesList = new ServicesList();
        servicesList.data.add(changedService);
        ServerCommunications.getInstance().doAsyncRequestToServer(createEditOrderRequest(servicesList, true, null));
    }

    /**
     * Builds up to three requests in order: comment, time, then finish.
     */
    private boolean finishOrder(){

        String commentStr = commentEditText.getText().toString();
        ArrayList<IServerRequest> finish = new ArrayList<>();
        if (commentStr.length() > 0){
            ServicesList servicesList = new ServicesList();
            TaxiServiceType comment = new TaxiServiceType();
            comment.type = "comment";
            comment.value = commentStr;
            servicesList.data.add(comment);
            // false keeps the dialog up, because the finish request queued last is the one that
            // hides it.
            finish.add(createEditOrderRequest(servicesList, false, null));
        }
        String timeStr = timeTextView.getText().toString();
        // Formatted the same short way as the field, so an untouched field matches and the time is
        // not sent again.
        String timePreviouslySet = getStartDateString(orderTime.hours, orderTime.minutes, false);
        // A time is sent only when the text differs from what the server last reported. An empty
        // field stops submission with a message.
        if (timeStr.length() > 0 && timeStr.compareTo(timePreviouslySet) != 0){
            ServicesList servicesList = new ServicesList();
            TaxiServiceType date = new TaxiServiceType();
            date.type = "date_start";
            // The field's text is sent as typed, in whatever format it holds.
            date.value = timeStr;
            servicesList.data.add(date);
            finish.add(createEditOrderRequest(servicesList, false, null));
        }
        else if (timeStr.length() == 0){
            Toast.makeText(this, getResources().getString(R.string.Please_set_time), Toast.LENGTH_LONG).show();
            return false;
        }
        finish.add(createFinishOrderRequest(true));

        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(finish);
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; onCreate also calls it with the title.
     * isShown checks visibility up the view tree, and the title switches between the Expand and
     * Collapse texts.
     */
    public void toggle_contents(View v) {
        if (expander_content.isShown()) {
            ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 0);
            anim.setDuration(200);
            expander_content.startAnimation(anim);
            expander_content.setVisibility(View.GONE);
            additionalServicesExpanded = false;
            expander_title.setText(getResources().getString(R.string.Expand));
        } else {
            expander_content.setVisibility(View.VISIBLE);
            additionalServicesExpanded = true;
            ScaleAnimation anim = new ScaleAnimation(1, 1, 0, 1);
            anim.setDuration(200);
            expander_content.startAnimation(anim);
            expander_title.setText(getResources().getString(R.string.Collapse));
        }
    }

    /**
     * Recursive: a child ViewGroup is searched first, and a Switch, not being a ViewGroup, is
     * added by the else branch; calling it twice adds duplicates.
     */
    protected void getAllSwitches(ViewGroup view){
        for (int i = 0; i < view.getChildCount(); ++ i)
        {
            View child = view.getChildAt(i);

            if (child instanceof ViewGroup)
            {
                getAllSwitches((ViewGroup) child);
            }
            else if (child instanceof Switch)
            {
                switches.add((Switch) child);
            }

        }
    }

    /**
     * New keys win and old keys fill the rest: current {a:1,b:2} with edited {b:3,c:4} gives
     * {b:3,c:4,a:1}. It returns null when either object is null or has no keys, because names()
     * gives null for an empty object, and the caller then keeps the old choice.
     */
    private JSONObject mergeCurrentChoiceJSONS(JSONObject currentUserChoice, JSONObject currentlyEditedOptions){
        JSONObject mergedCurrentUserChoice = new JSONObject();
        if (currentUserChoice == null || currentlyEditedOptions == null)
            return null;

        JSONArray currentlyEditedNames = currentlyEditedOptions.names();
        JSONArray alreadyEditedNames = currentUserChoice.names();
        if (currentlyEditedNames == null || alreadyEditedNames == null)
            return null;

        try {
            for (int editedIndex = 0; editedIndex < currentlyEditedNames.length(); ++ editedIndex){
                // Values are copied as strings through getString.
                String value = currentlyEditedOptions.getString(currentlyEditedNames.getString(editedIndex));
                mergedCurrentUserChoice.put(currentlyEditedNames.getString(editedIndex), value);
            }
            for (int alreadyEditedIndex = 0; alreadyEditedIndex < alreadyEditedNames.length(); ++ alreadyEditedIndex){
                if (!mergedCurrentUserChoice.has(alreadyEditedNames.getString(alreadyEditedIndex))) {
                    String value = currentUserChoice.getString(alreadyEditedNames.getString(alreadyEditedIndex));
                    mergedCurrentUserChoice.put(alreadyEditedNames.getString(alreadyEditedIndex), value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mergedCurrentUserChoice;
    }

    /**
     * One entry per field in addressesAndCoordsFields order, with the field name as type and the
     * stored text as value; name is left unset.
     */
    private ServicesList createAddressesServiceList(){
        ServicesList addresses = new ServicesList();
        addresses.data = new ArrayList<>();
        for (String addrOrCoord : addressesAndCoordsFields) {
            TaxiServiceType type = new TaxiServiceType();
            type.type = addrOrCoord;
            type.value = addressesAndCoords.get(addrOrCoord);
            addresses.data.add(type);
        }
        return addresses;
    }

    /**
     * Both name and type are "date_start", and the value uses the format with seconds.
     */
    private TaxiServiceType createTimeServiceType(int hours, int minutes){
        String timeStr = getStartDateString(hours, minutes, true);
        TaxiServiceType date = new TaxiServiceType();
        date.name = "date_start";
        date.type = "date_start";
        date.value = timeStr;
        return date;
    }

    /**
     * Stores the raw reply, parses the options, rebuilds the control maps, reads the choice with
     * its time into orderTime, then posts setControls. doNext reports false until a success, and
     * onError hides the dialog only when no success came first.
     */
    private IServerRequest createResumeOrderRequest(final boolean hideProgressOnSuccess){
        IServerRequest resumeOrder = new ServerRequestResumeOrder(){

            private boolean doNext = false;
            @Override
            public void onSuccess(ServerRequestResult result) {
                serverAvailableOptionsStr = result.resultDescription;
                Log.i(LOG_TAG, "resumeRequest result = " + result.resultDescription);
                serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
                Log.i(LOG_TAG, "resumeRequest serverAvailableOptions.size = " + serverAvailableOptions.size());
                initControlsMapping(serverAvailableOptions, controlIdToTaxiServiceType, taxiServiceNameToControlId);
                currentUserChoice = JsonResponseHelper.extractCurrentChoice(result.resultDescription, userChoiceOptionNames);
                Log.i(LOG_TAG, "resumeRequest currentUserChoice = " + String.valueOf(currentUserChoice));
                JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, true);
                Log.i(LOG_TAG, "resumeRequest orderTime = " + orderTime.hours + ":" + orderTime.minutes );
                setControlsInMainLooper(serverAvailableOptions);

                if (hideProgressOnSuccess)
                    hideProgressDialog();
                doNext = true;
            }

            @Override
            public void onError(ServerRequestResult result) {
                if (!doNext)
                    hideProgressDialog();
                AlertActivity.showAlert(SubmitOrderActivityUI.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };
        return resumeOrder;
    }

    /**
     * Posts the reply's cost, merges the edited keys into currentUserChoice, and passes only the
     * edited keys to parseUserChoice. The processor, when given, may turn doNext off, and the
     * dialog is hidden when this request was told to close it or doNext is off.
     */
    private IServerRequest createEditOrderRequest(ServicesList changedServices, final boolean hideProgressOnSuccess, final IRequestResultProcessor requestResultProcessor){

        IServerRequest editOrder = new ServerRequestEditOrder(changedServices) {

            boolean doNext = true;
            @Override
            public void onSuccess(ServerRequestResult result) {
                String cost = JsonResponseHelper.extractCost(result.resultDescription);
                setCostInMainLooper(cost);
                JSONObject currentlyEditedUserChoice = JsonResponseHelper.extractCurrentChoice(result.resultDescription, userChoiceOptionNames);
                JSONObject mergedUserChoice = mergeCurrentChoiceJSONS(currentUserChoice, currentlyEditedUserChoice);
                if (mergedUserChoice != null)
                    currentUserChoice = mergedUserChoice;
                JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentlyEditedUserChoice, false);
                setControlsInMainLooper(serverAvailableOptions);

                if (requestResultProcessor != null)
                    doNext = requestResultProcessor.processResult(result);

                if (hideProgressOnSuccess || !doNext)
                    hideProgressDialog();

            }

            @Override
            public void onError(ServerRequestResult result) {
                hideProgressDialog();
                AlertActivity.showAlert(SubmitOrderActivityUI.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };
        return editOrder;
    }

    /**
     * A reply starting with "SERVICE FAULT" is replaced by the Server_error resource text; other
     * errors are shown as received.
     */
    private IServerRequest createFinishOrderRequest(final boolean hideProgress){
        IServerRequest finishRequest =  new ServerRequestFinishOrder(){

            @Override
            public void onSuccess(ServerRequestResult result) {
                if (hideProgress)
                    hideProgressDialog();
            }

            @Override
            public void onError(ServerRequestResult result) {
                String error;
                if (result.resultDescription.startsWith("SERVICE FAULT"))
                    error = SubmitOrderActivityUI.this.getResources().getString(R.string.Server_error);
                else
                    error = result.resultDescription;
                AlertActivity.showAlert(SubmitOrderActivityUI.this, error);
                hideProgressDialog();
            }
        };
        return finishRequest;
    }

    /**
     * Uses today's date with the given hour and minute, or tomorrow's when that time of day has
     * already passed. Seconds come from the current clock and appear only with withSeconds.
     * Either part at -1 gives the Not_set text.
     */
    String getStartDateString(int hours, int minutes, boolean withSeconds){
        // When the hour and minute equal the current ones, date keeps the current seconds and is
        // not before now, so it stays today; at 23:50 a request for 0:15 rolls to tomorrow.
        Log.i(LOG_TAG, "getStartDateString: hours = " + hours + "; minutes = " + minutes);
        Calendar now = Calendar.getInstance();
        Date date = now.getTime();
        if (hours != -1 && minutes != -1){
            date.setHours(hours);
            date.setMinutes(minutes);
            if (date.before(now.getTime()))
                date.setDate(date.getDate() + 1);
            if (withSeconds)
                return DateFormat.format("dd.MM.yyyy HH:mm:ss", date).toString();
            else
                return DateFormat.format("dd.MM.yyyy HH:mm", date).toString();
        }
        else
            return getResources().getString(R.string.Not_set);
    }

    /**
     * Creates a dialog only when none is up, so repeated calls do not stack. It cannot be
     * cancelled, so it stays until hideProgressDialog runs.
     */
    private void showProgressDialog(){
        synchronized (progressDialogLock){
            if (progressDialog == null){
                progressDialog = new ProgressDialog(SubmitOrderActivityUI.this);
                progressDialog.setMessage(getResources().getString(R.string.Receiving_data_from_server));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    /**
     * Always clears the field, so the next show builds a new dialog.
     */
    private void hideProgressDialog(){
        synchronized (progressDialogLock){
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Returns a new TaxiServiceType built from the first entry whose name matches exactly, or logs
     * and returns null when none does.
     */
    private TaxiServiceType findTaxiServiceByName(ArrayList<TaxiServiceType> servicesList, String name){
        TaxiServiceType taxiServiceType = null;
        for (TaxiServiceType serviceType : servicesList){
            if (serviceType.name.compareTo(name) == 0) {
                taxiServiceType = new TaxiServiceType(serviceType);
                break;
            }
        }

        if (taxiServiceType == null)
            Log.e(LOG_TAG, "findTaxiServiceByName: service " + name + " not found");

        return taxiServiceType;
    }
}
