/*
 * Puts a small text view at the top centre of the given layout and fills it with the time and
 * battery percentage from one broadcast receiver. start registers for battery and time-tick
 * broadcasts and stop unregisters, the registered flag making a second start or stop do nothing;
 * the view stays invisible until setOverlayVisibility shows it.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock and battery level shown at the top of the game screen. The text is refreshed on every
 * time tick and battery change between start and stop.
 */
public class StatusOverlay {
	private TextView view = null;
	private int batteryLevel = -1;
	private boolean registered = false;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update(intent);
		}
	};

	public StatusOverlay(Context context, float density, FrameLayout layout) {
		view = new TextView(context);
		// Sizes are in pixels scaled by density: 12 for the text and 2 for the padding, doubled at
		// the sides.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * density);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(0x80000000);
		int pad = (int) (2 * density);
		view.setPadding(pad * 2, pad, pad * 2, pad);
		view.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		layout.addView(view, lp);
	}

	public void start(Context context) {
		if (!registered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_TIME_TICK);
			// The battery broadcast is sticky, so the current level comes back at once.
			update(context.registerReceiver(receiver, filter));
			registered = true;
		}
	}

	public void stop(Context context) {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void setOverlayVisibility(int visibility) {
		view.setVisibility(visibility);
	}

	private void update(Intent intent) {
		if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Level as a whole percent of scale: level 50 of scale 200 gives 25; a missing level
			// gives -1, which hides the percentage, and a scale of 0 or less is taken as 100.
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / ((scale > 0) ? scale : 100);
		}
		// A time tick only redraws the clock and keeps the last battery level.
		String text = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
		if (batteryLevel >= 0) {
			text += "  " + batteryLevel + "%";
		}
		view.setText(text);
	}
}
