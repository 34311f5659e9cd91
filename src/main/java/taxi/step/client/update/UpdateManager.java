/*
 * Checks the server for a newer app version on a timer, asks the user whether to update, and
 * downloads the package with DownloadManager. start uses a 30-minute schedule when no fire time is
 * persisted, otherwise an 8-hour schedule counted from that time. Declining the dialog persists
 * the current time and switches to 8 hours, while accepting it clears the stored time. After a
 * download, the file must match this app's package name and signatures before
 * UpdateDownloadedEvent is posted. updateNow skips the dialog and downloads whenever the server
 * version is higher.
 */
package taxi.step.client.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import taxi.step.client.R;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.data.STClientVersion;
import taxi.step.client.serverapi.IRequestResultProcessor;
import taxi.step.client.serverapi.IServerRequest;
import taxi.step.client.serverapi.JsonResponseHelper;
import taxi.step.client.serverapi.ServerCommunications;
import taxi.step.client.serverapi.ServerRequestCheckAppVersion;
import taxi.step.client.serverapi.ServerRequestResult;

public class UpdateManager {
    private static final String LOG_TAG = "UpdateManager";

    /**
     * 5000 ms is a 5 second first delay, 1800000 ms is 30 minutes and 28800000 ms is 8 hours.
     */
    private static final long UPDATE_CHECK_DELAY_MS = 5000;
    private static final long UPDATE_CHECK_PERIOD_MS = 1800000;
    private static final long UPDATE_CHECK_PERIOD_AFTER_CANCEL_MS = 28800000;

    private static final String UPDATE_PREFS = "UpdatePrefs";

    private Timer timer = null;
    /**
     * Epoch milliseconds of the last check, mirrored in preferences while on the 8-hour schedule;
     * 0 means nothing is saved.
     */
    private long lastFireTime = 0;
    /**
     * TimerHandler reads this to tell which schedule it is running on.
     */
    private long currentPeriod = UPDATE_CHECK_PERIOD_MS;
    private SharedPreferences preferences = null;
    private Activity activity = null;
    private STClientApp app = null;
    private DownloadManager dm;
    /**
     * DownloadManager id of the current download; the completion receiver uses it to look up the
     * download's status.
     */
    private long enqueue;
    /**
     * The version last parsed from the server; the dialog's OK handler reads it later.
     */
    private STClientVersion newVersion;
    private AsyncWorker<IInternalEvent> internalEventHandler = null;

    private Uri apkUri = null;

    public UpdateManager(final STClientApp app) {
        Log.i(LOG_TAG, "UpdateManager ctor");
        this.app = app;
        preferences = app.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
        lastFireTime = getLastFireTime(preferences);
    }

    public void start(final Activity activity, final AsyncWorker<IInternalEvent> internalEventHandler) {
        Log.i(LOG_TAG, "UpdateManager start");
        this.internalEventHandler = internalEventHandler;
        // A second start while an activity is attached keeps the existing timer and only replaces
        // the event handler.
        if (this.activity != null) {
            Log.i(LOG_TAG, "UpdateManager start activity is not null, returning");
            return;
        }
        this.activity = activity;
        timer = new Timer();
        // The persisted time decides the schedule; runs on the 30-minute schedule keep it at 0.
        lastFireTime = getLastFireTime(preferences);
        if (lastFireTime == 0) {
            Log.i(LOG_TAG, "Starting timer with 30 minutes period");
            currentPeriod = UPDATE_CHECK_PERIOD_MS;
            timer.scheduleAtFixedRate(new TimerHandler(), UPDATE_CHECK_DELAY_MS, currentPeriod);
        }
        else {
            Log.i(LOG_TAG, "Starting timer with 8 hours period, lastFireTime = " + new Date(lastFireTime));
            currentPeriod = UPDATE_CHECK_PERIOD_AFTER_CANCEL_MS;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Example: a last fire 3 hours ago gives a delay of 8 h minus 3 h, which is 5 hours. A
            // last fire 10 hours ago gives minus 2 hours, so the current time is saved and the
            // check runs at once.
            long delay = lastFireTime + currentPeriod - currentTime;
            if (delay < 0) {
                saveLastFireTime(preferences, currentTime);
                delay = 0;
            }
            Log.i(LOG_TAG, "Timer will fire at: " + new Date(currentTime + delay).toString());
            // A nonzero stored time is written either on refusal or by checks on the 8-hour
            // schedule, so start re-posts UpdateAvailableEvent right away.
            internalEventHandler.handleEventAsync(new UpdateAvailableEvent());
            timer.scheduleAtFixedRate(new TimerHandler(), delay, currentPeriod);
        }
    }

