// Stand-in for the LINE SDK for Android (jp.line.android.sdk.login.LineAuthManager), the maker's own SDK. It is a
// sign-in stand-in: there is no LINE app or server here, so login succeeds for the install's own account. The
// account's mid is "U" + 32 lowercase hex digits, made once per install; each login issues the access token
// "LT." + mid + "." + issue time in ms, which the server replacement accepts for that mid. Both are kept in the
// app's SharedPreferences, so a login survives a process restart.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import jp.line.android.sdk.model.AccessToken;

public class LineAuthManager {

    private static final String PREFS = "jp.line.android.sdk.login";
    private static final String KEY_MID = "mid";
    private static final String KEY_ACCESS_TOKEN = "accessToken";

    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences fPrefs;

    public LineAuthManager(Context context) {
        fPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Logs the install's account in; the future completes with SUCCESS on the main looper, after which
     * getAccessToken returns the new token.
     */
    public LineLoginFuture login(Activity activity) {
        final LineLoginFuture future = new LineLoginFuture();
        fHandler.post(new Runnable() {
            @Override
            public void run() {
                String mid = getMid();
                fPrefs.edit().putString(KEY_ACCESS_TOKEN, "LT." + mid + "." + System.currentTimeMillis()).commit();
                future.complete(LineLoginFuture.ProgressOfLogin.SUCCESS, null);
            }
        });
        return future;
    }

    /**
     * The token of the last login, or null when logged out.
     */
    public AccessToken getAccessToken() {
        String accessToken = fPrefs.getString(KEY_ACCESS_TOKEN, null);
        return accessToken == null ? null : new AccessToken(getMid(), accessToken);
    }

    public void logout() {
        fPrefs.edit().remove(KEY_ACCESS_TOKEN).commit();
    }

    private synchronized String getMid() {
        String mid = fPrefs.getString(KEY_MID, null);
        if (mid == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("U");
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            mid = sb.toString();
            fPrefs.edit().putString(KEY_MID, mid).commit();
        }
        return mid;
    }
}
