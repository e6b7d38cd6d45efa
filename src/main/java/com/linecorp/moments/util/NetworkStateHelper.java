/*
 * Reports whether the active network is available, using the application object, so no activity is
 * needed.
 */
package com.linecorp.moments.util;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.linecorp.moments.MyApplication;

public class NetworkStateHelper {

    public static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no active network, which gives false.
        return (networkInfo == null) ? false : networkInfo.isAvailable();
    }
}
