/*
 * Runs the order form of a taxi client. The form holds a reorderable list of pickup, stop and
 * destination addresses, car-class radio buttons, extra-option switches, a start time, a comment
 * and a payment choice, and each change is sent to the server as an order edit. Requests are
 * anonymous subclasses of the server request classes, and their callbacks post ResumeOrderResult,
 * EditOrderResult and OrdersChainFinished events to AsyncWork, which hands them to this activity's
 * handlers; those handlers change views only through main-looper posts. Those handlers, the
 * control-id maps and the switch listeners all share the server's option lists
 * (serverAvailableOptions) and the last known choice (currentUserChoice). On restart, onCreate
 * restores state from the instance bundle, otherwise from the UserInputPrefs preferences, and
 * otherwise starts a new order from the calling intent; submission chains the comment, time and
 * finish requests and returns a history record to the caller.
 */
package taxi.step.client.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taxi.step.client.R;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.AddressInfo1;
import taxi.step.client.data.Child;
import taxi.step.client.data.OrderHistoryData;
import taxi.step.client.data.OrderTime;
import taxi.step.client.data.ServicesList;
import taxi.step.client.data.TaxiServiceType;
import taxi.step.client.draglistview.DragListOnBindViewHolder;
import taxi.step.client.draglistview.MySwipeRefreshLayout;
import taxi.step.client.location.LocationAddressHelper;
import taxi.step.client.serverapi.IRequestResultProcessor;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestEditOrder;
import taxi.step.client.serverapi.ServerRequestFinishOrder;
import taxi.step.client.serverapi.ServerRequestResetOrder;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.serverapi.ServerRequestResumeOrder;

/**
 * Takes three listener roles at once: drawer menu items, the car-class RadioGroup and the
 * extra-option switches. Each check change is turned into an order edit through the control-id
 * maps built by initControlsMapping.
 */
