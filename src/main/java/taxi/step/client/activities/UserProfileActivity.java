/*
 * Edits the user's profile: name, second phone number, email and avatar image. onCreate fills the
 * fields from a private SharedPreferences file. The Ready menu item checks the phone and email,
 * then sends an asynchronous profile update. Only a successful response writes the text values
 * back to the preferences. A new avatar from the camera or gallery comes back through
 * onActivityResult. It is shown at once and stored right away as Base64 JPEG, separately from the
 * server request. A lock-guarded progress dialog covers the request and is dismissed in its
 * callbacks or in onDestroy.
 */
package taxi.step.client.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.avatar.AvatarHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestResult;
import taxi.step.client.serverapi.ServerRequestUpdateProfile;

public class UserProfileActivity extends AppCompatActivity {

    private static final String LOG_TAG             = "UserProfileActivity";
    /**
     * Name of the preferences file, opened with MODE_PRIVATE, that holds the profile and avatar
     * entries.
     */
    public static final String PROFILE_PREFS        = "ProfilePrefs";

    private Button clearNameButton;
    private Button clearPhoneButton;
    private Button clearEmailButton;
    private EditText userNameEditText;
    private EditText secondPhoneEditText;
    private EditText emailEditText;
    private SharedPreferences preferences;
    /**
     * sendProfileToServer overwrites these three fields before validating, so after a rejected
     * input they hold that input. saveSharedPreferences() persists whatever they hold when it
     * runs.
     */
    private String userName;
    private String secondPhone;
    private String email;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private final int TAKE_PICTURE      = 1;
    private final int CHOOSE_FROM_FILES = 2;
    private Bitmap avatar = null;
    private RoundedImageView userAvatarRoundedImageView = null;
    /**
     * Guards the check and the assignment of progressDialog together, so showProgressDialog and
     * hideProgressDialog cannot interleave.
     */
    private Object progressDialogLock                      = new Object();
    private ProgressDialog progressDialog                  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_user_profile);

        userNameEditText            = (EditText) findViewById(R.id.user_name);
        secondPhoneEditText         = (EditText) findViewById(R.id.user_phone);
        emailEditText               = (EditText) findViewById(R.id.user_mail);
        clearNameButton             = (Button)   findViewById(R.id.clear_name);
        clearPhoneButton            = (Button)   findViewById(R.id.clear_phone);
        clearEmailButton            = (Button)   findViewById(R.id.clear_mail);
        userAvatarRoundedImageView  = (RoundedImageView) findViewById(R.id.user_avatar);

        // Keys come from string resources so that onCreate and the save methods read and write
        // the same entries.
        preferences             = getSharedPreferences(PROFILE_PREFS, MODE_PRIVATE);
        // Absent keys default to "", so a first launch shows empty fields and no phone number.
        userName                = preferences.getString(getResources().getString(R.string.user_name_extra_name), "");
        email                   = preferences.getString(getResources().getString(R.string.email_extra_name), "");
        secondPhone             = preferences.getString(getResources().getString(R.string.second_phone_extra_name), "");
        String avatarStr        = preferences.getString(getResources().getString(R.string.avatar_extra_name), "");
        // The stored Base64 avatar string, or "" if none was saved, goes to AvatarHelper together
        // with the resources.
        AvatarHelper.setAvatarFromBase64Str(userAvatarRoundedImageView, avatarStr, getResources());

        userNameEditText.setText(userName);
        // The stored number carries the leading country digit; only the last 10 digits are shown
        if (secondPhone.length() == 11) {
            // Example: "71234567890" has length 11, and substring(1, 11) gives "1234567890".
            // Stored values of any other length leave the field empty.
            String secondPhoneCut = secondPhone.substring(secondPhone.length() - 10, secondPhone.length());
            secondPhoneEditText.setText(secondPhoneCut);
        }
        // The watcher formats digits as they are typed. sendProfileToServer strips those
        // separators again before checking the length.
        secondPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        emailEditText.setText(email);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still showing so it does not outlive the activity. If none is
        // showing, only the field is cleared.
        hideProgressDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Ready item triggers a send. Every item still goes to the superclass, whose
        // result is returned.
        if (item.getItemId() == R.id.Ready) {
            sendProfileToServer();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view) {
        // Dispatches by view id. Ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.clear_name:
                userNameEditText.setText("");
                break;

            case R.id.clear_mail:
                emailEditText.setText("");
                break;

            case R.id.clear_phone:
                secondPhoneEditText.setText("");
                break;

            case R.id.take_picture:
                takePhoto();
                break;

            case R.id.choose_from_album:
                chooseFromImages();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(LOG_TAG, "onActivityResult: requestCode = " + requestCode + "; resultCode = " + resultCode);

        // A camera result without an output target carries a small Bitmap in the "data" extra. A
        // missing intent or extra leaves the current avatar unchanged.
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                avatar = (Bitmap)data.getParcelableExtra("data");
                if (avatar != null && userAvatarRoundedImageView != null) {
                    userAvatarRoundedImageView.setImageBitmap(avatar);
                    saveSharedPreferences(avatar);
                }
            }
        } else if (requestCode == CHOOSE_FROM_FILES && resultCode == Activity.RESULT_OK) {
            // The gallery returns a content Uri, and the full-size image is read through the
            // ContentResolver. An IOException is only printed, and the avatar stays as it was.
            Uri uri = data.getData();
            try {
                Bitmap bitmap =  MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                if (bitmap != null) {
                    avatar = bitmap;
                    userAvatarRoundedImageView.setImageBitmap(avatar);
                    saveSharedPreferences(avatar);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendProfileToServer() {
        userName = userNameEditText.getText().toString();
        // Example: typing "123 456-78-90" strips to "1234567890" and becomes "71234567890" after
        // the prefix, length 11, which is accepted. An empty field becomes "7", length 1, and is
        // rejected.
        secondPhone = PhoneNumberUtils.stripSeparators(secondPhoneEditText.getText().toString());
        secondPhone = "7" + secondPhone;
        if (secondPhone.length() != 11) {
            Toast.makeText(this, getResources().getString(R.string.Enter_valid_phone_number), Toast.LENGTH_LONG).show();
            return;
        }
        email = emailEditText.getText().toString();
        // An empty email fails the pattern, so an email address is required.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, getResources().getString(R.string.Enter_valid_email), Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog is shown before the request starts. It cannot be cancelled, so it blocks
        // input until a callback hides it.
        showProgressDialog();
        // The request runs asynchronously, and its callbacks post their UI work through
        // runOnUiThread.
        ServerCommunications.getInstance().doAsyncRequestToServer(
                new ServerRequestUpdateProfile(
                        userName,
                        email,
                        secondPhone,
                        STClientApp.getAuthorizationManager().getAuthData()) {

                    @Override
                    public void onSuccess(ServerRequestResult result) {
                        // The three fields still hold the values validated above, and commit
                        // writes them synchronously on the callback's thread before the UI update
                        // is posted.
                        saveSharedPreferences();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(UserProfileActivity.this, R.string.Successfully_saved, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(final ServerRequestResult result) {
                        // On error the dialog is hidden and the error shown. The stored profile
                        // keeps its previous values.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                Toast.makeText(UserProfileActivity.this, result.resultDescription, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
        );
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Adds a front-facing camera hint to the capture intent.
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    private void chooseFromImages() {
        Log.i(LOG_TAG, "chooseFromImages");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, CHOOSE_FROM_FILES);
    }

    /**
     * Writes the text fields only, leaving the avatar entry untouched. preferences is null only
     * before onCreate assigns it.
     */
    private void saveSharedPreferences() {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getResources().getString(R.string.user_name_extra_name), userName);
            editor.putString(getResources().getString(R.string.email_extra_name), email);
            editor.putString(getResources().getString(R.string.second_phone_extra_name), secondPhone);
            editor.commit();
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100. Base64.DEFAULT wraps the encoded text into lines.
     * This entry is written independently of the server update.
     */
    private void saveSharedPreferences(final Bitmap avatar) {
        SharedPreferences.Editor editor = preferences.edit();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        editor.putString(getResources().getString(R.string.avatar_extra_name), encodedImage);
        editor.commit();
    }

    private void showProgressDialog() {
        synchronized (progressDialogLock) {
            // If a dialog already exists, nothing happens, so repeated calls do not stack dialogs.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getResources().getString(R.string.Receiving_data_from_server));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
    }

    private void hideProgressDialog() {
        synchronized (progressDialogLock) {
            if (progressDialog != null) progressDialog.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog.
            progressDialog = null;
        }
    }

}
