/*
 * Checks three groups of rules. The first is where SavePaths puts each kind of file with the
 * redirect setting on and off. The second is how VPad and ControlLayout place the picture and the
 * controls for a screen size. The third is that CheatManager writes its cheat file and reads it
 * back. The tests share the app's default preferences, so each one sets the redirect state it
 * needs before building paths.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.dalvoro.advanced.gba.emulator.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void savePathsWithRedirectOnAndOff() {
		// The inner dot in Game.v1 survives, because only the last extension is replaced in every
		// name below.
		String rom = "/roms/gba/Game.v1.gba";
		// No stored setting means redirect on, into the shared folders.
		SavePaths.loadRedirectSetting(app);
		assertTrue(SavePaths.isRedirectEnabled());
		String save = SavePaths.getDirectory(SavePaths.TYPE_SAVE);
		assertTrue(save.endsWith("/Dormevex/GBA/save/"));
		assertEquals(save, SavePaths.getSaveDir());
		assertEquals(save + "Game.v1.sav", SavePaths.getSaveFile(rom));
		assertEquals(save + "Game.v1.rtc", SavePaths.getRtcFile(rom));
		// The slot number is appended to the extension, so slot 3 gives .jg3 and its backup gives
		// .js3.
		assertEquals(SavePaths.getDirectory(SavePaths.TYPE_STATE) + "Game.v1.jg3", SavePaths.getStateFile(rom, 3));
		assertEquals(SavePaths.getDirectory(SavePaths.TYPE_STATE) + "Game.v1.js3", SavePaths.getStateBackupFile(rom, 3));
		assertEquals(SavePaths.getDirectory(SavePaths.TYPE_CHEAT) + "Game.v1.cht", SavePaths.getCheatFile(rom));
		assertEquals(SavePaths.getDirectory(SavePaths.TYPE_AUTOSTATE) + "Game.v1.jga", SavePaths.getAutoStateFile(rom));
		// The first slot file is the auto-state path with "0" added, and the undo state lives in
		// the app cache rather than the shared folders.
		assertEquals(SavePaths.getAutoStateFile(rom) + "0", SavePaths.getFirstSlotFile(rom));
		assertEquals(app.getCacheDir() + "/Game.v1.undo.jga", SavePaths.getUndoStatePath(app, rom));

		// Redirect off: the files sit beside the ROM, and the engine gets no save folder.
		SavePaths.saveRedirectSetting(app, false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SaveFileName_RedirectDir", true));
		assertNull(SavePaths.getSaveDir());
		assertEquals("/roms/gba/Game.v1.sav", SavePaths.getSaveFile(rom));
		assertEquals("/roms/gba/Game.v1.jg3", SavePaths.getStateFile(rom, 3));
		assertEquals("/roms/gba/Game.v1.jsa", SavePaths.getAutoStateBackupFile(rom));
		assertEquals(SavePaths.listFilesFor(rom, false), SavePaths.listSaveFiles(rom));

		// The copier pairs both lists by index: same kind of file at each position.
		ArrayList<String> off = SavePaths.listFilesFor(rom, false), on = SavePaths.listFilesFor(rom, true);
		assertEquals(25, off.size());
		assertEquals(25, on.size());
		for (int i = 0; i < off.size(); i++)
			assertEquals(new File(off.get(i)).getName(), new File(on.get(i)).getName());
		// A stored setting survives a first-run migration.
		SavePaths.migrateRedirectSetting(app, true);
		assertFalse(SavePaths.isRedirectEnabled());
	}

	/**
	 * Builds a pad with setting 4 at scale 1 for the given screen. setSize also picks up the
	 * frame-size preference, as the last check of the layout test shows.
	 */
	private VPad pad(int width, int height) {
		VPad pad = new VPad(app, 4);
		pad.setScale(1.0f);
		pad.setSize(app, width, height);
		return pad;
	}

	@Test
	public void layoutAndViewportPortraitAndLandscape() {
		// Portrait 1080x1920: the 240x160 picture fits the width above the controls.
		VPad pad = pad(1080, 1920);
		// Scaling 240x160 to 1080 wide is 4.5 times, giving 720 high. The picture sits from 463 to
		// 1183 rather than centred at 600.
		assertEquals(new Rect(0, 463, 1080, 1183), pad.getRect(9));
		assertEquals(new Rect(16, 1696, 176, 1856), pad.getRect(0));
		assertEquals(new Rect(1040, 0, 1080, 40), pad.getRect(8));
		assertTrue(pad.getRect(5).top < pad.getRect(0).top && !pad.getRect(5).isEmpty());
		// Index 13 gets no area with this pad's setting of 4. The loop therefore accepts empty
		// rects and requires every other rect to lie inside the 1080x1920 screen.
		assertTrue(pad.getRect(13).isEmpty());
		for (int i = 0; i < 16; i++) {
			Rect r = pad.getRect(i);
			assertTrue(i + " " + r, r.isEmpty() || new Rect(0, 0, 1080, 1920).contains(r));
		}
		// A+B sits between A and B.
		assertEquals(pad.getRect(1).centerX(), pad.getRect(7).centerX());
		assertTrue(pad.getRect(1).bottom <= pad.getRect(7).centerY() && pad.getRect(7).centerY() <= pad.getRect(2).top);

		// Landscape 1920x1080: the picture fills the height, centred; the pad sits at the bottom left.
		pad = pad(1920, 1080);
		// 1080 high is 6.75 times 160, which gives 1620 wide, and (1920 - 1620) / 2 = 150 on each
		// side.
		assertEquals(new Rect(150, 0, 1770, 1080), pad.getRect(9));
		assertEquals(new Rect(16, 872, 176, 1032), pad.getRect(0));

		// Viewport sizes for the other frame-size and ratio settings.
		assertEquals(new Rect(0, 0, 1440, 960), ControlLayout.computeViewport(1920, 1080, -3.0f, 0, 0));
		assertEquals(new Rect(0, 0, 960, 640), ControlLayout.computeViewport(1080, 1920, -3.0f, 0, 0));
		// Setting -2 fills the screen, setting 2 gives a fixed 480x320, and setting -1 with ratio
		// 1 gives 1437 wide at the full height.
		assertEquals(new Rect(0, 0, 1920, 1080), ControlLayout.computeViewport(1920, 1080, -2.0f, 0, 0));
		assertEquals(new Rect(0, 0, 480, 320), ControlLayout.computeViewport(1920, 1080, 2.0f, 0, 0));
		assertEquals(new Rect(0, 0, 1437, 1080), ControlLayout.computeViewport(1920, 1080, -1.0f, 1, 0));
		// Controls saved above or left of the view move back inside together.
		Rect[] rects = {new Rect(-30, -40, 20, 10), new Rect(100, 20, 150, 70)};
		// Both rects move the same 40 down and 30 right, the amounts that bring the first one's
		// corner to 0,0, so their spacing is kept.
		ControlLayout.shiftRectsVertically(1000, 1000, 0, rects);
		ControlLayout.shiftRectsHorizontally(1000, 1000, 0, rects);
		assertEquals(new Rect(0, 0, 50, 50), rects[0]);
		assertEquals(new Rect(130, 60, 180, 110), rects[1]);
		// The frame-size setting reaches the layout through the preferences.
		Prefs.putFloatPref(app, R.string.pref_key_graphics_frame_size, -3.0f);
		// The stored -3 gives the 1440x960 picture centred: (1920 - 1440) / 2 = 240 and (1080 -
		// 960) / 2 = 60.
		assertEquals(new Rect(240, 60, 1680, 1020), pad(1920, 1080).getRect(9));
	}

	@Test
	public void cheatFileRoundTripAndLines() {
		String rom = new File(folder.getRoot(), "game.gba").getPath();
		// With redirect off, the cheat file sits beside the ROM in the temporary folder.
		SavePaths.saveRedirectSetting(app, false);
		CheatManager cheats = new CheatManager();
		cheats.openFile(rom, false);
		assertTrue(cheats.addCheat("Life", "0200a000 0063", true));
		assertFalse(cheats.addCheat("Bad", "not a code", true));
		// A code with CRLF and LF breaks and a trailing newline is accepted, and so is a null
		// name.
		assertTrue(cheats.addCheat("Both", "0200a000 0063\r\n0200b000 00ff\n", false));
		assertTrue(cheats.addCheat(null, "0200c000 12345678", true));
		cheats.writeFile();
		assertTrue(new File(SavePaths.getCheatFile(rom)).exists());

		CheatManager read = new CheatManager();
		read.openFile(rom, false);
		// Count, text and enabled flag must all survive the write and read, and the stored code
		// comes back in upper case.
		assertEquals(cheats.getCount(), read.getCount());
		for (int i = 0; i < cheats.getCount(); i++) {
			assertEquals(cheats.getCheat(i).toString(), read.getCheat(i).toString());
			assertEquals(cheats.getCheat(i).enabled, read.getCheat(i).enabled);
		}
		assertEquals("0200C000 12345678", read.getCheat(read.getCount() - 1).code);
		// An empty list removes the file.
		read.clearCheats(false);
		read.writeFile();
		assertFalse(new File(SavePaths.getCheatFile(rom)).exists());

		assertEquals("A", CheatManager.getLine("A\r\nB\n", 0));
		assertEquals("B", CheatManager.getLine("A\r\nB\n", 1));
		// The trailing newline leaves an empty third line. Past that, and for null text, getLine
		// returns null.
		assertEquals("", CheatManager.getLine("A\r\nB\n", 2));
		assertNull(CheatManager.getLine("A\r\nB\n", 3));
		assertNull(CheatManager.getLine(null, 0));
	}
}
