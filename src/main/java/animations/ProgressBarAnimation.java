/*
 * Sets a progress bar's progress on each animation frame, moving in a straight line between two
 * values.
 */
package animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar's progress from one value to another.
 */
public class ProgressBarAnimation extends Animation {

    private final ProgressBar progressBar;
    private final int from;
    private final int to;

    public ProgressBarAnimation(ProgressBar progressBar, int from, int to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // From 20 to 80 at time 0.5 this gives 20 + 60 * 0.5 = 50. The cast drops any fraction.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
