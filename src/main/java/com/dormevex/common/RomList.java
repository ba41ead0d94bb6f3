/*
 * Keeps an in-memory list of ROM files and sorts it for display. load wraps each path in a
 * RomEntry, which reads the file name, directory, size and auto-state time from disk, then sorts
 * by name and can drop duplicates. setSortMode swaps in one of four comparators, re-sorts the
 * shared entries list and rebuilds that sorter's sections. The inner sorters read the outer list
 * through getCount and getEntry, so their sections describe whatever order the list currently has.
 */
package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

// Centralized ROM list management, sorting, and section indexing
public class RomList {

	/**
	 * Stays null until setSortMode runs, so refreshSections must only be called after a sort mode
	 * has been set.
	 */
	private BaseSorter sorter;
	private ArrayList<RomEntry> entries;

	public RomList() {
		sorter = null;
		entries = new ArrayList<>();
	}

	public int getCount() {
		return entries.size();
	}

	/**
	 * An out-of-range position is caught and returns null instead of throwing.
	 */
	public RomEntry getEntry(int position) {
		try {
			return entries.get(position);
		} catch (Exception e) {
			return null;
		}
	}

	public BaseSorter getSorter() {
		return sorter;
	}

	/**
	 * Appends to the entries already held rather than replacing them. The name sort must come
	 * before removeDuplicates, because that method only scans runs of neighbouring names.
	 */
	public void load(ArrayList<String> paths, boolean removeDupes) {
		Iterator<String> iterator = paths.iterator();
		while (iterator.hasNext()) {
			entries.add(new RomEntry(iterator.next()));
		}
		Collections.sort(entries, new NameSorter(false));

		if (removeDupes) {
			removeDuplicates();
		}
	}

	public void remove(RomEntry entry) {
		entries.remove(entry);
	}

	public int indexOf(RomEntry entry) {
		return entries.indexOf(entry);
	}

	/**
	 * Only the first entry with an equal path is refreshed, and the list is not re-sorted, so its
	 * order and sections stay as they were until setSortMode or refreshSections runs.
	 */
	public void refreshEntry(String path) {
		for (int i = 0; i < entries.size(); i++) {
			RomEntry fe = entries.get(i);
			if (fe.path.equals(path)) {
				fe.refresh();
				return;
			}
		}
	}

	public void clearEntries() {
		entries.clear();
	}

	/**
	 * Modes 0 to 3 sort by base name, directory, size and auto-state time. Sections are rebuilt
	 * after the sort because their positions come from the sorted order.
	 */
	public void setSortMode(int mode, boolean descending) {
		switch (mode) {
			case 0:
				sorter = new NameSorter(descending);
				break;

			case 1:
				sorter = new PathSorter(descending);
				break;

			case 2:
				sorter = new SizeSorter(descending);
				break;

			case 3:
				sorter = new DateSorter(descending);
				break;
		}

		Collections.sort(entries, sorter);
		sorter.rebuildSections();
	}

	public void refreshSections() {
		sorter.rebuildSections();
	}

	public class RomEntry {

		String path,
				directory;

		String baseName,
				fileName,
				sectionKey;

		long size,
				lastModified = -1;

		int daysOld = -1;

		RomEntry(String path) {
			this.path = path;
			refresh();
		}

		public void setPath(String path) {
			this.path = path;
			refresh();
		}

		/**
		 * Every derived field is recomputed from path. An exception is swallowed, so the fields
		 * after the failing step keep their earlier values; for example, an empty base name makes
		 * substring throw before directory is set.
		 */
		public void refresh() {
			try {
				File romFile = new File(path);

				baseName = extractBaseName(path);
				fileName = extractFileName(path);
				sectionKey = baseName.substring(0, 1).toUpperCase();
				directory = extractDirectory(path);

				if (romFile.exists()) {
					size = romFile.length();
				} else {
					size = -1;
				}

				// The time shown comes from the ROM's auto-state file, not from the ROM itself, so
				// a ROM that has never been auto-saved gets -1 for both fields.
				File stateFile = new File(SavePaths.getAutoStateFile(path));

				if (stateFile.exists()) {
					lastModified = stateFile.lastModified();
					daysOld = daysSince(lastModified);
				} else {
					lastModified = -1;
					daysOld = -1;
				}
			} catch (Exception e) {
				// noop
			}
		}

		private String extractBaseName(String path) {
			String base = new File(path).getName();
			int dotIndex = base.lastIndexOf(".");

			// The extension is cut only when the dot is past index 1: "Zelda.gba" gives "Zelda",
			// while "a.gba" and ".gba" are kept whole.
			if (dotIndex > 1) {
				base = base.substring(0, dotIndex);
			}

			return base;
		}

		private String extractFileName(String path) {
			return new File(path).getName();
		}

		private String extractDirectory(String path) {
			// Cuts the file name off the end and keeps the trailing separator:
			// "/roms/gba/Zelda.gba" gives "/roms/gba/".
			return path.substring(0, path.length() - new File(path).getName().length());
		}

