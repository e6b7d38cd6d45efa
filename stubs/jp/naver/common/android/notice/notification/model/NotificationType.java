// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.model.NotificationType), the maker's own SDK.
package jp.naver.common.android.notice.notification.model;

public enum NotificationType {
    maintenance, forceupdate, page
}
