/*
 * Base for objects that populate a view in bind; the constructor ignores its host.
 */
package app.api;

import android.view.View;

public abstract class ViewBinder {
    protected ViewBinder(ViewBinderHost host){}
    public abstract void bind(View view);

    public interface ViewBinderHost {

    }
}
