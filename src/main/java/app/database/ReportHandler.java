/*
 * Runs on the report thread's looper and turns message codes into ReportManager calls: 1000 loads
 * the count, 1001 flushes pending events, 1002 runs the retry cleanup and 1003 restores events.
 */
package app.database;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ReportHandler extends Handler {

    private final ReportManager manager;

    public ReportHandler(Looper looper, ReportManager manager) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Base dispatch runs first, so a posted Runnable or handleMessage still runs before the
        // switch acts on msg.what.
        super.dispatchMessage(msg);

        switch (msg.what) {
            case 1001:
                manager.flushPending();
                break;
            case 1002:
                manager.scheduleRetry();
                break;
            case 1003:
                manager.scheduleRestore();
                break;
            case 1000:
                manager.initCountAsync();
                break;
            default:
                break;
        }
    }
}
