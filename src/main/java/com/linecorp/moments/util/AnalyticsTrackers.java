/*
 * Wraps Google Analytics behind one process-wide instance that init must create once before
 * getInstance is used. get builds the single APP tracker lazily from its XML config and forces the
 * tracking ID, and each track method sends through it. Events are described by string-array
 * resources: items 0 to 2 are category, action and label, and a second array can supply a custom
 * dimension index and value. The public instance methods are synchronized, so hits from different
 * threads are built one at a time.
 */
package com.linecorp.moments.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.linecorp.moments.R;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.ui.recording.GADimension;

import java.util.HashMap;
import java.util.Map;

import jp.naver.common.android.notice.commons.StringUtils;

public final class AnalyticsTrackers {
    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    public static synchronized void init(Context context) {
        if (sInstance != null) {
            // A second init fails instead of replacing the existing trackers.
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before newInstance()");
        }

        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    /**
     * Don't instantiate directly - use {@link #getInstance()} instead.
     */
    private AnalyticsTrackers(Context context) {
        // Only the application context is kept, so the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {

            switch (target) {
                case APP:
                    Tracker t = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    // "&tid" is the tracking ID parameter; setting it here overrides any value
                    // from the XML config.
                    t.set("&tid", MomentsConfig.GA_TRACKING_ID);
                    mTrackers.put(target, t);
                    break;

                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return mTrackers.get(target);
    }

    public synchronized void trackEvent(int eventStrArrayResId) {
        String[] array = mContext.getResources().getStringArray(eventStrArrayResId);
        if (array == null || array.length >= 3) {

            final String category = getValue(eventStrArrayResId, 0);
            final String action = getValue(eventStrArrayResId, 1);
            final String label = getValue(eventStrArrayResId, 2);

            trackEvent(category, action, label);
        }
    }

    public synchronized void trackPostingEvent(GADimension gaDim) {
        // Category, action and label come from a fixed posting event array; custom dimensions 1 to
        // 7 come from the GADimension fields in order.
        int eventStrArrayResId = R.array.event_posting_tap_post;
        final String category = getValue(eventStrArrayResId, 0);
        final String action = getValue(eventStrArrayResId, 1);
        final String label = getValue(eventStrArrayResId, 2);
        Tracker t = get(AnalyticsTrackers.Target.APP);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label);
        builder.setCustomDimension(1, gaDim.shooting);
        builder.setCustomDimension(2, gaDim.speed);
        builder.setCustomDimension(3, gaDim.direction);
        builder.setCustomDimension(4, gaDim.filter);
        builder.setCustomDimension(5, gaDim.isLocationOn);
        builder.setCustomDimension(6, gaDim.isPublic);
        builder.setCustomDimension(7, gaDim.source);
        t.send(builder.build());
        MyLog.e("GA Posting dimension", category + ", "
                        + action + ", "
                        + label + ", "
                        + new Gson().toJson(gaDim).toString()
        );
    }

    public synchronized void trackEvent(int eventStrArrayResId, int dimensionStrArrayResId) {
        final String category = getValue(eventStrArrayResId, 0);
        final String action = getValue(eventStrArrayResId, 1);
        final String label = getValue(eventStrArrayResId, 2);
        // The dimension array holds the index at item 0 and the value at item 1, e.g. {"3",
        // "front"} sends dimension 3 as "front". An empty or negative index logs and sends
        // nothing.
        String strIndex = getValue(dimensionStrArrayResId, 0);
        if (StringUtils.isEmpty(strIndex) || Integer.parseInt(strIndex) < 0) {
            MyLog.e("GA dimension illegal index");
            return;
        }

        final int index = Integer.parseInt(strIndex);
        final String value = getValue(dimensionStrArrayResId, 1);
        MyLog.e("GA dimension", category + ", "
                        + action + ", "
                        + label + ", "
                        + index + ", "
                        + value
        );


        Tracker t = get(AnalyticsTrackers.Target.APP);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(index, value)
                .build());
    }

    /**
     * Returns null instead of throwing when the index is past the end, e.g. index 2 of a two-item
     * array.
     */
    private String getValue(int strArrayResId, int index) {
        String[] array = mContext.getResources().getStringArray(strArrayResId);
        return (array != null && array.length > index) ? array[index] : null;
    }

    public synchronized void trackEvent(String category, String action, String label) {
        Tracker t = get(AnalyticsTrackers.Target.APP);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public synchronized void trackScreenView(int stringRedId) {
        String screenName = mContext.getResources().getString(stringRedId);

        // Screen names with empty text are not sent.
        if (!StringUtils.isEmpty(screenName)) {
            Tracker t = get(AnalyticsTrackers.Target.APP);
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
            // Asks the library to dispatch queued hits now rather than at its next batch.
            GoogleAnalytics.getInstance(mContext).dispatchLocalHits();
        }
    }

    public synchronized void trackDimension(int stringArrayResId) {
        String[] array = mContext.getResources().getStringArray(stringArrayResId);
        if (array == null || array.length >= 3) {

            // Item 1 is the dimension index and item 2 its value; the hit carries no category or
            // action.
            String name = array[0];
            int index = Integer.parseInt(array[1]);
            String value = array[2];

            Tracker t = get(Target.APP);
            t.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(index, value)
                    .build());
        }
    }
}
