/*
 * Slide that shows two banners in one inflated layout and reports a tap on either image, with that
 * image's banner, to the click listener inherited from BannerSliderView.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalnetia.vtex.models.Banner;
import com.mercaldas.android.vtex.R;

public class BannerPairSliderView extends BannerSliderView {

	private Banner bannerOne;
	private Banner bannerTwo;

	public BannerPairSliderView(Context context) {
		super(context);
	}

	private void onBannerClick(View view) {
		bannerClickListener.onBannerClick(bannerOne);
	}

	private void onBannerTwoClick(View view) {
		bannerClickListener.onBannerClick(bannerTwo);
	}

	@Override
	public View getView() {
		// setBanners must be called first, or this line fails with a NullPointerException; a
		// missing listener fails only when an image is tapped.
		View rootView = LayoutInflater.from(getContext())
				.inflate(R.layout.compound_custom_banner_layout, null, false);

		ImageView view = rootView.findViewById(R.id.compound_banner_one_image);
		view.setOnClickListener(this::onBannerClick);

		// image() sets the one URL that the following bindEventAndShow loads into the given view,
		// so each image call must come right before its own bind, or the second view would get the
		// first banner's picture.
		image(bannerOne.getImageUrl());
		bindEventAndShow(rootView, view);

		view = rootView.findViewById(R.id.compound_banner_two_image);
		view.setOnClickListener(this::onBannerTwoClick);

		image(bannerTwo.getImageUrl());
		bindEventAndShow(rootView, view);

		return rootView;
	}

	public void setBanners(Banner bannerOne, Banner bannerTwo) {
		this.bannerOne = bannerOne;
		this.bannerTwo = bannerTwo;
	}
}
