/*
 * Turns key events from Android input, and button callbacks from MogaController, into a button
 * bitmask that poll returns. Each event's device is matched to an enabled GamepadProfile, first by
 * descriptor and then by name. The match is cached per device in static binding lists, which every
 * instance shares and each constructor clears. Special buttons send handler messages instead of
 * setting bits. start must run first, because it loads the profiles and findBinding matches
 * nothing until then.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.ArrayList;

public class GamepadInputHandler implements MogaController.MogaListener {
	/**
	 * A cached match from one input device id to a profile; refreshPads sets pad to null, and the
	 * device's next event fills it in again.
	 */
	private static class KeyBinding {
		int deviceId = -1;
		int type = TYPE_NONE;
		GamepadProfile pad = null;
	}

	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_MOGA = 2;
	private static final int TYPE_NONE = 0;

	private Context context = null;
	private GamepadProfile[] pads = null;
	private Handler handler = null;
	private static ArrayList<KeyBinding> primaryBindings = new ArrayList<KeyBinding>();
	private static ArrayList<KeyBinding> secondaryBindings = new ArrayList<KeyBinding>();
	private boolean menuSent = false;

	/**
	 * Bits for the buttons held right now, set and cleared by applyBinding.
	 */
	private int buttonState = 0;

	private MogaController poller = new MogaController();

	public GamepadInputHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		primaryBindings.clear();
		secondaryBindings.clear();
		poller.connect(context, this);
	}

	/**
	 * toggle flips on every poll; latchedState holds the turbo buttons that are down, and
	 * externalState holds the bits given to setExternalState.
	 */
	private boolean toggle = false;
	private int latchedState = 0;
	private int externalState = 0;

	/**
	 * Example with mask 1 held and latched: a poll with toggle false clears bit 1, and the next
	 * poll with toggle true sets it, so a held turbo button pulses on and off on alternate polls.
	 */
	public int maskButton(int allStates, int state, int mask) {
		// leave the state alone unless the button is both latched and pressed
		if ((allStates & mask) == 0 || (state & mask) == 0) return state;

		// button is toggled on or off depending on the toggle flag
		return toggle ? (state | mask) : (state & ~mask);
	}

	public int poll() {
		// Start with the current button state
		int state = buttonState;

		// Combine latched and external states
		int allStates = latchedState | externalState;

		// Notify the handler once, on the first button press
		if (!menuSent && buttonState != 0) {
			handler.sendEmptyMessage(200);
			// menuSent is reset only by start, not by clearState.
			menuSent = true;
		}

		// Apply button mappings
		state = maskButton(allStates, state, 1);
		state = maskButton(allStates, state, 2);
		state = maskButton(allStates, state, 0);
		state = maskButton(allStates, state, 0);

		// Flip toggle flag
		toggle = !toggle;

		return state;
	}

	public void start(Context context) {
		refreshPads(context);
		buttonState = 0;
		latchedState = 0;
		externalState = 0;
		toggle = false;
		menuSent = false;
	}

	public void clearState() {
		buttonState = 0;
		latchedState = 0;
		externalState = 0;
		toggle = false;
	}

	public void startPolling() {
		poller.resume();
	}

	public void pausePolling() {
		poller.pause();
	}

	public void stopPolling() {
		poller.disconnect();
	}

	public void onReset() {
	}

	private void onBindingUpdated(KeyBinding bind) {
	}

	public void refreshPads(Context context) {
		// Keeps the old array to compare with the newly loaded profiles.
		GamepadProfile[] localPads = pads;
		pads = GamepadProfile.loadAll(context);
		// Each cached binding loses its profile, so the next event matches it again against the
		// new profiles.
		for (int i = 0; i < primaryBindings.size(); i++) {
			KeyBinding bind = primaryBindings.get(i);
			bind.pad = null;
		}
		for (int i = 0; i < secondaryBindings.size(); i++) {
			KeyBinding bind = secondaryBindings.get(i);
			bind.pad = null;
		}
		if (!padsChanged(localPads, pads))
			return;
		// When the profile count differs, or any profile differs at the same index, the bindings
		// are dropped and rebuilt as events arrive.
		primaryBindings.clear();
		secondaryBindings.clear();
	}

	private boolean padsChanged(GamepadProfile[] localPads, GamepadProfile[] pads) {
		// The first load, with no earlier array, always counts as a change.
		if (this.pads == null || localPads == null || localPads.length != this.pads.length)
			return true;
		for (int i = 0; i < localPads.length; i++) {
			GamepadProfile pad = localPads[i];
			if (!pad.isSameAs(this.pads[i]))
				return true;
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String deviceName = GamepadProfile.getDeviceName(deviceId);
		String deviceDesc = GamepadProfile.getDeviceDescriptor(deviceId);
		KeyBinding bind = findBinding(deviceId, deviceName, deviceDesc, false);
		// Returning false leaves the caller to handle keys from devices that match no non-MOGA
		// profile.
		if (bind == null)
			return false;
		return applyBinding(bind, keyCode, false);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int deviceId = event.getDeviceId();
		String deviceName = GamepadProfile.getDeviceName(deviceId);
		String deviceDesc = GamepadProfile.getDeviceDescriptor(deviceId);
		KeyBinding bind = findBinding(deviceId, deviceName, deviceDesc, false);
		if (bind == null)
			return false;
		return applyBinding(bind, keyCode, true);
	}

	public void setExternalState(int state) {
        externalState = state;
    }

	private boolean applyBinding(KeyBinding bind, int keyCode, boolean keyUp) {
		if (bind.pad == null)
			return false;
		// Only the first button entry whose key code matches is used.
		for (int j = 0; j < bind.pad.getButtons().size(); j++) {
			GamepadProfile.ButtonBinding binding = bind.pad.getButtons().get(j);
			if (binding.keyCode != keyCode)
				continue;
			if (handleMenuKey(binding, keyUp)) {
				return true;
			}
			// Get the bitmask for this button on the current controller type
			int mask = (bind.type != TYPE_MOGA) ? binding.mask : binding.secondaryMask;
			if (keyUp) {
				// Key down sets the bit in buttonState, and also in latchedState for a turbo
				// button; key up clears it in both. A turbo button with mask 2, for example, sets
				// bit 2 in both on press and clears both on release.
				buttonState &= (~mask);
				// if turbo button, save it
				if (binding.turbo) {
					latchedState &= (~mask);
				}
			} else {
				buttonState |= mask;
				// if turbo button, save it
				if (binding.turbo) {
					latchedState |= mask;
				}
			}
			return true;
		}
		return false;
	}

	private boolean handleMenuKey(GamepadProfile.ButtonBinding binding, boolean keyUp) {
		// Names and message codes pair by index, so "QuickSave" sends 101. Only key down sends a
		// message, but key up is still consumed, so no bit is set either way.
		final String[] names = new String[]{"Menu", "ScreenShot", "QuickSave", "QuickLoad", "FastForward"};
		final int[] msgs = new int[]{104, 100, 101, 102, 103};
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (binding.name.equals(name)) {
				if (keyUp)
					return true;
				int msg = msgs[i];
				handler.sendEmptyMessage(msg);
				return true;
			}
		}
		return false;
	}

	private KeyBinding findBinding(int deviceId, String deviceName, String deviceDesc, boolean isMoga) {
		if (pads == null)
			return null;
		GamepadProfile pad = null;
		ArrayList<KeyBinding> bindings = isMoga ? secondaryBindings : primaryBindings;
		// An empty descriptor, as MOGA callbacks pass, skips straight to matching by device name.
		// Either way the profile must be enabled and its MOGA flag must match the source.
		if (!deviceDesc.isEmpty()) {
			for (int i = 0; i < pads.length; i++) {
				if (!pads[i].isEnabled() || pads[i].isMogaEnabled() != isMoga)
					continue;
				if (deviceDesc.equals(pads[i].getDescriptor())) {
					pad = pads[i];
					break;
				}
			}
		}
		if (pad == null && !deviceName.isEmpty()) {
			for (int i = 0; i < pads.length; i++) {
				if (!pads[i].isEnabled() || pads[i].isMogaEnabled() != isMoga)
					continue;
				if (deviceName.equals(pads[i].getDeviceName())) {
					pad = pads[i];
					break;
				}
			}
		}
		if (pad == null)
			return null;
		for (int i = 0; i < bindings.size(); i++) {
			KeyBinding bind = bindings.get(i);
			if (bind.deviceId != deviceId)
				continue;
			// A binding that refreshPads detached takes the newly found profile; otherwise the
			// cached profile is returned even if the search above found a different one.
			if (bind.pad != null) {
				return bind;
			} else {
				bind.pad = pad;
				bind.type = isMoga ? TYPE_MOGA : TYPE_NORMAL;
				onBindingUpdated(bind);
				return bind;
			}
		}
		// The first event from a device creates its binding.
		KeyBinding bind = new KeyBinding();
		bind.deviceId = deviceId;
		bind.pad = pad;
		bind.type = isMoga ? TYPE_MOGA : TYPE_NORMAL;
		onBindingUpdated(bind);
		bindings.add(bind);
		return bind;
	}

	@Override
	public void onButtonDown(int deviceId, String deviceName, int keyCode) {
		// MOGA events carry no descriptor, so only MOGA-enabled profiles with the same device name
		// can match.
		KeyBinding bind = findBinding(deviceId, deviceName, "", true);
		if (bind != null) {
			applyBinding(bind, keyCode, false);
		}
	}

	@Override
	public void onButtonUp(int deviceId, String deviceName, int keyCode) {
		KeyBinding bind = findBinding(deviceId, deviceName, "", true);
		if (bind != null) {
			applyBinding(bind, keyCode, true);
		}
	}
}
