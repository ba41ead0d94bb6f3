/*
 * Shows the emulator's preference screen from R.xml.pref and wires the entries that need code: the
 * gamepad entry launches GamePadDeviceActivity, four layout entries open EditLayoutActivity in
 * portrait or landscape, and an easy-settings entry applies one of three presets. It also keeps
 * the hide-navigation-bar and clock/battery checkboxes disabled and unchecked while fullscreen is
 * off, and the navigation-bar one disabled before KitKat, both at start-up and on each fullscreen
 * change.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalvoro.advanced.gba.emulator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmuPrefActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref);

		// BT ゲームパッド設定
		findPreference(getString(R.string.pref_key_input_gamepad_settings)).setIntent(
				new Intent(this, GamePadDeviceActivity.class));

		// 手軽設定
		findPreference(getString(R.string.pref_key_easy_settings)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showEasySettingsDialog();
						return true;
					}
				});

		// バーチャルパッドの表示位置
		Preference.OnPreferenceClickListener layoutListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only the two landscape keys give landscape; the portrait keys and any other key
				// fall back to portrait.
				int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				if (preference.getKey().equals(getString(R.string.pref_key_input_edit_layout_landscape)) ||
					preference.getKey().equals(getString(R.string.pref_key_input_edit_layout_landscape2)))
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				openEditLayout(orientation);
				return true;
			}
		};
		findPreference(getString(R.string.pref_key_input_edit_layout_portrait)).setOnPreferenceClickListener(layoutListener);
		findPreference(getString(R.string.pref_key_input_edit_layout_portrait2)).setOnPreferenceClickListener(layoutListener);
		findPreference(getString(R.string.pref_key_input_edit_layout_landscape)).setOnPreferenceClickListener(layoutListener);
		findPreference(getString(R.string.pref_key_input_edit_layout_landscape2)).setOnPreferenceClickListener(layoutListener);

		final CheckBoxPreference fullscreenPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_fullscreen));
		final CheckBoxPreference hideNavBarPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_hide_navbar));
		final CheckBoxPreference chkClockBatPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_clock_battery));
		fullscreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// Runs before the new value is stored; returning true accepts it.
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Parsed through its string form, so a value whose text is not "true" counts as
				// false.
				boolean fs = Boolean.valueOf(newValue.toString());
				if (fs) {
					hideNavBarPref.setEnabled(true);
					chkClockBatPref.setEnabled(true);
				} else {
					hideNavBarPref.setEnabled(false);
					hideNavBarPref.setChecked(false);
					chkClockBatPref.setEnabled(false);
					chkClockBatPref.setChecked(false);
				}
				// Checked after the fullscreen branch so turning fullscreen on cannot re-enable
				// the navigation-bar option before KitKat, where EditLayoutActivity applies no
				// immersive flags.
				if (!DeviceUtils.isKitKatOrLater()) {
					hideNavBarPref.setChecked(false);
					hideNavBarPref.setEnabled(false);
				}
				return true;
			}
		});

		// The same rules at start-up, since the listener fires only on changes.
		if (!fullscreenPref.isChecked()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
			chkClockBatPref.setChecked(false);
			chkClockBatPref.setEnabled(false);
		}
		if (!DeviceUtils.isKitKatOrLater()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
		}
	}

	private void openEditLayout(int orientation) {
		Intent intent = new Intent(this, EditLayoutActivity.class);
		// Read back by EditLayoutActivity through getIntExtra with the same key.
		intent.putExtra("Orientation", orientation);
		startActivity(intent);
	}

	private void showEasySettingsDialog() {
		ListView drawerList = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(drawerList);
		builder.setTitle(R.string.title_easy_settings);
		builder.setNegativeButton(R.string.button_cancel, null);
		// Kept so the item click can close the dialog.
		final AlertDialog dialog = builder.show();

		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		final int[] name_resid = new int[]{
				R.string.easy_settings_mode_name_high_quality,
				R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave
		};
		int[] sammary_resid = new int[]{
				R.string.easy_settings_mode_sammary_high_quality,
				R.string.easy_settings_mode_sammary_powersave,
				R.string.easy_settings_mode_sammary_extreme_powersave
		};
		// Per-preset values indexed by list position, parallel to name_resid; position 1 sets
		// frame skip "-2", animation on and vibrate "0".
		final int[] frameskip = new int[]{ -1, -2, -2};
		final boolean[] animation = new boolean[] { true, true, false};
		final int[] vibrate = new int[]{ 2, 0, 0};
		for (int i = 0; i < name_resid.length; i++) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("name", getString(name_resid[i]));
			// The "sammary" key must match the from-array given to the SimpleAdapter below.
			map.put("sammary", getString(sammary_resid[i]));
			list.add(map);
		}

		drawerList.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, new String[] { "name", "sammary" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Writes the chosen preset into the ListPreference and CheckBoxPreference objects,
			// which store the values and refresh what the screen shows, then names the preset in a
			// toast and closes the dialog.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ListPreference)findPreference(getString(R.string.pref_key_graphics_frame_skip))).setValue(String.valueOf(frameskip[position]));
				((CheckBoxPreference)findPreference(getString(R.string.pref_key_input_vpad_animation))).setChecked(animation[position]);
				((ListPreference)findPreference(getString(R.string.pref_key_input_vpad_vibrate_length))).setValue(String.valueOf(vibrate[position]));
				Toast.makeText(EmuPrefActivity.this, String.format(getString(R.string.msg_easy_settings_changed), getString(name_resid[position])), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
	}
}
