/*
 * Deletes a file named in a broadcast, but only when its resolved path lies under the app's
 * internal or external cache directory. Another action, a missing path or a path elsewhere leaves
 * the file in place.
 */
package com.linecorp.moments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class DeleteTempFileReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.linecorp.moments.DELETE_TEMP_FILE".equals(intent.getAction())) {
            String path = intent.getStringExtra("path");
            if (path != null) {
                Log.d("Photo", ">>>>>>>> Delete Temp:" + path);

                File file = new File(path);
                if (isInCacheDir(context, file)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     * Appending the separator keeps a sibling such as a directory named cache2 from matching, and
     * the cache directory itself never matches. A null external cache is skipped, and a path that
     * cannot be resolved yields false.
     */
    private static boolean isInCacheDir(Context context, File file) {
        try {
            String target = file.getCanonicalPath();
            for (File dir : new File[] { context.getCacheDir(), context.getExternalCacheDir() }) {
                if (dir != null && target.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w("Photo", "Cannot resolve temp path", e);
        }
        return false;
    }
}