public class SubmitOrderActivityNavBar
                            extends AppCompatActivity
                            implements NavigationView.OnNavigationItemSelectedListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    private static final String     LOG_TAG = "SubmitOrderActivity";
    /**
     * Preferences file written by putAddressesAndCoordinatesToSharedPrefs when the screen
     * finishes, read back by extractAddressAndCoordinatesFromSharedPrefs in onCreate, and emptied
     * by clearAll after a submitted or discarded order.
     */
    public  static final String     USER_INPUT_PREFS = "UserInputPrefs";
    /**
     * 20 × 60 × 1000 = 1,200,000 ms. It is added to the current time wherever the order start
     * falls back to the nearest possible time.
     */
    private static final int        TWENTY_MINUTES = 20 * 60 * 1000;

    /**
     * Request codes passed to startActivityForResult; onActivityResult handles SET_CHILDREN_SEATS,
     * EDIT_STOP_LOCATION, SET_TIME and SET_COMMENT.
     */
    private static final int        SET_ADDITIONAL_SERVICES_REQUEST = 0;
    private static final int        SET_TIME_REQUEST = 1;
    private static final int        SET_CHILDREN_SEATS = 2;
    private static final int        EDIT_STOP_LOCATION = 3;
    private static final int        SET_TIME = 4;
    private static final int        SET_COMMENT = 5;

    /**
     * Result codes this screen hands back through setResult: RESULT_BACK_PRESSED after the discard
     * dialog, RESULT_QUIT_APPLICATION from the drawer's exit item, and RESULT_PRELIMINARY_ORDER
     * when a finished order starts more than twenty minutes ahead.
     */
    public  static final int        RESULT_DROP_SOURCE = 1;
    public  static final int        RESULT_DROP_DESTINATION = 2;
    public  static final int        RESULT_BACK_PRESSED = 3;
    public  static final int        RESULT_REQUEST_ADDRESS = 4;
    public  static final int        RESULT_QUIT_APPLICATION = 5;
    public  static final int        RESULT_PRELIMINARY_ORDER = 6;

    /**
     * Keys that JsonResponseHelper.extractCurrentChoice picks out of each resume and edit reply to
     * build currentUserChoice; finishActivityInMainLooper reads car_class_selected from the
     * result.
     */
    public static final String[]    userChoiceOptionNames = {"car_body_type_selected",
                                                             "car_class_selected",
                                                             "services_selected",
                                                             "discount_selected",
                                                             "date_start",
                                                             "source"};

    /**
     * The same seven type keys that createAddressesServiceList sends to describe the route.
     */
    private static final String[]   addressesAndCoordsFields = {"source",
                                                                "source_coords",
                                                                "destination",
                                                                "destination_coords",
                                                                "stops",
                                                                "stops_coords",
                                                                "route"};

    private SharedPreferences       userInputPrefs = null;
    private HashMap<String, String> serverToOrderOptionNameMapping = null;
    /**
     * Receives events posted by request callbacks and by the drag list, and dispatches them in
     * AsyncWork.execute to the handle methods of this activity.
     */
    private AsyncWork               internalEventHandler = null;
    /**
     * Parsed form of childrenSeats, rebuilt each time that string is read back or returned by
     * ChildrenActivity; editChildren sums its counts.
     */
    private List<Child>             children = null;

    /**
     * Starts as two entries from createAddressInfos; stops are inserted between them, and index 0
     * and the last index are treated as the route's source and destination throughout the class.
     */
    private ArrayList<AddressInfo1> addressInfos = null; //list of source and destination addresses
    /**
     * Option groups from the server keyed by group name. The switch listener writes enabled flags
     * into these lists directly, so they track what the user has chosen as well as what the server
     * sent.
     */
    private HashMap<String, ServicesList> serverAvailableOptions = null;
    /**
     * Raw server reply the options were parsed from; it is saved to the bundle and preferences so
     * the options can be rebuilt without a request. Empty after a restore means no reply had
     * arrived yet.
     */
    private String                  serverAvailableOptionsStr = null;
    private LinearLayout            expander_content;
    private TextView                expander_title;
    /**
     * Set when the comment screen returns; the fresh-start path of onCreate skips initOrder while
     * it is true and then clears it.
     */
    private boolean                 commentSet = false;
    /**
     * Comment and time text read back from saved state; onCreate copies them into their views.
     */
    private String                  commentStr;
    private String                  timeStr;

    /**
     * Last known server-side choice. Replies are merged into it by mergeCurrentChoiceJSONS, so
     * keys missing from a reply keep their earlier values.
     */
    private JSONObject              currentUserChoice = null;

    /**
     * Filled by initControlsMapping; a value is null when the server list had no service of the
     * expected name, and the listeners then ignore that control.
     */
    private HashMap<Integer, TaxiServiceType>   controlIdToTaxiServiceType = null; //maps control IDs to taxi services
    /**
     * Reverse lookup by exact service name, used by setControls to find which radio button or
     * switch to check.
     */
    private HashMap<String, Integer>            taxiServiceNameToControlId = null; //maps taxi service names to control IDs

    private RadioGroup              carClassesRadioGroup = null;
    private TextView                commentEditText = null;
    private TextView                costTextView = null;
    /**
     * Guards progressDialog, which both UI code and request callbacks show or hide.
     */
    private Object                  progressDialogLock = new Object();
    private ProgressDialog          progressDialog = null;

    /**
     * Price as text; a value starting with '-' or 'null' is shown as 0 by setCost, so the default
     * "-1" means no price yet.
     */
    private String                  cost = "-1";
    /**
     * Start-time fields filled through parseUserChoice; -1 in day, hours or minutes counts as
     * unset and makes initOrder send a default time.
     */
    private OrderTime               orderTime = new OrderTime();
    /**
     * Start time in milliseconds, set only by the picker dialog's set button;
     * finishActivityInMainLooper compares it with now plus twenty minutes, and the initial 0
     * counts as an immediate order.
     */
    private long                    orderTimeInMillis = 0;

    private FrameLayout             dragListContainer = null;
    private MySwipeRefreshLayout    dragListRefreshLayout = null;
    /**
     * Height of one list row, kept from the first report only; updateDragListContainerHeight
     * multiplies it by the entry count.
     */
    private int                     dragListLineHeight = 0;
    /**
     * Counter for AddressInfo1 ids; each created entry takes the next value, and the adapter
     * reports that id as the row's stable id.
     */
    private int                     dragListItemUniqueId = 0;

    private DragListView            addressesListView = null;

    /**
     * While true, car-class changes are not sent to the server. It is cleared one second after
     * creation by CarClassRadioButtonsHack, or when the chain with id 100 finishes, whichever
     * comes first.
     */
    private boolean                 isInitial = true;

    /**
     * additionalServicesExpanded is saved and restored with the form; childrenExpanded and
     * plackardExpanded follow their switches through setChildrenGroup and setPlacardGroup.
     */
    private boolean                 additionalServicesExpanded = false;
    private boolean                 childrenExpanded = false;
    private boolean                 plackardExpanded = false;
    /**
     * Blocks a second submission while a finish chain is pending; it is reset on a local failure
     * in onClick and by the finish request's onError. onClick touches it under submitOrderLock.
     */
    private boolean                 orderFinished = false;
    private Object                  submitOrderLock = new Object();

    /**
     * The five extra-option switches; initControlsMapping ties each to a server service through
     * its view id.
     */
    private Switch                  childrenSwitch = null;
    private Switch                  animalSwitch = null;
    private Switch                  placardSwitch = null;
    private Switch                  smokingSwitch = null;
    private Switch                  englishDriverSwitch = null;

    private TextInputEditText       childrenNumberAndAge = null;

    /**
     * Car class index from the calling intent, -1 when absent; it is applied once the first chain
     * finishes.
     */
    private int                     carClassFromMain = -1;
    /**
     * Seat description as text, round-tripped through ChildrenActivity, the bundle and the
     * preferences.
     */
    private String                  childrenSeats;
    private Toolbar  toolbar         = null;
    private DrawerLayout            drawer = null;
    private NavigationView          navigationView = null;
    private View                    childrenGroup = null;
    private View                    placardGroup = null;

    private Spinner                 spinnerPayment;
    private Timer                   timer = null;
    private TextView                timeTextView = null;

    /**
     * Builds the views and listeners, then restores state in a fixed order: bundle, else
     * preferences, else the address in the calling intent, and starts the server conversation when
     * the saved state doesn't already cover it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_order_nav_bar);

        // Created before anything else so that request callbacks always have somewhere to post
        // their events.
        internalEventHandler = new AsyncWork(this);

        // Starts the one-second timer that clears isInitial and attaches the radio group to
        // onCheckedChanged.
        initCarClassesRadioButtons();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // выдвижной DRAWER
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle (
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);         //Навешиваю слушателя на бургер меню
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

 //               Выбор способа оплаты

        spinnerPayment = (Spinner) findViewById(R.id.spinnerPayment);

        // Selection changes in the payment spinner go to PaymentSelectionListener.
        spinnerPayment.setOnItemSelectedListener(new SubmitOrderActivityNavBar.PaymentSelectionListener());

        costTextView = (TextView)findViewById(R.id.ride_cost);

        expander_content = (LinearLayout) findViewById(R.id.options_content);

        childrenSwitch = (Switch)findViewById(R.id.children);
        childrenSwitch.setOnCheckedChangeListener(this);

        animalSwitch = (Switch)findViewById(R.id.animals);
        animalSwitch.setOnCheckedChangeListener(this);

        placardSwitch = (Switch)findViewById(R.id.placard);
        placardSwitch.setOnCheckedChangeListener(this);

        smokingSwitch = (Switch)findViewById(R.id.smoking);
        smokingSwitch.setOnCheckedChangeListener(this);

        englishDriverSwitch = (Switch)findViewById(R.id.english_driver);
        englishDriverSwitch.setOnCheckedChangeListener(this);


        timeTextView = (TextView) findViewById(R.id.timeTextView);

        //        RecyclerView drag & drop list
        addressesListView = (DragListView) findViewById(R.id.list_view);
        // Drags are vertical only; after a drop, StopPointDragListener resends the reordered
        // route.
        addressesListView.setDragListListener(new SubmitOrderActivityNavBar.StopPointDragListener());
        addressesListView.setCanDragHorizontally(false);
        // The floating copy shown during a drag uses its own layout, filled by AddressDragItem
        // from the pressed row.
        DragItem  dragItem = new AddressDragItem(this, R.layout.list_item_addresses_dragging); //произвольная иконка перетаскиваемого объекта
        addressesListView.setCustomDragItem(dragItem);

        //comment
        commentEditText = (TextView) findViewById(R.id.editTextComment);
        String teststr = "Тестовый заказ, просьба не брать";
        // The comment field starts with preset text; a saved or returned comment replaces it later
        // in onCreate or onActivityResult.
        commentEditText.setText(teststr);

        childrenNumberAndAge = (TextInputEditText) findViewById(R.id.children_number_and_age);
        // Tapping the seat field opens ChildrenActivity instead of editing the text in place.
        childrenNumberAndAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChildrenActivity();
            }
        });

        //children and placard labels

        childrenGroup = findViewById(R.id.children_group);
        placardGroup = findViewById(R.id.placard_group);


        // Must run after childrenGroup, placardGroup and the switches are found, since it builds
        // expanders from them and checks the switches' state.
        initExpander(savedInstanceState);
        TextView childrenLabel = (TextView) findViewById(R.id.children_text);
        // Each option label is the option name with a smaller second line showing an added amount
        // and the currency string.
        childrenLabel.setText(Html.fromHtml(getString(R.string.option_kids) + "<br><small>(+100 " +
                getString(R.string.Currency) + ")</small>"));

        TextView animalLabel = (TextView) findViewById(R.id.animals_text);
        animalLabel.setText(Html.fromHtml(getString(R.string.option_pets) + "<br><small>(+50 " +
                getString(R.string.Currency) + ")</small>"));

        TextView placardLabel = (TextView) findViewById(R.id.placard_text);
        placardLabel.setText(Html.fromHtml(getString(R.string.option_nameboard) + "<br><small>(+100 " +
                getString(R.string.Currency) + ")</small>"));

        TextView smokingLabel = (TextView) findViewById(R.id.smoking_text);
        smokingLabel.setText(Html.fromHtml(getString(R.string.option_smoking) + "<br><small>(+50 " +
                getString(R.string.Currency) + ")</small>"));

        TextView englishDriverLabel = (TextView) findViewById(R.id.english_driver_text);
        englishDriverLabel.setText(Html.fromHtml(getString(R.string.option_english) + "<br><small>(+100 " +
                getString(R.string.Currency) + ")</small>"));

        userInputPrefs = getSharedPreferences(USER_INPUT_PREFS, MODE_PRIVATE);


        //Обрабатываем нажатие по тексту в свитчах, что бы они переключались.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Switch sw = (Switch)((LinearLayout)view.getParent()).getChildAt(0);
                Log.i(LOG_TAG, "View.OnClickListener: onClick: id = " + view.getId());
                // toggle flips the checked state, which fires onCheckedChanged; callOnClick then
                // runs any click listener set on the switch itself.
                sw.toggle();
                sw.callOnClick();
            }
        };
        // Collects every Switch under ride_options into the switches field before the label
        // listeners are attached.
        getAllSwitches((ViewGroup)findViewById(R.id.ride_options));
        for (Switch s : switches) {
            ((TextView)((LinearLayout)s.getParent()).getChildAt(1)).setOnClickListener(listener);
        }

        // The maps must exist before either extraction runs, because both call initControlsMapping
        // with them.
        controlIdToTaxiServiceType = new HashMap<>();
        taxiServiceNameToControlId = new HashMap<>();
        // Two empty entries that the extraction or the intent address then fill in.
        addressInfos = createAddressInfos();


        // A true result means the whole saved state, addresses included, came back from the
        // bundle, so no request is sent to the server unless the options had not come yet.
        if (extractAddressAndCoordinatesFromBundle(savedInstanceState)) {

            timeTextView.setText(timeStr);
            commentEditText.setText(commentStr);
            // Checks the radio button and switches to match the restored options and redraws the
            // list, time and seat views.
            setControls(serverAvailableOptions);
            // Turned before the server's first reply: no options were saved, so they are asked for.
            if (serverAvailableOptionsStr.isEmpty()) {
                initOrder(false);
            }

        } else {

            // The preferences extraction returns false when nothing usable was saved, because
            // empty strings fail to parse as JSON arrays; only then is the server order reset and
            // the intent's address used.
            boolean needToResetOrder = false;

            if (!extractAddressAndCoordinatesFromSharedPrefs(userInputPrefs)) {
                needToResetOrder = true;
                children = ChildrenActivity.setChildrenFromString(childrenSeats);

                Intent callingIntent = getIntent();
                AddressInfo1 addressInfo = null;
                //we have to take address, that was set by user in MainActivity before and forward to EditAddressActivity
                //but be careful - this address can be changed in MainActivity and then it equals null
                if (callingIntent != null) {
                    Address address = (Address)callingIntent.getParcelableExtra(this.getResources().getString(R.string.address_extra_name));
                    String addressStr = LocationAddressHelper.getStreetAndNumber(address);
                    // -1 when the caller passed no car class.
                    carClassFromMain = callingIntent.getIntExtra(this.getResources().getString(R.string.car_class_extra_name), -1);
                    Log.i(LOG_TAG, "onCreate: addressStr = " + addressStr + "; carClassFromMain = " + carClassFromMain);



                    if (address != null) {
                        addressInfo = new AddressInfo1 (address, addressStr, dragListItemUniqueId++, false);
                    }
                }
                if (addressInfo != null) {
                    // Puts the intent's address into the selected entry, which is the source in a
                    // new list, and clears that entry's selection.
                    boolean editResult = (editAddressesInfoEntry(findSelectedAddressInfo(addressInfos), addressInfo.address, addressInfo.addressStr, false));
                    Log.i(LOG_TAG, "onCreate: editResult = " + editResult);
                }

            }

            // Text filled by the preferences extraction, either the saved values or empty strings.
            timeTextView.setText(timeStr);
            commentEditText.setText(commentStr);
            Log.i(LOG_TAG, "onCreate: savedInstanceState is null, commentSet = " + commentSet);
            if (!commentSet) {  //if the order has just been started (or the user rotated screen or something like that)
                Log.i(LOG_TAG, "onCreate: calling initOrder");
                initOrder(needToResetOrder);
            } else {
                commentSet = false;
            }
        }
        Log.i(LOG_TAG, "onCreate: calling setCost, cost = " + cost);
        // Shows the restored price, or 0 for the default "-1".
        setCost(cost);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart: addressInfos.size = " + addressInfos.size());
        // A new layout manager and adapter are set on every start, over the current addressInfos.
        addressesListView.setLayoutManager(new MyLinearLayoutManager(this));
        addressesListView.setAdapter(new AddressAdapter(addressInfos, R.layout.drag_list_item, R.id.item_address, true), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any spinner so it is not left attached to a window that is going away.
        hideProgressDialog();

        //store addresses and coordinates to sharedPreferences
        if (isFinishing() && addressInfos != null) {
            JSONArray addressesStrArray = new JSONArray();
            JSONArray addressesArray = new JSONArray();
            for (AddressInfo1 addressInfo : addressInfos) {
                // Blank entries are skipped, so the saved list can be shorter than the shown one
                // while the saved selected index still counts positions in the full list.
                if (addressInfo != null && addressInfo.address != null) {
                    addressesStrArray.put(addressInfo.addressStr);
                    Gson gson = new Gson();
                    String json = gson.toJson(addressInfo.address);
                    addressesArray.put(json);
                } else {
                    Log.i(LOG_TAG, "onDestroy: found entry but latlng or addressStr is null");
                }
            }

            int selectedIndex = findSelectedAddressInfo(addressInfos);

            // Time and comment are taken from the views as currently shown.
            putAddressesAndCoordinatesToSharedPrefs(userInputPrefs, serverAvailableOptionsStr, currentUserChoice, addressesStrArray, addressesArray, timeTextView.getText().toString(), commentEditText.getText().toString(), childrenSeats, selectedIndex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        Log.i(LOG_TAG, "onSaveInstanceState");

        //store addresses and coordinates
        JSONArray addressStrArray = new JSONArray();
        JSONArray addressesArray = new JSONArray();
        // Unlike onDestroy, entries without an address are kept; Gson writes a null address as
        // "null", so saved positions match the shown list.
        for (AddressInfo1 addressInfo : addressInfos) {
            if (addressInfo != null) {
                addressStrArray.put(addressInfo.addressStr);
                Gson gson = new Gson();
                String json = gson.toJson(addressInfo.address);
                addressesArray.put(json);
            } else {
                Log.i(LOG_TAG, "onSaveInstanceState: addressInfo is null");
            }
        }

        int selectedIndex = findSelectedAddressInfo(addressInfos);
        Log.i(LOG_TAG, "onSaveInstanceState: putting selectedIndex = " + selectedIndex);

        putAddressesAndCoordinatesToBundle(outState, serverAvailableOptionsStr, currentUserChoice, addressStrArray, addressesArray, childrenSeats, selectedIndex);

        //Save visibility for expander
        View optionsContent = findViewById(R.id.options_content);
        // The key is the view id plus "_expanded", the same key initExpander reads back.
        outState.putBoolean(optionsContent.getId() + "_expanded",optionsContent.isShown() );
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed");
        // Back never leaves directly: the dialog asks first, and only its OK button resets the
        // order and finishes.
        showQuestionDialog();
    }

    /**
     * Turns a car-class radio check into an order edit. A check of an option the server already
     * marks enabled is ignored, so setControls checking the server's choice does not echo back,
     * and while isInitial is true nothing is sent.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Unmapped ids give null and are ignored, as does -1 when the group is cleared.
        TaxiServiceType newOptionSelected = controlIdToTaxiServiceType.get(checkedId);
        if (newOptionSelected == null) {
            Log.e(LOG_TAG, "onCheckChanged control with id = " + checkedId + " is not tied to service");
            return;
        }
        Log.i(LOG_TAG, "onCheckChanged newOptionSelected name = " + newOptionSelected.name + "; type = " + newOptionSelected.type);

        // The service's type names its server group, so the three main classes and the two
        // minivans are found in their separate groups.
        ServicesList servicesList = serverAvailableOptions.get(newOptionSelected.type);
        if (servicesList == null) {
            return;
        }

        TaxiServiceType thisOptionInMainMap = findTaxiServiceByName(servicesList.data, newOptionSelected.name);
        if (thisOptionInMainMap == null) {
            return;
        }

        Log.i(LOG_TAG, "onCheckChanged thisOptionInMainMap name = " + thisOptionInMainMap.name + "; type =" + thisOptionInMainMap.type + "; enabled = " + thisOptionInMainMap.enabled);

        if (!thisOptionInMainMap.enabled && !isInitial) { //notify server only about changed options
            TaxiServiceType optionSelected = new TaxiServiceType(newOptionSelected);
            // The copy's type is swapped from the server group name to the order field name before
            // sending; its value stays the chosen class's own value.
            optionSelected.type = JsonResponseHelper.serverToOrderOptionNameMapping.get(optionSelected.type);
            editOrder(optionSelected);
        } else {
            Log.i(LOG_TAG, "onCheckedChanged: isInitial = " + isInitial + "; nothing to do");
        }
    }

    /**
     * Turns a switch toggle into an edit carrying every enabled option of the switch's group as
     * one comma-separated list.
     */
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

        // The children and placard flags follow the switch before the check below, so they change
        // even when nothing is sent.
        if (compoundButton.getId() == placardSwitch.getId()) {
            setPlacardGroup(isChecked);
        }

        if (compoundButton.getId() == childrenSwitch.getId()) {
            setChildrenGroup(isChecked);
        }

        // When the switch already agrees with the server's list, as after setControls checks it,
        // nothing is sent.
        if (isChecked && thisOptionInMainMap.enabled) {
            return; //actually this should not happen
        } else if (!isChecked && !thisOptionInMainMap.enabled) {
            return; //actually this should not happen
        }

        String additionalOptionsSelected = "";

        // Writes the new state into the shared list itself and collects enabled values in list
        // order; with list values 3, 7 and 9, where 3 is enabled and 9 is switched on, this builds
        // "3,9,".
        for (TaxiServiceType service : servicesList.data) {
            if (service.name.compareTo(newOptionSelected.name) == 0) {
                service.enabled = isChecked;
            }
            if (service.enabled) {
                additionalOptionsSelected += service.value;
                additionalOptionsSelected += ",";
            }
        }
        // Drops the trailing comma, so "3,9," becomes "3,9"; with nothing enabled the string stays
        // empty and is sent as it is.
        if (additionalOptionsSelected.length() > 0) {
            additionalOptionsSelected = additionalOptionsSelected.substring(0, additionalOptionsSelected.length() - 1);
        }

        Log.i(LOG_TAG, "onCheckedChanged additionalOptionsSelected = " + additionalOptionsSelected);

        // The edit carries the group's whole enabled list, not only the toggled option, under the
        // order field name for the group.
        TaxiServiceType optionSelected = new TaxiServiceType(newOptionSelected);
        optionSelected.type = JsonResponseHelper.serverToOrderOptionNameMapping.get(optionSelected.type);
        optionSelected.value = additionalOptionsSelected;

        editOrder(optionSelected);
    }

