/*
 * Animates a side container, anchored left or right by gravity, through a predictive back gesture.
 * While the swipe moves, updateScale stretches or squeezes the view on X from its anchored edge,
 * shrinks it on Y, and counter-scales each direct child so the child keeps equal X and Y scale. On
 * commit, startTranslation slides the view off its side and then resets translation and scale;
 * resetScale animates view and children back to scale 1. Pixel distances from Material resources
 * become scale fractions by dividing by the current size.
 */
package app.backanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.BackEventCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;

import interpolator.ProgressInterpolator;
import animation.AnimationUtils;

public class SideContainerBackAnimator extends BaseBackAnimator {

    // 缩小距离
    private final float shrinkDistanceX;
    // 增长距离
    private final float growDistanceX;
    // 垂直方向距离
    private final float distanceY;

    /**
     * Reads the three Material distances once, in pixels; updateScale divides them by the current
     * view size on every call.
     */
    public SideContainerBackAnimator(View view) {
        super(view);
        Resources resources = view.getResources();
        shrinkDistanceX =
                resources.getDimension(
                        R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        growDistanceX =
                resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        distanceY =
                resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    /**
     * Resolves relative START/END gravity to LEFT or RIGHT using the view's layout direction, then
     * requires every bit of flag: Gravity.LEFT needs both of its bits, so RIGHT or
     * CENTER_HORIZONTAL test false.
     */
    private boolean hasGravityFlag(int gravity, int flag) {
        return (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(view)) & flag)
                == flag;
    }

    /**
     * The flag picks the left or right margin, and callers pass the gravity side; returns 0 when
     * the layout params carry no margins.
     */
    private int getMarginForSide(boolean isLeftEdge) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            return isLeftEdge ? marginParams.leftMargin : marginParams.rightMargin;
        }
        return 0;
    }

    /**
     * Animates the view and each direct child back to scale 1 over the base duration. Repeated
     * playTogether calls add to the same set, so all these animators start at once.
     */
    public void resetScale() {
        // 1. 空值检查
        if (super.getView() == null) {
            return;
        }

        // 2. 并行创建 AnimatorSet
        AnimatorSet resetAnimSet = new AnimatorSet();

        // 3. 主 View X 轴复位动画（使用 View.SCALE_X 枚举）
        resetAnimSet.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f)
        );
        // 4. 主 View Y 轴复位动画（使用 View.SCALE_Y 枚举）
        resetAnimSet.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f)
        );

        // 5. 子 View X/Y 轴复位
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                resetAnimSet.playTogether(
                        ObjectAnimator.ofFloat(child, View.SCALE_X, 1.0f),
                        ObjectAnimator.ofFloat(child, View.SCALE_Y, 1.0f)
                );
            }
        }

        // 6. 动画参数配置
        resetAnimSet.setDuration(duration); // 使用类中定义的 duration

        // 7. 启动动画
        resetAnimSet.start();
    }

    /**
     * Slides the view off its own side: the target translationX is the scaled width plus the outer
     * margin, negative for left gravity. Example: width 300, scaleX 0.9 and margin 16 give -286
     * for left gravity and 286 otherwise. The duration comes from the gesture progress, between
     * minDuration and maxDuration.
     */
    public void startTranslation(BackEventCompat backEvent, int gravity, Animator.AnimatorListener animListener, ValueAnimator.AnimatorUpdateListener animUpdateListener) {

        boolean isLeftEdge = backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;
        boolean isLeftGravity = hasGravityFlag(gravity, Gravity.LEFT);
        float gravityToWindowEdgeDistance = isLeftGravity ? -1.0f * view.getWidth() * view.getScaleX() - getMarginForSide(isLeftGravity) : view.getWidth() * view.getScaleX() + getMarginForSide(isLeftGravity);

        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(
                view,
                View.TRANSLATION_X,
                gravityToWindowEdgeDistance
        );

        if (animUpdateListener != null) {
            translationXAnimator.addUpdateListener(animUpdateListener);
        }

        translationXAnimator.setInterpolator(new ProgressInterpolator());
        translationXAnimator.setDuration(AnimationUtils.computeDuration(
                minDuration, maxDuration, backEvent.getProgress()));

        // Added before animListener, so by the time the caller hears of the end, the view is
        // already back at translation 0 and progress-0 scale.
        translationXAnimator.addListener(
                new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // views 复位
                        view.setTranslationX(0);
                        updateScale(0, isLeftEdge, gravity);
                    }
                });
        if (animListener != null) {
            translationXAnimator.addListener(animListener);
        }
        translationXAnimator.start();
    }

    /**
     * Only forwards to the base onBackStarted.
     */
    public void startBackProgress(BackEventCompat backEvent) {
        super.onBackStarted(backEvent);
    }

    /**
     * Sets the scale for one progress value. The parent pivots on its anchored edge; scaleX grows
     * when the swipe edge matches the gravity side and shrinks otherwise, while scaleY always
     * shrinks.
     */
    public void updateScale(float progress, boolean isLeftEdge, int gravity) {

        float progressWithInterpolator = interpolate(progress);
        boolean isLeftGravity = hasGravityFlag(gravity, Gravity.LEFT);
        boolean edgeSameAsGravity = isLeftEdge == isLeftGravity;

        int width = view.getWidth();
        int height = view.getHeight();

        // Also leaves any earlier scale untouched while the view has no measured size.
        if (width <= 0 || height <= 0) return;  // 避免除零

        // 比例计算
        float maxScaleXDiffByDragX = shrinkDistanceX / width;
        float maxScaleXDiffByGrow =  growDistanceX/width;
        float maxScaleYDiffByDragY = distanceY / height;

        // 枢轴点设置
        view.setPivotX(isLeftGravity ? 0 : width);

        float dX;
        // X 轴缩放：滑动边与 gravity 同侧时放大，否则缩小
        dX = AnimationUtils.lerp(0, edgeSameAsGravity ? maxScaleXDiffByGrow : -maxScaleXDiffByDragX, progressWithInterpolator);

        // Example: width 400, shrinkDistanceX 24 and an opposite-side swipe at interpolated
        // progress 0.5 give dX -0.03 and scaleX 0.97; height 800 with distanceY 16 gives scaleY
        // 0.99.
        float scaleX = 1 + dX;
        view.setScaleX(scaleX);

        // Y 轴缩放
        float scaleY = 1 - AnimationUtils.lerp(0, maxScaleYDiffByDragY, progressWithInterpolator);
        view.setScaleY(scaleY);

        // 子 View 处理（自适应位置+反向补偿）
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                // Y 枢轴设在父 View 顶部
                child.setPivotY(-child.getTop());

                // Left gravity puts the child's X pivot on the parent's right edge (width minus
                // the child's left), and right gravity puts it on the parent's left edge, both in
                // child coordinates.
                child.setPivotX(isLeftGravity ? width - child.getRight() + child.getWidth() : -child.getLeft());

                float childScaleX = edgeSameAsGravity ? 1 - dX : 1.0f;
                // 防除零：scaleY 不能为 0
                float childScaleY = scaleY != 0 ? scaleX / scaleY * childScaleX : 1.0f;

                // childScaleY makes the child's combined X and Y scale equal. With the numbers
                // above, childScaleX is 1 and childScaleY is 0.97/0.99 ≈ 0.98, so both axes end
                // near 0.97; on a same-side swipe, childScaleX 1 - dX cancels most of the parent's
                // stretch.
                child.setScaleX(childScaleX);
                child.setScaleY(childScaleY);
            }
        }
    }

    /**
     * Does nothing when the base class yields no progress info for the event; otherwise it scales
     * with the raw progress, which updateScale interpolates itself.
     */
    public void onBackProgress(BackEventCompat backEvent, int gravity) {
        if (super.getBackProgressInfo(backEvent) == null) {
            return;
        }
        boolean isLeftEdge = backEvent.getSwipeEdge() == BackEventCompat.EDGE_LEFT;
        updateScale(backEvent.getProgress(), isLeftEdge, gravity);
    }
}
