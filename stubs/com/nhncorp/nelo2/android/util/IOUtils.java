// Stand-in for the NELO2 log SDK (com.nhncorp.nelo2.android.util.IOUtils), the maker's own SDK.
package com.nhncorp.nelo2.android.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    /**
     * Closes it, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private IOUtils() {
    }
}
