/*
 * Edits one gamepad profile shown as a list: a header row for its name, one row per button binding
 * with the bound key's name, and a footer row for the player slot. Picking a binding starts
 * GamePadKeyDetectActivity with request code 0, and onActivityResult binds the returned key to
 * that row, clears the same key from the other rows, fills in an empty device name, descriptor and
 * profile name, and saves. Each edit is saved at once through saveProfile, which writes nothing
 * while the profile has neither device name nor descriptor, so a new profile is first stored when
 * its first key is detected.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvoro.advanced.gba.emulator.R;

/**
 * 키맵 
 */
public class GamePadKeyMapActivity extends Activity implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	private KeyMapAdapter adapter = null;
	private GamepadProfile profile = null;
	private ListView listView = null;
	private View headerView = null;
	private View footerView = null;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keymap);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// -1 means a new, blank profile.
		int saveIdToLoad = getIntent().getIntExtra("SaveID", -1);
		// On recreation the slot stored by onSaveInstanceState is used instead of the intent
		// extra.
		if (savedInstanceState != null) {
			// 설정 변경후 다시 돌아올때 사용
			saveIdToLoad = savedInstanceState.getInt("SaveID", -1);
		}
		profile = new GamepadProfile(this);
		if (saveIdToLoad != -1)
			profile.load(this, saveIdToLoad);
		
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SaveID", profile.getSlot());
	}

	private void saveProfile() {
		// Without a device identity nothing is written; name and player changes stay only in
		// memory until a key is detected.
		if (profile.getDeviceName().isEmpty() && profile.getDescriptor().isEmpty())
			return;

		// Defaults to the device name, or to the generic new-profile title when only a descriptor
		// is known.
		if (profile.getName().isEmpty()) {
			profile.setName(profile.getDeviceName().isEmpty() ?
					getString(R.string.title_gamepad_name_new) : profile.getDeviceName());
			updateHeaderText();
		}
		profile.save(this);
	}
	
	private void setupViews() {
		listView = (ListView) findViewById(R.id.listView_keymap);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);

		// Header and footer are added before setAdapter; they shift list positions by one, which
		// is why handlers use the item id.
		headerView = inflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView) headerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_name);
		listView.addHeaderView(headerView);
		footerView = inflater.inflate(android.R.layout.simple_list_item_2, null);
		((TextView) footerView.findViewById(android.R.id.text1)).setText(R.string.title_gamepad_player);
		listView.addFooterView(footerView);

		adapter = new KeyMapAdapter(this);
		for (int i = 0; i < profile.getButtons().size(); i++)
			adapter.add(profile.getButtons().get(i));
		listView.setAdapter(adapter);
		
		updateHeaderText();
		updateFooterText();
	}

	private void updateHeaderText() {
		TextView text2 = (TextView) headerView.findViewById(android.R.id.text2);
		// For example, an unnamed profile on a device named "Pad" shows the new-profile title
		// followed by " (Pad)".
		String label = profile.getName().isEmpty() ? 
				getString(R.string.title_gamepad_name_new) : profile.getName();
		if (!profile.getDeviceName().isEmpty())
			label += " (" + profile.getDeviceName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		text2.setText(label);
	}

	private void updateFooterText() {
		if (footerView != null) {
			((TextView) footerView.findViewById(android.R.id.text2)).setText(profile.getPlayerLabel());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The name and player rows get no context menu.
		if (info.targetView != headerView && info.targetView != footerView) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.gamepad_keymap_ctx, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_gamepad_keymap_edit:
			// The id is used instead of the position: ArrayAdapter ids equal the item index and
			// pass through the header wrapper, while the position counts the header, so the first
			// binding has position 1 but id 0.
			startKeyDetect((int) info.id);
			break;
			
		case R.id.menu_gamepad_keymap_clear:
			clearKey((int) info.id);
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void startKeyDetect(int position) {
		Intent intent = new Intent(GamePadKeyMapActivity.this, GamePadKeyDetectActivity.class);
		intent.putExtra("Position", position);
		intent.putExtra("DeviceName", profile.getDeviceName());
		intent.putExtra("Moga", profile.isMogaEnabled());
		intent.putExtra("Descriptor", profile.getDescriptor());
		startActivityForResult(intent, 0);
	}

	private void clearKey(int position) {
		// Key code 0 marks a binding as unbound; onActivityResult also ignores 0.
		adapter.getItem(position).keyCode = 0;
		adapter.notifyDataSetChanged();
		saveProfile();
	}
	
	private void showRenameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));
		final EditText editText = new EditText(this);
		editText.setText(profile.getName());
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel, null);
		// The real listener is attached after show, so a rejected name can keep the dialog open.
		builder.setPositiveButton(R.string.button_ok, null); /* 항상 닫히지 않게 하기 위해서 널 */
		final AlertDialog dialog = builder.show();
		// Buttons exist only once the dialog has been shown, so this must follow show.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString();
				// An empty name is ignored and the dialog stays open.
				if (name.length() == 0)
					return;

				// Any of these characters rejects the name, so "Pad 1.0" is refused because of the
				// dot.
				for (char ch : new char[] { '.', '*', '/', '\\', '"', ':', '?', '<', '>', '|' }) {
					if (name.contains("" + ch)) { //$NON-NLS-1$
						Toast.makeText(GamePadKeyMapActivity.this,
								R.string.msg_gamepad_error_invalidchar, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				profile.setName(name);
				saveProfile();
				updateHeaderText();
				dialog.dismiss();
			}
		});
	}
	
	private void showPlayerDialog() {
		String[] labels = new String[] {
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		builder.setNegativeButton(R.string.button_cancel, null);
		// The checked index is the player value, so values run 0 for automatic, 1 for player one
		// and 2 for player two, matching the label order.
		builder.setSingleChoiceItems(labels, profile.getPlayer(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				profile.setPlayer(which);
				saveProfile();
				updateFooterText();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view == headerView) 
			showRenameDialog();
		else if (view == footerView)
			showPlayerDialog();
		else
			startKeyDetect((int) id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A timeout, a touch or back returns no OK result, leaving the bindings unchanged.
		if (data == null || resultCode != RESULT_OK)
			return;

		int position = data.getIntExtra("Position", -1);
		String deviceName = data.getStringExtra("DeviceName");
		// If the extra is missing, the profile's current MOGA setting is kept.
		boolean isMoga = data.getBooleanExtra("Moga", profile.isMogaEnabled());
		int keyCode = data.getIntExtra("KeyCode", 0);
		String deviceDescriptor = data.getStringExtra("Descriptor");
		if (position == -1)
			return;
		if (deviceName.isEmpty() && deviceDescriptor.isEmpty())
			return;
		if (keyCode == 0)
			return;
		
		// The first detected key ties the profile to that device; later detections must match it
		// in GamePadKeyDetectActivity.
		if (profile.getDeviceName().isEmpty()) {
			profile.setDeviceName(deviceName);
			updateHeaderText();
		}
		if (profile.getDescriptor().isEmpty())
			profile.setDescriptor(deviceDescriptor);
		if (profile.getName().isEmpty()) {
			profile.setName(deviceName);
			updateHeaderText();
		}
		
		// 동일한 키일경우 기존값은 지워버린다.
		for (int i = 0; i < adapter.getCount(); i++) {
			GamepadProfile.ButtonBinding btn = adapter.getItem(i);
			if (btn.keyCode == keyCode)
				btn.keyCode = 0;
		}
		
		// Set after the clearing loop, so a key already on this row is cleared and set again; a
		// key moved from row 2 to row 4 leaves row 2 at 0.
		adapter.getItem(position).keyCode = keyCode;
		// The MOGA flag follows the latest detection.
		profile.setMogaEnabled(isMoga);
		saveProfile();
		adapter.notifyDataSetChanged();
	}

	private class KeyMapAdapter extends ArrayAdapter<GamepadProfile.ButtonBinding> {
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a missing one is inflated.
			if (convertView == null)
				convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
			GamepadProfile.ButtonBinding btn = getItem(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(getString(btn.titleResId));
			
			((TextView) convertView.findViewById(android.R.id.text2)).setText(KeyNames.getKeyName(GamePadKeyMapActivity.this, btn.keyCode));
			return convertView;
		}
	}
}
