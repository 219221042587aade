/*
 * Checks the codes that initialize passes to its callback when init cannot go ahead: an empty app
 * key and an init with no earlier setup call.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkInitErrorsTest {

    /**
     * The code is read right after initialize returns, so these errors must reach the callback
     * before it returns; -1 means it never fired.
     */
    private int initialize(String appKey) {
        AtomicInteger code = new AtomicInteger(-1);
        AnalyticsTracker.getInstance().initialize(RuntimeEnvironment.getApplication(), appKey,
                new InitConfig.Builder().build(), code::set);
        return code.get();
    }

    @Test
    public void emptyAppKeyGives102() {
        assertEquals(102, initialize(""));
    }

    @Test
    public void initWithoutPreInitGives101() {
        // No earlier two-argument initialize call is made here, unlike the flow that succeeds.
        assertEquals(101, initialize("test-app-key"));
    }
}
