// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.model.NoticeCallbackResult), the maker's own SDK.
package jp.naver.common.android.notice.model;

public class NoticeCallbackResult<T> {

    private final T fData;

    public NoticeCallbackResult(T data) {
        fData = data;
    }

    public T getData() {
        return fData;
    }
}
