/*
 * Checks the app's start through AppHost: the launcher intent opens the splash, which opens the
 * navigation-bar main screen on its own after its animation, while back pressed on the splash
 * leaves the splash as the only activity ever opened, even after pumping for nine seconds.
 */
package taxi.step.client;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxi.step.client.activities.MainActivityNavBar;
import taxi.step.client.activities.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashOpensTheMainScreenAfterItsAnimation() {
        AppHost host = new AppHost();
        Activity splash = host.launch();
        assertTrue(splash instanceof SplashScreen);
        // opened lists every activity the host opened, so a size above one means the splash has
        // started its successor.
        host.waitFor("the main screen", 20000, () -> host.opened.size() > 1);
        assertEquals(MainActivityNavBar.class, host.opened.get(1).getClass());
    }

    @Test
    public void backOnTheSplashOpensNoMainScreenLater() {
        AppHost host = new AppHost();
        host.launch().onBackPressed();
        host.pump();
        host.run(9000);   // longer than the splash's 8 s
        assertEquals(1, host.opened.size());
    }
}
