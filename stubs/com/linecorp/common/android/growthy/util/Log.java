// Stand-in for the Growthy analytics SDK (com.linecorp.common.android.growthy.util.Log), the maker's own SDK.
package com.linecorp.common.android.growthy.util;

public final class Log {

    private static final String PREFIX = "Growthy.";

    public static void d(String tag, String msg) {
        android.util.Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(PREFIX + tag, String.valueOf(msg));
    }

    private Log() {
    }
}
