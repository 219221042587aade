/*
 * Groups static helpers that the SDK core calls at setup and on each report. They copy JSON into
 * an event, wrap SQLiteDatabase transaction calls, resolve the current process and its WebView
 * data directory, and gather fixed device facts. They also build the http(s) report channel and
 * headers. The transaction helpers go in order: begin, then setTransactionSuccessful once the work
 * succeeds, then endTransaction in a finally block. endTransaction commits only when success was
 * marked, and it swallows its own errors. Most helpers catch exceptions and return an empty or
 * default value instead of throwing.
 */
package com.reyun.solar.engine.utils;

import analytics.DomainNameManager;
import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import analytics.network.RequestConfig;

import analytics.util.Logger;
import analytics.util.OsUtils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;

import config.CustomDomainConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers of the SDK core: property merging, SQLite transactions, process facts, the
 * build switches and the request channels.
 */
public abstract class SolarEngineUtils {

    /**
     * Chooses which property bag of the event mergeJson writes into.
     */
    public enum MergeJSONType {
        CUSTOM_PROPERTY,
        EVENT_PROPERTY
    }

    /**
     * Copies every key of source into the event's custom or event properties.
     */
    public static void mergeJson(MergeJSONType type, SolarEngineEvent event, JSONObject source) {
        if (event == null || source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            // Any type other than CUSTOM_PROPERTY, including null, goes to the event properties.
            if (type == MergeJSONType.CUSTOM_PROPERTY) {
                event.putCustomProperty(key, value);
            } else {
                event.putEventProperty(key, value);
            }
        }
    }

    /**
     * Begins a transaction.
     */
    public static void beginTransaction(SQLiteDatabase database) {
        // Unlike endTransaction, there is no null or open check, so a null or closed database
        // throws here.
        database.beginTransaction();
    }

    /**
     * Marks the transaction successful.
     */
    public static void setTransactionSuccessful(SQLiteDatabase database) {
        database.setTransactionSuccessful();
    }

    /**
     * Ends the transaction, if one is open; never throws.
     */
    public static void endTransaction(SQLiteDatabase database) {
        try {
            // The inTransaction check lets this run in a finally block even when beginTransaction
            // failed or was never reached.
            if (database != null && database.isOpen() && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            Logger.error("SolarEngineUtils", "endTransaction error", e);
        }
    }

    /**
     * True when the database cannot be used: null or closed.
     */
    public static boolean isClosed(SQLiteDatabase database) {
        return database == null || !database.isOpen();
    }

    public static void closeCursor(Cursor cursor) {
        try {
            // Tolerates null and already-closed cursors, so it fits a finally block.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error("SolarEngineUtils", "close cursor error", e);
        }
    }

    /**
     * The running processes of this app, empty when unknown.
     */
    public static List<RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        try {
            // A null context throws inside the try, which yields the empty list.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
            if (processes != null) {
                return processes;
            }
        } catch (Exception e) {
            Logger.error("SolarEngineUtils", "getRunningAppProcesses error", e);
        }
        // Returns a new list on every failure path, so callers may modify it.
        return new ArrayList<>();
    }

