/*
 * Holds the phase and fixed server addresses used to build request URLs. urlHost() chooses the
 * host from the current phase unless serverAddress is set, and urlPathForEvent() and
 * urlPathForError() supply the paths appended for event and error requests. phase and
 * serverAddress are volatile statics, so a write on one thread is seen by the next read on
 * another.
 */
package com.linecorp.trackingservice.android;

public class TrackingServiceConfig {
    private static final String PATH_EVENT = "/event";
    private static final String PATH_ERROR = "/error";
    private static final String TS_LOCAL_SERVER_ADDRESS = "http://127.0.0.1:20080";
    private static final String TS_ALPHA_SERVER_ADDRESS = "http://alpha.tracker.example";
    private static final String TS_BETA_SERVER_ADDRESS = "https://beta.tracker.example";
    private static final String TS_RC_SERVER_ADDRESS = "https://rc.tracker.example";
    private static final String TS_RELEASE_SERVER_ADDRESS = "https://tracker.example";

    /**
     * Starts as RELEASE, so until setPhase runs isNotReleasePhase() is false and urlHost() picks
     * the release address.
     */
    public static volatile TrackingServicePhase phase = TrackingServicePhase.RELEASE;   // default is release.

    /** The host's setting: when set, urlHost() returns it whatever the phase. */
    public static volatile String serverAddress;

    public static void setPhase(TrackingServicePhase phase) {
        TrackingServiceConfig.phase = phase;
    }

    public static String getPhaseString() {
        return phase.getName();
    }

    /**
     * Returns a boxed Boolean; true for LOCAL, ALPHA, BETA and RC, false only for RELEASE.
     */
    public static Boolean isNotReleasePhase() {
        return phase != TrackingServicePhase.RELEASE;
    }

    public static String urlPathForEvent() {
        return PATH_EVENT;
    }

    public static String urlPathForError() {
        return PATH_ERROR;
    }

    public static String urlHost() {
        if (serverAddress != null) {
            return serverAddress;
        }
        String urlHost;
        // Each named phase maps to its own address, e.g. BETA yields the beta host.
        switch (phase) {
            case LOCAL:
                urlHost = TS_LOCAL_SERVER_ADDRESS;
                break;
            case ALPHA:
                urlHost = TS_ALPHA_SERVER_ADDRESS;
                break;
            case BETA:
                urlHost = TS_BETA_SERVER_ADDRESS;
                break;
            case RC:
                urlHost = TS_RC_SERVER_ADDRESS;
                break;
            // RELEASE and any unlisted constant both fall through to the release address.
            case RELEASE:
            default:
                urlHost = TS_RELEASE_SERVER_ADDRESS;
                break;
        }
        return urlHost;
    }

    private TrackingServiceConfig() {
    }
}
