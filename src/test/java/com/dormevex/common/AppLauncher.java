/*
 * Shows the ROM list as a user would see it. It seeds the ROM root preference, starts
 * RomListActivity, waits for the background search, prints each listed path and draws the decor
 * view into a PNG. Each wait pairs a sleep, which gives background threads time, with idling the
 * main looper, since results reach the views only once posted messages run.
 */
package com.dormevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app's launcher screen under Robolectric, as a device would: storage permission
 * granted and the ROM folder set to -Drom.dir. It prints the listed ROMs and saves a picture of
 * the screen as target/romlist.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the rom.dir property the current directory is searched; the canonical form of
		// the path is what gets stored.
		String dir = new File(System.getProperty("rom.dir", ".")).getCanonicalPath();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RomList_RomRootDir", dir).commit();

		ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class).setup();
		RomListActivity activity = controller.get();
		// The first start searches the folder on a thread; its messages arrive on the main looper.
		for (int i = 0; i < 100 && PreferenceManager.getDefaultSharedPreferences(app).getString("RomList_Path0", "").isEmpty(); i++) {
			// Each pass waits 50 ms and runs posted messages. There are at most 100 passes, about
			// 5 s, stopping once the search has stored a first path under RomList_Path0.
			Thread.sleep(50);
			shadowOf(activity.getMainLooper()).idle();
		}
		// A last pause lets messages posted after the first path was stored reach the list.
		Thread.sleep(200);
		shadowOf(activity.getMainLooper()).idle();

		ListView list = activity.findViewById(com.dalvoro.advanced.gba.emulator.R.id.listView_rom);
		System.out.println("ROM folder: " + dir);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("ROM: " + ((RomList.RomEntry) list.getItemAtPosition(i)).path);

		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at 1080 × 1920, the same size as the
		// bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		// The rows' thumbnails load on background tasks that finish on the main looper.
		Thread.sleep(300);
		shadowOf(activity.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/romlist.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/romlist.png");
		controller.pause().stop().destroy();
	}
}
