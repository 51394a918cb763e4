/*
 * Shows the sign-in screen and turns a Google or Facebook login into a saved User; it also offers
 * the host's separate sign-in screen, registration and a continue-without-signing-in exit. Store
 * configuration switches each option. The smart-search flag builds the Google client in onCreate
 * and shows its button, the cart flag creates the Facebook callback manager that enables the
 * Facebook button, and the order-lock flag hides the exit and keeps the drawer locked. Both social
 * flows end the same way: profile fields and a token go into the User singleton and are saved. On
 * success the listener hears onSignedIn; on failure the user is logged out and a toast is shown.
 */
package com.dalnetia.vtex.fragments;

import app.analytics.AnalyticsListener;
import app.api.AppUtils;
import app.api.Log;
import app.store.StoreConfig;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.dalnetia.vtex.models.User;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;

import com.facebook.login.LoginResult;

import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;

public class SignInFragment extends BaseFragment
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built once in onCreate, and only when smart search is enabled; stays null otherwise, so
     * every Google path first checks the flag or null.
     */
    private GoogleApiClient apiClient;
    private SignInButton signInButton;
    private RelativeLayout googleSignInWrapper;
    private VideoView videoBackground;
    /**
     * Read from the arguments in onCreate; when true, showing the Google button also connects the
     * client or signs it out.
     */
    private boolean signOutRequested;
    /**
     * Non-null only when the cart is enabled; it gates the Facebook button setup and the
     * forwarding of activity results to the Facebook SDK.
     */
    private CallbackManager callbackManager = null;

    /**
     * The "signOutRequested" key must match the key read back in onCreate.
     */
    public static SignInFragment newInstance(boolean signOutRequested) {
        SignInFragment fragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("signOutRequested", signOutRequested);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any "continue" click or drawer unlock happens later in onDestroyView, so the app bar
        // stays hidden for the whole life of this view.
        listener.onFragmentStarted("SIGN_IN");
        listener.hideAppBar();
        // When orders are locked, the drawer is locked right away, the "continue" link is hidden,
        // and onDestroyView leaves the drawer and app bar to the host's sign-in handling.
        if (StoreConfig.getComponent().isOrderLocked()) {
            listener.lockDrawer();
        }

        // onCreate has already run by now, so signOutRequested, apiClient and callbackManager are
        // set before the views that depend on them are wired.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            signOutRequested = getArguments().getBoolean("signOutRequested", false);
        }

        if (StoreConfig.getComponent().isSmartSearch()) {
            initGoogleApiClient();
        }

        if(StoreConfig.getComponent().isCartEnabled())
            callbackManager = CallbackManager.Factory.create();
    }

    private void initViews() {
        signInButton = getView().findViewById(R.id.sign_in_button);
        googleSignInWrapper = getView().findViewById(R.id.googleSignInButtonWrapper);

        TextView continueWithoutSignIn = getView().findViewById(R.id.text_view_continue_without_sign_in);
        if (StoreConfig.getComponent().isOrderLocked()) {
            continueWithoutSignIn.setVisibility(View.GONE);
        } else {
            continueWithoutSignIn.setOnClickListener(this::onContinueWithoutSignIn);
        }

        TextView registerUser = getView().findViewById(R.id.text_view_register_user);
        // Registration is offered only when the store has a country code; otherwise its link is
        // removed from the layout.
        if (StoreConfig.getComponent().hasCountryCode()) {
            registerUser.setOnClickListener(this::onRegisterClicked);
        } else {
            registerUser.setVisibility(View.GONE);
        }

        // Google setup must come before Facebook setup, which reads the Google wrapper's height to
        // size its own button.
        setupVideoBackground();
        setupGoogleSignIn();
        bindVtexSignInButton();
        setupFacebookLogin();
    }

    /**
     * VTEX login button
     */
    private void bindVtexSignInButton() {
        getView().findViewById(R.id.vtexSignIn).setOnClickListener(this::onVtexSignInClicked);
    }

    private void onVtexSignInClicked(View vtexSignInButton) {
        listener.showVtexSignIn();
    }

    /**
     * Sets the video visible again and restarts it on each resume, so a view hidden by
     * onVideoError gets another try on the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoBackground != null) {
            videoBackground.setVisibility(View.VISIBLE);
            videoBackground.start();
        }
    }

    private void setupVideoBackground() {
        // A null or empty URL leaves videoBackground null, and onResume then does nothing.
        String videoUrl = StoreConfig.getComponent().getImageUrl();
        if (videoUrl == null || videoUrl.equals("")) {
            return;
        }
        videoBackground = getView().findViewById(R.id.main_layout_video_background);
        if (videoBackground != null) {
            videoBackground.setOnPreparedListener(this::onVideoPrepared);
            videoBackground.setOnErrorListener(this::onVideoError);
            videoBackground.setVideoURI(Uri.parse(videoUrl));
        }
    }

    /**
     * Dropping the Google connection on pause means a later sign-out request has to connect again
     * first.
     */
    @Override
    public void onPause() {
        super.onPause();
        disconnectGoogleClient();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlocks the drawer and restores the app bar only for stores without order lock; with
        // order lock both stay as onViewCreated left them.
        if (!StoreConfig.getComponent().isOrderLocked()) {
            listener.unlockDrawer();
            listener.showAppBar();
        }
        disconnectGoogleClient();
    }

    private void onContinueWithoutSignIn(View view) {
        // Leaving without signing in is treated as a back press on the host activity.
        getActivity().onBackPressed();
    }

    private void onRegisterClicked(View view) {
        listener.showRegistration();
    }

    private void onSignInButtonClicked(View view) {
        startGoogleSignIn();
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        // Loops the background video and removes the view's background once playback can start, so
        // the video is no longer covered.
        mediaPlayer.setLooping(true);
        videoBackground.setBackground(null);
    }

    /**
     * Returning true marks the error handled, so the player does not fall through to its
     * completion callback; the video view is simply hidden.
     */
    private boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        videoBackground.setVisibility(View.GONE);
        return true; // do not propagate the event
    }

    private static void onSignOutResult(Status status) {
        // The sign-out result is ignored
    }

    private void showToast(int toast) {
        Toast.makeText(getActivity().getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
    }

    private void initGoogleApiClient() {
        // Build a signed in GoogleAPiClient with email and profile scopes
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(getResources().getString(R.string.server_client_id))
                        .build();
        // The null check keeps a recreated onCreate from building a second client on the same
        // activity; the client is auto-managed by the activity, with this fragment as its failure
        // listener.
        if (apiClient == null) {
            Log.logMain("Creating google Api Client!");
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage((FragmentActivity) getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
        }
    }

    /**
     * Only a connected client is touched: it clears the default account, drops auto-management and
     * disconnects, so the next Google sign-in shows the account chooser again.
     */
    private void disconnectGoogleClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.clearDefaultAccountAndReconnect();
            apiClient.stopAutoManage((FragmentActivity) getActivity());
            apiClient.disconnect();
        }
    }

    private void setupGoogleSignIn() {

        if (!StoreConfig.getComponent().isSmartSearch()) {
            // If Google sign-in is not enabled, simply don't display the sign-in button
            googleSignInWrapper.setVisibility(View.GONE);
            return;
        }
        signInButton.setOnClickListener(this::onSignInButtonClicked);
        // Shows the icon-only button and tells the listener the Google button is visible.
        signInButton.setSize(SignInButton.SIZE_ICON_ONLY);
        listener.onSignInButtonShown();
        if (signOutRequested) {
            connectOrSignOutGoogle();
        }
    }

    /**
     * Needs two passes to sign out. When the client is not connected, this call only connects it;
     * the sign-out runs on a later call, such as the one after a successful sign-in.
     */
    private void connectOrSignOutGoogle() {
        if (apiClient == null) {
            return;
        }

        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            // Already connected -> just sign out
            Auth.GoogleSignInApi.signOut(apiClient)
                    .setResultCallback(SignInFragment::onSignOutResult);
        }
    }

    private void logMessage(String message) {
    }

    private void logErrorWithException(String message, Exception e) {
    }

    /**
     * This is the region that handles Google sign in
     */
    private void startGoogleSignIn() {
        // Request code 9001 is the one onActivityResult checks to route the result to
        // handleGoogleSignInResult.
        if(StoreConfig.getComponent().isSmartSearch()) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            startActivityForResult(signInIntent, 9001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
        // Every result, including the Google one, is also passed to the Facebook callback manager,
        // which uses it to finish the Facebook login started by the LoginButton.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On success it copies email, names and the ID token into the User, saves it, and then signs
     * out of or reconnects the client whether or not the save ran. The save is skipped when the
     * listener, account or activity is missing.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        logMessage("handleSignInResult:" + result.isSuccess() + " " + result.getStatus());
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (listener != null && account != null && getActivity() != null) {
                Log.logMain("Email:" + account.getEmail());
                Log.logMain("Given:" + account.getGivenName());
                Log.logMain("Family:" + account.getFamilyName());
                User.getInstance(getActivity())
                    .setEmail(account.getEmail())
                    .setName(account.getGivenName())
                    .setLastName(account.getFamilyName())
                    .setSignInToken(account.getIdToken())
                    .setSignInLoginType("google")
                    .save(getActivity(), this::onSaveUserResult);
            }
            connectOrSignOutGoogle();
        } else {
            String message = result.getStatus().getStatusMessage();
            // Status code 12501 is handled as a user cancel: it is only logged, with no error
            // toast.
            if (result.getStatus().getStatusCode() == 12501) {
                message = "Canceled by the user";
            } else {
                showErrorMessage(R.string.google_authentication_error);
            }
            logMessage("Google sign in not successful. Reason: " + (AppUtils.isBlank(message) ? "Unknown" : message));
        }
    }

    private void onGoogleLoginSuccess() {
        listener.onSignedIn(AnalyticsListener.LoginMethod.GOOGLE);
    }

    /**
     * Called with the save outcome; a failed save logs the user out again so no half-saved Google
     * session remains.
     */
    private void onSaveUserResult(Boolean result) {
        if (result) {
            runOnUiThreadSafely(this::onGoogleLoginSuccess);
        } else {
            User.logout(getActivity());
            showErrorMessage(R.string.google_authentication_error);
        }
    }

    /**
     * Posts the toast through runOnUiThreadSafely, so save callbacks may call it from any thread.
     */
    private void showErrorMessage(int message) {
        runOnUiThreadSafely(() -> showToast(message));
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopAutoManage also runs when the client is not connected, which disconnectGoogleClient
        // skips, so the activity stops managing this client either way.
        disconnectGoogleClient();
        if (apiClient != null && getActivity() != null) {
            apiClient.stopAutoManage((FragmentActivity) getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the framework's child fragment manager through reflection
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException exception) {
            throw new RuntimeException(exception);
        }
        // Clearing the listener makes later null checks, such as the one in
        // handleGoogleSignInResult, skip their listener calls.
        listener = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Raised by the auto-managed client; the Google button wrapper is hidden so no sign-in can
        // start without a connection.
        if (googleSignInWrapper != null) {
            googleSignInWrapper.setVisibility(View.GONE);
        }
        Log.logMain("onConnectionFailed:" + connectionResult);
    }

    private void setupFacebookLogin() {
        // Without a callback manager the Facebook button is left as the layout defines it.
        if(callbackManager == null) return;

        LoginButton loginButton = getView().findViewById(R.id.facebook_login_button);
        loginButton.setVisibility(View.VISIBLE);
        // Copies the Google wrapper's height at the moment setup runs, so the two buttons line up.
        loginButton.setHeight(googleSignInWrapper.getHeight());
        // Load the default Facebook icon and resize it
        Drawable defaultIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.com_facebook_button_icon, null);

        if (defaultIcon != null) {
            // Resize the icon to scale factor
            int newWidth = (int) (defaultIcon.getIntrinsicWidth() * 1.25f);
            int newHeight = (int) (defaultIcon.getIntrinsicHeight() * 1.25f);
            defaultIcon.setBounds(0, 0, newWidth, newHeight); // Set the icon's bounds to resize it

            // Apply the resized icon
            loginButton.setCompoundDrawables(defaultIcon, null, null, null);
        }

        // Override the button padding with the app's dimensions
        loginButton.setPadding(
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_start),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_end),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        );

        // Asks only for the email permission; name fields come from the Graph request below.
        loginButton.setPermissions("email");
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();

                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        (jsonObject, response) -> onFacebookGraphResponse(accessToken, jsonObject, response)
                );
                Bundle graphParams = new Bundle();
                graphParams.putString("fields", "email, first_name, last_name");
                request.setParameters(graphParams);
                request.executeAsync();
            }

            // A null jsonObject is the only case reported as an error. With no activity, nothing
            // is saved and no error is shown. org.json optString returns an empty string for any
            // missing field.
            private void onFacebookGraphResponse(AccessToken accessToken, JSONObject jsonObject, GraphResponse response) {
                String errorMessage = null;
                if (jsonObject == null) {
                    errorMessage = "Couldn't retrieve email from Facebook user";
                } else {
                    if (getActivity() != null) {
                        User.getInstance(getActivity())
                                .setEmail(jsonObject.optString("email"))
                                .setName(jsonObject.optString("first_name"))
                                .setLastName(jsonObject.optString("last_name"))
                                .setSignInToken(accessToken.getToken())
                                .setSignInLoginType("facebook")
                                .save(getActivity(), this::onFacebookSaveResult);
                    }
                }
                if (errorMessage != null) {
                    showErrorMessage(R.string.facebook_authentication_error);
                    logMessage(errorMessage);
                }
                // Runs after every Graph reply, success or not, so the Facebook SDK drops its
                // session; the token has already been copied into the User when one was saved.
                LoginManager.getInstance().logOut();
            }

            // Same rule as the Google flow: success notifies the listener on the UI thread, and
            // failure logs the user out and shows the Facebook error toast.
            private void onFacebookSaveResult(Boolean result) {
                logMessage("Facebook authentication result: " + (result ? "SUCCESS" : "FAILURE"));
                if (result) {
                    runOnUiThreadSafely(this::onFacebookLoginSuccess);
                } else {
                    User.logout(getActivity());
                    showErrorMessage(R.string.facebook_authentication_error);
                }
            }

            private void onFacebookLoginSuccess() {
                listener.onSignedIn(AnalyticsListener.LoginMethod.FACEBOOK);
            }

            @Override
            public void onCancel() {
                // A cancel shows no toast, matching the Google cancel case.
                logMessage("Facebook authentication canceled by the user");
            }

            @Override
            public void onError(FacebookException exception) {
                logErrorWithException("An error occurred when logging in with Facebook", exception);
                showErrorMessage(R.string.facebook_authentication_error);
            }
        });
    }
}
