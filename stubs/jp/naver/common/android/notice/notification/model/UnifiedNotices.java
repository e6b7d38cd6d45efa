// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.model.UnifiedNotices), the maker's own SDK: the
// notices a showNotices call found. With no notice server there are none.
package jp.naver.common.android.notice.notification.model;

public class UnifiedNotices {
}
