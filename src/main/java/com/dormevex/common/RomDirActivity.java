/*
 * Lets the user browse down the directory tree from the "StartPath" extra, or from external
 * storage when that extra is absent, and returns a chosen path as the "ResultPath" extra with
 * RESULT_OK. currentDir is the navigation state: item clicks and the back button change it and
 * then call refreshList, which rebuilds dirNames, the path text and the back button's enabled
 * state. DirAdapter reads dirNames directly, so every change to that list must be followed by
 * notifyDataSetChanged.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoro.advanced.gba.emulator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/* ROM 目錄選擇畫面 */
public class RomDirActivity
extends Activity
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	// 列表適配器
	private DirAdapter adapter;
	// 目錄列表
	ArrayList<String> dirNames = null;
	// 目錄名稱的比較程式
	private NameComparator comparator;
	// 當前路徑
	private File currentDir;
	
	// 回上層按鈕
	private ImageButton buttonBack;
	// 選擇這目錄按鈕
	private Button buttonSelectHere;
	// 預設目錄按鈕
	private Button buttonDefault;
	// 路徑顯示元件
	private TextView pathView;
	// 目錄瀏覽列表元件
	private ListView dirList;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.romdir);
		/* 初始化各種目錄設定 */
		// 目錄列表
		dirNames = new ArrayList<String>();
		// 列表適配器
		adapter = new DirAdapter(this);
		// 排序程式
		comparator = new NameComparator();
		// 起始目錄
		String startPath = getIntent().getStringExtra("StartPath");
		// A missing extra and an empty one are treated alike, and both fall back to the external
		// storage root.
		if((startPath != null) && (startPath.length() != 0))currentDir = new File(startPath);
		else currentDir = Environment.getExternalStorageDirectory();

		// UI 元件初始化
		buttonBack = (ImageButton)findViewById(R.id.buttonBack);
		buttonSelectHere = (Button)findViewById(R.id.buttonSelectHere);
		buttonDefault = (Button)findViewById(R.id.buttonDefault);
		pathView = (TextView)findViewById(R.id.textView_path);
		dirList = (ListView)findViewById(R.id.listView_dir);
		buttonBack.setOnClickListener(this);
		buttonSelectHere.setOnClickListener(this);
		buttonDefault.setOnClickListener(this);
		dirList.setAdapter(adapter);
		dirList.setOnItemClickListener(this);

		// 重新整理列表
		refreshList();
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			// 回上層按鈕
			case R.id.buttonBack:
				goToParent();
				break;
			// 選擇這目錄按鈕
			case R.id.buttonSelectHere:
				// The path text changes only after a successful listing, so this returns the last
				// directory actually shown rather than one that failed to list.
				finishWithPath(pathView.getText().toString());
				break;
			// 預設目錄按鈕
			case R.id.buttonDefault:
				// This returns whatever DeviceUtils.getPathSeparator gives as the result path,
				// rather than a browsed directory.
				finishWithPath(DeviceUtils.getPathSeparator());
				break;
		}
	}

	@Override
	public void onItemClick(
		AdapterView<?> parent, View v, int pos, long id)
	{
		// List entries are bare directory names, so the child path is built by appending one to
		// the current path with the platform separator.
		ListView lv = (ListView)parent;
		// 將當前路徑設定為列表中指定的項目表示路徑並重新整理列表。
		currentDir = new File(currentDir.getPath() + File.separator
			+ (String)lv.getItemAtPosition(pos));
		refreshList();
	}

	// 重新整理列表
	private void refreshList(){
		try{
			// 取得當前目錄內的檔案
			File[] files = DeviceUtils.listStorageFiles(currentDir, null);
			// A null listing jumps to the catch, so the path text, back button and list are left
			// as they were, and currentDir goes back to the shown directory.
			if(files == null)throw new Exception();
			// 清空目錄列表
			dirNames.clear();
			// 將目錄名稱記錄到列表中。
			int i;
			File file;
			String filename;
			// Only directories are kept, so plain files in the folder never appear in the list.
			for(i = 0; i < files.length; i++){
				file = files[i];
				filename = file.getName();
				if(file.isDirectory())dirNames.add(filename);
			}
			// 列表排序
			Collections.sort(dirNames, comparator);
			// 更新路徑顯示
			pathView.setText(currentDir.getPath());
			// 設定返回上層目錄按鈕的可選狀態
			buttonBack.setEnabled(currentDir.getParent() != null);
			// 更新列表內容
			adapter.notifyDataSetChanged();
			// 選取列表中的第一項
			dirList.setSelection(0);
		}
		catch(Exception e){
			// If the path text is empty, as it is before any successful listing, currentDir is
			// left pointing at the directory that failed.
			if(pathView.length() != 0)currentDir = new File(pathView.getText().toString());
		}
	}

	// 返回其父目錄
	private void goToParent(){
		// At the file-system root getParentFile returns null, so nothing happens; refreshList also
		// disables the button there.
		File parent = currentDir.getParentFile();
		if(parent != null){
			currentDir = parent;
			refreshList();
		}
	}

	/**
	 * Both select buttons end here, and the caller reads the path from the "ResultPath" extra.
	 */
	private void finishWithPath(String path){
		Intent result = new Intent();
		result.putExtra("ResultPath", path);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	private class DirAdapter
	extends BaseAdapter
	{
		private LayoutInflater inflater;

		private DirAdapter(Context context){
			inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount(){return dirNames.size();}

		@Override
		public Object getItem(int pos){return dirNames.get(pos);}

		@Override
		public long getItemId(int pos){return pos;}

		@Override
		public View getView(int pos, View v, ViewGroup parent){
			// A recycled row is reused as it is, and only its text is replaced.
			if(v == null)v = inflater.inflate(R.layout.romdir_item, null);
			TextView filename = (TextView)v.findViewById(
				R.id.textView_dir_name);
			filename.setText(dirNames.get(pos));
			return v;
		}
	}

	// 目錄的比較程式
	private class NameComparator
	implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2){
			return compareNames((String)o1, (String)o2);
		}

		public int compareNames(String name1, String name2){
			// Names sort without regard to case. Plain compareTo puts "Games" before "apps"
			// because uppercase letters have lower codes; this comparison puts "apps" first.
			return name1.compareToIgnoreCase(name2);
		}
	}
}
