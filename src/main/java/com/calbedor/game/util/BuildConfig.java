package com.calbedor.game.util;

public class BuildConfig {
	public final static boolean DEBUG = true;
}
