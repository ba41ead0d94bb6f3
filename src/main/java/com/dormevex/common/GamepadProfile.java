/*
 * Holds one input device's name, device identity, player choice, enable flags and key bindings,
 * read and written as a group of keys that share a slot prefix. A new profile has slot -1 and gets
 * a free slot on its first save; loadAll finds every stored slot and loads a profile for each, and
 * delete removes the slot's keys and returns the profile to -1. The bindings list is built in the
 * constructor in a fixed order, which isSameAs relies on when it compares two profiles button by
 * button.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.InputDevice;

import com.dalvoro.advanced.gba.emulator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * One gamepad's settings and key bindings, kept in the default preferences under keys
 * "GamePad_<slot>_...".
 */
public class GamepadProfile {
	/**
	 * One bindable button; its name is also part of its preference key, so renaming it loses
	 * stored bindings, and titleResId is the label's string.
	 */
	public static class ButtonBinding {
		public String name;
		public int titleResId;
		/**
		 * 0 when no key is assigned.
		 */
		public int keyCode = 0;
		public int mask;
		/**
		 * Mask used for MOGA pads.
		 */
		public int secondaryMask;
		public boolean turbo;

		private ButtonBinding(String name, int titleResId, int mask, boolean turbo) {
			this.name = name;
			this.titleResId = titleResId;
			this.mask = mask;
			this.secondaryMask = mask;
			this.turbo = turbo;
		}
	}

	/**
	 * Used only for the player label; load and save take their own Context.
	 */
	private Context context;
	/**
	 * -1 until the profile is saved or loaded, and again after delete.
	 */
	private int slot = -1;
	private String name = ""; //$NON-NLS-1$
	private String deviceName = ""; //$NON-NLS-1$
	private String descriptor = ""; //$NON-NLS-1$
	private boolean enabled = true;
	private boolean mogaEnabled = false;
	private int player = 0;
	private List<ButtonBinding> buttons = new ArrayList<ButtonBinding>();

	public GamepadProfile(Context context) {
		this.context = context;
		// GBA key bits; the named buttons with mask 0 are hotkeys.
		buttons.add(new ButtonBinding("Up", R.string.title_gamepad_button_up, 64, false));
		buttons.add(new ButtonBinding("Down", R.string.title_gamepad_button_down, 128, false));
		buttons.add(new ButtonBinding("Left", R.string.title_gamepad_button_left, 32, false));
		buttons.add(new ButtonBinding("Right", R.string.title_gamepad_button_right, 16, false));
		buttons.add(new ButtonBinding("A", R.string.title_gamepad_button_a, 1, false));
		buttons.add(new ButtonBinding("B", R.string.title_gamepad_button_b, 2, false));
		buttons.add(new ButtonBinding("L", R.string.title_gamepad_button_l, 512, false));
		buttons.add(new ButtonBinding("R", R.string.title_gamepad_button_r, 256, false));
		buttons.add(new ButtonBinding("Start", R.string.title_gamepad_button_start, 8, false));
		buttons.add(new ButtonBinding("Select", R.string.title_gamepad_button_select, 4, false));
		buttons.add(new ButtonBinding("TurboA", R.string.title_gamepad_button_turbo_a, 1, true));
		buttons.add(new ButtonBinding("TurboB", R.string.title_gamepad_button_turbo_b, 2, true));
		buttons.add(new ButtonBinding("Menu", R.string.title_gamepad_button_menu, 0, false));
		buttons.add(new ButtonBinding("ScreenShot", R.string.title_gamepad_button_screenshot, 0, false));
		buttons.add(new ButtonBinding("QuickSave", R.string.title_gamepad_button_quick_save, 0, false));
		buttons.add(new ButtonBinding("QuickLoad", R.string.title_gamepad_button_quick_load, 0, false));
		buttons.add(new ButtonBinding("FastForward", R.string.title_gamepad_button_fast_forward, 0, false));
	}

