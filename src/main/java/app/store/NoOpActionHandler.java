/*
 * ActionHandler whose onFragmentShown ignores its arguments and does nothing.
 */
package app.store;

import android.app.Activity;

import com.dalnetia.vtex.views.BannerClickListener;

class NoOpActionHandler extends ActionHandler {

    @Override
    public void onFragmentShown(String action, Activity container, BannerClickListener listener) {
        
    }

}
