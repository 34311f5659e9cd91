/*
 * Edits a free-text comment for the driver and returns it to the caller under the comment extra
 * name. The text can be typed, extended by tapping preset phrases built from the
 * comments_to_driver string array, or dictated through a SpeechRecognizer for which this activity
 * is the listener. A tap on the mic button starts listening and shows a spinner dialog until
 * onReadyForSpeech or onError. A later tap stops listening; onResults appends the first hypothesis
 * and resets the button. recordingStarted tracks which of the two tap actions is next.
 */
package taxi.step.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;

public class CommentToDriverActivity extends AppCompatActivity implements RecognitionListener {
    private static final String LOG_TAG = "SubmitOrderActivity";
    public static final String COMMENT_PREFS = "CommentPrefs";
    private EditText commentEditText = null;
    private Button clearButton = null;
    private LinearLayout commentsLayout = null;
    private boolean canceled = false;

    private ProgressDialog progressDialog = null;
    /**
     * Guards progressDialog so show and hide see one consistent reference.
     */
    private Object progressDialogLock = new Object();

    private boolean recordingStarted = false;

    private SpeechRecognizer speechRecognizer = null;

    private Button buttonMic = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_to_driver_activity);

        commentEditText = (EditText) findViewById(R.id.commentEditText);
        clearButton = (Button) findViewById(R.id.clear_comment);
        commentsLayout = (LinearLayout) findViewById(R.id.commentsLayout);

        buttonMic = (Button) findViewById(R.id.fab_mic);

        // Empties the comment and makes every preset phrase view in commentsLayout visible.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentEditText.setText("");
                int numChildren = commentsLayout.getChildCount();
                for (int i = 0; i < numChildren; i++) {
                    commentsLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });

        String[] comments = getResources().getStringArray(R.array.comments_to_driver);

        // One listener serves all preset views and appends the tapped view's own text.
        View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhraseToComment(((TextView)v).getText().toString());
            }
        };

        String comment = "";
        // Saved state wins over the intent so a rotation keeps the text being edited; a missing
        // key falls back to "".
        if (savedInstanceState != null) {
            comment = savedInstanceState.getString(getResources().getString(R.string.comment_extra_name), "");
        } else {
            Intent intent = getIntent();
            if (intent != null)
                comment = intent.getExtras().getString(getResources().getString(R.string.comment_extra_name), "");
        }
        commentEditText.setText(comment);

        for (int i = 0; i < comments.length; i++) {
            LinearLayout.LayoutParams commentLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 10 is in dp and converted to pixels for the bottom margin, for example 20 px at
            // a display density of 2.0.
            commentLayoutParams.setMargins(0,0,0,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                            getResources().getDisplayMetrics())));

            TextView commentTextView = new TextView(this);
            commentTextView.setLayoutParams(commentLayoutParams);
            // Long phrases stay on one line and are cut with an ellipsis at the end, so every
            // preset keeps the same height.
            commentTextView.setSingleLine(true);
            commentTextView.setText(comments[i]);
            commentTextView.setTextSize(18);
            commentTextView.setEllipsize(TextUtils.TruncateAt.END);
            commentTextView.setBackgroundResource(R.drawable.border_bottom_gray);
            commentsLayout.addView(commentTextView);

            commentTextView.setOnClickListener(commentClickListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comment_to_driver, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.Ready:
                Intent data = new Intent();
                data.putExtra(getResources().getString(R.string.comment_extra_name), commentEditText.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                return true;
            case android.R.id.home:
                canceled = true;
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recognizer holds a connection to the recognition service.
        if (speechRecognizer != null)
            speechRecognizer.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(getResources().getString(R.string.comment_extra_name), commentEditText.getText().toString());
    }

    /**
     * Dispatches by view id and reacts only to the mic button; the first tap starts dictation and
     * the next one stops it.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.fab_mic) {
            if (!recordingStarted) {
                // The recognizer is created once on the first tap and reused after that; it is
                // destroyed in onDestroy.
                if ((speechRecognizer == null) && SpeechRecognizer.isRecognitionAvailable(this)) {
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                    speechRecognizer.setRecognitionListener(this);
                }
                // No recognition service on this device.
                if (speechRecognizer == null) {
                    Toast.makeText(CommentToDriverActivity.this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();
                    // Returning here leaves recordingStarted false and the button unchanged, so
                    // the next tap tries again.
                    return;
                }

                // The dialog cannot be cancelled and stays up until onReadyForSpeech or onError
                // hides it.
                showProgressDialog(getResources().getString(R.string.Preparing_for_speech));
                speechRecognizer.startListening(new Intent());
                recordingStarted = true;

                buttonMic.setBackgroundResource(R.drawable.round_button_sel);
                buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic_white, 0, 0);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
            } else {
                if (recordingStarted && speechRecognizer != null) {
                    // Stopping does not reset the button look; onResults or onError restores it
                    // when the recognizer answers.
                    speechRecognizer.stopListening();
                    recordingStarted = false;
                }
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i(LOG_TAG, "onReadyForSpeech");
        // Listening has begun, so the preparation spinner is no longer needed.
        hideProgressDialog();
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        Log.e(LOG_TAG, "onError");
        // The dialog is hidden here too, because an error can arrive before onReadyForSpeech.
        hideProgressDialog();
        Toast.makeText(CommentToDriverActivity.this, getResources().getString(R.string.Speech_recognition_error), Toast.LENGTH_LONG).show();
        // The state and the button look are reset so the next tap starts a new session.
        recordingStarted = false;

        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first entry of the result list is used; an empty list appends nothing but still
        // resets the button.
        if (words.size() > 0) {
            addPhraseToComment(words.get(0));
        }

        buttonMic.setBackgroundResource(R.drawable.round_button);
        buttonMic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mic, 0, 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            buttonMic.setPadding(0, STClientApp.dpToPx(15), 0, 0);

        recordingStarted = false;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }



    private void addPhraseToComment(String phrase) {
        // A newline goes between old and new text, so "Hello" plus "Wait" gives "Hello\nWait",
        // while an empty field gives just "Wait".
        String oldText = commentEditText.getText().toString();
        if (oldText.length() != 0)
            oldText += "\n";
        commentEditText.setText(oldText + phrase);
        // Move cursor to the end of comment.
        commentEditText.setSelection(commentEditText.getText().length());
    }




    /**
     * Keeps at most one dialog: a call while one is open does nothing and keeps the first message.
     */
    private void showProgressDialog(String message) {
        synchronized (progressDialogLock) {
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
    
    /**
     * Clears the reference even when nothing was showing, so the next showProgressDialog creates a
     * fresh dialog.
     */
    private void hideProgressDialog() {
        synchronized (progressDialogLock) {
            if (progressDialog != null) {
                Log.i(LOG_TAG, "hiding progress dialog");
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Logs every key and value of the bundle between start and end markers; a null bundle logs
     * nothing.
     */
    public static void dumpIntent(Bundle bundle){
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.i(LOG_TAG, "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(LOG_TAG,"[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e(LOG_TAG,"Dumping Intent end");
        }
    }

}
