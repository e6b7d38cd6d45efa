package com.linecorp.moments;

import com.linecorp.moments.util.AnalyticsTrackers;

import java.lang.reflect.Field;

/**
 * The host's Application for tests (robolectric.properties): MyApplication as the manifest names it, started as in
 * a fresh process. Robolectric makes the Application anew for every test inside one JVM, while on a device
 * onCreate runs once a process; so the one-per-process state that onCreate refuses to set twice (the analytics
 * trackers) is cleared first, as a new process would have it.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            Field trackers = AnalyticsTrackers.class.getDeclaredField("sInstance");
            trackers.setAccessible(true);
            trackers.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
