/*
 * Static lookups of device, app, locale and carrier values. Ids come from system settings or
 * preferences, app details from PackageManager, and carrier codes from TelephonyManager; nothing
 * is cached in fields.
 */
package com.linecorp.trackingservice.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Device, app and carrier values sent with every event and error report.
 */
public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();
    private static final String PLATFORM_NAME = "Android";
    private static final String MODULE_VERSION = "1.0.0";
    private static final String PREF_NAME = "trackingservice";
    private static final String PREF_KEY_DEVICE_ID = "deviceId";

    /**
     * ANDROID_ID, or, where the device has none, a random id kept in preferences for the install.
     */
    public static String getDeviceId(Context context) {
        // Some devices return null or an empty ANDROID_ID, which sends the code to the stored
        // fallback.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        deviceId = pref.getString(PREF_KEY_DEVICE_ID, null);
        // The first call with no ANDROID_ID creates the UUID; later calls read it back, so it
        // lasts until app data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes in the background, so the value is readable from this preference object
            // at once.
            pref.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The same for one app on one device: a name-based UUID of the package and the device id.
     */
    public static String getClientId(Context context, String deviceId) {
        // nameUUIDFromBytes gives an MD5-based UUID, and getBytes uses the platform charset; for
        // example, package and device id joined as package:deviceId always map to the same UUID.
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + deviceId).getBytes()).toString();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Falls back to the package name when there is no label.
        CharSequence label = info != null ? context.getPackageManager().getApplicationLabel(info) : null;
        return label != null ? label.toString() : context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be null if the manifest sets none.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "failed to get app version.", e);
            return null;
        }
    }

    public static String getPlatformName() {
        return PLATFORM_NAME;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModuleVersion() {
        return MODULE_VERSION;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * The first three digits of the network operator; empty without a SIM network.
     */
    public static String getMCC(Context context) {
        String operator = getNetworkOperator(context);
        // For an operator string such as 44010, MCC is 440 and MNC is 10; a string of three
        // characters or fewer gives an empty MNC.
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * The network operator after its MCC; empty without a SIM network.
     */
    public static String getMNC(Context context) {
        String operator = getNetworkOperator(context);
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * No active network counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo == null) ? false : networkInfo.isAvailable();
    }

    private static String getNetworkOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService returns null where there is no telephony service, so the result becomes
        // an empty string.
        String operator = tm != null ? tm.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }

    private DeviceUtils() {
    }
}
