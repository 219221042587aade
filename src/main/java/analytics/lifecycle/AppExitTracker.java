/*
 * Tracks foreground time through activity start and stop callbacks, registered on the application
 * at construction. An app-end event is dispatched open whenever a foreground period begins. When
 * the last started activity stops, that event gets its _duration in foreground milliseconds and
 * status 1, is updated through the event sender, and timers are paused. The wall-clock exit time
 * goes to prefs under app_exit_time. On return, if SolarEngineSdk reports the exit timeout, a new
 * session id and an app-start event come before the new app-end event.
 */
package analytics.lifecycle;

import analytics.EventFactory;
import analytics.SolarEngineEvent;
import analytics.SolarEngineSdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import analytics.util.Logger;

/**
 * App start and end: counts started activities. Going to the background sends the open app-end
 * event with the time spent in the foreground; coming back after exitTimeout starts a new session
 * with an app-start event.
 */
public class AppExitTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * A shorter absence (ms) is the same session.
     */
    public static long exitTimeout = 30000L;

    /**
     * Activities seen started and not stopped. The activity in front while the SDK starts was
     * started before this tracker, so it is not in here, and the app counts as in the foreground.
     */
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Starts true because construction happens while the app is in front; onActivityStarted treats
     * a start as a return only when this is false.
     */
    private boolean inForeground = true;
    /**
     * Uses elapsedRealtime, so a change of the wall clock does not skew _duration.
     */
    private long foregroundTime;
    /**
     * Non-null only while a foreground period's app-end event is open; onBackground clears it so
     * that the next openAppEnd creates a fresh one.
     */
    private volatile SolarEngineEvent appEndEvent;

    /**
     * @param appExitTimeout whether this start began a new session; its app-start event is sent by
     *                       the SDK's start-up (StartupReporter), so it is not sent here again.
     */
    public AppExitTracker(boolean appExitTimeout) {
        Logger.debug("AppExitTracker", "register, new session = " + appExitTimeout);
        foregroundTime = SystemClock.elapsedRealtime();
        // Opens the first app-end event now, because the start of the already visible activity was
        // never seen.
        openAppEnd();
        ((Application) SolarEngineSdk.getInstance().getAppContext()).registerActivityLifecycleCallbacks(this);
    }

    private void openAppEnd() {
        // Keeps a second app-end event from being opened in the same foreground period.
        if (appEndEvent == null) {
            appEndEvent = EventFactory.createAppEndEvent();
            SolarEngineSdk.getInstance().dispatchEvent(appEndEvent);
        }
    }

    private void onForeground() {
        inForeground = true;
        foregroundTime = SystemClock.elapsedRealtime();
        SolarEngineSdk.getInstance().resumeAllTimers();
        // Checked before openAppEnd, so the app-start event is dispatched ahead of the new
        // period's app-end event.
        if (SolarEngineSdk.getInstance().isAppExitTimeout()) {
            SolarEngineSdk.getInstance().refreshSessionId();
            SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createAppStartEvent());
        }
        openAppEnd();
    }

    private void onBackground() {
        inForeground = false;
        // Wall-clock milliseconds, kept in prefs so the value outlives this process.
        SharedPreferenceManager.getInstance().putLong("app_exit_time", System.currentTimeMillis());
        if (appEndEvent != null) {
            // For example, a period from 10000 to 70000 ms of elapsed realtime gives a _duration
            // of 60000.
            appEndEvent.putEventProperty("_duration", SystemClock.elapsedRealtime() - foregroundTime);
            appEndEvent.setStatus(1);
            // The open event was already dispatched in openAppEnd, so this update carries its
            // final duration and status instead of dispatching it again.
            app.database.TrackManager sender = SolarEngineSdk.getInstance().getEventSender();
            if (sender != null) {
                sender.updateEvent(appEndEvent);
            }
            appEndEvent = null;
        }
        SolarEngineSdk.getInstance().pauseAllTimers();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        // Only the first start after going to the background counts as a return; later starts just
        // join the set.
        if (!inForeground) {
            onForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        // The usual order is that the next activity starts before the previous one stops, so
        // switching pages never empties the set. The activity in front at SDK start is not in the
        // set, yet its stop still reaches onBackground when no other started activity remains.
        if (startedActivities.isEmpty() && inForeground) {
            onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
