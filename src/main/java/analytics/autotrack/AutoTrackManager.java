/*
 * Holds the auto-tracking switches and the set of activity classes to leave out, as one shared
 * instance. The fields are volatile and the set is copy-on-write, so other threads read them
 * without locking.
 */
package analytics.autotrack;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Auto-track switches, all off by default; the host app sets them before the SDK starts.
 */
public class AutoTrackManager {

    private static final AutoTrackManager INSTANCE = new AutoTrackManager();

    public volatile boolean autoTrackEnabled = false;
    public volatile boolean autoTrackAppClick = false;
    public volatile boolean pageTrackEnabled = false;
    public final Set<Class<?>> ignoredActivities = new CopyOnWriteArraySet<>();

    public static AutoTrackManager getInstance() {
        return INSTANCE;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    public boolean isAutoTrackAppClick() {
        return autoTrackAppClick;
    }

    public boolean isPageTrackEnabled() {
        return pageTrackEnabled;
    }

    public boolean isIgnoredActivity(Activity activity) {
        // Matches the exact class only, so a subclass of an ignored activity is still tracked; a
        // null activity is never ignored.
        return activity != null && ignoredActivities.contains(activity.getClass());
    }
}
