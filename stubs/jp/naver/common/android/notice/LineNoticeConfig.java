// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNoticeConfig), the maker's own SDK: keeps the settings
// that the notice stand-in reads (and, as the SDK has its server built in, the notice server's address, which the host sets).
package jp.naver.common.android.notice;

import java.util.HashMap;

import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;

public final class LineNoticeConfig {

    /** The notice server (the server replacement's /lan/api); the host points it at this machine. */
    public static String serverAddress;

    private static String sLanguage;
    private static String sCountry;
    private static String sDefaultLanguage;
    private static Class<?> sNotificationActivity;

    public static void setDebug(boolean debug) {
    }

    public static void setAppId(String appId) {
    }

    public static void setPhase(LineNoticePhase phase) {
    }

    public static void setDomain(LineNoticeDomain domain) {
    }

    public static void setLanguage(String language) {
        sLanguage = language;
    }

    public static void setCountry(String country) {
        sCountry = country;
    }

    public static void setStartup(boolean startup) {
    }

    public static void setDefaultLanguage(String defaultLanguage) {
        sDefaultLanguage = defaultLanguage;
    }

    public static void setMarketCode(String marketCode) {
    }

    public static void setIsNewly(boolean isNewly) {
    }

    public static void setExtras(HashMap<String, String> extras) {
    }

    public static void setNotificationOrientation(int orientation) {
    }

    public static void setBoardActivity(Class<?> boardActivity) {
    }

    public static void setBoardInfo(BoardInfo boardInfo) {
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
