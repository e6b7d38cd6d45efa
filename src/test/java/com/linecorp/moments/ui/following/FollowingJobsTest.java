package com.linecorp.moments.ui.following;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.event.UploadingEvent;
import com.linecorp.moments.ui.following.view.FollowingFeedCell;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.Uploader;
import com.naver.maroon.feature.SimpleFeature;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The following tab: J18 the feed of followed people (or recommendations), J19 upload progress, J20 the auto-follow question. */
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
        FollowingFeedCell first = firstCell(main, 2);
        assertEquals("followed 1", first.getData().getString("title", null));
        assertEquals(author.getUserId().longValue(), FeatureHelper.getAuthor(first.getData()).getUserId());
        assertEquals(View.GONE, main.findViewById(R.id.empty_header_view).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.follow_btn).getVisibility());
    }

    /** J18 following nobody: other people's posts are recommended, and their follow button follows the author. */
    @Test
    public void followingNobodyRecommendsPostsWhoseAuthorsCanBeFollowed() throws Exception {
        Tabs.author(1, "recommended");
        final User me = signUp();

        MainActivity main = Tabs.open(R.id.following);
        FollowingFeedCell first = firstCell(main, -1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_header_view).getVisibility());
        final View follow = first.findViewById(R.id.follow_btn);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return follow.isSelected();
            }
        });
        long leader = FeatureHelper.getAuthor(first.getData()).getUserId();
        assertEquals(leader, Tabs.followings(me).get(0).getUserId().longValue());
    }

    /** J19: an upload's cell shows its progress, a failure with retry, then the finished post with share. */
    @Test
    public void uploadCellFollowsTheUpload() throws Exception {
        signUp();
        MainActivity main = Tabs.open(R.id.following);
        Bitmap thumb = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        Uploader uploader = new Uploader(app(), null, null, 0, null, "caption", null, null, thumb, true);
        int index = Uploader.sUploadCount.getAndIncrement();
        final boolean[] retried = new boolean[1];

        UploadingEvent.start(thumb, index);
        UploadingEvent.progress(thumb, uploader, index, 0.5f);
        Tabs.idle();
        LinearLayout cells = (LinearLayout) main.findViewById(R.id.progressLayout);
        assertEquals(View.VISIBLE, cells.getVisibility());
        View cell = cells.getChildAt(cells.getChildCount() - 1);
        ProgressBar bar = (ProgressBar) cell.findViewById(R.id.progressBar);
        assertEquals(500, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());

        UploadingEvent.error(thumb, index, 0.7f, new Runnable() {
            public void run() {
                retried[0] = true;
            }
        });
        Tabs.idle();
        assertEquals(app().getString(R.string.upload_fail), text(cell, R.id.notice));
        cell.findViewById(R.id.retryButton).performClick();
        assertTrue(retried[0]);

        SimpleFeature posted = new SimpleFeature();
        posted.setInt("status", 1);
        UploadingEvent.complete(thumb, index, posted);
        Tabs.idle();
        assertEquals(app().getString(R.string.upload_finish), text(cell, R.id.notice));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.retryButton).getVisibility());

        cell.findViewById(R.id.cancelButton).performClick();
        assertFalse(UploadingEvent.sCachedEvents.containsKey(index));
        assertEquals(View.GONE, cells.getVisibility());
    }

    /** J19: a posting restriction drops the cell and tells until when. */
    @Test
    public void restrictedUploadIsDroppedWithAnAlert() throws Exception {
        signUp();
        MainActivity main = Tabs.open(R.id.following);
        int index = Uploader.sUploadCount.getAndIncrement();
        UploadingEvent.start(null, index);
        UploadingEvent.restrict(null, index, 3600000L);
        Tabs.idle();

        assertFalse(UploadingEvent.sCachedEvents.containsKey(index));
        assertEquals(View.GONE, main.findViewById(R.id.progressLayout).getVisibility());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
    }

    /** J20: the one-time alert asks to follow LINE friends; OK keeps the answer and asks the server to follow them. */
    @Test
    public void alertAsksToAutoFollowLineFriends() throws Exception {
        User author = Tabs.author(1, "friend");
        Tabs.lineSignUp();
        Tabs.follow(author);
        MainActivity main = Tabs.open(R.id.following);
        firstCell(main, 1);
        View layer = main.findViewById(R.id.alert_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());

        main.findViewById(R.id.alert_ok).performClick();
        Tabs.idle();
        assertEquals(View.GONE, layer.getVisibility());
        assertFalse(PreferenceHelper.getSharedPreference("show.following.alert", true));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.line_friend_auto), dialog.getContentView().getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return Tabs.lastCall("/user/followingLineFriends") != null;
            }
        });
        assertTrue(PreferenceHelper.getSharedPreference("autoFollowing", false));
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.toast_view).getVisibility());
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Waits for the list (of the given size, or any) and answers its first cell. */
    private static FollowingFeedCell firstCell(MainActivity main, final int size) throws Exception {
        final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                int n = rv.getAdapter().getItemCount();
                return (size < 0 ? n > 0 : n == size) && rv.getChildCount() > 0
                        && ((FollowingFeedCell) rv.getChildAt(0)).getData() != null;
            }
        });
        return (FollowingFeedCell) rv.getChildAt(0);
    }
}
