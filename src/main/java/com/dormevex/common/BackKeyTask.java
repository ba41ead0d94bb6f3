/*
 * Started with execute, it runs one key injection off the UI thread and returns nothing; any
 * exception from the injection is swallowed, so a failed send only leaves the menu closed.
 */
package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Opens the activity's options menu by sending a MENU key press. The key is sent from the
 * background thread, because sendKeyDownUpSync must not run on the UI thread.
 */
public class BackKeyTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... params) {
		try {
			new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		} catch (Exception e) {
		}
		return null;
	}
}
