// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.model.NotificationData), the maker's own SDK: one
// notice, handed to banner listeners; the stand-in shows no banners, so none is made.
package jp.naver.common.android.notice.notification.model;

public class NotificationData {
}
