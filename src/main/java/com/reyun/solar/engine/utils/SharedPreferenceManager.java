/*
 * Wraps one private SharedPreferences file in a lazily created singleton with a ConcurrentHashMap
 * mirror. Calls must go open, then loadAll. Until loadAll copies the stored entries, the mirror
 * holds only what was put since startup, so reads miss stored values. loadAll also overwrites any
 * in-memory put of the same key with the stored value. Writes update the mirror first and persist
 * with apply. A put made before open lives only in memory and is never written to the file later.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's one persistent key-value file. open opens it, loadAll loads its entries into memory;
 * reads come from memory, writes go to memory and the file. Before open every getter gives its
 * default, and a key holding a value of another type also gives the default.
 */
public class SharedPreferenceManager {
    private static final String FILE_NAME = "solar_engine_sdk_prefs";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile SharedPreferenceManager instance;

    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();
    private volatile SharedPreferences preferences;
    private volatile boolean loaded = false;

    public static SharedPreferenceManager getInstance() {
        if (instance == null) {
            synchronized (SharedPreferenceManager.class) {
                if (instance == null) {
                    instance = new SharedPreferenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the file; the app key is not part of its name, so pre-init and init share it.
     */
    public synchronized void open(Context context, String appKey) {
        // A second open is ignored, so the first context wins; a null context leaves the manager
        // unopened.
        if (preferences != null || context == null) {
            return;
        }
        // Prefers the application context so the preferences handle does not hold on to an
        // Activity.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        preferences = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads every stored entry into memory, once.
     */
    public synchronized void loadAll() {
        if (loaded || preferences == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // ConcurrentHashMap rejects null values, so null entries are skipped.
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        loaded = true;
    }

    /**
     * True once the entries are loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    private <T> T get(String key, Class<T> type, T defValue) {
        if (key == null) {
            return defValue;
        }
        Object value = values.get(key);
        // isInstance is false for null, so a missing key also returns defValue. For example, a key
        // stored as Integer 5 and read with getLong returns defValue, not 5L.
        return type.isInstance(value) ? type.cast(value) : defValue;
    }

    private void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        SharedPreferences prefs = preferences;
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        // apply queues the disk write and returns at once; the mirror already holds the value, so
        // getters see it immediately.
        editor.apply();
    }

    public String getString(String key, String defValue) {
        return get(key, String.class, defValue);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        put(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Unboxing the result is fine here because defValue is a primitive and is never null.
        return get(key, Boolean.class, defValue);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public int getInt(String key, int defValue) {
        return get(key, Integer.class, defValue);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public long getLong(String key, long defValue) {
        return get(key, Long.class, defValue);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        // Clears the mirror even before open; the file is touched only once open has run.
        values.remove(key);
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
