/*
 * Replaces the alpha byte of packed ARGB colors.
 */
package com.linecorp.moments.util;

public class ColorHelper {
    public static int forceAlpha(int color, int alpha) {
        // Keeps the low 24 RGB bits and puts alpha in the top byte, e.g. 0xFF336699 with 127 gives
        // 0x7F336699.
        return (color & 0x00ffffff) | (alpha << 24);
    }
    public static int getLoadingColor(int loadingColor) {
        return forceAlpha(loadingColor, 127);
    }

}
