/*
 * Sets up the notice library and queries it for the latest app version and the count of new
 * notices. initLan must run first: it configures the app id, the phase chosen by build, the
 * domain, language and country, the board and notification screens, and starts polling. Both
 * request methods store their results in shared preferences under Constants keys, and
 * requestNewNotice also passes the count to its listener.
 */
package com.linecorp.moments.util;

import android.content.Context;
import android.content.res.Configuration;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.BuildConfig;
import com.linecorp.moments.config.Phase;

import java.util.HashMap;
import java.util.Locale;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.appinfo.dto.AppInfoData;
import jp.naver.common.android.notice.board.NoticeBoardActivity;
import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.board.model.BoardNewCount;
import jp.naver.common.android.notice.commons.StringUtils;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.notification.NoticeNotificationActivity;
import jp.naver.common.android.notice.res.NoticeLanguage;
import jp.naver.common.android.notice.util.LanguageUtil;

public class LanHelper {

    private static String LAN_APP_ID = "YOUR_LAN_APP_ID";

    public static void initLan(Context context) {
        LineNoticeConfig.setDebug(false);
        LineNotice.init(context);
        LineNotice.startNoticePolling(10);
        Locale locale = Locale.getDefault();

        LineNoticeConfig.setAppId(LAN_APP_ID);

        // REAL and RC builds use the notice service's REAL phase; every other build phase uses
        // BETA.
        if (Phase.REAL.equals(BuildConfig.PHASE) || Phase.RC.equals(BuildConfig.PHASE)) {
            LineNoticeConfig.setPhase(LineNoticePhase.REAL);
        } else {
            LineNoticeConfig.setPhase(LineNoticePhase.BETA);
        }

        LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
        LineNoticeConfig.setLanguage(PreferenceHelper.getLanguageCode());

        // A stored country code wins; when it is blank, the code comes from the default locale
        // instead.
        String country = PreferenceHelper.getCountryCode();
        if (!StringUtils.isNotBlank(country))
            country = LanguageUtil.getCountryCode(locale);

        LineNoticeConfig.setCountry(country);
        LineNoticeConfig.setStartup(true);

        LineNoticeConfig.setDefaultLanguage("en");
        LineNoticeConfig.setMarketCode("googleplay");

        LineNoticeConfig.setIsNewly(false);
        LineNoticeConfig.setExtras(new HashMap<>());

        LineNoticeConfig.setNotificationOrientation(Configuration.ORIENTATION_PORTRAIT);

        // The notice board lists the notice category, ten entries per list, under a localized
        // header title.
        BoardInfo boardInfo = new BoardInfo();

        boardInfo.category = "notice";
        boardInfo.headerTitle = NoticeLanguage.getString("board_title_notice");
        boardInfo.listSize = 10;

        LineNoticeConfig.setBoardActivity(NoticeBoardActivity.class);
        LineNoticeConfig.setBoardInfo(boardInfo);

        LineNoticeConfig.setNotificationActivity(NoticeNotificationActivity.class);
    }

    public static void requestLatestVersion() {
        LineNotice.getAppInfo(new LineNoticeCallback<AppInfoData>() {
            @Override
            public void onResult(boolean succeed, NoticeCallbackResult<AppInfoData> result) {
                // A failed request is ignored, so any previously stored version stays in place.
                if (succeed) {
                    PreferenceHelper.setSharedPreference(Constants.PROPERTY_LATEST_APP_VERSION, result.getData().version);
                }
            }
        });
    }

    public static void requestNewNotice(final AsyncListener<Integer> listener) {
        LineNotice.getBoardNewCount("notice", new LineNoticeCallback<BoardNewCount>() {

            @Override
            public void onResult(boolean isSuccess, NoticeCallbackResult<BoardNewCount> resultData) {
                // On failure neither the preference nor the listener is touched, so the listener
                // is not called.
                if (isSuccess) {
                    BoardNewCount data = resultData.getData();
                    PreferenceHelper.setSharedPreference(Constants.PROPERTY_NEW_ARRIVAL_LAN_NOTICE_COUNT, data.getNewCount());
                    listener.onResult(data.getNewCount());
                }
            }
        });
    }
}
