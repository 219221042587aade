package analytics;

import android.os.SystemClock;

import analytics.util.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton manager for tracking ad watching duration.
 * Provides thread-safe management of ad timing data with background time tracking.
 */
public class AdDurationManager {
    /**
     * volatile is needed for the double-checked locking below to publish a fully built instance.
     */
    public static volatile AdDurationManager instance;

    public final ConcurrentHashMap activeAds;
    public final ConcurrentHashMap backgroundStartTimes;
    public final ConcurrentHashMap accumulatedBackgroundTimes;

    public AdDurationManager() {
        this.activeAds = new ConcurrentHashMap();
        this.backgroundStartTimes = new ConcurrentHashMap();
        this.accumulatedBackgroundTimes = new ConcurrentHashMap();
    }

    /**
     * Gets the singleton instance of AdDurationManager.
     *
     * @return The singleton instance
     */
    public static AdDurationManager getInstance() {
        if (instance == null) {
            synchronized (AdDurationManager.class) {
                if (instance == null) {
                    instance = new AdDurationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Called when app enters background. Records background start time for all active ads.
     */
    public void onEnterBackground() {
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not skew
        // durations.
        long currentTime = SystemClock.elapsedRealtime();

        // 记录所有活跃广告的后台开始时间
        Iterator iterator = activeAds.keySet().iterator();

        while(iterator.hasNext()) {
            String uniqueId = (String) iterator.next();
            // A second background call before foreground overwrites the earlier start time.
            this.backgroundStartTimes.put(uniqueId, currentTime);
            Logger.debug("AdDurationManager", "App background, recorded background start time for uniqueId: " + uniqueId);
        }

    }

    /**
     * Called when app enters foreground. Calculates background time for all active ads.
     */
    public void onEnterForeground() {
        long currentTime = SystemClock.elapsedRealtime();

        // 计算所有活跃广告的后台时间
        Iterator<String> iterator = this.activeAds.keySet().iterator();
        while (iterator.hasNext()) {
            String uniqueId = (String) iterator.next();
            // Removing the start means a foreground call without a new background call adds
            // nothing. Ads added while in background have no start entry and gain no time.
            Long backgroundStartTime = (Long) this.backgroundStartTimes.remove(uniqueId);
            if (backgroundStartTime != null) {
                long backgroundTime = currentTime - backgroundStartTime;
                // Non-positive intervals are ignored. For example, background at 10000 ms and
                // foreground at 13500 ms adds 3500 ms to the total.
                if (backgroundTime > 0L) {
                    Long accumulatedTime = (Long) this.accumulatedBackgroundTimes.get(uniqueId);
                    if (accumulatedTime == null) {
                        accumulatedTime = 0L;
                    }

                    long newAccumulatedTime = accumulatedTime + backgroundTime;
                    this.accumulatedBackgroundTimes.put(uniqueId, newAccumulatedTime);
                    Logger.debug("AdDurationManager", "App foreground, added background time: " + backgroundTime + "ms for uniqueId: " + uniqueId);
                }
            }
        }

    }
}
