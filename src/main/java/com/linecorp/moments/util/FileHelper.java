/*
 * Hands out files and directories for media work: named output files in a public folder, plus
 * unique temp files and a workspace under the app's caches. Each method creates the parent
 * directory first.
 */
package com.linecorp.moments.util;

import android.os.Environment;

import com.elvivan.avf.AVF;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class FileHelper {

    public static File getExternalEncodingFile(String prefix, String suffix) {
        File dir = Environment.getExternalStorageDirectory();
        dir = new File(dir, "LINE MOMENTS");
        dir.mkdirs();

        // The name is the prefix, a yyMMdd_HHmm timestamp, then the suffix. When that name is
        // taken, _1, _2 and onward are inserted before the suffix until a free name is found.
        String baseName = prefix + new SimpleDateFormat("yyMMdd_HHmm").format(System.currentTimeMillis());
        File file = new File(dir, baseName + suffix);
        for (int i = 1; file.exists(); ++i) {
            file = new File(dir, baseName + "_" + i + suffix);
        }

        return file;
    }

    public static File getExternalShareTempFile(String prefix, String suffix) {
        File dir = new File(UIHelper.CONTEXT.getExternalCacheDir(), "share");
        dir.mkdirs();

        try {
            // createTempFile picks a unique name. An IOException is rethrown unchecked, so callers
            // never get null back.
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static File getInternalTempFile(String prefix, String suffix) {
        // Internal temp files and the workspace sit under AVF.CONTEXT's cache, while the share
        // file uses UIHelper.CONTEXT's external cache.
        File dir = new File(AVF.CONTEXT.getCacheDir(), "temp");
        dir.mkdirs();

        try {
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static File getWorkspace() {
        File dir = new File(AVF.CONTEXT.getCacheDir(), "workspace");
        dir.mkdirs();

        return dir;
    }

}
