// Stand-in for the Google Play services app's side of GCM (its delivery of messages; not a class of the SDK): no
// Play services app or GCM server is here, so the server replacement and the app meet in this process.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Which app each GCM token was issued to (InstanceID registers it), and the delivery of a message sent to a token:
 * the com.google.android.c2dm.intent.RECEIVE broadcast to that app's package, with the message's data as extras,
 * posted on the app's main thread. One app runs in the process: a token issued to a newer Application replaces
 * the tokens of the last one.
 */
public final class GcmDelivery {

    private static final Map<String, Context> TOKENS = new HashMap<>();

    public static synchronized void register(String token, Context app) {
        TOKENS.values().removeIf(c -> c != app);
        TOKENS.put(token, app);
    }

    /** Sends the data message to the token's app; false when no app in this process holds the token. */
    public static boolean send(String token, Map<String, String> data) {
        final Context app;
        synchronized (GcmDelivery.class) {
            app = TOKENS.get(token);
        }
        if (app == null) {
            return false;
        }
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
        return true;
    }

    private GcmDelivery() {
    }
}
