/*
 * Static helper that makes sure a folder exists, reporting success whether it was already there or
 * newly made.
 */
package com.melsavex.android.buyer.utils;

import java.io.File;

public class FileUtils {

    private FileUtils() {}

    /**
     * Creates the folder and any missing parents; an existing folder is left as it is.
     */
    public static boolean createFolder(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }
}
