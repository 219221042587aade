/*
 * Counts SDK log calls per calendar day in shared preferences and returns the updated count.
 */
package analytics;

import analytics.util.Logger;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.Date;

public abstract class LogCounterManager {

    /**
     * Synchronized on the class, so concurrent calls in this process cannot read the same count
     * and lose an increment. Example: a stored date equal to today with count 4 returns 5, while a
     * different stored date stores today and returns 1.
     */
    public static synchronized int incrementDailyLogCount() {

        long startTime = SystemClock.elapsedRealtime();
        final SolarEngineSdk core = SolarEngineSdk.getInstance();

        // 获取当前日期
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(core.getAppContext());
        // Dates compare as strings in the device's date format, so a change of format also counts
        // as a new day.
        Date curDate = new Date();
        String cacheDate;
        String currentDate = dateFormat.format(curDate);

        // 读取缓存的日期和日志数量
        cacheDate = SharedPreferenceManager.getInstance().getString("current_date", "");
        if (TextUtils.isEmpty(cacheDate)) {
            Logger.debug("LogCounterManager", "Cache date is empty, initializing with current date: " + currentDate);
            // On the first run today becomes the stored date, and the count continues from the
            // stored value.
            SharedPreferenceManager.getInstance().putString("current_date", currentDate);
            cacheDate = currentDate;
        }

        int logCount = SharedPreferenceManager.getInstance().getInt("log_count", 0);
        Logger.debug("LogCounterManager", "currentDate: " + currentDate + " cacheDate: " + cacheDate + " lastCount: "+ logCount);
        // 如果日期相同，则累加日志数量
        logCount++;
        // 如果日期不同，则重置日志数量为1并更新缓存日期
        if (!TextUtils.equals(cacheDate, currentDate)) {
            // 更新缓存日期
            SharedPreferenceManager.getInstance().putString("current_date", currentDate);

            Logger.debug("LogCounterManager", "Date changed, reset log count to 1. and update cacheDate.");
            logCount = 1;
        }

        // 保存更新后的日志数量
        SharedPreferenceManager.getInstance().putInt("log_count", logCount);

        long endTime = SystemClock.elapsedRealtime();
        // The elapsed time is only logged.
        long duration = endTime - startTime; // 计算方法耗时(毫秒)

        Logger.debug("LogCounterManager", "Log count updated: " + logCount + " for date: " + currentDate + " in " + duration + " ms");
        return logCount;
    }
}
