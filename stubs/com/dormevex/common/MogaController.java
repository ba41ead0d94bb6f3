// Stand-in for the MOGA gamepad connection: no MOGA device is here, so it keeps the listener and
// its state and sends no button events.
package com.dormevex.common;

import android.content.Context;

public class MogaController {

	public interface MogaListener {
		void onButtonDown(int deviceId, String deviceName, int keyCode);
		void onButtonUp(int deviceId, String deviceName, int keyCode);
	}

	private MogaListener listener = null;
	private boolean paused = false;

	public void connect(Context context, MogaListener listener) {
		this.listener = listener;
		paused = false;
	}

	public void disconnect() {
		listener = null;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}
}
