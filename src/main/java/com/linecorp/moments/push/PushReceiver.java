/*
 * Handles an incoming push broadcast, but only for a valid logged-in user. It raises the stored
 * and launcher badge counts by one and parses the JSON under the "payload" extra into a
 * Notification. When the app is not active, NotificationHelper posts a system notification.
 * Otherwise the running UI is told over EventBus instead.
 */
package com.linecorp.moments.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.ui.common.FollowNotiEvent;
import com.linecorp.moments.ui.common.event.PushEvent;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.MyLog;

import org.greenrobot.eventbus.EventBus;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.i("Push onReceive");
        MyLog.i("isValidLoginUser", AccountHelper.isValidLoginUser());
        if (AccountHelper.isValidLoginUser()) {
            if (intent != null) {
                printIntentData(intent);
                // The count is raised and saved before the payload is parsed, so each accepted
                // broadcast adds one even when no notification is shown: a stored 4 becomes 5.
                int count = AccountHelper.getNotiCount() + 1;
                PushHelper.updatePreferenceBadgeCount(count);
                PushHelper.updateLauncherBadgeCount(context, count);
                Notification notification = getNotiInfo(intent);
                if (!isActiveApp(context)) {
                    NotificationHelper.showPushNotification(context, notification);
                } else {
                    // A follow push also sends FollowNotiEvent with the other user, ahead of the
                    // count event.
                    if (Notification.Keycode.noti_follow_msg.equals(notification.getType().getKeycodeEnum())) {
                        EventBus.getDefault().post(new FollowNotiEvent(notification.getOtherUser()));
                    }
                    // PushEvent is posted only in the active branch; when the app is inactive the
                    // new count reaches only storage and the launcher badge.
                    EventBus.getDefault().post(new PushEvent(count));
                }
            }
        }
    }

    private void printIntentData(Intent intent) {
        StringBuilder sb = new StringBuilder();
        for (String key : intent.getExtras().keySet()) {
            sb.append(key).append("=").append(intent.getExtras().get(key)).append(" ");
        }
        MyLog.i("intentData", sb.toString());
    }

    private boolean isActiveApp(Context context) {
        boolean isActive = AppStateHelper.newInstance(context).isActive();
        MyLog.i("isActive", isActive);
        return isActive;
    }

    private Notification getNotiInfo(Intent intent) {
        String payload = intent.getStringExtra("payload");
        // Gson maps the JSON onto Notification; a missing payload extra gives a null string, which
        // Gson turns into null.
        return new Gson().fromJson(payload, Notification.class);
    }
}
