package taxi.step.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxi.step.client.activities.MainActivityNavBar;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signsInWithThePasswordFromTheSms() throws Exception {
        AppHost host = new AppHost();
        MainActivityNavBar main = host.signIn("9001112233");
        assertNotNull(main);
    }
}
