package com.linecorp.moments;

import android.content.res.XmlResourceParser;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every layout of src/main/res/layout inflates, measures and lays out under the app's theme in an
 * AppCompatActivity, as the screens inflate them: a layout that names a view class that does not
 * exist, a constructor the class lacks or an attribute value the view rejects fails here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LayoutsInflateTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();

        String[] files = new File("src/main/res/layout").list();
        Arrays.sort(files);
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (String file : files) {
            String name = file.substring(0, file.length() - ".xml".length());
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            try {
                FrameLayout parent = new FrameLayout(activity);
                // A <merge> layout goes into the view that inflates it, so it needs a parent.
                View view = isMerge(activity.getResources().getLayout(id))
                        ? inflater.inflate(id, parent, true)
                        : inflater.inflate(id, parent, false);
                view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 720, 1280);
                inflated++;
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
        assertEquals(files.length, inflated);
    }

    private static boolean isMerge(XmlResourceParser parser) throws Exception {
        int event;
        while ((event = parser.next()) != XmlResourceParser.START_TAG && event != XmlResourceParser.END_DOCUMENT) {
        }
        return "merge".equals(parser.getName());
    }
}
