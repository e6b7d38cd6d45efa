// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.CampaignTrackingReceiver), not
// served: receives the install referrer and logs it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    public CampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
            Log.w(GoogleAnalytics.TAG, "CampaignTrackingReceiver received unexpected intent without referrer extra");
            return;
        }
        // Only logs the referrer; the library's receiver passes it to its CampaignTrackingService
        // for campaign attribution.
        Log.i(GoogleAnalytics.TAG, "Campaign referrer: " + referrer);
    }
}
