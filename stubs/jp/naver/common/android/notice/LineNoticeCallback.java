// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNoticeCallback), the maker's own SDK.
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.model.NoticeCallbackResult;

public interface LineNoticeCallback<T> {
    void onResult(boolean success, NoticeCallbackResult<T> result);
}
