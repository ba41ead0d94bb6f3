/*
 * Drives the save-data screen from the ROM list through the folder choice and the copies between
 * the ROM folder and the shared save folder. fromRomList stores preferences so the list opens on a
 * finished search with redirect off, then returns the intent its menu item starts. copy confirms
 * the latest dialog and waits for the background copy to finish. Each step checks file contents
 * left by the steps before it, so their order matters.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvoro.advanced.gba.emulator.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts the ROM list on a finished search of romPath (or none), picks menuId and returns the started intent. */
	static Intent fromRomList(String romPath, int menuId) {
		Application app = RuntimeEnvironment.getApplication();
		// The permission and the stored flags are set before setup, so the activity is built with
		// them in place.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RomList_Search", true)
				.putBoolean("RomList_Search6", true).putBoolean("SaveFileName_RedirectDir", false)
				.putString("RomList_Path0", romPath == null ? "" : romPath).commit();
		RomListActivity list = Robolectric.buildActivity(RomListActivity.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(menuId));
		return shadowOf(list).getNextStartedActivity();
	}

	static void write(File f, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/** Ticks the copy dialog's options, confirms it and waits for the copy thread. */
	private static void copy(boolean overwrite, boolean delete) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox_overwrite_dst)).setChecked(overwrite);
		((CheckBox) dialog.findViewById(R.id.checkBox_delete_src)).setChecked(delete);
		// Idling the main looper lets the click's work run before the progress dialog is fetched
		// as the latest one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Waits at most 200 rounds of 10 ms, about two seconds. Each round drains the looper so
		// that posts from the copy thread can close the dialog.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	@Test
	public void saveFolderChoiceAndCopy() throws Exception {
		File rom = folder.newFile("game.gba");
		String dir = folder.getRoot().getPath() + "/";
		write(new File(dir + "game.sav"), "rom-dir sav");
		write(new File(dir + "game.jg1"), "rom-dir state");
		// The shared folders must exist before the shared save is written into them.
		SavePaths.ensureDirectories();
		String sharedSav = SavePaths.getDirectory(SavePaths.TYPE_SAVE) + "game.sav";
		String sharedState = SavePaths.getDirectory(SavePaths.TYPE_STATE) + "game.jg1";
		write(new File(sharedSav), "shared sav");
		// The shared state is removed so the first copy has to create it, whatever earlier runs
		// left there.
		new File(sharedState).delete();

		Intent intent = fromRomList(rom.getPath(), R.id.menu_romlist_manage_save_data);
		assertEquals(SaveDataManageActivity.class.getName(), intent.getComponent().getClassName());
		SaveDataManageActivity activity = Robolectric.buildActivity(SaveDataManageActivity.class, intent).setup().get();
		ListView options = activity.findViewById(R.id.listView_save_data);

		// Folder choice: the ROM folder is checked; the shared folder turns redirect on and offers a copy.
		options.performItemClick(null, 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1, the ROM folder, is checked because fromRomList stored redirect off.
		assertEquals(1, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(0);
		assertTrue(SavePaths.isRedirectEnabled());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("SaveFileName_RedirectDir", false));
		// With neither option ticked, the existing shared save stays, the missing state is copied,
		// and the ROM folder keeps both files.
		copy(false, false);
		assertEquals("shared sav", read(sharedSav));
		assertEquals("rom-dir state", read(sharedState));
		assertTrue(new File(dir + "game.jg1").exists());

		// The copy row: overwrite replaces the shared file, delete-source empties the ROM folder.
		options.performItemClick(null, 1, 1);
		copy(true, false);
		assertEquals("rom-dir sav", read(sharedSav));
		assertTrue(new File(dir + "game.sav").exists());
		// Delete-source without overwrite keeps the shared file and drops the source.
		write(new File(sharedSav), "shared again");
		options.performItemClick(null, 1, 1);
		copy(false, true);
		// The shared save keeps "shared again", yet both ROM-folder files are deleted, including
		// game.jg1, whose shared copy already existed.
		assertEquals("shared again", read(sharedSav));
		assertFalse(new File(dir + "game.sav").exists());
		assertFalse(new File(dir + "game.jg1").exists());
		assertEquals("rom-dir state", read(sharedState));
		assertNull(ShadowToast.getLatestToast());

		// Back to the ROM folder: no copy, the notice instead.
		options.performItemClick(null, 0, 0);
		// Item 1 is the ROM folder. Choosing it turns redirect off and shows the notice dialog
		// instead of the copy dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(SavePaths.isRedirectEnabled());
		assertEquals(activity.getString(R.string.msg_kitkat_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
