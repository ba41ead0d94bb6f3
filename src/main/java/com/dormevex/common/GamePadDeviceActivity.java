/*
 * Lists the saved gamepad profiles as a multiple-choice list, sorted by name ignoring case, where
 * each check mark mirrors and sets a profile's enabled flag. Adding and editing both open
 * GamePadKeyMapActivity with request code 1, passing the profile's slot or -1 for a new profile;
 * when it returns, the whole list is reloaded from storage. Deleting goes through the context menu
 * and a confirmation dialog. After each change to the adapter the check marks are resynced from
 * the profiles and the empty-state label is shown or hidden.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvoro.advanced.gba.emulator.R;

import java.util.Comparator;

/**
 *  게임패드의 디바이스 셋을 처리한다.
 */
public class GamePadDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
	private ArrayAdapter<GamepadProfile> adapter = null;
	private ListView listView = null;
	private TextView emptyView = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_device);
		
		initViews();
		loadProfiles();
	}

	private void initViews() {
		emptyView = (TextView) findViewById(R.id.textView_gamepad_device_nothing);
		
		listView = (ListView) findViewById(R.id.listView_gamepad_device);
		// ArrayAdapter labels each checkable row with the profile's toString.
		adapter = new ArrayAdapter<GamepadProfile>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setOnItemClickListener(this);
		// Every row gets the same context menu with edit and delete.
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Rows must not take focus, or clicks would not reach the list and toggle the check marks.
		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);

		Button button = (Button) findViewById(R.id.buttonAdd);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfile(null);
			}
		});
		
		// On these devices adding is offered only through the options menu handled in
		// onOptionsItemSelected.
		if (DeviceUtils.hasTouchscreen(this) && DeviceUtils.isHoneycombOrLater()) {
			// 터치를 지원하는 안드로이드 3.0 이상 기기에서는 추가(+) 버튼을 숨기고
			// 메뉴에서 설정한다.
			button.setVisibility(View.GONE);
		}
	}
	
	private void updateEmptyView() {
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadProfiles() {
		// Cleared first, so reloading after an edit does not duplicate rows.
		adapter.clear();
		GamepadProfile[] profiles = GamepadProfile.loadAll(this);
		// A null result is treated the same as no saved profiles.
		if (profiles != null) {
			for (GamepadProfile gp : profiles)
				adapter.add(gp);
		}
		// Names compare ignoring case, so "alpha" sorts before "Beta"; every profile is expected
		// to have a non-null name.
		adapter.sort(new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareProfiles((GamepadProfile) lhs, (GamepadProfile) rhs);
			}

			public int compareProfiles(GamepadProfile lhs, GamepadProfile rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		adapter.notifyDataSetChanged();
		// Check marks are tied to positions, so they must be set after sorting or they would stay
		// on the rows' old positions.
		syncCheckedState();
		updateEmptyView();
	}

	private void syncCheckedState() {
		for (int i = 0; i < adapter.getCount(); i++)
			listView.setItemChecked(i, adapter.getItem(i).isEnabled());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GamepadProfile gp = adapter.getItem(position);
		// By the time this runs the list has already toggled the check, so its new state is read
		// back and saved at once.
		gp.setEnabled(((ListView) parent).isItemChecked(position));
		gp.save(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gamepad_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_add:
			editProfile(null);
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gamepad_device_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The list has no header rows, so the menu position indexes the adapter directly.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_delete:
			confirmDelete(info.position);
			return true;
			
		case R.id.menu_gamepad_device_edit:
			editProfile(adapter.getItem(info.position));
			return true;
		}
		return false;
	}

	private void confirmDelete(int position) {
		final GamepadProfile gp = adapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_delete);
		builder.setMessage(getString(R.string.msg_gamepad_device_delete) + gp.getName());
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removed from storage first, then from the list; the checks are resynced because
				// the rows after it move up one position.
				gp.delete(GamePadDeviceActivity.this);
				adapter.remove(gp);
				syncCheckedState();
				updateEmptyView();
			}
		});
		builder.show();
	}

	private void editProfile(GamepadProfile gp) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// -1 makes the key map screen start a blank profile, since it only loads a slot other than
		// -1.
		intent.putExtra("SaveID", gp == null ? -1 : gp.getSlot());
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the result code is, because the key map screen saves each change itself
		// and sets no result.
		switch (requestCode) {
		case 1:
			loadProfiles();
			break;
		}
	}
}
