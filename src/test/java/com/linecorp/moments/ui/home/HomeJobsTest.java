package com.linecorp.moments.ui.home;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.util.AccountHelper;
import com.naver.maroon.feature.Feature;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.linecorp.moments.ui.home.HomeTab.idle;
import static com.linecorp.moments.ui.home.HomeTab.main;
import static com.linecorp.moments.ui.home.HomeTab.newCountry;
import static com.linecorp.moments.ui.home.HomeTab.post;
import static com.linecorp.moments.ui.home.HomeTab.signUpIn;
import static com.linecorp.moments.ui.home.HomeTab.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the home tab's popular feed (HomeFragment), from MainActivity against the server replacement. The person's
 * feed is narrowed to a country of their own (content location), so the feed holds only the posts the test made.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J1: the popular feed loads page by page (70 a page) as the person scrolls, and a pull refreshes it. */
    @Test
    public void browsePopularFeedPagesAndPullRefreshes() throws Exception {
        String country = newCountry();
        signUpIn(country);
        for (int i = 0; i < 71; i++) {
            post("hot " + i, country, null, 0, 0);
        }
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rv);
        until(() -> "hot 70".equals(title(list, 0)));
        assertEquals(71, list.getAdapter().getItemCount());

        list.scrollToPosition(70);
        until(() -> "hot 0".equals(title(list, 70)));

        list.scrollToPosition(0);
        idle();
        post("fresh", country, null, 0, 0);
        SwipeRefreshLayout pull = main.findViewById(R.id.pullToRefresh);
        HomeTab.drag(pull, pull.getWidth() / 2f, 50, 0, pull.getHeight());
        assertTrue(pull.isRefreshing());
        refreshEnds(pull);
        until(() -> "fresh".equals(title(list, 0)));
        assertEquals(72, list.getAdapter().getItemCount());
    }

    /** J2: a tapped feed cell opens the viewer on that moment. */
    @Test
    public void openFeedItemShowsItInViewer() throws Exception {
        String country = newCountry();
        signUpIn(country);
        long first = post("first", country, null, 0, 0);
        post("second", country, null, 0, 0);
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rv);
        until(() -> "first".equals(title(list, 1)));

        HomeTab.tap(cell(list, 1), 5, 5);
        until(() -> HomeTab.top(main) instanceof EndFragment);
        View viewer = HomeTab.top(main).getView();
        ViewPager pager = viewer.findViewById(R.id.vp);
        until(() -> pager.getCurrentItem() == 1 && shown(pager) != null);
        assertEquals(first, shown(pager).getId());
    }

    /** J3: with nothing in the person's country, "see worldwide" clears the content location and shows every country. */
    @Test
    public void setWorldwideOnEmptyFeed() throws Exception {
        String elsewhere = newCountry();
        signUpIn(elsewhere);
        long there = post("elsewhere", elsewhere, null, 0, 0);
        signUpIn(newCountry());
        MainActivity main = main();
        View empty = main.findViewById(R.id.empty_container);
        until(() -> empty.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.set_worldwide).performClick();
        RecyclerView list = main.findViewById(R.id.rv);
        until(() -> "".equals(AccountHelper.getCurrentUser().getContentLocation()) && list.getChildCount() > 0
                && ((FeedCell) list.getChildAt(0)).getData() != null);
        assertTrue(contains(list, there));
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** J3: the same button asks a person who is not logged in to log in first. */
    @Test
    public void setWorldwideAsksToLogInFirst() throws Exception {
        signUpIn(newCountry());
        MainActivity main = main();
        View empty = main.findViewById(R.id.empty_container);
        until(() -> empty.getVisibility() == View.VISIBLE);
        AccountHelper.resetAccountInfo();

        main.findViewById(R.id.set_worldwide).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The spinner's animation, which does not run on the host, ends in the refresh listener: that call. */
    private static void refreshEnds(SwipeRefreshLayout pull) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    static FeedCell cell(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : (FeedCell) holder.itemView;
    }

    static String title(RecyclerView list, int position) {
        FeedCell cell = cell(list, position);
        return cell == null || cell.getData() == null ? null : cell.getData().getString("title", null);
    }

    static boolean contains(RecyclerView list, long id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Feature data = ((FeedCell) list.getChildAt(i)).getData();
            if (data != null && data.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static Feature shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof EndCell && Integer.valueOf(pager.getCurrentItem()).equals(page.getTag())) {
                return ((EndCell) page).getItem();
            }
        }
        return null;
    }
}
