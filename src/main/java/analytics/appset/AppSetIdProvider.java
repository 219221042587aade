/*
 * Reads the App Set ID by reflection, so the SDK works whether or not the AppSet library is on the
 * classpath. The id is kept in memory and in shared preferences. fetch runs on a common background
 * thread and always ends by noticing the appset_id dependency. That releases whatever waits on it
 * on success, on a missing library and on failure alike. getAppSetId serves the in-memory value
 * and falls back to the stored one.
 */
package analytics.appset;

import analytics.SolarEngineSdk;
import analytics.util.Logger;
import analytics.util.ReflectionUtils;
import analytics.util.ThreadPools;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Reads the App Set ID through Play services' AppSet client when that library is present.
 */
public class AppSetIdProvider {
    private static final AppSetIdProvider INSTANCE = new AppSetIdProvider();
    /**
     * Volatile because fetch writes it on a worker thread while getAppSetId reads it on the
     * caller's thread.
     */
    public volatile String appSetId;

    public static AppSetIdProvider getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        return ReflectionUtils.loadClass("com.google.android.gms.appset.AppSet") != null;
    }

    /**
     * In the background; an id is kept in pref appset_id. appset_id is noticed on every outcome.
     */
    public void fetch(Context context) {
        ThreadPools.executeCommon(() -> {
            try {
                if (isSupported()) {
                    Object client = ReflectionUtils.loadClass("com.google.android.gms.appset.AppSet")
                            .getMethod("getClient", Context.class).invoke(null, context);
                    Object task = client.getClass().getMethod("getAppSetIdInfo").invoke(client);
                    Class<?> taskClass = ReflectionUtils.loadClass("com.google.android.gms.tasks.Task");
                    // Tasks.await blocks this worker for at most 5000 ms; a timeout or a failed
                    // task throws and lands in the catch below.
                    Object info = ReflectionUtils.loadClass("com.google.android.gms.tasks.Tasks")
                            .getMethod("await", taskClass, long.class, TimeUnit.class)
                            .invoke(null, task, 5000L, TimeUnit.MILLISECONDS);
                    String id = (String) info.getClass().getMethod("getId").invoke(info);
                    // An empty id is neither cached nor stored, so an id stored earlier stays in
                    // place.
                    if (!TextUtils.isEmpty(id)) {
                        appSetId = id;
                        SharedPreferenceManager.getInstance().putString("appset_id", id);
                    }
                }
            } catch (Throwable e) {
                Logger.error("AdvertisingIdProvider", "fetch app set id error", e);
            }
            // Sits outside the try, so the dependency is noticed even when the fetch threw.
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("appset_id");
        });
    }

    public String getAppSetId() {
        if (TextUtils.isEmpty(appSetId)) {
            // Falls back to the stored id, for example one saved by an earlier launch before this
            // launch's fetch has finished.
            appSetId = SharedPreferenceManager.getInstance().getString("appset_id", "");
        }
        // Never returns null: the stored value is read with an empty default, and a null is mapped
        // to empty.
        return appSetId == null ? "" : appSetId;
    }
}
