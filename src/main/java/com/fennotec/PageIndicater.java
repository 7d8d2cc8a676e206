/*
 * Appends count round dot views to a horizontal holder, giving the dot at selectedPage a different
 * colour from the rest.
 */
package com.fennotec;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Draws the dots under a pager: one a page, the current one filled in.
 */
public class PageIndicater {

	public static void createDotScrollBar(Context context, LinearLayout main_holder, int selectedPage, int count) {
		// 8 dp in pixels, truncated: at density 2.0 each dot is 16 px square with 8 px of margin
		// on each side.
		int size = (int) (8 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setSize(size, size);
			// A selectedPage outside 0..count-1 leaves every dot in the unselected colour.
			dot.setColor(i == selectedPage ? Color.parseColor("#0d6aa8") : Color.parseColor("#c8c8c8"));
			ImageView img = new ImageView(context);
			img.setImageDrawable(dot);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			// Dots are added after whatever the holder already contains; nothing here removes
			// earlier ones.
			main_holder.addView(img, params);
		}
	}
}
