/*
 * Caches device identifiers for reporting. The fields are volatile because background tasks write
 * them and other threads read them. ANDROID_ID uses null for "not read yet" and "" for "read but
 * empty or not allowed", and the permission check runs on every getAndroidId call. The user agent
 * is fetched on a pool thread, and the IMEIs are read only with the config flag and
 * READ_PHONE_STATE.
 */
package com.reyun.solar.engine.core;

import analytics.SolarEngineSdk;
import analytics.permission.PermissionUtils;
import analytics.sdk.api.InitConfig;
import analytics.util.Logger;
import analytics.util.ThreadPools;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

/**
 * Device facts the SDK reports: ANDROID_ID, the WebView user agent and the IMEIs, each read only
 * as far as the init config allows.
 */
public class DeviceInfoManager {
    public volatile String androidId;
    public volatile String userAgent = "";
    public volatile String imei = "";
    public volatile String imei2 = "";

    private static boolean isAndroidIdAllowed() {
        InitConfig config = SolarEngineSdk.getInstance().getConfig();
        // A null config counts as allowed, so ANDROID_ID can be read before any config exists.
        return config == null || (config.isAndroidIdEnabled() && SolarEngineSdk.getInstance().canReportIds());
    }

    /**
     * Caches ANDROID_ID.
     */
    public void loadAndroidId(Context context) {
        // Clearing the cache forces getAndroidId to read again; its return value is not used, only
        // the cached field.
        androidId = null;
        getAndroidId(context);
    }

    /**
     * Fetches the user agent in the background; user_agent is noticed on every outcome.
     */
    public void fetchUserAgent(Context context) {
        ThreadPools.executeCommon(() -> {
            try {
                String ua = WebSettings.getDefaultUserAgent(context);
                // A null or empty agent keeps the previous value, which starts as "".
                if (!TextUtils.isEmpty(ua)) {
                    userAgent = ua;
                }
            } catch (Throwable e) {
                Logger.error("DeviceInfoManager", "get user agent error", e);
            }
            // Runs after the try/catch, so the dependency is noticed even when the lookup threw.
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("user_agent");
        });
    }

    /**
     * Caches the IMEIs of both slots when allowed; failures leave "".
     */
    public void loadImeis(Context context) {
        InitConfig config = SolarEngineSdk.getInstance().getConfig();
        // Unlike ANDROID_ID, a null config here means the IMEIs are not read.
        if (config == null || !config.isImeiEnabled()
                || !PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If slot 0 throws, for example with a SecurityException, the catch skips slot 1 and
            // imei2 stays as it was.
            imei = nullToEmpty(tm.getImei(0));
            imei2 = nullToEmpty(tm.getImei(1));
        } catch (Throwable e) {
            Logger.error("DeviceInfoManager", "get imei error", e);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * "" when the config does not allow it.
     */
    public String getAndroidId(Context context) {
        if (!isAndroidIdAllowed()) {
            return "";
        }
        // A null context leaves the cache null, so the call returns "" and a later call with a
        // context tries again.
        if (androidId == null && context != null) {
            try {
                androidId = nullToEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            } catch (Exception e) {
                Logger.error("DeviceInfoManager", "get android id error", e);
            }
        }
        return androidId == null ? "" : androidId;
    }

    public String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getImei(Context context) {
        // The context is ignored; the value is whatever loadImeis cached, and "" until that
        // succeeds.
        return imei;
    }

    public String getImei2(Context context) {
        return imei2;
    }
}
