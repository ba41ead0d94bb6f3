/*
 * Robolectric tests for CheatListActivity, the per-ROM cheat editor. Cheats are added through the
 * options menu and a dialog, toggled by clicking rows, and edited or removed from the long-press
 * menu. Each change is written to the file SavePaths gives for the ROM. One test runs the whole
 * path from the game's menu to the cheat screen and back, then reads the save file to see which
 * codes took effect.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvoro.advanced.gba.emulator.R;
import com.dormevex.johngba.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// The launcher makes the save folders on start.
		SavePaths.loadRedirectSetting(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds the activity through its full start-up sequence, so the list is filled before the
	 * test touches it.
	 */
	private CheatListActivity open(Intent intent) {
		return Robolectric.buildActivity(CheatListActivity.class, intent).setup().get();
	}

	private CheatListActivity open(String romPath) {
		return open(new Intent(RuntimeEnvironment.getApplication(), CheatListActivity.class).putExtra("path", romPath));
	}

	/** Fills the add or edit dialog and presses OK. */
	private static AlertDialog enter(String name, String code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view holds the name field first and the code field second.
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static void add(CheatListActivity cheats, String name, String code) {
		shadowOf(cheats).clickMenuItem(R.id.menu_cheat_add);
		enter(name, code);
	}

	private static String cheatFile(String romPath) throws Exception {
		return new String(Files.readAllBytes(new File(SavePaths.getCheatFile(romPath)).toPath()), "UTF-8");
	}

	@Test
	public void enabledCheatReachesEngineOnResume() throws Exception {
		File rom = folder.newFile("game.gba");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(new byte[512]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("Path", rom.getPath()).putExtra("AutoLoad", false);
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, intent).setup();
		game.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		game.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_cheat));
		ShadowActivity.IntentForResult request = shadowOf(game.get()).getNextStartedActivityForResult();
		// The game opens the cheat screen for a result with request code 4; the same request is
		// answered later.
		assertEquals(4, request.requestCode);
		game.pause().stop();
		CheatListActivity cheats = open(request.intent);
		add(cheats, "On", "0000ABCD 1234");
		add(cheats, "Off", "00001000 5678");
		// New cheats start checked, so clicking row 1 turns off the second code and leaves only
		// the first enabled.
		GamepadTest.clickRow((ListView) cheats.findViewById(R.id.listView_cheat), 1);
		cheats.finish();
		// The cheat screen's result code and intent are handed back to the game as the reply to
		// that request.
		shadowOf(game.get()).receiveResult(request.intent, shadowOf(cheats).getResultCode(), shadowOf(cheats).getResultIntent());
		game.restart().start().resume();
		game.windowFocusChanged(true);
		// About 1 s, 20 × 50 ms, of running the main looper gives the resumed game's posted work
		// time to run before the pause.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		game.pause();

		// The test expects the pause to have left a save file of at least 0x10000 bytes, read here
		// as the RAM.
		byte[] ram = new byte[0x10000];
		try (RandomAccessFile sav = new RandomAccessFile(SavePaths.getSaveFile(rom.getPath()), "r")) {
			sav.readFully(ram);
		}
		// Code 0000ABCD 1234 stores 0x1234 at 0xABCD low byte first: 0x34 there and 0x12 at
		// 0xABCE. The disabled 00001000 5678 leaves 0x1000 at 0.
		assertEquals(0x34, ram[0xABCD]);
		assertEquals(0x12, ram[0xABCE]);
		assertEquals(0, ram[0x1000]);
		game.stop().destroy();
	}

	@Test
	public void addRefusesInvalidCodeAndFileKeepsChanges() throws Exception {
		String romPath = new File(folder.getRoot(), "add.gba").getPath();
		CheatListActivity cheats = open(romPath);
		ListView list = cheats.findViewById(R.id.listView_cheat);
		// Lowercase hex is accepted and stored in uppercase, as the reopened row shows.
		add(cheats, "Money", "0000abcd 1234");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// An invalid code shows a toast and keeps the dialog open for correction.
		add(cheats, "Bad", "not a code");
		assertEquals(cheats.getString(R.string.msg_cheat_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// An empty name is allowed; the row then shows the code alone.
		add(cheats, "", "00001000 5678");
		assertEquals(2, list.getCount());
		assertTrue(list.isItemChecked(0));
		// Clicking the checked row unchecks it and sets RESULT_OK, marking the cheats as changed.
		GamepadTest.clickRow(list, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cheats).getResultCode());

		// A fresh screen for the same path reads the file back with names, codes and checked
		// states kept.
		CheatListActivity reopened = open(romPath);
		ListView rows = reopened.findViewById(R.id.listView_cheat);
		assertEquals(2, rows.getCount());
		assertEquals("Money\n0000ABCD 1234", rows.getItemAtPosition(0).toString());
		assertFalse(rows.isItemChecked(0));
		assertEquals("00001000 5678", rows.getItemAtPosition(1).toString());
		assertTrue(rows.isItemChecked(1));
	}

	@Test
	public void editAndDeleteFromLongPressMenu() throws Exception {
		String romPath = new File(folder.getRoot(), "edit.gba").getPath();
		CheatListActivity cheats = open(romPath);
		ListView list = cheats.findViewById(R.id.listView_cheat);
		add(cheats, "Money", "0000ABCD 1234");
		add(cheats, "Lives", "00001000 5678");

		cheats.onContextItemSelected(GamepadTest.contextItem(R.id.menu_cheat_edit, list, 0));
		// A bad code during an edit keeps the dialog open and leaves the row unchanged.
		assertTrue(enter("Money", "zz").isShowing());
		assertTrue(list.getItemAtPosition(0).toString().endsWith("1234"));
		assertFalse(enter("Gold", "0000abcd 9999").isShowing());
		assertEquals("Gold\n0000ABCD 9999", list.getItemAtPosition(0).toString());

		cheats.onContextItemSelected(GamepadTest.contextItem(R.id.menu_cheat_delete, list, 1));
		assertEquals(1, list.getCount());
		// Deleting rewrites the file at once, without the removed cheat.
		assertTrue(cheatFile(romPath).contains("Gold"));
		assertFalse(cheatFile(romPath).contains("Lives"));

		// The last one deleted removes the file.
		cheats.onContextItemSelected(GamepadTest.contextItem(R.id.menu_cheat_delete, list, 0));
		assertFalse(new File(SavePaths.getCheatFile(romPath)).exists());
	}
}
