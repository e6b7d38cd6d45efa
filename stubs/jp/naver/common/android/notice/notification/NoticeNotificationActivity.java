// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.NoticeNotificationActivity), the maker's own SDK:
// the screen a notice pops up in. No notice is shown here, so it closes.
package jp.naver.common.android.notice.notification;

import android.app.Activity;
import android.os.Bundle;

public class NoticeNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
