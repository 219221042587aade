/*
 * A JSON property set guarded by its own JSONObject as the lock. When built with a prefs key, the
 * constructor loads the stored JSON, and every change rewrites the whole object to that key. When
 * built from a JSONObject it never touches prefs. getProperties hands out the same instance, not a
 * copy.
 */
package com.reyun.solar.engine.core;

import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import analytics.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A set of properties. Built over a prefs key it is read from and written back to that key on
 * every change (the super properties); built over a JSONObject it only wraps it.
 */
public class EventProperty {
    private final String prefsKey;
    private final JSONObject properties;

    public EventProperty(String prefsKey) {
        this.prefsKey = prefsKey;
        JSONObject stored = null;
        // The "" default makes a missing key give an empty property set.
        String json = SharedPreferenceManager.getInstance().getString(prefsKey, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                stored = new JSONObject(json);
            } catch (Exception e) {
                Logger.error("EventProperty", "read " + prefsKey + " error", e);
            }
        }
        this.properties = stored == null ? new JSONObject() : stored;
    }

    public EventProperty(JSONObject properties) {
        this.prefsKey = null;
        // A null argument gives a fresh empty object that is never persisted, because prefsKey is
        // null.
        this.properties = properties == null ? new JSONObject() : properties;
    }

    public JSONObject getProperties() {
        synchronized (properties) {
            return properties;
        }
    }

    public void setSuperProperties(String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (properties) {
            try {
                // In org.json, a null value removes the key, and a NaN or infinite number throws,
                // in which case the return skips saving.
                properties.put(key, value);
            } catch (Exception e) {
                Logger.error("EventProperty", "setSuperProperties error", e);
                return;
            }
            save();
        }
    }

    public void unsetSuperProperty(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (properties) {
            properties.remove(key);
            save();
        }
    }

    public void clearSuperProperties() {
        synchronized (properties) {
            // Keys are collected first because removing entries while iterating keys() would
            // invalidate the iterator.
            List<String> keys = new ArrayList<>();
            Iterator<String> it = properties.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            for (String key : keys) {
                properties.remove(key);
            }
            save();
        }
    }

    private void save() {
        // A wrapped JSONObject has no prefsKey, so its changes stay in memory.
        if (prefsKey != null) {
            SharedPreferenceManager.getInstance().putString(prefsKey, properties.toString());
        }
    }
}
