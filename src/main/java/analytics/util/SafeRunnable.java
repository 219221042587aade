/*
 * Wraps a task so that an Exception it throws is logged with the tag instead of reaching the
 * executing thread.
 */
package analytics.util;

public class SafeRunnable implements Runnable {
    public final Runnable task;
    public final String tag;

    public SafeRunnable(Runnable task, String tag) {
        this.task = task;
        // A null tag becomes "unKnown"; a null task is allowed and makes run do nothing, and only
        // Exception is caught, so an Error still propagates.
        this.tag = (tag != null) ? tag : "unKnown";
    }

    @Override
    public void run() {
        if (task == null) {
            return;
        }
        try {
            task.run();
        } catch (Exception e) {
            Logger.error("Runnable", String.format("Runnable %s run exception", tag), e);
        }
    }
}
