/*
 * Base for a temporary message strip: it inflates an icon with title and text fields, takes its
 * icon and background from the subclass, and show() plays an entry animation, waits, plays an exit
 * animation and then sets itself to GONE. The hide step is chained from the end of the entry
 * animation, so the wait starts only once the strip is fully in.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AppUtils;

import com.mercaldas.android.vtex.R;

public abstract class CartelView extends LinearLayout {

	protected TextView titleView;
	protected TextView upperTextView;
	protected LinearLayout textsLayout;
	protected TextView lowerTextView;

	public CartelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CartelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// getIcon and getBackgroundResource are called from this constructor, before any subclass
		// field initialisers run, so overrides must not depend on subclass fields.
		inflate(context, R.layout.base_cartel_message_layout, this);

		ImageView iconView = findViewById(R.id.base_cartel_icon);
		titleView = findViewById(R.id.base_cartel_title);
		upperTextView = findViewById(R.id.base_cartel_upper_text);
		lowerTextView = findViewById(R.id.base_cartel_lower_text);
		textsLayout = findViewById(R.id.base_cartel_multiple_texts);

		iconView.setImageResource(getIcon());
		setBackgroundResource(getBackgroundResource());
	}

	/**
	 * Matches the full show cycle: 300 ms in, 1300 ms default wait, 300 ms out, 1900 ms in all.
	 */
	public static int getAnimationDuration() {
		return 1900;
	}

	protected int getWaitTime() {
		return 1300;
	}

	public abstract int getIcon();
	public abstract int getBackgroundResource();

	public void setUpperTextMessage(int stringRes){
		upperTextView.setText(stringRes);
	}

	public void setText(int stringRes) {
		setText(getContext().getString(stringRes));
	}

	/**
	 * Goes to the title while it is visible and to the lower text line otherwise.
	 */
	public void setText(String text) {
		if (titleView.getVisibility() == View.VISIBLE)
			titleView.setText(text);
		else
			lowerTextView.setText(text);
	}

	private void scheduleHide() {
		// The Handler binds to the looper of the thread running the entry animation's end
		// callback, and the exit animation starts after getWaitTime milliseconds.
		new Handler().postDelayed(new Runnable() {
			private void hideCartel() {
				setVisibility(View.GONE);
			}

			@Override
			public void run() {
				startAnimation(
						AppUtils.createAnimation(4,
								CartelView.this,
								300,
								this::hideCartel));
			}
		}, getWaitTime());
	}

	private void onShownAnimationEnd() {
		scheduleHide();
	}

	/**
	 * Returns early while the strip is already on screen, so repeated calls during a cycle don't
	 * restart it.
	 */
	public void show() {
		if (isShown())
			return;

		setVisibility(View.VISIBLE);
		startAnimation(
				AppUtils.createAnimation(1,
						this,
						300,
						this::onShownAnimationEnd));
	}
}
