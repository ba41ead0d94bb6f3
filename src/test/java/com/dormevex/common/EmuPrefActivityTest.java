/*
 * Robolectric test for EmuPrefActivity, opened as the ROM list's preferences menu opens it.
 * Preferences are tapped through the screen's list adapter as a user would, and results are read
 * from both the preference objects and the default SharedPreferences. It checks that fullscreen
 * off clears and disables navbar hiding and the clock, both when toggled and when the screen
 * opens, and that an easy-settings preset writes its values.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvoro.advanced.gba.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
	/** Taps the preference with key keyId in the screen's list, as a user does. */
	private static void tap(EmuPrefActivity activity, int keyId) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		Preference pref = activity.findPreference(activity.getString(keyId));
		// Finds the preference by identity among the adapter's rows and clicks a freshly made row
		// view; a preference not in the list fails the test.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("not listed");
	}

	private static CheckBoxPreference check(EmuPrefActivity activity, int keyId) {
		return (CheckBoxPreference) activity.findPreference(activity.getString(keyId));
	}

	@Test
	public void fullscreenRuleAndEasySettings() {
		// Takes the intent the ROM list starts from its preferences menu item.
		Intent intent = SaveDataTest.fromRomList(null, R.id.menu_romlist_preferences);
		assertEquals(EmuPrefActivity.class.getName(), intent.getComponent().getClassName());
		EmuPrefActivity activity = Robolectric.buildActivity(EmuPrefActivity.class, intent).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		CheckBoxPreference navbar = check(activity, R.string.pref_key_other_hide_navbar);
		CheckBoxPreference clock = check(activity, R.string.pref_key_other_clock_battery);
		// All four start enabled and checked, with the default values in place.
		assertTrue(navbar.isEnabled() && navbar.isChecked() && clock.isEnabled() && clock.isChecked());

		// Fullscreen off unchecks and disables navbar hiding and the clock; on enables them again.
		tap(activity, R.string.pref_key_other_fullscreen);
		// Reading with a default of true shows that false was actually stored, not just missing.
		assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_other_fullscreen), true));
		assertFalse(navbar.isEnabled() || navbar.isChecked() || clock.isEnabled() || clock.isChecked());
		assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_other_clock_battery), true));
		tap(activity, R.string.pref_key_other_fullscreen);
		assertTrue(navbar.isEnabled() && clock.isEnabled());

		// The same rule holds on opening the screen with fullscreen off.
		prefs.edit().putBoolean(activity.getString(R.string.pref_key_other_fullscreen), false)
				.putBoolean(activity.getString(R.string.pref_key_other_hide_navbar), true).commit();
		// Fullscreen was stored off with navbar hiding still on, a state the screen must correct
		// as it opens.
		EmuPrefActivity reopened = Robolectric.buildActivity(EmuPrefActivity.class, intent).setup().get();
		navbar = check(reopened, R.string.pref_key_other_hide_navbar);
		assertFalse(navbar.isEnabled() || navbar.isChecked());
		assertFalse(check(reopened, R.string.pref_key_other_clock_battery).isEnabled());

		// Easy settings: the extreme power-saving preset.
		tap(reopened, R.string.pref_key_easy_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView presets = (ListView) shadowOf(dialog).getView();
		// The dialog lists 3 presets; position 2 is extreme power saving.
		assertEquals(3, presets.getCount());
		presets.performItemClick(null, 2, 2);
		// That preset stores frame skip -2, turns off pad animation and sets vibration length 0,
		// then closes the dialog and shows a toast with its name.
		assertEquals("-2", prefs.getString(activity.getString(R.string.pref_key_graphics_frame_skip), null));
		assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_input_vpad_animation), true));
		assertEquals("0", prefs.getString(activity.getString(R.string.pref_key_input_vpad_vibrate_length), null));
		assertFalse(dialog.isShowing());
		assertEquals(String.format(activity.getString(R.string.msg_easy_settings_changed),
				activity.getString(R.string.easy_settings_mode_name_extreme_powersave)), ShadowToast.getTextOfLatestToast());
	}
}
