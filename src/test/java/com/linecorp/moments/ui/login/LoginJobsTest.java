package com.linecorp.moments.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.util.AccountHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = Tabs.open(R.id.profile);
        main.findViewById(R.id.login).performClick();
        Intent started = shadowOf((android.app.Application) app()).getNextStartedActivity();
        System.out.println("started " + started);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        Tabs.idle();
        System.out.println("enabled " + login.findViewById(R.id.line_button).isEnabled());
        login.findViewById(R.id.line_button).performClick();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivityForResult() != null;
            }
        });
        Intent reg = shadowOf(login).getNextStartedActivityForResult().intent;
        System.out.println("reg " + reg + " " + reg.getExtras());
        final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
        Tabs.idle();
        ((EditText) register.findViewById(R.id.profile_name)).setText("Mika");
        ((EditText) register.findViewById(R.id.profile_id)).setText("mika_" + System.nanoTime() % 100000);
        register.findViewById(R.id.check).performClick();
        View save = ((ActionBar) register.findViewById(R.id.action_bar)).getRightImage();
        System.out.println("save enabled " + save.isEnabled());
        save.performClick();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });
        System.out.println("user " + AccountHelper.getCurrentUser());
    }
}
