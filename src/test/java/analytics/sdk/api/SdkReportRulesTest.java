/*
 * Checks the four triggers that send waiting events: a full batch, a priority event, an explicit
 * flush and the periodic timer. Each step first proves the event is stored but unsent, then pulls
 * one trigger and waits for delivery. The install event and an initial flush clear the queue, so
 * the batch count starts from zero.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.SdkHarness;
import analytics.model.CustomEventModel;
import analytics.model.PurchaseEventModel;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * When a batch leaves. Waits here use real time only, so the Robolectric clock (and with it the
 * periodic flush) stands still unless the test moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkReportRulesTest {

    /**
     * Tracks a bare custom event by name.
     */
    private static void track(String eventName) {
        CustomEventModel model = new CustomEventModel();
        model.eventName = eventName;
        AnalyticsTracker.getInstance().track(model);
    }

    /**
     * Polls every 50 ms against the wall clock and returns false on timeout instead of throwing,
     * so assertTrue can report which rule failed.
     */
    private static boolean waitReal(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void batchLeavesOnCountPriorityFlushAndTimer() throws Exception {
        SdkHarness h = SdkHarness.start();
        h.waitForEvents("_appInstall", 1, 20000);
        SdkHarness.idle(1000);
        // Flushes the install-time events so the count below starts from an empty queue.
        AnalyticsTracker.getInstance().reportEventImmediately();
        SdkHarness.idle(1000);

        for (int i = 1; i <= 4; i++) {
            track("count_" + i);
        }
        // All four are stored; the one-second pause then shows that four waiting events are not
        // yet a batch.
        assertTrue(waitReal(() -> h.storedRows("count_4").size() == 1, 5000));
        Thread.sleep(1000);
        assertEquals(0, h.events("count_1").size());
        track("count_5");
        assertTrue("five waiting events make a batch", waitReal(() -> h.events("count_1").size() == 1
                && h.events("count_5").size() == 1, 5000));

        track("before_purchase");
        assertTrue(waitReal(() -> h.storedRows("before_purchase").size() == 1, 5000));
        // A purchase with no fields set is enough to count as a priority event.
        AnalyticsTracker.getInstance().trackPurchase(new PurchaseEventModel());
        assertTrue("a priority event leaves at once, with what waits", waitReal(() -> h.events("_appPur").size() == 1
                && h.events("before_purchase").size() == 1, 5000));

        track("flushed");
        assertTrue(waitReal(() -> h.storedRows("flushed").size() == 1, 5000));
        Thread.sleep(1000);
        // Stored and unsent after a second, so only the call below can send it.
        assertEquals(0, h.events("flushed").size());
        AnalyticsTracker.getInstance().reportEventImmediately();
        assertTrue("reportEventImmediately sends what waits", waitReal(() -> h.events("flushed").size() == 1, 5000));

        track("timed");
        assertTrue(waitReal(() -> h.storedRows("timed").size() == 1, 5000));
        Thread.sleep(1000);
        assertEquals(0, h.events("timed").size());
        // Moves the main looper's clock six seconds, enough time for the periodic flush to run;
        // the real-time sleeps never move it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue("the periodic flush sends what waits", waitReal(() -> h.events("timed").size() == 1, 5000));
        h.stop();
    }
}
