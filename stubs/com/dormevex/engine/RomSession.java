// Stand-in for the native core's ROM session: opens and closes the ROM in GbaEngine and tells its
// path, screen size and the sound bytes of the last frame.
package com.dormevex.engine;

import android.content.Context;

public class RomSession {

	// saveDir is what SavePaths.getSaveDir() gives, so the save RAM sits at SavePaths.getSaveFile.
	public static boolean openRom(Context context, String path, String saveDir) {
		return GbaEngine.open(path);
	}

	public static void closeRom() {
		GbaEngine.close();
	}

	public static String getRomFullPath() {
		return GbaEngine.getRomPath();
	}

	public static int getScreenWidth(int screen) {
		return GbaEngine.WIDTH;
	}

	public static int getScreenHeight(int screen) {
		return GbaEngine.HEIGHT;
	}

	public static int getSoundBufferSize() {
		return GbaEngine.getSoundBytes();
	}
}
