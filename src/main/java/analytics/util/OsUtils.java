/*
 * Reads application, display, locale and operating system details for event properties, caching
 * most results in static fields after the first read. Each cached getter treats an empty string,
 * zero or null field as not yet read, so a lookup that failed or produced such a value is retried
 * on the next call, while a real value is kept for the life of the process. The version getters
 * share getPackageInfo, and the time-zone helpers build the offset text from the default time
 * zone.
 */
package analytics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

public abstract class OsUtils {

    /**
     * Cached values shared by the getters below; the initial 0, "" or null marks each as not yet
     * read, except that isTablet also stores false after a failure.
     */
    public static float density = 0;
    public static String appVersionName = "";
    public static int appVersionCode = 0;
    public static String appName = "";
    public static String osVersion = "";
    public static Boolean isTablet = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String languageCode = "";
    public static String localeString = "";
    public static String deviceModel; // 设备型号构造 brand + model
    public static String appChannel = "";

    public static String osType = "";
    public static Boolean isHarmonyOsCache = null;

    /**
     * 获取包名
     */
    public static String getPackageName(Context context) {
        if (NullUtils.isNull(context)) {
            return null;
        }
        return context.getPackageName();
    }

    /**
     * 获取app版本号
     */
    public static String getAppVersionName(Context context) {
        // A null versionName is stored and returned as null, and since it counts as empty it is
        // looked up again on the next call.
        if (NullUtils.isNull(context)) {
            return "";
        }
        if (!TextUtils.isEmpty(appVersionName)) {
            return appVersionName;
        }
        try {
            PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                return packageInfo.versionName;
            }
        } catch (Throwable e) {
            Logger.error("OsUtil", "getAppVersionString", e);
        }
        return "";
    }

    /**
     * 获取app版本号
     */
    public static int getAppVersionCode(Context context) {
        // Returns -1 for a null context or a failed lookup; a real version code of 0 is never
        // cached and is re-read on each call.
        if (NullUtils.isNull(context)) {
            return -1;
        }
        if (appVersionCode != 0) {
            return appVersionCode;
        }
        try {
            PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());
            if (packageInfo != null) {
                appVersionCode = packageInfo.versionCode;
                return packageInfo.versionCode;
            }
        } catch (Throwable e) {
            Logger.error("OsUtil", "getAppVersionCode", e);
        }
        return -1;
    }

    /**
     * 获取APP名称
     */
    public static String getAppName(Context context) {
        // The label comes from the application info; a null label is stored as "", which is
        // re-read next time like any empty value.
        if (NullUtils.isNull(context)) {
            return "";
        }
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return "";
            }
            PackageItemInfo itemInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (itemInfo == null) {
                return "";
            }
            CharSequence label = itemInfo.loadLabel(packageManager);
            if (NullUtils.isNull(label)) {
                appName = "";
                return "";
            }
            appName = label.toString();
            return label.toString();
        } catch (Exception e) {
            Logger.error("OsUtil", "getAppName", e);
        }
        return "";
    }


    /**
     * 获取屏幕密度
     */
    public static float getDensity(Context context) {
        // A failed read stores 0, so the next call tries again.
        if (NullUtils.isNull(context)) {
            return 0;
        }
        if (density != 0) {
            return density;
        }
        try {

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        } catch (Exception e) {
            Logger.error("OsUtil", "getDensity", e);
            density = 0;
        }
        return density;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {

        // Uses the default display of the window service; 0 from a null context or a failure is
        // not cached.
        if (NullUtils.isNull(context)) {
            return 0;
        }
        if (screenHeight != 0) {
            return screenHeight;
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            Logger.error("OsUtil", "getHeight", e);
            screenHeight = 0;
        }
        return screenHeight;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        if (NullUtils.isNull(context)) {
            return 0;
        }
        if (screenWidth != 0) {
            return screenWidth;
        }
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            screenWidth = wm.getDefaultDisplay().getWidth();
        } catch (Exception e) {
            Logger.error("OsUtil", "getWidth", e);
            screenWidth = 0;
        }
        return screenWidth;
    }

    /**
     * 获取安卓操作系统 语言
     */
    public static String getLanguage() {
        // Taken from the default locale at the first successful call; later changes to the default
        // locale are not picked up once cached.
        if (!TextUtils.isEmpty(languageCode)) {
            return languageCode;
        }
        try {
            languageCode = Locale.getDefault().getLanguage();
            return languageCode;
        } catch (Exception e) {
            Logger.error("OsUtil", "getLocalLanguage", e);
        }
        return "";
    }

    /**
     * 获取安卓操作系统 语言地区
     */
    public static String getLocale() {
        // Language and country joined by an underscore, such as "en_US", cached the same way as
        // the language.
        if (!TextUtils.isEmpty(localeString)) {
            return localeString;
        }
        try {
            localeString = Locale.getDefault().toString();
            return localeString;
        } catch (Exception e) {
            Logger.error("OsUtil", "getLocale", e);
        }
        return "";
    }

    /**
     * 当前时区(例如GMT+08:00)
     */
    public static String getTimeZoneOffset() {
        // getRawOffset excludes daylight saving, so this reflects standard time; a raw offset of
        // 28800000 ms formats as "GMT+08:00".
        TimeZone tz = TimeZone.getDefault();
        int millis = tz.getRawOffset();
        return formatTimeZoneOffset(true, true, millis);
    }

    /**
     * 当前设备类型
     *
     * @return 是否为平板
     */
    public static boolean isTablet(Context context) {
        // Large and extra-large screen layouts count as tablets because their size class is at
        // least SCREENLAYOUT_SIZE_LARGE; a failure caches false, so the check is not retried.
        if (NullUtils.isNull(context)) {
            return false;
        }
        if (isTablet != null) {
            return isTablet;
        }
        try {
            int screenLayout = context.getResources().getConfiguration().screenLayout;
            isTablet = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            return isTablet;
        } catch (Exception e) {
            Logger.error("OsUtil", "isTablet", e);
            isTablet = false;
        }
        return false;
    }

    /**
     * android os版本
     * 例如 6.0
     */
    public static String getOsVersion() {
        if (!TextUtils.isEmpty(osVersion)) {
            return osVersion;
        }
        osVersion = android.os.Build.VERSION.RELEASE;
        return osVersion;
    }


    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        // Brand and model are joined with no separator, so brand "abc" with model "X1" gives
        // "abcX1".
        if (!TextUtils.isEmpty(deviceModel)) {
            return deviceModel;
        }

        try {
            deviceModel = Build.BRAND + android.os.Build.MODEL;
        } catch (Exception e) {
            Logger.error("OsUtil", "getDeviceModel", e);
        }
        return deviceModel;
    }

    /**
     * 获取app channel
     */
    public static String getAppChannel(Context context, String key) {
        // Returns null for a null context or empty key. The cache is not keyed, so once set the
        // stored value is returned whatever key is passed; a missing meta-data entry returns null,
        // which is not cached.
        if (null == context || TextUtils.isEmpty(key)) {
            return null;
        }

        if (!TextUtils.isEmpty(appChannel)) {
            return appChannel;
        }

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info != null && info.metaData != null) {
                    appChannel = info.metaData.getString(key);
                    return appChannel;
                }
            }
        } catch (Exception e) {
            Logger.error("OsUtil", "getAppChannel", e);
        }
        return "";
    }

    /**
     * 获取安卓手机厂商
     */
    public static String getManufacturer() {
        // Not cached; a null manufacturer becomes "" and surrounding whitespace is trimmed.
        String manu = android.os.Build.MANUFACTURER;
        if (manu == null) {
            return "";
        }
        return manu.trim();
    }

    public static boolean isHarmonyOs() {
        if (isHarmonyOsCache != null) {
            return isHarmonyOsCache;
        }
        try {
            // Loads a vendor build class by reflection and calls its static brand method; true
            // only when the result matches a fixed brand name ignoring case. Any failure, such as
            // the class being absent, caches false so the reflection is not repeated.
            Class<?> classBuild = Class.forName("com.huawei.system.BuildEx");
            Method method = classBuild.getMethod("getOsBrand");
            method.setAccessible(true);
            Object osBrand = method.invoke(classBuild);
            boolean result = "harmony".equalsIgnoreCase(String.valueOf(osBrand));
            isHarmonyOsCache = result;
            return result;
        } catch (Throwable e) {
            isHarmonyOsCache = false;
            return false;
        }
    }

    public static String getOsType() {
        // Computed once from isHarmonyOs and then returned from the cache.
        if (TextUtils.isEmpty(osType)) {
            osType = isHarmonyOs() ? "harmony" : "android";
        }
        return osType;
    }

    /**
     * 格式化时区
     */
    public static String formatTimeZoneOffset(boolean withGmtPrefix, boolean hasColon, int offsetInMilliseconds) {
        // Integer division drops leftover seconds. For -19800000 ms this gives -330 minutes, the
        // sign becomes '-', and 330 splits into 5 hours and 30 minutes, producing "GMT-05:30" with
        // both flags true or "-0530" with both false.
        int offsetInMinutes = offsetInMilliseconds / 60000;

        char sign = '+';
        if (offsetInMinutes < 0) {
            sign = '-';
            offsetInMinutes = -offsetInMinutes;
        }
        StringBuilder builder = new StringBuilder(9);
        if (withGmtPrefix) {
            builder.append("GMT");
        }
        builder.append(sign);

        // "hh"
        appendZeroPadded(builder, 2, offsetInMinutes / 60);

        if (hasColon) {
            builder.append(':');
        }

        // "mm"
        appendZeroPadded(builder, 2, offsetInMinutes % 60);

        return builder.toString();
    }


    /**
     * Pads with leading zeros up to width; values already that wide are appended unchanged, so 5
     * becomes "05" and 123 stays "123".
     */
    public static void appendZeroPadded(StringBuilder builder, int width, int value) {
        String digits = Integer.toString(value);
        for (int i = 0; i < width - digits.length(); i++) {
            builder.append('0');
        }
        builder.append(digits);
    }

    /**
     * Synchronized on the class so package lookups from different threads run one at a time;
     * NameNotFoundException propagates to the callers, which catch it.
     */
    public static synchronized PackageInfo getPackageInfo(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0);
    }


}
