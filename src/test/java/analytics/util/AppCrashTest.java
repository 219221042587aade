/*
 * Checks that an uncaught exception on another thread is stored as an _appCrash row before the
 * earlier default handler gets it. The SDK's CrashHandler is installed over the test's own
 * handler, which records the exception and snapshots the stored rows. The tracker thread is
 * blocked during the crash, so the snapshot must come from the crash path itself. Once released,
 * the row is sent with the message and stack.
 */
package analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.SdkHarness;
import analytics.SolarEngineSdk;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppCrashTest {

    @Test
    public void anUncaughtExceptionIsStoredAsACrashBeforeItIsHandedOnThenSent() throws Exception {
        // AtomicReferences let the handler lambda see values set later, such as the harness
        // created inside try.
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        AtomicReference<SdkHarness> harness = new AtomicReference<>();
        AtomicReference<List<JSONObject>> storedWhenHandedOn = new AtomicReference<>();
        // Saved so the finally block puts the process-wide handler back for other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // On a device the handler before ends the process: the crash must be stored by then.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handedOn.set(e);
            // The row snapshot is taken at the very moment the exception is handed on.
            storedWhenHandedOn.set(harness.get().storedRows("_appCrash"));
        });
        try {
            SdkHarness h = SdkHarness.start();
            harness.set(h);
            // The hook is installed late in the SDK's start, on its own thread.
            h.waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler, 5000);
            // The stored crash row is checked below for is_ready 1, so install_report is awaited
            // ready before the crash.
            h.waitUntil(() -> SolarEngineSdk.getInstance().getDependencyRegistry().getDependency("install_report").isReady(), 20000);
            // The tracker thread is held while the crash is handled, as a process that ends never
            // runs it again.
            CountDownLatch trackerHeld = new CountDownLatch(1);
            ThreadPools.executeTracker(() -> {
                try {
                    trackerHeld.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            IllegalStateException boom = new IllegalStateException("boom");
            Thread worker = new Thread(() -> {
                throw boom;
            }, "worker");
            worker.start();
            // The uncaught exception is handled on the worker thread itself, so after join the
            // handler chain has already run.
            worker.join();
            // Releases the tracker thread so the stored crash can now be sent.
            trackerHeld.countDown();

            JSONObject crash = h.waitForEvents("_appCrash", 1, 20000).get(0).getJSONObject("custom_properties");
            assertTrue(crash.getString("_crash_message").contains("boom"));
            // The stack holds this class name because the throwing lambda is defined in it.
            assertTrue(crash.getString("_crash_stack").contains("AppCrashTest"));
            assertSame(boom, handedOn.get());
            assertEquals(1, storedWhenHandedOn.get().size());
            assertEquals(1, storedWhenHandedOn.get().get(0).getInt("is_ready"));
            h.stop();
        } finally {
            // Restoring in finally keeps the replaced handler from leaking into other tests even
            // when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
