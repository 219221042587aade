/*
 * Drives automatic tracking from activity lifecycle events: page views on resume and view tracking
 * on layout changes. When an activity without the AutoTrack annotation starts while auto-tracking
 * and click tracking are on, a ViewLayoutListener is made for it. Resume attaches that listener to
 * the root view's layout observer and stop removes it. Each resume also queues a page-view check
 * on a single background thread, which sends a view-screen event through the SDK when page
 * tracking is on and the activity is neither ignored nor annotated.
 */
package analytics;

import autotrack.AutoTrack;
import analytics.autotrack.AutoTrackManager;

import analytics.model.PageInfo;

import analytics.ui.ViewUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analytics.util.Logger;
import analytics.util.NullUtils;

public class AutoTrackLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Listener of the most recently started activity that qualified; replaced on each such start.
     */
    public ViewLayoutListener layoutListener;
    private final ExecutorService pageExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug("AutoTrackManager", "onActivityStarted: name = " + activity.getClass().getSimpleName());
        if (!AutoTrackManager.getInstance().isAutoTrackEnabled()) return;
        if (!AutoTrackManager.getInstance().isAutoTrackAppClick()) return;
        AutoTrack autoTrack = activity.getClass().getAnnotation(AutoTrack.class);
        if (NullUtils.isNull(autoTrack)) {
            layoutListener = new ViewLayoutListener(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug("AutoTrackManager", "onActivityResumed: name = " + activity.getClass().getSimpleName());
        // attachListener looks up the root view again before registering.
        if (NullUtils.isNotNull(layoutListener)) {
            layoutListener.attachListener();
        }
        // Page tracking runs on a thread of its own, one page after another, so it does not hold up
        // the resume.
        pageExecutor.execute(() -> {
            trackActivity(activity);
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityPostResumed(Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPostResumed(activity);
        Logger.debug("AutoTrackManager", "onActivityPostResumed: name = " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPostStarted(Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPostStarted(activity);
        Logger.debug("AutoTrackManager", "onActivityPostStarted: name = " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug("AutoTrackManager", "onActivityStopped: name = " + activity.getClass().getSimpleName());
        // The listener is the stopped activity's only when no other activity started after it.
        if (NullUtils.isNotNull(layoutListener) && layoutListener.activity == activity) {
            layoutListener.detachListener();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("AutoTrackManager", "onActivityDestroyed: name = " + activity.getClass().getSimpleName());
    }


    private void trackActivity(Activity activity) {
        autoTrackActivity(activity);
    }


    /**
     * Runs on the executor thread; the annotation opts an activity out of automatic page tracking
     * as well as click tracking.
     */
    private void autoTrackActivity(Activity activity) {
        if (NullUtils.isNull(activity)) return;
        if (!AutoTrackManager.getInstance().isAutoTrackEnabled()) return;
        if (!AutoTrackManager.getInstance().isPageTrackEnabled()) return;
        if (AutoTrackManager.getInstance().isIgnoredActivity(activity)) return;
        AutoTrack annotation = activity.getClass().getAnnotation(AutoTrack.class);
        if (!NullUtils.isNull(annotation)) {
            return;
        }
        PageInfo pageInfo = new PageInfo();
        pageInfo.setActivity(activity);
        SolarEngineEvent event = EventFactory.createViewScreenEvent(pageInfo, true);
        SolarEngineSdk.getInstance().dispatchEvent(event);
    }


    /**
     * Layout listener bound to one activity: on every layout pass of its root view, it hands the
     * activity and root to ViewUtils.trackViews.
     */
    public static class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final Activity activity;
        public ViewGroup rootView;

        public ViewLayoutListener(Activity activity) {
            this.activity = activity;
            if (NullUtils.isNotNull(activity)) {
                rootView = ViewUtils.getRootView(activity, true);
            }
        }

        public void attachListener() {
            if (NullUtils.isNotNull(activity)) {
                rootView = ViewUtils.getRootView(activity, true);
            }
            if (NullUtils.isNotNull(rootView)) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        public void detachListener() {
            if (NullUtils.isNotNull(rootView)) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Both checks stop a listener made for a null activity, or one with no root view, from
            // tracking.
            if (NullUtils.isNotNull(rootView) && NullUtils.isNotNull(activity)) {
                ViewUtils.trackViews(activity, rootView);
            }
        }
    }

}
