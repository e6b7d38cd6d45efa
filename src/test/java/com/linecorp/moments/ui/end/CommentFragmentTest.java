/*
 * Tests writing a comment through CommentFragment against the server replacement. Before each test
 * a new user signs up, a feed is created through ApiHelper and read back as a Feature, and the
 * test instance subscribes to EventBus. MainActivity is then built, and a CommentFragment for that
 * feed is pushed onto the visible MainFragment's top child. Tests type into comment_edit and click
 * comment_send, then step the main looper until the first list row and its Comment status change.
 * They compare the rows with what ApiHelper.getComment returns. The offline case clears the
 * shadow's active network and restores it before querying the server.
 */
package com.linecorp.moments.ui.end;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.CommentsResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.end.view.CommentCell;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Write a comment: CommentFragment opened over the home tab of MainActivity, against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    /**
     * Collects every CommentEvent delivered while registered; JUnit makes a new instance per test,
     * so the list starts empty.
     */
    private final List<CommentEvent> fEvents = new ArrayList<>();
    private MainActivity fActivity;
    /**
     * The feed as the server returns it; a CommentEvent's apply mutates it, and the tests read
     * commentCount back from it.
     */
    private Feature fFeed;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Before
    public void openComments() throws Exception {
        Calls.signUp();
        // The fragment is given the Feature as the server lists it, not the SimpleFeature built
        // locally.
        fFeed = getFeed(createFeed());
        // Registers before the activity and fragment exist, so no event they post can be missed.
        EventBus.getDefault().register(this);

        fActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainFragment main = null;
        // If several MainFragments are visible, the last one wins; if none is, the assertNotNull
        // below fails the setup.
        for (Fragment f : fActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && f.isVisible()) {
                main = (MainFragment) f;
            }
        }
        assertNotNull(main);
        // Adding through the top child fragment places the comment screen over the home tab. The
        // following idle lets its views exist before the tests look them up through fActivity.
        main.getTopChildFragment().addFragment(CommentFragment.createInstance(fFeed, main.getView(), false));
        idle();
    }

    @After
    public void close() {
        // EventBus keeps registered subscribers, so without this an earlier test instance would
        // also receive later tests' events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Without a thread mode, EventBus delivers on the thread that posts the event.
     */
    @Subscribe
    public void onEvent(CommentEvent event) {
        fEvents.add(event);
    }

    @Test
    public void writtenCommentIsPostedAndShownFirst() throws Exception {
        // The random suffix makes the text unique, so waitForCell can only match this comment's
        // row.
        final String text = "nice place " + UUID.randomUUID();
        send(text);

        final CommentCell cell = waitForCell(text);
        // Status Normal means the post's round trip to the server has finished.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cell.getData().getStatus() == Comment.Status.Normal;
            }
        });
        assertEquals(View.GONE, cell.getErrorView().getVisibility());
        assertEquals(1, fEvents.size());
        // apply returns true and raises the feed's commentCount from 0 to 1.
        assertTrue(fEvents.get(0).apply(fFeed));
        assertEquals(1, fFeed.getInt("commentCount", 0));

        List<Comment> onServer = getComments(fFeed.getId());
        assertEquals(1, onServer.size());
        assertEquals(text, onServer.get(0).getContents());
        // Once posted, the local row carries the id the server assigned.
        assertEquals(onServer.get(0).getId(), cell.getData().getId());
    }

    @Test
    public void failedCommentShowsRetryWhichPostsIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so getCommentsOnline can restore the connection later; setting null makes the app
        // see no network.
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
        // A failed post emits no CommentEvent.
        assertTrue(fEvents.isEmpty());
        // The network is restored before this query so the query itself can reach the server; an
        // empty result shows nothing was stored.
        assertTrue(getCommentsOnline(cm, online).isEmpty());

        // The retry only succeeds because the line above already restored the network; moving that
        // query after this click would leave the retry offline.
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
        // performClick returns true only when a click listener is attached, so an unwired button
        // fails here.
        assertTrue(fActivity.findViewById(R.id.comment_send).performClick());
    }

    private CommentCell waitForCell(final String text) throws Exception {
        final RecyclerView list = (RecyclerView) fActivity.findViewById(R.id.comment_list);
        // A one-element array lets the anonymous Callable store the match, since captured locals
        // must be effectively final.
        final CommentCell[] found = new CommentCell[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only child 0 is checked: the newest comment is expected at the top of the list.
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

    // ---- the feed, made through the app's API layer

    private static long createFeed() throws Exception {
        final SimpleFeature feed = new SimpleFeature();
        // Random hashes give each created feed values that no other feed shares.
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", "comments");
        feed.setInt("status", 1);
        feed.setDefaultGeometry(GeometryHelper.createPoint(127.0, 37.5));
        // The LongResponse result is the new feed's id.
        return ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
    }

    private static Feature getFeed(final long id) throws Exception {
        return ok(new Calls.Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getFeed(app(), id, this);
            }
        }).getResult().getItems().get(0);
    }

    private static List<Comment> getComments(final long feedId) throws Exception {
        return ok(new Calls.Call<CommentsResponse>() {
            public void send() {
                ApiHelper.getComment(app(), feedId, new Page<Comment>(0L, 50), this);
            }
        }).getResult().getItems();
    }

    /**
     * Twenty rounds of 16 ms looper time (320 ms in all), with a 10 ms real sleep after each so
     * background threads can deliver their callbacks.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    /**
     * The deadline is 20 s of wall time; each round advances the looper 16 ms and sleeps 5 ms, and
     * fail throws AssertionError once the deadline has passed.
     */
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

    /** By a finger: after each post the rows show the comments as the server holds them, newest first. */
    @Test
    public void rowsAfterPostingAreTheServersList() throws Exception {
        Launcher finger = new Launcher(null);
        // Posts three comments in order without waiting for any reply in between.
        for (String text : new String[]{"first", "second", "third"}) {
            ((EditText) fActivity.findViewById(R.id.comment_edit)).setText(text);
            finger.tap(fActivity.findViewById(R.id.comment_send));
        }
        List<String> onServer = new ArrayList<>();
        for (Comment comment : getComments(fFeed.getId())) {
            onServer.add(comment.getContents());
        }
        // The server lists newest first, so the order is the reverse of posting.
        assertEquals(Arrays.asList("third", "second", "first"), onServer);
        RecyclerView list = (RecyclerView) fActivity.findViewById(R.id.comment_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every adapter position must have a laid-out holder here, or
            // findViewHolderForAdapterPosition returns null.
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText().toString());
        }
        assertEquals(onServer, rows);
    }
}
