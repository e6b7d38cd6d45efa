// Stand-in for the Growthy analytics SDK (com.linecorp.common.android.growthy.GrowthyManager), the maker's own SDK. It hands on to the
// app's own com.linecorp.trackingservice, which delivers the events to the tracking server.
package com.linecorp.common.android.growthy;

import android.content.Context;

import com.linecorp.common.android.growthy.util.Log;
import com.linecorp.trackingservice.android.TrackingService;
import com.linecorp.trackingservice.android.TrackingServicePhase;

public class GrowthyManager {

    private static final String TAG = "GrowthyManager";

    public enum LoginType {
        BEFORE_LOGIN, LINE_LOGIN
    }

    public static class GrowthyProperty {
        private final String fAppId;
        private final String fLogLevel;
        private final String fGomEnv;
        private final String fApName;
        private final boolean fOffline;

        public GrowthyProperty(String appId, String logLevel, String gomEnv, String apName, boolean offline) {
            fAppId = appId;
            fLogLevel = logLevel;
            fGomEnv = gomEnv;
            fApName = apName;
            fOffline = offline;
        }

        @Override
        public String toString() {
            return "GrowthyProperty{appId=" + fAppId + ", logLevel=" + fLogLevel + ", env=" + fGomEnv + ", apName="
                    + fApName + ", offline=" + fOffline + "}";
        }
    }

    private final Context fContext;
    private final String fUserId;
    private final LoginType fLoginType;
    private final GrowthyProperty fProperty;

    /**
     * A manager for this user; the app makes a new one whenever the login changes.
     */
    public static GrowthyManager getInstance(Context context, String userId, LoginType loginType,
                                             GrowthyProperty property) {
        return new GrowthyManager(context.getApplicationContext(), userId, loginType, property);
    }

    private GrowthyManager(Context context, String userId, LoginType loginType, GrowthyProperty property) {
        fContext = context;
        fUserId = userId;
        fLoginType = loginType;
        fProperty = property;
    }

    /**
     * Starts tracking (the first start sets the tracking service up for the app id and the env's phase), sets
     * the user's LINE mid or clears it, and reports the app as resumed.
     */
    public void start() {
        Log.d(TAG, "start " + fProperty + " userId=" + fUserId + " " + fLoginType);
        try {
            TrackingService.init(fContext, fProperty.fAppId, phase(fProperty.fGomEnv), null);
        } catch (RuntimeException e) {
            Log.i(TAG, "tracking service init failed: " + e.getMessage());
            return;
        }
        if (fLoginType == LoginType.LINE_LOGIN) {
            TrackingService.setMID(fUserId);
        } else {
            TrackingService.clearMID();
        }
        TrackingService.onAppResume();
    }

    public void stop() {
        Log.d(TAG, "stop");
        TrackingService.onAppPause();
    }

    /**
     * "real" is the release phase, "sandbox" the developers' beta; other names ("alpha", "rc") map by name.
     */
    private static TrackingServicePhase phase(String env) {
        if ("real".equals(env)) {
            return TrackingServicePhase.RELEASE;
        }
        if ("sandbox".equals(env)) {
            return TrackingServicePhase.BETA;
        }
        return TrackingServicePhase.safetyValueOf(env);
    }
}
