package com.linecorp.moments.ui.following;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.following.view.FollowingFeedCell;
import com.linecorp.moments.util.FeatureHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FollowingJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J18: the feed of the people one follows, newest first, without the recommendation header. */
    @Test
    public void followedPeoplesPostsAreListed() throws Exception {
        User author = Tabs.author(2, "followed");
        signUp();
        Tabs.follow(author);

        MainActivity main = Tabs.open(R.id.following);
        final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2 && rv.getChildCount() > 0;
            }
        });
        FollowingFeedCell first = (FollowingFeedCell) rv.getChildAt(0);
        assertEquals("followed 1", first.getData().getString("title", null));
        assertEquals(author.getUserId(), Long.valueOf(FeatureHelper.getAuthor(first.getData()).getUserId()));
        assertEquals(View.GONE, main.findViewById(R.id.empty_header_view).getVisibility());
    }
}
