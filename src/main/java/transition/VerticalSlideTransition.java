/*
 * Vertical slide: each animation moves a view along Y by the given view's height.
 */
package transition;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class VerticalSlideTransition extends SlideTransition {

    @Override
    public Animation createHideAnimation(View current) {
        // Y runs from 0 to the height, e.g. 0 to 400 px for a 400 px view.
        return new TranslateAnimation(0, 0, 0, current.getHeight());
    }

    @Override
    public Animation createShowAnimation(View current) {
        return new TranslateAnimation(0, 0, current.getHeight(), 0);
    }

}
