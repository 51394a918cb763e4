/*
 * Abstract, serializable base whose subclasses implement onFragmentShown with an action string, an
 * activity and a banner click listener.
 */
package app.store;

import android.app.Activity;

import com.dalnetia.vtex.views.BannerClickListener;

import java.io.Serializable;

public abstract class ActionHandler implements Serializable {

    protected ActionHandler() {
    }

    public abstract void onFragmentShown(String action, Activity container, BannerClickListener listener);

}
