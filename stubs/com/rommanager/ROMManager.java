// Stand-in for the outside ROM manager SDK, called when the list starts, a game starts and on
// exit; it has nothing to do here.
package com.rommanager;

import android.app.Activity;

public class ROMManager {

	public static void searchROM(Activity activity) {
	}

	public static void start(Activity activity) {
	}

	public static void exit(Activity activity) {
	}
}
