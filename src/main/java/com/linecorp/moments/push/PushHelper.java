/*
 * Keeps the unread-notification count in step in three places: the stored count in AccountHelper,
 * the launcher badge through ShortcutBadger, and the UI through a PushEvent on the default
 * EventBus. minusBadgeCount and clearBadgeCount update all three; the two update methods each
 * touch one.
 */
package com.linecorp.moments.push;

import android.content.Context;

import com.linecorp.moments.ui.common.event.PushEvent;
import com.linecorp.moments.util.AccountHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class PushHelper {

    public static void updateLauncherBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void minusBadgeCount(Context context) {
        int count = AccountHelper.getNotiCount();
        // Floors at zero: a stored 3 becomes 2, a stored 0 stays 0.
        if (count > 0) {
            --count;
        }
        updatePreferenceBadgeCount(count);
        updateLauncherBadgeCount(context, count);
        EventBus.getDefault().post(new PushEvent(count));
    }

    public static void clearBadgeCount(Context context) {
        updatePreferenceBadgeCount(0);
        updateLauncherBadgeCount(context, 0);
        EventBus.getDefault().post(new PushEvent(0));
    }

    public static void updatePreferenceBadgeCount(int count) {
        AccountHelper.setNotiCount(count);
    }
}
