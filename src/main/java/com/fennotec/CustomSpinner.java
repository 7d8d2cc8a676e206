/*
 * A Spinner that adds no behaviour of its own; both constructors only pass through, for building
 * in code or inflating from layout XML.
 */
package com.fennotec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner type of the search form's traveller pickers.
 */
public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context) {
		super(context);
	}

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
