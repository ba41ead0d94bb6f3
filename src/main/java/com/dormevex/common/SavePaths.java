package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * All state is static; redirectEnabled stays true until loadRedirectSetting or saveRedirectSetting
 * changes it.
 */
public class SavePaths {

	public static final int TYPE_SAVE = 0;
	public static final int TYPE_STATE = 1;
	public static final int TYPE_CHEAT = 2;
	public static final int TYPE_AUTOSTATE = 3;

	private static boolean redirectEnabled = true;

	/**
	 * Every directory ends with '/', because buildIndexedPath appends the file name directly.
	 */
	private static String saveDir = (Environment.getExternalStorageDirectory() + "/Dormevex/GBA/save/"),

			stateDir = (Environment.getExternalStorageDirectory() + "/Dormevex/GBA/state/"),

			cheatDir = (Environment.getExternalStorageDirectory() + "/Dormevex/GBA/cheat/"),

			autoStateDir = (Environment.getExternalStorageDirectory() + "/Dormevex/GBA/autostate/");

	// Returns the configured directory for a specific file type (TYPE_SAVE, TYPE_STATE, etc.)
	public static String getDirectory(int type) {
		switch (type) {
			case TYPE_SAVE:
				return saveDir;

			case TYPE_STATE:
				return stateDir;

			case TYPE_CHEAT:
				return cheatDir;

			case TYPE_AUTOSTATE:
				return autoStateDir;
		}

		// Unknown types yield null, which buildIndexedPath passes on as a null path.
		return null;
	}

