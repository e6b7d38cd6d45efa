// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.AbstractLineNoticeListener), the maker's own SDK.
package jp.naver.common.android.notice;

import jp.naver.common.android.notice.notification.model.NotificationData;

public abstract class AbstractLineNoticeListener {

    public abstract void onShowBanner(NotificationData notificationData);

    /**
     * Called when the notices that showNotices had to show are done.
     */
    public abstract void onFinishShowNotifications();

    public abstract void onReceiveAppLink(String url);
}
