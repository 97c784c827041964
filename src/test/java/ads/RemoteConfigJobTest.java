package ads;

import static org.junit.Assert.assertEquals;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.utils.AppPreferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote feature flags: the flags the health check carries reach the app's settings at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class RemoteConfigJobTest {

    @BeforeClass
    public static void serveFlags() {
        AppHarness.server().store.remoteFlags.put("focus_time", 42);
        AppHarness.server().store.remoteFlags.put("feedback_text_limit", "300");
    }

    @AfterClass
    public static void dropFlags() {
        AppHarness.server().store.remoteFlags.clear();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void healthCheckFlagsAreAppliedAtStart() {
        AppHarness.startMainActivity();
        AppHarness.waitFor("focus time applied", () -> Core.INSTANCE.getFocusTime() == 42);
        assertEquals(300, AppPreferences.instance.getJsonInt("MAX_FEEDBACK_DESC_CHARS"));
    }
}
