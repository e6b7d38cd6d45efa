// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.model.LineNoticeDomain), the maker's own SDK.
package jp.naver.common.android.notice.model;

public enum LineNoticeDomain {
    LINE3RD
}
