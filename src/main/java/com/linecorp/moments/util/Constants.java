/*
 * Shared constant values: notification bit flags, key names for user and token values and for
 * stored preferences, and numeric codes for auto-play, video quality and request codes.
 */
package com.linecorp.moments.util;

public interface Constants {

    public static final String ANDROID = "Android";

    /**
     * Notification types are single-bit flags meant to be combined with bitwise OR. NOTI_ALL is
     * 1|2|4|8 = 15, and NOTI_NONE is 0, with no bit set.
     */
    public static final int NOTI_NONE   = 0;
    public static final int NOTI_LIKE   = 1;
    public static final int NOTI_COMMENT = 1 << 1;
    public static final int NOTI_LIKE_COMMENT = 1 << 2;
    public static final int NOTI_FOLLOW = 1 << 3;
    public static final int NOTI_ALL    = NOTI_LIKE | NOTI_COMMENT | NOTI_LIKE_COMMENT | NOTI_FOLLOW;

    public static final String PROFILE_PREFIX = "profile_";
    public static final String NOTIFICATION_PREFIX = "notification_";

    public static final String USER = "X-Mom-User";
    public static final String ACCESS_TOKEN = "X-Mom-AccessToken";
    public static final String ACCESS_TOKEN_TEMP = "X-Mom-T-Token";
    public static final String ACCOUNT_ACCESS_TOKEN = "X-AC-AccessToken";
    public static final String ACCOUNT_ID = "X-AC-ID";
    public static final String ADMIN_TOKEN = "ADMIN-TOKEN";

    public static final String WEBVIEW_TITLE = "webview_title";
    public static final String WEBVIEW_URL = "webview_url";
    /**
     * These are preference key names. FeatureHelper reads PROPERTY_VIDEO_QUALITY, and LanHelper
     * writes PROPERTY_NEW_ARRIVAL_LAN_NOTICE_COUNT and PROPERTY_LATEST_APP_VERSION.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String PROPERTY_AUTO_PLAY = "autoPlay";
    public static final String PROPERTY_VIDEO_QUALITY = "videoQuality";
    public static final String PROPERTY_UPLOAD_TO_TIMELIE = "upload.to.timeline";
    public static final String PROPERTY_AUTO_FOLLOWING = "autoFollowing";
    public static final String PROPERTY_PREVIOUS_NOTI = "previousNoti";
    public static final String PROPERTY_NEW_ARRIVAL_LAN_NOTICE_COUNT = "newArrivalLanNoticeCount";
    public static final String PROPERTY_LATEST_APP_VERSION = "latestAppVersion";

    public static final String NAME_PROFILE_IMAGE_TEMP_FILE_URI = "profileImageTempFileUri";

    /**
     * Auto-play setting codes; the default is AUTO_PLAY_ALWAYS, value 1.
     */
    public static final int AUTO_PLAY_WIFI = 0;
    public static final int AUTO_PLAY_ALWAYS = 1;
    public static final int AUTO_PLAY_OFF = 2;
    public static final int AUTO_PLAY_DEFAULT = AUTO_PLAY_ALWAYS;

    /**
     * FeatureHelper.getVideoUri compares against these codes. HIGH (0, the default) gives the
     * plain download URL, and any other stored value adds the mp4 suffix.
     */
    public static final int VIDEO_QUALITY_HIGH = 0;
    public static final int VIDEO_QUALITY_LOW = 1;
    public static final int VIDEO_QUALITY_DEFAULT = VIDEO_QUALITY_HIGH;

    public static final int REQUEST_CODE_LOCATION_CONSENT = 1;
    public static final int REQUEST_CODE_SCAN_ALWAYS = 2;

    public static final String FOR_REGISTER = "for_register";

    public static final String UPLOAD_OBS = "uploadObs";

}
