/*
 * Lists game ROM files and launches the emulator for the one the user picks. A scan runs on its
 * own thread as a RomScanner, fills romPaths and posts messages to handler. When it ends,
 * onSearchFinished stores the paths in default SharedPreferences under consecutive keys
 * "RomList_Path0", "RomList_Path1", and so on, and reloadList rebuilds romList from those keys.
 * RomAdapter reads romList to fill either a ListView or, on API 12 and later, a GridView with
 * save-state thumbnails from bitmapCache. Sort mode, view type, last position and the duplicate
 * filter are kept both in fields and in preferences. Request codes tie actions to callbacks:
 * permission codes 1 and 2 start a search or a reload, and activity results 1, 2, 3, 1001 and 1003
 * each have their own branch in onActivityResult.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevex.common.RomList.RomEntry;
import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;
import com.rommanager.ROMManager;
import com.dalvoro.advanced.gba.emulator.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

public class RomListActivity extends Activity implements OnItemClickListener {
	private RomAdapter adapter = null;
	/**
	 * Set in startGame and read later by launchEmulator, because the launch can be delayed by the
	 * save-directory dialog or by a transfer that returns through onActivityResult.
	 */
	private boolean autoLoad = false;
	/**
	 * Created only on API 12 and later, so null also means thumbnails are off; RomAdapter then
	 * hides the image area.
	 */
	private BitmapCache bitmapCache = null;
	private Bitmap defaultBitmap = null;

	/**
	 * Blocks a second launch while one is pending; saved as "Busy" in onSaveInstanceState and
	 * restored in onCreate, so it survives recreation.
	 */
	private boolean busy = false;

	private DateFormat dateFormat = null;
	private Bitmap iconBitmap = null;
	/**
	 * Stays -1 until updateGridColumns first runs on a laid-out, visible grid.
	 */
	private int numColumns = -1;
	/**
	 * Stays null below API 12, and refreshViews, onCreateOptionsMenu and other methods use that to
	 * fall back to a list-only screen.
	 */
	private GridView gridView = null;

	/**
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread even
	 * though RomScanner posts from its worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// search finished
				onSearchFinished();
				break;

			// Codes 2 and 3 both redraw the progress text, which reads the live romPaths size and
			// searchTask.currentDir.
			case 2:
				updateProgressMessage();
				break;

			case 3:
				updateProgressMessage();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Passed to romList.load; the menu flips it and it is stored as "RomList_HideDuplicateFiles".
	 */
	boolean hideDuplicates = true;
	/**
	 * Index into the sorted romList, stored as "RomList_LastPosition"; it must be remapped
	 * whenever the sort order changes, which switchSelection does.
	 */
	private int lastPosition = 0;
	private ListView listView = null;
	private ProgressDialog progressDialog = null;
	private RomList romList = new RomList();
	/**
	 * Not null only while a search is running; startSearch creates it, the scanner fills it, and
	 * onSearchFinished clears it.
	 */
	private ArrayList<String> romPaths = null;
	private String romRootDir;
	private RomScanner searchTask = null;

	/**
	 * loadSettings replaces this start value with the stored one, which defaults to false.
	 */
	private boolean sortReverse = true;
	private int sortType = 0;

	private TextView infoText = null;

	private Thread searchThread = null;

	/**
	 * 0 is the list; 1 and 2 are grid styles, with 1 using smaller cells (three per short screen
	 * side) and 9sp text, and 2 using two per side and 12sp text.
	 */
	private int viewType = 0;

	private void updateProgressMessage() {
		// Handler messages can arrive after onSearchFinished has set these fields to null, so both
		// are checked.
		if (searchTask != null && progressDialog != null) {
			progressDialog.setMessage(getString(R.string.msg_romlist_searching) + "\n\n"
					+ getString(R.string.msg_romlist_search_count) + romPaths.size() + "\n"
					+ getString(R.string.msg_romlist_search_location) + searchTask.currentDir);
		}
	}

	private void initEngines() {
		GbaEngine.loadLibrary(this);
		EmuService.createNotificationChannel(this);
		BaseActivity.resetPreferences(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The engine check below comes after setContentView and ROMManager.searchROM, so those run
		// even when the activity finishes at once.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);
		ROMManager.searchROM(this);
		setTitle(R.string.title_romlist);

		// While the engine is open the activity finishes before any listeners or views are set up.
		if (GbaEngine.isOpened()) {
			finish();
			return;
		}

		SavePaths.loadRedirectSetting(this);

		// Init emulator engines and service
		initEngines();

		// Keeps the launch guard across recreation while the emulator is still running; it is
		// cleared when request 3 returns.
		if (savedInstanceState != null) {
			busy = savedInstanceState.getBoolean("Busy");
		}

		dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

		// button events
		((Button) findViewById(R.id.buttonSearch))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startSearch();
					}
				});
		((ImageButton) findViewById(R.id.buttonRomDir))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openRomDirPicker();
					}
				});
		((ImageButton) findViewById(R.id.buttonHelp))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showHelp();
					}
				});
		((Button) findViewById(R.id.buttonMenu))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showMenu();
					}
				});

		// Setup views
		setupViews();
	}

	/**
	 * Builds the adapter and views, then loads stored search results or asks for storage
	 * permission.
	 */
	private void setupViews() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		adapter = new RomAdapter(this);
		listView = (ListView) findViewById(R.id.listView_rom);
		listView.setFocusableInTouchMode(true);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		infoText = (TextView) findViewById(R.id.textView_list_info);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			iconBitmap = BitmapUtils.createIconBitmap(getResources(),
					R.drawable.icon);
			defaultBitmap = BitmapUtils.createDefaultBitmap();
			bitmapCache = new BitmapCache();
			gridView = (GridView) findViewById(R.id.gridView_rom);
			gridView.setFocusableInTouchMode(true);
			gridView.setOnItemClickListener(this);
			gridView.setOnCreateContextMenuListener(this);
			// Runs on every layout pass, such as after rotation; updateGridColumns changes the
			// grid only when the column count differs.
			ViewTreeObserver vto = gridView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
					updateGridColumns();
				}
			});
			// Older installs only stored the boolean "RomList_ShowGrid", which maps to grid style
			// 2 when true and to the list (0) when false.
			viewType = preferences.getInt("RomList_ViewType",
					(preferences.getBoolean("RomList_ShowGrid", false) ? 2 : 0));
		}
		romRootDir = preferences.getString("RomList_RomRootDir",
				DeviceUtils.getPathSeparator());
		// Stored results exist, so they are loaded. With none, a missing permission is requested
		// with code 1, and a grant then starts a search.
		if (preferences.getBoolean("RomList_Search", false)) {
			SavePaths.migrateRedirectSetting(this, false);
			reloadList();
		} else if (!hasStoragePermission()) {
			requestStoragePermission(1);
		}
	}

	/**
	 * Shows the view that matches viewType, or an info message when permission is missing or the
	 * list is empty.
	 */
	private void refreshViews() {
		if (gridView == null) {
			infoText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			listView.setSelection(lastPosition);
		} else {
			// Takes the scroll position from whichever view is visible now, so switching between
			// list and grid keeps the user's place.
			int filePos = gridView.getVisibility() == View.VISIBLE ? gridView
					.getFirstVisiblePosition() : listView
					.getFirstVisiblePosition();
			// Setting the adapter again drops recycled item views, which matters because getView
			// reuses convertView without checking which layout it was inflated from.
			listView.setAdapter(null);
			gridView.setAdapter(null);
			if (viewType == 0) {
				// ROM List
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
			} else {
				// ROM Grid
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(adapter);
				gridView.setNumColumns(numColumns);
			}
			scrollToPosition(filePos);
			if (!hasStoragePermission()) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				infoText.setText(R.string.msg_romlist_no_permission);
				infoText.setVisibility(View.VISIBLE);
			} else if (romList.getCount() == 0) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				infoText.setText(R.string.msg_romlist_no_game_file);
				infoText.setVisibility(View.VISIBLE);
			} else {
				infoText.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("NewApi")
	private void updateGridColumns() {
		if (gridView == null)
			return;
		int width = gridView.getWidth();
		int height = gridView.getHeight();
		// The grid has no size until it is laid out, and a hidden grid does not need columns.
		if (width == 0 || height == 0 || gridView.getVisibility() != View.VISIBLE)
			return;
		// Get screen size
		Point screenSize = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// getRealSize includes system bars; older releases fall back to the deprecated getWidth
		// and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(screenSize);
		} else {
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		// Calculate appropriate column number
		int expectedSize = (screenSize.x < screenSize.y ? screenSize.x
				: screenSize.y);
		int colSize = expectedSize / (viewType == 1 ? 3 : 2);
		int colNum = width / colSize;
		if (width / colNum > colSize)
			colNum += 1;
		// Changes the grid only when the count differs, and restores the first visible item
		// afterwards.
		if (numColumns != colNum) {
			int filePos = gridView.getFirstVisiblePosition();
			gridView.setNumColumns(colNum);
			adapter.notifyDataSetChanged();
			numColumns = colNum;
			scrollToPosition(filePos);
		}
	}

	/**
	 * Sorts romList again and keeps lastPosition on the same entry. The entry is looked up before
	 * the sort, and its new index is found and saved after it (for example, 5 before and 0 after).
	 * It then scrolls to lastEntry's new index.
	 */
	private void switchSelection(RomEntry lastEntry) {
		RomEntry entry = romList.getEntry(lastPosition);
		romList.setSortMode(sortType, sortReverse);
		if (entry != null) {
			lastPosition = romList.indexOf(entry);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt("RomList_LastPosition", lastPosition).commit();
		}
		if (lastEntry != null) {
			int firstPosition = romList.indexOf(lastEntry);
			scrollToPosition(firstPosition);
		}
	}

	/**
	 * Resets the adapter and then selects pos. In the grid the position is rounded down to the
	 * start of its row: pos 7 with 3 columns selects 6.
	 */
	private void scrollToPosition(int pos) {
		if (viewType == 0) {
			listView.setAdapter(adapter);
			listView.setSelection(pos);
		} else {
			gridView.setAdapter(adapter);
			gridView.setSelection(pos - pos % numColumns);
		}
	}

	@SuppressLint("NewApi")
	private void reloadList() {
		listView.setAdapter(null);
		if (gridView != null)
			gridView.setAdapter(null);
		if (bitmapCache != null)
			bitmapCache.evictAll();
		if (hasStoragePermission()) {
			SavePaths.loadRedirectSetting(this);
			// The list must be reloaded before columns and views are refreshed, because both read
			// romList.
			loadSettings();
			updateGridColumns();
			refreshViews();
			scrollToPosition(lastPosition);
			adapter.notifyDataSetChanged();
			if (romList.getCount() == 0)
				showRomNotFound();
		} else {
			// Code 2 makes a later grant call reloadList again.
			requestStoragePermission(2);
			refreshViews();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Applies the orientation from preferences, then may start a search on its own.
		super.onResume();
		setRequestedOrientation(Prefs.getIntPref(this,
				R.string.pref_key_other_orientation,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A search starts when no results are stored ("RomList_Search" is false), or on API 23 and
		// later when "RomList_Search6" has never been set. saveRomPaths sets that flag after a
		// finished search. A search that found nothing leaves "RomList_Search" false, so the next
		// resume searches again.
		boolean firstTime = !preferences.getBoolean("RomList_Search", false);
		// Let the user search ROM if started for the first time
		if (DeviceUtils.isMarshmallowOrLater()) {
			boolean firstTime6 = !preferences.getBoolean("RomList_Search6",
					false);
			firstTime = firstTime || firstTime6;
		}
		if (hasStoragePermission() && firstTime) {
			SavePaths.migrateRedirectSetting(this,
					SavePaths.isRedirectEnabled());
			startSearch();
		}
	}

	@Override
	public void onStop() {
		// Setting cancelled makes onSearchFinished throw away this scan's results.
		super.onStop();
		if (searchTask != null)
			searchTask.cancelled = true;
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Busy", busy);
	}

	@SuppressLint("NewApi")
	public void onDestroy() {
		if (searchTask != null)
			searchTask.cancelled = true;
		if (searchThread != null) {
			try {
				searchThread.join();
			} catch (InterruptedException e) {
			}
			searchThread = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (bitmapCache != null)
			bitmapCache.evictAll();
		// The icon bitmap is recycled only after the thread has ended and the cache is cleared,
		// since ThumbnailTask uses it as its fallback image.
		if (iconBitmap != null)
			iconBitmap.recycle();
		super.onDestroy();
	}

	/* ##################################### ROM Search ########################################### */

	void startSearch() {
		// A non-null searchThread means a scan is running, so only one runs at a time;
		// onSearchFinished clears it.
		if (searchThread != null)
			return;
		if (!hasStoragePermission()) {
			requestStoragePermission(1);
			return;
		}
		// A new list is shared with the scanner, and the progress text counts its size.
		romPaths = new ArrayList<String>();
		progressDialog = new ProgressDialog(this);
		// Back cannot close the dialog. Its cancel button calls cancel(), which fires the
		// OnCancelListener below and sets the scanner's flag.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (searchTask != null && searchThread != null) {
							// Stop the task
							searchTask.cancelled = true;
						}
					}
				});
		updateProgressMessage();
		progressDialog.show();
		// The screen stays on during the scan; onSearchFinished clears this flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		searchTask = new RomScanner(romRootDir, handler, romPaths);
		searchThread = new Thread(searchTask);
		searchThread.start();
	}

	/**
	 * Reads sort mode, last position and the duplicate filter, then rebuilds romList from the
	 * stored paths.
	 */
	private void loadSettings() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Load last position
		lastPosition = preferences.getInt("RomList_LastPosition", 0);
		// Load sort mode
		sortType = preferences.getInt("RomList_SortType", 0);
		sortReverse = preferences.getBoolean("RomList_SortReverse", false);
		// Reload ROM list
		romList.clearEntries();
		ArrayList<String> list = loadRomPaths(preferences);
		hideDuplicates = preferences.getBoolean("RomList_HideDuplicateFiles",
				true);
		romList.load(list, hideDuplicates);
		romList.setSortMode(sortType, sortReverse);
		if (romList.getCount() != 0)
			onRomsFound();
	}

	/**
	 * Reads "RomList_Path0", "RomList_Path1", and so on until the first missing or empty key.
	 * Example: Path0 "a", Path1 "/", Path2 "b" and no Path3 give [a, b]. Removing an entry writes
	 * "/" in its slot, so the indexes stay unbroken.
	 */
	public static ArrayList<String> loadRomPaths(SharedPreferences preferences) {
		ArrayList<String> list = new ArrayList<String>();
		for (int index = 0;; index++) {
			String path = preferences.getString("RomList_Path" + index, "");
			if (path.length() == 0)
				return list;
			if (path.equals("/"))
				continue; // deleted entries are replaced with separator
			list.add(path);
		}
	}

	public static void setSearchEnabled(Context context, boolean flag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("RomList_Search", flag).commit();
	}

	/**
	 * Replaces the stored path list with romPaths, and does nothing outside a search.
	 */
	private void saveRomPaths() {
		if (romPaths != null) {
			// backup search results
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preferences.edit();
			// Old keys are removed up to the first gap, the same way loadRomPaths stops, so a
			// shorter new list leaves no old entries behind.
			for (int index = 0;; index++) {
				String str = preferences.getString("RomList_Path" + index, "");
				if (str.length() == 0)
					break;
				editor.remove("RomList_Path" + index);
			}
			editor.commit();
			for (int index = 0; index < romPaths.size(); index++)
				editor.putString("RomList_Path" + index, romPaths.get(index));
			// Results count as stored only when at least one ROM was found.
			editor.putBoolean("RomList_Search", romPaths.size() > 0);
			// The old index means nothing in the new list, so it goes back to the top.
			editor.putInt("RomList_LastPosition", 0);
			if (DeviceUtils.isMarshmallowOrLater())
				editor.putBoolean("RomList_Search6", true);
			editor.commit();
		}
	}

	private void onSearchFinished() {
		// A cancelled scan keeps the previous stored list and views.
		if (searchTask != null && !searchTask.cancelled) {
			saveRomPaths();
			reloadList();
		}
		if (progressDialog != null)
			progressDialog.dismiss();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Clearing these lets startSearch run again and tells later handler messages to do
		// nothing.
		searchThread = null;
		searchTask = null;
		romPaths = null;
		progressDialog = null;
	}

	@SuppressLint("NewApi")
	private void onRomsFound() {
	}

	/* ##################################### Common Menu ########################################### */

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		// remove non-applicable items
		if (gridView == null) {
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		if (!DeviceUtils.isJellyBeanOrLater())
			menu.removeItem(R.id.menu_romlist_dbxsync);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Brings the duplicate-filter checkmark in line with the field; showMenu calls this for
		// its popup menu too.
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(hideDuplicates);
		}
		return true;
	}

	/**
	 * Returns true for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_romlist_help:
			showHelp();
			break;

		case R.id.menu_romlist_search:
			startSearch();
			break;

		case R.id.menu_romlist_sort_type:
			showSortDialog();
			break;

		case R.id.menu_romlist_view_type:
			showViewTypeDialog();
			break;

		case R.id.menu_romlist_romdir:
			openRomDirPicker();
			break;

		case R.id.menu_romlist_manage_save_data:
			manageSaveData();
			break;

		case R.string.menu_purchase:
			openMarketPage();
			break;

		case R.id.menu_romlist_hide_duplicate_files:
			toggleDuplicateFilter();
			break;

		case R.id.menu_romlist_dbxsync:
			DropboxHelper.openSyncSettings(this, 1000);
			break;

		case R.id.menu_romlist_preferences:
			openPreferences();
			break;

		default:
			break;
		}
		return true;
	}

	private void showViewTypeDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.menu_romlist_view_type);
		b.setNegativeButton(R.string.button_cancel, null);
		// The list index of the chosen item becomes viewType directly; refreshViews then swaps
		// list and grid.
		b.setSingleChoiceItems(R.array.title_array_view_type, viewType,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which != -1) {
							viewType = which;
							PreferenceManager.getDefaultSharedPreferences(
									RomListActivity.this).edit()
									.putInt("RomList_ViewType", viewType)
									.commit();
							refreshViews();
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				});
		b.show();
	}

	private void showSortDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.menu_romlist_sort_type);
		b.setNegativeButton(R.string.button_cancel, null);
		b.setSingleChoiceItems(R.array.title_array_sort_type, sortType,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which != -1) {
							// Picking the current sort again reverses it; picking a new one starts
							// in normal order. Example: sortType 2 with sortReverse false, and the
							// user picks 2, gives sortReverse true.
							if (sortType == which)
								sortReverse = !sortReverse;
							else
								sortReverse = false;
							sortType = which;
							SharedPreferences preferences = PreferenceManager
									.getDefaultSharedPreferences(RomListActivity.this);
							preferences.edit()
									.putInt("RomList_SortType", sortType)
									.commit();
							preferences.edit()
									.putBoolean("RomList_SortReverse",
											sortReverse).commit();
							// Keeps the last-used entry selected and in view after the sort.
							switchSelection(romList.getEntry(lastPosition));
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				});
		b.show();
	}

	private void toggleDuplicateFilter() {
		// The list's members change, so the saved position goes back to 0; reloadList reads the
		// flag again through loadSettings.
		hideDuplicates = !hideDuplicates;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferences.edit()
				.putBoolean("RomList_HideDuplicateFiles", hideDuplicates)
				.commit();
		preferences.edit().putInt("RomList_LastPosition", 0).commit();
		reloadList();
	}

	private void openPreferences() {
		startActivityForResult(new Intent(this, EmuPrefActivity.class), 0);
	}

	private void showHelp() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.help_dialog, null);

		TextView textView = (TextView) layout.findViewById(R.id.textView_help);
		textView.setText(R.string.msg_rom_help);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.button_romlist_search_usage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The exception is swallowed, so the dialog closes quietly when no
						// activity handles a web search.
						try {
							Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
							intent.putExtra(
									SearchManager.QUERY,
									getString(R.string.app_name)
											+ " "
											+ getString(R.string.keyword_search_usage));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				});
		builder.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap uses the auto-load setting; the context menu's "start new" passes false instead.
		startGame(position, BaseActivity.isAutoLoadStateEnabled(this));
	}

	/* ##################################### Run Emulator ########################################### */

	private void startGame(int pos, boolean autoLoad) {
		// busy blocks a second launch until a result returns. It is cleared in onActivityResult
		// (request 3, or request 1001/1003 when handleTransferResult returns false).
		if (isFinishing() || GbaEngine.isOpened() || busy)
			return;
		// The position is saved before the file check, so a missing file still moves the
		// selection.
		lastPosition = pos;
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("RomList_LastPosition", lastPosition).commit();
		RomEntry entry = romList.getEntry(pos);
		File file = new File(entry.path);
		// A missing file only shows a toast; its entry stays in the list.
		if (file.exists()) {
			SavePaths.loadRedirectSetting(this);
			SavePaths.migrateLegacySave(entry.path);
			ROMManager.start(this);
			this.autoLoad = autoLoad;
			// From KitKat on, a write test runs first. If it fails, a dialog lets the user launch
			// anyway.
			if (DeviceUtils.isKitKatOrLater() && !canWriteSaveDir(file)) {
				showSaveDirError(entry.path);
				return;
			}
			busy = true;
			launchRom(entry.path);
		} else
			Toast.makeText(this, R.string.msg_main_error_open_file,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request code 3 makes onActivityResult clear busy and refresh this entry when the emulator
	 * returns.
	 */
	private void launchEmulator(String path) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("Path", path);
		intent.putExtra("AutoLoad", autoLoad);
		startActivityForResult(intent, 3);
	}

	private void launchRom(String path) {
		// When startTransfer returns true, the launch waits for request 1001 in onActivityResult,
		// where handleTransferResult calls launchEmulator once the result is RESULT_OK.
		if (!DropboxHelper.startTransfer(this, path, 1001, false))
			launchEmulator(path);
	}

	/**
	 * Returns false when data or "RomPath" is missing, or when request 1001 did not return
	 * RESULT_OK. The caller then clears busy. For 1003 it only refreshes the entry and returns
	 * true.
	 */
	private boolean handleTransferResult(int requestCode, int resultCode, Intent data) {
		if (data == null)
			return false;
		String path = data.getStringExtra("RomPath");
		if (path == null)
			return false;
		// The thumbnail and entry for the path are reloaded so the list matches the files now on
		// disk.
		evictCacheEntry(path);
		romList.refreshEntry(path);
		adapter.notifyDataSetChanged();
		if (requestCode == 1001) {
			if (resultCode != Activity.RESULT_OK)
				return false;
			launchEmulator(path);
		}
		return true;
	}

	private void handleEmulatorResult(int resultCode, Intent data) {
		// When data is null the exception is caught here and the whole list is reloaded instead.
		try {
			String path = data.getStringExtra("Path");
			evictCacheEntry(path);
			romList.refreshEntry(path);
			// With sort mode 3, a successful run changes this entry's order, so the list is sorted
			// again and the selection follows it.
			if (resultCode == Activity.RESULT_OK && sortType == 3)
				switchSelection(romList.getEntry(lastPosition));
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			reloadList();
		}
	}

	/**
	 * Tests the redirected save directory if one is set, and otherwise the ROM's own folder.
	 */
	private boolean canWriteSaveDir(File file) {
		String path = SavePaths.getSaveDir();
		if (path != null)
			return canWriteDir(path);
		return canWriteDir(file.getParent());
	}

	/**
	 * Creates and deletes a probe file. Example: "/sdcard/roms" becomes "/sdcard/roms/test.tmp".
	 * An IOException means the folder cannot be written.
	 */
	private boolean canWriteDir(String path) {
		if (!path.endsWith("/")) {
			path += "/";
		}
		File file = new File(path + "test.tmp");
		try {
			file.createNewFile();
			file.delete();
			return true;
		} catch (IOException e) {
			file.delete();
			return false;
		}
	}

	private void showSaveDirError(final String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_notice));
		builder.setMessage(R.string.msg_error_savedir);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Choosing OK sets busy and launches despite the warning; Cancel leaves
						// busy unchanged.
						busy = true;
						launchRom(path);
					}
				});
		builder.show();
	}

	private void showRomNotFound() {
		// Skipped while finishing, because a dialog needs a live window.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(R.string.msg_rom_not_found);
			builder.setPositiveButton(R.string.button_ok, null);
			builder.setNegativeButton(R.string.menu_help,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showHelp();
						}
					});
			builder.show();
		}
	}

	/* ##################################### Search and Manage ########################################### */

	private void openRomDirPicker() {
		if (!hasStoragePermission()) {
			Toast.makeText(this,
					getString(R.string.msg_romlist_no_permission),
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, RomDirActivity.class);
		intent.putExtra("StartPath", romRootDir);
		// Request 1 returns the chosen folder as "ResultPath", which becomes the new root before a
		// new search starts.
		startActivityForResult(intent, 1);
	}

	private void manageSaveData() {
		if (!hasStoragePermission()) {
			Toast.makeText(this,
					getString(R.string.msg_romlist_no_permission),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Request 2 makes onActivityResult reload the list when the save manager closes.
		if (!GbaEngine.isOpened())
			startActivityForResult(
					new Intent(this, SaveDataManageActivity.class), 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1001:
		case 1003:
			if (!handleTransferResult(requestCode, resultCode, data))
				busy = false;
			break;

		// The data extra is read only on RESULT_OK, since a cancelled picker may return no data.
		case 1: // Return from ROM directory picker
			if (resultCode == Activity.RESULT_OK) {
				romRootDir = data.getStringExtra("ResultPath");
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("RomList_RomRootDir", romRootDir).commit();
				startSearch();
			}
			break;

		case 2: // Return from Save Data Manager
			reloadList();
			break;

		case 3: // Return from MainActivity
			busy = false;
			handleEmulatorResult(resultCode, data);
			break;

		default:
			break;
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// No menu is shown while the engine is open.
		if (!GbaEngine.isOpened()) {
			getMenuInflater().inflate(R.menu.romlist_ctx, menu);
			if (!DeviceUtils.isJellyBeanOrLater())
				menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// The entry is looked up by adapter position, which matches romList's sorted order.
		RomEntry entry = romList.getEntry(menuInfo.position);
		switch (item.getItemId()) {
		case R.id.menu_romlistctx_start_new:
			startGame(menuInfo.position, false);
			break;

		case R.id.menu_romlistctx_show_info:
			showRomInfo(entry);
			break;

		case R.id.menu_romlistctx_rename:
			showRenameDialog(entry);
			break;

		case R.id.menu_romlistctx_del_rom:
			confirmDeleteRom(entry);
			break;

		case R.id.menu_romlistctx_del_data:
			confirmDeleteData(entry);
			break;

		case R.id.menu_romlistctx_manage_dropbox:
			DropboxHelper.showSyncMenu(this, entry.path);
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Writes "/" over the stored path so later keys keep their indexes. When the last entry goes,
	 * "RomList_Search" is cleared so the next resume searches again.
	 */
	private void removeRomFromList(RomEntry entry) {
		replaceRomPath(entry.path, "/");
		romList.remove(entry);
		romList.refreshSections();
		adapter.notifyDataSetChanged();
		if (romList.getCount() == 0)
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("RomList_Search", false).commit();
	}

	@SuppressLint("NewApi")
	private void evictCacheEntry(String path) {
		if (bitmapCache != null) {
			String imagePath = SavePaths.getAutoStateBackupFile(path);
			bitmapCache.remove(imagePath);
			bitmapCache.loadBitmap(imagePath);
		}
	}

	@SuppressLint("NewApi")
	private void deleteAutoState(RomEntry entry) {
		// remove auto_state file
		File autoState = new File(SavePaths.getAutoStateFile(entry.path));
		if (autoState.exists())
			autoState.delete();
		String thumbPath = SavePaths.getAutoStateBackupFile(entry.path);
		File autoStateBackup = new File(thumbPath);
		if (autoStateBackup.exists()) {
			autoStateBackup.delete();
			if (bitmapCache != null) // remove thumbnail image
				bitmapCache.remove(thumbPath);
		}
		entry.refresh();
		switchSelection(entry);
		adapter.notifyDataSetChanged();
	}

	private void deleteSaveSlots(RomEntry entry) {
		// Ten state slots (0 to 9) are checked, each with its backup file.
		for (int index = 0; index < 10; index++) {
			File f = new File(SavePaths.getStateFile(entry.path, index));
			if (f.exists())
				f.delete();
			f = new File(SavePaths.getStateBackupFile(entry.path, index));
			if (f.exists())
				f.delete();
		}
	}

	private void deleteSramAndRtc(RomEntry entry) {
		File tmp = new File(SavePaths.getSaveFile(entry.path));
		if (tmp.exists())
			tmp.delete();
		tmp = new File(SavePaths.getRtcFile(entry.path));
		if (tmp.exists())
			tmp.delete();
	}

	private void deleteCheatFile(RomEntry entry) {
		File tmp = new File(SavePaths.getCheatFile(entry.path));
		if (tmp.exists())
			tmp.delete();
	}

	private void deleteAllData(RomEntry entry) {
		deleteAutoState(entry);
		deleteSramAndRtc(entry);
		deleteSaveSlots(entry);
		deleteCheatFile(entry);
	}

	/**
	 * Same steps as removeRomFromList, but the file is deleted first; the result of the delete is
	 * not checked.
	 */
	private void deleteRomFile(RomEntry entry) {
		File file = new File(entry.path);
		if (file.exists())
			file.delete();
		replaceRomPath(entry.path, "/");
		romList.remove(entry);
		romList.refreshSections();
		adapter.notifyDataSetChanged();
		if (romList.getCount() == 0)
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("RomList_Search", false).commit();
	}

	private void deleteRomAndData(RomEntry entry) {
		deleteAllData(entry);
		deleteRomFile(entry);
	}

	/**
	 * Overwrites only the first non-"/" key equal to from, and leaves preferences unchanged when
	 * none matches. It is used with "/" to remove an entry and with a new path to rename one.
	 */
	private void replaceRomPath(String from, String to) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		for (int index = 0;; index++) {
			String str = preferences.getString("RomList_Path" + index, "");
			if (str.length() == 0)
				break;
			if (str.equals("/"))
				continue;
			if (str.equals(from)) {
				preferences.edit().putString("RomList_Path" + index, to)
						.commit();
				return;
			}
		}
	}

	private void confirmDeleteRom(final RomEntry entry) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(entry.baseName);
		b.setNegativeButton(R.string.button_cancel, null);
		b.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						ListView lv = dlg.getListView();
						switch (lv.getCheckedItemPosition()) {
						case 0: // only remove its entry. do not delete
							removeRomFromList(entry);
							break;

						case 1: // delete ROM file
							deleteRomFile(entry);
							break;

						case 2: // delete ROM file and save data
							deleteRomAndData(entry);
							break;

						default:
							break;
						}
					}
				});
		// Nothing is chosen at first (-1), so OK stays disabled until a choice enables it; with no
		// choice the switch above would fall to its default and do nothing.
		b.setSingleChoiceItems(R.array.title_array_del_rom, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
								which != -1);
					}
				});
		AlertDialog dlg = b.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	private void confirmDeleteData(final RomEntry entry) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(entry.baseName);
		b.setNegativeButton(R.string.button_cancel, null);
		b.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						ListView lv = dlg.getListView();
						switch (lv.getCheckedItemPosition()) {
						case 0: // remove auto_state file
							deleteAutoState(entry);
							break;

						case 1: // remove state files
							deleteSaveSlots(entry);
							break;

						case 2: // remove sram and rtc files
							deleteSramAndRtc(entry);
							break;

						case 3: // remove cheat file
							deleteCheatFile(entry);
							break;

						case 4: // remove all files
							deleteAllData(entry);
							break;

						default:
							break;
						}
					}
				});
		b.setSingleChoiceItems(R.array.title_array_del_data, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog dlg = (AlertDialog) dialog;
						dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
								which != -1);
					}
				});
		AlertDialog dlg = b.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	private void showRomInfo(RomEntry entry) {
		// formatFileSize turns a size of -1 into its error text.
		long uncompressedSize = GbaEngine.getROMSize(entry.path);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.title_romlist_rom_info));
		b.setNegativeButton(R.string.button_ok, null);
		b.setMessage(String.format(
				getString(R.string.format_romlist_rom_info), entry.fileName,
				entry.directory, formatFileSize(entry.size), formatFileSize(uncompressedSize),
				formatPlayedDate(entry.daysOld, entry.lastModified)));
		b.show();
	}

	private void showRenameDialog(final RomEntry entry) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// The extension is kept apart so a rename cannot change it: "game.gba" gives ".gba", and a
		// name with no dot gives "".
		int pos = entry.fileName.lastIndexOf(".");
		final String path = entry.directory;
		final String ext = (pos == -1 ? "" : entry.fileName.substring(pos));
		b.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText edit = new EditText(this);
		edit.setText(entry.baseName);
		edit.setSingleLine();
		b.setView(edit);
		b.setNegativeButton(R.string.button_cancel, null);
		b.setPositiveButton(R.string.button_ok, null);
		final AlertDialog dlg = b.show();
		// The listener is added after show() so invalid input leaves the dialog open; a default
		// button would always close it.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String str = edit.getText().toString();
						if (str.length() == 0)
							return;
						// A dot is also rejected, which stops the user from adding a second
						// extension.
						char[] invalidChars = { '.', '*', '/', '\\', '"', ':',
								'?', '<', '>', '|' };
						for (char c : invalidChars)
							if (str.contains("" + c)) {
								Toast.makeText(
										RomListActivity.this,
										R.string.msg_romlist_error_invalidchar,
										Toast.LENGTH_SHORT).show();
								return;
							}
						if (renameRom(entry, path + str + ext))
							dlg.dismiss();
						else
							Toast.makeText(RomListActivity.this,
									R.string.msg_romlist_error_rename,
									Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Renames the ROM and each file from SavePaths.listSaveFiles, pairing old and new lists by
	 * index, with the ROM put first at index 0.
	 */
	private boolean renameRom(RomEntry entry, String newPath) {
		String path = entry.path;
		ArrayList<String> oldFiles = SavePaths.listSaveFiles(path);
		ArrayList<String> newFiles = SavePaths.listSaveFiles(newPath);
		oldFiles.add(0, path);
		newFiles.add(0, newPath);
		// check file existence first
		for (int i = 0; i < oldFiles.size(); i++) {
			File file1 = new File(oldFiles.get(i));
			File file2 = new File(newFiles.get(i));
			if (!file2.equals(file1) && file2.exists())
				return false;
		}
		// do the actual work
		for (int i = 0; i < oldFiles.size(); i++) {
			File file1 = new File(oldFiles.get(i));
			File file2 = new File(newFiles.get(i));
			// do not rename itself
			if (!file2.equals(file1) && file1.exists())
				if (!file1.renameTo(file2))
					return false;
		}
		// Once the files move, the entry, its stored path, the section index and the sort position
		// are all updated.
		entry.setPath(newPath);
		replaceRomPath(path, newPath);
		romList.refreshSections();
		switchSelection(entry);
		adapter.notifyDataSetChanged();
		return true;
	}

	@SuppressLint("NewApi")
	private void showMenu() {
		if (DeviceUtils.isHoneycombOrLater()) {
			PopupMenu popupMenu = new PopupMenu(this,
					(Button) findViewById(R.id.buttonMenu));
			getMenuInflater().inflate(R.menu.romlist_tv,
					popupMenu.getMenu());
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});
			popupMenu.show();
		}
	}

	public void openMarketPage() {
		// The exception is swallowed when no app can open the store URI.
		try {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.example.gbaemu"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	/* ##################################### ROM List Adapter ########################################### */

	private int getRatingStars(long dayOld) {
		if (!DeviceUtils.isJellyBeanOrLater() || dayOld < 0)
			return 0;
		if (dayOld <= 3)
			return 3;
		if (dayOld <= 14)
			return 2;
		if (dayOld < 30)
			return 1;
		return 0;
	}

	/**
	 * Serves romList to whichever view is attached. The SectionIndexer methods hand section
	 * lookups for fast scrolling to romList's sorter.
	 */
	public class RomAdapter extends BaseAdapter implements SectionIndexer {
		private LayoutInflater inflater;

		public RomAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return romList.getCount();
		}

		public Object getItem(int position) {
			return romList.getEntry(position);
		}

		/**
		 * The ID is the position, so it changes whenever the list is sorted again.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The layout is picked only when a new view is inflated; refreshViews resets the
			// adapter on a view change so old layouts are not reused.
			if (convertView == null)
				view = inflater
						.inflate(
								(viewType == 0 ? R.layout.romlist_item
										: R.layout.romlist_item2), null);
			else
				view = convertView;
			RomEntry entry = romList.getEntry(position);
			TextView textView = (TextView) view
					.findViewById(R.id.textView_romitem_name);
			switch (viewType) {
			case 1:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
				break;
			case 2:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				break;
			default:
				break;
			}
			textView.setText(entry.baseName);
			textView = (TextView) view
					.findViewById(R.id.textView_romitem_subinfo);
			if (textView != null) {
				String playedDate = formatPlayedDate(entry.daysOld, entry.lastModified);
				String fileSize = formatFileSize(entry.size);
				textView.setText(String.format(
						getString(R.string.format_romlist_sub_info),
						playedDate, fileSize));
			}
			RatingBar bar = (RatingBar) view
					.findViewById(R.id.ratingBar_romitem);
			if (bar != null) {
				int ratingValue = getRatingStars(entry.daysOld);
				if (ratingValue == 0)
					bar.setVisibility(View.GONE);
				else {
					bar.setVisibility(View.VISIBLE);
					bar.setNumStars(ratingValue);
					bar.setRating(ratingValue);
				}
			}
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView_romitem_image);
			// A memory hit is shown at once. Otherwise the default image shows while a
			// ThumbnailTask loads the file.
			if (bitmapCache != null) {
				String thumbPath = SavePaths
						.getAutoStateBackupFile(entry.path);
				Bitmap thumbnail = bitmapCache.getFromMemory(thumbPath);
				if (thumbnail != null)
					imageView.setImageBitmap(thumbnail);
				else {
					ThumbnailTask task = new ThumbnailTask(thumbPath,
							imageView, bitmapCache, iconBitmap);
					task.execute();
					imageView.setImageBitmap(defaultBitmap);
				}
				// The tag records which thumbnail this reused view should show now, so
				// ThumbnailTask can drop a late result.
				imageView.setTag(thumbPath);
				imageView.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.layout_romitem_image).setVisibility(
						View.GONE);
				imageView.setVisibility(View.GONE);
			}
			return view;
		}

		// SectionIndexer implementation
		public Object[] getSections() {
			return romList.getSorter().getSections();
		}

		public int getPositionForSection(int section) {
			return romList.getSorter().getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return romList.getSorter().getSectionForPosition(position);
		}
	}

	/**
	 * Loads one thumbnail through the cache on a background thread, then shows it on the UI
	 * thread. If the file gives no bitmap, the icon is shown instead.
	 */
	public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private BitmapCache cache;

		private Bitmap fallbackBitmap = null;

		private ImageView imageView;

		private String imagePath;

		public ThumbnailTask(String imagePath, ImageView imageView,
				BitmapCache cache, Bitmap iconBitmap) {
			this.imagePath = imagePath;
			this.imageView = imageView;
			this.cache = cache;
			fallbackBitmap = iconBitmap;
		}

		protected Bitmap loadThumbnail(Void... arg0) {
			return cache.loadBitmap(imagePath);
		}

		protected void showThumbnail(Bitmap thumbnail) {
			// The ImageView may have been reused for another entry in the meantime; a tag mismatch
			// means the result is dropped.
			if (((String) imageView.getTag()).equals(imagePath))
				imageView.setImageBitmap(thumbnail == null ? fallbackBitmap
						: thumbnail);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showThumbnail(result);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadThumbnail(params);
		}
	}

	/**
	 * Uses 1024-based units. Example: 1536 bytes reaches only the KB case and formats 1.5. A size
	 * of -1 gives the error text.
	 */
	public String formatFileSize(long size) {
		if (size == -1)
			return getString(R.string.format_romlist_filesize_error);
		if (size >= 1024 * 1024 * 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_gb), (size / (1024f * 1024 * 1024)));
		if (size >= 1024 * 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_mb), (size / (1024f * 1024)));
		if (size >= 1024)
			return String.format(
					getString(R.string.format_romlist_filesize_kb), (size / 1024f));
		return String.format(getString(R.string.format_romlist_filesize_b),
				size);
	}

	private String formatPlayedDate(int days, long lastModified) {
		// A lastModified of -1 means never played. The list shows that text, while the grid shows
		// nothing.
		if (lastModified == -1) {
			if (viewType == 0)
				return getString(R.string.msg_romlist_not_played);
			return ""; // omit for grid view
		}
		String daysAgo = null;
		// Months are counted as 30 days and years as 365. Examples: 45 days gives 1 with the
		// singular month format, 400 gives 1 year, and 800 gives 2 with the plural years format. A
		// negative value gives the future format with the days made positive.
		if (days < 0)
			daysAgo = String.format(getString(R.string.format_romlist_future),
					-days);
		else if (days == 0)
			daysAgo = getString(R.string.format_romlist_today);
		else if (days == 1)
			daysAgo = getString(R.string.format_romlist_yesterday);
		else if (days < 30)
			daysAgo = String.format(getString(R.string.format_romlist_days),
					days);
		else if (days < 60)
			daysAgo = String.format(getString(R.string.format_romlist_month),
					days / 30);
		else if (days < 365)
			daysAgo = String.format(getString(R.string.format_romlist_months),
					days / 30);
		else if (days < 730)
			daysAgo = String.format(getString(R.string.format_romlist_year),
					days / 365);
		else
			daysAgo = String.format(getString(R.string.format_romlist_years),
					days / 365);
		return dateFormat.format(lastModified) + " (" + daysAgo + ")";
	}

	@SuppressLint("NewApi")
	private boolean hasStoragePermission() {
		// Below API 23, storage permission is granted at install, so this returns true.
		if (DeviceUtils.isMarshmallowOrLater()) {
			int res = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return res == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void requestStoragePermission(int requestCode) {
		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// An empty result means the request was dismissed; refreshViews then shows the
		// no-permission message.
		if (grantResults.length == 0) {
			// Request canceled
			refreshViews();
		} else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				startSearch();
				break;
			case 2:
				reloadList();
				break;
			}
		} else {
			// Permission denied
			refreshViews();
		}
	}

}
