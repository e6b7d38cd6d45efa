/*
 * Removes the launcher badge count whenever a non-null broadcast arrives while
 * AccountHelper.isLogin() is false; with a logged-in user the badge is left as is.
 */
package com.linecorp.moments.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.linecorp.moments.util.AccountHelper;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (!AccountHelper.isLogin()) {
                ShortcutBadger.removeCount(context);
            }
        }
    }
}
