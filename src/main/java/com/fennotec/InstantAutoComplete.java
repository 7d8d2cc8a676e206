/*
 * Shows the whole suggestion list as soon as the field gains focus, without waiting for typed
 * characters.
 */
package com.fennotec;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that offers its suggestions as soon as it has focus, before anything
 * is typed.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		// True at any text length, including empty, so an empty field still filters.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Skips the popup when there is no adapter to filter or the window isn't visible.
		if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
			// Filters on the text already in the field; keyCode 0 because no key press triggered
			// it.
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