	// Ensures all required Dormevex directories exist, creating them if necessary.
	// Also creates a .nomedia marker file in the root folder.
	public static void ensureDirectories() {
		String rootDir = (Environment.getExternalStorageDirectory() + "/Dormevex/");

		if (rootDir != null) {
			File dir = new File(rootDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			try {
				// createNewFile leaves an existing .nomedia untouched; a failure is ignored, as
				// are mkdirs results below.
				new File(rootDir + ".nomedia").createNewFile();
			} catch (IOException e) {
				// noop
			}
		}

		if (saveDir != null) {
			File dir = new File(saveDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		if (stateDir != null) {
			File dir = new File(stateDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		if (cheatDir != null) {
			File dir = new File(cheatDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		if (autoStateDir != null) {
			File dir = new File(autoStateDir);

			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	// Returns whether save file redirection is currently enabled
	public static boolean isRedirectEnabled() {
		return redirectEnabled;
	}

	// Loads the redirect setting from SharedPreferences, defaulting to true
	public static void loadRedirectSetting(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The same preference key is written by saveRedirectSetting and migrateRedirectSetting.
		redirectEnabled = prefs.getBoolean("SaveFileName_RedirectDir", true);
		if (redirectEnabled) {
			ensureDirectories();
		}
	}

	// Persists the redirect setting to SharedPreferences
	public static void saveRedirectSetting(Context ctx, boolean enabled) {
		// commit() writes synchronously, so the value is stored before the static flag changes.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("SaveFileName_RedirectDir", enabled).commit();

		redirectEnabled = enabled;
	}

	// Stores the redirect setting only if none exists yet, then shows the save data notice.
	// An existing setting is preserved.
	public static void migrateRedirectSetting(Context ctx, boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// Only a first run stores the value and shows the notice; later calls do nothing.
		if (!prefs.contains("SaveFileName_RedirectDir")) {
			prefs.edit().putBoolean("SaveFileName_RedirectDir", enabled).commit();
			redirectEnabled = enabled;

			SaveDataManageActivity.showKitkatNotice(ctx);
		}
	}

	// Path of the auto-save state file (.jga) for a ROM. Returns null if unavailable.
	public static String getAutoStateFile(String romPath) {
		return getAutoStatePath(romPath, redirectEnabled);
	}

	// Path of the auto-save state backup file (.jsa) for a ROM. Returns null if unavailable.
	public static String getAutoStateBackupFile(String romPath) {
		return getAutoStateBackupPath(romPath, redirectEnabled);
	}

	// Path of a numbered save state slot (.jg#). Returns null if unavailable.
	public static String getStateFile(String romPath, int position) {
		return getStatePath(romPath, position, redirectEnabled);
	}

	// Path of a numbered save state backup slot (.js#). Returns null if unavailable.
	public static String getStateBackupFile(String romPath, int position) {
		return getStateBackupPath(romPath, position, redirectEnabled);
	}

	// Path of the main SRAM save file (.sav). Returns null if unavailable.
	public static String getSaveFile(String romPath) {
		return getSavePath(romPath, redirectEnabled);
	}

	// Path of the real-time clock file (.rtc). Returns null if unavailable.
	public static String getRtcFile(String romPath) {
		return getRtcPath(romPath, redirectEnabled);
	}

	// Path of the cheat file (.cht). Returns null if unavailable.
	public static String getCheatFile(String romPath) {
		return getCheatPath(romPath, redirectEnabled);
	}

	// Returns the customized save directory path, or null if directory redirection is disabled
	public static String getSaveDir() {
		if (redirectEnabled) {
			return saveDir;
		}

		return null;
	}

	// Low-level: returns the ROM's save base path, moved into the directory of the
	// given type when redirect is on.
	private static String resolveInDir(String romPath, int type, boolean redirect) {
		// With redirect off the engine's base path is used as is, so files sit beside it.
		String base = GbaEngine.getROMSaveBasePath(romPath);

		if (redirect) {
			return buildIndexedPath(base, type);
		}

		return base;
	}

	// Mid-level: constructs "dir/baseName" by appending the ROM's base filename
	// to the configured directory. Returns null if parts are missing.
	private static String buildIndexedPath(String base, int type) {
		if (base == null) {
			return null;
		}

		String dir = getDirectory(type);

		if (dir == null) {
			return null;
		}

		// For example, ".../GBA/save/" plus base ".../game" gives ".../GBA/save/game"; only the
		// last path segment of base is kept.
		return (dir + getBaseFileName(base));
	}

	// Copies the .sav file from the ROM's own save base path into the save directory
	// if it is not there yet.
	public static void migrateLegacySave(String romPath) {
		if (!redirectEnabled) {
			return;
		}

		String oldPath = getSavePath(romPath, false);
		String newPath = resolveInDir(romPath, TYPE_SAVE, redirectEnabled) + ".sav";

		File oldFile = new File(oldPath);
		File newFile = new File(newPath);

		if (oldFile.exists() && !newFile.exists()) {
			SaveDataCopier.copyFile(oldFile, newFile);
		}
	}

	// Convenience wrapper: list save file paths using the current redirect setting
	public static ArrayList<String> listSaveFiles(String romPath) {
		return listFilesFor(romPath, redirectEnabled);
	}

	// Returns a list of all save file paths (auto-state, cheat, save, rtc, and all
	// numbered state slots) for a given ROM. When redirect is on, paths point to the
	// centralized directories; when off, they are based on the ROM's save base path.
	// Returns null only if romPath is null.
	public static ArrayList<String> listFilesFor(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		ArrayList<String> files = new ArrayList<>();

		files.add(getAutoStatePath(romPath, redirect));
		files.add(getAutoStateBackupPath(romPath, redirect));

		files.add(getCheatPath(romPath, redirect));
		files.add(getSavePath(romPath, redirect));
		files.add(getRtcPath(romPath, redirect));

		// Slots 0 to 9 add 20 paths to the 5 above, giving 25 in all; any element may be null. The
		// list is never empty.
		for (int i = 0; i < 10; ++i) {
			files.add(getStatePath(romPath, i, redirect));
			files.add(getStateBackupPath(romPath, i, redirect));
		}

		return (files.size() != 0 ? files : null);
	}

	private static String getAutoStatePath(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		String base = resolveInDir(romPath, TYPE_AUTOSTATE, redirect);

		if (base != null) {
			return (base + ".jga");
		}

		return null;
	}

	private static String getAutoStateBackupPath(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		// The backup shares the auto-state directory and differs only in extension.
		String base = resolveInDir(romPath, TYPE_AUTOSTATE, redirect);

		if (base != null) {
			return (base + ".jsa");
		}

		return null;
	}

	private static String getStatePath(String romPath, int position, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		String base = resolveInDir(romPath, TYPE_STATE, redirect);

		if (base != null) {
			// Slot 3 gives "<base>.jg3".
			return (base + ".jg" + position);
		}

		return null;
	}

	private static String getStateBackupPath(String romPath, int position, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		String base = resolveInDir(romPath, TYPE_STATE, redirect);

		if (base != null) {
			return (base + ".js" + position);
		}

		return null;
	}

	private static String getSavePath(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		String base = resolveInDir(romPath, TYPE_SAVE, redirect);

		if (base != null) {
			return (base + ".sav");
		}

		return null;
	}

	private static String getRtcPath(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		// RTC files share the save directory with .sav.
		String base = resolveInDir(romPath, TYPE_SAVE, redirect);

		if (base != null) {
			return (base + ".rtc");
		}

		return null;
	}

	private static String getCheatPath(String romPath, boolean redirect) {
		if (romPath == null) {
			return null;
		}

		String base = resolveInDir(romPath, TYPE_CHEAT, redirect);

		if (base != null) {
			return (base + ".cht");
		}

		return null;
	}

	public static ArrayList<String> listRomFiles(String romPath) {
		ArrayList<String> paths = new ArrayList<>();
		paths.add(getAutoStateFile(romPath));
		paths.add(getAutoStateBackupFile(romPath));
		paths.add(getSaveFile(romPath));
		paths.add(getRtcFile(romPath));

		return paths;
	}

	public static ArrayList<String> listFirstSlotFiles(String romPath) {
		ArrayList<String> paths = new ArrayList<>();
		// "0" is appended to the full path, e.g. "<base>.jga0".
		paths.add(getAutoStateFile(romPath) + "0");
		paths.add(getAutoStateBackupFile(romPath) + "0");
		paths.add(getSaveFile(romPath) + "0");
		paths.add(getRtcFile(romPath) + "0");

		return paths;
	}

	public static String getFirstSlotFile(String romPath) {
		// TYPE_SAVE is 0 and is used as a list index here, so this returns the auto-state path
		// with "0" appended.
		return (listFirstSlotFiles(romPath).get(TYPE_SAVE));
	}

	public static String getSecondSlotFile(String romPath) {
		// TYPE_STATE is 1, so this returns the auto-state backup path with "0" appended.
		return (listFirstSlotFiles(romPath).get(TYPE_STATE));
	}

	public static String getUndoStatePath(Context ctx, String romPath) {
		// Undo files live in the app cache directory whatever the redirect setting.
		return ctx.getCacheDir() + "/" + getBaseFileName(GbaEngine.getROMSaveBasePath(romPath)) + ".undo.jga";
	}

	public static String getUndoBackupPath(Context ctx, String romPath) {
		return ctx.getCacheDir() + "/" + getBaseFileName(GbaEngine.getROMSaveBasePath(romPath)) + ".undo.jsa";
	}

	// Extracts just the filename from a full path.
	// e.g. "/sdcard/roms/gb/game.gb" -> "game.gb". If no '/' is found, returns the full path unchanged.
	private static String getBaseFileName(String path) {
		// Only '/' is treated as a separator.
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex != -1) {
			return path.substring(slashIndex + 1, path.length());
		}

		return path;
	}
}
