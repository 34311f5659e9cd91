package taxi.step.client;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.application.STClientApp;
import taxi.step.client.async.AsyncWorker;
import taxi.step.client.async.IInternalEvent;
import taxi.step.client.update.UpdateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.DeviceJobScheduler.class)
public class UpdateTest {
    /**
     * This phone number is used to sign in and is matched in the server's check_app_version line.
     */
    private static final String PHONE = "9001112233";
    /**
     * installs matches this MIME type.
     */
    private static final String APK = "application/vnd.android.package-archive";
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        MainActivityNavBar main = host.signIn(PHONE, "--version", "40");
        // The positive button accepts the update, which enqueues the download.
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // 0a0b0c is also the installed app's signature in completeDownload, so this archive
        // matches it.
        String apk = completeDownload(new Signature("0a0b0c"));
        // Both the installer intent and the main screen finishing are required.
        host.waitFor("the installer and the app closed", 20000, () -> !installs().isEmpty() && main.isFinishing());
        assertEquals(apk, installs().get(0).getData().getPath());
    }

    @Test
    public void aDownloadSignedByAnotherKeyIsNotInstalled() throws Exception {
        MainActivityNavBar main = host.signIn(PHONE, "--version", "40");
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // 0d0e0f differs from the installed 0a0b0c.
        completeDownload(new Signature("0d0e0f"));
        // One second gives any install time to be started before the checks.
        host.run(1000);
        assertTrue(installs().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aDeclinedUpdateIsAskedAgainOnlyAfterEightHours() throws Exception {
        host.signIn(PHONE, "--version", "40");
        AlertDialog first = question();
        // The negative button declines the update.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        SharedPreferences prefs = app.getSharedPreferences("UpdatePrefs", 0);
        String key = app.getString(R.string.last_timer_fire_extra_name);
        // The decline stored the current time in milliseconds; a minute of slack allows for the
        // run time.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong(key, 0)) < 60000);
        // The lines are cleared so that checkedVersion sees only checks made after the decline.
        StandIn.clear();
        host.run(6000);   // longer than the 5 s before the first check
        // No new dialog appeared: the latest one is still the declined one.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(checkedVersion());

        // Eight hours on, the next start of the main screen asks at once.
        prefs.edit().putLong(key, System.currentTimeMillis() - 8 * 3600 * 1000 - 1000).commit();
        AppHost next = new AppHost();
        // A second host starts the app again, and the click on all_graphics leads on to the main
        // screen.
        next.launch().findViewById(R.id.all_graphics).performClick();
        next.waitForScreen(MainActivityNavBar.class, 20000);
        // The question counts as asked again once the latest dialog is no longer the first one.
        next.waitFor("the question again", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(app.getString(R.string.activity_update_update_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSameVersionAsksNothing() throws Exception {
        host.signIn(PHONE);
        // The caret anchors the match to the start of a line, and the phone number ties it to this
        // sign-in.
        StandIn.await("^check_app_version " + PHONE, 20000);
        host.run(2000);
        // With the same version, no dialog was created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStopAndStartAfterACheckKeepsTheHalfHourScheduleAndOffersNoUpdate() throws Exception {
        MainActivityNavBar main = host.signIn(PHONE);
        StandIn.await("^check_app_version " + PHONE, 20000);
        host.run(500);
        // AppHost.field reads the activity's private fields.
        UpdateManager updates = (UpdateManager) AppHost.field(main, "updateManager");
        updates.stop();
        // The manager is restarted with the same activity and event handler it had.
        updates.start(main, (AsyncWorker<IInternalEvent>) AppHost.field(main, "internalEventHandler"));
        host.run(1000);
        // After a check has already been made, the restart must not turn on the update menu item.
        assertFalse((Boolean) AppHost.field(main, "showUpdateMenuItem"));
    }

    @Test
    public void aCrashReportReachesTheReportServerWithTheConfiguredLogin() throws Exception {
        // With no options, this restarts the server if an earlier test had started it with
        // options.
        StandIn.start();
        // The list is static and shared across tests, so it is emptied first.
        DeviceJobScheduler.work.clear();
        // As in a new process: no ACRA left from an earlier test's application; the app's onCreate sets it up.
        Field initialisedFor = ACRA.class.getDeclaredField("mApplication");
        initialisedFor.setAccessible(true);
        // Clearing ACRA's static application lets the onCreate below set ACRA up again.
        initialisedFor.set(null, null);
        ((Application) app).onCreate();
        host.launch();
        // ACRA schedules the sending through the job scheduler, which reaches
        // DeviceJobScheduler.enqueue.
        ACRA.getErrorReporter().handleException(new IllegalArgumentException("Illegal character in query"));
        // What the job scheduler does: it runs ACRA's SenderService with the work it was given.
        SenderService sender = Robolectric.buildService(SenderService.class).create().get();
        // onHandleWork is not public, so it is called through reflection.
        Method onHandleWork = SenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Recorded work proves the scheduler accepted the service, which means the manifest guards
        // it with BIND_JOB_SERVICE.
        assertFalse(DeviceJobScheduler.work.isEmpty());
        for (JobWorkItem item : DeviceJobScheduler.work)
            onHandleWork.invoke(sender, item.getIntent());
        // The login is read from the app's annotation, so the expected line follows the
        // configuration.
        String login = STClientApp.class.getAnnotation(ReportsCrashes.class).formUriBasicAuthLogin();
        // The group returns the rest of the report line after the login.
        String report = StandIn.await("REPORT " + login + ": (.*)", 30000);
        assertTrue(report, report.contains("Illegal character in query"));
    }

    /** Waits for the update question and returns it. */
    private AlertDialog question() {
        host.waitFor("the update question", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activity_update_update_available), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * What the device does with the one download enqueued: fetches the URL into the destination,
     * marks it successful, reads the archive's package and signature (the installed app is signed
     * with 0a0b0c) and broadcasts the completion. Returns the file's path.
     */
    private String completeDownload(Signature archiveSignature) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download must have been enqueued, which also lets the id search below end.
        assertEquals(1, downloads.getRequestCount());
        long id = 0;
        // The id is found by counting up from 0 to the first id that has a request.
        while (downloads.getRequest(id) == null)
            id++;
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("https://cms.ride-service.example/stclient.apk", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        // Whatever the URL serves is copied to the request's destination, replacing any file
        // already there.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        PackageManager pm = app.getPackageManager();
        // The installed app's own signature is fixed at 0a0b0c.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{archiveSignature};
        // After this, asking the package manager about the archive at this path returns this
        // package and signature.
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive);

        // The broadcast carries the id the way DownloadManager's completion does.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file.getPath();
    }

    private List<Intent> installs() {
        List<Intent> found = new ArrayList<>();
        // host.started holds the intents the app started.
        for (Intent intent : host.started)
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && APK.equals(intent.getType()))
                found.add(intent);
        return found;
    }

    private static boolean checkedVersion() throws InterruptedException {
        try {
            // With a timeout of 0 the lines are scanned once; the AssertionError means no check
            // was printed.
            StandIn.await("^check_app_version", 0);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * The device's job scheduler as ACRA meets it: it refuses a service the manifest does not
     * guard with BIND_JOB_SERVICE, and keeps the work it is given.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class DeviceJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The list is static, so it lasts across tests until it is cleared.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            try {
                // The permission is null when the manifest sets none for the service, which then
                // fails the check below.
                String permission = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(job.getService(), 0).permission;
                if (!"android.permission.BIND_JOB_SERVICE".equals(permission))
                    throw new IllegalArgumentException("Scheduled service " + job.getService()
                            + " does not require android.permission.BIND_JOB_SERVICE permission");
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown service is refused with an IllegalArgumentException as well.
                throw new IllegalArgumentException("No such service " + job.getService());
            }
            // The item is recorded before it is passed on, so the test can replay it.
            work.add(item);
            return super.enqueue(job, item);
        }
    }
}