//*********************************** Меню и выдвижной-Drawer ***********************

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Exit returns the checked car class as an index with RESULT_QUIT_APPLICATION, for example
        // car3 gives 2 and no checked button gives -1. History opens RidesActivity on top of this
        // screen, and the drawer closes in every case.
        int id = item.getItemId();

        switch(id)
        {
            case R.id.nav_exit:
                // init result and set it
                Intent resultIntent = new Intent();
                resultIntent.putExtra(this.getResources().getString(R.string.car_class_extra_name),
                        carClassId2Index(carClassesRadioGroup.getCheckedRadioButtonId()));
                setResult(RESULT_QUIT_APPLICATION, resultIntent);
                finish();
                break;
            case R.id.nav_history:
                startRidesActivity();
                break;
            default:
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

//****************************************************** КНОПКИ ***********************

    public void onClick(View v) {
        Log.i(LOG_TAG, "onClick");

        // Click handler for the add, submit, seat, comment and time views, chosen by view id.
        switch (v.getId()) {
            case R.id.buttonAddPoint:
                if (findSelectedAddressInfo(addressInfos) == -1) { //нет выбранных записей
                    // With no entry selected, a blank selected entry goes just before the
                    // destination, turning [source, destination] into [source, blank,
                    // destination]; the map result later fills whichever entry is selected.
                    insertAddressesInfosEntry(addressInfos.size() - 1, null, "", true); //создает пустую запись перед последней и выделяет её
                }
                // Opens the map with no address at zoom 18; the result arrives as
                // EDIT_STOP_LOCATION.
                startEditLocationActivity(null, 18.0F, false);
                break;
            case R.id.buttonSubmitOrder:
                // The lock and flag keep a double tap from queuing two finish chains; the flag is
                // put back whenever submission does not start.
                synchronized (submitOrderLock) {
                if (!orderFinished) { //to prevent sending order twice bcoz button is clickable
                    orderFinished = true;
                    // Only the two ends must have addresses; blank stops are left out of the route
                    // later.
                    if (addressInfos.get(0).address != null &&
                        addressInfos.get(addressInfos.size() - 1).address != null  ) {
                        if (!finishOrder()) {
                            orderFinished = false;
                        }
                    } else {
                        orderFinished = false;
                        Toast.makeText(this, getResources().getString(R.string.enter_address), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.e(LOG_TAG, "order already finished");
                }
                }
                break;
            case R.id.children_number_and_age:
                startChildrenActivity();
                break;
            case R.id.editTextComment:
                Intent intent = new Intent();
                // The comment screen starts from the current text and its result returns as
                // SET_COMMENT.
                intent.putExtra(this.getResources().getString(R.string.comment_extra_name), commentEditText.getText().toString());
                intent.setClass(getApplicationContext(), CommentToDriverActivity.class);
                startActivityForResult(intent, SET_COMMENT);
                break;
            case R.id.timeTextView:
                    // Opens the picker at the stored order time fields.
                    showDateTimePickerDialog(orderTime.year, orderTime.month, orderTime.day, orderTime.hours, orderTime.minutes);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_CHILDREN_SEATS:
                if (resultCode == RESULT_OK && data != null) {

                    // The returned seat text is shown, parsed into children and sent at once as a
                    // seat-count edit.
                    childrenSeats = data.getStringExtra(this.getResources().getString(R.string.children_extra_name));
                    childrenNumberAndAge.setText(childrenSeats);
                    children = ChildrenActivity.setChildrenFromString(childrenSeats);
                    editChildren(children);
                }
                break;
            case EDIT_STOP_LOCATION:
                if (resultCode == RESULT_OK) {

                    Address addressFromMap =
                            (Address)data.getParcelableExtra(this.getResources().getString(R.string.address_extra_name));
                    if (addressFromMap != null) { //возможно, следует рассмотреть случай, когда пользователь поменял только кординаты, но не адрес.
                        String addressStr = LocationAddressHelper.getStreetAndNumber(addressFromMap);
                        // Fills the selected entry and clears its selection; with nothing selected
                        // the index is -1 and the edit does nothing.
                        editAddressesInfoEntry(findSelectedAddressInfo(addressInfos), addressFromMap, addressStr, false);

                        // A new adapter redraws the list with the edited text.
                        addressesListView.setAdapter(
                                new AddressAdapter(addressInfos, R.layout.drag_list_item, R.id.item_address, true),
                                false
                        );

                    }


                    // The route goes to the server only once both ends are set; the reply updates
                    // cost and controls through EditOrderResult.
                    if (addressInfos.get(0).address != null &&
                            addressInfos.get(addressInfos.size() - 1).address != null) {
                        showProgressDialog();
                        ServicesList addressesList = createAddressesServiceList();
                        IServerRequest editAddresses = createEditOrderRequest(addressesList, true, null, 0);
                        ServerCommunications.getInstance().doAsyncRequestToServer(editAddresses);
                    }
                } else if (resultCode == RESULT_CANCELED) { //edit operation was canceled
                    // On cancel, a blank stop that was just added is removed, a blank source or
                    // destination stays but loses its selection, and an entry with an address is
                    // only unselected.
                    int selectedIndex = findSelectedAddressInfo(addressInfos);
                    if (selectedIndex != -1) {
                        if (addressInfos.get(selectedIndex).address == null) {
                            if (selectedIndex > 0  && selectedIndex < addressInfos.size() - 1) {
                                addressInfos.remove(selectedIndex);
                                addressesListView.getAdapter().notifyDataSetChanged();
                            } else {
                                selectAddressesInfoEntry(selectedIndex, false); //unselect
                            }
                        } else {
                            boolean selectResult = selectAddressesInfoEntry(selectedIndex, false); //unselect
                            Log.i(LOG_TAG, "edit canceled, unselect addressInfos entry result = " + selectResult);
                        }
                    }
                }
                break;
            case SET_TIME:
                if (resultCode == RESULT_OK && data != null) {
                    // Missing extras give true for nearestTime and -1 for the fields, and either
                    // case sends now plus twenty minutes.
                    boolean nearestTime =
                            data.getBooleanExtra(this.getResources()
                                    .getString(R.string.nearest_time_extra_name), true);
                    int year =
                            data.getIntExtra(this.getResources()
                                    .getString(R.string.year_extra_name), -1);
                    int month =
                            data.getIntExtra(this.getResources()
                                    .getString(R.string.month_extra_name), -1);
                    int day =
                            data.getIntExtra(this.getResources()
                                    .getString(R.string.day_extra_name), -1);
                    int hours =
                            data.getIntExtra(this.getResources()
                                    .getString(R.string.hours_extra_name), -1);
                    int minutes =
                            data.getIntExtra(this.getResources()
                                    .getString(R.string.minutes_extra_name), -1);
                    Log.i(LOG_TAG, "nearestTime = " + nearestTime + "; year = " + year + "; month = " +
                            month + "; day = " + day + "; hours = " + hours + "; minutes = " + minutes);

                    Date orderDate;

                    // A picked time is used only when every field came back and nearest time is
                    // off.
                    if (year != -1 && month != -1 && day != -1 && hours != -1 && minutes != -1 && !nearestTime) {

                        orderDate = getOrderDate(year, month, day, hours, minutes);

                    } else {
                        long time = Calendar.getInstance().getTimeInMillis() + SubmitOrderActivityNavBar.TWENTY_MINUTES;

                        orderDate = new Date(time);
                    }

                    showProgressDialog();
                    ServicesList date = new ServicesList();
                    // Date getters give the year from 1900 and the month from 0, the same
                    // convention createTimeServiceType and getOrderDate expect.
                    date.data.add(createTimeServiceType(orderDate.getYear(), orderDate.getMonth(), orderDate.getDate(), orderDate.getHours(), orderDate.getMinutes()));
                    IServerRequest changeDate = createEditOrderRequest(date, true, null, 0);
                    ServerCommunications.getInstance().doAsyncRequestToServer(changeDate);
                }
                break;
            case SET_COMMENT:
                // Set even when the comment screen was cancelled, which makes a later fresh-start
                // onCreate skip initOrder once.
                commentSet = true;
                if (resultCode == RESULT_OK && data != null) {
                    String comment = data.getStringExtra(this.getResources().getString(R.string.comment_extra_name));
                    commentEditText.setText(comment);
                }
                break;
            default:
                break;
        }
    }

//*************************************** Bundle ***********************************


    private void putAddressesAndCoordinatesToBundle(Bundle bundle, String serverAvailableOptionsStr, JSONObject currentUserChoice, JSONArray addressesStrArray, JSONArray addressesArray, String childrenSeats, int selectedIndex) {

        // The options string and user choice are written only when present, so a restore then gets
        // the getters' defaults for them.
        if (serverAvailableOptionsStr != null && !serverAvailableOptionsStr.isEmpty()) {
            bundle.putString(this.getResources().getString(R.string.available_services_extra_name), serverAvailableOptionsStr);
        }
        if (currentUserChoice != null) {
            Log.i(LOG_TAG, "putAddressesAndCoordinatesToBundle: currentUserChoice: " + currentUserChoice);

            bundle.putString(this.getResources().getString(R.string.current_user_choice_extra_name), currentUserChoice.toString());
        }

        // Address texts and Gson-serialized Address objects go in two parallel arrays that
        // extractAddressesFromJson reads by the same index.
        bundle.putString(this.getResources().getString(R.string.addresses_extra_name), addressesStrArray.toString());
        bundle.putString(this.getResources().getString(R.string.coordinates_extra_name), addressesArray.toString());
        // Saves the cost field, which holds whatever setCost or setCostInMainLooper stored last.
        bundle.putString(this.getResources().getString(R.string.cost_extra_name), cost);
        Log.i(LOG_TAG, "putAddressesAndCoordinatesToBundle: cost = " + cost);
        bundle.putBoolean(this.getResources().getString(R.string.additional_services_expanded_extra_name), additionalServicesExpanded);
        // Time and comment are read from the views here, while the preferences variant takes them
        // as parameters.
        String timeStr = timeTextView.getText().toString();
        bundle.putString(this.getResources().getString(R.string.time_extra_name), timeStr);
        String commentStr = commentEditText.getText().toString();  // вот здесь получение комменты
        bundle.putString(this.getResources().getString(R.string.comment_extra_name), commentStr); // здесь же передача комменты
        bundle.putString(this.getResources().getString(R.string.children_extra_name), childrenSeats);
        // Index of the selected entry, or -1; extractAddressesFromJson marks that position
        // selected again.
        bundle.putInt(this.getResources().getString(R.string.selected_address_extra_name), selectedIndex);
        Log.i(LOG_TAG, "putAddressAndCoordinatesToBundle stored in putAdBundle: ; selectctedIndex = " + selectedIndex);
    }

    /**
     * Writes the same fields under the same resource-string keys as
     * putAddressesAndCoordinatesToBundle, but into UserInputPrefs, so both extractors read
     * identical data.
     */
    private void putAddressesAndCoordinatesToSharedPrefs(SharedPreferences prefs, String serverAvailableOptionsStr, JSONObject currentUserChoice, JSONArray addressesStrArray, JSONArray addressesArray, String time, String comment, String childrenSeats, int selectedIndex) {

        SharedPreferences.Editor editor = prefs.edit();

        if (serverAvailableOptionsStr != null && !serverAvailableOptionsStr.isEmpty()) {
            editor.putString(this.getResources().getString(R.string.available_services_extra_name), serverAvailableOptionsStr);
        }
        if (currentUserChoice != null) {
            Log.i(LOG_TAG, "putAddressesAndCoordinatesToSharedPrefs: currentUserChoice: " + currentUserChoice);

            editor.putString(this.getResources().getString(R.string.current_user_choice_extra_name), currentUserChoice.toString());
        }

        editor.putString(this.getResources().getString(R.string.addresses_extra_name), addressesStrArray.toString());
        editor.putString(this.getResources().getString(R.string.coordinates_extra_name), addressesArray.toString());
        editor.putString(this.getResources().getString(R.string.cost_extra_name), cost);
        editor.putBoolean(this.getResources().getString(R.string.additional_services_expanded_extra_name), additionalServicesExpanded);
        editor.putString(this.getResources().getString(R.string.time_extra_name), time);
        editor.putString(this.getResources().getString(R.string.comment_extra_name), comment);
        editor.putString(this.getResources().getString(R.string.children_extra_name), childrenSeats);
        editor.putInt(this.getResources().getString(R.string.selected_address_extra_name), selectedIndex);

        // commit writes synchronously, so the data is stored before the activity is gone.
        editor.commit();

        Log.i(LOG_TAG, "putAddressesAndCoordinatesToSharedPrefs stored in sharedPrefs: ; addressesStrArray = " + addressesStrArray.toString());
    }

    /**
     * Restores the whole form from a saved-instance bundle. It returns true only if both address
     * arrays parse; a null bundle returns false at once.
     */
    private boolean extractAddressAndCoordinatesFromBundle(Bundle bundle) {

        boolean result = false;
        if (bundle == null) {
            Log.e(LOG_TAG, "extractAddressAndCoordinatesFromBundle bundle is null, returning " + result);
            return result;
        }

        try {
            Log.i(LOG_TAG, "extracting data from savedInstanceState");

            // Options are parsed and mapped to controls first, since parseUserChoice below
            // receives these same lists.
            serverAvailableOptionsStr = bundle.getString(this.getResources().getString(R.string.available_services_extra_name), "");
            Log.i(LOG_TAG, "serverAvailableOptionsStr = " + serverAvailableOptionsStr);
            serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
            initControlsMapping(serverAvailableOptions, controlIdToTaxiServiceType, taxiServiceNameToControlId);

            cost = bundle.getString(this.getResources().getString(R.string.cost_extra_name), "-1");
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle: cost = " + cost);
            String currentUserChoiceStr = bundle.getString(this.getResources().getString(R.string.current_user_choice_extra_name), "");
            Log.i(LOG_TAG, "currentUserChoiceStr = " + currentUserChoiceStr);
            additionalServicesExpanded = bundle.getBoolean(this.getResources().getString(R.string.additional_services_expanded_extra_name), false);

            timeStr = bundle.getString(this.getResources().getString(R.string.time_extra_name));
            commentStr = bundle.getString(this.getResources().getString(R.string.comment_extra_name));
            childrenSeats = bundle.getString(this.getResources().getString(R.string.children_extra_name));
            children = ChildrenActivity.setChildrenFromString(childrenSeats);

            // Without the key getInt gives 0, which marks the source as selected.
            int selectedIndex = bundle.getInt(this.getResources().getString(R.string.selected_address_extra_name));
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromBundle: selectedIndex = " + selectedIndex);

            String addresses =
                    bundle.getString(this.getResources().getString(R.string.addresses_extra_name), "");
            String coordinates =
                    bundle.getString(this.getResources().getString(R.string.coordinates_extra_name), "");

            // An empty or malformed string throws here and the call returns false, even though the
            // fields above were already set.
            JSONArray coordinatesJson = new JSONArray(coordinates);
            JSONArray addressesJson = new JSONArray(addresses);

            extractAddressesFromJson(coordinatesJson, addressesJson, selectedIndex);

            // A choice that fails to parse leaves currentUserChoice as it was and does not fail
            // the restore.
            try {
                currentUserChoice = new JSONObject(currentUserChoiceStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Passes the restored choice to parseUserChoice with orderTime, the object setControls
            // later formats into the time text.
            JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, false);

            result = true;

        } catch(JSONException e) {
            Log.e(LOG_TAG, "extractAddressAndCoordinatesFromBundle JSONException: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Same steps as the bundle variant, with defaults for missing keys: empty strings and -1 for
     * the selected index. An empty address string makes JSONArray throw, so a file that was never
     * written returns false.
     */
    private boolean extractAddressAndCoordinatesFromSharedPrefs(SharedPreferences prefs) {

        boolean result = false;
        try {

            serverAvailableOptionsStr = prefs.getString(this.getResources().getString(R.string.available_services_extra_name), "");
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs serverAvailableOptionsStr = " + serverAvailableOptionsStr);
            serverAvailableOptions = JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
            initControlsMapping(serverAvailableOptions, controlIdToTaxiServiceType, taxiServiceNameToControlId);

            cost = prefs.getString(this.getResources().getString(R.string.cost_extra_name), "-1");
            String currentUserChoiceStr = prefs.getString(this.getResources().getString(R.string.current_user_choice_extra_name), "");
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs currentUserChoiceStr = " + currentUserChoiceStr);
            additionalServicesExpanded = prefs.getBoolean(this.getResources().getString(R.string.additional_services_expanded_extra_name), false);

            timeStr = prefs.getString(this.getResources().getString(R.string.time_extra_name), "");
            commentStr = prefs.getString(this.getResources().getString(R.string.comment_extra_name), "");
            childrenSeats = prefs.getString(this.getResources().getString(R.string.children_extra_name), "");
            children = ChildrenActivity.setChildrenFromString(childrenSeats);
            String addresses =
                    prefs.getString(this.getResources().getString(R.string.addresses_extra_name), "");
            String coordinates =
                    prefs.getString(this.getResources().getString(R.string.coordinates_extra_name), "");

            // -1 means no entry is marked selected after the restore.
            int selectedIndex = prefs.getInt(this.getResources().getString(R.string.selected_address_extra_name), -1);

            JSONArray coordinatesJson = new JSONArray(coordinates);
            JSONArray addressesJson = new JSONArray(addresses);

            extractAddressesFromJson(coordinatesJson, addressesJson, selectedIndex);

            //restore currentUserChoice from the previously saved value
            try {
                currentUserChoice = new JSONObject(currentUserChoiceStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, false);
            result = true;
            Log.i(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs extracted from prefs: ; addresses = " + addresses +
                    "; coordinates = " + coordinates);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "extractAddressAndCoordinatesFromSharedPrefs JSONException: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Relies on the list starting as [source, destination] and on ascending indexes. For saved [A,
     * B, C], index 0 edits the source to A, index 1 inserts B at position 1, and index 2 is then
     * the destination's position and is edited to C.
     */
    private void extractAddressesFromJson(JSONArray coordinatesJson, JSONArray addressesJson, int selectedIndex) {

        for (int index = 0; index < addressesJson.length(); index++) {
            try {
                String addressStr = addressesJson.getString(index);
                // Both arrays are read by the same index; a JSONException for one index skips only
                // that entry.
                String addressGsonStr = coordinatesJson.getString(index);
                Gson gson = new Gson();
                // A saved "null" yields a null Address, leaving that entry blank.
                Address address = gson.fromJson(addressGsonStr, Address.class);

                if (index == 0 || index == addressesJson.length() - 1) { //this is source or destination, existing entry
                    editAddressesInfoEntry(index, address, addressStr, index == selectedIndex ? true : false);
                } else {
                    insertAddressesInfosEntry(index, address, addressStr, index == selectedIndex ? true : false);
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "extractAddressesFromJson JSONException = " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites address, text and selection of an existing entry; returns false when the index is
     * outside the list, including -1, or the slot holds null.
     */
    private boolean editAddressesInfoEntry(int index, Address address, String addressStr, boolean selected) {

        if (addressStr == null) { //затычка пустоты
            addressStr = new String();
        }

        if (index > -1 && addressInfos.size() > index) {
            AddressInfo1 addressInfoToEdit = addressInfos.get(index);
            if (addressInfoToEdit != null) {
                Log.i(LOG_TAG, "editAddressesInfoEntry: index = " + index + "; addressStr = " + addressStr + "; selected = " + selected);
                addressInfoToEdit.address = address;
                addressInfoToEdit.addressStr = addressStr;
                addressInfoToEdit.selected = selected;
                return true;
            } else {
                Log.e(LOG_TAG, "editAddressesInfoEntry: can't edit, addressInfoToEdit is null; index = " + index);
            }
        }
        return false;
    }

    //очистка адреса в записи
    private boolean dropAddressesInfoEntry(int index, boolean selected) {

        // Blanks an entry instead of removing it, which keeps the source and destination positions
        // in the list.
        if (index > -1 && addressInfos.size() > index) {
            AddressInfo1 addressInfo = addressInfos.get(index);
            addressInfo.address = null;
            addressInfo.addressStr = "";
            addressInfo.selected = selected;
            return true;
        }
        return false;
    }

    //установка отметки, что конкретный адрес выделен
    private boolean selectAddressesInfoEntry(int index, boolean selected) {

        // Only the flag changes; redrawing is left to the caller.
        if (index > -1 && addressInfos.size() > index) {
            addressInfos.get(index).selected = selected;
            return true;
        }
        return false;
    }

    /**
     * Adds a new entry at index, shifting later entries one place; index must be between 0 and the
     * list size. Each new entry takes a fresh id from dragListItemUniqueId.
     */
    private AddressInfo1 insertAddressesInfosEntry(int index, Address address, String addressStr, boolean selected) {
        AddressInfo1 addressInfo = new AddressInfo1(address, addressStr, dragListItemUniqueId++, selected);
        Log.i(LOG_TAG, "insertAddressesInfoEntry: index = " + index + "; addressInfos.size = " + addressInfos.size());
        if (addressInfo != null) {
            addressInfos.add(index, addressInfo); //вставляем в указанное место объект
        }
        return addressInfo;
    }

//********************************* Расширение данных ************

    private void setChildrenGroup(boolean isChecked) {
        // Records the switch state in childrenExpanded; this method does not change the group's
        // visibility.
        LinearLayout layout = (LinearLayout) findViewById(R.id.children_group);
        if (isChecked) {
            Log.i(LOG_TAG, "setChildrenGroup to visible");
            childrenExpanded = true;
        } else {
            Log.i(LOG_TAG, "setChildrenGroup to gone");
            childrenExpanded = false;
        }
    }

    private void setPlacardGroup(boolean isChecked) {
        // Records the switch state in plackardExpanded; this method does not change the group's
        // visibility.
        LinearLayout layout = (LinearLayout) findViewById(R.id.placard_group);
        if (isChecked) {
            Log.i(LOG_TAG, "setPlacardGroup to visible");
            plackardExpanded = true;
        } else {
            Log.i(LOG_TAG, "setPlacardGroup to gone");
            plackardExpanded = false;
        }
    }

    //empty source (selected) and destination entries
    private ArrayList<AddressInfo1> createAddressInfos() {
        // Source first and selected, destination last, so the first map result fills the source.
        ArrayList<AddressInfo1> addressInfos = new ArrayList<>();
        addressInfos.add(new AddressInfo1(null, "", dragListItemUniqueId++, true));
        addressInfos.add(new AddressInfo1(null, "", dragListItemUniqueId++, false));
        return addressInfos;
    }


    private void initExpander(Bundle savedInstanceState) {
        // options_title toggles options_content; the two callbacks swap the title's right-hand
        // arrow between up and down.
        View root = findViewById(R.id.options_content);

        View title = findViewById(R.id.options_title);
        Expander expander = new Expander(root, title);
        expander.setOnExpanded(new Expander.AnimationEnd() {
            @Override public void invoke(View content, View toggler) {
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.arrow_up);
                ((TextView)toggler).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        });
        expander.setOnCollapsed(new Expander.AnimationEnd() {
            @Override public void invoke(View content, View toggler) {
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.arrow_down);
                ((TextView)toggler).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            }
        });


        // A saved expanded flag reopens the content directly and shows the up arrow.
        if (savedInstanceState != null) {
            Boolean expanded = savedInstanceState.getBoolean(root.getId() + "_expanded", false);
            if (expanded) {
                root.setVisibility(View.VISIBLE);
                Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.arrow_up);
                ((TextView)title).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        }

        //Раскрываемый текст для детей
        Expander children = new Expander(childrenGroup,childrenSwitch);

        //Раскрываемый текст для табличек
        Expander placard = new Expander(placardGroup,placardSwitch);

        //Проверка на свитч при открытии,  может показать старые данные.
        if(childrenSwitch.isChecked())
            childrenGroup.setVisibility(View.VISIBLE);

        // Groups of switches already checked start visible; setControls also opens them when the
        // server marks the option enabled.
        if(placardSwitch.isChecked())
            placardGroup.setVisibility(View.VISIBLE);
    }
//*************************** Классы машин ****************

    private void initCarClassesRadioButtons()
    {
        // After 1000 ms the Timer's own thread clears isInitial, even if the first server chain is
        // still running; radio changes after that are sent as edits.
        Timer timerCarClassRadioButtonsHack = new Timer();
        timerCarClassRadioButtonsHack.schedule(new CarClassRadioButtonsHack(), 1000);

        carClassesRadioGroup = (RadioGroup) findViewById(R.id.carClassesRadioGroup);

        RadioButton car1 = (RadioButton) findViewById(R.id.car1);
        // Each label is the class name with a smaller second line made of a number and
        // R.string.minute.
        car1.setText(Html.fromHtml(getString(R.string.car_class_economy) + "<br /><small>5 " + getString(R.string.minute) + "</small>"));
        RadioButton car2 = (RadioButton) findViewById(R.id.car2);
        car2.setText(Html.fromHtml(getString(R.string.car_class_comfort) + "<br /><small>10 " + getString(R.string.minute) + "</small>"));
        RadioButton car3 = (RadioButton) findViewById(R.id.car3);
        car3.setText(Html.fromHtml(getString(R.string.car_class_business) + "<br /><small>15 " + getString(R.string.minute) + "</small>"));
        RadioButton car4 = (RadioButton) findViewById(R.id.car4);
        // car4 and car5 are the six- and eight-seat minivans, as initControlsMapping maps them by
        // their server names.
        car4.setText(Html.fromHtml(getString(R.string.car_class_minivan) + " 6 " + getString(R.string.seats) + "<br /><small>" + getString(R.string.preorder) + "</small>"));
        RadioButton car5 = (RadioButton) findViewById(R.id.car5);
        car5.setText(Html.fromHtml(getString(R.string.car_class_minivan) + " 8 " + getString(R.string.seats) + "<br /><small>" + getString(R.string.preorder) + "</small>"));

        // The listener is attached after the labels are set; a check before the maps are filled
        // finds no service and is ignored.
        carClassesRadioGroup.setOnCheckedChangeListener(this);
    }

//************************************* Мапим серверные опции на контролы ***********************************

    private void initControlsMapping(HashMap<String, ServicesList> serverAvailableOptions, HashMap<Integer, TaxiServiceType> controlIdToTaxiServiceType, HashMap<String, Integer> taxiServiceNameToControlId) {

        // Ties controls to server services by exact name. The list at serverOptions[1] must hold
        // the three radio names, [0] the two minivan names and [2] the five switch names. A name
        // that isn't found is stored with a null service, which the listeners treat as an unmapped
        // control. All three lists must be present, because .data is read without a check. Entries
        // are only added or overwritten, never removed.
        if (serverAvailableOptions == null) {
            Log.e(LOG_TAG, "initControlIdToTaxiServiceMapping serverAvailableOptions is null");
            return;
        }

        ArrayList<TaxiServiceType> servicesList;

        servicesList =
                serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName).data;
        controlIdToTaxiServiceType.put(
                R.id.car1,
                findTaxiServiceByName(servicesList, "Эконом"));
        // Each name goes into the reverse map even when the lookup found nothing.
        taxiServiceNameToControlId.put("Эконом", R.id.car1);
        controlIdToTaxiServiceType.put(
                R.id.car2,
                findTaxiServiceByName(servicesList, "Комфорт"));
        taxiServiceNameToControlId.put("Комфорт", R.id.car2);
        controlIdToTaxiServiceType.put(
                R.id.car3,
                findTaxiServiceByName(servicesList, "Бизнес"));
        taxiServiceNameToControlId.put("Бизнес", R.id.car3);

        // The minivan radios come from a different server group than the first three, which is why
        // onCheckedChanged looks up the group by the service's own type.
        servicesList =
                serverAvailableOptions.get(JsonResponseHelper.serverOptions[0].optionName).data;
        controlIdToTaxiServiceType.put(
                R.id.car4,
                findTaxiServiceByName(servicesList, "Минивэн 6 мест"));
        taxiServiceNameToControlId.put("Минивэн 6 мест", R.id.car4);
        controlIdToTaxiServiceType.put(
                R.id.car5,
                findTaxiServiceByName(servicesList, "Минивэн 8 мест"));
        taxiServiceNameToControlId.put("Минивэн 8 мест", R.id.car5);

        servicesList =
                serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName).data;
        controlIdToTaxiServiceType.put(
                R.id.children,
                findTaxiServiceByName(servicesList, "Детское кресло 3-7 лет"));
        taxiServiceNameToControlId.put("Детское кресло 3-7 лет", R.id.children);
        controlIdToTaxiServiceType.put(
                R.id.animals,
                findTaxiServiceByName(servicesList, "Перевозка животного"));
        taxiServiceNameToControlId.put("Перевозка животного", R.id.animals);
        controlIdToTaxiServiceType.put(
                R.id.placard,
                findTaxiServiceByName(servicesList, "Встреча с табличкой"));
        taxiServiceNameToControlId.put("Встреча с табличкой", R.id.placard);
        controlIdToTaxiServiceType.put(
                R.id.smoking,
                findTaxiServiceByName(servicesList, "Курящий водитель"));
        taxiServiceNameToControlId.put("Курящий водитель", R.id.smoking);
        controlIdToTaxiServiceType.put(
                R.id.english_driver,
                findTaxiServiceByName(servicesList, "Знание английского"));
        taxiServiceNameToControlId.put("Знание английского", R.id.english_driver);
    }

//*************************************** Окраска данных в кнопках ****************

    private void setControls(HashMap<String, ServicesList> serverAvailableOptions) {

        // A missing car-class group ends the method before the list and time are redrawn; a
        // missing option group only skips the switches.
        if (serverAvailableOptions == null) {
            Log.i(LOG_TAG, "setControls serverAvailableOptions is null returning");
            return;
        }
        //выбор класса машины
        ServicesList servicesList =
                serverAvailableOptions.get(JsonResponseHelper.serverOptions[1].optionName);
        if (servicesList == null) {
            Log.i(LOG_TAG, "setControls servicesList is null 1 returning");
            return;
        }

        // getEnabled gives the index of the enabled class or -1. Checking the button fires
        // onCheckedChanged, which sends nothing because that option is already enabled.
        int enabledIndex = servicesList.getEnabled();
        if (enabledIndex != -1) {
            carClassesRadioGroup.check(taxiServiceNameToControlId.get(servicesList.data.get(enabledIndex).name));
        }

        //выбор доп. опций
        servicesList =
                serverAvailableOptions.get(JsonResponseHelper.serverOptions[2].optionName);
        if (servicesList != null) {
            // Switches are only turned on here; an option the server lists as disabled leaves its
            // switch as it is.
            for (TaxiServiceType serviceType : servicesList.data) {
                if (!serviceType.enabled
                        || !taxiServiceNameToControlId.containsKey(serviceType.name)) {
                    continue;
                }
                Switch sw = (Switch)findViewById(taxiServiceNameToControlId.get(serviceType.name));
                if (sw != null) {
                    Log.i(LOG_TAG, "setControls: checking service: " + serviceType.name);
                    // setChecked fires the switch listener, whose agreement check returns early
                    // because the option is already enabled.
                    sw.setChecked(true);

                    if (sw == childrenSwitch) {
                        childrenGroup.setVisibility(View.VISIBLE);
                    }

                    if (sw == placardSwitch) {
                        placardGroup.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            Log.i(LOG_TAG, "setControls servicesList is null 2");
        }
        // The list, time text and seat text are redrawn on every call, so each resume or edit
        // reply refreshes them.
        addressesListView.setAdapter(new AddressAdapter(addressInfos, R.layout.drag_list_item, R.id.item_address, true), false);
        // Shows the "not set" text when any orderTime field is -1.
        timeTextView.setText(getStartDateString(orderTime.year, orderTime.month, orderTime.day, orderTime.hours, orderTime.minutes, false));
        childrenNumberAndAge.setText(childrenSeats);
    }

    /**
     * Posts setControls to the main looper so that callers on any thread can update views.
     */
    private void setControlsInMainLooper(final HashMap<String, ServicesList> serverAvailableOptions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setControls(serverAvailableOptions);
            }
        });
    }

//*********************************************** Стоимость поездки ********************************************************
    private void setCost(String cost) {
        // Stored first, so saved state holds the same text that is shown.
        this.cost = cost;

        // "-1", any other value starting with '-', or "null" shows 0; otherwise the text is parsed
        // and grouped for the default locale, so "12500" shows as "12,500" in an English locale.
        if (cost.startsWith("-") || cost.startsWith("null")) {
            costTextView.setText("0");
        } else {
            costTextView.setText(String.format(Locale.getDefault(), "%,d", Integer.valueOf(cost)));
        }
    }

    private void setCostInMainLooper(final String cost) {
        // The field changes at once, before the posted display update runs, so a state save in
        // between already keeps the new price.
        this.cost = cost;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "setCostInMainLooper: calling setCost, cost = " + cost);
                setCost(cost);
            }
        });
    }


    private void setCarClassInMainLooper(final int carClassIndex) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check fires onCheckedChanged, which sends the class as an edit once
                // isInitial is false.
                carClassesRadioGroup.check(carClassIndex2Id(carClassIndex));
            }
        });
    }

//***********************************************Дополнительно ***************************

    private void initOrder(boolean resetOrder) {

        // Builds one request chain: an optional reset, a resume that loads options and the current
        // choice, then edits for addresses and time. A chain ending in a request with id 100
        // reports that id, which clears isInitial and applies the caller's car class.
        ServicesList orderParameters = createAddressesServiceList();
        ArrayList<IServerRequest> resumeAndEdit = new ArrayList<>();

        if (resetOrder) {
            Log.i(LOG_TAG, "initOrder: adding RESET order");
            resumeAndEdit.add(createResetOrderRequest());
        }

        // With any unset time field, the order gets a default start of now plus twenty minutes as
        // the chain's last step.
        if (orderTime.day == -1 || orderTime.hours == -1 || orderTime.minutes == -1) {

            Log.i(LOG_TAG, "initOrder: adding RESUME order point 0");
            resumeAndEdit.add(createResumeOrderRequest(false, 100));
            // Lets the address edit decide whether the time edit still runs: it returns true only
            // on success while orderTime is still incomplete, and otherwise that edit ends the
            // chain, hides the dialog and reports id 100.
            IRequestResultProcessor requestResultProcessor = new IRequestResultProcessor() {
                @Override
                public boolean processResult(ServerRequestResult result) {
                    boolean doNext =
                        orderTime.day == -1
                            || orderTime.hours == -1
                            || orderTime.minutes == -1;
                    if (result.result) {
                        return doNext;
                    }
                    return false; //if result is false then do not continue to send more requests
                }
            };
            // Addresses are sent only when both ends are set.
            if (addressInfos.get(0).address != null &&
                    addressInfos.get(addressInfos.size() - 1).address != null  ) {
                Log.i(LOG_TAG, "initOrder: adding addresses to edit order; destination = " + addressInfos.get(addressInfos.size() - 1).addressStr);
                resumeAndEdit.add(createEditOrderRequest(orderParameters, false, requestResultProcessor, 100));
            }
            long time = Calendar.getInstance().getTimeInMillis() + TWENTY_MINUTES;
            Date orderDate = new Date(time);
            ServicesList date = new ServicesList();
            date.data.add(createTimeServiceType(orderDate.getYear(), orderDate.getMonth(), orderDate.getDate(), orderDate.getHours(), orderDate.getMinutes()));
            Log.i(LOG_TAG, "initOrder: adding EDIT order with date = " + orderDate);
            // Marked as the end of the chain, so its reply hides the dialog and reports id 100.
            resumeAndEdit.add(createEditOrderRequest(date, true, null, 100));

        } else if (addressInfos.get(0).address != null &&
                 addressInfos.get(addressInfos.size() - 1).address != null) {

            // The time is already known, so the chain is a resume followed by the address edit,
            // which ends it.
            resumeAndEdit.add(createResumeOrderRequest(false, 100));
            Log.i(LOG_TAG, "initOrder: adding addresses to edit order; destination = " + addressInfos.get(addressInfos.size() - 1).addressStr);
            resumeAndEdit.add(createEditOrderRequest(orderParameters, true, null, 100));
        } else {

            Log.i(LOG_TAG, "initOrder: adding RESUME order point 1");
            // With the time set but an end missing, the resume alone ends the chain with id 0, so
            // isInitial waits for the timer.
            resumeAndEdit.add(createResumeOrderRequest(true, 0));

        }

        Log.i(LOG_TAG, "initOrder: showProcessDialog and sending request to server");
        // One dialog covers the whole chain; the request that ends the chain hides it.
        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(resumeAndEdit);
    }

    private void initCarClass(int carClassIndex) {
        Log.i(LOG_TAG, "initCarClass: carClassIndex = " + carClassIndex);
        // -1 means the caller gave no class, and the radios keep the server's choice.
        if (carClassIndex == -1) {
            return;
        }

        setCarClassInMainLooper(carClassIndex);

    }

    private void editChildren(List<Child> children) {
        // Sends the total seat count as type "seat": entries with counts 1 and 2 send "3", and an
        // empty list sends "0".
        TaxiServiceType childernService = new TaxiServiceType();
        int seats = 0;
        for (Child child : children) {
            seats += child.count;
        }
        childernService.type = "seat";
        childernService.value = Integer.toString(seats);
        editOrder(childernService);
    }

    private void resetOrder() {
        Log.i(LOG_TAG, "resetOrder");
        // A one-request chain without a dialog; the reset's onError still hides any dialog and
        // shows the alert.
        ArrayList<IServerRequest> resetOrder = new ArrayList<>();
        resetOrder.add(createResetOrderRequest());

        ServerCommunications.getInstance().doAsyncRequestsToServer(resetOrder);
    }

    private void editOrder(TaxiServiceType changedService) {

        Log.i(LOG_TAG, "editOrder changedService: name = " + changedService.name + "; value = " + changedService.value + "; type = " + changedService.type);

        IServerRequest editOrder;
        // A single-service edit that ends its own chain with id 0, so it never clears isInitial.
        showProgressDialog();
        ServicesList servicesList = new ServicesList();
        servicesList.data.add(changedService);
        editOrder = createEditOrderRequest(servicesList, true, null, 0);
        ServerCommunications.getInstance().doAsyncRequestToServer(editOrder);

    }

    /**
     * Sends the comment if there is one, the start time if the shown text differs from the stored
     * order time, and then the finish request, all in one chain. Returns false only when the time
     * text is empty; the caller then re-enables submission. History is saved as soon as the chain
     * is queued, before the server answers.
     */
    private boolean finishOrder() {
        Log.i(LOG_TAG, "finishOrder");

        String commentStr = commentEditText.getText().toString();
        ArrayList<IServerRequest> finish = new ArrayList<>();
        // An empty comment is not sent.
        if (commentStr.length() > 0) {
            ServicesList servicesList = new ServicesList();
            TaxiServiceType comment = new TaxiServiceType();
            comment.type = "comment";
            comment.value = commentStr;
            servicesList.data.add(comment);
            finish.add(createEditOrderRequest(servicesList, false, null, 0));
        }

        String timeStr = timeTextView.getText().toString();
        // Formatted without seconds, the same pattern the time view shows, so an unchanged time
        // text matches and is not resent.
        String timePreviouslySet =
                getStartDateString(orderTime.year, orderTime.month, orderTime.day, orderTime.hours,
                        orderTime.minutes, false);
        if (timeStr.length() > 0 && timeStr.compareTo(timePreviouslySet) != 0) {
            ServicesList servicesList = new ServicesList();
            TaxiServiceType date = new TaxiServiceType();
            date.type = "date_start";
            date.value = timeStr;
            servicesList.data.add(date);
            finish.add(createEditOrderRequest(servicesList, false, null, 0));
        } else if (timeStr.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.Please_set_time), Toast.LENGTH_LONG).show();
            return false;
        }


        // The finish request goes last, and its success closes the screen.
        finish.add(createFinishOrderRequest(true));
        showProgressDialog();
        ServerCommunications.getInstance().doAsyncRequestsToServer(finish);

        saveHistory();
        return true;
    }

    /**
     * Filled in onCreate by getAllSwitches; a second call would add the same switches again.
     */
    List<Switch> switches = new ArrayList<Switch>();

