// Stand-in for the NELO2 log SDK (com.nhncorp.nelo2.android.util.StringUtils), the maker's own SDK.
package com.nhncorp.nelo2.android.util;

public final class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    private StringUtils() {
    }
}
