/*
 * Connects the emulator to a separate sync app, package com.dormevex.dbxsync, using only package
 * lookups and intents. Callers check whether the app is present or recent enough, then open its
 * settings screen, launch its transfer activity, start its transfer service, or broadcast the ROM
 * list. The launch paths fill the same extras (EmuIndex, RomPath, PathList, Upload, RedirectDir)
 * from SavePaths. When the app is missing or too old, the user is sent to its market page instead.
 * showSyncMenu puts the transfer activity behind a single-choice dialog whose OK button stays
 * disabled until an item is picked.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.dalvoro.advanced.gba.emulator.R;

import java.util.ArrayList;

public class DropboxHelper {

    /**
     * Checks presence by asking PackageManager for the app's info; any exception, such as
     * NameNotFoundException, counts as not installed.
     */
    public static boolean isInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getApplicationInfo("com.dormevex.dbxsync", PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the installed versionCode. A missing package returns false, and so does any code below
     * 2000, for example 1999.
     */
    public static boolean isUpToDate(Context ctx) {
        int ver = 0;
        try {
            ver = ctx.getPackageManager().getPackageInfo("com.dormevex.dbxsync", 0).versionCode;
        } catch (Exception e) {
            return false;
        }
        return (ver >= 2000);
    }

    /**
     * Returns true only when the app is installed and a launch was attempted; otherwise it opens
     * the market page and returns false.
     */
    public static boolean openSyncSettings(Activity activity, int req_code) {
        if (isInstalled(activity)) {
            launchSyncSettings(activity, req_code);
            return true;
        } else {
            openMarketPage(activity);
        }
        return false;
    }

    /**
     * Targets the settings activity by explicit class name and passes whether save redirection is
     * on; the result comes back to the caller's onActivityResult under req_code.
     */
    private static boolean launchSyncSettings(Activity activity, int req_code) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxSyncPrefActivity");
            intent.putExtra("RedirectDir", SavePaths.isRedirectEnabled());
            activity.startActivityForResult(intent, req_code);
            return true;
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; any failure, such as no
     * handler for the market: URI, is swallowed.
     */
    private static void openMarketPage(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dormevex.dbxsync"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The public entry points pass a null action, so the target component runs its default
     * behaviour and the upload flag alone selects the direction.
     */
    public static boolean startTransfer(Activity activity, String rom_path, int req_code, boolean upload) {
        return launchTransferActivity(activity, null, rom_path, req_code, upload);
    }

    public static boolean startBackgroundTransfer(Activity activity, String rom_path, boolean upload) {
        return startTransferService(activity, null, rom_path, upload);
    }

    /**
     * Returns false before launching anything if the app is missing or SavePaths.listSaveFiles
     * returns null, so the target never starts without a file list.
     */
    private static boolean launchTransferActivity(Activity activity, String action, String rom_path, int req_code, boolean upload) {
        if (!isInstalled(activity))
            return false;

        ArrayList<String> path_list = SavePaths.listSaveFiles(rom_path);
        if (path_list == null)
            return false;
        
        try {
            Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxDlUlActivity");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", rom_path);
            intent.putStringArrayListExtra("PathList", path_list);
            intent.putExtra("Upload", upload);
            intent.putExtra("RedirectDir", SavePaths.isRedirectEnabled());
            intent.setAction(action);
            // A req_code of 0 means the caller wants no result, so plain startActivity is used;
            // any other value sends the result back through startActivityForResult.
            if (req_code == 0) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, req_code);
            }
            return true;
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    /**
     * Sends the same extras as launchTransferActivity, but to a service, so the transfer runs with
     * no UI and returns no result code.
     */
    private static boolean startTransferService(Activity activity, String action, String rom_path, boolean upload) {
        if (!isInstalled(activity))
            return false;

        ArrayList<String> path_list = SavePaths.listSaveFiles(rom_path);
        if (path_list == null)
            return false;
        
        try {
            Intent intent = new Intent();
            intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync.DbxDlUlService");
            intent.putExtra("EmuIndex", 2);
            intent.putExtra("RomPath", rom_path);
            intent.putStringArrayListExtra("PathList", path_list);
            intent.putExtra("Upload", upload);
            intent.putExtra("RedirectDir", SavePaths.isRedirectEnabled());
            intent.setAction(action);
            activity.startService(intent);
            return true;
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    /**
     * Sends the ROM paths stored in default preferences as an implicit broadcast, so any receiver
     * registered for that action gets them; unlike the launch methods, this does not check that
     * the app is installed.
     */
    public static void broadcastRomList(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ArrayList<String> paths = RomListActivity.loadRomPaths(pref);
        
        Intent intent = new Intent();
        intent.setAction("com.dormevex.dbxsync.ROMLIST");
        intent.putExtra("EmuIndex", 2);
        intent.putStringArrayListExtra("PathList", paths);
        context.sendBroadcast(intent);
    }

    public static void showSyncMenu(final Activity activity, final String path) {
        // Requires the up-to-date check here, which is stricter than isInstalled, before offering
        // the menu.
        if (!isUpToDate(activity)) {
            openMarketPage(activity);
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog dlg = (AlertDialog)dialog;
                // The checked position selects the action: 0 syncs and expects a result under
                // 1003, 1 deletes data, and 2 uploads the game, both without a result. A position
                // of -1 matches no case and does nothing.
                switch (dlg.getListView().getCheckedItemPosition()) {
                    case 0: //sync data
                        DropboxHelper.launchTransferActivity(activity, "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA", path, 1003, true);
                        break;
                    case 1: //delete data
                        DropboxHelper.launchTransferActivity(activity, "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA", path, 0, true);
                        break;
                    case 2: //upload game
                        DropboxHelper.launchTransferActivity(activity, "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME", path, 0, true);
                        break;
                }
            }
        });
        builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog dlg = (AlertDialog)dialog;
                Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                // INVALID_POSITION is -1, the same "nothing checked" value passed to
                // setSingleChoiceItems.
                btn.setEnabled(which != ListView.INVALID_POSITION);
            }
        });
        // The positive button exists only after show(), so it is disabled here to block OK before
        // a choice is made; picking an item enables it again.
        AlertDialog dlg = builder.show();
        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setEnabled(false);
    }
}
