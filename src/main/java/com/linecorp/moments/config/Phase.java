/*
 * Lists the build phases the app can run under, each binding a fixed set of endpoints. These are
 * the public and API gateway, the web site, the upload and download hosts, the lan domain used for
 * notice, help and terms pages, an analytics tracking id and a Growthy environment name.
 * MomentsConfig and the Growthy setup read the selected phase's values through the getters. REAL
 * alone uses the "real" Growthy environment and the "-1" tracking id; every other phase uses
 * "sandbox" and "-2".
 */
package com.linecorp.moments.config;

public enum Phase {
    /**
     * LOCAL, ALPHA and ADMIN_ALPHA hold identical values, so switching among them changes nothing
     * the getters return. They also use the beta upload, download and lan hosts.
     */
    LOCAL("https://gateway.example/moments-alpha", "https://gateway.example/moments-alpha/api",
            "https://web.alpha.example",
            "https://upload-beta.example/r/moments/", "http://cdn-beta.example/", ".beta.example/app_moments",
            "UA-00000000-2", "sandbox"),
    ALPHA("https://gateway.example/moments-alpha", "https://gateway.example/moments-alpha/api",
            "https://web.alpha.example",
            "https://upload-beta.example/r/moments/", "http://cdn-beta.example/", ".beta.example/app_moments",
            "UA-00000000-2", "sandbox"),
    BETA("https://gateway.example/moments-beta", "https://gateway.example/moments-beta/api",
            "https://web.beta.example",
            "https://upload-beta.example/r/moments/", "http://cdn-beta.example/", ".beta.example/app_moments",
            "UA-00000000-2", "sandbox"),
    /**
     * RC has its own gateway and web hosts but uses the production upload, download and lan hosts.
     */
    RC("https://gateway.example/moments-rc", "https://gateway.example/moments-rc/api",
            "https://web.rc.example",
            "https://upload.example/r/moments/", "http://cdn.example/", ".example/app_moments",
            "UA-00000000-2", "sandbox"),
    REAL("https://gateway.example/moments", "https://gateway.example/moments/api",
            "https://web.example",
            "https://upload.example/r/moments/", "http://cdn.example/", ".example/app_moments",
            "UA-00000000-1", "real"),
    ADMIN_ALPHA("https://gateway.example/moments-alpha", "https://gateway.example/moments-alpha/api",
            "https://web.alpha.example",
            "https://upload-beta.example/r/moments/", "http://cdn-beta.example/", ".beta.example/app_moments",
            "UA-00000000-2", "sandbox"),
    /**
     * ADMIN_RC pairs the REAL public and web domains with the RC API domain, so its public and API
     * hosts belong to different phases.
     */
    ADMIN_RC("https://gateway.example/moments", "https://gateway.example/moments-rc/api",
            "https://web.example",
            "https://upload.example/r/moments/", "http://cdn.example/", ".example/app_moments",
            "UA-00000000-2", "sandbox");

    /**
     * These constants repeat literals written out in the enum entries above rather than being
     * referenced by them, so editing one does not change any phase.
     */
    public static final String ALPHA_PUBLIC_API_DOMAIN = "https://gateway.example/moments-alpha";
    public static final String ALPHA_API_DOMAIN = "https://gateway.example/moments-alpha/api";
    public static final String ALPHA_WEB_DOMAIN = "https://web.alpha.example";

    public static final String BETA_PUBLIC_API_DOMAIN = "https://gateway.example/moments-beta";
    public static final String BETA_API_DOMAIN = "https://gateway.example/moments-beta/api";
    public static final String BETA_WEB_DOMAIN = "https://web.beta.example";
    public static final String BETA_OBS_UPLOAD_DOMAIN = "https://upload-beta.example/r/moments/";
    public static final String BETA_OBS_DOWNLOAD_DOMAIN = "http://cdn-beta.example/";
    public static final String BETA_LAN_DOMAIN = ".beta.example/app_moments";
    public static final String BETA_GA_TRACKING_ID = "UA-00000000-2";

    public static final String RC_PUBLIC_API_DOMAIN = "https://gateway.example/moments-rc";
    public static final String RC_API_DOMAIN = "https://gateway.example/moments-rc/api";
    public static final String RC_WEB_DOMAIN = "https://web.rc.example";

    public static final String REAL_PUBLIC_API_DOMAIN = "https://gateway.example/moments";
    public static final String REAL_API_DOMAIN = "https://gateway.example/moments/api";
    public static final String REAL_WEB_DOMAIN = "https://web.example";
    public static final String REAL_OBS_UPLOAD_DOMAIN = "https://upload.example/r/moments/";
    public static final String REAL_OBS_DOWNLOAD_DOMAIN = "http://cdn.example/";
    public static final String REAL_LAN_DOMAIN = ".example/app_moments";
    public static final String REAL_GA_TRACKING_ID = "UA-00000000-1";

    /**
     * These are Growthy environment names; the phases pass their own literals instead.
     */
    public static final String QA_GROWTHY_ENV = "alpha";
    public static final String REAL_GROWTHY_ENV = "real";
    public static final String DEV_GROWTHY_ENV = "sandbox";

    /**
     * Each field is set once per constant and never changed, so a phase's values are fixed for the
     * whole process.
     */
    private final String fWebDomain;
    private final String fPublicDomain;
    private final String fApiDomain;
    private final String fObsUploadDomain;
    private final String fObsDownloadDomain;
    private final String fLanDomain;
    private final String fGaTrackingId;
    private final String fGrowthyEnv;

    Phase(String publicDomain, String apiDomain, String webDomain,
          String obsUploadDomain,
          String obsDownloadDomain, String lanDomain, String gaTrackingId, String growthyEnv) {
        fPublicDomain = publicDomain;
        fApiDomain = apiDomain;
        fObsUploadDomain = obsUploadDomain;
        fObsDownloadDomain = obsDownloadDomain;
        fLanDomain = lanDomain;
        fGaTrackingId = gaTrackingId;
        fWebDomain = webDomain;
        fGrowthyEnv = growthyEnv;
    }

    public String getWebDomain() {
        return fWebDomain;
    }

    public String getPublicDomain() {
        return fPublicDomain;
    }

    public String getApiDomain() {
        return fApiDomain;
    }

    public String getObsUploadDomain() {
        return fObsUploadDomain;
    }

    public String getObsDownloadDomain() {
        return fObsDownloadDomain;
    }

    public String getLanDomain() {
        return fLanDomain;
    }

    public String getGaTrackingId() {
        return fGaTrackingId;
    }

    public String getGrowthyEnv() {
        return fGrowthyEnv;
    }
}
