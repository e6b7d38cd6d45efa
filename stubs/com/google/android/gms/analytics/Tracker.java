// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker), not served.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the values set on it and adds them to every hit it sends; a value in the hit wins over the tracker's.
 * Sending a hit logs it.
 */
public class Tracker {

    private final Map<String, String> fParams = new HashMap<String, String>();

    Tracker() {
    }

    public void set(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Key should be non-null");
        }
        if (value == null) {
            fParams.remove(key);
        } else {
            fParams.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fParams);
        if (params != null) {
            hit.putAll(params);
        }
        if (!hit.containsKey("&t")) {
            Log.w(GoogleAnalytics.TAG, "Missing hit type parameter: " + hit);
        }
        Log.i(GoogleAnalytics.TAG, "hit " + hit);
    }
}
