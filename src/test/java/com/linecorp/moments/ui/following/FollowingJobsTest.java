/*
 * Robolectric tests of the following tab: helpers from Tabs, Seed and Calls create authors and
 * follow links and open MainActivity on a tab, then the tests check the feed cells, the upload
 * progress cell and the LINE auto-follow alert. Tabs.until waits for a condition, and
 * Tabs.finished is waited on with request paths such as "/user/follow". close() runs after each
 * test, closing Tabs and, when one was started, this test's own Launcher.
 */
package com.linecorp.moments.ui.following;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.Seed;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.following.view.FollowingFeedCell;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.PreferenceHelper;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The following tab: the feed of followed people (or recommendations), a post's upload and its failure, the auto-follow question. */
@RunWith(RobolectricTestRunner.class)
public class FollowingJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /**
     * Set only by the upload test, which drives the recording screens itself; the other tests open
     * the tab through Tabs.open, so close() skips it when null.
     */
    private Launcher launcher;

    @After
    public void close() throws Exception {
        Tabs.close();
        if (launcher != null) {
            launcher.close();
        }
    }

    /** The posts of the people one follows, newest first, without the recommendation header. */
    @Test
    public void followedPeoplesPostsAreListed() throws Exception {
        // The author has two posts, and the test expects the list to hold exactly those two, the
        // first titled "followed 1".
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

    /** Following nobody: other people's posts are recommended, and a post's follow button follows its author. */
    @Test
    public void followingNobodyRecommendsPostsWhoseAuthorsCanBeFollowed() throws Exception {
        Tabs.author(1, "recommended");
        User me = signUp();

        MainActivity main = Tabs.open(R.id.following);
        // A size of -1 accepts any non-empty list, since the recommendations depend on whatever
        // other posts the host holds.
        FollowingFeedCell first = firstCell(main, -1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_header_view).getVisibility());
        View follow = first.findViewById(R.id.follow_btn);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        // The button is checked only after the follow request has finished, and the leader must
        // then be the only following of the new account.
        Tabs.until(() -> Tabs.finished("/user/follow"));
        assertTrue(follow.isSelected());
        long leader = FeatureHelper.getAuthor(first.getData()).getUserId();
        assertEquals(leader, Tabs.followings(me).get(0).getUserId().longValue());
    }

    /**
     * A moment recorded and posted through the screens, the device going offline as the timeline notice is
     * confirmed: its upload fails, and its cell offers retry and cancel; cancel asks first (the person keeps it); back
     * online, retry finishes the post, whose cell then offers sharing, and cancel drops it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedUploadOffersRetryAndCancel() throws Exception {
        signUp();
        launcher = new Launcher(null);
        launcher.start(new Intent(app(), MainActivity.class));
        // Each step is tapped by name; the step is passed as the assertion message, so a failure
        // names the screen that was missing.
        for (String step : new String[]{"recording", "coachmark", "cameraPreview", "coachmark", "uploadButton"}) {
            assertTrue(step, launcher.tap(step));
        }
        ConnectivityManager device = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored before the retry.
        NetworkInfo online = device.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(device);
        launcher.tap("post");
        // The network is cut after "post" is tapped but before the timeline notice is confirmed,
        // so the upload starts offline.
        network.setActiveNetworkInfo(null);
        launcher.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ViewGroup cells = (ViewGroup) launcher.top().findViewById(R.id.progressLayout);
        // Waits for a single progress cell whose retry button is shown, which marks the failed
        // upload.
        Tabs.until(() -> cells.getChildCount() == 1 && cells.getChildAt(0).findViewById(R.id.retryButton).isShown());
        View cell = cells.getChildAt(0);
        assertEquals(app().getString(R.string.upload_fail), text(cell, R.id.notice));

        launcher.tap("cancelButton");
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.del_msg), confirm.getContentView().getText().toString());
        // The negative answer keeps the post, so its retry button stays shown.
        launcher.tap(confirm.getActionButton(DialogAction.NEGATIVE));
        assertTrue(cell.findViewById(R.id.retryButton).isShown());

        network.setActiveNetworkInfo(online);
        launcher.tap("retryButton");
        Tabs.until(() -> app().getString(R.string.upload_finish).equals(text(cell, R.id.notice)));
        assertTrue(cell.findViewById(R.id.shareButton).isShown());
        // After a finished upload, cancel hides the whole progress layout.
        launcher.tap("cancelButton");
        assertEquals(View.GONE, cells.getVisibility());
    }

    /**
     * The one-time alert asks to follow one's LINE friends; back does not close the question unanswered; OK keeps the
     * answer and follows those registered here.
     */
    @Test
    public void alertAsksToAutoFollowLineFriends() throws Exception {
        User author = Tabs.author(1, "friend");
        User friend = signUp();
        // Switches the current account to a LINE one, whose LINE friendship with the first account
        // is then seeded.
        lineSignUp();
        Seed.lineFriends(friend.getAccountId(), AccountHelper.getCurrentUser().getAccountId());
        Tabs.follow(author);
        MainActivity main = Tabs.open(R.id.following);
        // Size 1 is the followed author's single post; the alert layer must be up once the list
        // has loaded.
        firstCell(main, 1);
        View layer = main.findViewById(R.id.alert_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());

        main.findViewById(R.id.alert_ok).performClick();
        Tabs.idle();
        assertEquals(View.GONE, layer.getVisibility());
        // OK stores false under "show.following.alert", so the alert is not raised again.
        assertFalse(PreferenceHelper.getSharedPreference("show.following.alert", true));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.line_friend_auto), dialog.getContentView().getText().toString());
        // Back must not dismiss the auto-follow question while it is unanswered.
        dialog.onBackPressed();
        Tabs.idle();
        assertTrue(dialog.isShowing());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Tabs.until(() -> Tabs.finished("/user/followingLineFriends"));
        assertTrue(PreferenceHelper.getSharedPreference("autoFollowing", false));
        assertEquals(View.GONE, main.findViewById(R.id.toast_view).getVisibility());
        List<User> followings = Tabs.followings(AccountHelper.getCurrentUser());
        // Two followings follow: the LINE friend, listed first, and the author followed before.
        assertEquals(2, followings.size());
        assertEquals(friend.getUserId(), followings.get(0).getUserId());
    }

    /** Signs up the account this install's LINE SDK logs in (its mid and token), as LoginActivity and RegisterActivity do. */
    private static void lineSignUp() throws Exception {
        // login(null) is followed by an idle so the SDK's answer lands before its token is read.
        LineAuthManager auth = LineSdkContextManager.getSdkContext().getAuthManager();
        auth.login(null);
        Tabs.idle();
        AccessToken line = auth.getAccessToken();
        User user = AccountHelper.getDefaultUser();
        user.setAccountId(line.mid);
        user.setAccountProvider(AccountHelper.AccountProvider.Line);
        user.setDisplayName("Line Friend");
        // The first login answers NEED_TO_REGISTER with a temp key; the second, with the registration fields, registers.
        for (int i = 0; i < 2; i++) {
            MyProfileResponse reply = new Calls.Call<MyProfileResponse>() {
                public void send() {
                    ApiHelper.login(app(), line.accessToken, user, this);
                }
            }.run().response;
            // A null reply leaves the current user unchanged; a reply replaces it with the
            // server's user info.
            if (reply != null) {
                AccountHelper.setCurrentUser(reply.getResult().getUserInfo());
            }
            user.setId("l" + line.mid.substring(1, 9));
            user.setAgreementVersion(PreferenceHelper.getVersion());
        }
        // Clears the temp key once both login rounds have run.
        AccountHelper.setTempAuthKey(null);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Waits for the list (of the given size, or any) and answers its first cell. */
    private static FollowingFeedCell firstCell(MainActivity main, int size) throws Exception {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
        Tabs.until(() -> {
            int n = rv.getAdapter().getItemCount();
            return (size < 0 ? n > 0 : n == size) && rv.getChildCount() > 0
                    && ((FollowingFeedCell) rv.getChildAt(0)).getData() != null;
        });
        return (FollowingFeedCell) rv.getChildAt(0);
    }
}
