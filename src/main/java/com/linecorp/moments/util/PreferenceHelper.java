/*
 * Wraps one app-wide SharedPreferences file with typed getters and setters and with Base64-encoded
 * Java serialization for arbitrary objects. It also caches process-wide values: the Android ID,
 * the installed version name, the push registration token and the auto-play flag. The static
 * initializer runs on first use of the class, loads the push token (starting a background fetch
 * when needed), computes the auto-play flag and reads the version name. The push token is stored
 * with the app version it was fetched under, so an upgrade forces a new fetch. The auto-play flag
 * changes only when updateAutoPlay is called, which posts an event on the default EventBus when
 * the flag flips.
 */
package com.linecorp.moments.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.linecorp.moments.MyApplication;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import jp.naver.common.android.notice.commons.StringUtils;
import jp.naver.common.android.notice.util.LanguageUtil;

import org.greenrobot.eventbus.EventBus;

public class PreferenceHelper {

    private static final String TAG = PreferenceHelper.class.getSimpleName();
    /**
     * Resolved once at class load, and every field below and the static block depend on it.
     * MyApplication must therefore already hold its instance when this class is first touched.
     */
    private static final Application APPLICATION = MyApplication.getApplication();
    private static final String ANDROID_ID = Settings.Secure.getString(APPLICATION.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    /**
     * The file name is the class's simple name. It is set before the static block runs, so the
     * block's reads go to this file.
     */
    private static final String PREF = PreferenceHelper.class.getSimpleName();
    /**
     * Stays null if the package lookup in the static block fails.
     */
    private static String VERSION;
    private static String PUSH_ID;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    // Request code to use when launching the resolution activity
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 9930;
    /**
     * Starts false before the static block calls updateAutoPlay, so a first computed value of true
     * posts an UpdateAutoPlayEvent during class loading.
     */
    private static boolean sAutoPlay;

    static {
        initPushId();
        updateAutoPlay();
        try {
            VERSION = APPLICATION.getPackageManager().getPackageInfo(APPLICATION.getPackageName(),
                    0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Fail to getVersionName()!", e);
        }
    }

    public static boolean getSharedPreference(String key, boolean def) {
        SharedPreferences sp = getSharedPreference();
        return sp.getBoolean(key, def);
    }

    /**
     * commit writes on the calling thread and returns only after the write finishes; every setter
     * here does the same.
     */
    public static void setSharedPreference(String key, boolean value) {
        SharedPreferences sp = getSharedPreference();
        SharedPreferences.Editor e = sp.edit();
        e.remove(key);
        e.putBoolean(key, value);
        e.commit();
    }

    public static String getSharedPreference(String key, String def) {
        SharedPreferences sp = getSharedPreference();
        return sp.getString(key, def);
    }

    public static void setSharedPreference(String key, String value) {
        SharedPreferences sp = getSharedPreference();
        SharedPreferences.Editor e = sp.edit();
        // A null value deletes the key, so a later string read returns the caller's default.
        // setObject relies on this to erase a stored object.
        if (value == null) {
            e.remove(key);
        } else {
            e.putString(key, value);
        }
        e.commit();
    }


    public static long getSharedPreference(String key, long def) {
        SharedPreferences sp = getSharedPreference();
        return sp.getLong(key, def);
    }

    public static void setSharedPreference(String key, long value) {
        SharedPreferences sp = getSharedPreference();
        SharedPreferences.Editor e = sp.edit();
        e.remove(key);
        e.putLong(key, value);
        e.commit();
    }

    public static int getSharedPreference(String key, int def) {
        SharedPreferences sp = getSharedPreference();
        return sp.getInt(key, def);
    }

    public static void setSharedPreference(String key, int value) {
        SharedPreferences sp = getSharedPreference();
        SharedPreferences.Editor e = sp.edit();
        e.remove(key);
        e.putInt(key, value);
        e.commit();
    }

    /**
     * Reverses setObject: it reads the Base64 string, decodes it and deserializes it. It returns
     * null when the key is absent, when creating the ObjectInputStream or readObject throws, or
     * when closing throws. The cast is unchecked, so a wrong T fails only where the caller uses
     * the result, with a ClassCastException.
     */
    public static <T> T getObject(String key) {
        String data = getSharedPreference(key, null);
        Object value;
        if (data == null) {
            value = null;
        } else {
            ByteArrayInputStream bios = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bios);
                value = ois.readObject();
            } catch (Exception e) {
                value = null;
            } finally {
                try {
                    // Closing ois also closes bios beneath it, so only one of them needs closing.
                    if (ois == null) {
                        bios.close();
                    } else {
                        ois.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fail to close InputStream.", e);
                    return null;
                }
            }
        }
        //noinspection unchecked
        return (T) value;
    }

    /**
     * Serializes the object, Base64-encodes the bytes with DEFAULT flags to match getObject's
     * decode, and stores the string under key; a null object removes the key. A non-Serializable
     * object makes writeObject throw, and that surfaces as a RuntimeException. Returns the same
     * object, or null if closing fails after the value was already stored.
     */
    public static <T> T setObject(T object, String key) {
        if (object == null) {
            setSharedPreference(key, (String) null);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                try {
                    oos = new ObjectOutputStream(baos);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                oos.writeObject(object);
                setSharedPreference(key,
                        Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (oos != null) {
                        oos.close();
                    } else {
                        baos.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Fail to close OutputStream.", e);
                    return null;
                }
            }
        }
        return object;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; every typed accessor goes through this file.
     */
    public static SharedPreferences getSharedPreference() {
        return APPLICATION.getSharedPreferences(PREF, 0);
    }

    public static String getLanguageCode() {
        // Follows the app's current configuration locale, i.e. the device language, not the SIM or
        // network.
        Locale l = APPLICATION.getResources().getConfiguration().locale;
        return LanguageUtil.getLanguageCode(l);
    }

    /**
     * Prefers the SIM's ISO country; for non-CDMA phones it falls back to the network's. Only
     * two-letter codes are accepted, and they are lowercased, e.g. SIM "US" gives "us". Returns
     * null when neither qualifies or when the telephony lookup throws.
     */
    public static String getCountryCode() {
        try {
            TelephonyManager tm = (TelephonyManager) UIHelper.CONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to get USIM country code", e);
        }


        return null;
    }

    public static String getAndroidId() {
        return ANDROID_ID;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getLatestVersion() {
        // Falls back to the installed version name until something stores "latestAppVersion".
        return getSharedPreference("latestAppVersion", VERSION);
    }

    /**
     * Fetches a new token when none is stored or when the stored "app_version" differs from the
     * installed version name, e.g. stored "1.0" with "1.1" installed. The null activity means no
     * Play Services dialog can appear during class loading.
     */
    private static void initPushId() {
        String registrationId = PreferenceHelper.getSharedPreference("registration_id", null);
        if (StringUtils.isBlank(registrationId) ||
                !getAppVersion().equals(PreferenceHelper.getSharedPreference("app_version", ""))) {
            updatePushId(null);
        } else {
            PUSH_ID = registrationId;
        }
    }

    /**
     * Returns the cached token at once. When it is blank, this starts a background fetch but still
     * returns the blank value, so the new token is seen only on a later call. The activity is used
     * only to show a Play Services resolution dialog.
     */
    public static String getPushId(Activity activity) {
        if (StringUtils.isBlank(PUSH_ID)) {
            Log.e(TAG, "Fail to init PushId! PushId is blank.");
            updatePushId(activity);
        }
        return PUSH_ID;
    }

    private static String getAppVersion() {
        try {
            PackageInfo packageInfo = APPLICATION.getPackageManager()
                    .getPackageInfo(APPLICATION.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike the VERSION lookup in the static block, a failure here throws instead of
            // logging.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks Play Services first and requests a token only on SUCCESS. Otherwise a resolution
     * dialog appears only with a non-null activity and a user-resolvable error; that activity then
     * gets REQUEST_CODE_RECOVER_PLAY_SERVICES in onActivityResult. In every other case PUSH_ID is
     * left as it was.
     */
    private static void updatePushId(final Activity activity) {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int resultCode = gaa.isGooglePlayServicesAvailable(MyApplication
                .getApplication().getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // Show dialog
            if (activity != null && gaa.isUserResolvableError(resultCode)) {
                gaa.getErrorDialog(activity, resultCode,
                        REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            }
        } else {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(APPLICATION);
                        // getToken does blocking network I/O, which is why it runs in
                        // doInBackground.
                        String token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                        // The token and the current version name are saved together so that
                        // initPushId can tell whether the token predates an upgrade. A blank token
                        // changes nothing.
                        if (!StringUtils.isBlank(token)) {
                            PUSH_ID = token;
                            PreferenceHelper.setSharedPreference("registration_id", token);
                            PreferenceHelper.setSharedPreference("app_version", getAppVersion());
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "Fail to getToken", ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread after the fetch. Only a null PUSH_ID is reported, so
                    // an earlier blank but non-null value raises no toast.
                    if (PUSH_ID == null) {
                        UIHelper.toast(new RuntimeException("Push id is null"));
                    }
                }
            };
            try {
                // Any exception while starting the task is shown as a toast instead of being
                // thrown.
                asyncTask.execute();
            } catch (Exception e) {
                UIHelper.toast("Fail to update PushId");
            }
        }
    }

    /**
     * Erases every key, including the stored token and the auto-play setting. The in-memory
     * PUSH_ID and sAutoPlay keep their values until they are refreshed.
     */
    public static void clearSharedPreference() {
        PreferenceHelper.getSharedPreference().edit().clear().commit();
    }

    /**
     * In Wi-Fi mode the result reflects connectivity only at the moment of the call, so it must be
     * called again when the network changes. A stored value that matches no case leaves the flag
     * unchanged.
     */
    public static void updateAutoPlay() {
        boolean origAutoPlay = sAutoPlay;

        // 0: only on Wi-Fi, 1: always, 2: off
        switch (PreferenceHelper.getSharedPreference(Constants.PROPERTY_AUTO_PLAY, Constants.AUTO_PLAY_DEFAULT)) {
            case Constants.AUTO_PLAY_WIFI:
                ConnectivityManager connManager = (ConnectivityManager) UIHelper.CONTEXT
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                sAutoPlay = wifi != null && wifi.isConnectedOrConnecting();
                break;
            case Constants.AUTO_PLAY_ALWAYS:
                sAutoPlay = true;
                break;
            case Constants.AUTO_PLAY_OFF:
                sAutoPlay = false;
                break;
        }

        // Posts only on a change, so repeated calls with the same outcome send no event.
        if (origAutoPlay != sAutoPlay) {
            EventBus.getDefault().post(new UpdateAutoPlayEvent());
        }
    }

    public static boolean shouldAutoPlay() {
        return sAutoPlay;
    }
}
