/*
 * Product image area that inflates the product_detail layout and shows either one image loaded
 * with Picasso or a slider of several, plus an optional promotion badge and extra promotion icons.
 * With shouldUseSlider returning true, as it does here, loadImages loads only the single image;
 * the slider is filled only when a subclass returns false. The loading indicator is hidden and the
 * image shown only after a successful single-image load.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.slider.library.SliderLayout;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * Layout encargado de mostrar imagen/es del producto.
 */
public class ProductImageLayout extends FrameLayout {

	protected ImageView productImage;

	protected ImageView promotionImage;

	protected LinearLayout promotionLayout;

	private final SliderLayout imageSlider;

	protected View loadingView;

	protected ProductImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	protected ProductImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflate(context, R.layout.product_detail, this);

		loadingView = findViewById(R.id.imageLoading);
		productImage = findViewById(R.id.productImage);
		promotionImage = findViewById(R.id.product_promotion_image);
		promotionLayout = findViewById(R.id.product_page_linear_promotion);
		imageSlider = findViewById(R.id.product_images_slider);
		// Sets the page indicator's active and inactive dot colours from resources.
		imageSlider.getPagerIndicator().setDefaultIndicatorColor(
				androidx.core.content.ContextCompat.getColor(getContext(), R.color.product_image_slider_indicator_active),
				androidx.core.content.ContextCompat.getColor(getContext(), R.color.product_image_slider_indicator_inactive));
	}

	public void addPromotionView(ImageView promotionIcon) {
		promotionLayout.addView(promotionIcon);
	}

	public void hideLoading() {
		loadingView.setVisibility(GONE);
	}

	public void hideProductImage() {
		productImage.setVisibility(GONE);
	}

	public void clearPromotionImage() {
		promotionImage.setVisibility(GONE);
	}

	protected boolean shouldUseSlider() {
		return true;
	}

	public void loadSingleImage(String imageUrl) {
		// Resized to 450 by 450 and bypasses Picasso's memory cache both on read and on write.
		Picasso.with(getContext()).load(imageUrl).resize(450, 450)
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.into(productImage, new Callback() {
					@Override
					public void onSuccess() {
						onImageLoaded();
					}

					// On error the loading view stays visible and the image keeps its previous
					// visibility.
					@Override
					public void onError() {

					}
				});
	}

	public void loadImages(String imageURL, String[] imageStack) {
		if (shouldUseSlider()) {
			loadSingleImage(imageURL);
		} else {
			// A null stack leaves the view unchanged; an empty one clears the slider and still
			// reveals it, empty.
			if (imageStack != null) {
				// INVISIBLE keeps the slider's layout space while its pages are replaced;
				// showSlider reveals it 2 seconds later.
				imageSlider.setVisibility(INVISIBLE);
				imageSlider.removeAllSliders();
				for (String sliderImageURL : imageStack) {
					ProductSliderView sliderView = new ProductSliderView(getContext());
					sliderView.setImageUrl(sliderImageURL);
					imageSlider.addSlider(sliderView);
				}
				new Handler().postDelayed(() -> showSlider(), 2000);
			}
		}
	}

	private void showSlider() {
		imageSlider.setVisibility(VISIBLE);
	}

	/**
	 * Carga una imagen de promoción del producto.
	 */
	public void loadPromotionImage(String imageURL) {
		Picasso.with(getContext()).load(imageURL).into(promotionImage, new Callback() {
			@Override
			public void onSuccess() {
				// The badge's visibility follows the load result: shown on success, removed on
				// failure.
				promotionImage.setVisibility(VISIBLE);
			}

			@Override
			public void onError() {
				promotionImage.setVisibility(GONE);
			}
		});
	}

	protected void onImageLoaded() {
		// Nothing happens if a subclass has set loadingView to null.
		if (loadingView != null) {
			hideLoading();
			showProductImage();
		}
	}

	public void setHighlightTextViewText(String text) {
	}

	public void showPromotionLayout() {
		promotionLayout.setVisibility(VISIBLE);
	}

	public void showLoading() {
		loadingView.setVisibility(VISIBLE);
	}

	public void showProductImage() {
		productImage.setVisibility(VISIBLE);
	}

}