    public void stop() {
        // Clearing activity lets a later start attach again, and it makes showQuestionDialog
        // return early.
        activity = null;
        if (timer != null)
            timer.cancel();
    }

    /**
     * updateNow cancels the periodic checks and does not restart them.
     */
    public void updateNow() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        IRequestResultProcessor requestResultProcessor = new IRequestResultProcessor() {
            @Override
            public boolean processResult(ServerRequestResult result) {
                newVersion = JsonResponseHelper.extractVersion(result.resultDescription);
                // Integer.decode accepts decimal, hex with a 0x or # prefix, and octal with a
                // leading 0. A non-numeric string throws NumberFormatException.
                int versionOnDevice = Integer.decode(app.getAppVersion());
                Log.i(LOG_TAG, "Version on server: " + newVersion.version +
                    "; Version on this device: " + versionOnDevice + "; downloadUrl: " + newVersion.downloadURL);
                // Only a strictly higher server version starts a download; an equal version does
                // nothing.
                if (versionOnDevice < newVersion.version)
                    downloadUpdate(newVersion);
                return true;
            }
        };
        ServerCommunications.getInstance().doAsyncRequestToServer(createCheckAppVersionRequest(requestResultProcessor));
    }

    private void showQuestionDialog() {
        // With no activity attached no dialog is shown, and this check's result is dropped.
        if (activity == null)
            return;

        final Resources resources = activity.getResources();

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(resources.getString(R.string.activity_update_update_available));
        dialog.setPositiveButton(
            resources.getString(R.string.OK),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.i(LOG_TAG, "Starting to download update");
                    // Clearing the stored time makes the next start use the 30-minute schedule.
                    saveLastFireTime(preferences, 0);

                    downloadUpdate(newVersion);

                    dialogInterface.cancel();
                }
            });

        dialog.setNegativeButton(
            resources.getString(R.string.NO),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.i(LOG_TAG, "Restarting timer with 8 hours period");
                    // Saves the current time and restarts the timer with the first check a full 8
                    // hours away. This matches the delay start would compute from the saved time.
                    saveLastFireTime(preferences, Calendar.getInstance().getTimeInMillis());
                    timer.cancel();
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerHandler(), UPDATE_CHECK_PERIOD_AFTER_CANCEL_MS, UPDATE_CHECK_PERIOD_AFTER_CANCEL_MS);

                    internalEventHandler.handleEventAsync(new UpdateAvailableEvent());

                    dialogInterface.cancel();
                }
            });
        // The dialog is not cancelable, so it can only be closed through one of the two buttons,
        // and each button records a schedule choice.
        dialog.setCancelable(false);

        // TimerHandler runs on the Timer thread, but the dialog has to be shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.create();
                dialog.show();
            }
        });
    }


    private void downloadUpdate(final STClientVersion newVersion) {
        if (newVersion == null)
            return;

        Log.i(LOG_TAG, "downloadUpdate from: " + newVersion.downloadURL);

        // Each download registers a new receiver, and that receiver unregisters itself only after
        // a successful download.
        app.registerReceiver(new STClientDownloadBroadcastReceiver(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // The package always goes to the same file name in the public Downloads directory. An
        // existing file there is deleted first so an older package does not stay at that path.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "STClient.apk");

        apkUri = Uri.parse("file://" + apk.getAbsolutePath());

        if (apk.exists()) {
            //the File to save to already exists
            apk.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(newVersion.downloadURL));
        request.setDestinationUri(apkUri);
        enqueue = dm.enqueue(request);
    }

    /**
     * commit writes synchronously. The key name is read through the attached activity's resources.
     */
    private void saveLastFireTime(SharedPreferences preferences, long lastFireTime) {
        Log.i(LOG_TAG, "saving last fire time: " + new Date(lastFireTime).toString());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(activity.getResources().getString(R.string.last_timer_fire_extra_name), lastFireTime);
        editor.commit();
    }

    private long getLastFireTime(SharedPreferences preferences) {
        // Returns 0 when nothing is stored, which start takes to mean the 30-minute schedule.
        return preferences.getLong(app.getResources().getString(R.string.last_timer_fire_extra_name), 0);
    }

    /**
     * Returns true only when the file parses as a package with this app's package name and exactly
     * the same set of signing certificates. A null URI, path or field, or an unknown package, all
     * give false.
     */
    private boolean isSignedLikeThisApp(final String uriString) {
        if (uriString == null)
            return false;
        // The path part of the local URI is the file system path that the package parser needs.
        String path = Uri.parse(uriString).getPath();
        if (path == null)
            return false;
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo downloaded = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            if (downloaded == null || downloaded.signatures == null || downloaded.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0)
                return false;
            if (!app.getPackageName().equals(downloaded.packageName))
                return false;
            // Comparing sets ignores the order of the certificates and any duplicates.
            return new HashSet<Signature>(Arrays.asList(downloaded.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Only a successful reply reaches the processor; an error is logged and that check is dropped.
     */
    private IServerRequest createCheckAppVersionRequest(final IRequestResultProcessor requestResultProcessor) {
        IServerRequest result = new ServerRequestCheckAppVersion() {
            @Override
            public void onSuccess(final ServerRequestResult result) {
                requestResultProcessor.processResult(result);
            }

            @Override
            public void onError(final ServerRequestResult result) {
                Log.e(LOG_TAG, result.resultDescription);
            }
        };
        return result;
    }

    private class TimerHandler extends TimerTask {
        @Override
        public void run() {
            // Persisting only on the 8-hour schedule lets a later start resume that schedule from
            // this run.
            lastFireTime = Calendar.getInstance().getTimeInMillis();

            if (currentPeriod == UPDATE_CHECK_PERIOD_AFTER_CANCEL_MS)
                saveLastFireTime(preferences, lastFireTime);

            Log.i(LOG_TAG, "trying to get current version on server");

            IRequestResultProcessor requestResultProcessor = new IRequestResultProcessor() {
                @Override
                public boolean processResult(ServerRequestResult result) {
                    newVersion = JsonResponseHelper.extractVersion(result.resultDescription);
                    int versionOnDevice = Integer.decode(app.getAppVersion());
                    Log.i(LOG_TAG, "Version on server: " + newVersion.version +
                            "; Version on this device: " + versionOnDevice + "; downloadUrl: " + newVersion.downloadURL);
                    // The timer path opens the dialog for a higher version instead of downloading
                    // directly.
                    if (versionOnDevice < newVersion.version)
                        showQuestionDialog();
                    return true;
                }
            };
            ServerCommunications.getInstance().doAsyncRequestToServer(createCheckAppVersionRequest(requestResultProcessor));
        }
    }

    class STClientDownloadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                // Filtering by the stored id returns at most one row.
                query.setFilterById(enqueue);
                Cursor c = dm.query(query);
                // If the cursor is empty or the status is not successful, the receiver stays
                // registered for later completion broadcasts.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Log.i(LOG_TAG, "STClientDownloadBroadcastReceiver onReceive STATUS_SUCCESSFUL, uriString = " + uriString);
                        if (isSignedLikeThisApp(uriString)) {
                            internalEventHandler.handleEventAsync(new UpdateDownloadedEvent(uriString));
                        } else {
                            Log.e(LOG_TAG, "Downloaded package does not match this application, uriString = " + uriString);
                        }
                        app.unregisterReceiver(this);
                    }
                }
                // The cursor is closed on every completion broadcast that reaches this point.
                c.close();
            }
        }
    }
}
