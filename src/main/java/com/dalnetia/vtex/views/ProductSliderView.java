/*
 * Slide for a product image: setImageUrl stores the URL through image(), and getView inflates the
 * product image layout and has the slider library load that URL into its ImageView.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.mercaldas.android.vtex.R;

public class ProductSliderView extends BaseSliderView {

	public void setImageUrl(String url) {
		image(url);
	}

	public ProductSliderView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.product_item_slider_image, null);
		ImageView target = v.findViewById(R.id.product_item_image);
		// The FitCenterCrop scale type is set before bindEventAndShow loads the image into the
		// target.
		setScaleType(ScaleType.FitCenterCrop);
		bindEventAndShow(v, target);
		return v;
	}

	/**
	 * Ignores the library's click listener and returns null, so this slide takes no click handler.
	 */
	@Override
	public BaseSliderView setOnSliderClickListener(OnSliderClickListener l) {
		return null;
	}
}
