package analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

public abstract class TimeRecorder {

    /**
     * startTime is an elapsedRealtime, which counts from boot, so a stored start only pairs with
     * reads taken in the same boot session.
     */
    public static void recordStartTime(final String key, long startTime) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferenceManager.getInstance().putLong(
                key, startTime);
    }

    public static long getElapsedTime(final String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        long startTime = SharedPreferenceManager.getInstance().getLong(key, 0L);
        // Zero means never recorded, so an unknown key yields 0 rather than the time since boot.
        if (startTime == 0) {
            return 0;
        }

        return SystemClock.elapsedRealtime() - startTime;
    }
}
