/*
 * A process-wide singleton, created lazily through the holder class. setDefaultConfigs builds a
 * new list and publishes it with one volatile write, so readers see either the old list or the new
 * one, never a half-built one. Lookups scan that list in order.
 */
package cache;

import analytics.util.NullUtils;

import com.reyun.remote.config.info.RemoteConfigInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's default values (setRemoteDefaultConfig), kept in memory.
 */
public class LocalConfigCache {
    private volatile List<RemoteConfigInfo> cachedInfos = Collections.emptyList();

    public static LocalConfigCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Replaces the defaults with one info per item (name, value).
     */
    public void setDefaultConfigs(JSONArray defaultConfigs) {
        List<RemoteConfigInfo> infos = new ArrayList<>();
        for (int i = 0; i < defaultConfigs.length(); i++) {
            JSONObject item = defaultConfigs.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (NullUtils.isNotNull(item)) {
                RemoteConfigInfo info = new RemoteConfigInfo();
                // optString gives "" for a missing name, so info.name is never null and the equals
                // call in getCachedInfo cannot fail.
                info.name = item.optString("name");
                // opt gives null when "value" is missing.
                info.value = item.opt("value");
                infos.add(info);
            }
        }
        // Wrapped as unmodifiable, so callers of getCachedInfos cannot change the stored defaults.
        cachedInfos = Collections.unmodifiableList(infos);
    }

    /**
     * Empty, never null, when no defaults are set.
     */
    public List<RemoteConfigInfo> getCachedInfos() {
        return cachedInfos;
    }

    public RemoteConfigInfo getCachedInfo(String name) {
        for (RemoteConfigInfo info : cachedInfos) {
            // With duplicate names the first entry in the array wins.
            if (info.name.equals(name)) {
                return info;
            }
        }
        return null;
    }

    private static class SingletonHolder {
        private static final LocalConfigCache instance = new LocalConfigCache();
    }
}
