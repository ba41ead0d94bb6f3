/*
 * Turns an Android key code into a short label, using the platform's constant name and falling
 * back to a reflective search of KeyEvent's public KEYCODE_ fields.
 */
package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.dalvoro.advanced.gba.emulator.R;

import java.lang.reflect.Field;

/**
 * Readable key names for the key map.
 */
public class KeyNames {
	/**
	 * "KEYCODE_BUTTON_A" reads as "BUTTON A"; 0 reads as the "not set" text.
	 */
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == 0)
			return context.getString(R.string.title_gamepad_key_none);
		String name = KeyEvent.keyCodeToString(keyCode);
		// Where the platform gives only the number, the KEYCODE_ constant of that value is used.
		try {
			for (Field field : KeyEvent.class.getFields()) {
				// Once name begins with KEYCODE_ the first test fails, so the first matching
				// constant found is kept.
				if (!name.startsWith("KEYCODE_") && field.getName().startsWith("KEYCODE_") //$NON-NLS-1$ //$NON-NLS-2$
						&& field.getInt(null) == keyCode)
					name = field.getName();
			}
		} catch (IllegalAccessException e) {
		}
		return name.replace("KEYCODE_", "").replace('_', ' '); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
