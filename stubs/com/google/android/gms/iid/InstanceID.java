// Stand-in for Google Play services Instance ID (com.google.android.gms.iid.InstanceID), not served. A token is
// made once per install, per sender and scope, kept in the app's SharedPreferences, and registered for this app with
// GcmDelivery, the stand-in's Play services side that delivers the messages sent to it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.gcm.GcmDelivery;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.appid";
    private static final String KEY_ID = "|S|id";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static InstanceID sInstance;

    private final Context fContext;
    private final SharedPreferences fPrefs;

    public static synchronized InstanceID getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.fContext != applicationContext) {
            sInstance = new InstanceID(applicationContext);
        }
        return sInstance;
    }

    private InstanceID(Context context) {
        fContext = context;
        fPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The install's token for this sender and scope: made on the first call, the same one afterwards.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "|T|" + authorizedEntity + "|" + scope;
        String token = fPrefs.getString(key, null);
        if (token == null) {
            token = getId() + ":APA91b" + random(105);
            fPrefs.edit().putString(key, token).commit();
        }
        GcmDelivery.register(token, fContext);
        return token;
    }

    private String getId() {
        String id = fPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = random(8);
            fPrefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
