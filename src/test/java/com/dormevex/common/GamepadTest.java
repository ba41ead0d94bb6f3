package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
	private static final int PAD = 7;
	private static final int OTHER_PAD = 8;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		InputManager im = app.getSystemService(InputManager.class);
		shadowOf(im).addInputDevice(new InputDevice.Builder().setId(PAD).setName("Pad X").setDescriptor("pad-x").build());
		shadowOf(im).addInputDevice(new InputDevice.Builder().setId(OTHER_PAD).setName("Pad Y").setDescriptor("pad-y").build());
	}

	static KeyEvent key(int action, int keyCode, int deviceId) {
		return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0);
	}

	/** Clicks list position pos as a tap does, with its row view and id. */
	static void clickRow(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	/** A context menu item as the long-pressed list row pos gives it. */
	static RoboMenuItem contextItem(int id, final ListView list, final int pos) {
		final View row = list.getAdapter().getView(pos, null, list);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, pos, list.getAdapter().getItemId(pos));
			}
		};
	}

	private GamepadProfile saveProfile(String name, String device, String descriptor, int button, int keyCode) {
		GamepadProfile gp = new GamepadProfile(app);
		gp.setName(name);
		gp.setDeviceName(device);
		gp.setDescriptor(descriptor);
		gp.getButtons().get(button).keyCode = keyCode;
		gp.save(app);
		return gp;
	}

	private GamePadKeyMapActivity openKeyMap(int slot) {
		return Robolectric.buildActivity(GamePadKeyMapActivity.class,
				new Intent(app, GamePadKeyMapActivity.class).putExtra("SaveID", slot)).setup().get();
	}

	@Test
	public void addProfileAndMapKeyFromDevice() {
		GamePadDeviceActivity devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup().get();
		shadowOf(devices).clickMenuItem(R.id.menu_gamepad_device_add);
		ShadowActivity.IntentForResult edit = shadowOf(devices).getNextStartedActivityForResult();
		GamePadKeyMapActivity keyMap = Robolectric.buildActivity(GamePadKeyMapActivity.class, edit.intent).setup().get();

		// Row 5 is A, after the name header.
		ListView list = keyMap.findViewById(R.id.listView_keymap);
		clickRow(list, 5);
		ShadowActivity.IntentForResult detectIntent = shadowOf(keyMap).getNextStartedActivityForResult();
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, detectIntent.intent).setup().get();
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD));
		assertTrue(detect.isFinishing());
		shadowOf(keyMap).receiveResult(detectIntent.intent, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());

		GamepadProfile[] saved = GamepadProfile.loadAll(app);
		assertEquals(1, saved.length);
		assertEquals("Pad X", saved[0].getName());
		assertEquals("pad-x", saved[0].getDescriptor());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved[0].getButtons().get(4).keyCode);
		assertEquals("BUTTON A", ((TextView) list.getAdapter().getView(5, null, list).findViewById(android.R.id.text2)).getText().toString());

		shadowOf(devices).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		ListView rows = devices.findViewById(R.id.listView_gamepad_device);
		assertEquals("Pad X", rows.getItemAtPosition(0).toString());
		assertTrue(rows.isItemChecked(0));
	}

	@Test
	public void keyMapClearsKeyAndMovesItToNewButton() {
		GamepadProfile gp = saveProfile("Pad X", "Pad X", "pad-x", 4, KeyEvent.KEYCODE_BUTTON_A);
		GamePadKeyMapActivity keyMap = openKeyMap(gp.getSlot());
		ListView list = keyMap.findViewById(R.id.listView_keymap);

		// The same key detected for B leaves A unset.
		keyMap.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("Position", 5)
				.putExtra("DeviceName", "Pad X").putExtra("Descriptor", "pad-x").putExtra("KeyCode", KeyEvent.KEYCODE_BUTTON_A));
		GamepadProfile saved = GamepadProfile.loadAll(app)[0];
		assertEquals(0, saved.getButtons().get(4).keyCode);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.getButtons().get(5).keyCode);

		keyMap.onContextItemSelected(contextItem(R.id.menu_gamepad_keymap_clear, list, 6));
		assertEquals(0, GamepadProfile.loadAll(app)[0].getButtons().get(5).keyCode);
		assertEquals(app.getString(R.string.title_gamepad_key_none),
				((TextView) list.getAdapter().getView(6, null, list).findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void gameReadsButtonBitsAndHotkeysFromEnabledProfile() throws Exception {
		GamepadProfile gp = saveProfile("Pad X", "Pad X", "pad-x", 4, KeyEvent.KEYCODE_BUTTON_A);
		gp.getButtons().get(10).keyCode = KeyEvent.KEYCODE_BUTTON_X;
		gp.getButtons().get(13).keyCode = KeyEvent.KEYCODE_BUTTON_L1;
		gp.save(app);
		SavePaths.loadRedirectSetting(app);
		File rom = folder.newFile("pad.gba");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(new byte[512]);
		}
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("Path", rom.getPath()).putExtra("AutoLoad", false)).setup();
		game.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		GamepadInputHandler input = game.get().inputController;

		assertTrue(game.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD)));
		assertEquals(1, input.poll() & 1);
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD));
		assertEquals(0, input.poll() & 1);
		// Another device's keys are not this profile's.
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, OTHER_PAD));
		assertEquals(0, input.poll() & 1);
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, OTHER_PAD));

		// Turbo A sets bit 1 on every other poll while held.
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, PAD));
		assertEquals(1, (input.poll() ^ input.poll()) & 1);
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, PAD));

		// The screenshot hotkey saves a picture of the game once a frame is drawn.
		for (int i = 0; i < 100 && game.get().renderView.captureBitmap() == null; i++)
			Thread.sleep(20);
		game.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, PAD));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "screenshot/pad-1.png").exists());
		game.pause().stop().destroy();
	}

	@Test
	public void deviceListEnablesDisablesAndDeletes() {
		saveProfile("Pad X", "Pad X", "pad-x", 4, KeyEvent.KEYCODE_BUTTON_A);
		GamePadDeviceActivity devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup().get();
		ListView rows = devices.findViewById(R.id.listView_gamepad_device);

		clickRow(rows, 0);
		assertFalse(GamepadProfile.loadAll(app)[0].isEnabled());
		GamepadInputHandler input = new GamepadInputHandler(app, new android.os.Handler(app.getMainLooper()));
		input.start(app);
		assertFalse(input.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD)));
		clickRow(rows, 0);
		assertTrue(GamepadProfile.loadAll(app)[0].isEnabled());

		devices.onContextItemSelected(contextItem(R.id.menu_gamepad_device_delete, rows, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(devices.getMainLooper()).idle();
		assertEquals(0, GamepadProfile.loadAll(app).length);
		assertEquals(View.VISIBLE, devices.findViewById(R.id.textView_gamepad_device_nothing).getVisibility());
	}

	@Test
	public void deletedSlotIsReusedAndProfilesLoadInSlotOrder() {
		GamepadProfile first = saveProfile("B pad", "Pad X", "pad-x", 4, 0);
		saveProfile("A pad", "Pad Y", "pad-y", 4, 0);
		first.delete(app);
		GamepadProfile third = saveProfile("C pad", "Pad Z", "", 4, 0);
		assertEquals(0, third.getSlot());
		GamepadProfile[] all = GamepadProfile.loadAll(app);
		assertEquals("C pad", all[0].getName());
		assertEquals("A pad", all[1].getName());
	}

	@Test
	public void keyMapRenameRefusesBadCharactersAndSetsPlayer() {
		GamepadProfile gp = saveProfile("Pad X", "Pad X", "pad-x", 4, KeyEvent.KEYCODE_BUTTON_A);
		GamePadKeyMapActivity keyMap = openKeyMap(gp.getSlot());
		ListView list = keyMap.findViewById(R.id.listView_keymap);

		clickRow(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		edit.setText("My:Pad");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("Pad X", GamepadProfile.loadAll(app)[0].getName());
		edit.setText("My Pad");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("My Pad", GamepadProfile.loadAll(app)[0].getName());

		// The player row follows the key rows.
		clickRow(list, list.getCount() - 1);
		AlertDialog players = ShadowAlertDialog.getLatestAlertDialog();
		players.getListView().performItemClick(null, 2, 2);
		assertEquals(2, GamepadProfile.loadAll(app)[0].getPlayer());
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals(app.getString(R.string.title_gamepad_player2), ((TextView) footer.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void detectRefusesOtherDeviceAndTimesOut() {
		Intent intent = new Intent(app, GamePadKeyDetectActivity.class).putExtra("Position", 4)
				.putExtra("DeviceName", "Pad X").putExtra("Descriptor", "pad-x");
		GamePadKeyDetectActivity detect = Robolectric.buildActivity(GamePadKeyDetectActivity.class, intent).setup().get();
		detect.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, OTHER_PAD));
		assertEquals(app.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
		assertFalse(detect.isFinishing());

		shadowOf(detect.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(detect.isFinishing());
		assertNull(shadowOf(detect).getResultIntent());
	}
}
