package com.linecorp.moments;

import android.Manifest;
import android.app.Application;

import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.trackingservice.android.TrackingServiceConfig;

import org.robolectric.Shadows;

import jp.naver.common.android.notice.LineNoticeConfig;

import server.MomentsServer;

/**
 * The host's part of a run: starts the server replacement (stubs/server) once per JVM on a loopback port and
 * points the app's settings at it, before the app uses them. The hosts and addresses the code names are never called.
 */
public final class Host {

    public static synchronized MomentsServer start() {
        MomentsServer server = MomentsServer.shared();
        String url = server.url();
        MomentsConfig.PUBLIC_API_DOMAIN = url;
        MomentsConfig.API_DOMAIN = url + "/api";
        MomentsConfig.WEB_DOMAIN = url + "/web";
        MomentsConfig.OBS_VIDEO_UPLOAD_URL = url + "/obs/f/";
        MomentsConfig.OBS_PROFILE_UPLOAD_URL = url + "/obs/p/";
        MomentsConfig.OBS_THUMBNAIL_UPLOAD_URL = url + "/obs/a/";
        MomentsConfig.OBS_DOWNLOAD_URL = url + "/cdn/";
        MomentsConfig.LAN_NOTICE_URL = url + "/lan/notice";
        MomentsConfig.LAN_HELP_URL = url + "/lan/help";
        MomentsConfig.LAN_TERM_URL = url + "/lan/terms";
        MomentsConfig.LAN_LEGAL_URL = url + "/lan/legal";
        MomentsConfig.LAN_PRIVACY_URL = url + "/lan/privacy";
        MomentsConfig.WEB_ENDY_URL = url + "/web/momentViewer";
        MomentsConfig.SHARE_URL = url + "/web/storyViewer?storyId=";
        TrackingServiceConfig.serverAddress = url + "/tracking";
        LineNoticeConfig.serverAddress = url + "/lan/api";
        return server;
    }

    /** What a device grants at install: the manifest's normal permissions (runtime ones stay for the app to ask). */
    public static void grantInstallPermissions(Application app) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
    }

    private Host() {
    }
}
