/*
 * Emulator activity that takes all game handling from BaseActivity and fills in only the
 * controller-settings hook, which launches the gamepad device screen.
 */
package com.dormevex.johngba;

import android.content.Intent;

import com.dormevex.common.BaseActivity;
import com.dormevex.common.GamePadDeviceActivity;

/**
 * The emulator screen. BaseActivity does the work; only the controller settings are opened here.
 */
public class MainActivity extends BaseActivity {
	@Override
	protected void openControllerSettings() {
		startActivity(new Intent(this, GamePadDeviceActivity.class));
	}
}
