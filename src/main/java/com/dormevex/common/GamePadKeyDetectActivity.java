/*
 * Waits up to 15 seconds for a single button press and returns it to the caller with the device
 * name, descriptor, MOGA flag, key code and the row position it was given. Presses arrive either
 * as key events or through MogaController callbacks, and both go through matchesDevice so a
 * profile stays tied to one device. A Handler ticks the countdown once a second and finishes at
 * zero; a touch also finishes, and both leave without a result. The MOGA monitor is connected in
 * onCreate and paused, resumed and disconnected along with the activity.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvoro.advanced.gba.emulator.R;

/**
 * 눌려진 키확인창
 */
public class GamePadKeyDetectActivity extends Activity implements MogaController.MogaListener {
	private String descriptor = ""; //$NON-NLS-1$
	private String deviceName = ""; //$NON-NLS-1$
	private Handler handler = new Handler();
	private boolean isMoga = false;
	private MogaController monitor = new MogaController();
	/**
	 * Not used here, only echoed back so the caller knows which binding row to set.
	 */
	private int position = -1;
	/**
	 * Seconds left; each tick subtracts one, so with 15 the screen closes after 15 ticks.
	 */
	private int countdown = 15;
	private TextView messageView = null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keydetect);
		
		monitor.connect(this, this);
		deviceName = getIntent().getStringExtra("DeviceName");
		// A missing name becomes empty so the isEmpty checks in matchesDevice can run on it.
		if (deviceName == null)
			deviceName = ""; //$NON-NLS-1$
		position = getIntent().getIntExtra("Position", -1);
		isMoga = getIntent().getBooleanExtra("Moga", false);
		descriptor = getIntent().getStringExtra("Descriptor");
		
		messageView = (TextView) findViewById(R.id.textView_gamepad_keydetect_msg);
		updateCountdownText();
		startCountdown();
		
		if (DeviceUtils.isHoneycombOrLater()) {
			// 액션바의 홈 아이콘을 숨긴다.
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the pending tick so it cannot fire after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		monitor.disconnect();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		monitor.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		monitor.resume();
	}
	
	private void updateCountdownText() {
		messageView.setText(String.format(getString(R.string.msg_gamepad_keydetect), countdown));
	}
	
	private void startCountdown() {
		// Each tick schedules the next one only while time remains, so at most one tick is
		// pending.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdown -= 1;
				updateCountdownText();
				if (countdown <= 0)
					finish();
				else
					startCountdown();
			}
		}, 1000);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touching anywhere cancels detection.
		finish();
		return super.onTouchEvent(event);
	}

	/**
	 * If the caller gave neither name nor descriptor, as for a new profile, any device is
	 * accepted. Otherwise the MOGA kind must match, then descriptors are compared when both sides
	 * have one, else names when both have one, else the press is rejected. For example, with an
	 * expected name "Pad" and no expected descriptor, a key with descriptor "x" and name "Pad"
	 * matches by name.
	 */
	boolean matchesDevice(boolean isMoga, String deviceName, String descriptor) {
		if (this.deviceName.isEmpty() && this.descriptor.isEmpty())
			return true;
		
		if (this.isMoga != isMoga)
			return false;
		
		if (!this.descriptor.isEmpty() && !descriptor.isEmpty()) {
			return this.descriptor.equals(descriptor);
		}
		else if (!this.deviceName.isEmpty() && !deviceName.isEmpty()) {
			return this.deviceName.equals(deviceName);
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
			// System keys keep their default handling and never count as a detection.
			return super.onKeyDown(keyCode, event);
		}
		
		String deviceName = GamepadProfile.getDeviceName(event.getDeviceId());
		String descriptor = GamepadProfile.getDeviceDescriptor(event.getDeviceId());
		// A key from a device with neither name nor descriptor is consumed and ignored, and the
		// countdown keeps running.
		if (deviceName.isEmpty() && descriptor.isEmpty())
			return true;
		
		// Key events are always treated as non-MOGA, so a profile bound to a MOGA controller
		// rejects them.
		if (!matchesDevice(false, deviceName, descriptor)) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return true;
		}

		Intent intent = new Intent();
		intent.putExtra("DeviceName", deviceName);
		intent.putExtra("Position", position);
		intent.putExtra("Moga", false);
		intent.putExtra("KeyCode", keyCode);
		intent.putExtra("Descriptor", descriptor);
		setResult(RESULT_OK, intent);
		finish();
		
		return true;
	}

	@Override
	public void onButtonDown(int button, String deviceName, int keyCode) {
		// MOGA presses carry no descriptor, so only the name comparison can succeed for them.
		if (!matchesDevice(true, deviceName, "")) { //$NON-NLS-1$
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("DeviceName", deviceName);
		intent.putExtra("Position", position);
		intent.putExtra("Moga", true);
		intent.putExtra("KeyCode", keyCode);
		intent.putExtra("Descriptor", ""); //$NON-NLS-1$
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onButtonUp(int button, String deviceName, int keyCode) {
	}
}
