// Stand-in for the LINE SDK for Android (jp.line.android.sdk.LineSdkContextManager), the maker's own SDK.
package jp.line.android.sdk;

import android.content.Context;

public final class LineSdkContextManager {

    private static LineSdkContext sSdkContext;

    /**
     * Sets up the SDK for this application. Calling it again with another application replaces the context.
     */
    public static synchronized void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sSdkContext == null || sSdkContext.getApplicationContext() != applicationContext) {
            sSdkContext = new LineSdkContext(applicationContext);
        }
    }

    public static synchronized LineSdkContext getSdkContext() {
        if (sSdkContext == null) {
            throw new IllegalStateException("LineSdkContextManager is not initialized. Call initialize(Context) first.");
        }
        return sSdkContext;
    }

    private LineSdkContextManager() {
    }
}
