/*
 * Toolbar that inflates a shared sublayout of logo, search, scanner and minicart icons and
 * forwards each icon tap to a FormListener. setToolbarListener must be called before any tap,
 * because the four handlers call the listener without a null check. bindStore, bindAdvertisements
 * and onToolbarTouch do nothing here and are left for subclasses to fill.
 */
package com.dalnetia.vtex.views;

import app.api.ViewBinder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.dalnetia.vtex.models.Advertisement;
import com.dalnetia.vtex.models.Store;
import com.google.maps.android.R;

import java.util.List;

import app.contracts.FormListener;

public abstract class MainToolbar extends Toolbar implements ViewBinder.ViewBinderHost {

	protected LinearLayout searchIcon;

	protected LinearLayout scannerIcon;

	protected FormListener toolbarListener;

	private final RelativeLayout minicartIcon;

	protected MainToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.toolbarStyle);
	}

	protected MainToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflated with this toolbar as root, so the icons become its children and the lookups
		// below find them.
		inflate(context, com.mercaldas.android.vtex.R.layout.sublayout_toolbar, this);

		minicartIcon = findViewById(com.mercaldas.android.vtex.R.id.minicartIcon);
		searchIcon = findViewById(com.mercaldas.android.vtex.R.id.searchIcon);
		scannerIcon = findViewById(com.mercaldas.android.vtex.R.id.scannerIcon);
		scannerIcon.setOnClickListener(this::onScannerClicked);
		minicartIcon.setOnClickListener(this::onMinicartClicked);


		findViewById(com.mercaldas.android.vtex.R.id.toolbarLogo).setOnClickListener(this::onLogoClicked);
		searchIcon.setOnClickListener(this::onSearchClicked);
	}

	private void onScannerClicked(View v) {
		// The scanner tap always passes false to the listener.
		toolbarListener.onScannerClicked(false);
	}

	private void onMinicartClicked(View v) {
		toolbarListener.onMinicartClicked();
	}

	private void onLogoClicked(View v) {
		toolbarListener.onLogoClicked();
	}

	private void onSearchClicked(View v) {
		toolbarListener.onSearchClicked();
	}

	public void onToolbarTouch(MotionEvent locationOnScreen) {
	}

	/**
	 * Only reveals the search icon; nothing in this class hides it.
	 */
	public void showSearchIcon() {
		searchIcon.setVisibility(View.VISIBLE);
	}

	public void animateMinicart() {
		// Scales the minicart icon from zero to full size about its centre over 500 ms; the
		// overshoot interpolator makes it briefly exceed full size before settling.
		ScaleAnimation anim = new ScaleAnimation(
				0f, 1f,
				0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		anim.setInterpolator(new OvershootInterpolator());
		minicartIcon.startAnimation(anim);
	}

	public void setToolbarListener(FormListener toolbarListener) {
		this.toolbarListener = toolbarListener;
	}

	public void bindStore(Store store) {
	}

	public void bindAdvertisements(List<Advertisement> advertisementList, AdvertisementCallback callback) {
	}
}
