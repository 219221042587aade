/*
 * Wraps an InitCallback so only the first onInitialization call is forwarded. Later calls, and
 * every call when no delegate was given, are dropped, and an exception from the delegate is logged
 * instead of thrown.
 */
package analytics;

import analytics.sdk.api.InitCallback;
import analytics.util.Logger;

/**
 * 只回调一次的初始化监听包装类
 */
public class OnceInitListener implements InitCallback {
    public final InitCallback listener;
    public volatile boolean initCalled = false;

    public OnceInitListener(InitCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onInitialization(int state) {
        if (listener == null) {
            return;
        }
        if (initCalled) {
            return;
        }

        // Set before the delegate runs, so a delegate that throws still counts as the one
        // forwarded call.
        initCalled = true;

        try {
            listener.onInitialization(state);
        } catch (Exception e) {
            Logger.error("Init", "Error in onInitializationCompleted", e);
        }
    }
}
