/*
 * Two static helpers: one turns a file or content Uri into a file-system path, the other tells
 * whether this app's process is currently in the foreground.
 */
package com.example.agent_flutter_app;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class GlobalFunction {

    /**
     * 由 file: 或 content: 的 Uri 得到文件路径
     */
    public static String getRealFilePath2(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme, such as "/sdcard/a.jpg", is taken as a bare path, the same as a
        // file: Uri.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        // For content: Uris the path is the DATA column of the first row; any other scheme, a null
        // cursor or an empty result gives null.
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 本应用进程是否在前台
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches only the process named exactly like the package, so other named processes of
            // the app are not checked.
            if (process.processName.equals(context.getPackageName())) {
                // The first match decides; only IMPORTANCE_FOREGROUND counts, so a visible but not
                // foreground process gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // Also false when the app's process is not in the list.
        return false;
    }
}
