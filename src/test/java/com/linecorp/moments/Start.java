package com.linecorp.moments;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * close the app and start it again, a later start of a logged-in user), -Dstart.seed=N (posts the second person
 * makes first), -Dstart.log=true (the app's log on the console).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MyApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        Host.grantInstallPermissions(RuntimeEnvironment.getApplication());
        Seed.posts(Integer.getInteger("start.seed", 6));
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "start").split(",")));
        boolean login = Boolean.getBoolean("start.login");
        if (login) {
            steps.addAll(Arrays.asList("profile", "login", "line_button",
                    "profile_id=me" + Long.toString(System.currentTimeMillis() % 100000000L, 36), "check", "right_image"));
        }
        Launcher launcher = new Launcher(new File("target/screens"));
        launcher.launch();
        act(launcher, steps);
        if (login) {
            launcher.close();
            launcher.launch();
        }
        Activity last = launcher.top();
        System.out.println("[start] settled on " + (last == null ? "nothing" : last.getClass().getName()));
    }

    private static void act(Launcher launcher, List<String> steps) throws Exception {
        for (String step : steps) {
            int eq = step.indexOf('='), colon = step.indexOf(':');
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
