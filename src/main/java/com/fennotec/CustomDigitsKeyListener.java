/*
 * Accepts only digits, refusing a sign or decimal point, yet reports the phone input class so a
 * soft keyboard offers its phone keypad.
 */
package com.fennotec;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

/**
 * Accepts digits only and asks for the phone keypad, for numeric fields such as mobile, telephone,
 * zip code and age.
 */
public class CustomDigitsKeyListener extends DigitsKeyListener {

	public CustomDigitsKeyListener() {
		super(false, false);
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_PHONE;
	}
}
