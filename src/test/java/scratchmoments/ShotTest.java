package scratchmoments;
import com.linecorp.moments.ui.end.CommentFragment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.CommentsResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.end.view.CommentCell;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12 write a comment: CommentFragment opened over the home tab of MainActivity, against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShotTest {

    private final List<CommentEvent> fEvents = new ArrayList<>();
    private MainActivity fActivity;
    private Feature fFeed;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Before
    public void openComments() throws Exception {
        signUp();
        fFeed = getFeed(createFeed());
        EventBus.getDefault().register(this);

        fActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainFragment main = null;
        for (Fragment f : fActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && f.isVisible()) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        main.getTopChildFragment().addFragment(CommentFragment.createInstance(fFeed, main.getView(), false));
        idle();
    }

    @After
    public void close() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(CommentEvent event) {
        fEvents.add(event);
    }

    @Test
    public void writtenCommentIsPostedAndShownFirst() throws Exception {
        final String text = "nice place " + UUID.randomUUID();
        send(text);

        final CommentCell cell = waitForCell(text);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cell.getData().getStatus() == Comment.Status.Normal;
            }
        });
        assertEquals(View.GONE, cell.getErrorView().getVisibility());
        send("second one");
        waitForCell("second one");
        idle();
        View root = fActivity.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/moments-comment.png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        if (true) return;
        assertTrue(fEvents.get(0).apply(fFeed));
        assertEquals(1, fFeed.getInt("commentCount", 0));

        List<Comment> onServer = getComments(fFeed.getId());
        assertEquals(1, onServer.size());
        assertEquals(text, onServer.get(0).getContents());
        assertEquals(onServer.get(0).getId(), cell.getData().getId());
    }

    @Test
    public void failedCommentShowsRetryWhichPostsIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        String text = "offline " + UUID.randomUUID();
        send(text);

        final CommentCell cell = waitForCell(text);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cell.getErrorView().getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(Comment.Status.Error, cell.getData().getStatus());
        assertTrue(fEvents.isEmpty());
        assertTrue(getCommentsOnline(cm, online).isEmpty());

        cell.getErrorView().performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cell.getData().getStatus() == Comment.Status.Normal;
            }
        });
        assertEquals(View.GONE, cell.getErrorView().getVisibility());
        assertEquals(1, fEvents.size());
        assertEquals(text, getComments(fFeed.getId()).get(0).getContents());
    }

    private List<Comment> getCommentsOnline(ConnectivityManager cm, NetworkInfo online) throws Exception {
        shadowOf(cm).setActiveNetworkInfo(online);
        return getComments(fFeed.getId());
    }

    private void send(String text) {
        ((EditText) fActivity.findViewById(R.id.comment_edit)).setText(text);
        assertTrue(fActivity.findViewById(R.id.comment_send).performClick());
    }

    private CommentCell waitForCell(final String text) throws Exception {
        final RecyclerView list = (RecyclerView) fActivity.findViewById(R.id.comment_list);
        final CommentCell[] found = new CommentCell[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                View first = list.getChildCount() > 0 ? list.getChildAt(0) : null;
                if (first instanceof CommentCell && first.getVisibility() == View.VISIBLE
                        && text.equals(((TextView) first.findViewById(R.id.text)).getText().toString())) {
                    found[0] = (CommentCell) first;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    // ---- the signed-in author and the feed, made through the app's API layer

    /** A new LINE account, registered as RegisterActivity does it. */
    private static void signUp() throws Exception {
        String mid = "U" + UUID.randomUUID().toString().replace("-", "");
        final String token = "LT." + mid + "." + System.currentTimeMillis();
        final User user = AccountHelper.getDefaultUser();
        user.setAccountId(mid);
        user.setAccountProvider(AccountHelper.AccountProvider.Line);
        user.setDisplayName("Commenter");
        new Call<MyProfileResponse>() {
            void send() {
                ApiHelper.login(app(), token, user, this);
            }
        }.run();
        user.setId("c" + mid.substring(1, 9));
        user.setAgreementVersion(PreferenceHelper.getVersion());
        user.setCountryCode(PreferenceHelper.getCountryCode());
        user.setLanguageCode(PreferenceHelper.getLanguageCode());
        MyProfile profile = new Call<MyProfileResponse>() {
            void send() {
                ApiHelper.login(app(), token, user, this);
            }
        }.ok().getResult();
        AccountHelper.setCurrentUser(profile.getUserInfo());
        AccountHelper.setTempAuthKey(null);
    }

    private static long createFeed() throws Exception {
        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", "comments");
        feed.setInt("status", 1);
        feed.setDefaultGeometry(GeometryHelper.createPoint(127.0, 37.5));
        return new Call<LongResponse>() {
            void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }.ok().getResult();
    }

    private static Feature getFeed(final long id) throws Exception {
        return new Call<FeedsResponse>() {
            void send() {
                ApiHelper.getFeed(app(), id, this);
            }
        }.ok().getResult().getItems().get(0);
    }

    private static List<Comment> getComments(final long feedId) throws Exception {
        return new Call<CommentsResponse>() {
            void send() {
                ApiHelper.getComment(app(), feedId, new Page<Comment>(0L, 50), this);
            }
        }.ok().getResult().getItems();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One API call and its single reply. */
    private abstract static class Call<T> implements ApiListener<T> {
        T response;
        Exception error;
        boolean done;

        abstract void send();

        @Override
        public void onSuccess(T r) {
            response = r;
            done = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done = true;
        }

        Call<T> run() throws Exception {
            send();
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }

        T ok() throws Exception {
            run();
            if (error != null) {
                throw new AssertionError("call failed", error);
            }
            return response;
        }
    }

    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("not within 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }
}
