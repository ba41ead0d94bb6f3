/*
 * Each engine frame is bracketed by beginFrame and endFrame: beginFrame sleeps until the next
 * shown frame is due and picks draw once per shown frame, and endFrame advances subIndex and
 * frameIndex and gathers the fps figures. shouldDrawFrame and isAtFrameBoundary read that state in
 * between. setSpeedScale may come from another thread, so the timing state is guarded by this
 * object's lock, while the sleep happens outside it.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.engine.GbaEngine;
import com.dalvoro.advanced.gba.emulator.R;

import java.util.Locale;

/**
 * Paces the loop thread to the engine's frame rate times the speed scale and decides which frames
 * are drawn. Above speed 1 one shown frame is made of several engine frames, and only the last of
 * them is at the frame boundary, where sound and video are handed over.
 */
public class FrameSkipper {
	// Further behind than this many frames, the timing restarts from now instead of catching up.
	private static final int MAX_LAG_FRAMES = 10;
	private FrameLayout layout = null;
	private TextView overlay = null;
	private boolean overlayShown = false;
	private AudioPlayer audio = null;
	/**
	 * 0 draws every frame, n > 0 one frame in n + 1, -1 skips only while behind time, -2 as -1 and
	 * at most every second frame.
	 */
	private int frameSkip = -1;
	private float speedScale = 1.0f;
	private int subFrames = 1;
	private long periodNanos = 0;
	/**
	 * Due time of the next shown frame in System.nanoTime units; 0 means the timing starts over at
	 * the next beginFrame.
	 */
	private long nextTime = 0;
	private int subIndex = 0;
	private int frameIndex = 0;
	private boolean behind = false;
	/**
	 * Whether the previous shown frame was drawn, which mode -2 uses to never draw two in a row.
	 */
	private boolean lastDrawn = false;
	private boolean draw = true;
	private long statTime = 0;
	private int shownCount = 0;
	private int emuCount = 0;

	public FrameSkipper(Context context, FrameLayout layout) {
		this.layout = layout;
		overlay = new TextView(context);
		overlay.setTextColor(Color.YELLOW);
		overlay.setBackgroundColor(0x80000000);
		setSpeedScale(1.0f);
	}

	public void start(Context context, AudioPlayer audioOutput) {
		audio = audioOutput;
		// Read on every start, so a changed setting applies from the next start on.
		frameSkip = Prefs.getIntPref(context, R.string.pref_key_graphics_frame_skip, -1);
		resetPattern();
		if (Prefs.isDebugEnabled(context)) {
			overlayShown = true;
			refresh();
		}
	}

	/**
	 * Adds the debug overlay again on top of the views laid out since.
	 */
	public void refresh() {
		if (overlayShown) {
			layout.removeView(overlay);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			layout.addView(overlay, lp);
		}
	}

	public void detachOverlay() {
		overlayShown = false;
		layout.removeView(overlay);
	}

	/**
	 * Makes the next beginFrame start timing from now and the skip count and statistics from zero.
	 */
	public synchronized void resetPattern() {
		nextTime = 0;
		subIndex = 0;
		frameIndex = 0;
		lastDrawn = false;
		statTime = 0;
	}

	public void sleepNanos(long nanos) {
		try {
			Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Waits for the start time of the next shown frame and decides whether it is drawn.
	 */
	public void beginFrame() {
		long wait = 0;
		synchronized (this) {
			if (subIndex == 0) {
				long now = System.nanoTime();
				// E.g. with a 16.7 ms period, a loop more than 167 ms late is put back on now; the
				// first call after a reset also lands here because nextTime is 0.
				if (nextTime == 0 || now - nextTime > periodNanos * MAX_LAG_FRAMES) {
					nextTime = now;
				}
				wait = nextTime - now;
				// Behind means at least one whole period late, which the -1 and -2 modes skip
				// drawing for.
				behind = now - nextTime >= periodNanos;
				nextTime += periodNanos;
				switch (frameSkip) {
					case -1:
						draw = !behind;
						break;
					case -2:
						draw = !behind && !lastDrawn;
						break;
					default:
						// E.g. frameSkip 2 draws frame indexes 0, 3, 6 and so on.
						draw = frameSkip <= 0 || frameIndex % (frameSkip + 1) == 0;
						break;
				}
				lastDrawn = draw;
			}
		}
		if (wait > 0) {
			sleepNanos(wait);
		}
	}

	/**
	 * Takes the frame result: negative on error, bit 1 set when a new picture was made.
	 */
	public void endFrame(int result) {
		String text = null;
		synchronized (this) {
			++emuCount;
			if (result >= 0 && (result & 1) == 1) {
				++shownCount;
			}
			// frameIndex counts shown frames: it moves on only after subFrames engine frames.
			if (++subIndex >= subFrames) {
				subIndex = 0;
				++frameIndex;
			}
			long now = System.nanoTime();
			// The first frame after a reset only starts the one-second window, so the first rates
			// are not skewed by the pause before it.
			if (statTime == 0) {
				statTime = now;
				shownCount = 0;
				emuCount = 0;
			} else if (now - statTime >= 1000000000L) {
				float sec = (now - statTime) / 1e9f;
				// Shown-picture rate, then engine-frame rate: e.g. 30 pictures in 60 frames over
				// one second reads 30.0 / 60.0 fps.
				text = String.format(Locale.US, "%.1f / %.1f fps", shownCount / sec, emuCount / sec);
				statTime = now;
				shownCount = 0;
				emuCount = 0;
			}
		}
		if (text != null && overlayShown) {
			final String s = text;
			overlay.post(new Runnable() {
				@Override
				public void run() {
					overlay.setText(s);
				}
			});
		}
	}

	public synchronized boolean shouldDrawFrame() {
		return draw && isAtFrameBoundary();
	}

	public synchronized boolean isAtFrameBoundary() {
		// With subFrames 1 every frame is at the boundary; with 4, only the fourth of each group.
		return subIndex == subFrames - 1;
	}

	/**
	 * Above 1 the scale is run as whole engine frames per shown frame, e.g. 4 for 4x; below 1 the
	 * frames are spaced further apart.
	 */
	public void setSpeedScale(float scale) {
		synchronized (this) {
			speedScale = scale;
			subFrames = Math.max(1, Math.round(scale));
			// E.g. at a frame rate of 60, scale 4 gives 4 frames per 16.7 ms, and scale 0.5 gives
			// 1 frame per 33.3 ms, since Math.round makes subFrames 1.
			periodNanos = (long) (1000000000.0 * subFrames / (GbaEngine.getFrameRate() * scale));
		}
		resetPattern();
		if (audio != null) {
			audio.setSpeed(scale);
		}
	}

	public float getSpeedScale() {
		return speedScale;
	}

	public static void resetPreferences(Context context) {
		Prefs.putDefaultInt(context, R.string.pref_key_graphics_frame_skip, -1);
	}
}
