/*
 * Reports whether this app's process is in the foreground by finding itself in the
 * ActivityManager's list of running processes.
 */
package com.linecorp.moments.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells whether this app is what the user sees: its process runs in the foreground.
 */
public class AppStateHelper {
    private final Context fContext;

    private AppStateHelper(Context context) {
        // The application context, so the helper keeps no activity alive.
        fContext = context.getApplicationContext();
    }

    public static AppStateHelper newInstance(Context context) {
        return new AppStateHelper(context);
    }

    public boolean isActive() {
        ActivityManager am = (ActivityManager) fContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // No list means no answer, which is taken as not active.
        if (processes == null) return false;

        int myPid = Process.myPid();
        String packageName = fContext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The first entry matching by pid or by package name decides; only
            // IMPORTANCE_FOREGROUND counts as active.
            if (process.pid == myPid || packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
