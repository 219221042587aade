/*
 * Wraps null and empty-string checks so callers read as predicates.
 */
package analytics.util;

import android.text.TextUtils;

public abstract class NullUtils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return !isNull(object);
    }

    public static boolean isEmpty(String text) {
        // Empty means null or of length zero; a string of spaces is not empty.
        return TextUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
