// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.model.UnifiedNotices), the maker's own SDK: the
// notices a showNotices call found (the app reads nothing of them).
package jp.naver.common.android.notice.notification.model;

public class UnifiedNotices {
}
