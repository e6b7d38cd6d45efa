package com.linecorp.moments.ui.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.SeedAccess;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.map.MapFragment;
import com.linecorp.moments.ui.search.SearchFragment;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.ui.search.PlaceResultFragment;
import com.linecorp.moments.ui.search.MapActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static com.linecorp.moments.ui.home.HomeJobsTest.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScratchShotTest {
    @BeforeClass
    public static void host() { Host.start(); }

    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/jobsa/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        SeedAccess.posts(6);
        locate(35.67, 139.72);
        MainActivity main = main();
        for (int i = 0; i < 10; i++) idle();
        shot(main, "1-home");
        ((ActionBar) main.findViewById(R.id.action_bar)).getLeftImage().performClick();
        until(() -> top(main) instanceof MapFragment);
        for (int i = 0; i < 10; i++) idle();
        shot(main, "2-map");
        main.onBackPressed();
        until(() -> top(main) instanceof HomeFragment);
        ((ActionBar) main.findViewById(R.id.action_bar)).getRightImage().performClick();
        until(() -> top(main) instanceof SearchFragment);
        for (int i = 0; i < 10; i++) idle();
        shot(main, "3-search");
        ((EditText) main.findViewById(R.id.edittext)).setText("seed");
        for (int i = 0; i < 10; i++) idle();
        shot(main, "4-search-typed");
        top(main).addFragment(TagResultFragment.createInstance("seed"));
        for (int i = 0; i < 10; i++) idle();
        shot(main, "5-tag");
        com.linecorp.moments.model.Place p = new com.linecorp.moments.model.Place();
        p.id = "seed-0"; p.name = "Tokyo Tower"; p.x = 139.70; p.y = 35.66;
        top(main).addFragment(PlaceResultFragment.createInstance(p));
        for (int i = 0; i < 10; i++) idle();
        shot(main, "6-place");
        main.findViewById(R.id.map_wrap).performClick();
        MapActivity ma = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 10; i++) idle();
        shot(ma, "7-mapactivity");
    }
}
