/*
 * Decides whether the current time lies in a stored first-day window. Once it no longer does, it
 * remembers that both in memory and in shared preferences. The first checkFirstDay call with no
 * stored window saves one around the current hour and returns true; later calls compare the clock
 * against that window. consumeFirstFlag is a separate once-only flag per preference key.
 */
package analytics;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

public class FirstDayManager {
    public long startTime;
    public long endTime;
    /**
     * Cleared once the window has passed, so later checks return false without reading storage.
     */
    public boolean enabled = true;

    public volatile static FirstDayManager INSTANCE;
    public static FirstDayManager getInstance() {
        if (INSTANCE == null) {
            synchronized (FirstDayManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FirstDayManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 检查是否在首日时间区间内
     * 首日区间为当前时间整点 -24h 至整点 +25h
     * @return 是则返回true，否则返回false
     */
    public boolean checkFirstDay() {
        //如果是无效，直接返回
        if (!enabled) return false;

        //是否仍处于首日，如果不是，直接返回
        if (!SharedPreferenceManager.getInstance().getBoolean("is_frist_day", true)) {
            // The stored flag was cleared in an earlier run, so mirror it in memory.
            enabled = false;
            return false;
        }

        //加载首日区间 如果字段未保存 则保存
        if(!this.loadInterval()) {
            // With no stored window yet, this call creates one and counts as inside it.
            this.saveInterval();
            return true;
        } else {
            //判断字段区间，如果不在字段区间内，直接写入无效
            boolean isFirstDay = this.isWithinInterval();
            if (!isFirstDay) {
                // Leaving the window is permanent, because the flag is persisted as false.
                SharedPreferenceManager.getInstance().putBoolean("is_frist_day",false);
                enabled = false;
            }
            return isFirstDay;
        }
    }

    /**
     * 加载首日时间区间值
     * 如果内存值有效，直接加载内存值进行对比
     * 如果内存值无效，再通过SharedPreferences获取对应值
     * @return 初始化好内存值则返回true
     */
    public boolean loadInterval() {
        //首先获取内存值
        if (this.startTime != 0 || this.endTime != 0) {
            // A non-zero bound already in memory is taken as a loaded window.
            return true;
        }

        //如果内存值无效，再取SharedPreferences的值
        long start = SharedPreferenceManager.getInstance().getLong("first_day_start_time_interval",0L);
        long end = SharedPreferenceManager.getInstance().getLong("first_day_end_time_interval",0L);
        startTime = start;
        endTime = end;

        //判断首日时间段是否有效
        if (startTime == 0 || endTime == 0)
            return false;
        else
            return true;
    }

    /**
     * 存储保存首日的时间区间
     * 首日区间为当前时间的上一个整点 -24h 至整点 +25h
     */
    private void saveInterval() {
        long currentTimeMs = System.currentTimeMillis();

        // 取整点（忽略分钟和秒）
        long currentHourTimeMs = currentTimeMs - (currentTimeMs % (60 * 60 * 1000));

        //首日安装开始时间 = 当前安装时间整点-24h
        //首日安装结束时间 = 当前安装时间整点+25h
        long startTimeMs = currentHourTimeMs - (24 * 60 * 60 * 1000);   // 安装时间整点 -24h
        // Example: at 10,000,000 ms the hour start is 7,200,000, giving a start of -79,200,000 and
        // an end of 97,200,000, a 49-hour window.
        long endTimeMs = currentHourTimeMs + (25 * 60 * 60 * 1000);     // 安装时间整点 +25h

        this.startTime = startTimeMs;
        this.endTime = endTimeMs;

        SharedPreferenceManager.getInstance().putLong("first_day_start_time_interval", startTimeMs);
        SharedPreferenceManager.getInstance().putLong("first_day_end_time_interval", endTimeMs);

    }

    //判断本次事件是否在首日区间
    private boolean isWithinInterval() {
        long currentTimeMs = System.currentTimeMillis();
        // Both bounds are inclusive.
        return currentTimeMs >= startTime && currentTimeMs <= endTime;
    }

    /**
     * 代表是否是第一次调用，
     * 如果是，SP存储值，并返回true，否则返回false
     * @return 是否是第一次调用
     */
    public boolean consumeFirstFlag(String key) {

        boolean flag = SharedPreferenceManager.getInstance().getBoolean(key, true);

        // The first read of an unset key returns true and stores false, so every later call with
        // that key returns false.
        if (flag) {
            SharedPreferenceManager.getInstance().putBoolean(key, false);
        }
        return flag;
    }
}
