package com.linecorp.moments;

import com.linecorp.moments.ui.SplashActivity;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The host's Application for tests (robolectric.properties): MyApplication as the manifest names it, started as in
 * a fresh process. Robolectric makes the Application anew for every test inside one JVM, while on a device
 * onCreate runs once a process; so the one-per-process state that is set only once (the analytics trackers, the
 * location helper, the UI helper's context, the event bus, the splash's first-launch flag) starts as a new process would have it; and the permissions a device
 * grants at install are granted.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            Field[] once = {AnalyticsTrackers.class.getDeclaredField("sInstance"),
                    LocationHelper.class.getDeclaredField("sInstance"), EventBus.class.getDeclaredField("defaultInstance")};
            for (Field instance : once) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field splashShown = SplashActivity.class.getDeclaredField("sShownAlready");
            splashShown.setAccessible(true);
            splashShown.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (MyApplication.getApplication() != null) {
            // not the first Application of this JVM: the UI helper holds an earlier one
            UIHelper.CONTEXT = this;
        }
        Host.grantInstallPermissions(this);
        super.onCreate();
    }
}
