package com.fennotec;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
