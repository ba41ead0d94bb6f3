/*
 * Saves and restores a LayoutConfig per orientation, each value under its own key with a landscape
 * or portrait prefix, and the touch rects flattened into one comma-separated string. The stored
 * rects string also marks whether a layout was saved at all, since loadLayout checks it before
 * reading anything else. Both directions need a non-null touchRects array, whose length sets how
 * many rects are written or read.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

/**
 * Keeps one virtual pad layout per orientation in the default preferences: the view size it was
 * made for, the pad settings and the sixteen button rects.
 */
public class LayoutPrefs {
	public static class LayoutConfig {
		public int width = 0;
		public int height = 0;
		public int baseVpadSize = 0;
		/**
		 * -1 is also the default loadLayout uses when no scale was stored.
		 */
		public float screenScale = -1.0f;
		public int aspectRatio = 0;
		public boolean vpadEnabled = true;
		public boolean quickSaveEnabled = true;
		public boolean quickLoadEnabled = true;
		public boolean fastForwardEnabled = true;
		public Rect[] touchRects = null;
	}

	private static String key(boolean landscape, String name) {
		return (landscape ? "vpad_layout_landscape_" : "vpad_layout_portrait_") + name;
	}

	/**
	 * The rects go in one string of four numbers each; a null rect is stored empty.
	 */
	public static void saveLayout(Context context, boolean landscape, LayoutConfig config) {
		StringBuilder rects = new StringBuilder();
		for (int i = 0; i < config.touchRects.length; i++) {
			// A null rect is written as four zeros, e.g. rects (0,0,10,10) and null give
			// "0,0,10,10,0,0,0,0".
			Rect rect = config.touchRects[i] != null ? config.touchRects[i] : new Rect();
			rects.append(i == 0 ? "" : ",").append(rect.left).append(',').append(rect.top).append(',')
					.append(rect.right).append(',').append(rect.bottom);
		}
		// commit writes synchronously, so a loadLayout right after sees these values.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(key(landscape, "width"), config.width)
				.putInt(key(landscape, "height"), config.height)
				.putInt(key(landscape, "size"), config.baseVpadSize)
				.putFloat(key(landscape, "scale"), config.screenScale)
				.putInt(key(landscape, "aspect"), config.aspectRatio)
				.putBoolean(key(landscape, "vpad"), config.vpadEnabled)
				.putBoolean(key(landscape, "quick_save"), config.quickSaveEnabled)
				.putBoolean(key(landscape, "quick_load"), config.quickLoadEnabled)
				.putBoolean(key(landscape, "fast_forward"), config.fastForwardEnabled)
				.putString(key(landscape, "rects"), rects.toString())
				.commit();
	}

	/**
	 * Without a saved layout the rects in config are left as they are and the toggles are on.
	 * Saved rects are copied into the config's own Rect objects.
	 */
	public static void loadLayout(Context context, boolean landscape, LayoutConfig config) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String rects = prefs.getString(key(landscape, "rects"), null);
		if (rects == null) {
			config.vpadEnabled = true;
			config.quickSaveEnabled = true;
			config.quickLoadEnabled = true;
			config.fastForwardEnabled = true;
			return;
		}
		config.width = prefs.getInt(key(landscape, "width"), 0);
		config.height = prefs.getInt(key(landscape, "height"), 0);
		config.baseVpadSize = prefs.getInt(key(landscape, "size"), 0);
		config.screenScale = prefs.getFloat(key(landscape, "scale"), -1.0f);
		config.aspectRatio = prefs.getInt(key(landscape, "aspect"), 0);
		config.vpadEnabled = prefs.getBoolean(key(landscape, "vpad"), true);
		config.quickSaveEnabled = prefs.getBoolean(key(landscape, "quick_save"), true);
		config.quickLoadEnabled = prefs.getBoolean(key(landscape, "quick_load"), true);
		config.fastForwardEnabled = prefs.getBoolean(key(landscape, "fast_forward"), true);
		String[] values = rects.split(",");
		// Reads four numbers per rect while both the array and the stored values last; a saved
		// list shorter than the array leaves the remaining rects untouched, and an empty string
		// yields no rect since splitting it gives one empty element.
		for (int i = 0; i < config.touchRects.length && i * 4 + 3 < values.length; i++) {
			if (config.touchRects[i] == null) {
				config.touchRects[i] = new Rect();
			}
			// Zeros saved for a null rect come back as an empty Rect, not null.
			config.touchRects[i].set(Integer.parseInt(values[i * 4]), Integer.parseInt(values[i * 4 + 1]),
					Integer.parseInt(values[i * 4 + 2]), Integer.parseInt(values[i * 4 + 3]));
		}
	}
}
