/*
 * Reads install metadata for the app's own package from PackageManager.
 */
package analytics.util;

import android.content.Context;

public abstract class PackageUtils {

    /**
     * The time the package was first installed, in ms; 0 when it cannot be read.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            Logger.error("PackageUtils", "getFirstInstallTime", e);
        }
        // Reached after any exception, such as an unknown package, so 0 means no value could be
        // read.
        return 0L;
    }
}
