/*
 * Linear interpolation helpers for animation timing.
 */
package animation;

public final class AnimationUtils {

    private AnimationUtils() { }

    public static float lerp(float start, float end, float fraction) {
        // For example, lerp(0, 10, 0.25) is 2.5; a fraction outside 0..1 extrapolates past the
        // ends.
        return start + fraction * (end - start);
    }

    /**
     * Goes from maxDuration at progress 0 down to minDuration at progress 1, so the further the
     * swipe went, the shorter the rest of the animation.
     */
    public static long computeDuration(int minDuration, int maxDuration, float progress) {
        // With min 150, max 300 and progress 0.5 the lerp gives 225; the cast truncates any
        // fraction.
        return (long) lerp(maxDuration, minDuration, progress);
    }
}
