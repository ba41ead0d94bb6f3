/*
 * Robolectric tests for EditLayoutActivity, where the on-screen pad's buttons are moved, resized
 * and hidden. Each test first reads the layout as the game would build it, through a fresh VPad.
 * It then edits on the activity's LayoutView with synthetic touches and menu items, saves or
 * cancels, and builds a new VPad to see what was stored. Portrait and landscape layouts are stored
 * apart.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dalvoro.advanced.gba.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
	/**
	 * Finds the edit surface among the root frame's children by simple class name, returning null
	 * if none is there.
	 */
	static View layoutView(Activity activity) {
		FrameLayout root = activity.findViewById(R.id.FrameLayout_main);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i).getClass().getSimpleName().equals("LayoutView"))
				return root.getChildAt(i);
		}
		return null;
	}

	/**
	 * The pad as the game lays it out for a view of this size, with the saved layout applied.
	 */
	private static VPad gamePad(int width, int height) {
		// Each call builds a new pad, so it shows the layout stored at that moment; the scale is
		// set before the size.
		Context context = RuntimeEnvironment.getApplication();
		VPad vpad = new VPad(context, 4);
		vpad.setScale(1.0f);
		vpad.setSize(context, width, height);
		return vpad;
	}

	/**
	 * Sends one touch event at the rectangle's centre, shifted by dx and dy.
	 */
	private static void touch(View view, int action, Rect rect, int dx, int dy) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rect.centerX() + dx, rect.centerY() + dy, 0));
	}

	/**
	 * Down, move and up: this drags the touched button dx px to the left.
	 */
	private static void dragLeft(View view, Rect rect, int dx) {
		touch(view, MotionEvent.ACTION_DOWN, rect, 0, 0);
		touch(view, MotionEvent.ACTION_MOVE, rect, -dx, 0);
		touch(view, MotionEvent.ACTION_UP, rect, -dx, 0);
	}

	@Test
	public void longPressResizesTheButton() {
		Rect dpad = gamePad(320, 470).getRect(0);
		ActivityController<EditLayoutActivity> controller = Robolectric.buildActivity(EditLayoutActivity.class).setup();
		EditLayoutActivity activity = controller.get();
		touch(layoutView(activity), MotionEvent.ACTION_DOWN, dpad, 0, 0);
		// Holding the touch for the long-press timeout opens the button's context menu, from which
		// the largest size is then picked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		activity.onContextItemSelected(new RoboMenuItem(R.id.menu_editlayout_button_largest));
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_save);
		assertTrue(activity.isFinishing());

		// The largest d-pad is 208 px at density 1; its top left corner stays.
		Rect resized = gamePad(320, 470).getRect(0);
		assertEquals(new Rect(dpad.left, dpad.top, dpad.left + 208, dpad.top + 208), resized);
		controller.pause().stop().destroy();
	}

	@Test
	public void itemsDialogHidesQuickSave() {
		ActivityController<EditLayoutActivity> controller = Robolectric.buildActivity(EditLayoutActivity.class).setup();
		EditLayoutActivity activity = controller.get();
		// Opens the dialog that lists which buttons are shown.
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_items);
		// The list takes its checked items when it is laid out.
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking entry 1 unchecks it; after saving, button 10 is hidden while button 11 is still
		// shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_save);

		VPad vpad = gamePad(320, 470);
		assertFalse(vpad.isButtonVisible(10));
		assertTrue(vpad.isButtonVisible(11));
		controller.pause().stop().destroy();
	}

	@Test
	public void cancelDropsTheEdits() {
		Rect a = gamePad(320, 470).getRect(1);
		ActivityController<EditLayoutActivity> controller = Robolectric.buildActivity(EditLayoutActivity.class).setup();
		EditLayoutActivity activity = controller.get();
		// Button 1 is dragged 64 px left; cancel must then finish without storing the move.
		dragLeft(layoutView(activity), a, 64);
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_cancel);
		assertTrue(activity.isFinishing());
		assertEquals(a, gamePad(320, 470).getRect(1));
		controller.pause().stop().destroy();
	}

	/**
	 * A layout saved in landscape is used in landscape only.
	 */
	@Test
	public void landscapeKeepsItsOwnLayout() {
		// Landscape qualifiers make the activity edit the landscape layout, so the 470 × 320 pad
		// moves and the 320 × 470 pad keeps its rect.
		RuntimeEnvironment.setQualifiers("+land");
		Rect a = gamePad(470, 320).getRect(1);
		Rect portrait = gamePad(320, 470).getRect(1);
		ActivityController<EditLayoutActivity> controller = Robolectric.buildActivity(EditLayoutActivity.class).setup();
		EditLayoutActivity activity = controller.get();
		dragLeft(layoutView(activity), a, 64);
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_save);

		assertEquals(a.left - 64, gamePad(470, 320).getRect(1).left);
		assertEquals(portrait, gamePad(320, 470).getRect(1));
		controller.pause().stop().destroy();
	}
}
