/*
 * Sets a view's layout height on each animation frame, easing from targetHeight + delta to
 * targetHeight.
 */
package animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height to targetHeight, starting from targetHeight + delta.
 */
public class HeightAnimation extends Animation {

    private final View view;
    private final int delta;
    private final int targetHeight;

    public HeightAnimation(View view, int delta, int targetHeight) {
        this.view = view;
        this.delta = delta;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With delta 100 and targetHeight 200, the height is 300 at time 0, 250 at 0.5 and 200 at
        // 1. A negative delta makes the view grow instead.
        view.getLayoutParams().height = targetHeight + (int) (delta * (1 - interpolatedTime));
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
