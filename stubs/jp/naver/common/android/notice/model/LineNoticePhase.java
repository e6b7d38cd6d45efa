// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.model.LineNoticePhase), the maker's own SDK.
package jp.naver.common.android.notice.model;

public enum LineNoticePhase {
    REAL, BETA
}
