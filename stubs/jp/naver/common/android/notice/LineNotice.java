// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.LineNotice), the maker's own SDK. It asks the notice
// server (LineNoticeConfig.serverAddress; the server replacement's /lan/api) over HTTP: showNotices shows the notices of
// the types asked for, for the configured country and language, in the configured notification activity; getAppInfo
// answers the app's latest version, getBoardNewCount a board's count of new posts. Callbacks run on the main looper.
package jp.naver.common.android.notice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.naver.common.android.notice.appinfo.dto.AppInfoData;
import jp.naver.common.android.notice.board.model.BoardNewCount;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.model.NoticeOption;
import jp.naver.common.android.notice.notification.NoticeNotificationActivity;
import jp.naver.common.android.notice.notification.model.NotificationType;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

public final class LineNotice {

    private static final String TAG = "LineNotice";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "line-notice");
        t.setDaemon(true);
        return t;
    });
    /** The notices shown in this process: each shows once. */
    private static final Set<Long> SHOWN = new HashSet<>();

    private static Context sContext;
    private static AbstractLineNoticeListener sListener;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Polling would ask for new notices in the background; here they are asked for when showNotices is called.
     */
    public static void startNoticePolling(int intervalMinutes) {
        Log.d(TAG, "notice polling every " + intervalMinutes + " min: notices are asked for by showNotices");
    }

    public static void setNoticeListener(AbstractLineNoticeListener listener) {
        sListener = listener;
    }

    /** Every type of notice. */
    public static void showNotices(boolean forced, LineNoticeCallback<UnifiedNotices> callback) {
        NoticeOption option = new NoticeOption();
        for (NotificationType type : NotificationType.values()) {
            option.addShowingType(type);
        }
        showNotices(forced, option, callback);
    }

    /**
     * Asks the server for the notices of the option's types and shows those not shown yet in this process, one
     * after another in the notification activity. The callback's flag is true when a forced one is among them: the
     * listener's onFinishShowNotifications then follows once the person has closed them. No notices, or no answer
     * from the server, gives false.
     */
    public static void showNotices(boolean forced, NoticeOption option, final LineNoticeCallback<UnifiedNotices> callback) {
        StringBuilder types = new StringBuilder();
        for (NotificationType type : option.getShowingTypes()) {
            types.append(types.length() > 0 ? "," : "").append(type.name());
        }
        final String query = "/notices?types=" + Uri.encode(types.toString()) + "&country="
                + Uri.encode(LineNoticeConfig.getCountry()) + "&language=" + Uri.encode(LineNoticeConfig.getLanguage())
                + "&defaultLanguage=" + Uri.encode(LineNoticeConfig.getDefaultLanguage());
        NETWORK.execute(() -> {
            JSONArray found = new JSONArray();
            try {
                found = get(query).getJSONArray("notices");
            } catch (IOException | JSONException e) {
                Log.w(TAG, "no notices: " + e);
            }
            final JSONArray notices = found;
            HANDLER.post(() -> show(notices, callback));
        });
    }

    private static void show(JSONArray notices, LineNoticeCallback<UnifiedNotices> callback) {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> bodies = new ArrayList<>();
        boolean forced = false;
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            if (SHOWN.add(notice.optLong("id"))) {
                titles.add(notice.optString("title"));
                bodies.add(notice.optString("body"));
                forced |= notice.optBoolean("forced");
            }
        }
        if (callback != null) {
            callback.onResult(forced, new NoticeCallbackResult<UnifiedNotices>(new UnifiedNotices()));
        }
        if (!titles.isEmpty()) {
            Class<?> screen = LineNoticeConfig.getNotificationActivity();
            Intent intent = new Intent(sContext, screen != null ? screen : NoticeNotificationActivity.class);
            intent.putStringArrayListExtra(NoticeNotificationActivity.EXTRA_TITLES, titles);
            intent.putStringArrayListExtra(NoticeNotificationActivity.EXTRA_BODIES, bodies);
            intent.putExtra(NoticeNotificationActivity.EXTRA_FORCED, forced);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(intent);
        }
    }

    /** The notification activity: the person has closed the notices of one showing. */
    public static void onNoticesClosed(boolean forced) {
        if (forced && sListener != null) {
            sListener.onFinishShowNotifications();
        }
    }

    public static void getAppInfo(final LineNoticeCallback<AppInfoData> callback) {
        NETWORK.execute(() -> {
            AppInfoData data = new AppInfoData();
            try {
                data.version = get("/appInfo").getString("version");
            } catch (IOException | JSONException e) {
                Log.w(TAG, "no app info: " + e);
                data = null;
            }
            final AppInfoData info = data;
            HANDLER.post(() -> callback.onResult(info != null, new NoticeCallbackResult<AppInfoData>(info)));
        });
    }

    public static void getBoardNewCount(final String category, final LineNoticeCallback<BoardNewCount> callback) {
        NETWORK.execute(() -> {
            BoardNewCount count = null;
            try {
                count = new BoardNewCount(get("/board/newCount?category=" + Uri.encode(category)).getInt("newCount"));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "no board count: " + e);
            }
            final BoardNewCount found = count;
            HANDLER.post(() -> callback.onResult(found != null, new NoticeCallbackResult<BoardNewCount>(found)));
        });
    }

    /** The result of the server's reply to a GET of the path; a refusal is an IOException. */
    private static JSONObject get(String path) throws IOException, JSONException {
        if (LineNoticeConfig.serverAddress == null) {
            throw new IOException("no notice server set");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(LineNoticeConfig.serverAddress + path).openConnection();
        try {
            int status = c.getResponseCode();
            if (status != 200) {
                throw new IOException(path + " answered " + status);
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
            }
        } finally {
            c.disconnect();
        }
    }

    private LineNotice() {
    }
}
