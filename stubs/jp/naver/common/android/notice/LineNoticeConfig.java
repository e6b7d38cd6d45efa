// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNoticeConfig), the maker's own SDK: keeps the settings
// (and, as the SDK has its server built in, the notice server's address, which the host sets).
package jp.naver.common.android.notice;

import java.util.HashMap;

import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;

public final class LineNoticeConfig {

    /** The notice server (the server replacement's /lan/api); the host points it at this machine. */
    public static String serverAddress;

    private static boolean sDebug;
    private static String sAppId;
    private static LineNoticePhase sPhase = LineNoticePhase.REAL;
    private static LineNoticeDomain sDomain = LineNoticeDomain.LINE3RD;
    private static String sLanguage;
    private static String sCountry;
    private static boolean sStartup;
    private static String sDefaultLanguage;
    private static String sMarketCode;
    private static boolean sIsNewly;
    private static HashMap<String, String> sExtras = new HashMap<String, String>();
    private static int sNotificationOrientation;
    private static Class<?> sBoardActivity;
    private static BoardInfo sBoardInfo;
    private static Class<?> sNotificationActivity;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static void setPhase(LineNoticePhase phase) {
        sPhase = phase;
    }

    public static void setDomain(LineNoticeDomain domain) {
        sDomain = domain;
    }

    public static void setLanguage(String language) {
        sLanguage = language;
    }

    public static void setCountry(String country) {
        sCountry = country;
    }

    public static void setStartup(boolean startup) {
        sStartup = startup;
    }

    public static void setDefaultLanguage(String defaultLanguage) {
        sDefaultLanguage = defaultLanguage;
    }

    public static void setMarketCode(String marketCode) {
        sMarketCode = marketCode;
    }

    public static void setIsNewly(boolean isNewly) {
        sIsNewly = isNewly;
    }

    public static void setExtras(HashMap<String, String> extras) {
        sExtras = extras;
    }

    public static void setNotificationOrientation(int orientation) {
        sNotificationOrientation = orientation;
    }

    public static void setBoardActivity(Class<?> boardActivity) {
        sBoardActivity = boardActivity;
    }

    public static void setBoardInfo(BoardInfo boardInfo) {
        sBoardInfo = boardInfo;
    }

    public static void setNotificationActivity(Class<?> notificationActivity) {
        sNotificationActivity = notificationActivity;
    }

    static String getLanguage() {
        return sLanguage;
    }

    static String getCountry() {
        return sCountry;
    }

    static String getDefaultLanguage() {
        return sDefaultLanguage;
    }

    static Class<?> getNotificationActivity() {
        return sNotificationActivity;
    }

    private LineNoticeConfig() {
    }
}
