package com.linecorp.trackingservice.android.util;

/**
 * Logcat wrapper of the tracking service. Debug and info output is printed only after
 * setDebug(true), which init does for every phase but RELEASE; warnings and errors always print.
 */
public class Log {
    private static volatile boolean debug = false;

    public static void setDebug(boolean debug) {
        Log.debug = debug;
    }

    public static void d(String tag, String msg) {
        if (debug) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Exception e) {
        android.util.Log.w(tag, msg, e);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        android.util.Log.e(tag, msg, e);
    }

    /**
     * "Class.method:line" of the frame that created the throwable, as in
     * Log.getLocation(new Throwable()); null when there is no stack trace.
     */
    public static String getLocation(Throwable t) {
        if (t == null) return null;
        StackTraceElement[] stack = t.getStackTrace();
        if (stack == null || stack.length == 0) return null;
        StackTraceElement caller = stack[0];
        String className = caller.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    private Log() {
    }
}
