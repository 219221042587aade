/*
 * Starts optional partner SDKs by reflection, so they need no compile-time link. Each listed class
 * is loaded and its public static init(Context) is invoked in list order. One lazily built
 * instance is shared through getInstance.
 */
package analytics.partner;

import analytics.util.Logger;

import android.content.Context;

import java.util.List;

/**
 * Starts the partner SDKs named in InitConfig: each entry is a class name whose static
 * init(Context) is called.
 */
public class PartnerSdkManager {
    private static volatile PartnerSdkManager instance;

    public static PartnerSdkManager getInstance() {
        // Double-checked locking: the volatile field lets this unlocked read see a fully built
        // instance, and the second check inside the lock keeps two racing threads from both
        // constructing one.
        if (instance == null) {
            synchronized (PartnerSdkManager.class) {
                if (instance == null) {
                    instance = new PartnerSdkManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context, List<String> partnerSdks) {
        // Expects a non-null list; an empty list starts nothing.
        for (String className : partnerSdks) {
            try {
                // invoke with a null target works only for a static init. A missing class, a
                // missing method or an error thrown inside init all land in the catch below, so
                // one failing partner never stops the rest of the list.
                Class.forName(className).getMethod("init", Context.class).invoke(null, context);
                Logger.debug("PartnerSdkManager", "partner sdk started: " + className);
            } catch (Throwable e) {
                Logger.error("PartnerSdkManager", "partner sdk " + className + " failed", e);
            }
        }
    }
}
