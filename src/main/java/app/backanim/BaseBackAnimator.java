/*
 * Base class for back-gesture animators. It keeps the target view, the reset and slide-out
 * durations that subclasses can change, and the last back event, and it reshapes the raw gesture
 * progress through a fixed curve.
 */
package app.backanim;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.activity.BackEventCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Holds the animated view, the animation durations and the back event in progress.
 */
public abstract class BaseBackAnimator {

    /**
     * The control points (0,0) and (0,1) make the curve rise steeply and then flatten, so early
     * progress moves the view the most.
     */
    private final Interpolator progressInterpolator = PathInterpolatorCompat.create(0f, 0f, 0f, 1f);

    protected final View view;
    // Reset duration, ms.
    protected int duration = 100;
    // Slide-out duration range, ms.
    protected int minDuration = 150;
    protected int maxDuration = 300;

    private BackEventCompat backEvent;

    public BaseBackAnimator(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    protected void onBackStarted(BackEventCompat backEvent) {
        this.backEvent = backEvent;
    }

    /**
     * Returns the event stored so far, null when no back is in progress, and stores the new one.
     */
    protected BackEventCompat getBackProgressInfo(BackEventCompat backEvent) {
        // For example, the first progress call after onBackStarted returns the start event and
        // keeps the new one for the next call.
        BackEventCompat lastBackEvent = this.backEvent;
        this.backEvent = backEvent;
        return lastBackEvent;
    }

    public float interpolate(float progress) {
        return progressInterpolator.getInterpolation(progress);
    }
}
