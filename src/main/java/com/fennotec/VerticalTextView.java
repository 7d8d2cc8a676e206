/*
 * Measures and draws a TextView with its width and height exchanged, rotating the canvas so the
 * normal text layout is painted sideways.
 */
package com.fennotec;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * A TextView drawn turned a quarter, reading bottom to top; used for the seat numbers on the
 * review screen's seat maps. The second argument is its gravity.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, int gravity) {
		super(context);
		setGravity(gravity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped so the text lays out along the view's height, then the measured
		// size is swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		canvas.save();
		// Move to the bottom-left corner and rotate -90 so the layout's x axis runs up the view;
		// the padding is then applied in that turned frame.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
