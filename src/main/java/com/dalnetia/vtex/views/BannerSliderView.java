/*
 * Single-banner slide: getView loads the banner image through the slider library's default view
 * and turns a tap on that view into an onBannerClick call with the banner.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.View;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.dalnetia.vtex.models.Banner;

public class BannerSliderView extends DefaultSliderView {

	public interface OnBannerClickListener {
		void onBannerClick(Banner banner);
	}

	protected OnBannerClickListener bannerClickListener;
	private Banner banner;

	public BannerSliderView(Context context) {
		super(context);
	}

	private void onBannerClick(View view) {
		bannerClickListener.onBannerClick(banner);
	}

	public void setBanner(Banner banner) {
		this.banner = banner;
	}

	public void setBannerClickListener(OnBannerClickListener l) {
		bannerClickListener = l;
	}

	/**
	 * setBanner must run first, since the URL is read here before the parent builds the view, and
	 * setBannerClickListener must run before the first tap.
	 */
	@Override
	public View getView() {
		image(banner.getImageUrl());

		View v = super.getView();
		v.setOnClickListener(this::onBannerClick);

		return v;
	}

	/**
	 * Drops the library's own slider click listener and returns null; taps are reported only
	 * through setBannerClickListener.
	 */
	@Override
	public BaseSliderView setOnSliderClickListener(OnSliderClickListener l) {
		return null;
	}
}
