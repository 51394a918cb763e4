/*
 * Five-star rating dialog: tapping a star greys all stars, enables send, and lights stars one at a
 * time from the first up to the tapped one while the top icon fades out and back in with an image
 * for that rating. A busy flag blocks new taps until the star chain finishes, and send passes the
 * chosen count to IndexCallback.onStarsChosen before closing. It is not cancelable, so it closes
 * through its send or dismiss buttons.
 */
package com.dalnetia.vtex.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.api.AppUtils;
import app.contracts.IndexCallback;

import com.mercaldas.android.vtex.R;

import androidx.core.content.res.ResourcesCompat;

public class RatingDialog extends AlertDialog {

	private final View sendButton;
	private final ImageView star1, star2, star3, star4, star5, ratingIcon;

	/**
	 * 0 means nothing chosen yet; send stays disabled until the first tap, and disabled views
	 * don't fire clicks, so the callback receives 1 to 5.
	 */
	private int selectedRating = 0;
	/**
	 * True from a tap until advanceStarAnimation reaches selectedRating; taps in that time are
	 * ignored.
	 */
	private boolean animating = false;

	public RatingDialog(@NonNull Context context, IndexCallback callback) {
		super(context);

		View view = LayoutInflater.from(context).inflate(R.layout.app_rating_dialog, null);

		ratingIcon = view.findViewById(R.id.app_rating_icon);

		star1 = view.findViewById(R.id.app_rating_star_1);
		star2 = view.findViewById(R.id.app_rating_star_2);
		star3 = view.findViewById(R.id.app_rating_star_3);
		star4 = view.findViewById(R.id.app_rating_star_4);
		star5 = view.findViewById(R.id.app_rating_star_5);

		sendButton = view.findViewById(R.id.app_rating_send);

		View dismissButton = view.findViewById(R.id.app_rating_dismiss);

		dismissButton.setOnClickListener(this::onDismissClick);
		sendButton.setOnClickListener(view1 -> onSendClick(callback, view1));

		star1.setOnClickListener(this::onStarOneClick);
		star2.setOnClickListener(this::onStarTwoClick);
		star3.setOnClickListener(this::onStarThreeClick);
		star4.setOnClickListener(this::onStarFourClick);
		star5.setOnClickListener(this::onStarFiveClick);

		sendButton.setEnabled(false);

		setCancelable(false);
		setView(view);
	}

	/**
	 * Marks one star selected and scales it in; the completion callback continues the chain, so
	 * stars light in order rather than all at once. Indexes outside 1 to 5 return without
	 * continuing.
	 */
	private void animateStar(final int index) {
		ImageView star;

		switch (index) {
			case 1:
				star = star1;
				break;

			case 2:
				star = star2;
				break;

			case 3:
				star = star3;
				break;

			case 4:
				star = star4;
				break;

			case 5:
				star = star5;
				break;

			default:
				return;
		}

		@SuppressLint("UseCompatLoadingForDrawables")
		Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.app_rating_star_selected, null);

		star.setImageDrawable(drawable);

		AppUtils.showWithScale(star, () -> advanceStarAnimation(index));
	}

	private void showRatingIcon(int index) {
		int drawable;

		switch (index) {
			case 1:
				drawable = R.drawable.app_rating_star_1;
				break;

			case 2:
				drawable = R.drawable.app_rating_star_2;
				break;

			case 3:
				drawable = R.drawable.app_rating_star_3;
				break;

			case 4:
				drawable = R.drawable.app_rating_star_4;
				break;

			case 5:
				drawable = R.drawable.app_rating_star_5;
				break;

			default:
				return;
		}

		// Fades the icon out over 150 ms and swaps the image only once it is hidden; setIconImage
		// then fades it back in over 150 ms.
		AppUtils.hideView(ratingIcon, 150, () -> setIconImage(drawable));
	}

	// Lights the stars one after another until the selected one is reached
	private void advanceStarAnimation(int index) {
		// With a rating of 3: animateStar(1) finishes here with index 1, star 2 is lit, then star
		// 3, and index 3 equals selectedRating, which clears the flag.
		if (index == selectedRating) {
			animating = false;
		} else {
			animateStar(index + 1);
		}
	}

	private void setIconImage(int drawable) {
		@SuppressLint("UseCompatLoadingForDrawables")
		Drawable img = ResourcesCompat.getDrawable(getContext().getResources(), drawable, null);

		ratingIcon.setImageDrawable(img);
		AppUtils.showView(ratingIcon, 150);
	}

	/* * * * * * * * * * * * * * * * *
	 *                               *
	 *           CALLBACKS           *
	 *                               *
	 * * * * * * * * * * * * * * * * */

	private void onDismissClick(View button) {
		dismiss();
	}

	private void onSendClick(IndexCallback callback, View button) {
		callback.onStarsChosen(selectedRating);

		dismiss();
	}

	private void onStarOneClick(View star) {
		selectRating(1);
	}

	private void onStarTwoClick(View star) {
		selectRating(2);
	}

	private void onStarThreeClick(View star) {
		selectRating(3);
	}

	private void onStarFourClick(View star) {
		selectRating(4);
	}

	private void onStarFiveClick(View star) {
		selectRating(5);
	}

	/* * * * * * * * * * * * * * * * *
	 *                               *
	 *            HELPERS            *
	 *                               *
	 * * * * * * * * * * * * * * * * */

	private void selectRating(int index) {
		// Re-tapping the current rating does nothing; any other tap first greys all five stars, so
		// a lower rating than before does not leave extra stars lit.
		if (animating || index == selectedRating)
			return;

		animating = true;
		selectedRating = index;

		@SuppressLint("UseCompatLoadingForDrawables")
		Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.app_rating_star_not_selected, null);

		star1.setImageDrawable(drawable);
		star2.setImageDrawable(drawable);
		star3.setImageDrawable(drawable);
		star4.setImageDrawable(drawable);
		star5.setImageDrawable(drawable);

		if (!sendButton.isEnabled())
			sendButton.setEnabled(true);

		// The star chain and the icon change run side by side; only the star chain clears
		// animating.
		animateStar(1);
		showRatingIcon(index);
	}
}
