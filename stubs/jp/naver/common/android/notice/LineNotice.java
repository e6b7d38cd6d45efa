// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNotice), the maker's own SDK. There is no notice server
// here, so there are never notices to show: showNotices reports success with no notices and then that the
// showing is finished; the app's latest version is its own; no board has new posts. Callbacks run on the main
// looper.
package jp.naver.common.android.notice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jp.naver.common.android.notice.appinfo.dto.AppInfoData;
import jp.naver.common.android.notice.board.model.BoardNewCount;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.model.NoticeOption;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

public final class LineNotice {

    private static final String TAG = "LineNotice";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Context sContext;
    private static AbstractLineNoticeListener sListener;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Polling asks the notice server for new notices; with none here, there is nothing to poll.
     */
    public static void startNoticePolling(int intervalMinutes) {
        Log.d(TAG, "notice polling every " + intervalMinutes + " min: no notice server");
    }

    public static void setNoticeListener(AbstractLineNoticeListener listener) {
        sListener = listener;
    }

    public static void showNotices(boolean forced, LineNoticeCallback<UnifiedNotices> callback) {
        showNotices(forced, new NoticeOption(), callback);
    }

    public static void showNotices(boolean forced, NoticeOption option, final LineNoticeCallback<UnifiedNotices> callback) {
        final AbstractLineNoticeListener listener = sListener;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(true, new NoticeCallbackResult<UnifiedNotices>(new UnifiedNotices()));
                }
                if (listener != null) {
                    listener.onFinishShowNotifications();
                }
            }
        });
    }

    public static void getAppInfo(final LineNoticeCallback<AppInfoData> callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppInfoData data = new AppInfoData();
                    data.version = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
                    callback.onResult(true, new NoticeCallbackResult<AppInfoData>(data));
                } catch (PackageManager.NameNotFoundException e) {
                    callback.onResult(false, new NoticeCallbackResult<AppInfoData>(null));
                }
            }
        });
    }

    public static void getBoardNewCount(String category, final LineNoticeCallback<BoardNewCount> callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(true, new NoticeCallbackResult<BoardNewCount>(new BoardNewCount(0)));
            }
        });
    }

    private LineNotice() {
    }
}
