package com.linecorp.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (`mvn test -Dtest=Start`), the host's part only, with no app logic: it starts the server
 * replacement and points the app at it (Host), lets Robolectric create the Application from the manifest, launches
 * the manifest's launcher activity, runs the main looper and the background work until the app settles, follows
 * every activity the app starts, prints each one and saves a PNG of each screen under target/screens/.
 * Options: -Dstart.taps=a,b (views a person taps, by resource id name, once each when they show; default "start",
 * the intro's start button), -Dstart.seed=N (posts a second person makes first through the server's own API),
 * -Dstart.log=true (the app's log on the console).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private static final File SCREENS = new File("target/screens");

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        Seed.posts(Integer.getInteger("start.seed", 6));
        Application app = RuntimeEnvironment.getApplication();
        SCREENS.mkdirs();
        LinkedList<String> taps = new LinkedList<>(Arrays.asList(System.getProperty("start.taps", "start").split(",")));
        List<ActivityController<? extends Activity>> shown = new ArrayList<>();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int screen = 0;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (!shown.isEmpty()) {
                shown.get(shown.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            shown.add(controller);
            settle();
            Activity activity = controller.get();
            System.out.println("[start] showing " + type.getName());
            save(activity, String.format("%02d-%s.png", ++screen, type.getSimpleName()));
            next = shadowOf(app).getNextStartedActivity();
            while (next == null && !taps.isEmpty() && tap(activity, taps.poll())) {
                settle();
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        Activity last = shown.get(shown.size() - 1).get();
        save(last, String.format("%02d-%s-settled.png", ++screen, last.getClass().getSimpleName()));
        System.out.println("[start] settled on " + last.getClass().getName());
    }

    /** Runs the main looper, its delayed work (up to 10 s of app time) and the background threads' replies. */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = SystemClock.uptimeMillis(), appTime = 0, deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < deadline) {
            main.idle();
            Duration toNext = main.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
            if (!main.isIdle() || (toNext.toMillis() > 0 && toNext.toMillis() <= 3000 && appTime < 10000)) {
                long step = Math.max(0, toNext.toMillis());
                main.idleFor(Duration.ofMillis(step));
                appTime += step;
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(100);
            }
        }
    }

    private static boolean tap(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null || !view.isShown()) {
            return false;
        }
        System.out.println("[start] tap " + idName);
        return view.performClick();
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + new File(SCREENS, name));
    }
}
