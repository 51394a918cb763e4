/*
 * Shows a blocking screen built from an availability status passed in as JSON through the fragment
 * arguments. The root view shows the status image, opens the status link when tapped, and takes
 * the status background colour when one is set. On view creation it reports itself started, locks
 * the drawer and hides the app bar; a missing status reports the app as unblocked at once. Between
 * onResume and onPause a Timer polls the availability service every five minutes, and a
 * not-blocked response stops polling and reports unblocking on the UI thread.
 */
package com.dalnetia.vtex.fragments;

import app.api.AppUtils;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnetia.vtex.models.AppAvailabilityStatus;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import app.api.IntentUtils;
import app.contracts.ResponseCallback;
import app.service.AppAvailabilityService;

public class AppBlockedFragment extends BaseFragment {
    private AppAvailabilityStatus appAvailabilityStatus;
    private Timer timer;

    /**
     * The status is stored as a Gson JSON string under "status", the same key onViewCreated reads
     * back.
     */
    public static AppBlockedFragment newInstance(AppAvailabilityStatus appAvailabilityStatus) {
        AppBlockedFragment fragment = new AppBlockedFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        args.putString("status", gson.toJson(appAvailabilityStatus));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_blocked, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listener.onFragmentStarted("APP_BLOCKED");
        listener.lockDrawer();
        listener.hideAppBar();

        Bundle bundle = getArguments();
        Gson gson = new Gson();
        // A null result takes the else branch, which reports the app as unblocked instead of
        // leaving an empty screen.
        appAvailabilityStatus = gson.fromJson(bundle.getString("status"), AppAvailabilityStatus.class);
        if( appAvailabilityStatus !=null  )
        {
            // The cast requires the root of fragment_app_blocked to be an ImageView.
            Picasso.with(getActivity()).load(appAvailabilityStatus.getImageUrl()).into((ImageView)view);
            view.setOnClickListener(this::onImageClick);

            // Color.parseColor throws on strings it cannot parse, so only non-blank colours reach
            // it; a blank one keeps the layout's background.
            if( !AppUtils.isBlank(appAvailabilityStatus.getBackgroundColor()) )
            {
                view.setBackgroundColor(Color.parseColor(appAvailabilityStatus.getBackgroundColor()));
            }

        }else
        {
            listener.onAppUnblocked();
        }
    }

    private void onImageClick(View view) {
        IntentUtils.openUrl(getActivity(), appAvailabilityStatus.getImageLink());
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onPause() {
        // onResume makes a new Timer each time, so cancelling here is what stops an extra poller
        // from piling up on every resume; purge drops the cancelled task from the queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks the availability every five minutes
        timer = new Timer();
        // The first check runs 300000 ms (five minutes) after resume and repeats at that period,
        // on the Timer's own thread rather than the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkAvailability();
            }
        }, 300000L, 300000L);
    }

    private void checkAvailability() {
        AppAvailabilityService service =
                AppAvailabilityService.getInstance(getActivity());
        // Only a not-blocked response acts; errors and unauthorized responses are ignored, so
        // polling simply tries again next period.
        service.fetchDefaultStatus(new ResponseCallback<AppAvailabilityStatus>() {
            @Override
            public void onResponse(AppAvailabilityStatus response) {
                if (!response.isBlocked()) {
                    // Polling stops before the listener is told, and that call is posted through
                    // runOnUiThreadSafely because this callback arrives off the UI thread.
                    timer.cancel();
                    timer.purge();
                    runOnUiThreadSafely(this::showCountState);
                }
            }

            @Override
            public void onError(String error) {}

            @Override
            public void onUnauthorized() {}

            private void showCountState() {
                listener.onAppUnblocked();
            }
        });
    }
}
