/*
 * A single helper that reads an activity's title as a String.
 */
package analytics.ui;

import android.app.Activity;
import android.text.TextUtils;

public abstract class ActivityUtils {

    /**
     * The activity's title (by default its manifest label); null if it has none.
     */
    public static String getPageTitle(Activity activity) {
        CharSequence title = activity.getTitle();
        // Both a null and an empty title give null, so callers need only one check.
        return TextUtils.isEmpty(title) ? null : title.toString();
    }
}
