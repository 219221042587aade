/*
 * Returns remote config values synchronously from two local sources. The store of fetched entries
 * is checked first, and the local cache is used for names the store lacks. When a non-null stored
 * or returned value is used, syncRemoteConfigInfo may send a one-time A/B shunt tracking event and
 * record it in the store. fetchRemoteConfigValue and getAllRemoteConfigValues also save a timing
 * report through ConfigHelper, while the other getters do not. The reader holds no fields of its
 * own.
 */
package sdk.remoteconfig;

import analytics.sdk.api.AnalyticsTracker;

import com.reyun.remote.config.info.RemoteConfigInfo;

import analytics.util.Logger;
import analytics.util.NullUtils;

import cache.LocalConfigCache;
import helper.ConfigHelper;
import report.ReportData;
import store.RemoteConfigStore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FastRemoteConfigReader {
    public static FastRemoteConfigReader getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Builds a report with fixed placeholder codes, -1 for result and status and 0 for network and
     * parse time. Cost and total are both the milliseconds since timestamp. For example, start
     * 1000 and now 1250 give 250. The two clock reads are separate, so the two values can differ
     * by a millisecond.
     */
    private void reportFetchEvent(long timestamp, String key, Object value) {
        ReportData event = new ReportData();
        event.resultCode = -1;
        event.errorMessage = "";
        event.appKey = RemoteConfigSettings.getInstance().getAppKey();
        event.status = -1;
        event.networkDuration = 0L;
        event.parseTime = 0L;
        event.costTime = System.currentTimeMillis() - timestamp;
        event.totalDuration = System.currentTimeMillis() - timestamp;
        event.paramKey = key;
        event.paramValue = value;
        ConfigHelper.saveReport(event);
    }

    /**
     * Sends the A/B shunt tracking event at most once per subject, group, entity and app key, but
     * only when all four are non-empty. If any is empty, hasSubmitted stays false and nothing is
     * recorded, so the event is sent on every call.
     */
    private void syncRemoteConfigInfo(RemoteConfigInfo remoteConfigInfo) {
        if (NullUtils.isNull(remoteConfigInfo)) {
            return;
        }
        int dataStatus = remoteConfigInfo.data_status;
        int source = remoteConfigInfo.source;
        String subjectValue = remoteConfigInfo.subject_value;
        String groupId = remoteConfigInfo.group_id;
        String entityId = remoteConfigInfo.entity_id;
        int status = remoteConfigInfo.status;
        String appKey = RemoteConfigSettings.getInstance().getAppKey();
        boolean hasSubmitted = false;
        if (NullUtils.isNotEmpty(subjectValue) && NullUtils.isNotEmpty(groupId) && NullUtils.isNotEmpty(entityId) && NullUtils.isNotEmpty(appKey) ) {
            hasSubmitted = RemoteConfigStore.getInstance().hasSubmitted(remoteConfigInfo.subject_value, remoteConfigInfo.group_id, remoteConfigInfo.entity_id, RemoteConfigSettings.getInstance().getAppKey());
        }
        // Entries with data_status 1 are never tracked, whatever their source.
        if (dataStatus == 1) {
            return;
        }
        // Only entries with source 2 are tracked. The entry is marked submitted after it is
        // tracked, so later reads of the same entry skip it.
        if (!hasSubmitted && source == 2) {
            AnalyticsTracker.getInstance().trackAbTestShunt(groupId, entityId, status);
            if (NullUtils.isNotEmpty(subjectValue) && NullUtils.isNotEmpty(groupId) && NullUtils.isNotEmpty(entityId) && NullUtils.isNotEmpty(appKey)) {
                RemoteConfigStore.getInstance().markSubmitted(subjectValue, groupId, entityId, appKey);
            }
        }
    }

    /**
     * Builds a name-to-value JSONObject from the same two sources as getAllRemoteConfigValues, but
     * without saving a report.
     */
    public Object getRemoteConfigValueFast(Object defaultConfig) {
        List<RemoteConfigInfo> storedInfos = RemoteConfigStore.getInstance().getAllInfos();
        JSONObject valueJson = new JSONObject();
        // Store entries go in first. If two stored entries share a name, put keeps the later one.
        // Each stored entry that is added also goes through the tracking sync.
        if (NullUtils.isNotNull(storedInfos) && !storedInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : storedInfos) {
                if (NullUtils.isNotNull(remoteConfigInfo)) {
                    try {
                        if (NullUtils.isNotEmpty(remoteConfigInfo.name) && NullUtils.isNotNull(remoteConfigInfo.value)) {
                            valueJson.put(remoteConfigInfo.name, remoteConfigInfo.value);
                            this.syncRemoteConfigInfo(remoteConfigInfo);
                        }
                    } catch (JSONException e) {
                        Logger.error("RCFast", "V.getRemoteConfigValueFast remoteConfigInfo Exception:", e);
                    }
                }
            }
        }
        // Cache entries only fill names still missing. For example, if the store has a=1 and the
        // cache has a=2 and b=3, the result is {a:1, b:3}. Cache entries are not passed to the
        // sync step.
        List<RemoteConfigInfo> cacheResultInfos = LocalConfigCache.getInstance().getCachedInfos();
        if (!cacheResultInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : cacheResultInfos) {
                if (NullUtils.isNotNull(remoteConfigInfo)) {
                    try {
                        if (NullUtils.isNotEmpty(remoteConfigInfo.name) && !valueJson.has(remoteConfigInfo.name) && NullUtils.isNotNull(remoteConfigInfo.value)) {
                            valueJson.put(remoteConfigInfo.name, remoteConfigInfo.value);
                        }
                    } catch (JSONException e) {
                        Logger.error("RCFast", "V.getRemoteConfigValueFast cacheResultInfos Exception:", e);
                    }
                }
            }
        }

        return valueJson;
    }

    /**
     * Returns the merged map of stored values, filled in from the cache, and saves a report with a
     * null key and the whole map as its value.
     */
    public JSONObject getAllRemoteConfigValues() {
        long start = System.currentTimeMillis();

        List<RemoteConfigInfo> storedInfos = RemoteConfigStore.getInstance().getAllInfos();

        JSONObject valueJson = new JSONObject();
        if (NullUtils.isNotNull(storedInfos) && !storedInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : storedInfos) {
                if (NullUtils.isNotNull(remoteConfigInfo)) {
                    try {
                        if (NullUtils.isNotEmpty(remoteConfigInfo.name) && NullUtils.isNotNull(remoteConfigInfo.value)) {
                            valueJson.put(remoteConfigInfo.name, remoteConfigInfo.value);
                            this.syncRemoteConfigInfo(remoteConfigInfo);
                        }
                    } catch (JSONException e) {
                        Logger.error("RCFast", "getRemoteConfigValueFast remoteConfigInfo Exception:", e);
                    }
                }
            }
        }

        // Same fill-in rule as the fast variant: a stored value always beats a cached one.
        List<RemoteConfigInfo> cacheResultInfos = LocalConfigCache.getInstance().getCachedInfos();
        if (!cacheResultInfos.isEmpty()) {
            for (RemoteConfigInfo remoteConfigInfo : cacheResultInfos) {
                if (NullUtils.isNotNull(remoteConfigInfo)) {
                    try {
                        if (NullUtils.isNotEmpty(remoteConfigInfo.name) && !valueJson.has(remoteConfigInfo.name) && NullUtils.isNotNull(remoteConfigInfo.value)) {
                            valueJson.put(remoteConfigInfo.name, remoteConfigInfo.value);
                        }
                    } catch (JSONException e) {
                        Logger.error("RCFast", "getRemoteConfigValueFast cacheResultInfos Exception:", e);
                    }
                }
            }
        }

        this.reportFetchEvent(start, null, valueJson);
        return valueJson;
    }

    /**
     * The start time is taken first so the report covers both lookups. An empty key returns null
     * with no report. A miss in both sources reports a null value.
     */
    public Object fetchRemoteConfigValue(String paramKey) {
        long start = System.currentTimeMillis();
        if (NullUtils.isEmpty(paramKey)) {
            return null;
        }

        // The cache is checked only when the store has no entry for this key.
        RemoteConfigInfo remoteConfigInfo = RemoteConfigStore.getInstance().getInfo(paramKey);
        if (NullUtils.isNull(remoteConfigInfo)) {
            remoteConfigInfo = LocalConfigCache.getInstance().getCachedInfo(paramKey);
        }

        if (NullUtils.isNull(remoteConfigInfo)) {
            reportFetchEvent(start, paramKey, null);
            return null;
        }

        Object value = this.getValueFromInfo(remoteConfigInfo);
        this.reportFetchEvent(start, paramKey, value);
        return value;
    }

    /**
     * Same lookup order as fetchRemoteConfigValue, but no report is saved.
     */
    public Object getRemoteConfigValue(String paramKey) {
        if (NullUtils.isEmpty(paramKey)) {
            return null;
        }

        RemoteConfigInfo remoteConfigInfo = RemoteConfigStore.getInstance().getInfo(paramKey);
        if (NullUtils.isNull(remoteConfigInfo)) {
            remoteConfigInfo = LocalConfigCache.getInstance().getCachedInfo(paramKey);
        }

        if (NullUtils.isNull(remoteConfigInfo)) {
            return null;
        }

        return this.getValueFromInfo(remoteConfigInfo);
    }

    /**
     * Returns defaultConfig for an empty key, a miss in both sources, or an entry whose value is
     * null.
     */
    public Object getRemoteConfigValueOrDefault(String paramKey, Object defaultConfig) {
        if (NullUtils.isEmpty(paramKey)) {
            return defaultConfig;
        }

        RemoteConfigInfo remoteConfigInfo = RemoteConfigStore.getInstance().getInfo(paramKey);
        if (NullUtils.isNull(remoteConfigInfo)) {
            remoteConfigInfo = LocalConfigCache.getInstance().getCachedInfo(paramKey);
        }

        if (NullUtils.isNull(remoteConfigInfo)) {
            return defaultConfig;
        }

        Object value = this.getValueFromInfoOrDefault(remoteConfigInfo, defaultConfig);
        return !NullUtils.isNull(value) ? value : defaultConfig;
    }

    /**
     * The tracking sync runs only when the entry has a non-null value, so entries without a value
     * never send the shunt event.
     */
    public Object getValueFromInfo(RemoteConfigInfo remoteConfigInfo) {
        if (NullUtils.isNull(remoteConfigInfo)) {
            return null;
        } else {
            Object value = remoteConfigInfo.value;

            if (NullUtils.isNotNull(value)) {
                this.syncRemoteConfigInfo(remoteConfigInfo);
            }

            return value;
        }
    }

    /**
     * Same as getValueFromInfo, except that defaultConfig replaces a null value or a null entry.
     */
    public Object getValueFromInfoOrDefault(RemoteConfigInfo remoteConfigInfo, Object defaultConfig) {
        if (NullUtils.isNull(remoteConfigInfo)) {
            return defaultConfig;
        } else {
            Object value = remoteConfigInfo.value;
            if (NullUtils.isNotNull(value)) {
                this.syncRemoteConfigInfo(remoteConfigInfo);
            }

            try {
                if (!NullUtils.isNull(value)) {
                    return value;
                } else {
                    return defaultConfig;
                }
            } catch (Exception e) {
                Logger.error("RCFast", "getValueFromRemoteConfigInfo Exception:", e);
                return defaultConfig;
            }
        }
    }

    /**
     * The nested holder makes the instance when the class first loads, and getInstance hands it
     * out.
     */
    public static abstract class SingletonHolder {
        public static final FastRemoteConfigReader instance = new FastRemoteConfigReader();

        public static FastRemoteConfigReader getInstance() {
            return instance;
        }
    }
}
