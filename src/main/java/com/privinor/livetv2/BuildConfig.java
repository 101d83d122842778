package com.privinor.livetv2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
