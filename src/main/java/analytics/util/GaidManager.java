/*
 * Reads the advertising id on a pooled background thread, looking up Play services'
 * AdvertisingIdClient by reflection so the code still runs when that library is missing. Each
 * attempt records its elapsed time and bumps the retry count on the SDK's GaidHolder. A non-empty
 * id is handed to GaidHolder; otherwise the "gaid" and "gaid_first_call" dependencies are noticed
 * in the registry.
 */
package analytics.util;

import analytics.SolarEngineSdk;
import analytics.push.GaidHolder;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Reads the GAID through Play services' AdvertisingIdClient when that library is present.
 */
public class GaidManager {
    private static final GaidManager INSTANCE = new GaidManager();

    public static GaidManager getInstance() {
        return INSTANCE;
    }

    /**
     * One timed attempt in the background; an id goes to GaidHolder.setGaid, otherwise
     * gaid and gaid_first_call are noticed with nothing stored.
     */
    public void fetchGaid(Context context) {
        ThreadPools.executeCommon(() -> {
            GaidHolder gaidHolder = SolarEngineSdk.getInstance().getGaidHolder();
            long start = SystemClock.elapsedRealtime();
            String id = null;
            try {
                // loadClass returns null instead of throwing, so a missing library skips the
                // calls, leaves id null and takes the no-gaid branch.
                Class<?> client = ReflectionUtils.loadClass("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                if (client != null) {
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    if (info != null) {
                        id = (String) info.getClass().getMethod("getId").invoke(info);
                    }
                }
            } catch (Throwable e) {
                Logger.error("GaidManager", "fetchGaid error", e);
            }
            // Both updates come after the try/catch, so they run on every outcome, including a
            // thrown exception.
            gaidHolder.gaidDuration = SystemClock.elapsedRealtime() - start;
            gaidHolder.gaidRetryTimes++;
            // isEmpty covers both null and "", so an empty id is handled like no id.
            if (!TextUtils.isEmpty(id)) {
                gaidHolder.setGaid(id);
            } else {
                Logger.debug("GaidManager", "no gaid");
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("gaid");
                SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("gaid_first_call");
            }
        });
    }
}
