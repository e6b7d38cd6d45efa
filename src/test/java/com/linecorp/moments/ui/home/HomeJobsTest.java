package com.linecorp.moments.ui.home;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.SeedAccess;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.widget.FeedCell;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.runUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        SeedAccess.posts(3);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView rv = main.findViewById(R.id.rv);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getChildCount() > 0 && ((FeedCell) rv.getChildAt(0)).getData() != null;
            }
        });
        System.out.println("children " + rv.getChildCount() + " items " + rv.getAdapter().getItemCount());
        FeedCell cell = (FeedCell) rv.getChildAt(0);
        tap(cell);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("top " + f);
            for (Fragment c : f.getChildFragmentManager().getFragments()) System.out.println("   child " + c);
        }
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
