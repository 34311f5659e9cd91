package taxi.step.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import taxi.step.client.activities.InitialActivities;
import taxi.step.client.activities.MainActivity;
import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.update.UpdateManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it: starts the activities the app asks for (the one on top
 * is paused and stopped, and resumed with its result when the new one finishes) and runs the main
 * looper while the app's threads work.
 */
public class AppHost {
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Activity requester;
        int requestCode;
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Any activity serves to read what was started: Robolectric records starts process-wide. */
    private Activity first;
    /** Every intent the app started, in order, including those the host does not open (chooser, viewer). */
    public final List<Intent> started = new ArrayList<>();
    /** Every activity the host opened, in order. */
    public final List<Activity> opened = new ArrayList<>();
    /** The main screens of this JVM's earlier tests, whose app is gone as if its process had ended. */
    private static final List<Activity> mainScreens = new ArrayList<>();

    public AppHost() {
        // An earlier test's update timer would ask the server later, and show its answer in this test.
        for (Activity main : mainScreens) {
            UpdateManager updates = (UpdateManager) field(main, "updateManager");
            if (main.getApplication() != RuntimeEnvironment.getApplication() && updates != null)
                updates.stop();
        }
    }

    /** Starts the manifest's launcher intent. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent, -1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Turns the device: the top activity is recreated from its saved state, as on a configuration change. */
    public Activity recreateTop() {
        return stack.get(stack.size() - 1).controller.recreate().get();
    }

    /** Opens the activity of the intent on top of the current one. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent, int requestCode) {
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.controller.pause();
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.requester = below == null ? null : below.controller.get();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            entry.controller = Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(entry);
        opened.add(entry.controller.get());
        if (entry.controller.get() instanceof MainActivity || entry.controller.get() instanceof MainActivityNavBar)
            mainScreens.add(entry.controller.get());
        if (first == null)
            first = entry.controller.get();
        entry.controller.setup();
        if (below != null)
            below.controller.stop();
        return entry.controller.get();
    }

    /** Runs the main looper once and lets the host react: finished activities close, new ones open. */
    public Activity pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity opened = null;
        IntentForResult next;
        while (first != null && (next = shadowOf(first).getNextStartedActivityForResult()) != null) {
            started.add(next.intent);
            if (next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                opened = open(next.intent, next.requestCode);
        }
        closeFinished();
        return opened;
    }

    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed())
                continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!activity.isDestroyed())
                entry.controller.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Entry below = stack.get(stack.size() - 1);
                if (entry.requestCode >= 0 && below.controller.get() == entry.requester)
                    shadowOf(entry.requester).receiveResult(entry.intent,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                if (!below.controller.get().isFinishing())
                    below.controller.restart().resume();
            }
        }
    }

    /** Pumps until a new screen opens; null when none opens in time. */
    public Activity followNext(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Activity opened = pump();
            if (opened != null)
                return opened;
            sleep(20);
        }
        return null;
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Pumps for the given time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    /** Pumps until a screen of the class is on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> cls, long timeoutMs) {
        waitFor(cls.getSimpleName(), timeoutMs, () -> cls.isInstance(top()));
        return (T) top();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A private field's value, for what the stand-ins keep and show nowhere (markers, the map's style). */
    public static Object field(Object object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the screen's shown text views, one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Starts the app, taps through the splash and signs in with the SMS the stand-in (started with the options) sends; returns the main screen. */
    public MainActivityNavBar signIn(String phone, String... standInOptions) throws Exception {
        StandIn.start(standInOptions);
        StandIn.clear(); // the SMS of an earlier sign-in in this JVM would be read first
        launch().findViewById(R.id.all_graphics).performClick();
        InitialActivities login = waitForScreen(InitialActivities.class, 20000);
        View phonePage = login.getSupportFragmentManager().getFragments().get(0).getView();
        ((EditText) phonePage.findViewById(R.id.authActivityEditTextPhone)).setText(phone);
        phonePage.findViewById(R.id.buttonNext).performClick();
        receiveSms(StandIn.await("SMS to " + phone + ": (.*)", 20000));
        return waitForScreen(MainActivityNavBar.class, 20000);
    }

    /** Delivers an SMS as the phone would: an SMS_RECEIVED broadcast with its PDU (UCS-2). */
    public static void receiveSms(String text) {
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(0x04); // sender: 4 digits, national
        pdu.write(0x81);
        pdu.write(0x21);
        pdu.write(0x43);
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }
}
