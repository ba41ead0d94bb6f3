/*
 * Robolectric tests that launch MainActivity with a ROM path and an AutoLoad flag, drive it
 * through menus, dialogs, the state list and the virtual pad, and check the saves, screenshots,
 * notification, speed setting and status text that result. The emulation loop runs on its own
 * thread once the window has focus, so each test launches, gives focus, then waits in runFrames by
 * polling GbaEngine's static frameCount while idling the main looper. That count also tells which
 * state got loaded; where an exact value matters it is read after focus is dropped or the activity
 * is closed, when the loop no longer advances it.
 */
package com.dormevex.johngba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoro.advanced.gba.emulator.R;
import com.dormevex.audioengine.AudioEngine;
import com.dormevex.common.EmuService;
import com.dormevex.common.GamePadDeviceActivity;
import com.dormevex.common.GameSurfaceView;
import com.dormevex.common.SavePaths;
import com.dormevex.common.StateListActivity;
import com.dormevex.common.VPad;
import com.dormevex.engine.GbaEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The emulator screen started as the ROM list starts it, on a small ROM file titled TESTROM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	/**
	 * Its path is both the intent's Path extra and the key SavePaths turns into save, state and
	 * auto-state file names.
	 */
	private File rom;
	/**
	 * Null while no activity is running, so close() can be called twice, by a test and then by
	 * tearDown, without a second shutdown.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granted on the shadow application before any launch, so the run needs no permission
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rom = new File(Environment.getExternalStorageDirectory(), "test.gba");
		byte[] data = new byte[4096];
		// GbaEngine.open reads the title from offset 0xa0 up to 0xac or the first zero byte, so
		// the zeros after these seven bytes make the ROM name exactly TESTROM.
		System.arraycopy("TESTROM".getBytes("US-ASCII"), 0, data, 0xa0, 7);
		write(rom, data);
	}

	@After
	public void tearDown() {
		// Shuts the activity down even when a test fails midway, so no loop from one test keeps
		// running into the next.
		close();
	}

	private static void write(File file, byte[] data) throws Exception {
		// Parents are made first, as neither external storage nor the save folder is there until
		// something writes into it.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private void launch(boolean autoLoad) {
		// With AutoLoad true the auto state is loaded at start, with false the ROM starts fresh,
		// as autoStateIsSavedOnPauseAndLoadedOnStart checks.
		Intent intent = new Intent(app, MainActivity.class).putExtra("Path", rom.getPath()).putExtra("AutoLoad", autoLoad);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// The loop thread is started from a message; it runs frames once the window has focus.
		idle();
	}

	private void close() {
		if (controller != null) {
			// The order follows the Android lifecycle; the pause step is where the auto state is
			// written.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private static void idle() {
		// Runs only what is queued on the main thread; the loop thread is not waited for, so
		// callers that need frames sleep and idle in turn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void focus(boolean hasFocus) {
		controller.windowFocusChanged(hasFocus);
		idle();
	}

	private static int frames() {
		// Counts doFrame calls since the ROM was opened or reset, or holds the value a loaded
		// state stored.
		return (Integer) ReflectionHelpers.getStaticField(GbaEngine.class, "frameCount");
	}

	private static void runFrames(int n) throws InterruptedException {
		// The target is relative: with 7 frames done and n = 5 it waits until the count reaches
		// 12.
		int target = frames() + n;
		// At most 500 rounds of 20 ms, about ten seconds, with the main looper idled each round so
		// messages posted there still run.
		for (int i = 0; i < 500 && frames() < target; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("frames run", frames() >= target);
	}

	private AlertDialog clickForDialog(int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
		// Gives the dialog shown last, so it is read right after the click; the cast holds only
		// for items that open an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a row of the state list opened from the menu and hands its result back. */
	private void pickState(int menuId, int position) {
		shadowOf(activity).clickMenuItem(menuId);
		// Robolectric records the started activity without running it, so the list is built by
		// hand from that same intent.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<StateListActivity> list = Robolectric.buildActivity(StateListActivity.class, started.intent).setup();
		ListView rows = list.get().findViewById(R.id.listView_state);
		rows.performItemClick(null, position, position);
		// Hands the list's result code and intent to the activity as if the list had returned.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list.get()).getResultCode(),
				shadowOf(list.get()).getResultIntent());
		list.destroy();
		// Lets the activity act on the result before the test checks the frame count.
		idle();
	}

	/** Taps a button of the virtual pad, placed as the activity places it. */
	private void tapPad(int button) {
		FrameLayout layout = activity.findViewById(R.id.FrameLayout_main);
		// A second pad laid out from the same frame size and display density gives the same button
		// rectangles as the one on screen.
		VPad pad = new VPad(activity, 4);
		pad.setScale(activity.getResources().getDisplayMetrics().density);
		pad.setSize(activity, layout.getWidth(), layout.getHeight());
		Rect r = pad.getRect(button);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof GameSurfaceView) {
				// A down and up pair at the button's centre is a tap; only the game surface
				// receives it.
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
			}
		}
		idle();
	}

	private TextView findText(String regex) {
		FrameLayout layout = activity.findViewById(R.id.FrameLayout_main);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// String.matches needs the whole text to match, and only direct children of the main
			// frame are searched; null when none matches.
			if (v instanceof TextView && ((TextView) v).getText().toString().matches(regex))
				return (TextView) v;
		}
		return null;
	}

	@Test
	public void runsFramesAndNotifiesTheRom() throws Exception {
		launch(true);
		focus(true);
		runFrames(10);
		// The start request is only recorded, so the service is built from its intent and created
		// here to read its foreground notification.
		ServiceController<EmuService> service = Robolectric.buildService(EmuService.class,
				shadowOf(app).getNextStartedService()).create();
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("TESTROM", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AppConfig.accentColor, n.color);
		service.destroy();
	}

	@Test
	public void savesToASlotAndLoadsItBack() throws Exception {
		launch(true);
		focus(true);
		runFrames(5);
		// Focus is dropped so the loop stops and the count read next is the one the saved state
		// holds.
		focus(false);
		int saved = frames();
		// The save list holds the ten slots only; row 1 is the second slot.
		pickState(R.id.menu_main_save_state, 1);
		assertTrue(new File(SavePaths.getStateFile(rom.getPath(), 1)).exists());
		focus(true);
		runFrames(5);
		focus(false);
		// The load list starts with the startup and undo rows.
		pickState(R.id.menu_main_load_state, 3);
		// Loading rolls the count back over the five frames run after the save.
		assertEquals(saved, frames());
	}

	@Test
	public void quickSavesAndLoadsTheFirstSlot() throws Exception {
		launch(true);
		// No GL surface reports its size here, so the pad is laid out on the next resume.
		controller.pause().resume();
		idle();
		focus(true);
		runFrames(5);
		// Button 10 quick-saves to slot 0, as the file check after it shows.
		tapPad(10);
		assertTrue(new File(SavePaths.getStateFile(rom.getPath(), 0)).exists());
		runFrames(30);
		int before = frames();
		tapPad(11);
		// Button 11 quick-loads slot 0; the count falls back past the 30 frames run since the
		// save, so a drop of more than 20 leaves room for frames run during the taps.
		assertTrue(frames() < before - 20);
	}

	@Test
	public void screenshotsTakeTheNextFreeNumber() throws Exception {
		launch(true);
		focus(true);
		runFrames(2);
		shadowOf(activity).clickMenuItem(R.id.menu_main_screenshot);
		shadowOf(activity).clickMenuItem(R.id.menu_main_screenshot);
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		// Both names come from the ROM title, and the second shot takes number 2 because
		// TESTROM-1.png already exists.
		assertTrue(new File(dir, "TESTROM-1.png").length() > 0);
		assertTrue(new File(dir, "TESTROM-2.png").length() > 0);
	}

	@Test
	public void speedFromTheDialogReachesPacingAndSound() throws Exception {
		launch(true);
		focus(true);
		runFrames(2);
		clickForDialog(R.id.menu_main_fastforward).getListView().performItemClick(null, 1, 1);
		// Idling lets the choice apply before the test reads AudioEngine's static stretch, the
		// ratio last passed to audioStretchSetStretch.
		idle();
		// Half speed stretches the sound to twice its length.
		assertEquals(2.0f, (Float) ReflectionHelpers.getStaticField(AudioEngine.class, "stretch"), 0);
		// The dialog preselects the pacing's speed.
		assertEquals(1, clickForDialog(R.id.menu_main_fastforward).getListView().getCheckedItemPosition());
	}

	@Test
	public void resetIsUndoneThroughTheUndoState() throws Exception {
		launch(true);
		focus(true);
		runFrames(5);
		focus(false);
		int before = frames();
		// The positive button confirms the reset, which sets the frame count to 0.
		clickForDialog(R.id.menu_main_reset).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, frames());
		// Row 1 of the load list is the undo row, which holds the state from just before the
		// reset.
		pickState(R.id.menu_main_load_state, 1);
		assertEquals(before, frames());
	}

	@Test
	public void exitKeepsOrRestoresTheSaveTakenAtLaunch() throws Exception {
		File sav = new File(SavePaths.getSaveFile(rom.getPath()));
		// Six bytes, so a later length of 6 shows this file came back, unlike the 0x10000 bytes of
		// RAM that closing the ROM writes.
		write(sav, "LAUNCH".getBytes("US-ASCII"));
		launch(true);
		focus(true);
		runFrames(2);
		// The neutral button leaves without keeping play: the result is canceled but still names
		// the ROM.
		clickForDialog(R.id.menu_main_exit).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(rom.getPath(), shadowOf(activity).getResultIntent().getStringExtra("Path"));
		// The save is checked only after close, since the save RAM is written as the ROM is
		// closed.
		close();
		assertEquals(6, sav.length());

		// The second run starts again from the six-byte save restored above.
		launch(true);
		focus(true);
		runFrames(2);
		clickForDialog(R.id.menu_main_exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		close();
		// The save RAM written while playing is kept and the launch snapshot dropped.
		assertEquals(0x10000, sav.length());
		assertFalse(new File(sav.getPath() + "0").exists());
	}

	@Test
	public void autoStateIsSavedOnPauseAndLoadedOnStart() throws Exception {
		launch(true);
		focus(true);
		runFrames(5);
		close();
		// Read after close, when the loop has stopped, so it equals the count stored in the auto
		// state.
		int saved = frames();
		assertTrue(new File(SavePaths.getAutoStateFile(rom.getPath())).exists());
		launch(true);
		// No focus is given, so no frame runs and the count is exactly the loaded one.
		assertEquals(saved, frames());
		close();
		launch(false);
		// Without AutoLoad the freshly opened ROM starts at frame 0.
		assertEquals(0, frames());
	}

	@Test
	public void debugSettingShowsFrameRates() throws Exception {
		// Set before launch so the activity sees the debug setting when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_other_debug), true).commit();
		launch(true);
		focus(true);
		// Waits up to 100 rounds of 20 ms for a text ending in fps, which needs frames to run and
		// therefore focus.
		for (int i = 0; i < 100 && findText(".*fps") == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(findText(".*fps") != null);
	}

	@Test
	public void clockAndBatteryShownWhileInGame() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
		launch(true);
		// Level 57 on a scale of 100 from the sticky broadcast gives 57%, shown after a two-digit
		// hour and minute.
		TextView status = findText("\\d\\d:\\d\\d +57%");
		assertEquals(View.VISIBLE, status.getVisibility());
		controller.pause();
		assertEquals(View.INVISIBLE, status.getVisibility());
		// Resumed again so close() in tearDown pauses an activity that is running.
		controller.resume();
	}

	@Test
	public void controllerItemOpensGamepadSettings() {
		launch(true);
		shadowOf(activity).clickMenuItem(R.id.menu_main_controller);
		assertEquals(GamePadDeviceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
