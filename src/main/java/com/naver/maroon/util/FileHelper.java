/*
 * Lists the names of a directory's files that end in a suffix, with the suffix removed. It also
 * deletes files or whole directory trees, reporting failure through the return value rather than
 * an exception.
 */
package com.naver.maroon.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    public static String[] getFileNames(File dir, String suffix) {

        String[] fileNames;

        // listFiles returns null when dir is not a directory or cannot be read, and that case
        // yields an empty array.
        File[] files = dir.listFiles();

        if (files != null) {

            List<String> list = new ArrayList<String>(files.length);

            int suffixLength = suffix.length();

            for (File file : files) {
                String name = file.getName();
                // For example, "roads.shp" with suffix ".shp" yields "roads". An empty suffix
                // keeps every name whole.
                if (name.endsWith(suffix))
                    list.add(name.substring(0, name.length() - suffixLength));
            }

            fileNames = list.toArray(new String[list.size()]);

        } else {

            fileNames = new String[0];

        }

        return fileNames;

    }

    public static boolean delete(File file) {

        boolean ret = true;

        // Children are deleted first because a directory must be empty before it can be deleted.
        // Failures are recorded but don't stop the walk, so as much as possible is removed.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // An unreadable directory counts as a failure, but deleting the directory itself is
            // still tried.
            if (children == null) {
                ret = false;
                children = new File[0];
            }
            for (File child : children) {
                if (!delete(child)) {
                    ret = false;
                }
            }
            if (!file.delete()) {
                ret = false;
            }
        } else {
            if (!file.delete()) {
                ret = false;
            }
        }

        return ret;
    }

}
