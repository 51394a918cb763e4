/*
 * Base for slide transitions: show and hide each get an animation from a subclass, give it a fixed
 * 300 ms duration and start it on a view.
 */
package transition;

import android.view.View;
import android.view.animation.Animation;

public abstract class SlideTransition implements ViewTransition {

    @Override
    public void show(View previous, View newTop) {
        Animation showAnim = this.createShowAnimation(newTop);

        // A subclass may return null, and then no animation plays.
        if (showAnim != null) {
            showAnim.setDuration(300);
            if (newTop != null) {
                newTop.startAnimation(showAnim);
            }
        }
    }

    @Override
    public void hide(View previous, View newTop, Animation.AnimationListener hideListener) {
        Animation hideAnim = this.createHideAnimation(newTop);

        if (hideAnim != null) {
            hideAnim.setDuration(300);
            // The caller's listener is attached, so it receives the hide animation's callbacks.
            hideAnim.setAnimationListener(hideListener);
            previous.startAnimation(hideAnim);
        }
    }

    /**
     * Subclasses build the animations; these are package-private, so an override must live in this
     * package.
     */
    abstract Animation createHideAnimation(View current);

    abstract Animation createShowAnimation(View current);

}
