/*
 * Fills a SolarEngineEvent in layers from the SDK singleton and OS queries. setUserSetProperties
 * writes identity into the top-level properties, and setTrackProperties adds the user agent and
 * device facts as event properties. mergeSuperProperties fills the custom properties, while
 * refreshIds and putSendTimeProperties update ids and timing when the event is sent. Every path
 * writes device ids through one gate, canReportIds, so all of them honor the same switch. Empty
 * strings are never written, so a missing id leaves its key absent rather than blank.
 */
package com.reyun.solar.engine.utils;

import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import analytics.util.Logger;
import analytics.util.NetworkUtils;
import analytics.util.NullUtils;
import analytics.util.OsUtils;

import app.oaid.OaidManager;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Fills the properties an event carries: the identity of app, device and user on the event itself,
 * the device facts in its event properties, the super properties in its custom properties.
 */
public abstract class TrackerUtils {

    /**
     * A copy of the object, empty for null.
     */
    public static JSONObject copyJson(JSONObject source) {
        // A shallow copy: values are stored by reference, so nested objects and arrays stay shared
        // with source.
        JSONObject copy = new JSONObject();
        if (source == null) {
            return copy;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                copy.put(key, source.opt(key));
            } catch (Exception e) {
                Logger.error("TrackerUtils", "copy error", e);
            }
        }
        return copy;
    }

    /**
     * Identity properties: app key, ids of user and device (device ids only while they may be
     * reported), the event's session, time and max count.
     */
    public static void setUserSetProperties(Context context, SolarEngineEvent event) {
        SolarEngineSdk core = SolarEngineSdk.getInstance();
        putIfNotEmpty(event, "_appkey", core.getAppId());
        putIfNotEmpty(event, "_account_id", core.getAccountId());
        putIfNotEmpty(event, "_visitor_id", core.getVisitorId());
        putIfNotEmpty(event, "_session_id", event.getSessionId());
        putIfNotEmpty(event, "_uuid", core.getUuid());
        // Writes nothing when id reporting is off.
        putDeviceIds(context, event);
        event.putProperty("_package_type", 2);
        // The distinct id and its type are written together, and only when the id is non-empty.
        String distinctId = core.getDistinctIdManager().getDistinctId();
        if (NullUtils.isNotEmpty(distinctId)) {
            event.putProperty("_distinct_id", distinctId);
            event.putProperty("_distinct_id_type", core.getDistinctIdManager().getDistinctIdType());
        }
        // _ts takes the event's own timestamp rather than the current time, unlike _out, which is
        // set at send time.
        event.putProperty("_ts", event.getTimestamp());
        event.putProperty("_type", event.getMaxCount());
    }

    /**
     * The identity properties plus the user agent and, as event properties, the device and app
     * facts.
     */
    public static void setTrackProperties(Context context, SolarEngineEvent event) {
        // Runs the identity step first, so a track event carries everything a user-set event does.
        setUserSetProperties(context, event);
        putIfNotEmpty(event, "_ua", SolarEngineSdk.getInstance().getDeviceInfoManager().getUserAgent());
        event.putEventProperty("_language", OsUtils.getLanguage());
        event.putEventProperty("_locale", OsUtils.getLocale());
        event.putEventProperty("_time_zone", OsUtils.getTimeZoneOffset());
        String manufacturer = OsUtils.getManufacturer();
        if (NullUtils.isNotEmpty(manufacturer)) {
            event.putEventProperty("_manufacturer", manufacturer);
        }
        event.putEventProperty("_platform", 1);
        event.putEventProperty("_os_version", OsUtils.getOsVersion());
        event.putEventProperty("_screen_height", OsUtils.getScreenHeight(context));
        event.putEventProperty("_screen_width", OsUtils.getScreenWidth(context));
        event.putEventProperty("_device_model", OsUtils.getDeviceModel());
        // For example, a tablet reports 2 and any other device reports 1.
        event.putEventProperty("_device_type", OsUtils.isTablet(context) ? 2 : 1);
        event.putEventProperty("_network_type", NetworkUtils.getNetworkStatus(context));
        event.putEventProperty("_app_version", OsUtils.getAppVersionName(context));
        // Sent as a string here, while buildStaticInfo stores the version code as returned.
        event.putEventProperty("_app_version_code", String.valueOf(OsUtils.getAppVersionCode(context)));
        event.putEventProperty("_package_name", OsUtils.getPackageName(context));
        event.putEventProperty("_app_name", OsUtils.getAppName(context));
        event.putEventProperty("_lib", 1);
        event.putEventProperty("_lib_version", "1.3.1.1");
        event.putEventProperty("_os_type", OsUtils.getOsType());
    }

    /**
     * Merges the super properties into the custom properties; keys the event has keep its value.
     */
    public static void mergeSuperProperties(SolarEngineEvent event) {
        JSONObject superProperties = SolarEngineSdk.getInstance().getUserProperty().getProperties();
        // Locks the shared properties object, so a writer that also synchronizes on it cannot
        // change keys during iteration.
        synchronized (superProperties) {
            Iterator<String> keys = superProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // For example, event custom {level: 3} and super {level: 1, vip: true} yield
                // {level: 3, vip: true}.
                if (!event.hasCustomProperty(key)) {
                    event.putCustomProperty(key, superProperties.opt(key));
                }
            }
        }
    }

    /**
     * Refreshes the ids that may have come while the event waited for its dependencies.
     */
    public static void refreshIds(SolarEngineEvent event) {
        SolarEngineSdk core = SolarEngineSdk.getInstance();
        // Uses the SDK's app context because no context is passed in here.
        putDeviceIds(core.getAppContext(), event);
        String distinctId = core.getDistinctIdManager().getDistinctId();
        if (NullUtils.isNotEmpty(distinctId)) {
            event.putProperty("_distinct_id", distinctId);
            event.putProperty("_distinct_id_type", core.getDistinctIdManager().getDistinctIdType());
        }
        // Writes _ua only if it is known now; an earlier value stays when the user agent is still
        // empty.
        putIfNotEmpty(event, "_ua", core.getDeviceInfoManager().getUserAgent());
    }

    /**
     * Send-time properties: when it goes out, and when the device booted.
     */
    public static void putSendTimeProperties(SolarEngineEvent event) {
        // Both values are overwritten on every call, so a resent event carries its latest send
        // time.
        event.putProperty("_out", System.currentTimeMillis());
        event.putProperty("_upt", SolarEngineSdk.getInstance().getBootTimeMillis());
    }

    /**
     * The session id to send: the event's, else the current one.
     */
    public static String getSessionId(SolarEngineEvent event) {
        String sessionId = event.getSessionId();
        // A null or empty event session falls back to the SDK's current session.
        return NullUtils.isNotEmpty(sessionId) ? sessionId : SolarEngineSdk.getInstance().getSessionId();
    }

    private static void putDeviceIds(Context context, SolarEngineEvent event) {
        SolarEngineSdk core = SolarEngineSdk.getInstance();
        // The single gate for _gaid, _android_id and _oaid. When closed, none of them is written,
        // and ids written earlier remain on the event.
        if (!core.canReportIds()) {
            return;
        }
        putIfNotEmpty(event, "_gaid", core.getGaidHolder().getGaid());
        putIfNotEmpty(event, "_android_id", core.getDeviceInfoManager().getAndroidId(context));
        putIfNotEmpty(event, "_oaid", OaidManager.getInstance().getCachedOaid());
    }

    private static void putIfNotEmpty(SolarEngineEvent event, String key, String value) {
        // A skipped value leaves any existing key untouched rather than clearing it.
        if (NullUtils.isNotEmpty(value)) {
            event.putProperty(key, value);
        }
    }
}
