/*
 * Shows the cheats of one ROM's cheat file as a checkable list and lets the user toggle, add, edit
 * and delete them. A CheatManager opened in onCreate holds the cheats; each handler changes it,
 * writes the file, and updateList copies it back into the adapter and the check marks, so list
 * positions always equal cheat indexes.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvoro.advanced.gba.emulator.R;

/**
 * Cheat list of the ROM given as "path". Every change is written at once; the game reloads the
 * file on resume.
 */
public class CheatListActivity extends Activity implements AdapterView.OnItemClickListener {
	private CheatManager cheats = new CheatManager();
	private ArrayAdapter<CheatManager.Cheat> adapter = null;
	private ListView listView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheatlist);
		// The result is set before anything else, so the caller gets OK however the activity is
		// left.
		setResult(RESULT_OK);

		cheats.openFile(getIntent().getStringExtra("path"), false);
		listView = (ListView) findViewById(R.id.listView_cheat);
		// The check mark shows each cheat's enabled flag.
		adapter = new ArrayAdapter<CheatManager.Cheat>(this, R.layout.cheatlist_item);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setAdapter(adapter);
		updateList();
	}

	/**
	 * Rebuilds the adapter from the manager and sets each row's check from the cheat's enabled
	 * flag; it runs after every change that adds or removes cheats so positions stay aligned with
	 * cheat indexes.
	 */
	private void updateList() {
		adapter.clear();
		for (int i = 0; i < cheats.getCount(); i++) {
			adapter.add(cheats.getCheat(i));
			listView.setItemChecked(i, cheats.getCheat(i).enabled);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ListView has already toggled the check.
		cheats.getCheat(position).enabled = listView.isItemChecked(position);
		// Saved on every toggle, so nothing waits for the activity to close.
		cheats.writeFile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_cheat_add) {
			showEditDialog(-1);
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's position, which is also the cheat's index in the manager.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		switch (item.getItemId()) {
		case R.id.menu_cheat_edit:
			showEditDialog(position);
			return true;

		case R.id.menu_cheat_delete:
			cheats.removeCheat(position);
			cheats.writeFile();
			// The list is rebuilt because the rows after the deleted one move up and their check
			// marks must move with them.
			updateList();
			return true;
		}
		return false;
	}

	/**
	 * Adds a cheat for index -1, else edits that one. A code the engine refuses keeps the dialog
	 * open.
	 */
	private void showEditDialog(final int index) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText nameText = new EditText(this);
		nameText.setHint(R.string.hint_cheat_name);
		nameText.setSingleLine();
		layout.addView(nameText);
		final EditText codeText = new EditText(this);
		codeText.setHint(R.string.hint_cheat_code);
		layout.addView(codeText);
		if (index != -1) {
			nameText.setText(cheats.getCheat(index).name);
			codeText.setText(cheats.getCheat(index).code);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(index == -1 ? R.string.menu_cheat_add : R.string.menu_cheat_edit);
		builder.setView(layout);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		// The OK listener is set after show, since getButton has no button before that; a listener
		// given to the builder would close the dialog on every click, even for a refused code.
		final AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameText.getText().toString();
				String code = codeText.getText().toString().trim();
				// An empty code does nothing and leaves the dialog open; an empty name is stored
				// as null.
				if (code.length() == 0)
					return;
				if (name.length() == 0)
					name = null;

				// Adding validates and stores in one call; editing only checks the code, and the
				// cheat is changed below only when the check passes.
				if (index == -1 ? !cheats.addCheat(name, code, true) : !CheatManager.isValidCheat(code)) {
					Toast.makeText(CheatListActivity.this, R.string.msg_cheat_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
				if (index != -1) {
					cheats.getCheat(index).name = name;
					cheats.getCheat(index).code = code.toUpperCase();
				}
				cheats.writeFile();
				updateList();
				dialog.dismiss();
			}
		});
	}
}
