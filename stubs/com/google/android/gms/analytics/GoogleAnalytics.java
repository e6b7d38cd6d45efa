// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.GoogleAnalytics), not served. Hits
// are built and logged; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics sInstance;

    private final Context fContext;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.fContext != applicationContext) {
            sInstance = new GoogleAnalytics(applicationContext);
        }
        return sInstance;
    }

    private GoogleAnalytics(Context context) {
        fContext = context;
    }

    /**
     * A tracker set up from a tracker configuration XML resource: its &lt;string name="ga_trackingId"&gt; becomes
     * the tracking id (&amp;tid).
     */
    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        XmlResourceParser parser = null;
        try {
            parser = fContext.getResources().getXml(configResId);
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    tracker.set("&tid", parser.nextText().trim());
                }
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            Log.w(TAG, "Error reading tracker configuration " + configResId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return tracker;
    }

    /**
     * Hits are logged as they are sent, so none wait here for dispatch.
     */
    public void dispatchLocalHits() {
        Log.v(TAG, "dispatchLocalHits: no hits waiting");
    }
}
