package analytics.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCrashTest {

    @Test
    public void anUncaughtExceptionIsSentAsACrashAndHandedToTheHandlerBefore() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        try {
            SdkHarness h = SdkHarness.start();
            // The hook is installed late in the SDK's start, on its own thread.
            h.waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof AppInitializer, 5000);
            IllegalStateException boom = new IllegalStateException("boom");
            Thread worker = new Thread(() -> {
                throw boom;
            }, "worker");
            worker.start();
            worker.join();

            JSONObject crash = h.waitForEvents("_appCrash", 1, 20000).get(0).getJSONObject("custom_properties");
            assertTrue(crash.getString("_crash_message").contains("boom"));
            assertTrue(crash.getString("_crash_stack").contains("AppCrashTest"));
            assertSame(boom, handedOn.get());
            h.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
