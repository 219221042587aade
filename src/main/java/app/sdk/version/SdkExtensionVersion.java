/*
 * Reports the AdServices SDK extension version, or 0 below API 30, where SdkExtensions does not
 * exist.
 */
package app.sdk.version;

import android.os.Build;
import android.os.ext.SdkExtensions;

import androidx.annotation.RequiresApi;

public final class SdkExtensionVersion {
    public static final SdkExtensionVersion instance = new SdkExtensionVersion();

    private SdkExtensionVersion() {}

    public final int getExtensionVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ExtensionVersionHolder.instance.getExtensionVersion() : 0;
    }
    /**
     * The SdkExtensions call sits in this nested class, which getExtensionVersion reaches only on
     * API 30 and up.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private static final class ExtensionVersionHolder {
        public static final ExtensionVersionHolder instance = new ExtensionVersionHolder();
        @RequiresApi(Build.VERSION_CODES.R)
        public final int getExtensionVersion() {
            return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        }
    }
}
