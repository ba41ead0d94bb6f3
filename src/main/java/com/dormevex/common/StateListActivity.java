/*
 * Lists save states for the game path in the "path" extra and returns the picked one as the
 * "state_name" and "state_id" extras. In save mode, set by the "save" extra, it shows ten numbered
 * slots; in load mode it first adds startup and undo entries with ids -1 and -2. Each StateItem
 * holds a rounded thumbnail, or one shared default bitmap, and records whether its state file
 * exists; StateAdapter renders the states list directly. A context menu deletes a state's files in
 * place.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.GbaEngine;
import com.dalvoro.advanced.gba.emulator.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StateListActivity
extends Activity
implements AdapterView.OnItemClickListener
{
	public class StateAdapter
	extends BaseAdapter
	{
		private LayoutInflater inflater;

		public StateAdapter(Context context){
			inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount(){return states.size();}

		@Override
		public Object getItem(int pos){return states.get(pos);}

		@Override
		public long getItemId(int pos){return pos;}

		@Override
		public View getView(int pos, View v, ViewGroup parent){
			StateItem state;
			if(v == null)v = inflater.inflate(R.layout.statelist_item, null);
			state = (StateItem)getItem(pos);
			((ImageView)v.findViewById(R.id.imageView_state_image)).setImageBitmap(state.thumb);
			TextView nameView = (TextView)v.findViewById(R.id.textView_state_name);
			nameView.setText(state.title);
			// Empty entries stay in the list, but their text is drawn disabled.
			nameView.setEnabled(!state.empty);
			TextView timeView = (TextView)v.findViewById(R.id.textView_state_time);
			timeView.setText(state.dateText);
			timeView.setEnabled(!state.empty);
			return v;
		}
	}

	/**
	 * One list row: slot is the id returned to the caller, path is the state file whose existence
	 * decides empty, and thumbPath is the image decoded into thumb.
	 */
	class StateItem{
		public Bitmap thumb;
		public String thumbPath;
		public boolean empty;
		public int slot;
		public String title;
		public String path;
		public String dateText;
	}

	private StateAdapter adapter = null;
	/**
	 * One bitmap is shared by every entry without its own thumbnail, and deleteState compares
	 * against it so that this shared bitmap is not recycled.
	 */
	private Bitmap defaultThumb = null;
	private String path = null;
	// 控制用戶介面的變數
	// 真：儲存模式，假：載入模式
	private boolean saveMode = false;
	// 狀態數據
	private ArrayList<StateItem> states = new ArrayList<StateItem>();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.statelist);
		
		// 根據設定來設定畫面方向
		setOrientationFromPrefs();

		defaultThumb = BitmapUtils.createDefaultBitmap();
		Intent intent = getIntent();
		saveMode = intent.getBooleanExtra("save", false);
		setTitle(getString(saveMode
			? R.string.title_statelist_save
			: R.string.title_statelist_load));
		path = intent.getStringExtra("path");
		loadStates(path);
		adapter = new StateAdapter(this);
		ListView listView = (ListView)findViewById(R.id.listView_state);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onDestroy(){
		Bitmap bitmap;
		if(states != null){
			for(int i = 0; i < states.size(); i++){
				bitmap = states.get(i).thumb;
				if(bitmap != null)bitmap.recycle();
			}
		}
		super.onDestroy();
	}
	
	// 設定指定的畫面方向
	private void setOrientationFromPrefs(){
		// When the preference is not set this falls back to SCREEN_ORIENTATION_UNSPECIFIED, which
		// leaves the choice to the system.
		int orientation = Prefs.getIntPref(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setRequestedOrientation(orientation);
	}

	private void loadStates(String path){
		// With no game open the list stays empty, so the screen shows no rows.
		if(!GbaEngine.isOpened())return;

		if(!saveMode){
			// In load mode these two special entries come first and take positions 0 and 1, which
			// pushes the numbered slots down by two.
			states.add(createStateItem(-1, SavePaths.getFirstSlotFile(path), SavePaths.getSecondSlotFile(path)));
			states.add(createStateItem(-2, SavePaths.getUndoStatePath(this, path), SavePaths.getUndoBackupPath(this, path)));
		}
		// Slot ids 0 to 9 are passed on unchanged, and only their titles are numbered from 1.
		for(int i = 0; i < 10; i++){
			states.add(createStateItem(i, SavePaths.getStateFile(path, i), SavePaths.getStateBackupFile(path, i)));
		}
	}

	private StateItem createStateItem(int id, String statePath, String thumbPath){
		StateItem state = new StateItem();
		state.slot = id;
		state.path = statePath;
		state.thumbPath = thumbPath;
		
		File state_file = new File(state.path);
		switch(id){
			case -2:
				state.title = getString(R.string.title_state_undo);
				break;
			case -1:
				state.title = getString(R.string.title_state_startup);
				break;
			case 0:
				state.title = getString(R.string.title_state_slot1);
				break;
			default:
				// Titles number from 1, so id 4 becomes the slot title followed by 5. Id 0 has its
				// own string.
				state.title = getString(R.string.title_state_slot) + (id + 1);
				break;
		}
		
		// If the thumbnail file is missing or unreadable, decodeFile gives null and roundCorners
		// throws on it. The catch then leaves thumb null, and the fallback below replaces it.
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeFile(state.thumbPath, options);
			state.thumb = BitmapUtils.roundCorners(bitmap);
			bitmap.recycle();
		}catch(Exception e){
		}

		if(state.thumb == null) state.thumb = defaultThumb;

		// The state file, not the thumbnail, decides whether the entry is empty, and its
		// modification time becomes the shown date.
		if(state_file.exists()){
			state.empty = false;
			state.dateText = formatDate(state_file);
		}
		else{
			state.empty = true;
			state.dateText = getString(R.string.title_state_empty);
		}
		return state;
	}

	private String formatDate(File file){
		Date date = new Date(file.lastModified());
		// The date and the time are each formatted in the device's default locale and joined by a
		// space.
		return DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date);
	}

	@Override
	public void onItemClick(AdapterView<?> parent,
		View v, int pos, long id)
	{
		ListView lv = (ListView)parent;
		StateItem state = (StateItem)lv.getItemAtPosition(pos);

		// In load mode empty entries cannot be picked. In save mode any slot can be picked, so an
		// empty slot can be written.
		if(!saveMode && state.empty)return;

		// 將選擇的狀態傳回活動
		Intent result = new Intent();
		result.putExtra("state_name", state.title);
		// The caller gets the slot id, which in load mode may be -1 for startup or -2 for undo.
		result.putExtra("state_id", state.slot);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.menu_statelist_delete:
				// info.position indexes the adapter, and the adapter is backed by states, so it
				// selects the same entry.
				deleteState(info.position);
				break;
		}
		return super.onContextItemSelected(item);
	}

	private void deleteState(int position){
		StateItem state = states.get(position);
		if(state.empty)return;
		// The startup entry cannot be deleted, but the undo entry with id -2 can.
		if(state.slot == -1) return;

		// Only a thumbnail decoded for this entry is recycled, so the shared default stays usable
		// for the other rows.
		if(state.thumb != null && !state.thumb.equals(defaultThumb)){
			state.thumb.recycle();
			state.thumb = defaultThumb;
		}

		File f = new File(state.path);
		// The entry is marked empty below, whatever these delete calls return.
		f.delete();
		f = new File(state.thumbPath);
		f.delete();

		state.empty = true;
		state.dateText = getString(R.string.title_state_empty);

		// This redraws the row so it shows the empty text, drawn disabled.
		adapter.notifyDataSetChanged();
	}
}