		// Number of whole calendar days between the given time and today
		private int daysSince(long time) {
			// Both times are truncated to local midnight before subtracting, so a state saved at
			// 23:00 yesterday and read at 01:00 today gives 1, not 0.
			Calendar now = Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			today.clear();
			today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			now.setTimeInMillis(time);
			Calendar then = Calendar.getInstance();
			then.clear();
			then.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			long diff = today.getTimeInMillis() - then.getTimeInMillis();
			// Rounded, as a day across a daylight-saving change is an hour short or long.
			return (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
		}
	}

	/**
	 * Holds defaults of no sections and every pair comparing equal; of the sorters here, only
	 * NameSorter overrides the section methods.
	 */
	public class BaseSorter implements SectionIndexer, Comparator {

		protected boolean descending;

		@Override
		public Object[] getSections() {
			return new Object[0];
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		public void rebuildSections() {

		}

		BaseSorter(boolean desc) {
			descending = desc;
		}

		/**
		 * The Comparator is raw, so both arguments are cast to RomEntry; the list only ever holds
		 * RomEntry objects.
		 */
		@Override
		public int compare(Object o, Object o1) {
			return compareEntries((RomEntry) o, (RomEntry) o1);
		}

		public int compareEntries(RomEntry e1, RomEntry e2) {
			return 0;
		}
	}

	private class NameSorter extends BaseSorter {

		private SectionEntry[] sections;


		NameSorter(boolean desc) {
			super(desc);
		}

		@Override
		public int compareEntries(RomEntry e1, RomEntry e2) {
			if (descending)
				return e2.baseName.compareToIgnoreCase(e1.baseName);

			return e1.baseName.compareToIgnoreCase(e2.baseName);
		}


		@Override
		public Object[] getSections() {
			return sections;
		}


		@Override
		public int getPositionForSection(int i) {
			try {
				return sections[i].position;
			} catch (Exception e) {
				return 0;
			}
		}


		@Override
		public int getSectionForPosition(int i) {
			// Finds the section by matching the entry's first-letter key against each section's
			// key, and falls back to section 0 when no key matches.
			String key = getEntry(i).sectionKey;

			for (int n = 0; n < sections.length; n++) {
				if (key.equals(sections[n].entry.sectionKey)) {
					return n;
				}
			}

			return 0;
		}


		@Override
		public void rebuildSections() {
			ArrayList<SectionEntry> sectionList = new ArrayList<>();

			for (int i = 0; i < getCount(); i++) {
				RomEntry entry = getEntry(i);
				boolean exists = false;

				for (int k = 0; k < sectionList.size(); k++) {
					if (entry.sectionKey.equals(sectionList.get(k).entry.sectionKey)) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					sectionList.add(new SectionEntry(entry, i));
				}
			}

			sections = new SectionEntry[sectionList.size()];
			sectionList.toArray(sections);
		}


		private class SectionEntry {

			RomEntry entry;
			int position;

			SectionEntry(RomEntry entry, int position) {
				this.entry = entry;
				this.position = position;
			}


			@Override
			public String toString() {
				return entry.sectionKey;
			}
		}
	}

	public class PathSorter extends BaseSorter {

		PathSorter(boolean desc) {
			super(desc);
		}

		@Override
		public int compareEntries(RomEntry e1, RomEntry e2) {
			// The comparison is case-sensitive, and entries in the same directory compare equal,
			// so the stable sort keeps their previous order within that directory.
			if (descending)
				return e2.directory.compareTo(e1.directory);

			return e1.directory.compareTo(e2.directory);
		}
	}

	private class DateSorter extends BaseSorter {

		DateSorter(boolean desc) {
			super(desc);
		}

		@Override
		public int compareEntries(RomEntry e1, RomEntry e2) {
			// When descending is false, a larger time sorts first; entries with no auto state hold
			// -1 and so come after every dated one.
			Long x1 = e1.lastModified;
			Long x2 = e2.lastModified;

			if (descending)
				return x1.compareTo(x2);

			return x2.compareTo(x1);
		}
	}

	private class SizeSorter extends BaseSorter {

		SizeSorter(boolean desc) {
			super(desc);
		}

		@Override
		public int compareEntries(RomEntry e1, RomEntry e2) {
			// Missing files have size -1, so in ascending order they come before all existing
			// files.
			Long x1 = e1.size;
			Long x2 = e2.size;

			if (descending)
				return x2.compareTo(x1);

			return x1.compareTo(x2);
		}
	}

	// Drops later entries with the same base name and size among those whose names sort together
	// (list must be sorted by name)
	private void removeDuplicates() {
		int i = 0;

		while (i < entries.size()) {
			RomEntry re1 = entries.get(i);
			// Take "Game" (1000), "game" (1000), "Game" (1000). The case-only difference does not
			// end the run, but it is not removed either; the third entry is removed, leaving
			// "Game" and "game".
			int x = (i + 1);

			while (x < entries.size()) {
				RomEntry re2 = entries.get(x);

				if (re1.baseName.equals(re2.baseName) &&
						re1.size == re2.size) {
					// Decrementing cancels the ++x below, so the same index is checked again now
					// that it holds the next entry; the first of equal entries is kept.
					entries.remove(x);
					--x;
				} else if (!re1.baseName.equalsIgnoreCase(re2.baseName)) {
					break;
				}

				++x;
			}

			++i;
		}
	}
}
