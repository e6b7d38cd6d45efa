/*
 * Runs the notification tab under Robolectric against a host server started once for the class,
 * closing the tabs after each test. Before each test a fresh account posts, a second account
 * follows it and likes the post, and the session switches back to the poster. The tests therefore
 * expect two notification rows, follow then like. rows polls the list until exactly the expected
 * number of bound cells exist. notifications reads the server's view of the same list, so read
 * flags can be checked there, and current finds the viewer cell that a tapped notification opens.
 */
package com.linecorp.moments.ui.notification;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.AddCommentsResponse;
import com.linecorp.moments.api.model.NotificationResponse;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.end.CommentFragment;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.notification.view.NotificationCellView;
import com.linecorp.moments.util.AccountHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The notification tab: the list of one's notifications, opening one (a follow: see PushJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    private User fMe;
    private User fFan;
    /**
     * Each auth key is read straight after its signUp, so Tabs.resume can later switch back to
     * either account.
     */
    private String fMySession;
    private String fFanSession;
    private long fFeed;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void close() {
        Tabs.close();
    }

    /** I post; a fan follows me, then likes the post. */
    @Before
    public void fanActs() throws Exception {
        fMe = signUp();
        fMySession = AccountHelper.getAuthKey();
        // Posted while the poster is still current, before the fan signs up.
        fFeed = Tabs.post("liked");
        fFan = signUp();
        fFanSession = AccountHelper.getAuthKey();
        Tabs.follow(fMe);
        Tabs.like(fFeed);
        // Back as the poster, so the tab shows the poster's notifications and not the fan's.
        Tabs.resume(fMe, fMySession);
    }

    /** Newest first, unread rows highlighted, and the unread badge clears once the list is seen. */
    @Test
    public void notificationsAreListedAndTheBadgeClears() throws Exception {
        // Starts from a non-zero count, so the later check of 0 shows that seeing the list cleared
        // it.
        AccountHelper.setNotiCount(2);
        MainActivity main = Tabs.open(R.id.notification);
        List<NotificationCellView> rows = rows(main, 2);

        // Newest first: the like came after the follow, so it is row 0 and the follow is row 1.
        assertEquals(message(R.string.noti_like_msg), text(rows.get(0)));
        assertEquals(message(R.string.noti_follow_msg), text(rows.get(1)));
        assertEquals(app().getColor(R.color.yellow_02), ((ColorDrawable) rows.get(0).getBackground()).getColor());
        assertEquals(0, AccountHelper.getNotiCount());
        // Only not VISIBLE is required, so GONE and INVISIBLE both pass.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.notification_badge).getVisibility());
    }

    /** Like: the liked post opens, and that notification (only) is read on the server. */
    @Test
    public void likeOpensThePost() throws Exception {
        MainActivity main = Tabs.open(R.id.notification);
        rows(main, 2).get(0).performClick();
        // Waits for the pager cell as well as the fragment, because the cell is bound after the
        // fragment is on top.
        Tabs.until(() -> Tabs.top(main) instanceof EndFragment && current(main) != null);
        assertEquals(fFeed, current(main).getItem().getId());
        // Row 0 is the like that was opened, and its checked flag turns 1; the follow row was
        // never opened and stays 0.
        Tabs.until(() -> notifications().get(0).getChecked() == 1);
        assertEquals(0, notifications().get(1).getChecked());
    }

    /** Comment: the post opens with its comments. */
    @Test
    public void commentOpensThePostsComments() throws Exception {
        // The fan comments, which adds a third and newest notification, so it becomes row 0 at the
        // later check.
        Tabs.resume(fFan, fFanSession);
        Comment comment = new Comment();
        comment.setParentId(fFeed);
        comment.setContents("lovely");
        ok(new Calls.Call<AddCommentsResponse>() {
            public void send() {
                ApiHelper.addComment(app(), comment, this);
            }
        });
        Tabs.resume(fMe, fMySession);

        MainActivity main = Tabs.open(R.id.notification);
        rows(main, 3).get(0).performClick();
        Tabs.until(() -> Tabs.top(main) instanceof CommentFragment);
    }

    private String message(int id) {
        // The resource string holds a placeholder that the cell fills with the fan's display name.
        return String.format(app().getString(id), fFan.getDisplayName());
    }

    private static String text(NotificationCellView row) {
        // Line breaks are stripped, so the comparison ignores how the displayed message is split
        // into lines.
        return ((TextView) row.findViewById(R.id.message)).getText().toString().replace("\n", "");
    }

    private static List<Notification> notifications() throws Exception {
        // Fetched afresh on each call, so polling inside Tabs.until sees the server's latest
        // checked flags.
        return ok(new Calls.Call<NotificationResponse>() {
            public void send() {
                ApiHelper.getNotification(app(), new Page<Notification>(0L, 70), this);
            }
        }).getResult().getItems();
    }

    /** The bound rows, once there are the given number. */
    private static List<NotificationCellView> rows(MainActivity main, int count) throws Exception {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        List<NotificationCellView> rows = new ArrayList<>();
        Tabs.until(() -> {
            // Cleared on each poll, so rows from an earlier, partial pass never accumulate.
            rows.clear();
            for (int i = 0; i < rv.getChildCount(); i++) {
                NotificationCellView row = (NotificationCellView) rv.getChildAt(i);
                // Cells that have no data bound yet are skipped.
                if (row.getData() != null) {
                    rows.add(row);
                }
            }
            // The count must match exactly; a list with more rows than expected keeps the wait
            // going.
            return rows.size() == count;
        });
        return rows;
    }

    /** The viewer's cell on screen. */
    private static EndCell current(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp);
        // The page on screen is the one tagged with the pager's current position; the result is
        // null before the pager exists.
        return pager == null ? null : (EndCell) pager.findViewWithTag(pager.getCurrentItem());
    }
}
