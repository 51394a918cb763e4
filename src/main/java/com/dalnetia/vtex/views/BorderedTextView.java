/*
 * Draws a slanted four-sided outline over a text view, using a stroke colour and width that
 * subclasses supply through two abstract getters. The paints are built in the constructor, so the
 * getters run before any subclass field initialisers. The colour is read only then, and draw reads
 * the width again only to place the corners.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class BorderedTextView extends AppCompatTextView {

	Paint borderPaint;
	Paint fillPaint;

	public BorderedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BorderedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(getBorderColor());
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(getBorderWidth());
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	protected abstract int getBorderColor();

	protected abstract int getBorderWidth();

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// selecting measures
		int m = getBorderWidth();
		float xLeftTop = m;
		float yLeftTop = m;
		float xLeftBottom = m;
		// Every corner is inset by the border width m so the stroke stays inside the view bounds.
		float yLeftBottom = getHeight() - m;
		float yRightBottom = getHeight() - m;
		float xRightTop = getWidth() - m;
		float yRightTop = m;

		// creating outline
		Path path = new Path();
		// moving to initial position
		path.moveTo(xRightTop, yRightTop);
		// ... creating lines
		path.lineTo(xLeftTop + getWidth() * .1f, yLeftTop);
		// Example with m 4, width 200 and height 50: the path runs from (196,4) left to (24,4),
		// down to (4,46), right to (176,46), back up to (196,4), then on to (192,4), giving a
		// parallelogram that leans right.
		path.lineTo(xLeftBottom, yLeftBottom);
		path.lineTo(getWidth() * .9f - m, yRightBottom);
		path.lineTo(xRightTop, yRightTop);
		path.lineTo(getWidth() - 2 * m, yRightTop);

		// drawing path ...
		canvas.drawPath(path, fillPaint);
		// Drawn after super.draw so the outline sits on top of the text; the transparent fill
		// leaves only this stroke visible.
		canvas.drawPath(path, borderPaint);
	}

}
