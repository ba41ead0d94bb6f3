/*
 * Keeps a foreground notification up while the engine has a ROM open, showing the ROM name and a
 * large icon decoded from that ROM's auto-state backup file. onCreate registers SyncReceiver for
 * SYNC_ACTION and posts the notification, and onDestroy removes both. restartWithRom opens a ROM
 * through RomSession, then stops and starts the service so onCreate builds a fresh notification.
 * stopEmulator closes the ROM and stops the service. On Oreo and later the notification names the
 * "Main" channel, which createNotificationChannel creates.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;
import com.dormevex.johngba.AppConfig;
import com.dalvoro.advanced.gba.emulator.R;

/**
 * 에뮬 동작중에 돌아가는 서비스
 */
public class EmuService extends Service {
	public static final String SYNC_ACTION = EmuService.class.getName() + ".SYNC"; //$NON-NLS-1$
	/**
	 * Holds the builder of the notification being shown, so SyncReceiver can rebuild it with a new
	 * icon; it is null whenever no notification is posted.
	 */
	private Notification.Builder builder = null;
	private SyncReceiver syncReceiver = new SyncReceiver();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound, so no binder is offered.
		return null;
	}

	@Override
	public void onCreate() {
		// Registered here and unregistered in onDestroy; a sync broadcast that arrives before a
		// notification exists finds builder null and does nothing.
		registerReceiver(syncReceiver, new IntentFilter(SYNC_ACTION));
		showNotification();
	}

	@Override
	public void onDestroy() {
		hideNotification();
		unregisterReceiver(syncReceiver);
	}
	
	@SuppressLint("NewApi")
	private void showNotification() {
		// Below Jelly Bean nothing is posted and builder stays null, so every sync broadcast is
		// ignored.
		if (DeviceUtils.isJellyBeanOrLater() == false)
			return;
		
		// With no ROM open, any earlier foreground state is dropped instead of posting a
		// notification without a ROM name.
		if (GbaEngine.isOpened()) {
			Intent launchIntent = new Intent(this, RomListActivity.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Tapping the notification brings the launcher task forward through RomListActivity
			// rather than opening a new screen stack.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
			
			builder = new Notification.Builder(this);
			builder.setOngoing(true);
			builder.setContentIntent(pendingIntent);
			builder.setSmallIcon(R.drawable.icon);
			builder.setLargeIcon(loadLargeIcon());
			if (DeviceUtils.isNougatOrLater()) {
				builder.setContentTitle(getString(R.string.msg_notify_title));
				builder.setContentText(GbaEngine.getROMName());
			}
			else {
				builder.setContentTitle(getString(R.string.app_name));
				builder.setContentText(GbaEngine.getROMName() + " " + getString(R.string.msg_notify_running));
			}
			
			if (DeviceUtils.isOreoOrLater()) {
				builder.setChannelId("Main");
				builder.setColor(AppConfig.accentColor);
				builder.setColorized(true);
			}
			else if (DeviceUtils.isNougatMr1OrLater()) {
				builder.setColor(AppConfig.accentColor);
			}
			
			// Id 1 is also used by SyncReceiver, so its rebuild replaces this notification instead
			// of adding a second one.
			startForeground(1, builder.build());
		}
		else {
			hideNotification();
		}
	}

	private void hideNotification() {
		if (DeviceUtils.isJellyBeanOrLater()) {
			// Passing true also removes the notification; clearing builder makes later sync
			// broadcasts no-ops.
			stopForeground(true);
			builder = null;
		}
	}
	
	private Bitmap loadLargeIcon() {
		try {
			// Any failure, such as no open ROM path or a missing backup file, is swallowed and
			// yields null, so the notification simply has no large icon.
			return BitmapFactory.decodeFile(SavePaths.getAutoStateBackupFile(RomSession.getRomFullPath()));
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * 서비스를 종료했다가 다시 켠다답니다 (아이콘 새로 고쳐준다.)
	 */
	public static boolean restartWithRom(Context context, String romFullPath, String saveDir) {
		
		// When opening fails, the running service and its notification are left untouched.
		if (RomSession.openRom(context, romFullPath, saveDir) == false)
			return false;
		
		Intent intent = new Intent(context, EmuService.class);
		// Stopping before starting forces onDestroy and then onCreate, which rebuilds the
		// notification with the new ROM name and icon.
		context.stopService(intent);
		context.startService(intent);
		
		return true;
	}
	
	public static void stopEmulator(Context context) {
		// Only an open ROM is closed, so this is harmless when called twice.
		if (GbaEngine.isOpened())
			RomSession.closeRom();
	
		//서비스 종료
		context.stopService(new Intent(context, EmuService.class));
	}
	
	private class SyncReceiver extends BroadcastReceiver {

		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			// Re-decodes the backup image and re-posts under id 1 so the large icon shows the
			// latest saved state.
			if (builder != null) {
				builder.setLargeIcon(loadLargeIcon());
				startForeground(1, builder.build());
			}
		}
	}

	@SuppressLint("NewApi")
	public static void createNotificationChannel(Context context) {
		if (DeviceUtils.isOreoOrLater()) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel;

			channel = new NotificationChannel(
					"Main",
					context.getString(R.string.msg_notify_title),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance keeps the notification silent; private visibility hides its content
			// on a secure lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			nm.createNotificationChannel(channel);
		}
	}
}
