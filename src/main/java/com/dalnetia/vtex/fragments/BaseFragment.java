/*
 * Base for these fragments: onCreate requires the hosting activity to implement
 * BackHandlerInterface and keeps it along with the application's analytics client, and onStart
 * registers the fragment with that handler every time it starts. Subclasses must declare whether
 * they handle back presses; the remaining hooks default to no-ops or false.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.View;

import com.dalnetia.vtex.CustomApplication;

import app.analytics.AnalyticsListener;

public abstract class BaseFragment extends ActivityAwareFragment { //NOSONAR
    protected BackHandlerInterface backHandler;
    protected AnalyticsListener appComponent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failing in onCreate means onStart never calls registerFragment on a null handler.
        if (getActivity() instanceof BackHandlerInterface) {
            backHandler = (BackHandlerInterface) getActivity();
        } else {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        }

        appComponent = ((CustomApplication)getActivity().getApplication()).getClient();
    }

    @Override
    public void onStart() {
        super.onStart();
        backHandler.registerFragment(this);
    }

    public abstract boolean handlesBackPress();

    public boolean keepsBackStack() {
        return false;
    }

    public void resetState() {}

    public void onUserStateChanged() {}

    public void onFragmentHidden() {}

    public void onFragmentPaused() {}

    public interface BackHandlerInterface {
        void registerFragment(BaseFragment childFragment);
        void addScrollListener(View scrollListener);
        void onScrollDown();
    }
}
