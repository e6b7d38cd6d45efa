package com.linecorp.moments;

import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;

import java.lang.reflect.Field;

/**
 * The host's Application for tests (robolectric.properties): MyApplication as the manifest names it, started as in
 * a fresh process. Robolectric makes the Application anew for every test inside one JVM, while on a device
 * onCreate runs once a process; so the one-per-process state that onCreate sets only once (the analytics trackers,
 * the location helper, the UI helper's context) starts as a new process would have it; and the permissions a device
 * grants at install are granted.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            for (Class<?> once : new Class<?>[]{AnalyticsTrackers.class, LocationHelper.class}) {
                Field instance = once.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        UIHelper.CONTEXT = this;
        Host.grantInstallPermissions(this);
        super.onCreate();
    }
}
