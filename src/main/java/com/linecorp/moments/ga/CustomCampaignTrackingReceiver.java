/*
 * Passes each broadcast first to Google Analytics' CampaignTrackingReceiver, so campaign data
 * still reaches it, then reads the "referrer" extra only to log it.
 */
package com.linecorp.moments.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.linecorp.moments.util.MyLog;

public class CustomCampaignTrackingReceiver extends BroadcastReceiver {

    public static final String TAG = CustomCampaignTrackingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignTrackingReceiver googleReceiver = new CampaignTrackingReceiver();
        googleReceiver.onReceive(context, intent);

        // The referrer stays empty when the intent has no extras and becomes null when the extras
        // lack the key.
        String referer = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            referer = extras.getString("referrer");
        }

        MyLog.d(TAG, "Referer is: " + intent + " :: " + extras + " :: " + referer);
    }
}
