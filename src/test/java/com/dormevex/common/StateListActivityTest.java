/*
 * Exercises the state list in load and save mode on a ROM opened through RomSession, with states
 * saved through GbaEngine into the shared folders. open builds the activity from the save-flag and
 * path extras, time reads a row's time text, and delete sends the delete context item for a row
 * position. tearDown closes the ROM so the next test starts without an open session.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoro.advanced.gba.emulator.R;
import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StateListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		RomSession.closeRom();
	}

	private static StateListActivity open(String rom, boolean save) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StateListActivity.class)
				.putExtra("save", save).putExtra("path", rom);
		return Robolectric.buildActivity(StateListActivity.class, intent).setup().get();
	}

	private static String time(ListView list, int pos) {
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(R.id.textView_state_time)).getText().toString();
	}

	private static void delete(StateListActivity activity, final int pos) {
		activity.onContextItemSelected(new RoboMenuItem(R.id.menu_statelist_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info carries the row position as both position and id; the view is left
				// null.
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}

	@Test
	public void saveLoadAndDeleteStates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SavePaths.saveRedirectSetting(app, true);
		String rom = folder.newFile("game.gba").getPath();
		SaveDataTest.write(new File(rom), "ROM");
		// Only state file 2 and the first slot file get states, so every other row starts empty.
		assertTrue(RomSession.openRom(app, rom, SavePaths.getSaveDir()));
		assertTrue(GbaEngine.saveState(SavePaths.getStateFile(rom, 2)));
		assertTrue(GbaEngine.saveState(SavePaths.getFirstSlotFile(rom)));
		String empty = app.getString(R.string.title_state_empty);

		// Load mode: startup and undo rows, then ten slots; empty rows are refused.
		StateListActivity load = open(rom, false);
		ListView list = load.findViewById(R.id.listView_state);
		assertEquals(12, list.getCount());
		assertFalse(empty.equals(time(list, 0)));
		assertEquals(empty, time(list, 1));
		assertEquals(empty, time(list, 2));
		assertFalse(empty.equals(time(list, 4)));
		// Row 2, state file 0, is empty, so the click leaves the activity open.
		list.performItemClick(null, 2, 2);
		assertFalse(load.isFinishing());
		// The startup state cannot be deleted.
		delete(load, 0);
		assertTrue(new File(SavePaths.getFirstSlotFile(rom)).exists());
		list.performItemClick(null, 4, 4);
		ShadowActivity shadow = shadowOf(load);
		assertTrue(load.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The result maps row 4 back to id 2, named as slot 3, because the displayed number is the
		// id plus one. The -100 default would reveal a missing extra.
		assertEquals(2, shadow.getResultIntent().getIntExtra("state_id", -100));
		assertEquals(app.getString(R.string.title_state_slot) + "3", shadow.getResultIntent().getStringExtra("state_name"));

		// Save mode: only the ten slots; delete empties slot 3, and an empty slot can be chosen.
		StateListActivity save = open(rom, true);
		list = save.findViewById(R.id.listView_state);
		assertEquals(10, list.getCount());
		View slot2 = list.getAdapter().getView(1, null, list);
		assertEquals("Slot 2", ((TextView) slot2.findViewById(R.id.textView_state_name)).getText().toString());
		delete(save, 2);
		assertFalse(new File(SavePaths.getStateFile(rom, 2)).exists());
		assertEquals(empty, time(list, 2));
		// Row 0 is empty but can still be chosen, giving id 0 and the slot 1 title.
		list.performItemClick(null, 0, 0);
		assertEquals(0, shadowOf(save).getResultIntent().getIntExtra("state_id", -100));
		assertEquals(app.getString(R.string.title_state_slot1), shadowOf(save).getResultIntent().getStringExtra("state_name"));
	}
}
