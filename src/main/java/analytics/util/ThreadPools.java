/*
 * Lazily creates three shared executors and submits tasks to them, wrapping each task in
 * SafeRunnable so exceptions are logged rather than ending a worker thread. Each execute method
 * first calls its synchronized ensure method, which builds the pool once and keeps it in a
 * volatile field for later calls. All three pools discard rejected tasks silently instead of
 * throwing.
 */
package analytics.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPools {

    public static volatile ThreadPoolExecutor sTrackerExecutor = null;
    public static volatile ThreadPoolExecutor sCommonExecutor = null;
    public static volatile ThreadPoolExecutor sLogReportExecutor = null;

    public static synchronized void ensureCommonExecutor() {
        if (sCommonExecutor != null) {
            return;
        }
        // No core threads and a SynchronousQueue: each task goes to an idle thread or a new one,
        // with no limit on thread count, and threads idle for 60 seconds exit.
        sCommonExecutor = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                run -> new Thread(run, "SolarEngineCommon"),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    public static synchronized void ensureLogReportExecutor() {
        if (sLogReportExecutor != null) {
            return;
        }
        // One thread and an unbounded queue, so log-report tasks run one at a time in submission
        // order.
        sLogReportExecutor = new ThreadPoolExecutor(
                1,
                1,
                1000,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                run -> new Thread(run, "SolarEngineTracker"),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    public static synchronized void ensureTrackerExecutor() {
        if (sTrackerExecutor != null) {
            return;
        }
        // Extra threads beyond the two core ones are only added when the queue refuses a task, and
        // this unbounded queue does not fill in practice, so tasks queue behind two threads.
        sTrackerExecutor = new ThreadPoolExecutor(
                2,
                10,
                1000,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                run -> new Thread(run, "SolarEngineTracker"),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    public static void executeTracker(Runnable command) {
        ensureTrackerExecutor();
        sTrackerExecutor.execute(new SafeRunnable(command, "SolarEngineTracker"));
    }

    public static void executeCommon(Runnable command) {
        ensureCommonExecutor();
        sCommonExecutor.execute(new SafeRunnable(command, "SolarEngineCommon"));
    }

    public static void executeLogReport(Runnable command) {
        ensureLogReportExecutor();
        sLogReportExecutor.execute(new SafeRunnable(command, "SolarEngineLogReport"));
    }

}