    private static String processNameOf(List<RunningAppProcessInfo> processes, int pid) {
        if (processes == null) {
            return null;
        }
        // The first process with a matching pid wins; null entries are skipped.
        for (RunningAppProcessInfo info : processes) {
            if (info != null && info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * True when the process pid is the main process, named as the package.
     */
    public static boolean isMainProcess(List<RunningAppProcessInfo> processes, int pid, String packageName) {
        // getProcessName falls back to the package name, so a pid that cannot be resolved counts
        // as the main process.
        return TextUtils.equals(getProcessName(processes, pid, packageName), packageName);
    }

    /**
     * The name of process pid: from the running processes, else from the platform, else the
     * package name. Never null.
     */
    public static String getProcessName(List<RunningAppProcessInfo> processes, int pid, String packageName) {
        String name = processNameOf(processes, pid);
        // Application.getProcessName reports the calling process regardless of pid, and exists
        // only from API 28 (P).
        if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name)) {
            name = packageName;
        }
        // packageName may itself be null; for example, a null list, a null package and API 27 give
        // an empty string.
        return name == null ? "" : name;
    }

    /**
     * A WebView in another process than the main one needs its own data directory before the user
     * agent can be read there.
     */
    public static void setWebViewDataDirectory(boolean mainProcess, String processName) {
        // The main process keeps the default directory; below API 28, setDataDirectorySuffix does
        // not exist.
        if (mainProcess || TextUtils.isEmpty(processName) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            // Must run before any WebView is created in this process; a later call throws
            // IllegalStateException, which is caught and logged.
            WebView.setDataDirectorySuffix(processName);
        } catch (Exception e) {
            Logger.error("SolarEngineUtils", "setDataDirectorySuffix error", e);
        }
    }

    /**
     * Facts of the app and device that do not change while it runs.
     */
    public static JSONObject buildStaticInfo(Context context) {
        JSONObject info = new JSONObject();
        // A failing put skips the remaining ones, so a partly filled object can be returned.
        try {
            info.put("_package_name", OsUtils.getPackageName(context));
            info.put("_app_name", OsUtils.getAppName(context));
            info.put("_app_version", OsUtils.getAppVersionName(context));
            info.put("_app_version_code", OsUtils.getAppVersionCode(context));
            info.put("_os_version", OsUtils.getOsVersion());
            info.put("_os_type", OsUtils.getOsType());
            info.put("_device_model", OsUtils.getDeviceModel());
            info.put("_manufacturer", OsUtils.getManufacturer());
            info.put("_screen_width", OsUtils.getScreenWidth(context));
            info.put("_screen_height", OsUtils.getScreenHeight(context));
        } catch (Exception e) {
            Logger.error("SolarEngineUtils", "static info error", e);
        }
        return info;
    }

    /**
     * True when a custom domain is in use: set, enabled and with a receiver domain.
     */
    public static boolean isCustomDomainEnabled(CustomDomainConfig domainConfig) {
        // All three conditions must hold; for example, enabled with an empty receiver domain
        // counts as not in use.
        return domainConfig != null && domainConfig.isEnable() && !TextUtils.isEmpty(domainConfig.getReceiverDomain());
    }

    /**
     * Wall-clock time of the last boot, in milliseconds.
     */
    public static long getBootTime() {
        // Subtracts the time since boot from wall time. For example, now 1,000,000 ms with 400,000
        // ms elapsed gives 600,000. The result shifts if the wall clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * The CN-build switch; this build is the "vg" one.
     */
    public static boolean isCnBuild() {
        return false;
    }

    /**
     * True when OAID stands in for GAID: the Google advertising id client is not on the class
     * path.
     */
    public static boolean usesOaid() {
        try {
            // Checks only that the class is present by name. Throwable is caught, so linkage
            // errors such as NoClassDefFoundError also count as absent.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * False: there is no TCP channel, requests go over http(s).
     */
    public static boolean isTcpPreferred() {
        return false;
    }

    /**
     * The http(s) channel of a domain type: its registered domain plus its path.
     */
    public static RequestConfig.TimeoutConfig createHttpsTimeoutConfig(int domainType, int timeoutMs) {
        // Returns null when no domain is registered for the type, and that null is then passed to
        // addTimeoutConfig by createReportRequestConfig.
        DomainNameManager.DomainEntry entry = DomainNameManager.getInstance().getDomainConfig(domainType);
        if (entry == null) {
            return null;
        }
        // Domain and getTcpGateway are joined with no separator, so one of them must carry the
        // slash.
        return new RequestConfig.TimeoutConfig(2, entry.getDomain(), entry.getDomain() + entry.getTcpGateway(), timeoutMs);
    }

    /**
     * No TCP channel exists, so there is none to build.
     */
    public static RequestConfig.TimeoutConfig createTcpTimeoutConfig(int domainType, int timeoutMs) {
        return null;
    }

    /**
     * The channel of event and log batches: POST to the data receiver.
     */
    public static RequestConfig createReportRequestConfig() {
        // Built anew on each call, so a domain registered later is picked up; the channel gets a
        // 30,000 ms (30 s) timeout.
        return new RequestConfig.Builder()
                .setMethod(1)
                .addTimeoutConfig(createHttpsTimeoutConfig(2, 30000), true)
                .build();
    }

    /**
     * A new mutable map of the JSON content type and, once known, the user agent.
     */
    public static Map<String, String> getRequestHeaders() {
        // A fresh HashMap per call, so callers can add their own headers.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // User-Agent is left out while the user agent is still unknown or empty.
        String userAgent = SolarEngineSdk.getInstance().getDeviceInfoManager().getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        return headers;
    }
}
