package com.linecorp.moments.ui.profile;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.profile.view.FollowCell;
import com.linecorp.moments.util.AccountHelper;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: J23 view one, J24 its follower/following counts, J25 follow/unfollow, J26 the follow list, J27 the liked posts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J23 own profile: name, id, counts and the grid of one's posts, newest first. */
    @Test
    public void ownProfileShowsCountsAndPosts() throws Exception {
        User me = signUp();
        Tabs.post("older");
        long newer = Tabs.post("newer");

        MainActivity main = Tabs.open(R.id.profile);
        Tabs.until(() -> find(main, R.id.moment_container) != null);
        find(main, R.id.moment_container).performClick();
        FeedCell first = this.<FeedCell>cells(main, R.id.gridView, 2).get(0);
        assertEquals(newer, first.getData().getId());
        assertEquals(me.getDisplayName(), ((ActionBar) find(main, R.id.action_bar)).getCenterText().getText().toString());
        assertEquals("@" + me.getId(), text(main, R.id.id));
        assertEquals("2", text(main, R.id.moment_count));
        assertEquals("0", text(main, R.id.follower_count));
    }

    /** J23 someone else's profile and J25: follow, then unfollow after the confirmation; the server holds each. */
    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        User author = Tabs.author(1, "mine");
        User me = signUp();
        MainActivity main = Tabs.open(R.id.home);
        openProfile(main, author);
        CheckBox follow = (CheckBox) find(main, R.id.btn_follow);
        Tabs.until(() -> follow.getVisibility() == View.VISIBLE && "1".equals(text(main, R.id.moment_count)));
        assertEquals("0", text(main, R.id.follower_count));

        follow.performClick();
        Tabs.until(() -> follow.isChecked());
        assertEquals("1", text(main, R.id.follower_count));
        assertEquals(author.getUserId(), Tabs.followings(me).get(0).getUserId());

        follow.performClick();
        Tabs.idle();
        MaterialDialog confirm = (MaterialDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Tabs.until(() -> !follow.isChecked());
        assertEquals("0", text(main, R.id.follower_count));
        assertTrue(Tabs.followings(me).isEmpty());
    }

    /** J25 error path: following someone who has left shows the dropped-out view. */
    @Test
    public void followingSomeoneWhoLeftShowsTheDroppedOutView() throws Exception {
        User author = signUp();
        String session = AccountHelper.getAuthKey();
        User me = signUp();
        String mine = AccountHelper.getAuthKey();
        MainActivity main = Tabs.open(R.id.home);
        openProfile(main, author);
        CheckBox follow = (CheckBox) find(main, R.id.btn_follow);
        Tabs.until(() -> follow.getVisibility() == View.VISIBLE);

        Tabs.resume(author, session);
        ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.deleteAccount(app(), this);
            }
        });
        Tabs.resume(me, mine);
        follow.performClick();
        Tabs.until(() -> find(main, R.id.dropout_txt).getVisibility() == View.VISIBLE);
    }

    /** J24 + J26: the follower count opens the followers, newest first; following one of them from the list. */
    @Test
    public void followersListFollowsBack() throws Exception {
        User author = signUp();
        User fan = signUp();
        Tabs.follow(author);
        User me = signUp();
        Tabs.follow(author);
        MainActivity main = Tabs.open(R.id.home);
        openProfile(main, author);
        Tabs.until(() -> "2".equals(text(main, R.id.follower_count)));

        find(main, R.id.follower_container).performClick();
        List<FollowCell> rows = this.<FollowCell>cells(main, R.id.rv, 2);
        assertTrue(Tabs.top(main) instanceof FollowFragment);
        assertEquals(me.getUserId(), rows.get(0).getData().getUserId());
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.request_btn).getVisibility());
        TextView request = (TextView) rows.get(1).findViewById(R.id.request_btn);
        assertEquals(app().getString(R.string.tab_follow), request.getText().toString());

        request.performClick();
        Tabs.until(() -> app().getString(R.string.tab_following).equals(request.getText().toString()));
        List<User> following = Tabs.followings(me);
        assertEquals(fan.getUserId(), following.get(0).getUserId());
        assertEquals(2, following.size());
    }

    /** J24 + J26: one's own following count opens whom one follows; a name there opens that profile. */
    @Test
    public void followingListOpensAProfile() throws Exception {
        User author = Tabs.author(1, "followed");
        signUp();
        Tabs.follow(author);
        MainActivity main = Tabs.open(R.id.profile);
        Tabs.until(() -> "1".equals(text(main, R.id.following_count)));

        find(main, R.id.following_container).performClick();
        FollowCell row = this.<FollowCell>cells(main, R.id.rv, 1).get(0);
        assertEquals(author.getUserId(), row.getData().getUserId());
        row.findViewById(R.id.nickname).performClick();
        Tabs.until(() -> Tabs.top(main) instanceof UserProfileFragment && Tabs.top(main).getView() != null
                && ("@" + author.getId()).equals(text(main, R.id.id)));
    }

    /** J27: the likes count opens the posts the user liked; one of them opens in the viewer. */
    @Test
    public void likedPostsAreListed() throws Exception {
        signUp();
        Tabs.post("not liked");
        long liked = Tabs.post("liked");
        signUp();
        Tabs.like(liked);
        MainActivity main = Tabs.open(R.id.profile);
        Tabs.until(() -> find(main, R.id.like_container) != null);

        find(main, R.id.like_container).performClick();
        Tabs.until(() -> Tabs.top(main) instanceof LikeFragment);
        FeedCell cell = this.<FeedCell>cells(main, R.id.rv, 1).get(0);
        assertEquals(liked, cell.getData().getId());
        Tabs.tap(cell);
        Tabs.until(() -> Tabs.top(main) instanceof EndFragment);
    }

    /** J23 logged out: one's own tab offers the login. */
    @Test
    public void loggedOutOwnTabOffersLogin() throws Exception {
        AccountHelper.resetAccountInfo();
        MainActivity main = Tabs.open(R.id.profile);
        assertEquals(View.VISIBLE, find(main, R.id.login_container).getVisibility());
        find(main, R.id.login).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Opens the user's profile the way the app's lists do: UserProfileFragment.newInstance, then over the tab. */
    private static void openProfile(MainActivity main, User user) throws Exception {
        final UserProfileFragment[] made = new UserProfileFragment[1];
        UserProfileFragment.newInstance(String.valueOf(user.getUserId()), user.getImageUrl(), "profile",
                result -> made[0] = result);
        Tabs.until(() -> made[0] != null);
        Tabs.top(main).addFragment(made[0]);
        Tabs.until(() -> made[0].getView() != null);
    }

    /** The view of the screen on top of the current tab. */
    private static View find(MainActivity main, int id) {
        View top = Tabs.top(main).getView();
        return top == null ? null : top.findViewById(id);
    }

    private static String text(MainActivity main, int id) {
        View view = find(main, id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The bound cells (FeedCell or FollowCell) of the list on top, once there are the given number. */
    @SuppressWarnings("unchecked")
    private <T extends View> List<T> cells(MainActivity main, int list, int count) throws Exception {
        List<T> cells = new ArrayList<>();
        Tabs.until(() -> {
            cells.clear();
            View top = Tabs.top(main).getView();
            RecyclerView rv = top == null ? null : (RecyclerView) top.findViewById(list);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                View child = rv.getChildAt(i);
                Object data = child instanceof FeedCell ? ((FeedCell) child).getData()
                        : child instanceof FollowCell ? ((FollowCell) child).getData() : null;
                if (data != null) {
                    cells.add((T) child);
                }
            }
            return cells.size() == count;
        });
        return cells;
    }
}
