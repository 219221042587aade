/*
 * Builds and owns one tracker. The constructor creates the two-thread executor, initialize stores
 * the Context, and configure builds the database, report manager and processor from it, so
 * initialize must come before configure. The ReportContext getters read config, so they need
 * configure to have run. flush starts the report manager once, either now or as a deferred SDK
 * task, and then queues a flush on the serial thread.
 */
package app.database;

import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import analytics.network.RequestQueue;

import analytics.util.Logger;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The parts of one tracker (one token, one database file): storage, processor and report manager,
 * with a serial thread for events and database work and one for sending.
 */
public class TrackerCore implements ReportContext {

    public final String token;
    public final TrackManager manager;
    public final CoreExecutor executor;
    public Context context;
    public ReportConfig config;
    public EventCallback listener;
    public DatabaseManager database;
    public ReportManager reportManager;
    public EventHandler processor;
    /**
     * Read and written only inside synchronized(this) in flush, so two threads cannot both start
     * the report manager.
     */
    private boolean started = false;

    public TrackerCore(String token, TrackManager manager) {
        this.token = token;
        this.manager = manager;
        this.executor = new CoreExecutor(token);
    }

    public void initialize(Context context) {
        this.context = context;
    }

    /**
     * Builds the parts; the database file is named after the token, its table is the token.
     */
    public void configure(ReportConfig config) {
        this.config = config;
        // Because of SilentCallback here, the listener is never null once configure has run.
        this.listener = config.listener != null ? config.listener : new SilentCallback();
        // For token "abc" the file is "abc.db" and the table is "abc". database is assigned before
        // ReportManager receives this, so getStorage already returns it.
        this.database = new DatabaseManager(new EventDbHelper(context, token + ".db", token), token, listener);
        this.reportManager = new ReportManager(this);
        this.processor = new SafeEventHandler(new EventProcessor(database, reportManager));
    }

    public CoreExecutor getExecutor() {
        return executor;
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public EventHandler getProcessor() {
        return processor;
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    /**
     * Sends the ready stored events. The first call also starts the report manager (count,
     * recovery, restore of waiting rows and the timers), once init has succeeded: restored rows
     * need the dependency registry, which init builds after this first flush.
     */
    public void flush() {
        synchronized (this) {
            if (!started) {
                // Set before start runs or is deferred, so later flushes never start it again,
                // even while the deferred task is still waiting.
                started = true;
                if (SolarEngineSdk.getInstance().isInitSuccess()) {
                    reportManager.start();
                } else {
                    SolarEngineSdk.getInstance().addDeferredTask(reportManager::start);
                }
            }
        }
        // Every call queues one flush on the serial thread, ordered after the event and database
        // tasks already queued, including on the first call when start is deferred.
        executor.execute(() -> reportManager.flushEvent(null));
    }

    @Override
    public DatabaseManager getStorage() {
        return database;
    }

    @Override
    public int getMaxReportSize() {
        return config.maxCacheCount;
    }

    @Override
    public int getReportTimeout() {
        return config.timeoutMs;
    }

    @Override
    public ReportConfig getConfig() {
        return config;
    }

    /**
     * The listener of the config, or one that ignores every call when the config has none.
     */
    @Override
    public EventCallback getListener() {
        return listener;
    }

    @Override
    public EventDecorator getFormatter() {
        return config.formatter;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return config.requestQueue;
    }

    /**
     * The two threads of a tracker: events and database work run one at a time in order on the
     * first, batches are sent from the second.
     */
    public static class CoreExecutor {
        private final ExecutorService serial;
        private final ExecutorService network;

        public CoreExecutor(String token) {
            // Daemon threads do not keep the process alive; for token "abc" the threads are named
            // "SE-abc" and "SE-abc-net".
            serial = Executors.newSingleThreadExecutor(r -> daemon(r, "SE-" + token));
            network = Executors.newSingleThreadExecutor(r -> daemon(r, "SE-" + token + "-net"));
        }

        private static Thread daemon(Runnable r, String name) {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }

        public void execute(Runnable task) {
            serial.execute(guard(task));
        }

        public void runDbTask(Runnable task) {
            // Uses the same single thread as execute, so database work and event handling run
            // strictly in submission order.
            serial.execute(guard(task));
        }

        public void runNetworkTask(Runnable task) {
            network.execute(guard(task));
        }

        /**
         * Logs and swallows any Exception, so the thread moves on to the next task; an Error still
         * propagates.
         */
        private static Runnable guard(Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (Exception e) {
                    Logger.error("TrackerCore", "task error", e);
                }
            };
        }
    }

    /**
     * For a tracker without listener (the log channel): nothing is told about its events.
     */
    public static class SilentCallback implements EventCallback {
        @Override
        public void onEventTracked(SolarEngineEvent event) {
        }

        @Override
        public void onEventUpdated(SolarEngineEvent event) {
        }

        @Override
        public void onEventsLoaded(List events) {
        }

        @Override
        public void onEventsReported(List events, int code, String message) {
        }

        @Override
        public void log(int type, String className, String method, String msg, Exception exception) {
        }
    }
}
