/*
 * Wraps one Activity; the setter lets the same instance be pointed at another page.
 */
package analytics.model;

import android.app.Activity;

/**
 * The page a page-view event is made for.
 */
public class PageInfo {
    public Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
