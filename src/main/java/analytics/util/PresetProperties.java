/*
 * Assembles the common properties attached to analytics events into one JSONObject. It pulls
 * identifiers and session state from the SDK instance and device, app and locale details from
 * OsUtils, most of which are cached there after the first call. String values are added only when
 * non-empty, so absent identifiers leave their keys out, while numeric and flag fields are written
 * every time. An exception partway through is logged and the object is returned holding only the
 * keys added before it.
 */
package analytics.util;

import analytics.SolarEngineSdk;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONObject;

public abstract class PresetProperties {

    /**
     * 获取事件中公共属性
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static JSONObject build() {
        JSONObject commonObj = null;
        try {
            // Created before any call that can throw, so the method returns a non-null object even
            // when a later step fails.
            commonObj = new JSONObject();
            // 多账号体系appkey
            String appId = SolarEngineSdk.getInstance().getAppId();
            if (NullUtils.isNotEmpty(appId)) {
                commonObj.put("_appkey", appId);
            }
            // 设备唯一标识
            String distinctId = SolarEngineSdk.getInstance().getDistinctIdManager().getDistinctId();
            if (NullUtils.isNotEmpty(distinctId)) {
                commonObj.put("_distinct_id", distinctId);
            }
            // googleAdvertisingId
            String gaid = SolarEngineSdk.getInstance().getGaidHolder().getGaid();
            if (NullUtils.isNotEmpty(gaid)) {
                commonObj.put("_gaid", gaid);
            }
            // The SDK's application context is reused for each context-taking OsUtils call below;
            // if it is null those calls return "", 0, -1, false or null instead of reading
            // anything.
            Context applicationContext = SolarEngineSdk.getInstance().getAppContext();
            String androidId = SolarEngineSdk.getInstance().getDeviceInfoManager().getAndroidId(applicationContext);
            if (NullUtils.isNotEmpty(androidId)) {
                commonObj.put("_android_id", androidId);
            }
            String ua = SolarEngineSdk.getInstance().getDeviceInfoManager().getUserAgent();
            if (NullUtils.isNotEmpty(ua)) {
                commonObj.put("_ua", ua);
            }
            // 设备制造商
            String manufacturer = OsUtils.getManufacturer();
            if (NullUtils.isNotEmpty(manufacturer)) {
                commonObj.put("_manufacturer", manufacturer);
            }
            // 账号ID
            String accountId = SolarEngineSdk.getInstance().getAccountId();
            if (NullUtils.isNotEmpty(accountId)) {
                commonObj.put("_account_id", accountId);
            }
            // 游客id
            String visitorId = SolarEngineSdk.getInstance().getVisitorId();
            if (NullUtils.isNotEmpty(visitorId)) {
                commonObj.put("_visitor_id", visitorId);
            }
            // sessionId
            String sessionId = SolarEngineSdk.getInstance().getSessionId();
            if (NullUtils.isNotEmpty(sessionId)) {
                commonObj.put("_session_id", sessionId);
            }
            // userUuid
            String userUuid = SolarEngineSdk.getInstance().getUuid();
            if (NullUtils.isNotEmpty(userUuid)) {
                commonObj.put("_uuid", userUuid);
            }
            // 系统语言
            String language = OsUtils.getLanguage();
            if (NullUtils.isNotEmpty(language)) {
                commonObj.put("_language", language);
            }
            // 系统语言地点
            String locale = OsUtils.getLocale();
            if (NullUtils.isNotEmpty(locale)) {
                commonObj.put("_locale", locale);
            }
            // 当前时区
            String timeZone = OsUtils.getTimeZoneOffset();
            if (NullUtils.isNotEmpty(timeZone)) {
                commonObj.put("_time_zone", timeZone);
            }
            // 来源设备
            commonObj.put("_platform", 1);
            // 系统版本
            String osVersion = OsUtils.getOsVersion();
            if (NullUtils.isNotEmpty(osVersion)) {
                commonObj.put("_os_version", osVersion);
            }
            // 屏幕高度
            int screenHeight = OsUtils.getScreenHeight(applicationContext);
            // Screen size and density are written even when 0, which is what OsUtils returns after
            // a failed read.
            commonObj.put("_screen_height", screenHeight);
            // 屏幕宽度
            int screenWidth = OsUtils.getScreenWidth(applicationContext);
            commonObj.put("_screen_width", screenWidth);
            // 屏幕密度
            float density = OsUtils.getDensity(applicationContext);
            commonObj.put("_density", density);
            // 设备机型
            String deviceModel = OsUtils.getDeviceModel();
            if (NullUtils.isNotEmpty(deviceModel)) {
                commonObj.put("_device_model", deviceModel);
            }
            // 设备类型
            boolean tablet = OsUtils.isTablet(applicationContext);
            // Tablets are recorded as 2 and every other device as 1.
            commonObj.put("_device_type", tablet ? 2 : 1);
            // app版本号
            String appVersionName = OsUtils.getAppVersionName(applicationContext);
            if (NullUtils.isNotEmpty(appVersionName)) {
                commonObj.put("_app_version", appVersionName);
            }
            // app版本号
            commonObj.put("_app_version_code", OsUtils.getAppVersionCode(applicationContext));
            // app包名
            String packageName = OsUtils.getPackageName(applicationContext);
            if (NullUtils.isNotEmpty(packageName)) {
                commonObj.put("_package_name", packageName);
            }
            // app名称
            String appName = OsUtils.getAppName(applicationContext);
            if (NullUtils.isNotEmpty(appName)) {
                commonObj.put("_app_name", appName);
            }
            String channel = SolarEngineSdk.getInstance().getChannel();
            if (NullUtils.isNotEmpty(channel)) {
                commonObj.put("_channel", channel);
            }
            // lib
            commonObj.put("_lib", 1);
            // lib版本号
            commonObj.put("_lib_version", "1.3.1.1");
            // 系统类型
            commonObj.put("_os_type", OsUtils.getOsType());
        } catch (Exception e) {
            Logger.error("PresetPropertiesUtil", "getPresetProperties error: " + e.getMessage());
        }
        return commonObj;
    }
}
