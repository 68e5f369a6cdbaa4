package com.fenvetra.lifeline;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
