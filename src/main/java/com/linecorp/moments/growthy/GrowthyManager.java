/*
 * Keeps one Growthy library manager per process, built lazily on first use. Building it reads
 * growthy.properties from assets and takes the environment from the build phase. It identifies the
 * user by Android id, or by the LINE access token's mid when the account is logged in and a token
 * exists. start and stop delegate to that manager, and stop also drops it so the next use rebuilds
 * it with the current login state, which restart relies on.
 */
package com.linecorp.moments.growthy;

import android.content.Context;
import android.content.res.AssetManager;

import com.linecorp.common.android.growthy.GrowthyManager.GrowthyProperty;
import com.linecorp.common.android.growthy.GrowthyManager.LoginType;
import com.linecorp.common.android.growthy.util.Log;
import com.linecorp.moments.BuildConfig;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;

import java.io.InputStream;
import java.util.Properties;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.model.AccessToken;

public class GrowthyManager {

    private static final String TAG = GrowthyManager.class.getName();

    private static final Object sInstanceLock = new Object();
    private static com.linecorp.common.android.growthy.GrowthyManager sInstance;

    static {
        sInstance = null;
    }


    /**
     * Creation happens under sInstanceLock so concurrent first calls build only one manager. A
     * missing properties file or appId surfaces here as an IllegalStateException.
     */
    public static final com.linecorp.common.android.growthy.GrowthyManager getInstance(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                newInstance(context);
            }
        }
        return sInstance;
    }

    private static void newInstance(Context context) {

        // These are the defaults used before login or when the token lookup fails.
        String userId = PreferenceHelper.getAndroidId();
        LoginType loginType = LoginType.BEFORE_LOGIN;

        GrowthyProperty property = GrowthyManager
                .loadProperties(context.getAssets());

        // A RuntimeException from the LINE SDK is logged and leaves the defaults in place.
        if (AccountHelper.isValidLoginUser()) {
            try {
                LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
                AccessToken accessToken =
                        sdkContext.getAuthManager().getAccessToken();

                if (accessToken != null) {
                    userId = accessToken.mid;
                    loginType = LoginType.LINE_LOGIN;
                }
            } catch (RuntimeException e) {
                Log.i(TAG, e.getMessage());
            }
        }

        Log.i(TAG, "userId : " + userId + ", loginType : " + loginType);

        sInstance = com.linecorp.common.android.growthy.GrowthyManager
                .getInstance(context, userId, loginType, property);
    }

    public static void start(Context context) {
        com.linecorp.common.android.growthy.GrowthyManager growthyManager =
                getInstance(context);
        if (growthyManager != null) {
            growthyManager.start();
        }
    }

    /**
     * With no current instance, getInstance builds one first, so stop then creates a manager just
     * to stop it.
     */
    public static void stop(Context context) {
        com.linecorp.common.android.growthy.GrowthyManager growthyManager =
                GrowthyManager.getInstance(context);
        if (growthyManager != null) {
            growthyManager.stop();
            // Clearing the cache makes the next getInstance rebuild with the current user id and
            // login type.
            sInstance = null;
        }
    }

    public static void restart(Context context) {
        stop(context);
        start(context);
    }

    private static GrowthyProperty loadProperties(AssetManager assetManager) {
        Log.d(TAG, "is called.");

        Properties properties;
        // Try-with-resources closes the stream, and any failure to open or load it becomes an
        // IllegalStateException.
        try (InputStream inputStream = assetManager.open("growthy.properties")) {
            properties = new Properties();
            properties.load(inputStream);
        } catch (Exception e) {
            throw new IllegalStateException("Not Found growthy.properties");
        }

        // Only appId is required; the other keys may come back null and are passed on as they are.
        String appID = getProperty(properties, "appId", true);
        String logLevel = getProperty(properties, "log.level", false);

        // environment comes from the build phase, not from the properties file
        String gomEnv = BuildConfig.PHASE.getGrowthyEnv();

        String apName = getProperty(properties, "market.code", false);
        boolean enableOffline = false;

        // parseBoolean gives true only for "true" in any letter case, so a missing key yields
        // false.
        try {
            enableOffline = Boolean
                    .parseBoolean(getProperty(properties, "offlineMode", false));
        } catch (Exception e) {
            Log.d(TAG, "cannot parse offline mode");
        }

        GrowthyProperty growthyProperty = new GrowthyProperty(appID, logLevel,
                gomEnv, apName, enableOffline);

        Log.d(TAG, "is finished.");
        return growthyProperty;
    }

    /**
     * Returns the raw value or null, and throws IllegalStateException only when a necessary key is
     * absent.
     */
    private static String getProperty(Properties properties, String key,
                                      boolean necessary) {
        String value = properties.getProperty(key);
        if (necessary && value == null) {
            throw new IllegalStateException("Not Found \"" + key
                    + "\" in growthy.properties");
        }
        return value;
    }
}
