/*
 * Checks SideContainerBackAnimator on a 300 by 600 container with a 16 px left margin and one
 * child of the same size. Scale follows back progress once started: a swipe from the gravity edge
 * grows it, one from the other edge shrinks it, and the child is counter-scaled. Finishing slides
 * the container off past its margin and then resets it. Cancelling animates the scale back to 1.
 * Expected values come from the material side-container dimensions.
 */
package app.backanim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.BackEventCompat;

import com.google.android.material.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideContainerBackAnimatorTest {

    private FrameLayout container;
    private View child;
    private SideContainerBackAnimator animator;

    @Before
    public void setUp() {
        container = new FrameLayout(RuntimeEnvironment.getApplication());
        // Margin layout params give the animator a left margin to add to the slide-out distance.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(300, 600);
        params.leftMargin = 16;
        container.setLayoutParams(params);
        child = new View(container.getContext());
        container.addView(child, new FrameLayout.LayoutParams(300, 600));
        // Measuring and laying out fixes the 300 by 600 size the scale factors are divided by.
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 300, 600);
        animator = new SideContainerBackAnimator(container);
    }

    /**
     * Touch position is zero; only progress and swipe edge matter to the animator.
     */
    private static BackEventCompat event(float progress, int edge) {
        return new BackEventCompat(0f, 0f, progress, edge);
    }

    @Test
    public void scalesWithBackProgressFromEitherEdge() {
        Resources res = container.getResources();
        float grow = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        float shrink = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        float distanceY = res.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);

        // No back in progress yet: the event is only stored.
        animator.onBackProgress(event(1f, BackEventCompat.EDGE_LEFT), Gravity.LEFT);
        assertEquals(1f, container.getScaleX(), 0f);

        animator.startBackProgress(event(0f, BackEventCompat.EDGE_LEFT));
        animator.onBackProgress(event(1f, BackEventCompat.EDGE_LEFT), Gravity.LEFT);
        // At progress 1 from the gravity edge, width 300 grows by grow px, so scaleX is (300 +
        // grow) / 300.
        assertEquals(1 + grow / 300, container.getScaleX(), 1e-4f);
        // Height shrinks by distanceY over 600, pinned at the gravity side with pivot x 0.
        assertEquals(1 - distanceY / 600, container.getScaleY(), 1e-4f);
        assertEquals(0f, container.getPivotX(), 0f);
        // The child's scaleX is the inverse offset 1 - grow / 300.
        assertEquals(1 - grow / 300, child.getScaleX(), 1e-4f);

        animator.onBackProgress(event(1f, BackEventCompat.EDGE_RIGHT), Gravity.LEFT);
        // From the far edge the container shrinks by shrink px instead.
        assertEquals(1 - shrink / 300, container.getScaleX(), 1e-4f);
        // When shrinking, the child is not counter-scaled in x; instead its scaleY is scaleX over
        // scaleY, the ratio asserted next.
        assertEquals(1f, child.getScaleX(), 0f);
        assertEquals(container.getScaleX() / container.getScaleY(), child.getScaleY(), 1e-4f);
    }

    @Test
    public void finishSlidesTheViewOutThenPutsItBack() {
        BackEventCompat back = event(0.5f, BackEventCompat.EDGE_LEFT);
        animator.startBackProgress(event(0f, BackEventCompat.EDGE_LEFT));
        animator.onBackProgress(back, Gravity.LEFT);
        // Scale is captured before the slide, because the slide distance depends on it and the end
        // of the animation resets it.
        float scaleX = container.getScaleX();
        float[] lastTranslation = new float[1];
        boolean[] ended = new boolean[1];

        animator.startTranslation(back, Gravity.LEFT, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        }, animation -> lastTranslation[0] = (float) animation.getAnimatedValue());
        // Idling the main looper for a second runs the translation animation to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(ended[0]);
        // The last value is minus the scaled width plus the left margin; with scaleX at 1 that is
        // -316.
        assertEquals(-(300 * scaleX + 16), lastTranslation[0], 1e-3f);
        // After the end, translation and both scales are back to their resting values.
        assertEquals(0f, container.getTranslationX(), 0f);
        assertEquals(1f, container.getScaleX(), 0f);
        assertEquals(1f, container.getScaleY(), 0f);
    }

    @Test
    public void cancelScalesTheViewBack() {
        animator.startBackProgress(event(0f, BackEventCompat.EDGE_RIGHT));
        animator.onBackProgress(event(1f, BackEventCompat.EDGE_RIGHT), Gravity.LEFT);

        // Cancelling animates back, so the scale only reaches 1 after the looper is idled.
        animator.resetScale();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1f, container.getScaleX(), 0f);
        assertEquals(1f, container.getScaleY(), 0f);
        assertEquals(1f, child.getScaleY(), 0f);
    }
}
