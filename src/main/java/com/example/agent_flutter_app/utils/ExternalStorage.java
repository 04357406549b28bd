/*
 * Builds a directory path under the external storage root, optionally one level deeper, and
 * creates any missing directories.
 */
package com.example.agent_flutter_app.utils;

import android.os.Environment;

import java.io.File;

/**
 * @apiNote 外部存储
 */
public class ExternalStorage {

    /**
     * @apiNote 外部存储下的目录路径，目录不存在时创建
     */
    public static String getSDCardFilePath(String dirName, String subDir) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirName);
        // With subDir null the path is the dirName directory itself; ("app", "apk") gives
        // <root>/app/apk.
        if (subDir != null) {
            dir = new File(dir, subDir);
        }
        if (!dir.exists()) {
            // mkdirs also creates missing parent directories.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
