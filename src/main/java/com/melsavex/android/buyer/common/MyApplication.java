/*
 * Keeps one process-wide path to the external cache folder, set as the application starts, so
 * other code can build file names on it.
 */
package com.melsavex.android.buyer.common;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {
    /**
     * The app's external cache folder, ending with a separator. Shared images are saved and
     * downloaded here and handed to other apps as file URIs.
     */
    public static String CACHE_PATH;

    @Override
    public void onCreate() {
        super.onCreate();
        CACHE_PATH = getExternalCacheDir().getAbsolutePath() + File.separator;
    }
}
