/*
 * Holds the app Context, screen density and a Handler bound to the calling thread's Looper; init
 * must run first.
 */
package com.elvivan.avf;

import android.content.Context;
import android.os.Handler;

public class AVF {

    public static final int DEFAULT_RATE = 22050;
    public static Context CONTEXT;
    public static float DENSITY;
    public static Handler HANDLER;

    public static final void init(Context context) {
        CONTEXT = context;
        DENSITY = CONTEXT.getResources().getDisplayMetrics().density;
        HANDLER = new Handler();
    }

    /**
     * Before init, DENSITY is 0, so every result is 0; for example, 115 at density 2.0 gives 230
     * pixels.
     */
    public static int dp(float size) {
        return Math.round(DENSITY * size);
    }
}
