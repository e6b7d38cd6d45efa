// Stand-in for the NELO2 log SDK (com.nhncorp.nelo2.android.NeloLog), the maker's own SDK. There is no log collector here (and
// the code's collector host is never called): init only logs the settings.
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.util.Log;

public final class NeloLog {

    private static final String TAG = "NeloLog";

    public static void init(Application application, String reportServer, int reportPort, String projectName,
                            String projectVersion) {
        Log.i(TAG, "init " + projectName + " " + projectVersion + " for " + application.getPackageName()
                + " (collector " + reportServer + ":" + reportPort + " not used)");
    }

    private NeloLog() {
    }
}
