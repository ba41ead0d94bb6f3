package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalvoro.advanced.gba.emulator.R;
import com.dormevex.common.RomList.RomEntry;
import com.dormevex.johngba.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The ROM list features, each through RomListActivity as the launcher starts it, on ROM files made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RomListActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private SharedPreferences prefs;
	private File root;
	private RomListActivity activity;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		root = tmp.newFolder("roms").getCanonicalFile();
		prefs.edit().putString("RomList_RomRootDir", root.getPath()).putBoolean("SaveFileName_RedirectDir", true).commit();
		SavePaths.loadRedirectSetting(app);
	}

	/** Writes size bytes at path, making its folders. */
	static File write(String path, int size) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	private String rom(String name, int size) throws IOException {
		return write(root + "/" + name, size).getPath();
	}

	/** A zip at root/name holding one ROM of size bytes. */
	private File zip(String name, String entry, int size) throws IOException {
		File zip = new File(root, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(new byte[size]);
		}
		return zip;
	}

	/** Starts the launcher and waits for its first search. */
	private void start() {
		activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		waitSearch();
	}

	/** Waits until the search whose progress dialog is showing has ended on the main looper. */
	private void waitSearch() {
		Dialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				progress = d;
		for (int i = 0; i < 400 && progress.isShowing(); i++) {
			idle(10);
		}
		assertFalse(progress.isShowing());
	}

	private static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
		ShadowLooper.idleMainLooper();
	}

	private List<String> names() {
		ListView list = activity.findViewById(R.id.listView_rom);
		List<String> n = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			n.add(((RomEntry) list.getAdapter().getItem(i)).baseName);
		return n;
	}

	/** The context menu item id as a long press on the row named name gives it. */
	private void context(int id, String name) {
		final int pos = names().indexOf(name);
		ContextMenu menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.findViewById(R.id.listView_rom), null);
		assertTrue(menu.findItem(id) != null);
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks item which of the latest choice dialog and presses OK, which stays off until then. */
	private static void chooseAndOk(int which) {
		AlertDialog d = dialog();
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		shadowOf(d).clickOnItem(which);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void menu(int id) {
		activity.findViewById(R.id.buttonMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void searchesOnFirstStartButtonAndMenu() throws IOException {
		rom("a/Alpha.gba", 4096);
		zip("Beta.zip", "beta.gba", 4096);
		write(root + "/notes.txt", 10);
		start();
		assertEquals(Arrays.asList("Alpha", "Beta"), names());
		assertTrue(prefs.getBoolean("RomList_Search", false));

		rom("Gamma.gba", 2048);
		activity.findViewById(R.id.buttonSearch).performClick();
		waitSearch();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names());

		rom("Delta.agb", 2048);
		menu(R.id.menu_romlist_search);
		waitSearch();
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), names());
		// A new start shows the saved list without searching.
		activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		assertEquals(4, names().size());
	}

	@Test
	public void asksForStorageThenSearches() throws IOException {
		rom("Game.gba", 1024);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		TextView info = activity.findViewById(R.id.textView_list_info);
		assertEquals(app.getString(R.string.msg_romlist_no_permission), info.getText().toString());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
		waitSearch();
		assertEquals(Arrays.asList("Game"), names());
	}

	@Test
	public void choosesRomFolderThenSearchesIt() throws IOException {
		rom("sub/InSub.gba", 1024);
		rom("Zed/InZed.gba", 1024);
		start();
		activity.findViewById(R.id.buttonRomDir).performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(root.getPath(), pick.intent.getStringExtra("StartPath"));
		RomDirActivity dirs = Robolectric.buildActivity(RomDirActivity.class, pick.intent).setup().get();
		ListView list = dirs.findViewById(R.id.listView_dir);
		TextView path = dirs.findViewById(R.id.textView_path);
		// Folders only, without regard to case.
		assertEquals("sub", list.getItemAtPosition(0));
		assertEquals("Zed", list.getItemAtPosition(1));
		assertEquals(2, list.getCount());
		// A folder gone since it was listed can't be entered: the list and the folder stay.
		new File(root, "Zed/InZed.gba").delete();
		new File(root, "Zed").delete();
		list.performItemClick(null, 1, 1);
		assertEquals(root.getPath(), path.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(root + "/sub", path.getText().toString());
		assertEquals(0, list.getCount());
		dirs.findViewById(R.id.buttonBack).performClick();
		assertEquals(root.getPath(), path.getText().toString());
		list.performItemClick(null, 0, 0);
		dirs.findViewById(R.id.buttonSelectHere).performClick();
		assertTrue(dirs.isFinishing());
		assertEquals(root + "/sub", shadowOf(dirs).getResultIntent().getStringExtra("ResultPath"));

		shadowOf(activity).receiveResult(pick.intent, shadowOf(dirs).getResultCode(), shadowOf(dirs).getResultIntent());
		waitSearch();
		assertEquals(Arrays.asList("InSub"), names());
		assertEquals(root + "/sub", prefs.getString("RomList_RomRootDir", ""));

		RomDirActivity other = Robolectric.buildActivity(RomDirActivity.class, pick.intent).setup().get();
		other.findViewById(R.id.buttonDefault).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
		assertEquals("/", shadowOf(other).getResultIntent().getStringExtra("ResultPath"));
	}

	/** Picks item which of the sort dialog and returns the names in the new order. */
	private List<String> sortBy(int which) {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_romlist_sort_type));
		shadowOf(dialog()).clickOnItem(which);
		return names();
	}

	@Test
	public void sortsByEachKindAndReversesOnSameKind() throws IOException {
		String alpha = rom("b/Alpha.gba", 3000);
		rom("a/Beta.gba", 1000);
		String gamma = rom("c/Gamma.gba", 2000);
		write(SavePaths.getAutoStateFile(alpha), 10).setLastModified(1000000000000L);
		write(SavePaths.getAutoStateFile(gamma), 10).setLastModified(1100000000000L);
		start();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names());
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), sortBy(0));
		assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), sortBy(1));
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), sortBy(2));
		// Newest first, never played last; again gives the reverse.
		assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), sortBy(3));
		assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), sortBy(3));
		assertEquals(3, prefs.getInt("RomList_SortType", -1));
		assertTrue(prefs.getBoolean("RomList_SortReverse", false));
	}

	@Test
	public void viewTypesAndThumbnailFromAutoState() throws IOException {
		String path = rom("Alpha.gba", 1024);
		Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File jsa = write(SavePaths.getAutoStateBackupFile(path), 0);
		try (FileOutputStream out = new FileOutputStream(jsa)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		start();
		ListView list = activity.findViewById(R.id.listView_rom);
		GridView grid = activity.findViewById(R.id.gridView_rom);
		int[] columns = new int[3];
		for (int type : new int[] {1, 2, 0}) {
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_romlist_view_type));
			shadowOf(dialog()).clickOnItem(type);
			idle(0);
			assertEquals(type, prefs.getInt("RomList_ViewType", -1));
			assertEquals(type == 0, list.getVisibility() == View.VISIBLE);
			assertEquals(type != 0, grid.getVisibility() == View.VISIBLE);
			columns[type] = grid.getNumColumns();
			if (type == 2) {
				// The cell's picture is loaded off the main thread.
				ImageView image = grid.getChildAt(0).findViewById(R.id.imageView_romitem_image);
				for (int i = 0; i < 100 && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(120, 80) != Color.RED; i++)
					idle(10);
				Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
				assertEquals(Color.RED, shown.getPixel(120, 80));
			}
		}
		// The dense grid has more columns.
		assertTrue(columns[1] > columns[2]);
	}

	@Test
	public void hidesDuplicateFilesUntilToggled() throws IOException {
		rom("x/Dup.gba", 2048);
		rom("y/Dup.gba", 2048);
		rom("z/Other.gba", 2048);
		start();
		assertEquals(Arrays.asList("Dup", "Other"), names());
		menu(R.id.menu_romlist_hide_duplicate_files);
		assertEquals(Arrays.asList("Dup", "Dup", "Other"), names());
		assertFalse(prefs.getBoolean("RomList_HideDuplicateFiles", true));
		activity.findViewById(R.id.buttonMenu).performClick();
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_romlist_hide_duplicate_files).isChecked());
	}

	@Test
	public void showsRomInfo() throws IOException {
		File zip = zip("Pack.zip", "pack.gba", 8192);
		write(SavePaths.getAutoStateFile(zip.getPath()), 10);
		start();
		context(R.id.menu_romlistctx_show_info, "Pack");
		String info = shadowOf(dialog()).getMessage().toString();
		assertTrue(info, info.startsWith("File: Pack.zip\nFolder: " + root + "/\nSize: " + zip.length() + " B\nUncompressed: 8.0 KB\n"));
		assertTrue(info, info.endsWith("(today)"));
	}

	@Test
	public void renamesRomWithSaveFilesAndRefusesBadNames() throws IOException {
		String path = rom("Game.gba", 1024);
		String[] saves = {SavePaths.getSaveFile(path), SavePaths.getStateFile(path, 1), SavePaths.getAutoStateBackupFile(path)};
		for (String save : saves)
			write(save, 10);
		start();
		context(R.id.menu_romlistctx_rename, "Game");
		AlertDialog d = dialog();
		EditText edit = (EditText) shadowOf(d).getView();
		assertEquals("Game", edit.getText().toString());
		for (String bad : new String[] {"a.b", "a*", "a/b", "a\\b", "a\"", "a:", "a?", "a<", "a>", "a|"}) {
			edit.setText(bad);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(app.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(d.isShowing());
		assertTrue(new File(path).exists());
		rom("Taken.gba", 1);
		edit.setText("Taken");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.msg_romlist_error_rename), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(path).exists());
		edit.setText("New");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		String renamed = root + "/New.gba";
		assertTrue(new File(renamed).exists());
		assertFalse(new File(path).exists());
		assertEquals(renamed, prefs.getString("RomList_Path0", ""));
		assertEquals(Arrays.asList("New"), names());
		String[] moved = {SavePaths.getSaveFile(renamed), SavePaths.getStateFile(renamed, 1), SavePaths.getAutoStateBackupFile(renamed)};
		for (int i = 0; i < saves.length; i++) {
			assertFalse(new File(saves[i]).exists());
			assertTrue(new File(moved[i]).exists());
		}
	}

	@Test
	public void deletesRomThreeWays() throws IOException {
		String[] paths = {rom("Alpha.gba", 1024), rom("Beta.gba", 1024), rom("Gamma.gba", 1024)};
		for (String path : paths)
			write(SavePaths.getSaveFile(path), 10);
		start();
		for (int choice = 0; choice < 3; choice++) {
			String name = names().get(0);
			context(R.id.menu_romlistctx_del_rom, name);
			chooseAndOk(choice);
			assertFalse(names().contains(name));
			assertEquals(choice == 0, new File(paths[choice]).exists());
			assertEquals(choice < 2, new File(SavePaths.getSaveFile(paths[choice])).exists());
		}
		// Removed entries stay as "/" so the stored list keeps its numbering; an empty list searches again.
		assertEquals("/", prefs.getString("RomList_Path0", ""));
		assertEquals(0, RomListActivity.loadRomPaths(prefs).size());
		assertFalse(prefs.getBoolean("RomList_Search", true));
	}

	@Test
	public void deletesEachKindOfData() throws IOException {
		String path = rom("Game.gba", 1024);
		String[] files = {SavePaths.getAutoStateFile(path), SavePaths.getAutoStateBackupFile(path),
				SavePaths.getStateFile(path, 0), SavePaths.getStateBackupFile(path, 9),
				SavePaths.getSaveFile(path), SavePaths.getRtcFile(path), SavePaths.getCheatFile(path)};
		// Files each choice of title_array_del_data removes, by index in files; the last is all.
		int[][] removed = {{0, 1}, {2, 3}, {4, 5}, {6}, {0, 1, 2, 3, 4, 5, 6}};
		write(files[0], 10);
		start();
		for (int choice = 0; choice < removed.length; choice++) {
			for (String f : files)
				write(f, 10);
			context(R.id.menu_romlistctx_del_data, "Game");
			chooseAndOk(choice);
			for (int i = 0; i < files.length; i++) {
				boolean gone = false;
				for (int r : removed[choice])
					gone |= r == i;
				assertEquals(choice + ":" + files[i], !gone, new File(files[i]).exists());
			}
			if (choice == 0) {
				// The row reads "Not played" at once, not only after a new start.
				ListView list = activity.findViewById(R.id.listView_rom);
				View row = list.getAdapter().getView(0, null, list);
				String sub = ((TextView) row.findViewById(R.id.textView_romitem_subinfo)).getText().toString();
				assertTrue(sub, sub.startsWith(app.getString(R.string.msg_romlist_not_played)));
			}
		}
		assertTrue(new File(path).exists());
	}

	@Test
	public void showsRomNotFoundAndHelp() {
		start();
		AlertDialog notFound = dialog();
		assertEquals(app.getString(R.string.msg_rom_not_found), shadowOf(notFound).getMessage().toString());
		TextView info = activity.findViewById(R.id.textView_list_info);
		assertEquals(app.getString(R.string.msg_romlist_no_game_file), info.getText().toString());
		assertFalse(prefs.getBoolean("RomList_Search", true));
		notFound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotEquals(notFound, dialog());
		assertNotNull(dialog().findViewById(R.id.textView_help));

		activity.findViewById(R.id.buttonHelp).performClick();
		AlertDialog help = dialog();
		assertEquals(app.getString(R.string.msg_rom_help), ((TextView) help.findViewById(R.id.textView_help)).getText().toString());
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("GBA Emulator how to use", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void syncOpensStorePageWithoutSyncAppAndTransfersOnLaunchWithIt() throws IOException {
		String path = rom("Game.gba", 1024);
		start();
		menu(R.id.menu_romlist_dbxsync);
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());
		context(R.id.menu_romlistctx_manage_dropbox, "Game");
		assertEquals("market://details?id=com.dormevex.dbxsync", shadowOf(activity).getNextStartedActivity().getDataString());

		PackageInfo sync = new PackageInfo();
		sync.packageName = "com.dormevex.dbxsync";
		sync.versionCode = 2000;
		shadowOf(app.getPackageManager()).installPackage(sync);
		menu(R.id.menu_romlist_dbxsync);
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.dormevex.dbxsync.DbxSyncPrefActivity", settings.intent.getComponent().getClassName());
		((ListView) activity.findViewById(R.id.listView_rom)).performItemClick(null, 0, 0);
		IntentForResult transfer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.dormevex.dbxsync.DbxDlUlActivity", transfer.intent.getComponent().getClassName());
		assertEquals(path, transfer.intent.getStringExtra("RomPath"));
		assertTrue(transfer.intent.getStringArrayListExtra("PathList").contains(SavePaths.getSaveFile(path)));
		shadowOf(activity).receiveResult(transfer.intent, Activity.RESULT_OK, new Intent().putExtra("RomPath", path));
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(path, game.getStringExtra("Path"));
	}

	@Test
	public void purchaseItemOpensStorePage() throws IOException {
		rom("Game.gba", 1024);
		start();
		menu(R.string.menu_purchase);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
	}

	@Test
	public void startsGameWithAutoLoadAndStartNewWithout() throws IOException {
		String path = rom("Game.gba", 1024);
		write(root + "/Game.sav", 10);
		new File(SavePaths.getSaveFile(path)).delete();
		start();
		ListView list = activity.findViewById(R.id.listView_rom);
		list.performItemClick(null, 0, 0);
		// The save beside the ROM is copied into the save folder.
		assertTrue(new File(SavePaths.getSaveFile(path)).exists());
		IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), game.intent.getComponent().getClassName());
		assertEquals(path, game.intent.getStringExtra("Path"));
		assertTrue(game.intent.getBooleanExtra("AutoLoad", false));
		// A second start waits for the game to return.
		context(R.id.menu_romlistctx_start_new, "Game");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		shadowOf(activity).receiveResult(game.intent, Activity.RESULT_OK, new Intent().putExtra("Path", path));
		context(R.id.menu_romlistctx_start_new, "Game");
		game = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(path, game.intent.getStringExtra("Path"));
		assertFalse(game.intent.getBooleanExtra("AutoLoad", true));
	}

	@Test
	public void startsGameAfterSaveFolderWarning() throws IOException {
		String path = rom("Game.gba", 1024);
		start();
		// A file where the save folder should be makes it unwritable.
		File saves = new File(SavePaths.getSaveDir());
		File aside = new File(saves.getPath() + ".aside");
		assertTrue(saves.renameTo(aside));
		write(saves.getPath(), 0);
		try {
			((ListView) activity.findViewById(R.id.listView_rom)).performItemClick(null, 0, 0);
			AlertDialog warning = dialog();
			assertEquals(app.getString(R.string.msg_error_savedir), shadowOf(warning).getMessage().toString());
			warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(path, game.intent.getStringExtra("Path"));
			assertTrue(game.intent.getBooleanExtra("AutoLoad", false));
			// A second start waits for the game to return, with no new warning.
			context(R.id.menu_romlistctx_start_new, "Game");
			assertEquals(warning, dialog());
		} finally {
			saves.delete();
			aside.renameTo(saves);
		}
	}
}
