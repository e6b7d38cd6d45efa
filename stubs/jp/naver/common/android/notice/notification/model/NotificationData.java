// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.model.NotificationData), the maker's own SDK: one
// notice. None are made here, as there is no notice server.
package jp.naver.common.android.notice.notification.model;

public class NotificationData {
}
