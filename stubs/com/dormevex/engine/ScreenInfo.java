// Stand-in for the native core's screen description: the GBA screen is 240x160.
package com.dormevex.engine;

public class ScreenInfo {

	public static int getWidth(int screen) {
		return GbaEngine.WIDTH;
	}

	public static int getHeight(int screen) {
		return GbaEngine.HEIGHT;
	}
}
