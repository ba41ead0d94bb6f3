/*
 * Checks the on-screen pad inside a running game. Touches on the pad's rects become key bits read
 * through the surface's getKeyState, turbo alternates held keys between polls, the menu and quick
 * buttons queue their handler messages, and a layout saved in the editor moves a button in the
 * next game. startGame builds MainActivity on a small ROM file and lays out the pad, and tearDown
 * takes the game down. The last test builds a VirtualPad directly, without a game.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvoro.advanced.gba.emulator.R;
import com.dormevex.johngba.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VirtualPadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the running game so tearDown can close it; it is null while no game is open.
	 */
	private ActivityController<MainActivity> controller = null;

	/**
	 * Opens a ROM as RomListActivity does; the surface's size message then lays the pad out.
	 */
	private MainActivity startGame() throws Exception {
		File rom = new File(folder.getRoot(), "game.gba");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(new byte[512]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("Path", rom.getPath());
		intent.putExtra("AutoLoad", false);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		// Message 2 is sent by hand and the looper drained, so the pad's rects are set when
		// startGame returns.
		activity.messageHandler.sendEmptyMessage(2);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Queued messages are removed first so none runs against the destroyed activity.
			// Clearing controller makes a second call do nothing.
			controller.get().messageHandler.removeCallbacksAndMessages(null);
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private static MotionEvent event(int action, Rect rect, int dx, int dy) {
		return MotionEvent.obtain(0, 0, action, rect.centerX() + dx, rect.centerY() + dy, 0);
	}

	private static void tap(View view, Rect rect) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, rect, 0, 0));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, rect, 0, 0));
	}

	@Test
	public void touchesOnThePadGiveTheirKeys() throws Exception {
		MainActivity activity = startGame();
		GameSurfaceView view = activity.renderView;
		VPad vpad = activity.padLayout;

		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, vpad.getRect(1), 0, 0));
		// Holding rect 1 sets bit 1 and starts a 20 ms vibration.
		assertEquals(1, view.getKeyState());
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
		// A second pointer on the d-pad's upper right joins the held A.
		Rect dpad = vpad.getRect(0);
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
		a.x = vpad.getRect(1).centerX();
		a.y = vpad.getRect(1).centerY();
		MotionEvent.PointerCoords diagonal = new MotionEvent.PointerCoords();
		// An offset of a third of the pad's size up and right from its centre lands where bits 16
		// and 64 are set together.
		diagonal.x = dpad.centerX() + dpad.width() / 3;
		diagonal.y = dpad.centerY() - dpad.height() / 3;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// The pointer index shifted into the action marks pointer 1, the new one, as going down,
		// while pointer 0 stays on A.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, new MotionEvent.PointerCoords[] { a, diagonal }, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(1 | 16 | 64, view.getKeyState());
		// Lifting A leaves the d-pad; sliding off every button releases it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, ids,
				new MotionEvent.PointerCoords[] { a, diagonal }, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(16 | 64, view.getKeyState());
		// Rect 9, the picture, holds no button, so moving there drops every held key.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, vpad.getRect(9), 0, 0));
		assertEquals(0, view.getKeyState());
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, vpad.getRect(9), 0, 0));

		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, vpad.getRect(7), 0, 0));
		assertEquals(1 | 2, view.getKeyState());
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, vpad.getRect(7), 0, 0));
		assertEquals(0, view.getKeyState());

		// Once a gamepad is used the pad hides and its buttons stop answering.
		activity.messageHandler.sendEmptyMessage(200);
		shadowOf(Looper.getMainLooper()).idle();
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, vpad.getRect(1), 0, 0));
		assertEquals(0, view.getKeyState());
	}

	@Test
	public void turboFlipsHeldKeysOnAlternatePolls() throws Exception {
		MainActivity activity = startGame();
		// While rect 2 is held with setting 2, one poll gives 2 and the next 0. The assertions
		// below also accept the reverse start, and a third poll repeats the first.
		activity.setTurbo(2);
		activity.renderView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, activity.padLayout.getRect(2), 0, 0));
		int first = activity.renderView.getKeyState();
		int second = activity.renderView.getKeyState();
		assertEquals(2, first | second);
		assertNotEquals(first, second);
		assertEquals(first, activity.renderView.getKeyState());
	}

	@Test
	public void menuAndQuickButtonsSendTheirMessages() throws Exception {
		MainActivity activity = startGame();
		View menu = activity.renderView.getMenuButton();
		Rect rect = activity.padLayout.getRect(8);
		assertEquals(rect.left, menu.getLeft());
		assertEquals(rect.width(), menu.getWidth());
		activity.restoreEmulation();
		// The click only queues message 104; the popup shows once the looper drains.
		menu.performClick();
		assertTrue(activity.messageHandler.hasMessages(104));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());

		// Each quick rect's tap queues its own message. The messages are checked before the looper
		// runs, so they are still pending.
		tap(activity.renderView, activity.padLayout.getRect(10));
		tap(activity.renderView, activity.padLayout.getRect(11));
		tap(activity.renderView, activity.padLayout.getRect(12));
		assertTrue(activity.messageHandler.hasMessages(101));
		assertTrue(activity.messageHandler.hasMessages(102));
		assertTrue(activity.messageHandler.hasMessages(103));
	}

	@Test
	public void savedLayoutMovesTheButtonInTheGame() throws Exception {
		MainActivity game = startGame();
		Rect a = new Rect(game.padLayout.getRect(1));
		// The first game is closed before the editor opens, and the @After call later closes the
		// second game.
		tearDown();

		ActivityController<EditLayoutActivity> editor = Robolectric.buildActivity(EditLayoutActivity.class).setup();
		View layoutView = EditLayoutActivityTest.layoutView(editor.get());
		layoutView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, a, 0, 0));
		// A drag of 70 left and 40 up comes back from the saved layout as a move of 64 left and 40
		// up, as the assertion below expects.
		layoutView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, a, -70, -40));
		layoutView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, a, -70, -40));
		shadowOf(editor.get()).clickMenuItem(R.id.menu_editlayout_save);
		editor.pause().stop().destroy();

		game = startGame();
		Rect moved = game.padLayout.getRect(1);
		assertEquals(new Rect(a.left - 64, a.top - 40, a.right - 64, a.bottom - 40), moved);
		game.renderView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, moved, 0, 0));
		assertEquals(1, game.renderView.getKeyState());
	}

	/**
	 * X and Y are turbo A and B, and Y+B is turbo B; L latches in toggle mode. The game's own pad
	 * has no X and Y, so this pad is built with the turbo flag.
	 */
	@Test
	public void turboButtonsAndToggleMode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VPad vpad = new VPad(activity, 12);
		vpad.setScale(1.0f);
		vpad.setSize(activity, 320, 470);
		FrameLayout container = new FrameLayout(activity);
		// The pad is driven through handleTouch and pollButtons, with no surface in between.
		VirtualPad pad = new VirtualPad(activity, new Handler(Looper.getMainLooper()), container, vpad);

		pad.handleTouch(event(MotionEvent.ACTION_DOWN, vpad.getRect(13), 0, 0));
		// Holding rect 13 polls 0 then 1. Sliding to rect 15 switches the flip to bit 2, again
		// starting from 0.
		assertEquals(0, pad.pollButtons());
		assertEquals(1, pad.pollButtons());
		pad.handleTouch(event(MotionEvent.ACTION_MOVE, vpad.getRect(15), 0, 0));
		assertEquals(0, pad.pollButtons());
		assertEquals(2, pad.pollButtons());
		pad.handleTouch(event(MotionEvent.ACTION_UP, vpad.getRect(15), 0, 0));

		pad.setToggleMode(true);
		// In toggle mode, a tap on rect 5 leaves 512 set after the finger lifts, and a second tap
		// clears it.
		pad.handleTouch(event(MotionEvent.ACTION_DOWN, vpad.getRect(5), 0, 0));
		pad.handleTouch(event(MotionEvent.ACTION_UP, vpad.getRect(5), 0, 0));
		assertEquals(512, pad.pollButtons());
		pad.handleTouch(event(MotionEvent.ACTION_DOWN, vpad.getRect(5), 0, 0));
		pad.handleTouch(event(MotionEvent.ACTION_UP, vpad.getRect(5), 0, 0));
		assertEquals(0, pad.pollButtons());
	}
}
