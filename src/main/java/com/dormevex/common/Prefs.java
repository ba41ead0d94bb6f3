/*
 * Static helpers over the default SharedPreferences, with keys given as string resource ids. Ints
 * and floats are stored as strings and parsed on every read, so a stored value that is not numeric
 * makes the getters throw NumberFormatException. The putDefault methods write only when the key is
 * absent, so a value the user has already chosen survives, and every write uses commit, which is
 * synchronous.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvoro.advanced.gba.emulator.R;

public class Prefs {
	public static boolean getBoolPref(Context context, int keyId, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyId),
				defValue);
	}

	/**
	 * The default goes through a string and back, so -1.0F becomes "-1.0" and parses back to -1.0.
	 */
	public static float getFloatPref(Context context, int keyId, float defValue) {
		return Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(keyId), defValue + ""));
	}

	/**
	 * Also parses values written by putDefaultInt or any other string writer of the same key.
	 */
	public static int getIntPref(Context context, int keyId, int defValue) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(keyId), defValue + ""));
	}

	/**
	 * Unlike the numeric helpers, this stores a real boolean, matching what getBoolPref reads.
	 */
	public static void putDefaultBool(Context context, int keyId, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(context.getString(keyId))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(context.getString(keyId), value).commit();
		}
	}

	public static void putDefaultFloat(Context context, int keyId, float value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(context.getString(keyId))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(context.getString(keyId), value + "").commit();
		}
	}

	public static void putDefaultInt(Context context, int keyId, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(context.getString(keyId))) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(context.getString(keyId), value + "").commit();
		}
	}

	public static void putFloatPref(Context context, int keyId, float value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(keyId), value + "").commit();
	}

	/**
	 * False when the key has never been written.
	 */
	public static boolean isDebugEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String str = context.getString(R.string.pref_key_other_debug);
		return prefs.getBoolean(str, false);
	}
}
