package com.dalririo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
