/*
 * Refreshes the auto-play preference whenever this receiver gets any broadcast, whatever the
 * intent.
 */
package com.linecorp.moments.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceHelper.updateAutoPlay();
    }

}
