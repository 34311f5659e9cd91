package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import taxi.step.client.R;
import taxi.step.client.location.LocationAddressHelper;

/**
 *
 * Activity to display a screen where user can type or tell address
 *
 */
public class EditLocation
        extends AppCompatActivity
        //RecognitionListener is needed for voice recognition
        implements TextWatcher, AdapterView.OnItemClickListener,
        RecognitionListener
{
    private static final String LOG_TAG = "EditLocation";

    // local definitions for values to return as a result from this activity
    public static final int RESULT_CHANGE_LOCATION_ON_MAP = RESULT_FIRST_USER;

    /**
     * Also serves as the minimum row count of the address list, so the list always shows at least
     * this many rows, blank ones included.
     */
    private static final int MAX_FOUND_ADDRESSES = 5;

    // speech recognition helper
    private SpeechRecognizer speechRecognizer = null;
    // indicates whether speech recording is started
    private boolean recordingStarted = false;
    // used to map street name to a list of addresses
    private Geocoder geocoder = null;

    // starting to search for a results after this time passes since last user input
    private static final int FIND_ADDRESSES_DELAY = 1000;

    private EditText editTextAddress = null;
    private ListView listViewAddresses = null;
    // flag to indicate that user did not typed this in the address text
    private boolean notUserEdit = true;
    // provides text messages to user
    private TextView textViewMessage = null;
    // shows a red circle while speech is being recorded
    private TextView textViewRedLight = null;
    // timer which scheduled to wake up after FIND_ADDRESSES_DELAY after last user input
    private Timer timer = null;
    /**
     * Holds the current search results backing the list. The background search and speech results
     * replace it wholesale, and it is saved across recreation.
     */
    private ArrayList<Address> addressesInSaintPetersburg = null;
    /**
     * Holds every text typed since the last search; the background search takes all of them,
     * empties the list and geocodes them. It is guarded by stringAccessLock because both the UI
     * thread and the Timer thread touch it.
     */
    private ArrayList<String> stringsToFindAddress = null;
    private Object stringAccessLock = null;
    // held by the background search for its whole lookup, so searches run one at a time; the UI
    // thread never takes it
    private Object searchLock = new Object();
    /**
     * -1 in both lat and lng means no coordinates have been chosen yet; the OK button then falls
     * back to the first listed address.
     */
    private double lat = -1;
    private double lng = -1;
    private ProgressDialog progressDialog = null;
    private Object progressDialogLock = new Object();
    // contains selected address if user clicks on one of the found addresses and returned by
    // voice recognition. We need it to make place for user editable address
    private String selectedAddressInList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        geocoder = new Geocoder(this, Locale.getDefault());

        listViewAddresses = (ListView)findViewById(R.id.listAddressesFound);
        listViewAddresses.setOnItemClickListener(this);
        editTextAddress = (EditText)findViewById(R.id.editTextAddress);
        textViewMessage = (TextView)findViewById(R.id.textViewMessage);
        textViewRedLight = (TextView)findViewById(R.id.textViewRedLight);

        addressesInSaintPetersburg = new ArrayList<>();
        stringsToFindAddress = new ArrayList<>();
        stringAccessLock = new Object();

        // restoreState succeeds only when the bundle holds the saved address list. On a fresh
        // start the intent's address is used instead.
        if (!restoreState(savedInstanceState)) {
            // no data to restore, but we need actually to show an empty list
            listViewAddresses.setAdapter(new AddressesListViewAdapter(addressesInSaintPetersburg, MAX_FOUND_ADDRESSES));

            // activity is not recreated after creation, get data passed with intent
            Intent intent = getIntent();
            if ((intent != null) && (geocoder != null)) {
                // get initial value for address to display
                String address = intent.getStringExtra(getResources().getString(R.string.address_extra_name));
                // set initial address
                editTextAddress.setText(address);
                setCursorPositionAtTheEnd(editTextAddress);
            }
        }

        // The listener is attached only after the initial text is set, so neither the intent's
        // address nor restored text starts a search at this point.
        editTextAddress.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A recognizer is created and bound to this listener only when recognition is available.
        // onPause destroys it, so each resume gets a fresh one.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(this);
        }

        // Focus plus an implicit keyboard request let the user start typing at once.
        editTextAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextAddress, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        // The destroyed recognizer sends no onResults or onError, so what they would reset is
        // reset here and the next resume can record again.
        recordingStarted = false;
        hideProgressDialog();
    }

    @Override
    public void finish() {
        super.finish();
        // onDestroy may come after the search's delay, so a closed screen stops its search here.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still waiting for its delay must not run for a screen made anew either.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LOG_TAG, "onSaveInstanceState: saving addressesInSaintPetersburg = " +
                (addressesInSaintPetersburg == null ? "null" : addressesInSaintPetersburg.size()));

        // Saves what restoreState needs: the found list, whose key also marks the bundle as
        // restorable, plus the coordinates and the current text.
        outState.putParcelableArrayList(getResources().getString(R.string.address_list_extra_name), addressesInSaintPetersburg);
        outState.putDouble(getResources().getString(R.string.lat_extra_name), lat);
        outState.putDouble(getResources().getString(R.string.lng_extra_name), lng);
        outState.putString(getResources().getString(R.string.address_extra_name), editTextAddress.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(LOG_TAG, "EditLocation: onRestoreInstanceState");
        // restoreState also runs from onCreate, so after recreation it runs twice. The second time
        // the text listener is attached and sees the setText with notUserEdit true.
        restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // treat this as pressing cancel button
        setResult(RESULT_CANCELED);
        finish();
    }

    private boolean restoreState(Bundle savedInstanceState){
        boolean result = false;
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(getResources().getString(R.string.address_list_extra_name)))) {
            // -1 is the default, so a bundle without coordinates leaves lat and lng marked as
            // unset.
            lat = savedInstanceState.getDouble(getResources().getString(R.string.lat_extra_name), -1);
            lng = savedInstanceState.getDouble(getResources().getString(R.string.lng_extra_name), -1);
            addressesInSaintPetersburg = savedInstanceState.getParcelableArrayList(
                    getResources().getString(R.string.address_list_extra_name));
            Log.i(LOG_TAG, "EditLocation: restoreState, savedInstance is not null addressesInSaintPetersburg = " +
                    (addressesInSaintPetersburg == null ? "null" : addressesInSaintPetersburg.size()));
            listViewAddresses.setAdapter(new AddressesListViewAdapter(addressesInSaintPetersburg, MAX_FOUND_ADDRESSES));
            selectedAddressInList = savedInstanceState.getString(getResources().getString(R.string.address_extra_name), "");
            // Marks the following setText as not typed by the user, so it does not queue a search.
            notUserEdit = true;
            editTextAddress.setText(selectedAddressInList);
            setCursorPositionAtTheEnd(editTextAddress);
            result = true;
        }
        return result;
    }

    // Any button click handler
    public void onClick(View v) {

        // Any button first stops a pending delayed search so it cannot update the list after the
        // user has acted. A search that is already running is not interrupted by Timer.cancel.
        if (timer != null){
            timer.cancel();
            timer.purge();
        }

        switch (v.getId()) {
            case R.id.buttonCancel:
                // return RESULT_CANCELED
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.buttonOk:
                // if there is valid data in edit text then use it with coordinates
                // otherwise use first address from the list
                if ((lat != -1) && (lng != -1)) {
                    // notUserEdit is true here only if the text has not changed since the listener
                    // was attached, because afterTextChanged always ends by clearing it. After any
                    // change, OK returns selectedAddressInList.
                    String addressStr;
                    // if user didn't touched the text use it
                    if (notUserEdit) {
                        addressStr = editTextAddress.getText().toString();
                    } else {
                        // otherwise use address selected from drop down
                        addressStr = selectedAddressInList;
                    }
                    Log.i(LOG_TAG, "onClick: notUserEdit: " + notUserEdit + "; addressStr = " + addressStr);
                    Intent intent = new Intent();
                    intent.putExtra(getResources().getString(R.string.address_extra_name), addressStr);
                    intent.putExtra(getResources().getString(R.string.lat_extra_name), lat);
                    intent.putExtra(getResources().getString(R.string.lng_extra_name), lng);
                    setResult(RESULT_OK, intent);
                } else {
                    // Without coordinates the first list row is used. It is null when the list
                    // holds no addresses; then no result is set, so the caller receives
                    // RESULT_CANCELED on finish.
                    AddressesListViewAdapter adapter = (AddressesListViewAdapter)listViewAddresses.getAdapter();
                    Address address = adapter.getItem(0);
                    if (address != null) {
                        Intent intent = new Intent();
                        intent.putExtra(getResources().getString(R.string.address_extra_name),
                                LocationAddressHelper.getStreetAndNumber(address));
                        intent.putExtra(getResources().getString(R.string.lat_extra_name), address.getLatitude());
                        intent.putExtra(getResources().getString(R.string.lng_extra_name), address.getLongitude());
                        setResult(RESULT_OK, intent);
                    }
                }

                finish();
                break;
            case R.id.buttonClearAddress:
                // This setText reaches afterTextChanged with empty text, which cancels the pending
                // search and drops the queued strings.
                editTextAddress.setText("");
                break;
            case R.id.buttonChangeLocationOnMap:
                // RESULT_CHANGE_LOCATION_ON_MAP equals RESULT_FIRST_USER, so the caller can tell
                // it apart from RESULT_OK and RESULT_CANCELED.
                setResult(RESULT_CHANGE_LOCATION_ON_MAP);
                finish();
                break;
            case R.id.buttonRecordLocation:
                if (speechRecognizer != null) {
                    // recordingStarted keeps a second tap from starting another session, and
                    // onError and onResults reset it. The progress dialog stays until
                    // onReadyForSpeech or onError hides it.
                    if (!recordingStarted) {
                        showProgressDialog(getResources().getString(R.string.Preparing_for_speech));
                        Log.i(LOG_TAG, "calling startListening");
                        speechRecognizer.startListening(new Intent());
                        recordingStarted = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(LOG_TAG, "onItemClick");
        AddressesListViewAdapter adapter = (AddressesListViewAdapter)parent.getAdapter();
        if(adapter == null){
            return;
        }

        // Padding rows beyond the found addresses return null here and are ignored below.
        Address address = adapter.getItem(position);

        TextView textViewInListItem = (TextView)view.findViewById(R.id.tvText);
        // check if valid item was clicked
        if (address != null && textViewInListItem != null) {
            //notUserEdit is necessary to show only one address string on one screen
            notUserEdit = true;
            editTextAddress.setText(textViewInListItem.getText());
            setCursorPositionAtTheEnd(editTextAddress);
            lat = address.getLatitude();
            lng = address.getLongitude();
            // store the text shown in the list item to return it as the selected address
            selectedAddressInList = textViewInListItem.getText().toString();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i(LOG_TAG, "afterTextChanged s = " + s.toString() + "; notUserEdit = " + notUserEdit);

        if (addressesInSaintPetersburg == null) {
            Log.e(LOG_TAG, "addressesInSaintPetersburg is null");
            return;
        }

        // Every typed change cancels the previous timer and queues the new text. The search then
        // starts FIND_ADDRESSES_DELAY ms after the last keystroke and covers every queued string.
        // Typing three characters within one second queues three strings and runs one search.
        if (!notUserEdit && (s.toString().length() > 0)) {
            if (timer != null) {
                Log.e(LOG_TAG, "cancelling timer");
                timer.cancel();
                timer.purge();
            }

            synchronized (stringAccessLock) {
                stringsToFindAddress.add(s.toString());
            }
            timer = new Timer();
            Log.e(LOG_TAG, "schedule timer");
            timer.schedule(new TimerHandler(), FIND_ADDRESSES_DELAY);
        } else {
            // Programmatic or empty text cancels any pending search and drops the queued strings.
            if (timer != null) {
                Log.e(LOG_TAG, "cancelling timer 2");
                timer.cancel();
                timer.purge();
            }
            synchronized (stringAccessLock) {
                stringsToFindAddress.clear();
            }
        }

        // The flag covers exactly one text change. Later changes count as typed until it is set to
        // true again.
        notUserEdit = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.i(LOG_TAG, "beforeTextChanged: " + s.toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.i(LOG_TAG, "onTextChanged: " + s.toString());
    }

    // ---------------------------------  RecognitionListener --------------------------------------
    @Override
    public void onReadyForSpeech(Bundle params) {
        // Called when the endpointer is ready for the user to start speaking.
        Log.i(LOG_TAG, "onReadyForSpeech");
        hideProgressDialog();
        textViewMessage.setText(getResources().getString(R.string.Tell_the_address));
        textViewRedLight.setBackground(getResources().getDrawable(R.drawable.red_circle));
    }

    @Override
    public void onBeginningOfSpeech() {
        // The user has started to speak.
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The RMS dB value has changed.
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // More sound has been received.
    }

    @Override
    public void onEndOfSpeech() {
        // Called when the user has stopped talking.
    }

    @Override
    public void onError(int error) {
        Log.i(LOG_TAG, "onError");

        // Clears the prompt and red light and hides the dialog, since the error may arrive before
        // onReadyForSpeech.
        textViewMessage.setText("");
        textViewRedLight.setBackground(null);
        hideProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.Speech_recognition_error),
                Toast.LENGTH_LONG).show();
        recordingStarted = false;
    }

    @Override
    public void onResults(Bundle results) {
        Log.i(LOG_TAG, "onResults:");

        textViewMessage.setText("");
        textViewRedLight.setBackground(null);

        // Called when recognition results are ready.
        ArrayList<Address> addressesFound = new ArrayList<>();
        // Candidate phrases arrive under the results_recognition key, and each one is geocoded
        // with up to 20 matches.
        ArrayList<String> words = results.getStringArrayList("results_recognition");
        for(String word : words){
            Log.i(LOG_TAG, "recognized from speech: " + word);
            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocationName(word, 20);
                if (addresses != null) {
                    for (Address address : addresses) {
                        // Keeps only matches whose country code starts with RU and whose locality
                        // starts with the city name literal.
                        if (address.getCountryCode() != null &&
                                address.getCountryCode().startsWith("RU") &&
                                address.getLocality() != null && address.getLocality().startsWith("Санкт-Петербург")) {
                            Log.i(LOG_TAG, "found address: " + LocationAddressHelper.getStreetAndNumber(address));

                            // check if this address not already added to the list
                            boolean alreadyAdded = false;
                            // Duplicates are detected by exact latitude and longitude equality,
                            // since different phrases can geocode to the same place.
                            for (Address a : addressesFound) {
                                if ((a.getLatitude() == address.getLatitude()) &&
                                        (a.getLongitude() == address.getLongitude())) {
                                    alreadyAdded = true;
                                    break;
                                }
                            }
                            if (!alreadyAdded) {
                                addressesFound.add(address);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The list and selection are replaced only when something was found. Otherwise the old
        // list stays and an alert is shown.
        if (addressesFound.size() > 0) {
            addressesInSaintPetersburg = addressesFound;
            listViewAddresses.setAdapter(new AddressesListViewAdapter(addressesInSaintPetersburg, MAX_FOUND_ADDRESSES));
            // ignore notification from onTextChanged
            notUserEdit = true;
            editTextAddress.setText(LocationAddressHelper.getStreetAndNumber(addressesInSaintPetersburg.get(0)));
            setCursorPositionAtTheEnd(editTextAddress);
            lat = addressesInSaintPetersburg.get(0).getLatitude();
            lng = addressesInSaintPetersburg.get(0).getLongitude();
            // the first found address is used as the selected one
            selectedAddressInList = LocationAddressHelper.getStreetAndNumber(addressesInSaintPetersburg.get(0));
        } else {
            AlertActivity.showAlert(this, getResources().getString(R.string.Address_not_found_try_again));
        }

        for (Address address : addressesFound){
            Log.i(LOG_TAG, "address = " +
                    address.getCountryName() + ", " +
                    address.getCountryCode() + ", " +
                    address.getLocality() + ", " +
                    address.getSubLocality() + ", " +
                    address.getThoroughfare() + ", " +
                    address.getFeatureName() + "; coordinates = " +
                    address.getLatitude() + "," + address.getLongitude());
        }

        recordingStarted = false;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
          // Called when partial recognition results are available.
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        // Reserved for adding future events.
    }
    // -------------------------------- End RecognitionListener -------------------------------------

    private void setCursorPositionAtTheEnd(EditText editText){
        // Places the cursor after the last character, for example at offset 12 for a 12-character
        // address.
        int addressLength = editText.length();
        Editable editable = editText.getText();
        Selection.setSelection(editable, addressLength);
    }

    private void showProgressDialog(String message){
        synchronized (progressDialogLock) {
            // Showing does nothing while a dialog exists, so repeated calls never stack dialogs.
            if (progressDialog == null) {
                Log.i(LOG_TAG, "showing progress dialog");
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private void hideProgressDialog(){
        synchronized (progressDialogLock) {
            if (progressDialog != null) {
                Log.i(LOG_TAG, "hiding progress dialog");
                progressDialog.dismiss();
            }
            // The field is reset even when nothing was shown, so the next show creates a new
            // dialog.
            progressDialog = null;
        }
    }

    /**
     * Timer callbacks are not on the UI thread, so dialog and list changes are posted through
     * runOnUiThread.
     */
    private void showProgressDialogOnUiThread(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(message);
            }
        });
    }

    private void hideProgressDialogOnUiThread(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    private void setListViewAdapterOnUiThread(final AddressesListViewAdapter adapter){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listViewAddresses.setAdapter(adapter);
            }
        });
    }

    // this special class is needed to do long search in background
    private class TimerHandler extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread once the delay passes.
            ArrayList<Address> addressesFound = new ArrayList<>();

            // it should be called on UI thread to display it. We are running on timer (thread) now
            showProgressDialogOnUiThread(getResources().getString(R.string.Searching));
            // A new list, as the shown adapter reads the old one until the new results are set
            addressesInSaintPetersburg = new ArrayList<>();
            // The queued strings are taken under stringAccessLock, so text queued after this is
            // left for the next search. The search lock is held for the whole search, so searches
            // run one at a time and afterTextChanged never waits for one.
            ArrayList<String> strings;
            synchronized (stringAccessLock) {
                strings = new ArrayList<>(stringsToFindAddress);
                stringsToFindAddress.clear();
            }
            synchronized (searchLock) {
                for (String s : strings) {
                    List<Address> addresses = null;
                    try {
                        // Each queued string gets up to 10 matches, filtered by the same country
                        // and city rule as speech results.
                        addresses = geocoder.getFromLocationName(s, 10);
                        if (addresses != null) {
                            for (Address address : addresses) {
                                if (address.getCountryCode() != null &&
                                        address.getCountryCode().startsWith("RU") &&
                                        address.getLocality() != null && address.getLocality().startsWith("Санкт-Петербург")) {
                                    // check if this address not already added to the list
                                    boolean alreadyAdded = false;
                                    for(Address a : addressesFound){
                                        if ((a.getLatitude() == address.getLatitude()) &&
                                                (a.getLongitude() == address.getLongitude())){
                                            alreadyAdded = true;
                                            break;
                                        }
                                    }
                                    if (!alreadyAdded) {
                                        addressesFound.add(address);
                                    }
                                }
                            }
                        }
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, ex.getMessage());
                        ex.printStackTrace();
                    }
                }

                addressesInSaintPetersburg = addressesFound;

                // pre-select the first found address in case the user does not choose one from the list
                if ((addressesInSaintPetersburg != null) && (addressesInSaintPetersburg.size() > 0) ){
                    Address address = addressesInSaintPetersburg.get(0);
                    lat = address.getLatitude();
                    lng = address.getLongitude();
                    selectedAddressInList = LocationAddressHelper.getStreetAndNumber(address);
                }

                AddressesListViewAdapter existingAdapter = (AddressesListViewAdapter)listViewAddresses.getAdapter();
                if ((existingAdapter.getCount() != 0) || (addressesInSaintPetersburg.size() != 0)) {
                    // set addresses list in UI thread
                    setListViewAdapterOnUiThread(new AddressesListViewAdapter(addressesInSaintPetersburg, MAX_FOUND_ADDRESSES));
                }
            }

            // The hide is posted to the UI thread only after the lock is released.
            hideProgressDialogOnUiThread();
        }
    }

    // shows found addresses, padded with empty rows up to minNumberOfElements
    class AddressesListViewAdapter extends BaseAdapter {

        private ArrayList<Address> addresses;
        private int minNumberOfElements = 0;

        public AddressesListViewAdapter(ArrayList<Address> addresses, int minNumberOfElements) {
            this.addresses = addresses;
            this.minNumberOfElements = minNumberOfElements;
        }

        @Override
        public int getCount() {
            // There are always at least minNumberOfElements rows. For example, 2 addresses with a
            // minimum of 5 give 5 rows, and rows 2 to 4 have no address.
            if(addresses != null && addresses.size() > minNumberOfElements) {
                return addresses.size();
            }
            else {
                return minNumberOfElements;
            }
        }

        @Override
        public Address getItem(int position) {
            // address on position
            if(addresses != null && addresses.size() > position) {
                return addresses.get(position);
            }
            else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the list item layout if there is no view to reuse
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.address_list_item,parent,false);
            }

            // address on position
            if (addresses != null && addresses.size() > position) {
                Address address = getItem(position);
                if (address != null) {
                    String addressStr = LocationAddressHelper.getStreetAndNumber(address);
                    ((TextView) convertView.findViewById(R.id.tvText)).setText(addressStr);
                }
            }
            return convertView;
        }
    }

}