/*               {Добавление всех свитчей в список} */
    protected void getAllSwitches(ViewGroup view) {
        // Descends into each nested group before moving to the next sibling, so switches are
        // listed in layout order.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup) {
                getAllSwitches((ViewGroup) child);
            } else if (child instanceof Switch) {
                switches.add((Switch)child);
            }
        }
    }

    private JSONObject mergeCurrentChoiceJSONS(JSONObject currentUserChoice, JSONObject currentlyEditedOptions) {
        // Values from the edit reply win and old keys fill the gaps: {a:1, b:2} merged with {b:3}
        // gives {b:3, a:1}. Returns null when either object is null or has no keys, since names()
        // is null for an empty object; the caller then keeps the old choice.
        JSONObject mergedCurrentUserChoice = new JSONObject();
        if (currentUserChoice == null || currentlyEditedOptions == null) {
            return null;
        }
        JSONArray currentlyEditedNames = currentlyEditedOptions.names();
        JSONArray alreadyEditedNames = currentUserChoice.names();
        if (currentlyEditedNames == null || alreadyEditedNames == null) {
            return null;
        }
        try {
            for (int editedIndex = 0; editedIndex < currentlyEditedNames.length(); editedIndex++) {
                // Values are copied as strings, so a number is stored as its text.
                String value = currentlyEditedOptions.getString(currentlyEditedNames.getString(editedIndex));
                mergedCurrentUserChoice.put(currentlyEditedNames.getString(editedIndex), value);
            }
            for (int alreadyIndex = 0; alreadyIndex < alreadyEditedNames.length(); alreadyIndex++) {
                if (mergedCurrentUserChoice.has(alreadyEditedNames.getString(alreadyIndex))) {
                    continue;
                }
                String value = currentUserChoice.getString(alreadyEditedNames.getString(alreadyIndex));
                mergedCurrentUserChoice.put(alreadyEditedNames.getString(alreadyIndex), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mergedCurrentUserChoice;
    }

    private ServicesList createAddressesServiceList() {
        // Builds the route fields from addressInfos: source and destination text and coordinates
        // only when set, then stops, stop coordinates and the route, which are sent even when
        // empty.
        JSONArray sourceCoordinates = null;
        JSONArray destinationCoordinates = null;
        JSONArray stopsJson = new JSONArray();
        ServicesList addresses = new ServicesList();
        addresses.data = new ArrayList<>();
        AddressInfo1 addressInfo = addressInfos.get(0);
        TaxiServiceType type;

        if (addressInfo != null && addressInfo.address != null) {
            type = new TaxiServiceType();
            type.type = "source";
            type.value = addressInfo.addressStr;
            addresses.data.add(type);

            type = new TaxiServiceType();
            type.type = "source_coords";
            sourceCoordinates =
                    LocationAddressHelper.latAndLngToJSON(
                            addressInfo.address.getLatitude(),
                            addressInfo.address.getLongitude());
            type.value = sourceCoordinates.toString();
            addresses.data.add(type);
        }
        addressInfo = addressInfos.get(addressInfos.size() - 1);
        if (addressInfo != null && addressInfo.address != null) {
            type = new TaxiServiceType();
            type.type = "destination";
            type.value = addressInfo.addressStr;
            addresses.data.add(type);

            type = new TaxiServiceType();
            type.type = "destination_coords";
            destinationCoordinates =
                    LocationAddressHelper.latAndLngToJSON(
                            addressInfo.address.getLatitude(),
                            addressInfo.address.getLongitude());
            type.value = destinationCoordinates.toString();
            addresses.data.add(type);
        }
        // The route is source, each stop with an address, then destination; for [A, blank, C],
        // stops is [] and the route holds A's and C's coordinates.
        JSONArray route = new JSONArray();
        route.put(sourceCoordinates);
        JSONArray stopsCoordinates = new JSONArray();

        for (int i = 1; i < addressInfos.size() - 1; i++) {
            AddressInfo1 stopInfo = addressInfos.get(i);
            // Blank stops are left out of stops, stops_coords and route alike, so the three stay
            // aligned.
            if (stopInfo != null && stopInfo.address != null) {
                JSONArray addr =
                        LocationAddressHelper.latAndLngToJSON(
                                stopInfo.address.getLatitude(),
                                stopInfo.address.getLongitude());
                stopsCoordinates.put(addr);
                stopsJson.put(addressInfos.get(i).addressStr);
                route.put(addr);
            }
        }
        route.put(destinationCoordinates);

        type = new TaxiServiceType();
        type.type = "stops_coords";
        type.value = stopsCoordinates.toString();
        addresses.data.add(type);

        type = new TaxiServiceType();
        type.type = "stops";
        type.value = stopsJson.toString();
        addresses.data.add(type);

        type = new TaxiServiceType();
        type.type = "route";
        type.value = route.toString();
        addresses.data.add(type);

        return addresses;
    }

    private TaxiServiceType createTimeServiceType(int year, int month,
                                                  int day, int hours, int minutes) {
        // Uses the format with seconds; both name and type are date_start.
        String timeStr = getStartDateString(year, month, day, hours, minutes, true);
        TaxiServiceType date = new TaxiServiceType();
        date.name = "date_start";
        date.type = "date_start";
        date.value = timeStr;
        return date;
    }

    //Сброс параметров заказа
    private IServerRequest createResetOrderRequest() {
        IServerRequest resetOrder = new ServerRequestResetOrder() {
            // doNext stays false until the reset succeeds, so a failed reset does not let the
            // chain go on.
            boolean doNext = false;

            @Override
            public void onSuccess(ServerRequestResult result) {
                doNext = true;
            }

            @Override
            public void onError(ServerRequestResult result) {
                hideProgressDialog();
                AlertActivity.showAlert(SubmitOrderActivityNavBar.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };

        return resetOrder;
    }

    private IServerRequest createResumeOrderRequest(final boolean endOfOrdersChain, final int requestId) {
        IServerRequest resumeOrder = new ServerRequestResumeOrder() {
            private boolean doNext = false;
            // The chain id reported when this request ends the chain.
            private int id = requestId;

            @Override
            public void onSuccess(ServerRequestResult result) {

                // The reply is queued for handleResumeOrderResult, which parses options and choice
                // and refreshes the controls.
                internalEventHandler.handleEventAsync(new ResumeOrderResult(result));

                if (endOfOrdersChain) {
                    hideProgressDialog();
                    internalEventHandler.handleEventAsync(new OrdersChainFinished(id));
                }
                doNext = true;
            }

            @Override
            public void onError(ServerRequestResult result) {
                // The dialog is hidden only if this request had not already succeeded.
                if (!doNext) {
                    hideProgressDialog();
                }
                AlertActivity.showAlert(SubmitOrderActivityNavBar.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };

        return resumeOrder;
    }

    private IServerRequest createEditOrderRequest(final ServicesList changedServices,
                                                  final boolean endOfOrdersChain,
                                                  final IRequestResultProcessor requestResultProcessor,
                                                  final int requestId) {
        return new ServerRequestEditOrder(changedServices) {
            boolean doNext = true; //when we supply requestResultProcessor we can use it to decide when to stop
            int id = requestId;

            @Override
            public void onSuccess(ServerRequestResult result) {
                // The reply is queued before the processor runs, so cost and choice updates happen
                // even when the chain stops here.
                internalEventHandler.handleEventAsync(new EditOrderResult(result));
                if (requestResultProcessor != null) {
                    doNext = requestResultProcessor.processResult(result);
                }
                // Either the caller marked this as the last request or the processor stopped the
                // chain; both hide the dialog and report the id.
                if (endOfOrdersChain || !doNext) {
                    hideProgressDialog();
                    internalEventHandler.handleEventAsync(new OrdersChainFinished(id));
                }
            }

            @Override
            public void onError(ServerRequestResult result) {
                // An error hides the dialog and shows the server's description.
                hideProgressDialog();
                AlertActivity.showAlert(SubmitOrderActivityNavBar.this, result.resultDescription);
            }

            @Override
            public boolean doNext() {
                return doNext;
            }
        };
    }

    private IServerRequest createFinishOrderRequest(final boolean hideProgress) {
        return new ServerRequestFinishOrder() {
            @Override
            public void onSuccess(ServerRequestResult result) {
                if (hideProgress) {
                    hideProgressDialog();
                }
                // Closing runs on the main looper after the history result is built.
                finishActivityInMainLooper();
            }

            @Override
            public void onError(ServerRequestResult result) {
                // Lets the Submit button start a new attempt.
                orderFinished = false;
                String error;
                // Replies starting with "SERVICE FAULT" are replaced by the app's own server-error
                // text; others are shown as they are.
                if (result.resultDescription.startsWith("SERVICE FAULT")) {
                    error = getResources().getString(R.string.Server_error);
                } else {
                    error = result.resultDescription;
                }
                AlertActivity.showAlert(SubmitOrderActivityNavBar.this, error);
                hideProgressDialog();
            }
        };
    }

    private void showToastInMainLooper(final String message) {
        // Shows a long toast from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SubmitOrderActivityNavBar.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void finishActivityInMainLooper() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Builds the record returned to the caller: each entry's address, including null
                // for a blank entry, the shown cost and time, and orderTimeInMillis.
                OrderHistoryData orderHistoryData = new OrderHistoryData();
                orderHistoryData.addresses = new ArrayList<>();
                for (AddressInfo1 addressInfo : addressInfos) {
                    if (addressInfo != null) {
                        orderHistoryData.addresses.add(addressInfo.address);
                    } else {
                        Log.i(LOG_TAG, "finishActivityInMainLooper: addressInfo is null");
                    }
                }
                orderHistoryData.cost = costTextView.getText().toString();
                orderHistoryData.orderTime = timeTextView.getText().toString();
                orderHistoryData.orderTimeMillis = orderTimeInMillis;

                // The car class is found by matching car_class_selected against service values in
                // the "car_classes" group; no match leaves carClass unset.
                if (currentUserChoice != null) {
                    String carClass =
                            currentUserChoice.optString("car_class_selected", "");
                    if (carClass.length() > 0) {
                        ServicesList carClasses =
                                serverAvailableOptions.get("car_classes");
                        TaxiServiceType selectedCarClass =
                                findTaxiServiceById(carClasses.data, carClass);
                        if (selectedCarClass != null) {
                            orderHistoryData.carClass = selectedCarClass.name;
                        }
                    }
                }

                Intent intent = new Intent();
                JSONObject orderHistoryDataJson = OrderHistoryData.toJson(orderHistoryData);
                Log.i(LOG_TAG, "finishActivityInMainLooper: orderHistoryDataJson = " + orderHistoryDataJson);

                intent.putExtra(SubmitOrderActivityNavBar.this.getResources()
                                .getString(R.string.orders_history_extra_name),
                        orderHistoryDataJson.toString()
                );
                // An order starting no later than twenty minutes from now returns RESULT_OK, a
                // later one RESULT_PRELIMINARY_ORDER; a pick two hours ahead is preliminary, and
                // an orderTimeInMillis still at 0 counts as immediate.
                Calendar date = Calendar.getInstance();
                date.add(Calendar.MINUTE, 20);
                Date orderTime = new Date();
                orderTime.setTime(orderTimeInMillis);

                if (date.getTimeInMillis() >= orderTimeInMillis) {
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_PRELIMINARY_ORDER, intent);
                }
                // clearAll nulls addressInfos before finish, so onDestroy writes nothing back and
                // the next form starts empty.
                clearAll();
                // The comment screen's own preferences are emptied as well.
                SharedPreferences preferences =
                        getSharedPreferences(CommentToDriverActivity.COMMENT_PREFS, MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.commit();
                }

                finish();
            }
        });
    }

    //********************************* Завершение выбора  времени *********************
    String getStartDateString(int year, int month, int day, int hours, int minutes, boolean withSeconds) {
        // The year counts from 1900 and the month from 0, as java.util.Date getters give them, and
        // any -1 gives the "not set" text. Seconds, when included, come from the current clock,
        // since only the fields above are replaced.
        Log.i(LOG_TAG, "getStartDateString: year = " + year + "; month = " + month + " day = " +
            day + "; hours = " + hours + "; minutes = " + minutes);
        // Every field must be set; the output is day.month.year hours:minutes, with ":ss" added
        // when withSeconds is true.
        if (year != -1 && month != -1 && day != -1 && hours != -1 && minutes != -1) {

            Date date = getOrderDate(year, month, day, hours, minutes);

            if (withSeconds) {
                return DateFormat.format("dd.MM.yyyy HH:mm:ss", date).toString();
            } else {
                return DateFormat.format("dd.MM.yyyy HH:mm", date).toString();
            }
        }
        return getResources().getString(R.string.Not_set);
    }

//**************************************** Запуск активностей *****************************************

    /**
     * Запуск активности для выбора детских кресел
     */
    private void startChildrenActivity() {
        Intent intent = new Intent();
        // Passes the current seat text so that screen opens with it; its result returns as
        // SET_CHILDREN_SEATS.
        intent.putExtra(this.getResources().getString(R.string.children_extra_name), childrenSeats);
        intent.setClass(
                getApplicationContext(),
                ChildrenActivity.class
        );
        startActivityForResult(intent, SET_CHILDREN_SEATS);
    }

    private void startRidesActivity() {
        Intent intent = new Intent();
        intent.setClass(
                getApplicationContext(),
                    RidesActivity.class
        );
        // A plain start with no result expected.
        startActivity(intent);
    }

    private void startAddCreditCardActivity() {
        Intent intent = new Intent();
        intent.setClass(
                getApplicationContext(),
                AddCreditCardActivity.class
        );
        // Opened from the payment spinner; no result is read back.
        startActivity(intent);
    }

    private void startSetTimeActivity(
            int year, int month, int day, int hours, int minutes) {
        // Sends the fields as extras; the choice comes back under the same extra names in the
        // SET_TIME case.
        Intent intent = new Intent();
        intent.putExtra(
        this.getResources().getString(R.string.year_extra_name), year);
        intent.putExtra(
                this.getResources().getString(R.string.month_extra_name), month);
        intent.putExtra(
                this.getResources().getString(R.string.day_extra_name), day);
        intent.putExtra(
                this.getResources().getString(R.string.hours_extra_name), hours);
        intent.putExtra(
                this.getResources().getString(R.string.minutes_extra_name), minutes);
        intent.setClass(
                getApplicationContext(),
                SetTimeActivity.class);
        startActivityForResult(intent, SET_TIME);
    }

    /**
     * Информация о том, что идет процесс обмена данными с сервером
     * покрутичек по центру
     */
    private void showProgressDialog() {
        synchronized(progressDialogLock) {
            // At most one dialog exists; calls while one is showing do nothing.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.Receiving_data_from_server));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                // Not cancelable, so it stays until a request callback or onDestroy hides it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private void hideProgressDialog() {
        synchronized(progressDialogLock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Cleared even when already null, so the next show builds a new dialog.
            progressDialog = null;
        }
    }

    private void startEditLocationActivity(Address address, float zoom, boolean showAddressOnStartEdit) {
        Intent intent = new Intent();
        // The address may be null; zoom and the show-on-start flag go along as extras, and the
        // result returns as EDIT_STOP_LOCATION.
        intent.putExtra(this.getResources().getString(R.string.address_extra_name), address);
        intent.putExtra(this.getResources().getString(R.string.zoom_extra_name), zoom);
        intent.putExtra(
                this.getResources().getString(R.string.show_address_on_start_extra_name),
                showAddressOnStartEdit);
        intent.setClass(this, EditAddressNavBar.class);
        startActivityForResult(intent, EDIT_STOP_LOCATION);
    }


    private void showQuestionDialog() {
        Resources resources = this.getResources();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // OK discards the order: the server order is reset, local state and UserInputPrefs are
        // cleared, and RESULT_BACK_PRESSED goes back. "No" only closes the dialog, and since it is
        // not cancelable, Back or a tap outside does not close it.
        dialog.setMessage(resources.getString(R.string.all_data_will_be_lost));
        dialog.setPositiveButton(resources.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        resetOrder();
                        clearAll();

                        dialog.cancel();
                        setResult(RESULT_BACK_PRESSED);
                        finish();
                    }
                });
        dialog.setNegativeButton(resources.getString(R.string.NO),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
    }

    private TaxiServiceType findTaxiServiceByName(ArrayList<TaxiServiceType> servicesList, String name) { //поиск услуги по имени
        // Exact, case-sensitive match on name. Returns a new TaxiServiceType built from the first
        // match, or null, so callers such as onCheckedChanged change type and value on that new
        // object, not on the list entry.
        TaxiServiceType taxiServiceType = null;
        for (TaxiServiceType serviceType : servicesList) {
            if (serviceType.name.compareTo(name) == 0) {
                taxiServiceType = new TaxiServiceType(serviceType);
                break;
            }
        }
        return taxiServiceType;
    }

    private TaxiServiceType findTaxiServiceById(ArrayList<TaxiServiceType> servicesList, String id) {
        // Same lookup matching on value, which holds the id the server uses in car_class_selected.
        TaxiServiceType taxiServiceType = null;
        for (TaxiServiceType serviceType : servicesList) {
            if (serviceType.value.compareTo(id) == 0) {
                taxiServiceType = new TaxiServiceType(serviceType);
                break;
            }
        }
        return taxiServiceType;
    }

    //находим индекс выделенной записи
    private int findSelectedAddressInfo(ArrayList<AddressInfo1> addressInfos) {
        if (addressInfos == null) {
            Log.i(LOG_TAG, "findSelectedAddressInfo: addressInfos is null, returning -1");
            return -1;
        }

        // Returns the first selected index, or -1 when none is selected or the list is null; null
        // entries are skipped but still counted.
        int counter = -1;
        for (final AddressInfo1 addressInfo : addressInfos) {
            ++counter;
            if (addressInfo != null && addressInfo.selected) {
                Log.i(LOG_TAG, "findSelectedAddressInfo: returning " + counter);
                return counter;
            }
        }

        return -1;
    }


    private void saveHistory()
    {
        //save entered addresses to history
        JSONArray addressesArray = new JSONArray();

        // History lives in HistoryPrefs as a JSON array of Gson-serialized addresses; old entries
        // keep their order and new addresses are appended.
        SharedPreferences preferences = getSharedPreferences("HistoryPrefs", MODE_PRIVATE);
        if (preferences != null) {
            String historyStr = preferences.getString(this.getResources().getString(R.string.addresses_extra_name), null);
            ArrayList<Address> addressesFromHistory = new ArrayList<>();
            if (historyStr != null) {
                try {
                    JSONArray historyJson = new JSONArray(historyStr);
                    for (int historyIndex = 0; historyIndex < historyJson.length(); historyIndex++) {
                        String addressFromHistoryStr = historyJson.getString(historyIndex);
                        Gson gson = new Gson();
                        Address addressFromHistory = gson.fromJson(addressFromHistoryStr, Address.class);
                        addressesFromHistory.add(addressFromHistory);
                        addressesArray.put(addressFromHistoryStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //add new address to the end of history
            for (AddressInfo1 addressInfo : addressInfos) {
                if (addressInfo != null && addressInfo.address != null) {
                    boolean found = false;
                    for (Address addressFromHistory : addressesFromHistory) {
                        // An address counts as known when, for each of street, feature name and
                        // locality, the stored value is null or equal. A stored entry with null
                        // locality matches the same street and number in any locality, and one
                        // with all three null matches everything.
                        if ((addressFromHistory.getThoroughfare() == null ||
                            addressFromHistory.getThoroughfare().equals(addressInfo.address.getThoroughfare())) &&
                            (addressFromHistory.getFeatureName() == null ||
                                    addressFromHistory.getFeatureName().equals(addressInfo.address.getFeatureName())) &&
                            (addressFromHistory.getLocality() == null ||
                                    addressFromHistory.getLocality().equals(addressInfo.address.getLocality())) ) {
                            found = true;
                            break;
                        }
                    }
                    // Current addresses are compared only against the old history, so two equal
                    // entries in one order are both appended.
                    if (!found) {
                        Gson gson = new Gson();
                        String json = gson.toJson(addressInfo.address);
                        addressesArray.put(json);
                    }
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(this.getResources().getString(R.string.addresses_extra_name), addressesArray.toString());
            editor.commit();
        } else {
            Log.e(LOG_TAG, "saveHistory: preferences is null");
        }
    }

    private void clearAll()
    {
        // Resets the in-memory order and empties UserInputPrefs; addressInfos becomes null, which
        // onDestroy treats as nothing to save.
        addressInfos = null;
        cost = "-1";
        currentUserChoice = null;
        serverAvailableOptionsStr = null;

        SharedPreferences.Editor editor = userInputPrefs.edit();
        editor.clear();
        editor.commit();
    }

    private void setDragListItemHeight(int lineHeight) {
        Log.i(LOG_TAG, "setDragListItemHeight: lineHeight = " + lineHeight + "; dragListLineHeight = " + dragListLineHeight);
        if (dragListLineHeight == 0) { //we need to store line height only for the first calculated value
            dragListLineHeight = lineHeight;
            updateDragListContainerHeight();
        }
    }

//========================= event internalEventHandler ========================

    private void handleResumeOrderResult(ServerRequestResult result) {
        // The whole reply text is kept as the options string, so saved state can later rebuild the
        // options from it.
        serverAvailableOptionsStr = result.resultDescription;
        Log.i(LOG_TAG, "handleResumeOrderResult result = " + result.resultDescription);
        serverAvailableOptions =
                JsonResponseHelper.extractServerAvailableOptions(serverAvailableOptionsStr);
        Log.i(LOG_TAG, "handleResumeOrderResult serverAvailableOptions.size = " + serverAvailableOptions.size());
        // Rebuilds both control maps from the new lists.
        initControlsMapping(serverAvailableOptions, controlIdToTaxiServiceType, taxiServiceNameToControlId);
        currentUserChoice =
                JsonResponseHelper.extractCurrentChoice(result.resultDescription, userChoiceOptionNames);
        Log.i(LOG_TAG, "handleResumeOrderResult currentUserChoice = " + currentUserChoice);
        // Passes true here, unlike the edit and restore paths, which pass false.
        JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentUserChoice, true);
        Log.i(LOG_TAG, "handleResumeOrderResult orderTime = " + orderTime.hours + ":" + orderTime.minutes);

        // View changes are posted, because this handler is reached through AsyncWork.
        setControlsInMainLooper(serverAvailableOptions);
    }

    private void handleEditOrderResult(ServerRequestResult result) {

        int cost = JsonResponseHelper.extractCostAsInt(result.resultDescription);
        Log.i(LOG_TAG, "handleEditOrderResult: calling setCostInMainLooper cost = " + cost);
        // Any value above -2 is shown: -1 reaches setCost as "-1" and displays 0, while -2 or
        // lower leaves the price unchanged.
        if (cost > -2) {
            setCostInMainLooper(Integer.toString(cost));
        }

        JSONObject currentlyEditedUserChoice =  JsonResponseHelper.extractCurrentChoice(result.resultDescription, userChoiceOptionNames);
        Log.i(LOG_TAG, "handleEditOrderResult: currentlyEditedUserChoice = " + currentlyEditedUserChoice.toString());

        // Only keys in the reply change; if the merge returns null the old choice stays.
        JSONObject mergedUserChoice = mergeCurrentChoiceJSONS(currentUserChoice, currentlyEditedUserChoice);
        if (mergedUserChoice != null) {
            Log.i(LOG_TAG, "handleEditOrderResult: mergedUserChoice = " + mergedUserChoice.toString());
            currentUserChoice = mergedUserChoice;
        }
        // parseUserChoice gets only the reply's part, not the merged choice.
        JsonResponseHelper.parseUserChoice(serverAvailableOptions, orderTime, currentlyEditedUserChoice, false);
        setControlsInMainLooper(serverAvailableOptions);
    }

    /**
     * The calling screen's car class is posted only after isInitial is cleared, so that check can
     * reach the server as an edit. With none (-1), initCarClass leaves the radios as they are.
     */
    private void handleOrdersChainFinished(int id) {
        Log.i(LOG_TAG, "handleOrdersChainFinished: id = " + id);
        if (id == 100 ) { //this id only used as a chain id for the very first resume and edit
            isInitial = false;
            initCarClass(carClassFromMain);
        }
    }

    private void updateDragListContainerHeight() {
        // Height is row height times entry count, so 120 px rows and three entries give 360; a
        // zero result falls back to 250. dragListContainer must be set before this runs.
        ViewGroup.LayoutParams params = dragListContainer.getLayoutParams();
        params.height = dragListLineHeight * addressInfos.size();
        if (params.height == 0) {
            params.height = 250;
        }
        Log.i(LOG_TAG, "updateDragListContainerHeight: params.height = " + params.height);
        dragListContainer.setLayoutParams(params);
        dragListContainer.requestLayout();
    }

    private int carClassIndex2Id(int carClassIndex) {
        // Index 0 to 4 maps to car1 to car5; any other index gives -1, and checking -1 clears the
        // group.
        int result = -1;
        switch (carClassIndex) {
            case 0:
                result = R.id.car1;
                break;
            case 1:
                result = R.id.car2;
                break;
            case 2:
                result = R.id.car3;
                break;
            case 3:
                result = R.id.car4;
                break;
            case 4:
                result = R.id.car5;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Seconds and milliseconds come from the current time; the year counts from 1900 and the month
     * from 0. The fields are set together, so today's day of the month can't push the date into
     * another month.
     */
    private Date getOrderDate(int year, int month, int day, int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year + 1900, month, day, hours, minutes);
        return calendar.getTime();
    }

    //диалог выбора дня, часа и минут заказа
    private void showDateTimePickerDialog(int year, int month, int day, int hours, int minutes) {
        Calendar.getInstance();
        // The layout holds three NumberPickers; the day picker covers 30 days starting today.
        View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();

        final NumberPicker dayNumberPicker = (NumberPicker) dialogView.findViewById(R.id.dayPicker);
        dayNumberPicker.setMinValue(0);
        dayNumberPicker.setMaxValue(29);
        // Thirty labels, one for each value from 0 to 29.
        dayNumberPicker.setDisplayedValues(getDatesFromCalendar());

        final NumberPicker hoursNumberPicker = (NumberPicker) dialogView.findViewById(R.id.hourPicker);
        hoursNumberPicker.setMinValue(0);
        hoursNumberPicker.setMaxValue(23);

        final NumberPicker minutesNumberPicker = (NumberPicker) dialogView.findViewById(R.id.minutePicker);
        String[] minuteValues = new String[12]; //шаг 5 минут
        for (int i = 0; i < minuteValues.length; i++) {
            String number = Integer.toString(i * 5);
            // Pads to two digits, giving "00", "05" and so on up to "55".
            minuteValues[i] = number.length() < 2 ? "0" + number : number;
        }
        minutesNumberPicker.setDisplayedValues(minuteValues);
        minutesNumberPicker.setMinValue(0);
        minutesNumberPicker.setMaxValue(minuteValues.length - 1);

        // A stored date outside the next 30 days puts the picker on today.
        dayNumberPicker.setValue(getDayIndex(year, month, day));
        hoursNumberPicker.setValue(hours);
        // Rounds down to a 5-minute step, so 37 minutes gives index 7, shown as 35, and 55 to 59
        // give index 11, shown as 55. An index past 11 is reset to 0.
        int minutesIndex = minutes / 5;
        if (minutesIndex > minutesNumberPicker.getMaxValue()) {
            minutesIndex = 0;
        }
        minutesNumberPicker.setValue(minutesIndex);

        dialogView.findViewById(R.id.date_time_set_nearest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nearest time is now plus twenty minutes and can cross midnight: at 23:50 it
                // selects tomorrow, hour 0 and minute index 2, shown as "10".
                Calendar date = Calendar.getInstance();
                date.add(Calendar.MINUTE, 20);
                int year = date.get(Calendar.YEAR) - 1900;
                int month = date.get(Calendar.MONTH);
                int day = date.get(Calendar.DATE);
                int hours = date.get(Calendar.HOUR_OF_DAY);
                int minutes = date.get(Calendar.MINUTE);
                dayNumberPicker.setValue(getDayIndex(year, month, day));
                hoursNumberPicker.setValue(hours);
                int minutesIndex = minutes / 5;
                if (minutesIndex > minutesNumberPicker.getMaxValue()) {
                    minutesIndex = 0;
                }
                minutesNumberPicker.setValue(minutesIndex);
            }
        });

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The day index counts days from today, so index 2 means the day after tomorrow at
                // the chosen hour and minutes.
                int dayIndex = dayNumberPicker.getValue();
                Calendar date = Calendar.getInstance();
                date.add(Calendar.DATE, dayIndex);
                int year = date.get(Calendar.YEAR) - 1900;
                int month = date.get(Calendar.MONTH);
                int day = date.get(Calendar.DATE);
                int hours = hoursNumberPicker.getValue();
                int minutes = 5 * minutesNumberPicker.getValue();
                Date orderDate;
                if (year != -1 && month != -1 && day != -1 && hours != -1 && minutes != -1) {
                    orderDate = getOrderDate(year, month, day, hours, minutes);
                    // Stored for finishActivityInMainLooper, which uses it to choose between an
                    // immediate and a preliminary result.
                    orderTimeInMillis = orderDate.getTime();
                } else {
                    orderTimeInMillis = Calendar.getInstance().getTimeInMillis() + TWENTY_MINUTES;
                    orderDate = new Date(orderTimeInMillis);
                }
                showProgressDialog();
                ServicesList orderParameters = new ServicesList();
                orderParameters.data.add(createTimeServiceType(orderDate.getYear(), orderDate.getMonth(),
                        orderDate.getDate(), orderDate.getHours(), orderDate.getMinutes()));
                // A single edit ending its own chain; its reply updates orderTime and the time
                // text through setControls.
                IServerRequest changeDate = createEditOrderRequest(orderParameters, true, null, 0);
                ServerCommunications.getInstance().doAsyncRequestToServer(changeDate);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    //подписи дней на 30 дней вперёд
    private String[] getDatesFromCalendar() {
        // Entries 0 and 1 come from resources and the rest are formatted as weekday, day and month
        // in the default locale; position i is always i days from today.
        List<String> dates = new ArrayList<>();
        java.text.DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM");
        Calendar date = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            if (i == 0) {
                dates.add(getResources().getString(R.string.today));
            } else if (i == 1) {
                dates.add(getResources().getString(R.string.tomorrow));
            } else {
                dates.add(dateFormat.format(date.getTime()));
            }
            date.add(Calendar.DATE, 1);
        }
        // toArray returns a new array holding all 30 labels when the array passed in is too small.
        return dates.toArray(new String[dates.size() - 1]);
    }

    private int getDayIndex(int year, int month, int day) {
        // Compares the year from 1900, the 0-based month and the day with each of the next 30
        // days, and returns 0 when none matches.
        Calendar date = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            Log.i(LOG_TAG, "getDayIndex: comparing with " + (date.get(Calendar.YEAR) - 1900) + " " + date.get(Calendar.MONTH) + " " + date.get(Calendar.DATE));
            if (year == date.get(Calendar.YEAR) - 1900 && month == date.get(Calendar.MONTH) && day == date.get(Calendar.DATE)) {
                Log.i(LOG_TAG, "getDayIndex: returning " + i);
                return i;
            }
            date.add(Calendar.DATE, 1);
        }
        Log.i(LOG_TAG, "getDayIndex: not found, returning 0");
        return 0;
    }

    private int carClassId2Index(int carClassId) {
        // Inverse of carClassIndex2Id; unknown ids, including -1 for no selection, give -1.
        int result = -1;
        switch (carClassId) {
            case R.id.car1:
                result = 0;
                break;
            case R.id.car2:
                result = 1;
                break;
            case R.id.car3:
                result = 2;
                break;
            case R.id.car4:
                result = 3;
                break;
            case R.id.car5:
                result = 4;
                break;
            default:
                break;
        }
        return result;
    }


        /**
         * Runs once on the Timer's thread one second after onCreate and clears isInitial.
         */
        private class CarClassRadioButtonsHack extends TimerTask {
            private long orderTime;

            @Override
            public void run() {
                isInitial = false;
            }
        }
//============================= AsyncWorker ========================================

    private class ResumeOrderResult implements IInternalEvent {

        /**
         * Carries a resume reply to AsyncWork, which passes it to handleResumeOrderResult.
         */
        private ServerRequestResult result;

        public ResumeOrderResult(ServerRequestResult result) {

            this.result = result;
        }

        @Override
        public ServerRequestResult getObject() {

            return result;
        }
    }

    private class EditOrderResult implements IInternalEvent {

        /**
         * Carries an edit reply to AsyncWork, which passes it to handleEditOrderResult.
         */
        private ServerRequestResult result;

        public EditOrderResult(ServerRequestResult result) {

            this.result = result;
        }

        @Override
        public ServerRequestResult getObject() {

            return result;
        }
    }

    private class OrdersChainFinished implements IInternalEvent {

        /**
         * Chain id reported when a chain ends; 100 marks the initial chain built by initOrder.
         */
        private Integer id;

        public OrdersChainFinished(int id) {

            this.id = id;
        }

        @Override
        public Integer getObject() {

            return id;
        }
    }

    /**
     * Dispatches queued events by type to this activity's handlers; an event of any other type is
     * ignored.
     */
    private class AsyncWork extends AsyncWorker<IInternalEvent> {

        private SubmitOrderActivityNavBar submitOrderActivityNavBar;

        public AsyncWork(SubmitOrderActivityNavBar submitOrderActivityNavBar) {

            this.submitOrderActivityNavBar = submitOrderActivityNavBar;
        }

        @Override
        public void execute(IInternalEvent event) {
            Object obj = event.getObject();

            if (event instanceof EditOrderResult) {
                submitOrderActivityNavBar.handleEditOrderResult((ServerRequestResult)obj);

            } else if (event instanceof ResumeOrderResult) {
                submitOrderActivityNavBar.handleResumeOrderResult((ServerRequestResult)obj);

            } else if (event instanceof DragListOnBindViewHolder) {

                // A DragListOnBindViewHolder event carries a row height as an Integer.
                submitOrderActivityNavBar.setDragListItemHeight((Integer)obj);

            } else if (event instanceof OrdersChainFinished) {

                submitOrderActivityNavBar.handleOrdersChainFinished((Integer)obj);
            }
        }
    }



    //*****************************Интерфейсы *******************************

    private class StopPointDragListener extends DragListView.DragListListenerAdapter {

        @Override
        public void onItemDragStarted(int position) {
        }


//        После перестановки адресов отправляем обновлённый маршрут на сервер
        @Override
        public void onItemDragEnded(int fromPosition, int toPosition)
        {
            // A drop back on the same position sends nothing; otherwise the reordered route goes
            // to the server when both ends are set.
            if (fromPosition != toPosition &&
                    addressInfos.get(0).address != null &&
                    addressInfos.get(addressInfos.size() - 1).address != null) {
                ServicesList addressesList = createAddressesServiceList();
                ArrayList<IServerRequest> editAddresses = new ArrayList<>();
                editAddresses.add(createEditOrderRequest(addressesList, true, null, 0));
                ServerCommunications.getInstance().doAsyncRequestsToServer(editAddresses);
            }
        }
    }

    private class PaymentSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            Log.i(LOG_TAG, "PaymentSelectionListener ; position = " + position);

            // Only position 1 opens the card screen; other positions, including the spinner's
            // initial selection of position 0, do nothing.
            if (position == 1) {
                startAddCreditCardActivity();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class AddressDragItem extends DragItem
    {
        public AddressDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the address text and its role label from the pressed row into the floating
            // drag view.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            CharSequence toponym = ((TextView) clickedView.findViewById(R.id.address_type)).getText();
            TextView textView = (TextView) dragView.findViewById(R.id.text);

            textView.setText(text);
            TextView toponymView = (TextView) dragView.findViewById(R.id.address_type);
            toponymView.setText(toponym);
        }
    }


//*********************************  ОТОБРАЖЕНИЕ СПИСКА ***********************************************
    public class AddressAdapter extends DragItemAdapter<AddressInfo1, AddressAdapter.ViewHolder> {

        private int layoutId;
        private int grabHandleId;
        private boolean dragOnLongPress;

        AddressAdapter(ArrayList<AddressInfo1> list, int layoutId, int grabHandleId, boolean dragOnLongPress)   //конструктор
        {
            // The handle id and long-press flag are handed to each ViewHolder, which gives them to
            // the library's holder.
            this.layoutId = layoutId;
            this.grabHandleId = grabHandleId;
            this.dragOnLongPress = dragOnLongPress;
            setItemList(list);
        }

        @Override
        public long getUniqueItemId(int position) { //идентификатор адреса
            // The stable id is the entry's own unique id, so rows keep their identity while being
            // dragged.
            return mItemList.get(position).getUniqueId();
        }

        @NonNull
        @Override
        public AddressAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            return new AddressAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressAdapter.ViewHolder holder, int position) //заполнялка данными
        {
            super.onBindViewHolder(holder, position);
            AddressInfo1 data = mItemList.get(position); //адреса по позиции
            holder.itemView.setTag(data); //метод setTag	— присоединить к элементу дополнительные данные

            holder.textView.setText(data.addressStr);

            // The role follows the position: first is Source, last is Destination, and any other
            // row is a Stop; after a reorder, rebinding changes icons and labels to match.
            if (position  == 0)
            {
                holder.iconImageView.setImageResource(R.drawable.address_start);
                holder.toponymView.setText(getResources().getString(R.string.Source));
            } else if (position + 1  == getItemCount())
            {
                holder.iconImageView.setImageResource(R.drawable.address_finish);
                holder.toponymView.setText(getResources().getString(R.string.Destination));
            }
            else
            {
                holder.iconImageView.setImageResource(R.drawable.address_transit);
                holder.toponymView.setText(getResources().getString(R.string.Stop));
            }

            Log.i("INFO", "Binding in DragListView " + data.address);
        }

        public void append(AddressInfo1 address)
        {
            // The appended entry becomes the last row and is shown as the destination.
            addItem(getItemCount(), address);
            notifyDataSetChanged();
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {

            TextView textView;
            ImageView iconImageView;
            TextView toponymView;
            Button removeButton;

            ViewHolder(View itemView) {
                super(itemView, AddressAdapter.this.grabHandleId, AddressAdapter.this.dragOnLongPress);

                textView = (TextView) itemView.findViewById(R.id.text);
                textView.setSelected(true); // for moving text, otherwise text must be in center of screen

                iconImageView = (ImageView) itemView.findViewById(R.id.image_view_icon);
                toponymView = (TextView) itemView.findViewById(R.id.address_type);
                removeButton = (Button) itemView.findViewById(R.id.buttonRemoveAddress);
                // Stops are removed and the two ends are blanked. The new route is then sent and
                // the list redrawn by setControls after the reply, or, with an end missing, the
                // list is refreshed at once.
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = ViewHolder.this.getAdapterPosition();
                        if (position > 0  && position < addressInfos.size() - 1) {
                            addressInfos.remove(position);
                        } else {
                            dropAddressesInfoEntry(position, false);
                        }
                        if (addressInfos.get(0).address != null &&
                                addressInfos.get(addressInfos.size() - 1).address != null  ) {
                            ServicesList addressesList = createAddressesServiceList();
                            ArrayList<IServerRequest> editAddresses = new ArrayList<>();
                            editAddresses.add(createEditOrderRequest(addressesList, true, null, 0));
                            ServerCommunications.getInstance().doAsyncRequestsToServer(editAddresses);
                        } else {
                            //уведомление что изменился набор данных
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onItemClicked(View view) {
                // Marks the tapped entry selected so the map result fills it.
                int position = getAdapterPosition();
                if (position >= 0  && position < addressInfos.size()) {

                    final AddressInfo1 addressInfo = addressInfos.get(position);
                    selectAddressesInfoEntry(position, true);

                    if (addressInfos.size() == 2 &&
                            position == 1 &&
                            addressInfo.address == null) { //пустой пункт назначения: карта открывается на адресе отправления
                        startEditLocationActivity(addressInfos.get(0).address, 18.0F, false);
                    } else { //редактирование
                        // Otherwise the map opens on the entry's own address, with the show flag
                        // on only when that address exists.
                        startEditLocationActivity(
                                addressInfo.address, 18.0F, addressInfo.address == null ? false : true);
                    }
                }
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Consumes the long click and shows a short toast.
                Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
    }

}
