/*
 * Shows a two-entry list for save data. Entry 0 opens a single-choice dialog that chooses between
 * the shared save directory and the ROM's directory, and entry 1 starts a copy through
 * SaveDataCopier. Copy errors come back to copyHandler as message 1 and are shown as a toast. The
 * directory choice is stored through SavePaths; switching to the shared directory also starts a
 * copy, and choosing the ROM directory on KitKat or later shows a notice.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalvoro.advanced.gba.emulator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveDataManageActivity
extends Activity
implements AdapterView.OnItemClickListener
{
	/* 清單選項 (Id array) */
	private static final int[] optionTitleIds = {
		R.string.title_save_data_dir,
		R.string.title_save_data_copy_to_john_dir,
	};

	private SimpleAdapter adapter = null;
	private SaveDataCopier copier = null;
	// 資料複製處理程式
	private Handler copyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Only what == 1 is handled, and any other message is ignored.
			switch(msg.what){
				case 1:
					// 資料複製發生錯誤
					Toast.makeText(SaveDataManageActivity.this, getString(R.string.msg_error_copyfile), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/* 清單選項 (Adapter source data) */
	private List<Map<String,String>> entries = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.save_data_manage);
		
		/* 初始化動態建立的物件 */
		int count;
		int i;
		// The copier is given this activity's handler, so its error reports arrive in copyHandler.
		copier = new SaveDataCopier(this, copyHandler);
		/* 包含在 ListView 中的資料 */
		// 建立 ListView 項目
		entries = new ArrayList<Map<String,String>>();
		count = optionTitleIds.length;
		for(i = 0; i < count; i ++){
			Map<String,String> entry = new HashMap<String,String>();
			// 設定 ListView 項目
			entry.put("Title", getString(optionTitleIds[i]));
			entries.add(entry);
		}
		adapter= new SimpleAdapter(
			this,
			entries,
			android.R.layout.simple_list_item_1,
			new String[]{"Title"},
			new int[]{android.R.id.text1});
		ListView optionListView = (ListView)findViewById(R.id.listView_save_data);
		optionListView.setOnItemClickListener(this);
		optionListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v,
		int pos, long id)
	{
		switch(pos){
			case 0:
				// 設定存檔資料目錄
				showDirDialog();
				break;
			case 1:
				// 將存檔資料複製到共用存檔目錄
				copyData(true);
				break;
		}
	}

	// 設定存檔資料目錄
	private void showDirDialog(){
		String items[] = {
			getString(R.string.title_save_data_john_dir),
			getString(R.string.title_save_data_rom_dir)};
		// Item 0 is the shared directory and item 1 the ROM directory, so the preselected choice
		// mirrors the current setting.
		int checkedItem = SavePaths.isRedirectEnabled() ? 0 : 1;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.title_save_data_dir);
		dialog.setSingleChoiceItems(items, checkedItem,
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int item){
					dialog.dismiss();
					// A choice takes effect as soon as it is tapped; the dialog offers only a
					// cancel button, with no confirm step.
					applyDirChoice(item == 0);
				}
			});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}
	
	private void applyDirChoice(boolean newIsDir){
		// The old setting is read before saving, so the copy below runs only when switching from
		// the ROM directory to the shared one, not when the shared one is chosen again.
		boolean oldIsDir = SavePaths.isRedirectEnabled();
		SavePaths.saveRedirectSetting(this, newIsDir);
		if(newIsDir && !oldIsDir)copyData(newIsDir);
		// The notice appears on every choice of the ROM directory on KitKat or later, even when
		// that directory was already selected.
		if(!newIsDir && DeviceUtils.isKitKatOrLater()){
			showNoticeDialog(SaveDataManageActivity.this, getString(R.string.title_notice), getString(R.string.msg_kitkat_notice));
		}
	}

	// 將存檔資料複製到共用存檔目錄
	private void copyData(boolean newIsDir){
		copier.showCopyDialog(newIsDir);
	}

	// 顯示通知對話盒
	private static void showNoticeDialog(Context context, String title, String msg){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.button_ok, null);
		dialog.show();
	}

	public static void showKitkatNotice(Context context){
		// Before KitKat it returns without showing anything, and it also shows nothing while the
		// shared directory is in use.
		if(!DeviceUtils.isKitKatOrLater())return;
		// 未使用共用存檔目錄時顯示 KitKat 更新通知
		if(!SavePaths.isRedirectEnabled()){
			showNoticeDialog(
				context,
				context.getString(R.string.title_notice),
				context.getString(R.string.msg_kitkat_update_notice));
		}
	}
}
