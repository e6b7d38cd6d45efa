// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.model.NoticeOption), the maker's own SDK: which notice types
// showNotices shows.
package jp.naver.common.android.notice.model;

import java.util.EnumSet;

import jp.naver.common.android.notice.notification.model.NotificationType;

public class NoticeOption {

    private final EnumSet<NotificationType> fShowingTypes = EnumSet.noneOf(NotificationType.class);

    public NoticeOption() {
    }

    public void addShowingType(NotificationType type) {
        fShowingTypes.add(type);
    }

    public EnumSet<NotificationType> getShowingTypes() {
        return fShowingTypes;
    }
}
