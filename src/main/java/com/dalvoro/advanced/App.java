/*
 * Keeps the running Application in a static field that onCreate sets, so getInstance returns null
 * until the process has created it. The other methods use this object as the Context for the
 * platform's locale-aware size text and for the app's external files folder.
 */
package com.dalvoro.advanced;

import android.app.Application;
import android.text.format.Formatter;

/**
 * The application. The game list parts reach it through getInstance for sizes and the folder
 * that holds downloaded ROMs.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public String formatSize(long bytes) {
        return Formatter.formatFileSize(this, bytes);
    }

    /**
     * The app's folder on external storage, ending with a separator; downloaded ROMs are kept
     * under it as roms/<id>.zip.
     */
    public String getInstallDir() {
        return getExternalFilesDir(null).getAbsolutePath() + "/";
    }
}
