// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNoticeConfig), the maker's own SDK: takes the settings, which nothing reads (no notice server here).
package jp.naver.common.android.notice;

import java.util.HashMap;

import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;

public final class LineNoticeConfig {

    public static void setDebug(boolean debug) {
    }

    public static void setAppId(String appId) {
    }

    public static void setPhase(LineNoticePhase phase) {
    }

    public static void setDomain(LineNoticeDomain domain) {
    }

    public static void setLanguage(String language) {
    }

    public static void setCountry(String country) {
    }

    public static void setStartup(boolean startup) {
    }

    public static void setDefaultLanguage(String defaultLanguage) {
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
    }

    private LineNoticeConfig() {
    }
}
