/*
 * Slides a view down out of place or up into place over a duration in milliseconds, then sets its
 * visibility.
 */
package app.api;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {
   public static void hideWithSlideDown(View view, int duration) {
      // Moves the view by its own height, so a view not yet laid out has height 0 and does not
      // move.
      TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, view.getHeight());
      animation.setDuration(duration);
      animation.setFillAfter(true);
      view.startAnimation(animation);
      // 8 is View.GONE; setFillAfter keeps the final translated position after the animation ends.
      view.setVisibility(8);
   }

   public static void hideWithSlideDownOffset(View view, int duration, int offset) {
      TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, view.getHeight() + offset);
      animation.setDuration(duration);
      animation.setFillAfter(true);
      view.startAnimation(animation);
      view.setVisibility(8);
   }

   public static void showWithSlideUp(View view, int duration) {
      TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, view.getHeight(), 0.0F);
      animation.setDuration(duration);
      animation.setFillAfter(true);
      view.startAnimation(animation);
      view.setVisibility(0);
   }
}
