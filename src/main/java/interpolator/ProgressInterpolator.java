/*
 * Wraps a path-based interpolator so it can be used wherever a TimeInterpolator is needed. Every
 * call delegates to the single curve, which is built once per instance.
 */
package interpolator;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Fast-out-slow-in curve (cubic Bezier 0.4, 0, 0.2, 1).
 */
public class ProgressInterpolator implements TimeInterpolator {

    private final Interpolator curve = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
