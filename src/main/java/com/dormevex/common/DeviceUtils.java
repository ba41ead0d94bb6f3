/*
 * Static helpers for the rest of the app: Android API level checks, queries about screen shape and
 * the navigation bar, and listing of storage folders with a fallback at the filesystem root.
 * Nothing is cached, so each call asks the platform again.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

public class DeviceUtils {
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isNougatMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static boolean hasTouchscreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	public static boolean hasOnScreenNavigationBar(Activity activity) {
		// getRealMetrics needs API 17, so earlier versions report no bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return false;
		Point realSize = new Point();
		Point appSize = new Point();
		DisplayMetrics realSizeMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(realSizeMetrics);
		realSize.x = realSizeMetrics.widthPixels;
		realSize.y = realSizeMetrics.heightPixels;
		activity.getWindowManager().getDefaultDisplay().getSize(appSize);
		// Compares the real display with the area the app gets, and only a narrower app area
		// counts. Real 1920×1080 against app 1794×1080 gives true, but real 1080×1920 against
		// 1080×1794 gives false.
		if (realSize.x != appSize.x || realSize.y != appSize.y) {
			// only a bar that reduces the width counts
			return realSize.x != appSize.x;
		} else {
			return false;
		}
	}

	public static int getNavigationBarWidth(Context context) {
		int width = 0;
		Resources res = context.getResources();
		// Looks up the platform's own dimension by name; getIdentifier returns 0 when there is
		// none, so the width stays 0.
		int resourceId = res.getIdentifier("navigation_bar_width", "dimen", "android");
		if (resourceId > 0) {
			width = res.getDimensionPixelSize(resourceId);
		}
		return width;
	}

	public static boolean isTallScreen(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
		Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
		Point realSize = new Point();
		display.getRealSize(realSize);
		int x = realSize.x;
		int y = realSize.y;
		int width;
		int height;
		// Sorting the sides gives the same result in either orientation: 2160×1080 gives 2.0 and
		// counts as tall, while 1920×1080 gives about 1.78 and does not.
		if (y > x) {
			width = x;
			height = y;
		} else {
			width = y;
			height = x;
		}
		float aspectRatio = (float)height / (float)width;
		return aspectRatio >= 2;
	}

	public static boolean isTv(Context context) {
		return false;
	}

	public static String getPathSeparator() {
		return "/";
	}

	public static File[] listStorageFiles(File dir, FileFilter fileFilter) {
		// A directory that has a parent is listed directly, so exceptions propagate and a null
		// from listFiles is returned as it is.
		if (dir.getParent() != null) {
			return listFilesFiltered(dir, fileFilter);
		}
		File[] dirs = null;
		try {
			dirs = listFilesFiltered(dir, fileFilter);
		} catch (Exception ex) {
		}
		// At the root, a listing that throws or returns null falls back to two fixed top-level
		// paths.
		if (dirs != null)
			return dirs;
		return new File[] {
			new File("/sdcard"),
			new File("/storage"),
		};
	}

	private static File[] listFilesFiltered(File dir, FileFilter fileFilter) {
		if (fileFilter == null) {
			// listFiles returns null when the path is not a readable directory.
			return dir.listFiles();
		} else {
			return dir.listFiles(fileFilter);
		}
	}
}
