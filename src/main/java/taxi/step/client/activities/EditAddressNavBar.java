/*
 * Lets the user choose an address by dragging or tapping a map, typing street parts, speaking,
 * taking the device location or opening a search screen, and returns the chosen Address and zoom
 * to the caller. When map movement stops, onCameraIdle reverse-geocodes the map's centre pixel
 * into the address field and the text boxes; typing, speech and location fill the boxes and move
 * the camera themselves. User edits are debounced by a shared Timer whose task geocodes the typed
 * text on a background thread and posts the result to the UI thread. Location events come back
 * through the AsyncWork handler into locationChanged. Editing state is restored at creation from
 * the saved Bundle, then the preferences file, then the launching intent, and is written back in
 * onSaveInstanceState and onDestroy.
 */
package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.location.LocationAddressHelper;
import taxi.step.client.location.LocationChangedEvent;
import taxi.step.client.location.LocationCheckSettingsEvent;
import taxi.step.client.location.LocationStatusEvent;

/**
 * The activity implements the map-ready, map-click, camera-idle and speech listener interfaces
 * itself, so every callback lands here and shares its fields; the address field holds whichever
 * source wrote last.
 */
public class EditAddressNavBar extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener,
        RecognitionListener
{
    /**
     * Name of the private SharedPreferences file that onDestroy writes when the screen is
     * destroyed without finishing, and that the preferences form of restoreState reads at
     * creation.
     */
    public static final String PREFS = "prefsSubmitOrder";

    /**
     * Wraps one input field and watches its edits, turning user typing into a debounced address
     * search while treating text set through setText as programmatic. Each of the five address
     * fields gets its own holder, but all of them share the activity's single timer.
     */
    private class AddressTextViewHolder implements TextWatcher
    {
        private TextInputEditText textView;
        // set while the text is changed programmatically, so that no address search is started
        private boolean notUserEdit;
        // the first text change after construction is ignored
        private boolean isInitial;

        /**
         * Registers itself as the field's watcher; because isInitial starts true, the first change
         * event after this is a no-op.
         */
        public AddressTextViewHolder(TextInputEditText textView)
        {
            this.textView = textView;
            this.textView.addTextChangedListener(this);
            this.isInitial = true;
        }

        /**
         * Marks the next change as programmatic before setting the text, so afterTextChanged takes
         * its else branch: any pending search is cancelled instead of a new one being scheduled.
         */
        public void setText(String text)
        {
            this.notUserEdit = true;
            this.textView.setText(text);
        }

        public String getText()
        {
            return this.textView.getText().toString();
        }

        /**
         * Debounces searches: each non-empty user edit cancels the pending timer and schedules a
         * new TimerHandler FIND_ADDRESSES_DELAY ms later. Typing 'N', 'e', 'v' one second apart
         * therefore runs a single lookup 3000 ms after the 'v'. Programmatic or emptying edits
         * cancel the pending search and clear the collected strings.
         */
        public void afterTextChanged(Editable editable)
        {
            Log.i(LOG_TAG, "afterTextChanged: " + editable.toString() + "; notUserEdit = " + notUserEdit + "; isInitial = " + isInitial);

            // Returning here skips the reset at the end of the method, so a notUserEdit flag
            // raised by setText stays set until the next change event.
            if (isInitial)
            {
                isInitial = false;
                return;
            } else if (!notUserEdit && editable.toString().length() > 0) {
                // cancel stops the old timer's thread and its scheduled task; a cancelled Timer
                // cannot schedule again, so a fresh one is created below.
                if (timer != null)
                {
                    Log.e(LOG_TAG, "cancelling timer");
                    timer.cancel();
                    timer.purge();
                }

                // The street text is recorded whichever field was edited; the else branch clears
                // the same list under the same lock.
                synchronized (stringAccessLock)
                {
                    String streetStr = streetTextInput.getText().toString();
                    stringsToFindAddress.add(streetStr);
                }

                timer = new Timer();
                Log.e(LOG_TAG, "schedule timer");

                // The task runs on the timer's own background thread, not on the UI thread.
                timer.schedule(new TimerHandler(), FIND_ADDRESSES_DELAY);
            }
            else
            {
                if (timer != null)
                {
                    Log.e(LOG_TAG, "cancelling timer 2");
                    timer.cancel();
                    timer.purge();
                }
                synchronized (stringAccessLock)
                {
                    stringsToFindAddress.clear();
                }
            }

            // Reset here so that only the single change caused by setText is treated as
            // programmatic.
            notUserEdit = false;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    /**
     * Receives events from the app's location manager and forwards each one to the activity by its
     * concrete event type, casting the payload to the type that handler expects; other event types
     * are ignored.
     */
    private class AsyncWork extends AsyncWorker<IInternalEvent>
    {
        private EditAddressNavBar editAddressNavBar;

        public AsyncWork (EditAddressNavBar editAddressNavBar)
        {
            this.editAddressNavBar = editAddressNavBar;
        }

        @Override
        public void execute(IInternalEvent event)
        {
            Object obj = event.getObject();
            if (event instanceof LocationCheckSettingsEvent)
            {
                this.editAddressNavBar.showLocationTurnOnDialog((ResolvableApiException)obj);
            }
            else if (event instanceof LocationStatusEvent)
            {
                this.editAddressNavBar.showLocationTurnOnDialog((Status)obj);
            }
            else if (event instanceof LocationChangedEvent)
            {
                this.editAddressNavBar.locationChanged((Location)obj);
            }
        }
    }

    private static final String LOG_TAG = "EditAddressNavBar";
    /**
     * The typed-address lookup asks the geocoder for twice this many candidates, that is 10, and
     * keeps only the first that matches.
     */
    private static final int MAX_FOUND_ADDRESSES = 5;
    /**
     * Zoom for every move to a picked, tapped or found address; the no-position fallback in
     * onMapReady uses 12 instead.
     */
    private static final float DEFAULT_ZOOM = 17;
    /**
     * Quiet period after the last user edit before the typed address is geocoded.
     */
    private static final int FIND_ADDRESSES_DELAY = 3000; // ms
    /**
     * Request code for the search screen, matched in onActivityResult.
     */
    private static final int SEARCH_ADDRESS = 5;

    /**
     * Passed to the location manager as the receiver of location events; it is created in onCreate
     * before anything can start detection.
     */
    private AsyncWork internalEventHandler = null;

    private SupportMapFragment mapFragment = null;
    /**
     * The currently selected address, written by camera idle, speech results, a location fix, the
     * search screen's result and state restore, and returned to the caller by Done and Back. Null
     * means nothing is picked.
     */
    private Address address = null;

    private SharedPreferences prefs = null;

    private AddressTextViewHolder streetTextInput = null;
    private AddressTextViewHolder houseTextInput = null;
    private AddressTextViewHolder letterTextInput = null;
    private AddressTextViewHolder blockTextInput = null;
    private AddressTextViewHolder porchTextInput = null;
    private TextView cityTextView = null;

    /**
     * One debounce timer shared by all five field holders; it is replaced on each user edit and
     * cancelled in finish and onDestroy.
     */
    private Timer timer = null;
    /**
     * Guards stringsToFindAddress against concurrent access between threads.
     */
    private Object stringAccessLock = new Object();
    // held by the background search for its whole lookup, so searches run one at a time; the UI
    // thread never takes it
    private Object searchLock = new Object();

    /**
     * Street strings collected on each user edit and cleared when a programmatic or emptying edit
     * arrives.
     */
    private ArrayList<String> stringsToFindAddress = new ArrayList<>();
    /**
     * At most one progress dialog exists at a time, and null means none is shown; reads and writes
     * go through progressDialogLock.
     */
    private ProgressDialog progressDialog = null;
    private Object progressDialogLock = new Object();

    /**
     * Created lazily on the first mic press, and only if speech recognition is available on the
     * device.
     */
    private SpeechRecognizer speechRecognizer = null;
    /**
     * True from startListening until a result, an error or a second press ends the session.
     */
    private boolean recordingStarted = false;

    /**
     * Records whether this screen started the location manager, so the pick button toggles
     * correctly and onDestroy knows to stop it.
     */
    private boolean locationDetectionStarted = false;

    private Button buttonMic = null;
    private Button buttonPickAddress = null;
    private Button buttonSeachAddress = null;

    private GoogleMap map = null;

    private Geocoder geocoder = null;

    /**
     * Pixel centre of the map view, the point whose coordinates become the address on camera idle;
     * it stays 0,0 until the first layout has run.
     */
    private int mapViewCenterX = 0;
    private int mapViewCenterY = 0;

    /**
     * When cameraPosition is set before the map is ready, onMapReady places the camera there.
     */
    private LatLng latLng = null;
    private CameraPosition cameraPosition = null;
    /**
     * Zoom returned to the caller; it comes from the intent or the saved state, otherwise it stays
     * at DEFAULT_ZOOM.
     */
    private float zoom = DEFAULT_ZOOM;

    /**
     * Set in onCreate so that the camera idle which follows the first placement in onMapReady does
     * not reverse-geocode over the restored or passed-in address.
     */
    private boolean initialCameraMove = false;
    /**
     * Read from the intent; when false the fields stay empty at start, though the address and
     * camera position are still taken from the intent. Both restore paths run while it still holds
     * its initial true.
     */
    private boolean showAddressOnStart = true;
    private boolean hideSearchAddressButton = false;

    /**
     * Builds the views and holders, then fills state from the first source that has it. The map is
     * requested asynchronously, so the camera is only moved later in onMapReady, using the
     * cameraPosition set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_address_nav_bar);

        this.internalEventHandler = new AsyncWork(this);

        // Geocoder results are requested in the device's default locale.
        geocoder = new Geocoder(this, Locale.getDefault() );

        prefs = EditAddressNavBar.this.getSharedPreferences(PREFS, MODE_PRIVATE);

        this.mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        this.mapFragment.getMapAsync(this);

        // The view has no size until layout; posting from the layout callback reads width and
        // height after the pass, so a 1080 by 1600 view gives a centre of 540, 800. The listener
        // is never removed, so the centre is recomputed after every layout pass.
        mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapFragment.getView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Guards against the fragment's view being gone by the time the posted
                        // runnable runs.
                        if (mapFragment != null && mapFragment.getView() != null)
                        {
                            mapViewCenterX = mapFragment.getView().getWidth() / 2;
                            mapViewCenterY = mapFragment.getView().getHeight() / 2;
                        }
                        Log.i(LOG_TAG, "onGlobalLayout: mapViewCenterY = " + mapViewCenterY + "; mapViewCenterX = " + mapViewCenterX);
                    }
                }) ;
            }
        });

        // The holders exist before any restore, so restored text goes through setText and its
        // notUserEdit flag.
        streetTextInput = new AddressTextViewHolder((TextInputEditText)findViewById(R.id.address_toponym));
        houseTextInput = new AddressTextViewHolder((TextInputEditText)findViewById(R.id.address_house));
        blockTextInput = new AddressTextViewHolder((TextInputEditText)findViewById(R.id.address_block));
        letterTextInput = new AddressTextViewHolder((TextInputEditText)findViewById(R.id.address_letter));
        porchTextInput = new AddressTextViewHolder((TextInputEditText)findViewById(R.id.address_porch));
        cityTextView = (TextView)findViewById(R.id.city);

        buttonMic = (Button)findViewById(R.id.fab_mic);
        buttonPickAddress = (Button)findViewById(R.id.fab_pick_address);
        buttonSeachAddress = (Button)findViewById(R.id.fab_search_address);

        initialCameraMove = true;

        // Order matters: the Bundle form returns true whenever a Bundle exists, so preferences are
        // read only on a fresh start, and the intent only when preferences hold no saved latitude.
        if (!restoreState(savedInstanceState, showAddressOnStart) && !restoreState(prefs, showAddressOnStart))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // A missing extra leaves address null, which keeps cameraPosition unset and makes
                // onMapReady fall back to the default point and the device location.
                address = intent.getParcelableExtra(getResources().getString(R.string.address_extra_name));
                zoom = intent.getFloatExtra(getResources().getString(R.string.zoom_extra_name), DEFAULT_ZOOM);
                showAddressOnStart = intent.getBooleanExtra(getResources().getString(R.string.show_address_on_start_extra_name), true);

                if (showAddressOnStart)
                {
                    setAddressTextViews(address);
                }

                hideSearchAddressButton = intent.getBooleanExtra(getResources().getString(R.string.hide_search_button_extra_name), false);

                if (hideSearchAddressButton)
                {
                    buttonSeachAddress.setVisibility(View.GONE);
                }

                if (address != null)
                {
                    Log.i(LOG_TAG, "onCreate: address to edit = " + address.getLatitude() + ", " + address.getLongitude());
                    latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    cameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
                    Log.i(LOG_TAG, "onCreate: editing address = " + address);
                }
            }
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // onDestroy may come after the search's delay, so a closed screen stops its search here.
        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Persists the editing state only when a ready map exists and the activity is destroyed
     * without finishing. A normal close, or one before the map was ready, clears the file instead,
     * so the next launch starts from its intent.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A search still waiting for its delay and a running location detection would otherwise
        // call back into this closed screen.
        if (timer != null)
        {
            timer.cancel();
        }
        if (locationDetectionStarted)
        {
            STClientApp.getLocationManager().stop();
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (map != null && !isFinishing())
        {
            CameraPosition cameraPosition = map.getCameraPosition();
            Log.i(LOG_TAG, cameraPosition.toString());

            editor.putString(getResources().getString(R.string.street_extra_name), streetTextInput.getText().toString());
            editor.putString(getResources().getString(R.string.house_extra_name), houseTextInput.getText().toString());
            editor.putString(getResources().getString(R.string.block_extra_name), blockTextInput.getText().toString());
            editor.putString(getResources().getString(R.string.letter_extra_name), letterTextInput.getText().toString());
            editor.putString(getResources().getString(R.string.porch_extra_name), porchTextInput.getText().toString());

            if (cameraPosition != null)
            {
                // SharedPreferences has no double type, so coordinates are stored as strings and
                // read back with Double.parseDouble, which returns the same value.
                editor.putString(getResources().getString(R.string.lat_extra_name), new Double(cameraPosition.target.latitude).toString());
                editor.putString(getResources().getString(R.string.lng_extra_name), new Double(cameraPosition.target.longitude).toString());
                editor.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
            }

            // The address is stored as Gson JSON and read back with fromJson in the preferences
            // form of restoreState.
            Gson gson = new Gson();
            String json = gson.toJson(address);
            editor.putString(getResources().getString(R.string.address_extra_name), json);
        }
        else
        {
            editor.clear();
        }

        // commit writes synchronously, so the values are stored before the activity is gone.
        editor.commit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG, "onResume finishing: address = " + address);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_address, menu);
        return true;
    }

    /**
     * Done returns the selected address and zoom as RESULT_OK, or RESULT_CANCELED when nothing is
     * picked; the home arrow always cancels.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.Done:
            {
                if (address != null)
                {
                    Intent intent = new Intent();
                    intent.putExtra(getResources().getString(R.string.address_extra_name), address);
                    intent.putExtra(getResources().getString(R.string.zoom_extra_name), zoom);
                    Log.i(LOG_TAG, "returning address " + address.getLatitude() + "; " + address.getLongitude());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return true;
            }
            case android.R.id.home:
            {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the address picked on the search screen, fills the fields and centres the map on it at
     * DEFAULT_ZOOM. A result other than RESULT_OK, or another request code, leaves everything
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SEARCH_ADDRESS)
        {
            if (resultCode == RESULT_OK)
            {
                // The result may lack an address, in which case the field becomes null and nothing
                // else changes.
                address = data.getParcelableExtra(getResources().getString(R.string.address_extra_name));
                if (address != null)
                {
                    latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    cameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
                    setAddressTextViews(address);
                }
                if (address != null && map != null)
                {
                    // The move ends in a camera idle, where onCameraIdle reverse-geocodes the new
                    // centre and replaces address with that result.
                    map.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), DEFAULT_ZOOM) );
                }
            }
        }
    }

    /**
     * Unlike Done, back always reports RESULT_OK, passing a null address extra when nothing was
     * picked.
     */
    @Override
    public void onBackPressed()
    {
        Log.e(LOG_TAG, "ChildrenActivity: onBackPressed");
        Intent intent = new Intent();
        intent.putExtra(getResources().getString(R.string.address_extra_name), address);
        intent.putExtra(getResources().getString(R.string.zoom_extra_name), zoom);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Wires the listeners and applies the raw style, then places the camera: at cameraPosition
     * when one was restored or passed in, otherwise at the helper's SPB_LAT, SPB_LNG point at zoom
     * 12 while location detection starts looking for the device.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnMapClickListener(this);

        try
        {
            // A missing style resource throws Resources.NotFoundException, which also skips the
            // camera placement below; a false return only means the style was not applied.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
            if (!success)
            {
                Log.e(LOG_TAG, "GoogleMaps style parsing failed.");
            }

            if (cameraPosition != null)
            {
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude), cameraPosition.zoom) );
            }
            else
            {
                latLng = new LatLng(LocationAddressHelper.SPB_LAT, LocationAddressHelper.SPB_LNG);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
                // Detection results arrive through internalEventHandler and end in
                // locationChanged, which stops the manager after one fix.
                STClientApp.getLocationManager().start(this, internalEventHandler);
                locationDetectionStarted = true;
            }

        }
        catch(Resources.NotFoundException e)
        {
            Log.e(LOG_TAG, "Cannot find GoogleMaps style file.");
        }
    }

    /**
     * Centres the tapped point at DEFAULT_ZOOM; the address then comes from the camera idle that
     * follows.
     */
    @Override
    public void onMapClick(LatLng latLng)
    {
        if (map != null)
        {
            map.moveCamera( CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM) );
        }
    }

    /**
     * Runs whenever camera movement stops, whether from a drag, a tap or code, and turns the map's
     * centre pixel into the current address. The first idle after creation is consumed by
     * initialCameraMove instead.
     */
    @Override
    public void onCameraIdle()
    {
        if (!initialCameraMove)
        {
            // If the layout callback has not run yet the centre is still 0,0, so the top-left
            // corner of the map would be used.
            LatLng latLng = getPointerLatLng(mapViewCenterX, mapViewCenterY);

            // A null result still replaces address, but setAddressTextViews returns early, so the
            // fields keep their old text.
            address = LocationAddressHelper.getAddressFromLatLng(geocoder, latLng, 0);
            setAddressTextViews(address);
        }
        else
        {
            initialCameraMove = false;
        }
    }

    /**
     * Dispatches button clicks by view id; ids not listed here have no effect.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Clears street, house, letter and block but not porch; each setText("") also cancels
            // a pending typed search.
            case R.id.clear_toponym:
            {
                streetTextInput.setText("");
                houseTextInput.setText("");
                letterTextInput.setText("");
                blockTextInput.setText("");
                address = null;

                break;
            }
            case R.id.fab_mic:
            {
                // The first press creates the recognizer if needed and starts listening, and the
                // progress dialog stays up until onReadyForSpeech or onError. A press while
                // recording stops listening, and the result or error callback then resets the
                // button.
                if (!recordingStarted)
                {
                    if (speechRecognizer == null)
                    {
                        if (SpeechRecognizer.isRecognitionAvailable(this))
                        {
                            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                            speechRecognizer.setRecognitionListener(this);
                        }
                    }

                    // Still null when recognition is unavailable; break skips the recording state,
                    // so the button keeps its idle look.
                    if (speechRecognizer == null)
                    {
                        Toast.makeText(this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();
                        break;
                    }

                    showProgressDialog(getResources().getString(R.string.Preparing_for_speech));
                    speechRecognizer.startListening(new Intent());
                    recordingStarted = true;

                    buttonMic.setBackgroundResource(R.drawable.round_button_sel);
                    buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_white, 0, 0);

                    Log.i(LOG_TAG, "android version = " + Build.VERSION.SDK_INT);

                    // On older platforms a background change can replace the view's padding with
                    // the drawable's, so the top padding is set again after each background
                    // change.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }
                }
                else
                {
                    if (recordingStarted)
                    {
                        if (speechRecognizer != null)
                        {
                            speechRecognizer.stopListening();
                            recordingStarted = false;
                        }
                    }
                }
                break;
            }
            // Toggles device-location detection; locationChanged restores the button's normal look
            // once a fix arrives.
            case R.id.fab_pick_address:
            {
                if (!locationDetectionStarted)
                {
                    buttonPickAddress.setBackgroundResource(R.drawable.round_button_sel);
                    buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target_white, 0, 0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }

                    STClientApp.getLocationManager().start(this, internalEventHandler);
                    locationDetectionStarted = true;
                }
                else
                {
                    buttonPickAddress.setBackgroundResource(R.drawable.round_button);
                    buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target, 0, 0);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                    }

                    STClientApp.getLocationManager().stop();
                    locationDetectionStarted = false;

                }
                break;
            }
            case R.id.fab_search_address:
            {
                startSearchAddressActivity();
                break;
            }
        }
    }

    /**
     * Saves the field texts, the map camera and the address for recreation; porch is saved, but
     * the restore methods read back only street, house, block and letter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(getResources().getString(R.string.street_extra_name), streetTextInput.getText().toString());
        outState.putString(getResources().getString(R.string.house_extra_name), houseTextInput.getText().toString());
        outState.putString(getResources().getString(R.string.block_extra_name), blockTextInput.getText().toString());
        outState.putString(getResources().getString(R.string.letter_extra_name), letterTextInput.getText().toString());
        outState.putString(getResources().getString(R.string.porch_extra_name), porchTextInput.getText().toString());

        // Without a ready map no camera is saved, so the Bundle form of restoreState reads -1 and
        // leaves cameraPosition unset.
        if (map != null)
        {
            CameraPosition cameraPosition = map.getCameraPosition();
            Log.i(LOG_TAG, cameraPosition.toString());
            if (cameraPosition != null)
            {
                outState.putDouble(getResources().getString(R.string.lat_extra_name), cameraPosition.target.latitude);
                outState.putDouble(getResources().getString(R.string.lng_extra_name), cameraPosition.target.longitude);
                outState.putFloat(getResources().getString(R.string.zoom_extra_name), cameraPosition.zoom);
                Log.i(LOG_TAG, "Saving zoom = " + zoom);
            }
        }

        outState.putParcelable(getResources().getString(R.string.address_extra_name), address);
    }

    /**
     * Hides the preparing dialog shown by the mic press once the recognizer is listening.
     */
    @Override
    public void onReadyForSpeech(Bundle bundle)
    {
        Log.i(LOG_TAG, "onReadyForSpeech");
        hideProgressDialog();
    }

    @Override
    public void onBeginningOfSpeech()
    {
    }

    @Override
    public void onRmsChanged(float v)
    {
    }

    @Override
    public void onBufferReceived(byte[] bytes)
    {
    }

    @Override
    public void onEndOfSpeech()
    {
    }

    /**
     * Any recognizer error ends the session: the dialog is hidden, a message is shown and the mic
     * button returns to its idle look, so the next press starts again.
     */
    @Override
    public void onError(int i)
    {
        Log.i(LOG_TAG, "onError");
        hideProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();

        recordingStarted = false;

        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
        }
    }

    /**
     * Geocodes the recognised phrases through the helper and takes the first address found. The
     * street field gets 'locality, thoroughfare' when the locality differs from the fixed city
     * name and only the thoroughfare otherwise, house gets the feature name, and the map centres
     * on the address.
     */
    @Override
    public void onResults(Bundle bundle)
    {
        Log.i(LOG_TAG, "onResults:");
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        ArrayList<Address> addresses = LocationAddressHelper.getAddressesInSPb(geocoder, matches);

        // An empty list leaves the address and fields unchanged and shows an alert asking the user
        // to try again.
        if (addresses.size() > 0)
        {
            address = addresses.get(0);
            if (address.getLocality() != null && address.getLocality().compareTo("Санкт-Петербург") != 0)
            {
                streetTextInput.setText(address.getLocality() + ", " + address.getThoroughfare());
            }
            else
            {
                streetTextInput.setText(address.getThoroughfare());
            }
            houseTextInput.setText(address.getFeatureName());

            if (map != null)
            {
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), DEFAULT_ZOOM) );
            }
        }
        else
        {
            AlertActivity.showAlert(this, getResources().getString(R.string.Address_not_found_try_again));
        }

        for (Address address : addresses)
        {
            Log.i(LOG_TAG, "address = " + address.getCountryName() + ", " + address.getCountryCode() + ", " + address.getLocality() + ", " + address.getSubLocality() + ", " + address.getThoroughfare() + ", " + address.getFeatureName() + "; coordinates = " + address.getLatitude() + "," + address.getLongitude());
        }

        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
        }
        // Reset after the button look is restored, so the next press starts a fresh recording.
        recordingStarted = false;
    }

    @Override
    public void onPartialResults(Bundle bundle)
    {
    }

    @Override
    public void onEvent(int i, Bundle bundle)
    {
    }

    /**
     * Restores from a recreation Bundle. Any non-null Bundle counts as restored, even one without
     * these keys; coordinates default to -1, and a camera position is built only when latitude,
     * longitude and zoom all differ from -1.
     */
    private boolean restoreState(Bundle savedInstanceState, boolean showAddressOnStart)
    {
        boolean result = false;

        if (savedInstanceState != null)
        {
            double lat = savedInstanceState.getDouble(getResources().getString(R.string.lat_extra_name), -1);
            double lng =savedInstanceState.getDouble(getResources().getString(R.string.lng_extra_name), -1);
            zoom = savedInstanceState.getFloat(getResources().getString(R.string.zoom_extra_name), -1.0f);

            address = savedInstanceState.getParcelable(getResources().getString(R.string.address_extra_name));

            if (lat != -1 && lng != -1 && zoom != -1.0f)
            {
                Log.i(LOG_TAG, "restoreState: cameraPosition created");
                latLng = new LatLng(lat, lng);
                cameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
            }

            if (showAddressOnStart)
            {
                streetTextInput.setText(savedInstanceState.getString(getResources().getString(R.string.street_extra_name), ""));
                houseTextInput.setText(savedInstanceState.getString(getResources().getString(R.string.house_extra_name), ""));
                blockTextInput.setText(savedInstanceState.getString(getResources().getString(R.string.block_extra_name), ""));
                letterTextInput.setText(savedInstanceState.getString(getResources().getString(R.string.letter_extra_name), ""));
            }

            result = true;
        }

        return result;
    }

    /**
     * Restores from the preferences file written in onDestroy. A missing latitude, read as the
     * default "-1", means nothing was saved and the caller falls back to the intent; otherwise the
     * method reports success even when longitude or zoom is missing, which leaves cameraPosition
     * unset.
     */
    private boolean restoreState(SharedPreferences prefs, boolean showAddressOnStart)
    {
        double lat = Double.parseDouble(prefs.getString(getResources().
                getString(R.string.lat_extra_name), "-1"));
        if (lat == -1)
        {
            return false;
        }
        double lng = Double.parseDouble(prefs.getString(getResources().
                getString(R.string.lng_extra_name), "-1"));
        float zoom = prefs.getFloat(getResources().getString(R.string.zoom_extra_name), -1.0f);

        if (lat != -1 && lng != -1 && zoom != -1.0f)
        {
            LatLng latLng = new LatLng(lat, lng);
            cameraPosition = CameraPosition.fromLatLngZoom(latLng, zoom);
        }

        if (showAddressOnStart)
        {
            streetTextInput.setText(prefs.getString(getResources().
                    getString(R.string.street_extra_name), ""));
            houseTextInput.setText(prefs.getString(getResources().
                    getString(R.string.house_extra_name), ""));
            blockTextInput.setText(prefs.getString(getResources().
                    getString(R.string.block_extra_name), ""));
            letterTextInput.setText(prefs.getString(getResources().
                    getString(R.string.letter_extra_name), ""));
        }

        // When the key is absent, address keeps its current value.
        String addressGsonStr = prefs.getString(getResources().getString(R.string.address_extra_name), null);
        if (addressGsonStr != null)
        {
            Gson gson = new Gson();
            address = gson.fromJson(addressGsonStr, Address.class);
        }

        return true;
    }

    /**
     * Fills street, house, letter, block and city from an address through the helper's getters; a
     * null address leaves every view unchanged. Each setText marks the change as programmatic, so
     * no typed search starts.
     */
    private void setAddressTextViews(Address address)
    {
        if (address == null)
        {
            return;
        }
        streetTextInput.setText(LocationAddressHelper.getStreet(address));
        houseTextInput.setText(LocationAddressHelper.getHouse(address));
        letterTextInput.setText(LocationAddressHelper.getLetter(address));
        blockTextInput.setText(LocationAddressHelper.getBlock(address));

        // The city is cleared when the address has no locality, so it never shows the previous
        // address's city.
        if (address.getLocality() != null)
        {
            cityTextView.setText(address.getLocality());
        }
        else
        {
            cityTextView.setText("");
        }
    }

    /**
     * The picked address comes back to onActivityResult under SEARCH_ADDRESS.
     */
    private void startSearchAddressActivity()
    {
        Intent intent = new Intent();
        intent.setClass(this, SearchAddressActivity.class);
        startActivityForResult(intent, SEARCH_ADDRESS);
    }

    /**
     * Runs on the timer thread after the debounce delay: it builds one query from street, house,
     * letter and block, geocodes it, and shows the first result whose country code starts with RU
     * and whose locality starts with the fixed city name. For street 'Lenina', house '28', letter
     * 'A' and block '2' the query is 'Lenina 28A корпус 2'; with letter and block empty it is
     * 'Lenina 28'.
     */
    private class TimerHandler extends TimerTask
    {
        @Override
        public void run()
        {
            List<Address> addresses = null;

            // Showing is posted to the UI thread, so the dialog may appear just after the lookup
            // begins; the hide at the end is posted later and runs after it.
            showProgressDialogOnUiThread(getResources().getString(R.string.Searching));

            // The search lock is held for the whole geocoder call, so searches run one at a time;
            // afterTextChanged takes only stringAccessLock and never waits for a lookup.
            synchronized (searchLock)
            {
                String addressToFind = streetTextInput.getText().toString() + " " + houseTextInput.getText().toString();
                if (letterTextInput.getText().length() > 0)
                {
                    // The letter is appended with no space, directly after the house number.
                    addressToFind += letterTextInput.getText().toString();
                }
                if (blockTextInput.getText().length() > 0)
                {
                    addressToFind +=  " корпус " + blockTextInput.getText().toString();
                }
                Log.i(LOG_TAG, "TimerHandler: addressToFind = " + addressToFind);

                try
                {
                    // A blocking geocoder call; an IOException leaves addresses null, so the
                    // dialog is simply hidden with no result.
                    addresses = geocoder.getFromLocationName(addressToFind, MAX_FOUND_ADDRESSES * 2);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "exception in geocoder.getFromLocationName = " + e.getMessage());
                }

                if (addresses != null)
                {
                    for (Address address : addresses)
                    {
                        // Only the first match is used; the address field is not set here but by
                        // the camera idle that follows the map move.
                        if (address.getCountryCode() != null && address.getCountryCode().startsWith("RU") &&
                                address.getLocality() != null && address.getLocality().startsWith("Санкт-Петербург"))
                        {
                            setAddressTextViewsAndMapOnUiThread(address);
                            break;
                        }
                    }
                }
            }
            // Outside the lock, so the dialog is hidden even when nothing matched.
            hideProgressDialogOnUiThread();
        }
    }

    /**
     * Shows a non-cancellable spinner unless one is already up; a call made while a dialog is
     * shown keeps that dialog and its message.
     */
    private void showProgressDialog(String message)
    {
        synchronized (progressDialogLock)
        {
            if (progressDialog == null)
            {
                Log.i(LOG_TAG, "showing progress dialog");

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog. setCancelable(false);

                progressDialog.show();
            }
        }
    }

    /**
     * Does nothing visible when no dialog exists; the field is nulled either way, so the next show
     * creates a fresh dialog.
     */
    private void hideProgressDialog()
    {
        synchronized (progressDialogLock)
        {
            if (progressDialog != null)
            {
                Log.i(LOG_TAG, "hiding progress dialog");
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Converts a pixel of the map view into map coordinates with the current projection; returns
     * null before the map is ready.
     */
    private LatLng getPointerLatLng(int x, int y)
    {
        LatLng result = null;
        if (map != null)
        {
            Point pt = new Point(x,y);
            Projection projection = map.getProjection();
            result = projection.fromScreenLocation(pt);
        }
        Log.i(LOG_TAG, "getPointerLatLng result = " + (result != null ? result.toString() : "null"));
        return result;
    }

    /**
     * Views must be touched on the UI thread, so the timer task reaches showProgressDialog through
     * runOnUiThread.
     */
    private void showProgressDialogOnUiThread(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showProgressDialog(message);
            }
        });
    }

    private void hideProgressDialogOnUiThread()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressDialog();
            }
        });
    }

    /**
     * Posted from the timer thread; it fills the fields and moves the camera, and the resulting
     * camera idle then sets address from the new centre.
     */
    private void setAddressTextViewsAndMapOnUiThread(final Address address)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setAddressTextViews(address);

                if (map != null)
                {
                    latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
                }
            }
        });
    }

    /**
     * Handles one location fix: detection stops at once, then on the main thread the fix is
     * reverse-geocoded into address and shown, the map is centred at DEFAULT_ZOOM and the pick
     * button gets its idle look back.
     */
    protected void locationChanged(final Location location)
    {
        Log.i(LOG_TAG, "locationChanged latitude = " + location.getLatitude() + "; longitude = " + location.getLongitude());

        STClientApp.getLocationManager().stop();
        locationDetectionStarted = false;

        // Posting to the main looper puts the geocoding and view updates on the UI thread,
        // whatever thread delivered the event.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                address = LocationAddressHelper.getAddressFromLatLng(geocoder, latLng, 0);
                setAddressTextViews(address);

                if (map != null)
                {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
                }

                buttonPickAddress.setBackgroundResource(R.drawable.round_button);
                buttonPickAddress.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.target, 0, 0);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    buttonPickAddress.setPadding(0, STClientApp.dpToPx(15), 0, 0);
                }
            }
        });
    }

    /**
     * Opens the system dialog that lets the user change the location settings; if the intent
     * cannot be sent, the exception is only printed.
     */
    protected void showLocationTurnOnDialog(ResolvableApiException resolvable)
    {
        try
        {
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            // Show the dialog by calling startResolutionForResult().
            resolvable.startResolutionForResult(this, 2);
        }
        catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as the exception form, for a Status result; a ClassCastException raised during the call
     * is caught and printed as well.
     */
    protected void showLocationTurnOnDialog(Status status)
    {
        try
        {
            Log.i(LOG_TAG, "showLocationTurnOnDialog calling startResolutionForResult");
            // Show the dialog by calling startResolutionForResult().
            status.startResolutionForResult(this, 2);
        }
        catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }
}
