/*
 * Checks RomList's ordering and duplicate rules and RomScanner's folder walk on small files made
 * in a temporary folder. Each test builds its paths through roms, loads them into a fresh RomList,
 * switches sort modes and reads the result back through order as folder/name strings. The scan
 * runs on the test thread, and its handler messages are counted only after the main looper is
 * drained.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the ROM list rests on: RomList's sorters and duplicate removal, RomScanner's skipped folders. */
@RunWith(RobolectricTestRunner.class)
public class RomListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Paths under the temporary folder; a negative size leaves the file missing. */
	private ArrayList<String> roms(Object... nameAndSize) throws IOException {
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < nameAndSize.length; i += 2) {
			String path = tmp.getRoot().getCanonicalPath() + "/" + nameAndSize[i];
			if ((Integer) nameAndSize[i + 1] >= 0)
				RomListActivityTest.write(path, (Integer) nameAndSize[i + 1]);
			paths.add(path);
		}
		return paths;
	}

	private List<String> order(RomList list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			RomList.RomEntry e = list.getEntry(i);
			names.add(new File(e.directory).getName() + "/" + e.baseName);
		}
		return names;
	}

	@Test
	public void nameSortIndexesSectionsByFirstLetter() throws IOException {
		RomList list = new RomList();
		// Compared without case, alpha is position 0, the two B names fill 1 and 2, and Charlie is
		// 3. So section 2, C, starts at 3, and position 2 lies in section 1, B.
		list.load(roms("beta.gba", 1, "Bravo.gba", 1, "alpha.gba", 1, "Charlie.gba", 1), false);
		list.setSortMode(0, false);
		Object[] sections = list.getSorter().getSections();
		assertEquals("[A, B, C]", Arrays.toString(sections));
		assertEquals(3, list.getSorter().getPositionForSection(2));
		assertEquals(1, list.getSorter().getSectionForPosition(2));
		// After a removal the sections follow the list again.
		list.remove(list.getEntry(0));
		list.refreshSections();
		assertEquals("[B, C]", Arrays.toString(list.getSorter().getSections()));
		assertEquals(2, list.getSorter().getPositionForSection(1));
	}

	@Test
	public void sizeSortPutsMissingRomFirstAndPathSortKeepsOrderInFolder() throws IOException {
		RomList list = new RomList();
		list.load(roms("a/Big.gba", 3000, "b/Small.gba", 1000, "a/Missing.gba", -1), false);
		// Mode 2 orders by size and treats the missing file as the smallest; the flag reverses the
		// order.
		list.setSortMode(2, false);
		assertEquals(Arrays.asList("a/Missing", "b/Small", "a/Big"), order(list));
		list.setSortMode(2, true);
		assertEquals(Arrays.asList("a/Big", "b/Small", "a/Missing"), order(list));
		// Mode 1 compares folders only and keeps the current order inside a folder. So Big stays
		// ahead of Missing, as the descending size sort left them.
		list.setSortMode(1, false);
		assertEquals(Arrays.asList("a/Big", "a/Missing", "b/Small"), order(list));
		// Sorting by ascending size first puts Missing ahead of Big, and the descending folder
		// sort keeps that order within folder a.
		list.setSortMode(2, false);
		list.setSortMode(1, true);
		assertEquals(Arrays.asList("b/Small", "a/Missing", "a/Big"), order(list));
	}

	@Test
	public void removesSameNameAndSizeKeepingTheFirst() throws IOException {
		ArrayList<String> paths = roms("x/Dup.gba", 2048, "y/Dup.gba", 2048, "z/Dup.gba", 2048,
				"w/Same.gba", 1024, "v/Same.gba", 2048);
		RomList list = new RomList();
		// The three Dup files match in name and size, so only the first loaded, x/Dup, stays. The
		// Same files differ in size and both remain.
		list.load(paths, true);
		assertEquals(Arrays.asList("x/Dup", "w/Same", "v/Same"), order(list));
		list.clearEntries();
		list.load(paths, false);
		assertEquals(5, list.getCount());
	}

	@Test
	public void scannerSkipsHiddenAndTooDeepFoldersAndEndsWithMessage1() throws Exception {
		File root = tmp.newFolder("roms").getCanonicalFile();
		StringBuilder deep = new StringBuilder();
		// Folders d2 to d16 make fifteen levels. ok.agb at the bottom must be found, but too.gba,
		// one level deeper in d17, must not.
		for (int level = 2; level <= 16; level++)
			deep.append("d").append(level).append('/');
		ArrayList<String> found = roms("roms/a.gba", 1, "roms/b.ZIP", 1, "roms/notes.txt", 1, "roms/.hidden/h.gba", 1,
				"roms/sub/s.bin", 1, "roms/" + deep + "ok.agb", 1, "roms/" + deep + "d17/too.gba", 1);
		Files.createSymbolicLink(new File(root, "link").toPath(), new File(root, "sub").toPath());
		// In sorted order, notes.txt, the hidden folder's file and too.gba are left out, while the
		// upper-case ZIP, .bin and .agb files are kept. s.bin appears once even though link also
		// leads to sub.
		List<String> expected = Arrays.asList(found.get(0), found.get(1), found.get(5), found.get(4));

		final List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		ArrayList<String> roms = new ArrayList<>();
		new RomScanner(root.getPath(), handler, roms).run();
		ShadowLooper.idleMainLooper();
		Collections.sort(roms);
		assertEquals(expected, roms);
		assertEquals(1, (int) messages.get(messages.size() - 1));

		// A missing folder or a cancelled scan still ends with 1.
		messages.clear();
		roms.clear();
		new RomScanner(root + "/none", handler, roms).run();
		RomScanner cancelled = new RomScanner(root.getPath(), handler, roms);
		cancelled.cancelled = true;
		cancelled.run();
		ShadowLooper.idleMainLooper();
		assertTrue(roms.isEmpty());
		// Together, the missing folder and the cancelled scan post 1, 2, 1, and neither adds a
		// path.
		assertEquals(Arrays.asList(1, 2, 1), messages);

		// Matching is by whole path component, and only the emulated folder itself, not a child of
		// it, counts as its root.
		assertTrue(cancelled.isSystemPath(new File("/proc")));
		assertFalse(cancelled.isSystemPath(new File("/procs")));
		assertTrue(cancelled.isEmulatedRoot(new File("/storage/emulated")));
		assertFalse(cancelled.isEmulatedRoot(new File("/storage/emulated/0")));
	}
}
