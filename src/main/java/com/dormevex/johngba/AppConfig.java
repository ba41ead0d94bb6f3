/*
 * Holds app-wide constants as static fields, read without creating an instance.
 */
package com.dormevex.johngba;

public class AppConfig {
	/**
	 * Colour of the running-game notification.
	 */
	public static final int accentColor = 0xff3f51b5;
}
