/*
 * Copies or moves each ROM's save files between the two file sets that SavePaths lists, in the
 * direction set by toJohnDir, with options to overwrite the destination and delete the source.
 * showCopyDialog collects these options. Pressing OK loads the ROM list from preferences, and
 * startCopy runs copyAll on a worker thread while a cancellable progress dialog tracks it. The
 * worker reports to the UI thread through progressHandler messages: 2 for progress, then 0 or 1 at
 * the end. finishCopy joins the worker, closes the dialog, clears the keep-screen-on flag, and
 * sends the caller's handler 0 for success or 1 for failure.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dormevex.engine.GbaEngine;
import com.dormevex.engine.RomSession;
import com.dalvoro.advanced.gba.emulator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SaveDataCopier {
    /**
     * Set by the progress dialog's cancel listener on the UI thread and checked by the worker
     * before each ROM.
     */
    private boolean cancelled = false;
    private Context context = null;
    private boolean toJohnDir = true;
    /**
     * Index of the ROM being copied; the worker writes it and the handler reads it when message 2
     * arrives.
     */
    private int progress = 0;
    private boolean deleteSource = false;
    private Handler progressHandler = null;
    private boolean overwriteDst = false;
    /**
     * The caller's handler, which receives 0 after a successful run and 1 after a failure.
     */
    private Handler resultHandler = null;
    private Window window = null;
    private ProgressDialog progressDialog = null;
    /**
     * Rebuilt from preferences each time OK is pressed, so ROMs added since the last run are
     * included.
     */
    private ArrayList<String> romPaths = null;
    private Thread worker = null;

    /**
     * Keeps the window as well as the context so the keep-screen-on flag can be set and cleared
     * around a copy.
     */
    public SaveDataCopier(Activity activity, Handler handler) {
        context = activity;
        resultHandler = handler;
        window = activity.getWindow();
    }

    public void showCopyDialog(boolean is_to_john_dir) {
        toJohnDir = is_to_john_dir;
        // The boxes start unchecked, so the options start off too.
        overwriteDst = false;
        deleteSource = false;

        LayoutInflater inf = LayoutInflater.from(context);
        LinearLayout view = (LinearLayout)inf.inflate(R.layout.save_data_copy_dlg, null);

        CheckBox chk = (CheckBox)view.findViewById(R.id.checkBox_overwrite_dst);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                overwriteDst = isChecked;
            }
        });
        chk = (CheckBox)view.findViewById(R.id.checkBox_delete_src);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                deleteSource = isChecked;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_copy_data);
        builder.setMessage((is_to_john_dir) ? R.string.msg_copy_data_to_john_dir : R.string.msg_copy_data_from_john_dir);
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadRomPaths();
                startCopy();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /**
     * Reads RomList_Path0, RomList_Path1 and so on until the first missing or empty entry. A "/"
     * entry is skipped but does not end the scan; for example "a", "/", "b", "" gives [a, b].
     */
    private void loadRomPaths() {
        String path;
        String key;
        int idx = 0;
        romPaths = new ArrayList<String>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        while (true) {
            key = "RomList_Path" + idx++;
            path = pref.getString(key, "");
            if (path.length() == 0)
                return;
            if (path.equals("/"))
                continue;   //invalid entry
            romPaths.add(path);
        }
    }

    private void startCopy() {
        cancelled = false;
        progress = 0;
        
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // Max is the ROM count, but progress is the zero-based index of the ROM in work, so with 5
        // ROMs the bar shows 4 during the last one and the dialog closes without reaching 5.
        progressDialog.setMax(romPaths.size());
        progressDialog.setTitle(R.string.title_copy_data);
        progressDialog.setMessage(context.getString(R.string.msg_copy_data_progress));
        // This overrides the earlier setCancelable(false), so the back key also cancels and fires
        // the same listener as the button.
        progressDialog.setCancelable(true);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                cancelled = true;
            }
        });
        progressDialog.setProgress(progress);
        
        // Created on the UI thread inside the OK callback, so handleMessage runs there and may
        // touch the dialog; the worker only posts messages.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: //copy finished without error
                        finishCopy(false);
                        break;
                    case 1: //copy failed
                        finishCopy(true);
                        break;
                    case 2:
                        progressDialog.setProgress(progress);
                        break;
                }
            }
        };

        worker = new Thread(new Runnable() {
            public void run() {
                boolean rc = copyAll();
                progressHandler.sendEmptyMessage(rc ? 0 : 1);
            }
        });

        progressDialog.show();
        // The screen stays on for the whole copy; finishCopy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        worker.start();
    }

    /**
     * Runs on the worker thread. A cancel is checked before each ROM and reported as success, so
     * files already processed stay processed and no failure is signalled; the first ROM whose copy
     * fails stops the run with false.
     */
    private boolean copyAll() {
        String path;

        SavePaths.ensureDirectories();
        
        for (int idx = 0; idx < romPaths.size(); idx++) {
            if (cancelled)
                return true;
            progress = idx;
            progressHandler.sendEmptyMessage(2);
            path = romPaths.get(idx);
            if (!copyPath(path))
                return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread in response to the worker's final message, which is sent just before
     * the worker exits, so join returns quickly. A true argument means failure and maps to message
     * 1.
     */
    private void finishCopy(boolean result) {
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
            worker = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resultHandler.sendEmptyMessage(result ? 1 : 0);
    }

    /**
     * Copies the whole file with a single transferTo call and succeeds only when the byte count
     * equals the source size. Both channels are closed in finally, and on any failure the partial
     * destination file is deleted.
     */
    public static boolean copyFile(File src_file, File dst_file) {
        FileChannel src_ch = null, dst_ch = null;
        boolean result = false;
        try {
            src_ch = new FileInputStream(src_file).getChannel();
            dst_ch = new FileOutputStream(dst_file).getChannel();
            // One transferTo call may move fewer bytes than requested; a short count is treated as
            // failure, not retried.
            if (src_ch.size() == src_ch.transferTo(0, src_ch.size(), dst_ch)) {
                result = true;
            }
        } catch (Exception e) {
            // catch all errors
        } finally {
            try {
                if (src_ch != null)
                    src_ch.close();
            } catch (IOException e) {
            }
            try {
                if (dst_ch != null)
                    dst_ch.close();
            } catch (IOException e) {
            }
        }

        // on error, removes the destination file
        if (!result)
            dst_file.delete();
        
        return result;
    }

    /**
     * Skips the ROM currently open in the engine, leaving its live save files untouched, and
     * reports that ROM as success.
     */
    private boolean copyPath(String path) {
        if (GbaEngine.isOpened() && path.equals(RomSession.getRomFullPath()))
            return true;
        
        ArrayList<String> src_files, dst_files;
        File src_file, dst_file;
        int idx;

        // The false and true lists are the two locations' files for this ROM, paired by index, so
        // both must name matching files in the same order; toJohnDir decides which side is the
        // source.
        src_files = SavePaths.listFilesFor(path, false);
        dst_files = SavePaths.listFilesFor(path, true);
        
        // For each pair: a missing source is skipped. With deleteSource, a rename is tried first
        // when it would not replace a destination that must be kept. An existing destination
        // without overwriteDst is kept, and the source is still deleted if requested. Otherwise
        // the file is copied, and a failed copy aborts the whole run.
        for (idx = 0; idx < src_files.size(); idx++) {
            if (toJohnDir) {
                src_file = new File(src_files.get(idx));
                dst_file = new File(dst_files.get(idx));
            } else {
                src_file = new File(dst_files.get(idx));
                dst_file = new File(src_files.get(idx));
            }
            
            // there isn't a source file
            if (!src_file.exists())
                continue;

            // we can move from src to dst, unless that would overwrite a dst file we must keep
            if (deleteSource && (overwriteDst || !dst_file.exists()) && src_file.renameTo(dst_file))
                continue;
            
            // don't overwrite dst file
            if (!overwriteDst && dst_file.exists()) {
                // we remove source file
                if (deleteSource)
                    src_file.delete();
                // For example, with deleteSource on, overwriteDst off and an existing destination,
                // the source is removed and the destination is left unchanged.
                continue;
            }
            
            //copy src file to dst file
            if (!copyFile(src_file, dst_file))
                return false;

            // Carries the source's modification time over, because a fresh copy would otherwise
            // get the current time.
            dst_file.setLastModified(src_file.lastModified());
            
            // The source is deleted only after a successful copy, so a failed copy returns before
            // this and leaves it in place.
            if (deleteSource)
                src_file.delete();
        }
        // Reached once every pair has been copied, moved or skipped.
        return true;
    }
}
