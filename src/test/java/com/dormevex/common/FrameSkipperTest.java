package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.dalvoro.advanced.gba.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameSkipperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final FrameSkipper skipper = new FrameSkipper(context, new FrameLayout(context));

	private void start(int frameSkip) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_key_graphics_frame_skip), frameSkip + "").commit();
		skipper.start(context, new AudioPlayer(context));
	}

	/**
	 * Runs frames, the first of them taking slowMillis, and tells each: '.' inside a shown frame,
	 * 'x' drawn at the boundary, '-' skipped at the boundary.
	 */
	private String run(int frames, long slowMillis) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < frames; i++) {
			skipper.beginFrame();
			s.append(!skipper.isAtFrameBoundary() ? '.' : skipper.shouldDrawFrame() ? 'x' : '-');
			if (i == 0)
				skipper.sleepNanos(slowMillis * 1000000L);
			skipper.endFrame(1);
		}
		return s.toString();
	}

	private long millisFor(int frames) {
		long t = System.nanoTime();
		run(frames, 0);
		return (System.nanoTime() - t) / 1000000L;
	}

	@Test
	public void fixedSkipDrawsOneFrameInNPlusOne() {
		start(0);
		assertEquals("xxxx", run(4, 0));
		start(2);
		assertEquals("x--x--x", run(7, 0));
	}

	@Test
	public void autoSkipDrawsOnlyOnTime() {
		start(-1);
		assertEquals("xxxx", run(4, 0));
		// A slow frame puts the next ones behind time until the loop catches up.
		assertTrue(run(6, 60).matches("x-+x+"));
		// Far behind, the timing starts again from now instead of catching up.
		assertEquals("xx", run(2, 300));
		// -2 also draws at most every second frame.
		start(-2);
		assertEquals("x-x-x-", run(6, 0));
	}

	@Test
	public void aboveSpeedOneOnlyTheLastEngineFrameIsAtTheBoundary() {
		start(1);
		skipper.setSpeedScale(4.0f);
		assertEquals("...x...-...x", run(12, 0));
		skipper.setSpeedScale(0.5f);
		assertEquals("x-x", run(3, 0));
	}

	@Test
	public void pacesToFrameRateTimesSpeed() {
		start(0);
		skipper.setSpeedScale(0.5f);
		// 30 frames a second: ten frames start over nine periods.
		assertTrue(millisFor(10) >= 290);
		skipper.setSpeedScale(4.0f);
		long fast = millisFor(40);
		skipper.setSpeedScale(1.0f);
		assertTrue(fast >= 145 && fast < millisFor(40) / 2);
	}
}
