/*
 * Compares the package's first-install time with the one cached in shared preferences to tell a
 * fresh install from a reinstall. checkInstallState caches the time on the first run and leaves
 * state alone when the two times agree within two seconds. On a mismatch it clears
 * is_common_install, stores the new time, resets the install flags and removes the cached values.
 * getCommonInstallFlag turns the stored flag into '1' or '2'.
 */
package analytics;

import analytics.util.Logger;
import analytics.util.PackageUtils;

import android.content.Context;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

/**
 * 安装状态检测类
 * 负责检测 APK 安装时间，判断是否为首次安装
 * 
 * 判断逻辑：
 * - 本地无缓存: 首次安装
 * - 时间差 > 2秒: 非首次安装，重置数据
 * - 时间差 <= 2秒: 同一次安装
 */
public class InstallStateChecker {


    /**
     * Defaults to '1' when the flag was never written, so '2' appears only after the flag was
     * stored as false, as a reinstall check does.
     */
    public static String getCommonInstallFlag() {
        boolean isCommonInstall = SharedPreferenceManager.getInstance()
                .getBoolean("is_common_install", true);
        return isCommonInstall ? "1" : "2";
    }

    /**
     * 检测安装状态
     * @param context 应用上下文
     */
    public void checkInstallState(Context context) {
        //获取首次安装时间
        long firstInstallTime = PackageUtils.getFirstInstallTime(context);
        //获取存储的安装时间
        long cachedInstallTime = SharedPreferenceManager.getInstance()
                .getLong("apk_install_time", 0L);
        
        // 计算时间差（毫秒）
        long timeDifference = Math.abs(firstInstallTime - cachedInstallTime);
        
        // 定义容忍误差（2000毫秒，即2秒）
        final long TIME_TOLERANCE_MS = 2000;
        // E.g. first 1000000 and cached 1001500 give 1500 ms, which counts as the same install. A
        // cached 0 is handled separately below regardless of this result.
        boolean isSameInstallation = timeDifference <= TIME_TOLERANCE_MS;
        
        Logger.debug("BackupManager", "firstInstallTime:  "+firstInstallTime);
        Logger.debug("BackupManager", "cachedInstallTime: "+cachedInstallTime);
        Logger.debug("BackupManager", "Time difference: "+timeDifference+"ms, Tolerance: "+TIME_TOLERANCE_MS+"ms, Is same install: "+isSameInstallation);

        // 安装时间为 0 时不处理
        if (firstInstallTime == 0L) {
            // Returns before any write when the install time reads as 0, leaving the cache
            // untouched.
            return;
        }

        // cachedInstallTime = 0 代表还没有缓存过安装时间
        if (cachedInstallTime == 0L) {
            // 存储安装时间
            SharedPreferenceManager.getInstance().putLong("apk_install_time", firstInstallTime);
            String logMessage = "First installed, First start";
            Logger.debug("BackupManager", logMessage);

        } else {
            // A gap beyond two seconds is treated as a new installation, so per-install state
            // stored earlier is discarded.
            if (!isSameInstallation) {
                // 安装时间不一致：非首次安装
                SharedPreferenceManager.getInstance().putBoolean("is_common_install", false);
                
                // 存储安装时间
                SharedPreferenceManager.getInstance().putLong("apk_install_time", firstInstallTime);
                Logger.debug("BackupManager", "Not first installed, First start，reset data");
                // 重置上报数据
                SharedPreferenceManager.getInstance().putBoolean("install_send", false);
                SharedPreferenceManager.getInstance().putBoolean("install_track", false);
                SharedPreferenceManager.getInstance().putInt("install_state", 0);
                SharedPreferenceManager.getInstance().putBoolean("is_refresh_install", false);
                SharedPreferenceManager.getInstance().remove("is_first_sdk_start");
                SharedPreferenceManager.getInstance().remove("baidu_campaign_id");
                SharedPreferenceManager.getInstance().remove("gdt_click_id");
                SharedPreferenceManager.getInstance().remove("appset_id");
                SharedPreferenceManager.getInstance().remove("delay_deep_link_send");
                // Returns early so the log for a matching install below is skipped on the reset
                // run.
                return;
            }

            // Reached when the times agree; the flag stays false after any earlier reset and
            // selects the log message.
            boolean isCommonInstall =  SharedPreferenceManager.getInstance().getBoolean("is_common_install", true);
            String logMessage = isCommonInstall ? "First installation, Not first start" : "Not first installation, Not first start";
            Logger.debug("BackupManager", logMessage);
        }
    }
}
