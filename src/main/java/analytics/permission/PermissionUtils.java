/*
 * Static helpers: a permission check that reports any failure as "not granted", a pass-through for
 * attribution data, and a join of strings with a single-character separator.
 */
package analytics.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import org.json.JSONObject;

public abstract class PermissionUtils {

    /**
     * Whether the app holds the permission; false for a null context or a failed check.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        try {
            // checkCallingOrSelfPermission also counts the caller of an IPC call being handled. An
            // exception thrown by the check is reported as not granted rather than passed on.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The attribution data as received: the code names no cipher for it, so the object is handed
     * on (null for null).
     */
    public static JSONObject decrypt(JSONObject data) {
        return data;
    }

    /**
     * The items joined with the separator, e.g. [a, b] and ',' give "a,b".
     */
    public static String join(List<String> items, char separator) {
        // An empty list gives "". String.join throws on a null list and writes a null item as
        // "null", e.g. [a, null] and ',' give "a,null".
        return String.join(String.valueOf(separator), items);
    }
}
