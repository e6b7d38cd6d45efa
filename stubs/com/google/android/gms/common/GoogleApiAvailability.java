// Stand-in for Google Play services base (com.google.android.gms.common.GoogleApiAvailability). The stand-ins do
// not need the Play services app, so services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No error here can be resolved by the user: there is no Play services app to install or update.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * No dialog, as no error is user-resolvable.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    GoogleApiAvailability() {
    }
}