	private static String prefix(int slot) {
		return "GamePad_" + slot + "_"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Values missing from preferences come back as the defaults, so loading an unused slot gives
	 * an empty, enabled profile with no keys bound.
	 */
	public void load(Context context, int slot) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = prefix(slot);
		this.slot = slot;
		name = prefs.getString(key + "Name", ""); //$NON-NLS-1$
		deviceName = prefs.getString(key + "DeviceId", ""); //$NON-NLS-1$
		descriptor = prefs.getString(key + "Descriptor", ""); //$NON-NLS-1$
		enabled = prefs.getBoolean(key + "Enabled", true); //$NON-NLS-1$
		mogaEnabled = prefs.getBoolean(key + "Moga", false); //$NON-NLS-1$
		player = prefs.getInt(key + "Player", 0); //$NON-NLS-1$
		for (ButtonBinding btn : buttons)
			btn.keyCode = prefs.getInt(key + "Key_" + btn.name, 0); //$NON-NLS-1$
	}

	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The first save takes the lowest free slot.
		if (slot == -1) {
			slot = 0;
			// A slot is in use when its Name key exists, so slots freed by delete are reused: with
			// slots 0 and 2 saved, the next new profile takes 1.
			while (prefs.contains(prefix(slot) + "Name")) //$NON-NLS-1$
				slot++;
		}
		String key = prefix(slot);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key + "Name", name); //$NON-NLS-1$
		editor.putString(key + "DeviceId", deviceName); //$NON-NLS-1$
		editor.putString(key + "Descriptor", descriptor); //$NON-NLS-1$
		editor.putBoolean(key + "Enabled", enabled); //$NON-NLS-1$
		editor.putBoolean(key + "Moga", mogaEnabled); //$NON-NLS-1$
		editor.putInt(key + "Player", player); //$NON-NLS-1$
		for (ButtonBinding btn : buttons)
			editor.putInt(key + "Key_" + btn.name, btn.keyCode); //$NON-NLS-1$
		// commit writes at once and blocks, so a loadAll right after sees the change.
		editor.commit();
	}

	public void delete(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			// The prefix ends in an underscore, so deleting slot 1 leaves the keys of slot 12
			// alone.
			if (key.startsWith(prefix(slot)))
				editor.remove(key);
		}
		editor.commit();
		slot = -1;
	}

	public static GamepadProfile[] loadAll(Context context) {
		// Deleted profiles leave free slots, so the slots in use are read from the stored names.
		TreeSet<Integer> slots = new TreeSet<Integer>();
		for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
			// The substring cuts "GamePad_" (8 characters) and "_Name" (5), so "GamePad_12_Name"
			// gives 12; the TreeSet keeps slots ascending and without duplicates.
			if (key.matches("GamePad_\\d+_Name")) //$NON-NLS-1$
				slots.add(Integer.parseInt(key.substring(8, key.length() - 5)));
		}
		GamepadProfile[] profiles = new GamepadProfile[slots.size()];
		int i = 0;
		for (int slot : slots) {
			profiles[i] = new GamepadProfile(context);
			profiles[i++].load(context, slot);
		}
		return profiles;
	}

	/**
	 * Compares stored fields and each binding's key code by position; both profiles must come from
	 * this class's constructor so the lists line up.
	 */
	public boolean isSameAs(GamepadProfile other) {
		if (slot != other.slot || enabled != other.enabled || mogaEnabled != other.mogaEnabled
				|| player != other.player || !name.equals(other.name)
				|| !deviceName.equals(other.deviceName) || !descriptor.equals(other.descriptor))
			return false;
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).keyCode != other.buttons.get(i).keyCode)
				return false;
		}
		return true;
	}

	/**
	 * Returns an empty string when the device is gone or unnamed, never null, so stored names can
	 * be compared with equals.
	 */
	public static String getDeviceName(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device == null || device.getName() == null)
			return ""; //$NON-NLS-1$
		return device.getName();
	}

	public static String getDeviceDescriptor(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device == null || device.getDescriptor() == null)
			return ""; //$NON-NLS-1$
		return device.getDescriptor();
	}

	public int getSlot() {
		return slot;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isMogaEnabled() {
		return mogaEnabled;
	}

	public void setMogaEnabled(boolean mogaEnabled) {
		this.mogaEnabled = mogaEnabled;
	}

	public int getPlayer() {
		return player;
	}

	public void setPlayer(int player) {
		this.player = player;
	}

	/**
	 * The label the player dialog shows for this profile's player.
	 */
	public String getPlayerLabel() {
		int[] labels = { R.string.title_gamepad_player_auto, R.string.title_gamepad_player1,
				R.string.title_gamepad_player2 };
		// player is the index into labels: 0 for automatic, 1 and 2 for the players.
		return context.getString(labels[player]);
	}

	public List<ButtonBinding> getButtons() {
		return buttons;
	}

	@Override
	public String toString() {
		// An ArrayAdapter of profiles shows each by this name.
		return name;
	}
}
