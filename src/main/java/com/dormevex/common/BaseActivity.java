/*
 * Hosts a running emulation session for an Android activity. It builds the render surface, virtual
 * pad, audio, input, throttle and overlay, and drives a loop thread that steps the engine
 * (GbaEngine) one frame per iteration. It wires menus and dialogs for save states, cheats, speed,
 * screenshots, reset and exit. onResume and onPause start and stop the session, while focus
 * changes only pause and resume it. Pausing is a handshake: the UI thread sets a requested state
 * under a shared lock and waits until the loop thread adopts it. At a fresh launch the save files
 * are copied aside, so that exiting without saving can put them back.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;
import com.rommanager.ROMManager;
import com.dalvoro.advanced.gba.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BaseActivity extends Activity implements LoopThread.LoopCallback
{
	/**
	 * Speed scales offered to the user. Index i lines up with entry i of
	 * R.array.title_array_speed, which showSpeedDialog and setSpeed both rely on.
	 */
	protected final float speedLevels[] = {0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f};
	protected AudioPlayer audioOutput = null;
	protected boolean autoHideVpad = true;
	protected CheatManager cheats = null;
	protected DisplayMetrics displayMetrics = new DisplayMetrics();
	protected boolean cheatsEnabled = true;
	protected boolean exiting = false;
	protected float fastForwardSpeed = 2.0f;
	protected FrameLayout mainLayout = null;
	protected FrameSkipper throttle = null;
	protected boolean fullscreen = true;
	/**
	 * Built while the activity is constructed on the main thread, so messages posted from the loop
	 * thread are handled on the UI thread by dispatchMessage.
	 */
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseActivity.this.dispatchMessage(msg);
		}
	};
	protected boolean hideNavbar = true;
	protected boolean vpadHidden = false;
	protected StatusOverlay statusOverlay = null;
	protected GamepadInputHandler inputController = null;
	protected View navBarSpacer = null;
	protected VPad padLayout = null;
	protected int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	protected boolean pad2Enabled = false;
	/**
	 * paused is the state the loop thread acts on, and pauseRequested is what the UI thread asks
	 * for. Both start true, and both are read and written under lock.
	 */
	protected boolean paused = true;
	protected PopupMenu popupMenu = null;
	protected boolean pauseRequested = true;
	/**
	 * Set after every stepped frame and cleared by saveStateIfDirty, so the auto state is written
	 * only if a frame ran since the last write.
	 */
	protected boolean stateDirty = false;
	protected boolean showClockBattery = true;
	protected Toast toast = null;
	/**
	 * Monitor for the pause handshake between setPaused (UI thread, waits) and applyPendingPause
	 * (loop thread, notifies).
	 */
	protected Object lock = new Object();
	protected LoopThread emulation = null;
	protected boolean toggleLR = false;
	/**
	 * Incremented once per stepped frame by the loop thread and reset to 0 when loadRom opens a
	 * ROM. formatPlayTime turns it into the play time shown in the exit dialog.
	 */
	protected long frameCount = 0;
	protected int turbo = 0;
	protected GameSurfaceView renderView = null;

	/**
	 * Runs on the UI thread. -2 is posted by stepFrame on engine error. 2 and 3 relayout, and 3
	 * also forces the relayout and starts the loop thread (queued by startEmulation). 4 redraws,
	 * 100 to 104 are hotkey actions, and 200 hides the virtual pad.
	 */
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
			case -2:
				Toast.makeText(this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
				finishWithResult(false);
				break;

			case 2:
				if (emulation != null)
					updateLayout(false);
				break;

			case 3:
				if (emulation != null) {
					updateLayout(true);
					emulation.start();
				}
				break;

			case 4:
				if (renderView != null)
					renderView.requestRender();
				break;

			// Hotkey actions pause the loop first, so the engine is idle while the screenshot or
			// state file is taken, then resume it.
			case 100:
				suspendEmulation();
				takeScreenshot();
				restoreEmulation();
				break;

			case 101:
				suspendEmulation();
				saveSlot1();
				restoreEmulation();
				break;

			case 102:
				suspendEmulation();
				loadSlot1();
				restoreEmulation();
				break;

			case 103:
				suspendEmulation();
				toggleFastForward();
				restoreEmulation();
				break;

			case 104:
				// Opens the menu only during play; showMenu itself suspends emulation.
				if (!paused) {
					showMenu();
				}
				break;

			case 200:
				// Acts only when auto-hide is on; setVPadEnabled(false) also forces a relayout.
				if (autoHideVpad) {
					vpadHidden = true;
					setVPadEnabled(!vpadHidden);
				}
				break;
		}
	}

	/**
	 * Builds the components in dependency order: renderView takes padLayout and messageHandler,
	 * while FrameSkipper and StatusOverlay attach to mainLayout. The loop thread is created here
	 * but is started only by message 3.
	 */
	@SuppressLint("NewApi")
	protected void initViews() {
		// create rendering surface
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mainLayout = (FrameLayout) findViewById(R.id.FrameLayout_main);
		padLayout = new VPad(this, 4);
		renderView = new GameSurfaceView(this, mainLayout, messageHandler, padLayout, false);
		// create audio player
		audioOutput = new AudioPlayer(this);
		// create controller input handler
		inputController = new GamepadInputHandler(this, messageHandler);
		// create cheat functions
		cheats = new CheatManager();
		// create emulator
		emulation = new LoopThread(this);
		// create FrameSkipper
		throttle = new FrameSkipper(this, mainLayout);
		// create display overlay
		statusOverlay = new StatusOverlay(this, displayMetrics.density, mainLayout);
		// create navbar spacer
		navBarSpacer = new View(this);
		updateNavBarSpacer();
		if (DeviceUtils.isHoneycombOrLater()) {
			// When the system bars reappear during play, for example after a swipe, game-mode
			// flags are applied again. While paused, the bars stay visible.
			mainLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && emulation != null && !paused) {
						setSystemUiFlags(true);
					}
				}
			});
		}
	}

	/**
	 * Drops references only, so the components must already be stopped, as onDestroy does.
	 * padLayout, statusOverlay and mainLayout are kept.
	 */
	protected void clearViews() {
		renderView = null;
		audioOutput = null;
		inputController = null;
		cheats = null;
		emulation = null;
		throttle = null;
	}

	/**
	 * A fresh launch backs up the save files and opens the ROM named by the Path extra. A
	 * recreation keeps the already-open engine, because loadRom returns early, and always reloads
	 * the auto state. initEmulation finishes the activity if no ROM is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
		setContentView(R.layout.main);

		// Raises the UI thread's priority; the loop thread sets its own in onLoopStart.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		String path = getIntent().getStringExtra("Path");
		boolean autoLoad = getIntent().getBooleanExtra("AutoLoad", true);
		if (savedInstanceState == null) {
			restoreBackups(path);
			loadRom(path);
		} else {
			autoLoad = true;
			loadRom(path);
		}

		initViews();
		initEmulation();

		if (autoLoad) {
			autoLoadState();
		}
		statusOverlay.start(this);
	}

	/**
	 * Resumes play after a multi-window change only while this window has focus; otherwise
	 * onWindowFocusChanged resumes it later.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		if (hasWindowFocus()) {
			restoreEmulation();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stops the loop first, so save RAM and any dirty state are written while the components still
	 * exist. clearViews then drops them, and saveSession stops the emulator service last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopEmulation();
		releaseRender();
		inputController.stopPolling();
		clearViews();
		statusOverlay.stop(this);
		saveSession();
	}

	/**
	 * A full stop rather than a suspend: audio, cheats and overlays are released here and set up
	 * again by startEmulation in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopEmulation();
		renderView.onPause();
		inputController.startPolling();
	}

	@Override
	public void onResume() {
		super.onResume();
		renderView.onResume();
		inputController.pausePolling();
		startEmulation();
	}

	/**
	 * Rebuilt on every call, and showMenu also calls it to fill its PopupMenu. The cheat item is
	 * visible only when cheats are enabled in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.menu_main_cheat);
		item.setVisible(cheatsEnabled);
		return true;
	}

	/**
	 * Shared by the options menu and the popup from showMenu. Request code 2 opens the state list
	 * for loading and 3 for saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_main_cheat:
				openCheats();
				break;
			case R.id.menu_main_controller:
				openControllerSettings();
				break;
			case R.id.menu_main_exit:
				showExitDialog();
				break;
			case R.id.menu_main_fastforward:
				showSpeedDialog();
				break;
			case R.id.menu_main_load_state:
				openStateList(2);
				break;
			case R.id.menu_main_preferences:
				openPreferences();
				break;
			case R.id.menu_main_reset:
				showResetDialog();
				break;
			case R.id.menu_main_save_state:
				openStateList(3);
				break;
			case R.id.menu_main_screenshot:
				takeScreenshot();
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * The input handler gets the first chance at every key. Back opens the exit dialog on touch
	 * devices and the menu otherwise, and returns false instead of calling the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (inputController.onKeyDown(keyCode, event)) {
			return true;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // show exit dialog or menu
				if (DeviceUtils.hasTouchscreen(this)) {
					showExitDialog();
				} else {
					showMenu();
				}
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (inputController.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Gaining focus clears stale input and resumes. Losing it to dialogs, popups or other windows
	 * only suspends, so the session stays loaded.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			renderView.releaseResources();
			inputController.clearState();
			restoreEmulation();
		} else {
			suspendEmulation();
		}
	}

	/**
	 * Hands back the original Path extra so the caller can tell which ROM finished; ok selects
	 * RESULT_OK or RESULT_CANCELED.
	 */
	protected void setResultPath(boolean ok)
	{
		Intent oIntent = new Intent(); 
		String s = getIntent().getStringExtra("Path");
		oIntent.putExtra("Path", s);
		setResult((ok)? RESULT_OK: RESULT_CANCELED, oIntent); 
	}

	private void finishWithResult(boolean ok) 
	{
		setResultPath(ok);
		finish();
	}

	/**
	 * Request code 1 routes the result to onPreferencesResult.
	 */
	protected void openPreferences() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Does nothing with no open ROM. The list activity gets save=true only for request code 3,
	 * plus the ROM path for finding its slot files.
	 */
	protected void openStateList(int requestCode) {
		if (GbaEngine.isOpened()) {
			boolean save = false;
			switch (requestCode) {
				case 3:
					save = true;
					break;
			}
			Intent intent = new Intent(this, StateListActivity.class);
			intent.putExtra("save", save);
			intent.putExtra("path", RomSession.getRomFullPath());
			startActivityForResult(intent, requestCode);
		}
	}

	protected void openCheats() {
		if (GbaEngine.isOpened() && cheatsEnabled) {
			Intent intent = new Intent(this, CheatListActivity.class);
			intent.putExtra("path", RomSession.getRomFullPath());
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * The message ends with the play time. Exit with save deletes the launch-time backups and
	 * keeps the current save files; exit without save restores the backups through promoteBackups.
	 * With no ROM open, the method just finishes with a cancelled result.
	 */
	protected void showExitDialog() {
		if (GbaEngine.isOpened()) {
			String play_time = formatPlayTime();
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.app_name);
			b.setMessage(getString(R.string.msg_main_exit) + " " + play_time);

			b.setPositiveButton(R.string.button_main_exit_with_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exiting = true;
					deleteBackups();
					ROMManager.exit(BaseActivity.this);
					finishWithResult(true);
				}
			});

			b.setNeutralButton(R.string.button_main_exit_without_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exiting = true;
					promoteBackups();
					ROMManager.exit(BaseActivity.this);
					finishWithResult(false);
				}
			});

			b.setNegativeButton(R.string.button_cancel, null);
			b.show();
		} else {
			finishWithResult(false);
		}
	}

	protected void showResetDialog() {
		if (GbaEngine.isOpened()) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.menu_main_reset);
			b.setMessage(R.string.msg_main_reset);
			b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					resetEmulation();
				}
			});
			b.setNegativeButton(R.string.button_cancel, null);
			b.show();
		}
	}

	/**
	 * Preselects the entry equal to the current scale, or entry 0 if none matches. Any choice
	 * other than 1.0 also becomes the stored fast-forward speed, so toggleFastForward then
	 * switches between 1.0 and that value.
	 */
	protected void showSpeedDialog() {
		if (GbaEngine.isOpened()) {
			float scale = throttle.getSpeedScale();
			int item = 0;
			for (int i = 0; i < speedLevels.length; ++i) {
				if (scale == speedLevels[i]) {
					item = i;
					break;
				}
			}
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.menu_main_speed);
			b.setNegativeButton(R.string.button_cancel, null);
			b.setSingleChoiceItems(R.array.title_array_speed, item, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSpeed(speedLevels[which]);
					if (speedLevels[which] != 1.0f) {
						fastForwardSpeed = speedLevels[which];
						Prefs.putFloatPref(BaseActivity.this, R.string.pref_key_other_ff_speed2, fastForwardSpeed);
					}
					dialog.dismiss();
				}
			});
			b.show();
		}
	}

	/**
	 * Captures the current frame from renderView. Returns false if there is no bitmap or if the
	 * write throws. JPEG uses quality 80; PNG is lossless, so its quality argument has no effect.
	 * After the null check, the bitmap is recycled on every path.
	 */
	protected boolean captureScreenshotToFile(String filename, boolean isJpeg) {
		boolean ret = true;
		Bitmap bm = renderView.captureBitmap();
		if (bm == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			if (isJpeg) {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} else {
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			fos.flush();
		} catch (Exception ex) {
			ret = false;
		}
		// Closed outside the try, so the stream is released even when compress or flush failed.
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}
		bm.recycle();
		return ret;
	}

	/**
	 * Asks the platform media scanner to index the new file under the given MIME type, without a
	 * completion callback.
	 */
	protected void scanMediaFile(String filename, boolean isJpeg) {
		String[] paths = new String[1];
		paths[0] = filename;
		String[] mimeTypes = new String[1];
		mimeTypes[0] = isJpeg ? "image/jpeg" : "image/png";
		Context context = getApplicationContext();
		MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
	}

	/**
	 * Files go to a screenshot folder on external storage, named ROMname-N.png with N the first
	 * unused index: if -1 and -2 exist, -3 is written. The loop ends at the first free name
	 * whether or not the capture worked.
	 */
	protected void takeScreenshot() {
		if (GbaEngine.isOpened()) {
			String dirpath = Environment.getExternalStorageDirectory() + "/screenshot";
			File dir = new File(dirpath);
			if (dir.exists() || dir.mkdir()) {
				for (int i = 1; true; ++i) {
					String filename = GbaEngine.getROMName() + "-" + i + ".png";
					File file = new File(dirpath + "/" + filename);
					if (!file.exists()) {
						if (captureScreenshotToFile(dirpath + "/" + filename, false)) {
							scanMediaFile(dirpath + "/" + filename,  false);
							Toast.makeText(this, String.format(getString(R.string.msg_main_format_save_screenshot), filename),
										   Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
										   Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
							   Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Request codes: 1 preferences, 2 load state, 3 save state, 4 cheats. Any other code is
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				onPreferencesResult(resultCode, data);
				break;
			case 2:
			case 3:
				onStateResult(requestCode, resultCode, data);
				break;
			case 4:
				onCheatResult(resultCode, data);
				break;
		}
	}

	/**
	 * Empty here, like openControllerSettings and onCheatResult below, so subclasses can override
	 * them.
	 */
	protected void onPreferencesResult(int resultCode, Intent data) {
	}

	/**
	 * state_id falls back to -100 when the list returned no slot, and then nothing happens. The
	 * request code decides between load and save.
	 */
	protected void onStateResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && GbaEngine.isOpened()) {
			String name = data.getStringExtra("state_name");
			int slot = data.getIntExtra("state_id", -100);
			if (slot != -100) {
				switch (requestCode) {
					case 2:
						loadStateFromSlot(name, slot);
						break;
					case 3:
						saveStateToSlot(name, slot);
						break;
				}
			}
		}
	}

	protected void openControllerSettings() {
	}

	protected void onCheatResult(int resultCode, Intent data) {
	}

	/**
	 * Slots -100 and -1 are ignored for saving. On success, a JPEG thumbnail of the current frame
	 * is written to the slot's backup path. Both outcomes show a toast at the top.
	 */
	protected void saveStateToSlot(String name, int slot) {
		if (slot == -100 || slot == -1) {
			return;
		}
		String filename = SavePaths.getStateFile(RomSession.getRomFullPath(), slot);
		String filename_backup = SavePaths.getStateBackupFile(RomSession.getRomFullPath(), slot);
		if (saveState(filename)) {
			captureScreenshotToFile(filename_backup, true);
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save), name),
										 Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_save_error), name),
										 Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	/**
	 * Slot -2 loads the undo state without overwriting it first. Slot -1 and numbered slots save
	 * the current game as the undo state before loading, so that load can be undone through slot
	 * -2. Returns false and shows a toast if the load fails.
	 */
	protected boolean loadStateFromSlot(String name, int slot) {
		if (slot == -100) {
			return false;
		}
		String filename = null;
		switch (slot) {
			case -2:
				filename = SavePaths.getUndoStatePath(this, RomSession.getRomFullPath());
				break;
			case -1:
				filename = SavePaths.getFirstSlotFile(RomSession.getRomFullPath());
				saveAutoState();
				break;
			default:
				filename = SavePaths.getStateFile(RomSession.getRomFullPath(), slot);
				saveAutoState();
				break;
		}
		if (!loadState(filename)) {
			Toast toast = Toast.makeText(this, String.format(getString(R.string.msg_format_state_load_error), name),
										 Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return false;
		}
		return true;
	}

	/**
	 * The hotkey slot is index 0, labelled with the slot 1 title.
	 */
	protected void saveSlot1() {
		saveStateToSlot(getString(R.string.title_state_slot1), 0);
	}

	protected void loadSlot1() {
		loadStateFromSlot(getString(R.string.title_state_slot1), 0);
	}

	/**
	 * Pauses first, then shows a PopupMenu when the render view has a menu button and the platform
	 * supports popups. In landscape the popup anchors to the nav bar spacer rather than the
	 * button. On Ice Cream Sandwich or later it is kept in popupMenu so updateLayout can dismiss
	 * it. Without a popup, the method falls back to BackKeyTask.
	 */
	@SuppressLint("NewApi")
	protected void showMenu() {
		View anchor = renderView.getMenuButton();
		suspendEmulation();
		if (anchor != null && DeviceUtils.isHoneycombOrLater()) {
			View popupAnchor = padLayout.isLandscape() ? navBarSpacer : anchor;
			final PopupMenu menu = new PopupMenu(this, popupAnchor);
			if (DeviceUtils.isMarshmallowOrLater()) {
				menu.setGravity(Gravity.RIGHT);
			}
			onPrepareOptionsMenu(menu.getMenu());
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return onOptionsItemSelected(menuItem);
				}
			});
			if (DeviceUtils.isIceCreamSandwichOrLater()) {
				popupMenu = menu;
				menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						popupMenu = null;
					}
				});
			}
			menu.show();
			return;
		}
		new BackKeyTask().execute();
	}

	/* private methods */

	private void restoreBackups(String path) {
		// Runs only before a ROM is open. Each file from the first list pairs by index with one
		// from the second. The old second file is removed, the first is renamed onto it (up to
		// three tries) and then copied back, leaving a copy of the save as it was at launch. An
		// error on one pair skips only that pair.
		if (!GbaEngine.isOpened()) {
			ArrayList<String> keys = SavePaths.listRomFiles(path);
			ArrayList<String> values = SavePaths.listFirstSlotFiles(path);
			for (int nIndex = 0; nIndex < keys.size(); nIndex++) {
				try {
					File f1 = new File(keys.get(nIndex));
					if (f1.exists()) {
						File f2 = new File(values.get(nIndex));
						if (f2.exists()) {
							f2.delete();
						}
						for (int i = 0; i < 3; i++) {
							if (f1.renameTo(f2)) {
								break;
							}
						}
						SaveDataCopier.copyFile(f2, f1);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Removes the launch-time copies, so the saves written during play stay as they are.
	 */
	private void deleteBackups() {
		if (GbaEngine.isOpened()) {
			ArrayList<String> values = SavePaths.listFirstSlotFiles(RomSession.getRomFullPath());
			for (int i = 0; i < values.size(); i++) {
				try {
					File f = new File(values.get(i));
					f.delete();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops the loop and the session first, so save RAM is flushed and the emulator is stopped
	 * before any file is replaced. Each current save is then deleted (up to three tries), and its
	 * launch-time copy is renamed over it (up to three tries).
	 */
	private void promoteBackups() {
		if (GbaEngine.isOpened()) {
			String path = RomSession.getRomFullPath();
			stopEmulation();
			saveSession();
			ArrayList<String> keys = SavePaths.listFirstSlotFiles(path);
			ArrayList<String> values = SavePaths.listRomFiles(path);
			for (int nIndex = 0; nIndex < keys.size(); nIndex++)
			{
				try {
					File f1 = new File(keys.get(nIndex));
					File f2 = new File(values.get(nIndex));
					if (f2.exists()) {
						for (int i = 0; i < 3; i++) {
							if (f2.delete()) {
								break;
							}
						}
					}
					if (f1.exists()) {
						for (int i = 0; i < 3; i++) {
							if (f1.renameTo(f2)) {
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Splits frameCount with the divisors 216000, 3600 and 60. For example, 250000 frames gives 1,
	 * 9 and 40 and formats as 1:09:40. Below 216000 frames only the last two fields show, so 7260
	 * gives 2:01.
	 */
	private String formatPlayTime() {
		long hour = (frameCount % 216000) / 3600;
		long min = (frameCount % 216000 ) %3600 / 60;
		long hour_all = frameCount / 216000;
		if(hour_all > 0)
			return String.format("%1$d:%2$02d:%3$02d",hour_all,hour,min);
		else
			return String.format("%1$d:%2$02d",hour,min);
	}

	/**
	 * Called from initEmulation and again on every startEmulation, so changes made on the
	 * preferences screen apply when play resumes. The fallbacks match the defaults in
	 * resetPreferences.
	 */
	protected void loadPreferences() {
		fullscreen = Prefs.getBoolPref(this, R.string.pref_key_other_fullscreen, true);
		orientation = Prefs.getIntPref(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		cheatsEnabled = Prefs.getBoolPref(this, R.string.pref_key_other_enable_cheat, true);
		fastForwardSpeed = Prefs.getFloatPref(this, R.string.pref_key_other_ff_speed2, 2.0f);
		autoHideVpad = Prefs.getBoolPref(this, R.string.pref_key_input_auto_hide_vpad, true);
		hideNavbar = Prefs.getBoolPref(this, R.string.pref_key_other_hide_navbar, true);
		showClockBattery = Prefs.getBoolPref(this, R.string.pref_key_other_clock_battery, true);
	}

	/**
	 * Writes this activity's defaults, including the auto-load key read by isAutoLoadStateEnabled,
	 * then has each component write its own.
	 */
	public static void resetPreferences(Context context) {
		Prefs.putDefaultBool(context, R.string.pref_key_other_fullscreen, true);
		Prefs.putDefaultInt(context, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Prefs.putDefaultBool(context, R.string.pref_key_other_auto_load_state, true);
		Prefs.putDefaultBool(context, R.string.pref_key_other_enable_cheat, true);
		Prefs.putDefaultFloat(context, R.string.pref_key_other_ff_speed2, 2.0f);
		Prefs.putDefaultBool(context, R.string.pref_key_input_auto_hide_vpad, true);
		Prefs.putDefaultBool(context, R.string.pref_key_other_hide_navbar, true);
		Prefs.putDefaultBool(context, R.string.pref_key_other_clock_battery, true);
		VPad.writeDefaults(context);
		GameSurfaceView.setDefaultPreferences(context);
		VirtualPad.resetPrefs(context);
		AudioPlayer.resetPreferences(context);
		FrameSkipper.resetPreferences(context);
	}

	protected static boolean isAutoLoadStateEnabled(Context context) {
		return Prefs.getBoolPref(context, R.string.pref_key_other_auto_load_state, true);
	}

	/**
	 * Returns true without changes when a ROM is already open, which keeps the running session
	 * across activity recreation. Otherwise the emulator service restarts with the ROM; on success
	 * the undo files are deleted and frameCount starts from 0.
	 */
	protected boolean loadRom(String path) {
		if (GbaEngine.isOpened()) {
			return true;
		}
		if (EmuService.restartWithRom(getApplicationContext(), path, SavePaths.getSaveDir())) {
			deleteStateFiles();
			frameCount = 0;
			return true;
		}
		Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Deletes the undo state, stops the emulator service, then starts a background transfer for
	 * the ROM path through DropboxHelper.
	 */
	protected void saveSession() {
		if (GbaEngine.isOpened()) {
			deleteStateFiles();
			String path = RomSession.getRomFullPath();
			EmuService.stopEmulator(this);
			DropboxHelper.startBackgroundTransfer(this, path, true);
		}
	}

	/**
	 * Re-reads the display metrics, since startEmulation may have just changed the orientation,
	 * then rebuilds the overlay and rescales the pad to the new density.
	 */
	protected void onDisplayChanged() {
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics );
		renderView.recycleOverlay();
		padLayout.setScale(displayMetrics.density);
		renderView.applySettings(this);
	}

	protected void releaseRender() {
		renderView.recycleOverlay();
		padLayout.onRelease();
	}

	/**
	 * A non-forced call returns early when the pad reports no size change, or when that check
	 * throws.
	 */
	@SuppressLint("NewApi")
	protected void updateLayout(boolean force) {
		if (!force) {
			try {
				if (!padLayout.hasSizeChanged(mainLayout)) {
					return;
				}
			} catch (Exception e) {
				return;
			}
		}
		padLayout.setSize(this, mainLayout.getWidth(), mainLayout.getHeight());
		renderView.updateViewport();
		throttle.refresh();

		updateNavBarSpacer();
		// The loop is not rendering while paused, so message 4 asks for one redraw at the new
		// size.
		if (paused) {
			messageHandler.sendEmptyMessage(4);
		}
		// Closes menus anchored to the old layout.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		closeOptionsMenu();
	}

	/**
	 * Re-adds the navigation bar spacer at the top right corner, with a right
	 * margin of the navigation bar width when the bar is hidden on KitKat or later.
	 */
	@SuppressLint("NewApi")
	protected void updateNavBarSpacer() {
		int navBarWidth = DeviceUtils.getNavigationBarWidth(this);
		boolean hasNavBar = DeviceUtils.hasOnScreenNavigationBar(this);

		// Removed and re-added so that the new layout params take effect after a size or
		// orientation change.
		mainLayout.removeView(navBarSpacer);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
		lp.gravity = Gravity.RIGHT | Gravity.TOP;
		lp.rightMargin = (DeviceUtils.isKitKatOrLater() && hasNavBar && hideNavbar) ? navBarWidth : 0;
		mainLayout.addView(navBarSpacer, lp);
	}

	/**
	 * Resets turbo, the L/R toggle and the second pad on both the input and render sides. With no
	 * open ROM, the activity finishes.
	 */
	protected void initEmulation() {
		if (GbaEngine.isOpened()) {
			loadPreferences();
			turbo = 0;
			setTurbo(turbo);
			toggleLR = false;
			renderView.setEnableToggleLR(toggleLR);
			pad2Enabled = false;
			renderView.setPad2Enabled(pad2Enabled);
		} else {
			finishWithResult(false);
		}
	}

	/**
	 * Runs only with an open ROM and a loop thread that is not yet started, so repeated onResume
	 * calls do nothing extra. Preferences load before the orientation and display setup, and audio
	 * starts before the throttle that takes it. The thread itself starts from message 3, after a
	 * forced relayout.
	 */
	protected boolean startEmulation() {
		if (GbaEngine.isOpened() && !emulation.isStarted()) {
			loadPreferences();
			setRequestedOrientation(orientation);
			onDisplayChanged();
			audioOutput.start(this);
			inputController.start(this);
			throttle.start(this, audioOutput);
			loadCheats();
			setFullscreen(true);
			setSystemUiFlags(true);
			renderView.releaseResources();
			renderView.setKeepScreenOn(true);
			messageHandler.sendEmptyMessage(3);
			return true;
		}
		return false;
	}

	/**
	 * Counterpart of startEmulation. It stops the loop thread before flushing save RAM and writing
	 * the dirty state, so the engine is idle while they are written.
	 */
	protected void stopEmulation() {
		if (GbaEngine.isOpened() && emulation.isStarted()) {
			emulation.stop();
			flushSaveRam();
			saveStateIfDirty();
			releaseRender();
			cheats.close(true);
			audioOutput.stop();
			inputController.onReset();
			throttle.detachOverlay();
			setFullscreen(false);
			setSystemUiFlags(false);
			renderView.setKeepScreenOn(false);
		}
	}

	/**
	 * Lighter than stopEmulation: the thread stays alive but idle, audio pauses, and save RAM and
	 * the dirty state are written. Skipped when already paused or after clearViews.
	 */
	protected void suspendEmulation() {
		if (emulation != null && !paused) {
			setPaused(true);
			audioOutput.pause();
			flushSaveRam();
			saveStateIfDirty();
			setSystemUiFlags(false);
			renderView.setKeepScreenOn(false);
		}
	}

	/**
	 * Resets the throttle pattern before unpausing. Skipped when already running or after
	 * clearViews.
	 */
	protected void restoreEmulation() {
		if (emulation != null && paused) {
			renderView.setKeepScreenOn(true);
			setSystemUiFlags(true);
			audioOutput.resume();
			throttle.resetPattern();
			setPaused(false);
		}
	}

	/**
	 * While the loop thread is alive, this only records the request and blocks on lock until
	 * applyPendingPause, called from canContinue, adopts it and notifies. Callers ask only for a
	 * change (suspend and restore check paused first), because an unchanged request is never
	 * notified. Without a live thread, both fields are set directly.
	 */
	protected void setPaused(boolean pause) {
		synchronized (lock) {
			if (emulation.isAlive()) {
				try {
					pauseRequested = pause;
					lock.wait();
				} catch (Exception ex) {
				}
			} else {
				pauseRequested = pause;
				paused = pause;
			}
		}
	}

	/**
	 * Loop-thread side: adopts a pending request and wakes the waiting UI thread. Returns true
	 * when the state changed.
	 */
	protected boolean applyPendingPause() {
		synchronized (lock) {
			if (paused != pauseRequested) {
				paused = pauseRequested;
				lock.notify();
				return true;
			}
		}
		return false;
	}

	public void setTurbo(int value) {
		inputController.setExternalState(value);
		renderView.setTurbo(value);
	}

	/**
	 * For a listed level, replaces any speed toast still showing with one naming the matching
	 * label. Any scale, listed or not, is then passed to the throttle and renderer.
	 */
	public void setSpeed(float scale) {
		for (int i = 0; i < speedLevels.length; ++i) {
			if (scale == speedLevels[i]) {
				String[] items = getResources().getStringArray(R.array.title_array_speed);
				if (toast != null) {
					toast.cancel();
					toast = null;
				}

				toast = Toast.makeText(this, getString(R.string.menu_main_speed) + ": " + items[i],
									   Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
				throttle.setSpeedScale(scale);
				renderView.setSpeed(scale);
			}
		}
		throttle.setSpeedScale(scale);
		renderView.setSpeed(scale);
	}

	/**
	 * Pad visibility changes the layout, so updateLayout is forced.
	 */
	public void setVPadEnabled(boolean enabled) {
		renderView.setVPadEnabled(enabled);
		updateLayout(true);
	}

	public void flushSaveRam() {
		if (GbaEngine.isOpened()) {
			GbaEngine.flushSaveRAM();
		}
	}

	/**
	 * Saves the undo state first, so a reset can be undone by loading slot -2. Audio, input and
	 * the throttle pattern are cleared before the engine resets.
	 */
	protected void resetEmulation() {
		saveAutoState();
		renderView.releaseResources();
		audioOutput.flush();
		inputController.clearState();
		throttle.resetPattern();
		GbaEngine.reset();
	}

	/**
	 * Closes any open cheat file before opening the one for the current ROM; cheatsEnabled is
	 * passed through.
	 */
	protected void loadCheats() {
		cheats.close(true);
		cheats.openFile(RomSession.getRomFullPath(), cheatsEnabled);
	}

	/**
	 * Cheats are reopened only after a successful load.
	 */
	protected boolean loadState(String filename) {
		if (!GbaEngine.loadState(filename)) {
			return false;
		}
		loadCheats();
		return true;
	}

	/**
	 * Makes up to three attempts and returns on the first success.
	 */
	protected boolean saveState(String filename) {
		for (int i = 0; i < 3; ++i) {
			if (GbaEngine.saveState(filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the auto state and its JPEG thumbnail, clears the flag and broadcasts
	 * EmuService.SYNC_ACTION.
	 */
	protected void saveStateIfDirty() {
		if (GbaEngine.isOpened() && stateDirty) {
			String filename = SavePaths.getAutoStateFile(RomSession.getRomFullPath());
			String filename_backup = SavePaths.getAutoStateBackupFile(RomSession.getRomFullPath());
			saveState(filename);
			captureScreenshotToFile(filename_backup, true);
			stateDirty = false;
			Intent intent = new Intent();
			intent.setAction(EmuService.SYNC_ACTION);
			sendBroadcast(intent);
		}
	}

	/**
	 * Used at launch; when the file is missing or unreadable, loadState returns false and nothing
	 * else happens.
	 */
	protected void autoLoadState() {
		String filename = SavePaths.getAutoStateFile(RomSession.getRomFullPath());
		loadState(filename);
	}

	/**
	 * Writes the undo state, not the auto state; it is used before slot loads and resets.
	 */
	protected void saveAutoState() {
		String filename = SavePaths.getUndoStatePath(this, RomSession.getRomFullPath());
		String filename_backup = SavePaths.getUndoBackupPath(this, RomSession.getRomFullPath());
		saveState(filename);
		captureScreenshotToFile(filename_backup, true);
	}

	protected void deleteStateFiles() {
		File f1 = new File(SavePaths.getUndoStatePath(this, RomSession.getRomFullPath()));
		File f2 = new File(SavePaths.getUndoBackupPath(this, RomSession.getRomFullPath()));
		f1.delete();
		f2.delete();
	}

	/**
	 * Switches between 1.0 and the stored fast-forward speed: with the default 2.0, the speed goes
	 * 1.0, then 2.0, then 1.0.
	 */
	protected void toggleFastForward() {
		float scale = (throttle.getSpeedScale() == 1.0f) ? fastForwardSpeed : 1.0f;
		setSpeed(scale);
	}

	/* host methods */

	@Override
	public void onLoopStart() {
		// Runs on the loop thread: registers the thread with the engine and sets its priority to
		// 6.
		GbaEngine.setEmulationThread();
		Thread.currentThread().setPriority(6);
	}

	@Override
	public void onLoopEnd() {
	}

	/**
	 * Called by the loop thread on each iteration. A pending pause or resume is applied first, and
	 * while paused the thread sleeps briefly and keeps looping. Otherwise the touch and controller
	 * key bits are ORed, one frame is stepped, and a negative engine result returns false.
	 */
	@Override
	public boolean canContinue() {
		int keys;
		applyPendingPause();
		if (paused) {
			throttle.sleepNanos(10L);
			return true;
		}
		throttle.beginFrame();
		keys = renderView.getKeyState() | inputController.poll();
		keys = stepFrame(keys);
		throttle.endFrame(keys);
		return keys >= 0;
	}

	/**
	 * Passes a texture buffer only when the throttle wants this frame drawn, and audio buffers
	 * only while audio plays and at a frame boundary; otherwise it passes null and 0. Low-latency
	 * audio uses the ByteBuffer entry point, and other audio uses the byte array.
	 */
	protected int stepFrame(int keys) {
		int ret = 0;
		boolean draw = throttle.shouldDrawFrame();
		ByteBuffer texBuf = null;
		ByteBuffer audioBuffer2 = null;
		byte[] audioBuffer = null;
		int audioLen = 0;

		if (draw) {
			texBuf = renderView.getTexBuf();
		}

		if (audioOutput.isPlaying() && throttle.isAtFrameBoundary()) {
			audioBuffer = audioOutput.getBuffer();
			audioBuffer2 = audioOutput.getByteBuffer();
			audioLen = audioOutput.getBufferLength();
		}

		if (audioOutput.isLowLatencyActive()) {
			ret = GbaEngine.doFrameDirect2(keys, texBuf, audioBuffer2, audioLen);
		} else {
			ret = GbaEngine.doFrameDirect(keys, texBuf, audioBuffer, audioLen);
		}
		// Engine error -1 becomes message -2, which shows an error and finishes the activity.
		if (ret < 0) {
			switch (ret) {
				case -1:
					messageHandler.sendEmptyMessage(-2);
					break;
				case -100:
					messageHandler.sendEmptyMessage(-1);
					break;
			}
		}

		// Result bit 2 at a frame boundary writes the audio buffer; bit 1 requests a rendered
		// frame and blocks until requestFrameAndWait returns.
		if (throttle.isAtFrameBoundary() && (ret & 2) == 2) {
			audioOutput.writeBuffer();
		}

		if ((ret & 1) == 1) {
			renderView.requestFrameAndWait();
		}

		// Counted even when nothing was drawn, and marks the state dirty for the next suspend or
		// stop.
		++frameCount;
		stateDirty = true;
		return ret;
	}

	/* system methods */

	protected void setFullscreen(boolean fullscreen) {
		// Entering game mode honours the fullscreen preference and shows the clock and battery
		// overlay only in fullscreen with that option on. Leaving game mode always clears the flag
		// and hides the overlay.
		if (fullscreen) {
			if (this.fullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				statusOverlay.setOverlayVisibility(showClockBattery ? View.VISIBLE : View.INVISIBLE);
			} else {
				statusOverlay.setOverlayVisibility(View.INVISIBLE);
			}
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			statusOverlay.setOverlayVisibility(View.INVISIBLE);
		}
	}

	/**
	 * When leaving game mode on KitKat or later, the bars are reset only when hideNavbar is off;
	 * with it on, the flags set for play remain.
	 */
	@SuppressLint("NewApi")
	protected void setSystemUiFlags(boolean gameMode) {
		// KitKat+: immersive navigation hiding when hideNavbar and fullscreen are on
		// Pre-KitKat: low profile mode in fullscreen
		if (!DeviceUtils.isHoneycombOrLater()) {
			return;
		}
		if (DeviceUtils.isKitKatOrLater()) {
			if (gameMode) {
				int flags;
				if (hideNavbar && fullscreen) {
					flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					flags = fullscreen ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE;
				}
				mainLayout.setSystemUiVisibility(flags);
			} else {
				if (!hideNavbar) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		} else {
			if (!gameMode) {
				mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			} else if (fullscreen) {
				mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

}
