/*
 * Keeps a map from each key to the runnable currently pending for it, and posts runnables to a
 * Handler on one lazily started HandlerThread. A runnable fires its callback only if it is still
 * the map's entry for its key when it runs, so a replaced or cancelled task does nothing even if
 * it was already dequeued. postDelayed uses a random UUID key, so its tasks never replace each
 * other.
 */
package analytics.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delayed tasks of the SDK on one background thread. A task scheduled under a key replaces the
 * waiting one of that key and can be cancelled by it; the callback gets the key.
 */
public class DelayedTaskScheduler {

    public interface Callback {
        void onTimeout(String key);
    }

    /**
     * Holds at most one live task per key; run removes its entry only by identity.
     */
    private final ConcurrentHashMap<String, Runnable> tasks = new ConcurrentHashMap<>();
    private volatile Handler handler;

    /**
     * Starts the thread; later calls do nothing.
     */
    public synchronized void start() {
        // The method is synchronized, so two first callers cannot create two threads.
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("DeviceInitTask");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void scheduleTimeout(String key, long delayMs, Callback callback) {
        if (key == null || callback == null) {
            return;
        }
        start();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // remove(key, this) succeeds only if this exact runnable is still mapped. e.g. if
                // "a" is scheduled twice and the first runnable still runs, it finds the second
                // mapped, removes nothing and skips the callback.
                if (tasks.remove(key, this)) {
                    try {
                        callback.onTimeout(key);
                    } catch (Exception e) {
                        // Exceptions from the callback are logged, so the handler thread keeps
                        // running later tasks.
                        Logger.error("DeviceInitTask", "task " + key + " error", e);
                    }
                }
            }
        };
        // put returns the task it displaced, whose pending post is removed, so only the newest
        // task of a key can fire.
        Runnable previous = tasks.put(key, task);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        // A negative delay is raised to 0, so the task runs as soon as the thread is free.
        handler.postDelayed(task, Math.max(0L, delayMs));
    }

    public void cancelTimeout(String key) {
        if (key == null) {
            return;
        }
        Runnable task = tasks.remove(key);
        // handler is null only before any task was scheduled, and then nothing is pending.
        if (task != null && handler != null) {
            handler.removeCallbacks(task);
        }
    }

    /**
     * Runs the callback once after the delay, under a key of its own.
     */
    public void postDelayed(long delayMs, Callback callback) {
        scheduleTimeout(UUID.randomUUID().toString(), delayMs, callback);
    }
}
