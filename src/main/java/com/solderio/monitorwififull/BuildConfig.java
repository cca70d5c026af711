package com.solderio.monitorwififull;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
