/*
 * Supplies identifier values that are always the empty string, ignoring the given context.
 */
package analytics.util;

import android.content.Context;

public abstract class EmptyIdProvider {

    public static String getEmptyIdentifier(Context context) {
        return "";
    }

    public static String getEmptyAlternateId(Context context) {
        return "";
    }

}
