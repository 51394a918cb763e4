/*
 * Builds a row of social and store links from R.layout.social_icons and routes every click through
 * this view's onClick, which dispatches on the clicked view's id. The constructor finds the views,
 * attaches listeners, then sets each icon's visibility from whether the value it would open is
 * blank. Facebook and Instagram clicks build an Intent and start it from this view's context, the
 * regret icon navigates through the NavigationListener, and the remaining icons open a URL through
 * IntentUtils.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnetia.vtex.fragments.UrlWebFragment;
import com.dalnetia.vtex.models.Store;
import com.mercaldas.android.vtex.R;

import app.api.AppUtils;
import app.api.IntentUtils;
import app.contracts.NavigationListener;
import app.store.StoreConfig;

public class SocialIconsLayout extends LinearLayout implements View.OnClickListener {

    private View facebookView;
    private View twitterView;
    private View youtubeView;
    private View linkedinView;
    private View emailView;
    private View instagramView;
    private View regretView;

    /**
     * Optional; the regret click does nothing until setNavigationViewListener supplies one.
     */
    private NavigationListener navigationListener;

    public SocialIconsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialIconsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.social_icons, this);

        // findViews must run before setListeners, which dereferences every field it fills.
        findViews();
        setListeners();

        updateVisibility();
    }

    private void findViews() {
        this.facebookView = findViewById(R.id.facebook);
        this.twitterView = findViewById(R.id.twitter);
        this.youtubeView = findViewById(R.id.youtube);
        this.linkedinView = findViewById(R.id.linkedin);
        // The email view id is taken from the Firebase library's R class, and onClick matches
        // against the same id.
        this.emailView = findViewById(com.google.firebase.icing.R.id.email);
        this.instagramView = findViewById(R.id.instagram);
        this.regretView = findViewById(R.id.regret);
    }

    private void setListeners() {
        facebookView.setOnClickListener(this);
        twitterView.setOnClickListener(this);
        youtubeView.setOnClickListener(this);
        linkedinView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        instagramView.setOnClickListener(this);
        regretView.setOnClickListener(this);
    }

    private void updateVisibility() {
        // Returns early in layout-editor previews so no stored Store or StoreConfig is read there;
        // the icons keep the visibility given in the layout.
        if(isInEditMode()) {
            return;
        }

        // Each icon is hidden when the value it would open is blank; Facebook's value comes from
        // getFacebookUrl, which falls back to a fixed address.
        this.facebookView.setVisibility(AppUtils.isBlank(getFacebookUrl()) ? View.GONE : View.VISIBLE);
        this.twitterView.setVisibility(AppUtils.isBlank("") ? View.GONE : View.VISIBLE);
        this.youtubeView.setVisibility(AppUtils.isBlank("") ? View.GONE : View.VISIBLE);
        this.linkedinView.setVisibility(AppUtils.isBlank("") ? View.GONE : View.VISIBLE);
        this.emailView.setVisibility(AppUtils.isBlank("") ? View.GONE : View.VISIBLE);
        this.instagramView.setVisibility(AppUtils.isBlank("https://www.instagram.com/example_store/") ? View.GONE : View.VISIBLE);
        // The regret icon depends on the configured zip code rather than a URL, and leads to
        // in-app navigation instead of an external link.
        this.regretView.setVisibility(AppUtils.isBlank(StoreConfig.getComponent().getZipCode()) ? View.GONE : View.VISIBLE);
    }

    private String getFacebookUrl() {
        // Reads the saved Store on every call, so a URL stored after construction is used on the
        // next click, although the icon's visibility was fixed at construction.
        Store store = Store.restore(getContext());
        return store != null && !AppUtils.isBlank(store.getFacebookUrl()) ?
                store.getFacebookUrl() : "https://www.facebook.com/examplestore/";
    }

    @Override
    public void onClick(View view) {
        // Each icon needs a distinct id in social_icons; an id matching no case does nothing.
        switch (view.getId()) {
            case R.id.facebook:
                Intent fbIntent = IntentUtils.buildFacebookIntent(getContext().getPackageManager(), getFacebookUrl());
                getContext().startActivity(fbIntent);
                break;
            case R.id.twitter:
                IntentUtils.openUrl(getContext(), "");
                break;
            case R.id.youtube:
                IntentUtils.openUrl(getContext(), "");
                break;
            case R.id.linkedin:
                IntentUtils.openUrl(getContext(), "");
                break;
            case com.google.firebase.icing.R.id.email:
                IntentUtils.openUrl(getContext(), "");
                break;
            case R.id.instagram:
                Intent instaIntent = IntentUtils.buildInstagramIntent(getContext().getPackageManager(), "https://www.instagram.com/example_store/");
                getContext().startActivity(instaIntent);
                break;
            case R.id.regret:
                if(navigationListener != null) {
                    // Navigates to UrlWebFragment under the key REGRET.
                    navigationListener.onNavigateTo("REGRET", UrlWebFragment.class);
                }
                break;
        }
    }

    public void setNavigationViewListener(NavigationListener listener) {
        this.navigationListener = listener;
    }
}
