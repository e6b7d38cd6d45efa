/*
 * Wraps android.util.Log with level methods that accept any object, default to the class's own
 * tag, drop messages below INFO, and split long text into pieces of at most LOG_TEXT_MAX_LENGTH
 * characters. Every public method goes through print, which filters by level, then
 * checkMessageLength, which splits, then printMessage, which picks the Log call.
 */
package com.linecorp.moments.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyLog {
    private static final String TAG = MyLog.class.getSimpleName();
    private static final int LOG_TEXT_MAX_LENGTH = 4000;

    public static void v(Object msg) {
        v(TAG, msg);
    }

    public static void d(Object msg) {
        d(TAG, msg);
    }

    public static void i(Object msg) {
        i(TAG, msg);
    }

    public static void w(Object msg) {
        w(TAG, msg);
    }

    public static void e(Object msg) {
        e(TAG, msg);
    }

    public static void v(String tag, Object msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, Object msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, Object msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String tag, Object msg) {
        print(Log.WARN, tag, msg);
    }

    /**
     * An Exception is replaced by its full stack-trace text; any other object, including an Error,
     * is logged through String.valueOf.
     */
    public static void e(String tag, Object msg) {
        if (msg instanceof Exception) {
            Exception e = (Exception) msg;
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            msg = errors.toString();
        }
        print(Log.ERROR, tag, msg);
    }

    /**
     * String.valueOf turns a null message into the text "null".
     */
    private static void print(int logLevel, String tag, Object msg) {
        if (!isReleasePhaseAndBelowInfoLogLevel(logLevel)) {
            checkMessageLength(logLevel, tag, String.valueOf(msg));
        }
    }

    /**
     * Depends only on the level: VERBOSE and DEBUG are below INFO, so output from v and d is
     * always dropped.
     */
    private static boolean isReleasePhaseAndBelowInfoLogLevel(int logLevel) {
        return logLevel < Log.INFO;
    }

    private static void checkMessageLength(int logLevel, String tag, String msg) {

        // Splits recursively, e.g. a 9000-character message prints as 4000, 4000, then 1000
        // characters under the same tag and level.
        if (msg.length() < LOG_TEXT_MAX_LENGTH) {
            printMessage(logLevel, tag, msg);
        } else {
            printMessage(logLevel, tag, msg.substring(0, LOG_TEXT_MAX_LENGTH));
            checkMessageLength(logLevel, tag, msg.substring(LOG_TEXT_MAX_LENGTH));
        }
    }

    private static void printMessage(int logLevel, String tag, String msg) {
        // A level other than these five prints nothing.
        switch (logLevel) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
        }
    }
}
