/*
 * Contract for animating a view in, and out with a listener.
 */
package transition;

import android.view.View;
import android.view.animation.Animation;

public interface ViewTransition {

    public void show(View previous, View current);

    public void hide(View previous, View current,
            Animation.AnimationListener listener);

}
