/*
 * Runs profile screens under Robolectric against a host server started once for the class, closing
 * the tabs after each test. Each test signs up its own users, and the account signed up last acts
 * as the viewer. Tabs.resume with a saved auth key switches between accounts when another user
 * must act. openProfile builds a user's profile fragment through its asynchronous factory and
 * pushes it over the fragment on top. cells and text then poll or read that screen, while
 * Tabs.followings checks on the server what the screen shows.
 */
package com.linecorp.moments.ui.profile;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.ReportDialog;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.profile.view.FollowCell;
import com.linecorp.moments.util.AccountHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.signUp;
import static com.linecorp.moments.Tabs.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Profiles: view one (report it), its followers, follow/unfollow, the liked posts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void close() {
        Tabs.close();
    }

    /** Own profile tab: name, id, counts, and the count of posts scrolls to their grid, newest first. */
    @Test
    public void ownProfileShowsCountsAndPosts() throws Exception {
        User me = signUp();
        Tabs.post("older");
        // Posted second, so a newest-first grid shows it at index 0.
        long newer = Tabs.post("newer");

        MainActivity main = Tabs.open(R.id.profile);
        // The profile loads asynchronously, so the test waits for the post count before reading
        // the other fields.
        Tabs.until(() -> "2".equals(text(main, R.id.moment_count)));
        assertEquals(me.getDisplayName(), ((ActionBar) find(main, R.id.action_bar)).getCenterText().getText().toString());
        // The id is shown with an "@" prefix.
        assertEquals("@" + me.getId(), text(main, R.id.id));
        assertEquals("0", text(main, R.id.follower_count));
        // Tapping the post count scrolls to the grid; cells then waits for its two bound cells.
        find(main, R.id.moment_container).performClick();
        assertEquals(newer, this.<FeedCell>cells(main, R.id.gridView, 2).get(0).getData().getId());
    }

    /** Someone else's profile: follow, then unfollow after confirming; the server holds each. */
    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        User author = Tabs.author(1, "mine");
        // Signed up after the author, so this account is current and does the following.
        User me = signUp();
        MainActivity main = Tabs.open(R.id.home);
        CheckBox follow = (CheckBox) openProfile(main, author).findViewById(R.id.btn_follow);
        // Waits until both the button and the counts have loaded, so the zero follower count is
        // the loaded value and not a placeholder.
        Tabs.until(() -> follow.getVisibility() == View.VISIBLE && "1".equals(text(main, R.id.moment_count)));
        assertEquals("0", text(main, R.id.follower_count));

        // The first click follows at once, with no confirmation.
        follow.performClick();
        Tabs.until(() -> follow.isChecked());
        assertEquals("1", text(main, R.id.follower_count));
        assertEquals(author.getUserId(), Tabs.followings(me).get(0).getUserId());

        // Clicking again while following shows a confirmation dialog fragment, tagged "dialog",
        // instead of unfollowing at once.
        follow.performClick();
        // Idling lets the dialog fragment be attached before it is looked up by tag.
        Tabs.idle();
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ((MaterialDialog) confirm.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Tabs.until(() -> !follow.isChecked());
        assertEquals("0", text(main, R.id.follower_count));
        // The empty list shows that the unfollow reached the server, not only the button state.
        assertTrue(Tabs.followings(me).isEmpty());
    }

    /** Error path: following someone who has left shows the dropped-out view. */
    @Test
    public void followingSomeoneWhoLeftShowsTheDroppedOutView() throws Exception {
        User author = signUp();
        String session = AccountHelper.getAuthKey();
        User me = signUp();
        String mine = AccountHelper.getAuthKey();
        MainActivity main = Tabs.open(R.id.home);
        View follow = openProfile(main, author).findViewById(R.id.btn_follow);
        Tabs.until(() -> follow.getVisibility() == View.VISIBLE);

        // The author deletes their own account under their own session, after the profile is
        // already on screen.
        Tabs.resume(author, session);
        Calls.ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.deleteAccount(app(), this);
            }
        });
        // The test switches back to the viewer before tapping, so the follow request targets the
        // account that is gone.
        Tabs.resume(me, mine);
        follow.performClick();
        Tabs.until(() -> find(main, R.id.dropout_txt).getVisibility() == View.VISIBLE);
    }

    /** "more" on someone else's profile reports them for a reason, and the server takes it. */
    @Test
    public void reportSomeonesProfile() throws Exception {
        User author = signUp();
        // An unnamed second account becomes current, so the profile viewed is someone else's.
        signUp();
        MainActivity main = Tabs.open(R.id.home);
        ((ActionBar) openProfile(main, author).findViewById(R.id.action_bar)).getRightImage().performClick();
        Tabs.idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv)).getChildAt(0).performClick();
        Tabs.until(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
        ReportDialog report = (ReportDialog) ShadowDialog.getLatestDialog();
        // Picks the reason at index 1 of the report dialog's cell container.
        View reason = ((ViewGroup) report.findViewById(R.id.cell_container)).getChildAt(1);
        // The reason is selected with a raw ACTION_DOWN at (1, 1) inside the cell, not with
        // performClick.
        reason.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        report.findViewById(R.id.accept).performClick();
        // A plain AlertDialog replaces ReportDialog once the server has taken the report.
        Tabs.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app().getString(R.string.rpt_done),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The follower count opens the followers, newest first; one of them is followed from the list. */
    @Test
    public void followersListFollowsBack() throws Exception {
        User author = signUp();
        User fan = signUp();
        // The fan follows the author first, and the viewer follows second, so the viewer's row is
        // newest.
        Tabs.follow(author);
        User me = signUp();
        // The viewer is current here and follows the author too, making the follower count 2.
        Tabs.follow(author);
        MainActivity main = Tabs.open(R.id.home);
        openProfile(main, author);
        Tabs.until(() -> "2".equals(text(main, R.id.follower_count)));

        find(main, R.id.follower_container).performClick();
        List<FollowCell> rows = this.<FollowCell>cells(main, R.id.rv, 2);
        assertTrue(Tabs.top(main) instanceof FollowFragment);
        assertEquals(me.getUserId(), rows.get(0).getData().getUserId());
        // The viewer's own row hides its follow button (INVISIBLE).
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.request_btn).getVisibility());
        TextView request = (TextView) rows.get(1).findViewById(R.id.request_btn);
        // The fan's row offers "follow", because the viewer does not yet follow the fan.
        assertEquals(app().getString(R.string.tab_follow), request.getText().toString());

        request.performClick();
        Tabs.until(() -> app().getString(R.string.tab_following).equals(request.getText().toString()));
        List<User> following = Tabs.followings(me);
        // The viewer now follows the author and the fan, and the fan, followed last, comes first.
        assertEquals(2, following.size());
        assertEquals(fan.getUserId(), following.get(0).getUserId());
    }

    /** The likes count opens the posts the user liked; one of them opens in the viewer. */
    @Test
    public void likedPostsAreListed() throws Exception {
        signUp();
        Tabs.post("not liked");
        long liked = Tabs.post("liked");
        // The second account likes one of the first account's posts, and the profile tab then
        // opened is this second account's own.
        signUp();
        Tabs.like(liked);
        MainActivity main = Tabs.open(R.id.profile);
        Tabs.until(() -> "1".equals(text(main, R.id.likes_count)));

        find(main, R.id.like_container).performClick();
        Tabs.until(() -> Tabs.top(main) instanceof LikeFragment);
        FeedCell cell = this.<FeedCell>cells(main, R.id.rv, 1).get(0);
        assertEquals(liked, cell.getData().getId());
        // Opens the cell as the app's own tap would.
        new Launcher(null).tap(cell);
        Tabs.until(() -> Tabs.top(main) instanceof EndFragment);
    }

    /** Opens the user's profile as the app's lists do (UserProfileFragment.newInstance, then over the tab); its view. */
    private static View openProfile(MainActivity main, User user) throws Exception {
        // A one-slot array carries the fragment out of the callback lambda, since the factory
        // delivers it asynchronously.
        UserProfileFragment[] made = new UserProfileFragment[1];
        UserProfileFragment.newInstance(String.valueOf(user.getUserId()), user.getImageUrl(), "profile", r -> made[0] = r);
        Tabs.until(() -> made[0] != null);
        // The fragment is pushed over whatever fragment is on top of the current tab.
        Tabs.top(main).addFragment(made[0]);
        // The fragment's view exists only after the fragment has been created, so the test waits
        // for it.
        Tabs.until(() -> made[0].getView() != null);
        return made[0].getView();
    }

    private static String text(MainActivity main, int id) {
        View view = find(main, id);
        // Returns null when the view is absent, so polls inside Tabs.until do not throw before the
        // screen loads.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The bound cells (FeedCell or FollowCell) of the list on top, once there are the given number. */
    @SuppressWarnings("unchecked")
    private <T extends View> List<T> cells(MainActivity main, int list, int count) throws Exception {
        List<T> cells = new ArrayList<>();
        Tabs.until(() -> {
            cells.clear();
            RecyclerView rv = (RecyclerView) find(main, list);
            // The list is looked up again on each poll and may not exist yet; a null list simply
            // counts as zero cells.
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                // Only FeedCell or FollowCell children with bound data count; any other child type
                // is ignored.
                if (child instanceof FeedCell ? ((FeedCell) child).getData() != null
                        : child instanceof FollowCell && ((FollowCell) child).getData() != null) {
                    // The unchecked cast relies on the caller asking for the cell type that the
                    // list actually holds.
                    cells.add((T) child);
                }
            }
            return cells.size() == count;
        });
        return cells;
    }
}
