/*
 * Collects credit card details in a form, checks them, and stores each field AES-encrypted and
 * Base64-encoded in private shared preferences, then reads them back on the next fresh start.
 * onCreate fills the fields from the saved instance state when there is one, and otherwise by
 * decrypting the stored preferences. Saving runs only from the Ready menu item: the validators run
 * first, then keyStoreFileName and openKeyStore supply a key store holding one secret key under
 * KEY_ALIAS. encryptData and decryptData both fetch that same key. The key store file lives in the
 * app's files directory, and createNewKey writes it when it is missing or lacks the key.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import taxi.step.client.R;

public class AddCreditCardActivity extends AppCompatActivity {

    private static final String LOG_TAG = "AddCreditCardActivity";
    /**
     * Opens both the key store file and the key entry inside it; createNewKey, encryptData and
     * decryptData must all use the same value, or a stored key can no longer be loaded.
     */
    private static final char[] KEY_STORE_PASSWORD = {'x', 'x', 'x', 'x'};
    /**
     * Alias under which createNewKey stores the AES key and under which both cipher methods look
     * it up.
     */
    private static final String KEY_ALIAS = "CreditCardNumberCipherKey";
    /**
     * File name used in the app files directory and on external storage; keyStoreFileName moves a
     * copy from the second location to the first.
     */
    private static final String KEY_STORE_FILE_NAME = "STClientKeyStore";
    private static final String CreditCardPrefs = "CreditCardPrefs";
    /**
     * Only the algorithm is named, so Cipher.getInstance picks the provider's default mode and
     * padding; encrypt and decrypt must build the cipher from this same string.
     */
    private static final String CIPHER_TYPE = "AES";
    private SharedPreferences preferences = null;
    /**
     * These six fields hold the Base64 ciphertext last read from or written to preferences, not
     * the plain text shown in the form.
     */
    private String cardNumber = null;
    private String cardCvc = null;
    private String cardExpiryYear = null;
    private String cardExpiryMonth = null;
    private String cardHolder = null;
    private String cardName = null;

    private TextInputEditText editTextCardNumber = null;
    private TextInputEditText editTextCardCvc = null;
    private TextInputEditText editTextCardExpiryYear = null;
    private TextInputEditText editTextCardExpiryMonth = null;
    private TextInputEditText editTextCardHolder = null;
    private TextInputEditText editTextCardName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        editTextCardNumber = (TextInputEditText) findViewById(R.id.credit_card_number);
        editTextCardCvc = (TextInputEditText) findViewById(R.id.credit_card_CVC);
        editTextCardExpiryYear = (TextInputEditText) findViewById(R.id.credit_card_year);
        editTextCardExpiryMonth = (TextInputEditText) findViewById(R.id.credit_card_month);
        editTextCardHolder = (TextInputEditText) findViewById(R.id.credit_card_fio);
        editTextCardName = (TextInputEditText) findViewById(R.id.credit_card_name);
        // The filter rejects each inserted chunk unless all of it is spaces, uppercase Latin
        // letters or digits: returning "" drops the whole insertion, and returning null keeps it.
        // For example, typing "A" is kept, typing "a" is dropped, and pasting "AB 12" is kept
        // while "Ab 12" is dropped whole.
        editTextCardHolder.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override public CharSequence filter(CharSequence source, int start,
                                                         int end, Spanned dest, int dstart, int dend) {
                        Pattern pattern = Pattern.compile("^[ A-Z0-9]+$");
                        Matcher matcher = pattern.matcher(source);
                        if (!matcher.matches()) return "";
                        return null;
                    }
                }
        });
        editTextCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        // Must be set before the prefs path runs, because keyStoreFileName calls
        // preferences.contains.
        preferences = getSharedPreferences(CreditCardPrefs, Context.MODE_PRIVATE);
        // A saved instance state wins, and its plain text is used as is; only on a fresh start
        // with a null bundle are the stored values decrypted.
        if(!extractDataFromBundle(savedInstanceState)) {
            extractDataFromPrefs(preferences);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_credit_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.Ready) {
            // The save method shows its own success or failure toast, so the item is reported as
            // handled either way.
            saveDataToPrefs();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the plain text of all six fields under the same resource-string keys used in
     * preferences; extractDataFromBundle reads them back with those keys.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(getResources().getString(R.string.card_number_extra_name), editTextCardNumber.getText().toString());
        outState.putString(getResources().getString(R.string.card_cvc_extra_name), editTextCardCvc.getText().toString());
        outState.putString(getResources().getString(R.string.card_expiry_year_extra_name), editTextCardExpiryYear.getText().toString());
        outState.putString(getResources().getString(R.string.card_expiry_month_extra_name), editTextCardExpiryMonth.getText().toString());
        outState.putString(getResources().getString(R.string.card_holder_extra_name), editTextCardHolder.getText().toString());
        outState.putString(getResources().getString(R.string.card_name_extra_name), editTextCardName.getText().toString());

    }

    /**
     * Returns true only when a bundle exists, which tells onCreate to skip the preferences; a key
     * missing from the bundle gives empty text.
     */
    private boolean extractDataFromBundle(Bundle savedInstanceState)
    {
        boolean result = false;
        if(savedInstanceState != null)
        {
            editTextCardNumber.setText(savedInstanceState.getString(getResources().getString(R.string.card_number_extra_name), ""));
            editTextCardCvc.setText(savedInstanceState.getString(getResources().getString(R.string.card_cvc_extra_name), ""));
            editTextCardExpiryYear.setText(savedInstanceState.getString(getResources().getString(R.string.card_expiry_year_extra_name), ""));
            editTextCardExpiryMonth.setText(savedInstanceState.getString(getResources().getString(R.string.card_expiry_month_extra_name), ""));
            editTextCardHolder.setText(savedInstanceState.getString(getResources().getString(R.string.card_holder_extra_name), ""));
            editTextCardName.setText(savedInstanceState.getString(getResources().getString(R.string.card_name_extra_name), ""));
            result = true;
        }
        return result;
    }

    /**
     * Reads the six Base64 strings, opens the key store, and decrypts each one into its field. A
     * missing entry defaults to "", which decodes to an empty byte array. openKeyStore may create
     * a new key here when no key store file exists yet. decryptData returns null on every failure
     * it catches, and setText treats null as empty text.
     */
    private boolean extractDataFromPrefs(SharedPreferences preferences) {
        boolean result = false;
        cardNumber = preferences.getString(getResources().getString(R.string.card_number_extra_name), "");
        cardCvc = preferences.getString(getResources().getString(R.string.card_cvc_extra_name), "");
        cardExpiryYear = preferences.getString(getResources().getString(R.string.card_expiry_year_extra_name), "");
        cardExpiryMonth = preferences.getString(getResources().getString(R.string.card_expiry_month_extra_name), "");
        cardHolder = preferences.getString(getResources().getString(R.string.card_holder_extra_name), "");
        cardName = preferences.getString(getResources().getString(R.string.card_name_extra_name), "");
        KeyStore keyStore = openKeyStore(keyStoreFileName());
        editTextCardNumber.setText(decryptData(keyStore, Base64.decode(cardNumber, Base64.DEFAULT)));
        editTextCardCvc.setText(decryptData(keyStore, Base64.decode(cardCvc, Base64.DEFAULT)));
        editTextCardExpiryYear.setText(decryptData(keyStore, Base64.decode(cardExpiryYear, Base64.DEFAULT)));
        editTextCardExpiryMonth.setText(decryptData(keyStore, Base64.decode(cardExpiryMonth, Base64.DEFAULT)));
        editTextCardHolder.setText(decryptData(keyStore, Base64.decode(cardHolder, Base64.DEFAULT)));
        editTextCardName.setText(decryptData(keyStore, Base64.decode(cardName, Base64.DEFAULT)));
        return result;
    }

    /**
     * The checks run in the order card number, CVC, month, year, holder. The first one that fails
     * shows its own toast and stops the save, so only one error is shown at a time and nothing is
     * written.
     */
    private void saveDataToPrefs()
    {
        if(!luhnCheck(editTextCardNumber.getText().toString(), getResources().getString(R.string.Error_in_card_number)))
        {
            return;
        }
        if(!checkEnteredNumber(editTextCardCvc.getText().toString(), getResources().getString(R.string.Error_in_cvc)))
        {
            return;
        }
        if(!checkEnteredNumber(editTextCardExpiryMonth.getText().toString(), getResources().getString(R.string.Error_in_month)))
        {
            return;
        }
        if(!checkEnteredNumber(editTextCardExpiryYear.getText().toString(), getResources().getString(R.string.Error_in_year)))
        {
            return;
        }
        if(!checkCardholder(editTextCardHolder.getText().toString(), getResources().getString(R.string.Error_in_cardholders_name)))
        {
            return;
        }
        //try create or open key store
        KeyStore keyStore = openKeyStore(keyStoreFileName());
        //data is only saved when the key store is available
        if(keyStore != null)
        {
            // The editor collects all six values; none reaches the preferences file until commit,
            // which writes synchronously.
            SharedPreferences.Editor editor = preferences.edit();
            //encrypt card number
            cardNumber = byteArray2Base64String(encryptData(keyStore, editTextCardNumber.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_number_extra_name), cardNumber);
            //encrypt card cvc
            cardCvc = byteArray2Base64String(encryptData(keyStore, editTextCardCvc.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_cvc_extra_name), cardCvc);
            //encrypt card expiry year
            cardExpiryYear = byteArray2Base64String(encryptData(keyStore, editTextCardExpiryYear.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_expiry_year_extra_name), cardExpiryYear);
            //encrypt card expiry month
            cardExpiryMonth = byteArray2Base64String(encryptData(keyStore, editTextCardExpiryMonth.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_expiry_month_extra_name), cardExpiryMonth);
            //encrypt card holder
            cardHolder = byteArray2Base64String(encryptData(keyStore, editTextCardHolder.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_holder_extra_name), cardHolder);
            //encrypt card name
            cardName = byteArray2Base64String(encryptData(keyStore, editTextCardName.getText().toString().getBytes()));
            editor.putString(getResources().getString(R.string.card_name_extra_name), cardName);
            //save data
            editor.commit();
            //show toast
            Toast.makeText(AddCreditCardActivity.this, getResources().getString(R.string.Card_data_successfully_saved), Toast.LENGTH_LONG).show();
            // Returning here skips the failure toast below.
            return;
        }
        Toast.makeText(AddCreditCardActivity.this, getResources().getString(R.string.Card_data_not_saved), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the absolute path of the key store in the app files directory, whether or not that
     * file exists yet. When the copy conditions hold, it first copies the external file in
     * 4096-byte chunks until read returns -1. It deletes the external file only after a full copy.
     * On an IOException it deletes the partial internal copy, so openKeyStore never loads a
     * truncated store and instead creates a new key.
     */
    private String keyStoreFileName()
    {
        File keyStoreFile = new File(getFilesDir(), KEY_STORE_FILE_NAME);
        File externalFile = new File(Environment.getExternalStorageDirectory(), KEY_STORE_FILE_NAME);
        //a key store on shared storage is taken only for card data saved with it, never for a first key
        if (!keyStoreFile.exists() && externalFile.exists()
                && preferences.contains(getResources().getString(R.string.card_number_extra_name))) {
            try {
                FileInputStream in = new FileInputStream(externalFile);
                try {
                    FileOutputStream out = new FileOutputStream(keyStoreFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                externalFile.delete();
            } catch (IOException e) {
                keyStoreFile.delete();
                Log.e(LOG_TAG, "keyStoreFileName exception = " + e.getClass() +
                        " = " + e.getMessage());
            }
        }
        return keyStoreFile.getAbsolutePath();
    }

    /**
     * Makes at most two passes. The first pass loads the file, and if the load fails or the key is
     * absent, it calls createNewKey; the second pass reloads, and the store from that last pass is
     * returned. For example, on a first launch the first load fails because there is no file,
     * createNewKey writes one, and the second load returns it. If createNewKey also failed, the
     * second load fails too and null is returned.
     */
    private KeyStore openKeyStore(String keyStoreFileName)
    {
        KeyStore keyStore = null;
        //try two times
        int tries = 2;
        while(tries > 0) {
            --tries;
            try {
                // Any exception from opening or loading the file is caught inside, so only
                // KeyStoreException from getInstance or containsAlias reaches the outer catch.
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    FileInputStream fis = new FileInputStream(keyStoreFileName);
                    keyStore.load(fis, KEY_STORE_PASSWORD);
                } catch (Exception e) {
                    keyStore = null;
                    Log.e(LOG_TAG, "openKeyStore exception = " + e.getClass() +
                            " = " + e.getMessage());
                }

                // The tries == 1 test limits key creation to the first pass; the second pass never
                // creates a key.
                if ((tries == 1) && ((keyStore == null) || !keyStore.containsAlias(KEY_ALIAS))) {
                    Log.e(LOG_TAG, "openKeyStore: trying to create new key store");
                    createNewKey(keyStoreFileName);
                }
            }
            catch (KeyStoreException e)
            {
                keyStore = null;
                Log.e(LOG_TAG, "openKeyStore exception = " + e.getClass() +
                        " = " + e.getMessage());
                // A KeyStoreException on the first pass skips createNewKey, so the second pass
                // only retries the load.
                continue;
            }
        }
        return keyStore;
    }

    /**
     * Starts an empty in-memory store (load with null), generates a 128-bit AES key, and stores it
     * under KEY_ALIAS with the same password. It then writes the store to the file, replacing any
     * earlier one, so data encrypted under an earlier key can no longer be decrypted. Errors are
     * only logged; the caller sees a failure when its reload finds no usable store.
     */
    private void createNewKey(String keyFileName) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(CIPHER_TYPE);
            keyGenerator.init(128);
            SecretKey key = keyGenerator.generateKey();
            KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(key);
            keyStore.setEntry(KEY_ALIAS, keyEntry, new KeyStore.PasswordProtection(KEY_STORE_PASSWORD));
            FileOutputStream fos = new FileOutputStream(keyFileName);
            keyStore.store(fos, KEY_STORE_PASSWORD);
        }
        catch (KeyStoreException e)
        {
            Log.e(LOG_TAG, "createNewKey: exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "createNewKey: exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.e(LOG_TAG, "createNewKey: exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "createNewKey: exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(LOG_TAG, "createNewKey: exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
    }

    /**
     * Returns the ciphertext, or null when the store is null, the key is absent, or any caught
     * exception occurs. A new cipher is set up from the same stored key on each call.
     */
    private byte[] encryptData(KeyStore keyStore, byte[] dataToEncrypt)
    {
        byte[] encryptedCardNum = null;
        try{
            if(keyStore == null)
            {
                Log.e(LOG_TAG, "encryptData failed keyStore is null, returning");
                return null;
            }
            // getKey returns null when no entry exists under the alias, which the next check turns
            // into a null result.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, KEY_STORE_PASSWORD);
            if(key == null)
            {
                Log.e(LOG_TAG, "encryptData: getKey returned null");
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            if(cipher == null)
            {
                Log.e(LOG_TAG, "encryptData failed cipher is null, returning");
                return null;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedCardNum = cipher.doFinal(dataToEncrypt);
        }
        catch (KeyStoreException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (BadPaddingException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (UnrecoverableKeyException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (InvalidKeyException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(LOG_TAG, "encryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
        }
        return encryptedCardNum;
    }

    /**
     * Mirrors encryptData and returns the decrypted text, or null on a null argument, a missing
     * alias, or any caught exception. Input that was not produced with the current key, such as an
     * empty array from a missing preference, ends in one of these exceptions.
     */
    private String decryptData(KeyStore keyStore, byte[] encryptedData)
    {
        String result = null;
        if((keyStore == null) || (encryptedData == null))
        {
            Log.e(LOG_TAG, "decryptData: key store or data for decryption is null");
            return null;
        }
        try{
            if(!keyStore.containsAlias(KEY_ALIAS))
            {
                Log.e(LOG_TAG, "decryptData: failed keyStore doesn't contain key with alias = " +
                KEY_ALIAS + ", returning");
                return null;
            }
            SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, KEY_STORE_PASSWORD);
            if(key == null)
            {
                Log.e(LOG_TAG, "decryptData: getKey returned null");
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            if(cipher == null)
            {
                Log.e(LOG_TAG, "decryptData: failed cipher is null, returning");
                return null;
            }
            else
            {
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] cardNumBytes = cipher.doFinal(encryptedData);
                // Uses the platform default charset, matching the getBytes call in
                // saveDataToPrefs.
                result = new String(cardNumBytes);
            }
        }
        catch (KeyStoreException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (UnrecoverableKeyException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        catch (UnsupportedOperationException e)
        {
            Log.e(LOG_TAG, "decryptData exception = " + e.getClass() +
                    " = " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null input passes through as null, so a failed encryption is stored as null instead of an
     * encoded value.
     */
    private String byteArray2Base64String(byte[] data)
    {
        if(data == null)
        {
            return null;
        }
        // Base64.DEFAULT wraps lines and ends with a newline; Base64.decode with DEFAULT accepts
        // that same format when reading.
        byte[] b64encoded=Base64.encode(data, Base64.DEFAULT);
        return new String(b64encoded, 0, b64encoded.length);
    }

    /**
     * Luhn check that walks from the rightmost character, skips space characters, and doubles
     * every second digit counted from the right. A doubled value above 9 becomes its digit sum
     * through val % 10 + 1, so 7 gives 14 and then 5. For "79927398713", the undoubled digits sum
     * to 42 and the doubled ones to 28, for a total of 70, so the number passes.
     */
    private boolean luhnCheck(String cardNumber, String errorMessage)
    {
        int i = cardNumber.length() - 1;
        int total = 0;
        int counter = 0;
        while(i >= 0)
        {
            int val;
            if (!Character.isDigit(cardNumber.charAt(i)) && !Character.isSpaceChar(cardNumber.charAt(i)))
            {
                // Any character that is neither a digit nor a space returns false here before a
                // toast is shown. An empty or all-space string gives a total of 0 and passes.
                return false;
            }
            if(Character.isSpaceChar(cardNumber.charAt(i)))
            {
                --i;
                continue;
            }
            val  = Character.getNumericValue(cardNumber.charAt(i));
            // counter counts only the digits already taken, so the spaces between digit groups do
            // not shift which digits are doubled.
            if (((counter + 1) % 2 == 0)) {  // every second digit from the right
                val = val * 2;
                if (val > 9) {
                    val = (val % 10) + 1;
                }
            }
            total += val;
            --i;
            ++counter;
        }
        if((total % 10) == 0)
        {
            return true;
        }
        Toast.makeText(AddCreditCardActivity.this, errorMessage,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Passes only a non-empty string of digit characters; the value and length are not limited
     * here.
     */
    private boolean checkEnteredNumber(String number, String errorMessage)
    {
        boolean result = true;
        if(number.length() == 0)
        {
            result = false;
        }
        for(int i = 0; i < number.length(); ++i)
        {
            if(!Character.isDigit(number.charAt(i)))
            {
                result = false;
                break;
            }
        }
        if(!result) {
            Toast.makeText(AddCreditCardActivity.this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Passes any non-null, non-empty text; the input filter has already limited which characters
     * can appear, and text made only of spaces still passes.
     */
    private boolean checkCardholder(String cardHolder, String errorMessage)
    {
        if((cardHolder != null) && (cardHolder.length() != 0))
        {
            return true;
        }
        Toast.makeText(AddCreditCardActivity.this, errorMessage,
                Toast.LENGTH_LONG).show();
        return false;
    }
}
