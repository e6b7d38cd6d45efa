package com.linecorp.moments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.linecorp.moments.util.AccountHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (`mvn test -Dtest=Start`), the host's part only, with no app logic: it starts the server
 * replacement and points the app at it (Host), lets a second person's device post through the server's own API
 * (Seed), lets Robolectric create the Application from the manifest, and launches the manifest's launcher activity
 * through Launcher, which follows every activity the app starts, prints each one and saves a PNG of each screen under
 * target/screens/. Then a person acts on the screens shown.
 * Options: -Dstart.taps=a,b:hold,c:double,d:pull,id=text (in order, by resource id name of a view shown: a finger's
 * tap on it, a hold of a second, a double tap, a pull down from its top; or text typed into the shown text field with
 * that id; default "start", the intro's start button), -Dstart.login=true (then log in as a
 * new LINE user: profile tab, login, the LINE button, an id typed into the register form, the terms box, save; and
 * close the app, the second person follows them, which reaches the device as a push and shows a notification, and
 * start it again, a later start of a logged-in user, on the notification tab, where a third person's follow arrives
 * as a push and the list reloads), -Dstart.seed=N (posts the second person makes first), -Dstart.notice=title (the notice
 * service holds a forced notice, closed first), -Dstart.version=V (the latest version it announces), -Dstart.log=true
 * (the app's log on the console), -Dstart.friend=true (a third person, who has posted a moment, makes the person a LINE
 * friend on LINE once they are logged in). The device's GPS stands at Tokyo Tower (Gps), and at the end the device's
 * gallery folder is copied out to target/gallery/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class, qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceCamera.class,
        DeviceEncoder.Codec.class, DeviceEncoder.Egl.class, DeviceEncoder.EglExt.class, DeviceMuxer.class,
        DevicePixelBuffer.class, DeviceFFmpeg.class, DeviceReveal.class, Start.Gps.class},
        instrumentedPackages = {"jp.co.cyberagent.android.gpuimage", "com.linecorp.b612.android.ffmpeg"})
public class Start {

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        if (System.getProperty("start.version") != null) {
            // before the Application starts, which asks for it
            Seed.act("/lan/api/appInfo", "{\"version\":" + new Gson().toJson(System.getProperty("start.version")) + "}");
        }
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        Host.grantInstallPermissions(RuntimeEnvironment.getApplication());
        if (Boolean.getBoolean("start.friend")) {
            Seed.posts(1);
            friendMid = Seed.mid;
        }
        String seed = Seed.posts(Integer.getInteger("start.seed", 6));
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "start").split(",")));
        if (System.getProperty("start.notice") != null) {
            Seed.act("/lan/api/notices", "{\"type\":\"maintenance\",\"forced\":true,\"title\":"
                    + new Gson().toJson(System.getProperty("start.notice")) + "}");
            steps.add(0, "notice_close");
        }

        boolean login = Boolean.getBoolean("start.login");
        if (login) {
            steps.addAll(Arrays.asList("profile", "login", "line_button",
                    "profile_id=me" + Long.toString(System.currentTimeMillis() % 100000000L, 36), "check", "right_image"));
        }
        Launcher launcher = new Launcher(new File("target/screens"));
        launcher.launch();
        act(launcher, steps);
        if (login) {
            String follow = "/api/user/follow?leaderId=" + AccountHelper.getCurrentUser().getUserId();
            launcher.close();
            importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            System.out.println("[start] the other person follows you while the app is closed: a push");
            Seed.act(follow, "", "X-Mom-AccessToken", seed);
            launcher.settle();
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                System.out.println("[start] the device shows a notification: "
                        + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            launcher.launch();
            act(launcher, Arrays.asList("notification"));
            System.out.println("[start] a third person follows you while the app shows: a push");
            Seed.act(follow, "", "X-Mom-AccessToken", Seed.posts(0));
            act(launcher, Arrays.asList("notification"));
        }
        Activity last = launcher.top();
        System.out.println("[start] settled on " + (last == null ? "nothing" : last.getClass().getName()));
        File[] gallery = new File(Environment.getExternalStorageDirectory(), "LINE MOMENTS").listFiles();
        for (File file : gallery == null ? new File[0] : gallery) {
            File out = new File("target/gallery", file.getName());
            out.getParentFile().mkdirs();
            Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[start] the gallery holds " + out + " (" + out.length() + " bytes)");
        }
    }

    /** The app's process as the device's ActivityManager tells it: in front, or cached while no screen of it shows. */
    private static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The LINE mid of the third person, until they have made the person their LINE friend. */
    private static String friendMid;

    /**
     * The device's GPS, on Robolectric's LocationManager: it stands at Tokyo Tower, and a provider the app starts
     * listening to gives it that fix at once, as a GPS that has a fix does.
     */
    @Implements(LocationManager.class)
    public static class Gps extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener,
                                              Looper looper) {
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
            Location fix = new Location(provider);
            fix.setLatitude(35.6586);
            fix.setLongitude(139.7454);
            fix.setTime(System.currentTimeMillis());
            simulateLocation(provider, fix);
        }
    }

    private static void act(Launcher launcher, List<String> steps) throws Exception {
        for (String step : steps) {
            if (friendMid != null && AccountHelper.isLogin()) {
                System.out.println("[start] a LINE friend who uses the app adds you on LINE");
                Seed.lineFriends(friendMid, AccountHelper.getCurrentUser().getAccountId());
                friendMid = null;
            }
            // a framework id is named as android:name ("android:button1", an alert's OK)
            int eq = step.indexOf('='), colon = step.matches(".*:(hold|double|pull)") ? step.lastIndexOf(':') : -1;
            String id = step.substring(0, eq >= 0 ? eq : colon >= 0 ? colon : step.length()).trim();
            String how = eq < 0 && colon >= 0 ? step.substring(colon + 1).trim() : "";
            boolean done = eq >= 0 ? launcher.type(id, step.substring(eq + 1))
                    : how.equals("hold") ? launcher.hold(id, 1000)
                    : how.equals("double") ? launcher.doubleTap(id)
                    : how.equals("pull") ? launcher.pull(id)
                    : launcher.tap(id);
            if (!done) {
                System.out.println("[start] no view '" + step + "' shown on " + launcher.top().getClass().getSimpleName());
                return;
            }
        }
    }
}
