// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.appinfo.dto.AppInfoData), the maker's own SDK.
package jp.naver.common.android.notice.appinfo.dto;

public class AppInfoData {
    /** The latest version of the app. */
    public String version;
}
