/*
 * initViews puts the children in one horizontal row and waits for the first global layout, when
 * this view's measured size is known. Then it asks the callback for every child's size, applies
 * them as layout params, and scrolls to the x where the chosen child starts.
 */
package com.fennotec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Lays its children side by side (the menu, then the screen) and scrolls so that one of them
 * fills the window; scrolling back to 0 slides the menu in. Each child's size comes from the
 * SizeCallback once the window is laid out.
 */
public class SlideMenuView extends HorizontalScrollView {

	/**
	 * Call order: onGlobalLayout once, then getViewSize for each index, which must write the width
	 * to dims[0] and the height to dims[1].
	 */
	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public SlideMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		// A scroll view holds a single child, so the children share this row.
		final LinearLayout parent = new LinearLayout(getContext());
		parent.setOrientation(LinearLayout.HORIZONTAL);
		addView(parent);

		// Only the screen scrolled to shows at first; the menu's click listener shows the menu.
		for (int i = 0; i < children.length; i++) {
			if (i != scrollToViewIdx)
				children[i].setVisibility(View.INVISIBLE);
			parent.addView(children[i]);
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the sizing runs once; the new layout params below cause another
				// layout pass.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sizeCallback.onGlobalLayout();

				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				int[] dims = new int[2];
				int scrollX = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, w, h, dims);
					children[i].setLayoutParams(new LinearLayout.LayoutParams(dims[0], dims[1]));
					// Sum of the widths before the target: a 600 px child at index 0 with
					// scrollToViewIdx 1 gives scrollX 600.
					if (i < scrollToViewIdx)
						scrollX += dims[0];
				}
				parent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h));

				final int x = scrollX;
				// Posted so the scroll comes after the relayout from the new params; scrolling now
				// would be held to the old content width.
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(x, 0);
					}
				});
			}
		});
	}
}
