package taxi.step.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would (README): the manifest's launcher intent, the main looper run
 * through the splash, then each screen the app asks for; prints the screens shown and their texts.
 * Run by name only (mvn test -Dtest=StartApp) with the stand-in server running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.launch();
        int shown = 0;
        long quiet = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < quiet) {
            host.pump();
            for (; shown < host.opened.size(); shown++) {
                Activity screen = host.opened.get(shown);
                System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + AppHost.texts(screen));
                quiet = System.currentTimeMillis() + 15000;
            }
            AppHost.sleep(20);
        }
        System.out.println("Shown now: " + host.top().getClass().getSimpleName() + "\n" + AppHost.texts(host.top()));
    }
}
