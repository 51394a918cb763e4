/*
 * A ViewBinder whose bind does nothing; only the host reaches the superclass.
 */
package app.api;

import android.view.View;

public class ViewClickListener extends ViewBinder {
   public ViewClickListener(ViewBinder.ViewBinderHost host) {
      super(host);
   }

   @Override
   public void bind(View view) {
   }
}
