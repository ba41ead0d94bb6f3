/*
 * Walks a directory tree on a worker thread and gathers ROM paths into a list shared with the
 * caller. Progress is reported through the handler: 2 on entering a directory, with currentDir set
 * first, 3 after each ROM is added, and 1 when the walk ends. Setting cancelled stops the filter
 * and the loop, and the walk then unwinds.
 */
package com.dormevex.common;

import android.os.Handler;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

class RomScanner implements Runnable {

	/**
	 * Read by the scanning thread while another thread may set it, hence volatile; currentDir is
	 * meant to be read when message 2 arrives.
	 */
	public volatile boolean cancelled = false;
	public String currentDir = "";

	private Handler handler = null;
	private ArrayList<String> foundRoms = null;
	private String rootPath = null;


	public RomScanner(String rootPath, Handler handler, ArrayList<String> foundRoms) {
		this.rootPath = rootPath;
		this.handler = handler;
		this.foundRoms = foundRoms;
	}


	@Override
	public void run() {
		try {
			// The root is made canonical first, so isSymbolicLink does not reject a root that was
			// given through a link.
			File rootFile = new File(rootPath).getCanonicalFile();

			if (rootFile.exists() && rootFile.isDirectory()) {
				scanDirectory(rootFile, 1);
				handler.sendEmptyMessage(1);
			} else {
				// Still show the "scan finished" message.
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			// noop
		}
	}

	boolean isSymbolicLink(File file) {
		try {
			// A path is treated as a link whenever its absolute and canonical forms differ, and an
			// error counts as a link so that the directory is skipped.
			return (!file.getAbsolutePath().equals(file.getCanonicalPath()));
		} catch (Exception e) {
			return true;
		}
	}

	boolean isSystemPath(File file) {
		String[] systemPaths = {"/system",
				"/data",
				"/root",
				"/proc",
				"/dev",
				"/sys",
				"/cache",
				"/config",
				"/sbin",
				"/acct",
				"/d",
				"/etc",
				"/proc",
				"/mnt",
				"/preload",
				"/vendor"};

		try {
			String path = file.getAbsolutePath();

			for (String systemPath : systemPaths) {
				// Only exact matches are rejected, so these directories are skipped when reached
				// as entries, while a root below one of them is still scanned.
				if (path.equals(systemPath))
					return true;
			}

			return false;
		} catch (Exception e) {
			return true;
		}
	}

	boolean isEmulatedRoot(File file) {
		String[] systemPaths = {"/storage/emulated"};

		try {
			String path = file.getAbsolutePath();

			for (String systemPath : systemPaths) {
				if (path.equals(systemPath))
					return true;
			}

			return false;
		} catch (Exception e) {
			return true;
		}
	}

	boolean isHidden(File file) {
		return file.getName().startsWith(".");
	}

	/**
	 * The root starts at level 1, so directories more than 16 levels deep are never listed.
	 */
	void scanDirectory(File parentDir, int level) {
		// Fail fast for unwanted directories.
		if (level > 16 || isSystemPath(parentDir) || isEmulatedRoot(parentDir) ||
				isSymbolicLink(parentDir) || isHidden(parentDir))
			return;

		try {
			currentDir = parentDir.getName();
			handler.sendEmptyMessage(2);

			File[] files = DeviceUtils.listStorageFiles(parentDir, new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (cancelled) {
						return false;
					}

					if (file.isDirectory()) {
						// Allow directories, and we'll recursively scan 'em in a moment,
						// but do not add 'em to the ROM list.
						return true;
					} else {
						String path = file.getPath();
						// A file is accepted only if the engine treats its path as a ROM and that
						// path is not already in foundRoms.
						return ((GbaEngine.isROM(path)) &&
								(foundRoms.indexOf(path) == -1));
					}
				}
			});

			if (files == null)
				return;

			for (int i = 0; (i < files.length) && (!cancelled); ++i) {
				// The canonical path is the one recorded; a directory is recursed into by its own
				// path, so a link to it is seen and skipped.
				File file = files[i].getCanonicalFile();

				if (file.isDirectory()) {
					scanDirectory(files[i], level + 1);
				} else {
					foundRoms.add(file.getPath());
					handler.sendEmptyMessage(3);
				}
			}
		} catch (Exception e) {
			// noop
		}
	}
}
