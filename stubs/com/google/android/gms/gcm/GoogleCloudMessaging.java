// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), not served.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /**
     * The scope of InstanceID tokens for GCM.
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
