/*
 * Robolectric tests drive MainActivity through a Launcher, open the feed viewer from a fresh
 * hashtag list or from one's own profile grid, and check each viewer job both on screen and in the
 * server's copy of the moment. Each test first posts moments with post(), which uploads a clip and
 * a sprite through ObsUploadHelper and creates the feed with ApiHelper. It then signs up another
 * account or logs out before opening the viewer. top(), pager() and current() all read fActivity,
 * so openFromTag or openFromProfile must run before them. waitFor pumps the main looper and the
 * pager's scroll until a condition holds, and feed(id) rereads the server's record to confirm an
 * effect.
 */
package com.linecorp.moments.ui.end;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.CommonSlideDialog;
import com.linecorp.moments.ui.common.CustomShareDialog;
import com.linecorp.moments.ui.common.ReportDialog;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.ui.search.PlaceResultFragment;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the feed viewer (EndFragment, EndCell) and of sharing (CustomShareDialog) in MainActivity, against the server
 * replacement; the viewer is opened by tapping a cell of a hashtag's list or of one's own profile grid. The player stays
 * idle on the host (a TextureView gets no surface): what is checked is what the viewer does around it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    /**
     * Set by main() and read by top(), pager(), current() and waitFor; it stays null until a test
     * opens the app, and while it is null waitFor skips the pager.
     */
    private MainActivity fActivity;
    /**
     * Replaced on every main() call; it carries out the taps, holds, drags and double taps on the
     * running activity.
     */
    private Launcher fLauncher;
    private String fTag;

    @BeforeClass
    public static void host() {
        // Runs once for the whole class, so every test shares one host and tells its own posts
        // apart only by fTag.
        Host.start();
    }

    @Before
    public void authorPosts() {
        // "t" plus the first 12 hex digits of a random UUID with its dashes removed, so each
        // test's hashtag list holds only the moments that test posted.
        fTag = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** The view counts once the pager settles; a tap goes to the next moment; holding pauses. */
    @Test
    public void watchCountsViewsTapAdvancesHoldPauses() throws Exception {
        Calls.signUp();
        // Posted first, so it sits after the newer moment in the tag list, which shows the newest
        // first, as the assertions on page 0 and page 1 expect.
        long older = post("older #" + fTag, 1);
        long newer = post("newer #" + fTag, 1);
        // Logs out, so the viewer is opened by a viewer who is not the author.
        AccountHelper.resetAccountInfo();

        EndCell cell = openFromTag();
        assertEquals(newer, cell.getItem().getId());
        // Strips every non-digit from the view label so that only the count is compared, whatever
        // words surround it.
        waitFor(() -> ((TextView) cell.findViewById(R.id.view)).getText().toString().replaceAll("\\D", "").equals("1"));
        assertEquals(1, feed(newer).getInt("viewCount", 0));

        View content = cell.findViewById(R.id.content);
        // A 600 ms hold must leave playback on and the page unchanged, so a hold is neither taken
        // as a pause that sticks nor as a tap.
        fLauncher.hold(content, 600);
        assertTrue(cell.getPlayWhenReady());
        assertEquals(0, pager().getCurrentItem());

        fLauncher.tap(content);
        // The tap moves to page 1, whose cell must hold the older moment before its own view is
        // counted.
        waitFor(() -> pager().getCurrentItem() == 1 && current() != null && current().getItem().getId() == older);
        waitFor(() -> feed(older).getInt("viewCount", 0) == 1);
        assertTrue(current().getPlayWhenReady());
        assertFalse(cell.getPlayWhenReady());
        // Leaving the newer page must not count its view again.
        assertEquals(1, feed(newer).getInt("viewCount", 0));

        View screen = top().getView();
        // A horizontal drag from x 60 to 260 at y 300 over 160 ms swipes back, and the wait holds
        // until the scroll has fully settled at 0.
        fLauncher.drag(screen, 60, 300, 260, 300, 160);
        waitFor(() -> pager().getCurrentItem() == 0 && pager().getScrollX() == 0);
        // A downward drag from y 100 to 420 is expected to leave the viewer and show the hashtag
        // list again.
        fLauncher.drag(screen, 160, 100, 160, 420, 160);
        waitFor(() -> top() instanceof TagResultFragment);
    }

    /** The like button likes, a double tap on the moment takes the like back. */
    @Test
    public void likeWithButtonUnlikeWithDoubleTap() throws Exception {
        Calls.signUp();
        long id = post("like me #" + fTag, 1);
        // A second account likes, so the like is not the author's own.
        Calls.signUp();

        EndCell cell = openFromTag();
        TextView like = (TextView) cell.findViewById(R.id.like);
        // performClick answers true only when a click listener took the click.
        assertTrue(like.performClick());
        waitFor(() -> like.isSelected());
        assertEquals("1", like.getText().toString());
        assertEquals(1, feed(id).getInt("likeCount", 0));

        View content = cell.findViewById(R.id.content);
        fLauncher.doubleTap(content);
        waitFor(() -> !like.isSelected());
        assertEquals("0", like.getText().toString());
        assertEquals(0, feed(id).getInt("likeCount", 0));
        assertEquals(0, pager().getCurrentItem());
    }

    /** Logged out: like, share and "more" ask to log in and change nothing on the server. */
    @Test
    public void loggedOutViewerAsksToLogIn() throws Exception {
        Calls.signUp();
        long id = post("gate #" + fTag, 1);
        AccountHelper.resetAccountInfo();

        EndCell cell = openFromTag();
        // Each of the three buttons must raise the same login dialog, found by its "dialog" tag in
        // the framework fragment manager.
        for (int view : new int[]{R.id.like, R.id.share, R.id.more}) {
            assertTrue(cell.findViewById(view).performClick());
            idle(100);
            android.app.DialogFragment gate = (android.app.DialogFragment) fActivity.getFragmentManager().findFragmentByTag("dialog");
            assertNotNull(gate);
            assertTrue(ShadowDialog.getLatestDialog() == gate.getDialog());
            assertEquals(app().getString(R.string.com_login),
                    ((MaterialDialog) gate.getDialog()).getActionButton(DialogAction.POSITIVE).getText().toString());
            // Dismissed so that the next button's gate is the one found under the tag.
            gate.dismiss();
            idle(100);
        }
        // Only the like count is read back; the share and "more" gates are checked on screen
        // alone.
        assertEquals(0, feed(id).getInt("likeCount", 0));
    }

    /** The author's picture opens the author's profile. */
    @Test
    public void authorPictureOpensProfile() throws Exception {
        Calls.signUp();
        long id = post("profile #" + fTag, 1);
        AccountHelper.resetAccountInfo();

        EndCell cell = openFromTag();
        assertTrue(cell.findViewById(R.id.user_image).performClick());
        waitFor(() -> top() instanceof UserProfileFragment);
        // The profile grid's first cell is the only moment this author posted.
        assertEquals(id, firstCell(R.id.gridView).getData().getId());
    }

    /**
     * A hashtag in the text opens that tag's list; the place opens the place's list, which still shows its own place
     * when one comes back to it from another place opened further on (its moment, the author, their moment elsewhere).
     */
    @Test
    public void hashtagAndPlaceOpenTheirLists() throws Exception {
        Calls.signUp();
        String other = "o" + fTag;
        // Two hashtags give two clickable spans; the test expects the second span to open the list
        // of the second tag.
        post("at the park #" + fTag + " #" + other, 1);
        // Posted with another place and no hashtag, so it is missing from the tag list and is
        // reached only through its author's profile.
        long zoo = post("at the zoo", 1, "Ueno Zoo");

        EndCell cell = openFromTag();
        TextView text = (TextView) cell.findViewById(R.id.text);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        spans[1].onClick(text);
        idle(300);
        assertTrue(top() instanceof TagResultFragment);
        waitFor(() -> ((TextView) top().getView().findViewById(R.id.main_title)).getText().toString().contains(other));

        fActivity.onBackPressed();
        idle(300);
        // Back on the viewer, the park moment's place opens the park's place list.
        assertTrue(current().findViewById(R.id.place).performClick());
        idle(300);
        assertTrue(top() instanceof PlaceResultFragment);

        assertTrue(openFirstCell(R.id.rv).findViewById(R.id.user_image).performClick());
        waitFor(() -> top() instanceof UserProfileFragment);
        // The author's newest moment, the zoo one, comes first in their grid.
        assertEquals(zoo, openFirstCell(R.id.gridView).getItem().getId());
        assertTrue(current().findViewById(R.id.place).performClick());
        waitFor(() -> top() instanceof PlaceResultFragment);
        // Four backs are expected to unwind the zoo's list and the screens opened from the park's
        // list, landing on the park's list, whose title must still name the park.
        for (int i = 0; i < 4; i++) {
            fActivity.onBackPressed();
            idle(300);
        }
        TextView title = (TextView) top().getView().findViewById(R.id.action_bar_title);
        waitFor(() -> title.length() > 0);
        assertEquals("Ueno Park", title.getText().toString());
    }

    /** "more" on someone else's moment: report, pick a reason, the server takes the report. */
    @Test
    public void reportSomeoneElsesMoment() throws Exception {
        Calls.signUp();
        post("report #" + fTag, 1);
        Calls.signUp();

        EndCell cell = openFromTag();
        assertTrue(cell.findViewById(R.id.more).performClick());
        CommonSlideDialog menu = (CommonSlideDialog) latestDialog();
        RecyclerView items = (RecyclerView) menu.findViewById(R.id.rv);
        // On someone else's moment the menu has a single entry, the report.
        assertEquals(1, items.getAdapter().getItemCount());
        items.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
        ReportDialog report = (ReportDialog) ShadowDialog.getLatestDialog();
        ViewGroup reasons = (ViewGroup) report.findViewById(R.id.cell_container);
        // Six reasons are listed; the third one is picked before accept.
        assertEquals(6, reasons.getChildCount());
        fLauncher.tap(reasons.getChildAt(2));
        assertTrue(report.findViewById(R.id.accept).performClick());
        // The report's success is shown in a plain AlertDialog whose message must be rpt_done.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.rpt_done), message.getText().toString());
    }

    /** "more" on one's own private moment: make it public, save it to the gallery, delete it. */
    @Test
    public void ownMomentMadePublicSavedDeleted() throws Exception {
        // The storage permissions let the later gallery save write its file.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Calls.signUp();
        // Status 0 posts a private moment, which the viewer marks with view_private and offers no
        // share button for.
        long id = post("mine #" + fTag, 0);

        EndCell cell = openFromProfile();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.view_private).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.share).getVisibility());

        // A private moment's menu has three entries; the first makes it public, seen as status 1
        // on the server and a share button shown.
        menuItem(cell, 3, 0);
        waitFor(() -> feed(id).getInt("status", -1) == 1);
        waitFor(() -> cell.findViewById(R.id.share).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cell.findViewById(R.id.view_private).getVisibility());

        // Once public the menu has two entries; the first saves to the gallery, announced by a
        // media-scanner broadcast for a non-empty file.
        menuItem(cell, 2, 0);
        waitFor(() -> !shadowOf(app()).getBroadcastIntents().isEmpty());
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);

        // The second entry deletes after a confirm dialog; a positive answer returns to the
        // profile.
        menuItem(cell, 2, 1);
        android.app.DialogFragment confirm = (android.app.DialogFragment) fActivity.getFragmentManager().findFragmentByTag("dialog");
        ((MaterialDialog) confirm.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> top() instanceof UserProfileFragment);
        // feed() is expected to fail with an AssertionError whose cause carries NOT_FOUND once the
        // moment is gone.
        try {
            feed(id);
            fail("still on the server");
        } catch (AssertionError e) {
            assertEquals(ApiResultCode.NOT_FOUND, ((MyException) e.getCause()).getResultCode());
        }
    }

    /** Copy puts the moment's web link on the clipboard; Twitter and LINE without their apps go to the web and the store; Facebook's dialog gets the link. */
    @Test
    public void shareCopiesLinkAndSendsOutside() throws Exception {
        // INTERNET lets the test itself fetch the share link over HTTP.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        Calls.signUp();
        post("share #" + fTag, 1);
        Calls.signUp();

        EndCell cell = openFromTag();
        String url = FeatureHelper.getShareUrl(cell.getItem());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // COPY leaves the share dialog open with copy_alert shown and the link on the clipboard.
        assertEquals(View.VISIBLE, shareTo(cell, COPY).findViewById(R.id.copy_alert).getVisibility());
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied link must answer HTTP 200 when fetched.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // Without the Twitter app installed, a VIEW intent carries the link in its "text" query
        // parameter.
        shareTo(cell, TWITTER);
        Intent tweet = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals(url, Uri.parse(tweet.getDataString()).getQueryParameter("text"));

        shareTo(cell, LINE);
        // Without LINE installed, the store page for the LINE app is opened instead.
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(app()).getNextStartedActivity().getDataString());

        // Facebook goes to its own activity, with the link inside the METHOD_ARGS bundle's params.
        shareTo(cell, FACEBOOK);
        Intent facebook = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertEquals(url, facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    /** "other" downloads the moment, stores it in MediaStore and offers it to every app taking video. */
    @Test
    public void shareVideoToOtherApps() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Calls.signUp();
        post("send #" + fTag, 1);
        Calls.signUp();

        shareTo(openFromTag(), OTHER);
        // A one-element array lets the lambda keep the started intent it consumed.
        final Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("send #" + fTag, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a MediaStore video row; the regex drops the trailing row id, leaving the
        // collection's content URI.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Uri.parse(stream.toString().replaceAll("/\\d+$", "")));
        // The row must exist, be typed video/mp4 and point at a non-empty file.
        try (Cursor row = app().getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("video/mp4", row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
            assertTrue(new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))).length() > 0);
        }
    }

    // ---- the ways in

    /** MainActivity, the list of the hashtag (as the app opens it), a tap on its first cell. */
    private EndCell openFromTag() throws Exception {
        // Adds the hashtag list to the shown tab's stack, the way the app opens it, then taps its
        // first cell.
        fActivity = main();
        top().addFragment(TagResultFragment.createInstance(fTag));
        waitFor(() -> top() instanceof TagResultFragment);
        return openFirstCell(R.id.rv);
    }

    /** MainActivity, the profile tab, a tap on the first moment of one's own grid. */
    private EndCell openFromProfile() throws Exception {
        fActivity = main();
        // Taps the profile tab and waits for its profile screen before picking the grid's first
        // moment.
        fLauncher.tap(fActivity.findViewById(R.id.profile));
        waitFor(() -> top() instanceof UserProfileFragment);
        return openFirstCell(R.id.gridView);
    }

    /** MainActivity started in the Launcher's task, where a person's finger acts on it. */
    private MainActivity main() throws Exception {
        // A new Launcher on each open, so a test that opens the app twice acts on the newest
        // activity.
        fLauncher = new Launcher(null);
        return (MainActivity) fLauncher.start(new Intent(app(), MainActivity.class));
    }

    private EndCell openFirstCell(int list) throws Exception {
        fLauncher.tap(firstCell(list));
        // Waits until the pager's current page has a cell bound to a moment, since the pager lays
        // out after the tap.
        waitFor(() -> current() != null && current().getItem() != null);
        return current();
    }

    /**
     * Polls the top screen's list for the first child that is a FeedCell with data; until one
     * appears it scrolls to position 1 when the adapter has more than one item.
     */
    private FeedCell firstCell(final int list) throws Exception {
        final FeedCell[] first = new FeedCell[1];
        waitFor(() -> {
            RecyclerView rv = top() == null || top().getView() == null ? null : (RecyclerView) top().getView().findViewById(list);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                if (rv.getChildAt(i) instanceof FeedCell && ((FeedCell) rv.getChildAt(i)).getData() != null) {
                    first[0] = (FeedCell) rv.getChildAt(i);
                    return true;
                }
            }
            if (rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1) {
                rv.scrollToPosition(1); // past the profile header, as a person scrolls to the grid
            }
            return false;
        });
        return first[0];
    }

    /** The top screen of the tab shown. */
    private BaseNestedFragment top() {
        // The visible tab is the first MainFragment whose view is shown; its top child screen is
        // returned, or null before any is shown.
        for (Fragment f : fActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && f.getView() != null && f.getView().isShown()) {
                return ((MainFragment) f).getTopChildFragment();
            }
        }
        return null;
    }

    private ViewPager pager() {
        return (ViewPager) fActivity.findViewById(R.id.vp);
    }

    /** The cell of the pager's current page. */
    private EndCell current() {
        ViewPager pager = pager();
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            // Pages are matched by a view tag equal to their Integer position, so a page not yet
            // laid out gives null.
            if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
                return (EndCell) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps "more", checks the menu has that many items and taps one. */
    private static void menuItem(EndCell cell, int items, int which) {
        assertTrue(cell.findViewById(R.id.more).performClick());
        CommonSlideDialog menu = (CommonSlideDialog) latestDialog();
        RecyclerView rv = (RecyclerView) menu.findViewById(R.id.rv);
        assertEquals(items, rv.getAdapter().getItemCount());
        // The item index counts children of the menu's list, which must already be laid out by the
        // idle in latestDialog.
        rv.getChildAt(which).performClick();
        idle(100);
    }

    /**
     * Positions of the targets in the share row; the row alternates target and spacer, so target n
     * is child 2n, e.g. TWITTER 3 is child 6.
     */
    private static final int LINE = 0, FACEBOOK = 1, TWITTER = 3, COPY = 4, OTHER = 5;

    /** Taps share, then the target in the share row (a spacer between two targets). */
    private static CustomShareDialog shareTo(EndCell cell, int target) {
        assertTrue(cell.findViewById(R.id.share).performClick());
        CustomShareDialog share = (CustomShareDialog) latestDialog();
        assertTrue(((ViewGroup) share.findViewById(R.id.list_view)).getChildAt(target * 2).performClick());
        return share;
    }

    private static Dialog latestDialog() {
        // Idles 100 ms so a dialog shown by the preceding click is processed, then insists that it
        // is showing.
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // ---- what the author posts, and what the server holds, through the app's own API and upload layers

    /** A moment with a real clip (the app's intro, made unique by a trailing free box) and a one-frame sprite. */
    private static long post(String title, int status) throws Exception {
        return post(title, status, "Ueno Park");
    }

    /**
     * Reads the intro.mp4 asset fully in 4 KB chunks before appending to it.
     */
    private static long post(String title, int status, String placeName) throws Exception {
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        try (InputStream in = app().getAssets().open("intro.mp4")) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                clip.write(buf, 0, n);
            }
        }
        // Appends a 16-byte box: a big-endian size of 16, the four ASCII letters "free" and an
        // 8-byte nanoTime, so every upload's bytes differ.
        clip.write(ByteBuffer.allocate(16).putInt(16).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(System.nanoTime()).array());

        // A 90 by 160 frame filled with one colour and compressed as JPEG at quality 80.
        Bitmap frame = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // The sprite is six big-endian ints (24 bytes), the last being the JPEG's length, followed
        // by the JPEG itself.
        ByteBuffer sprite = ByteBuffer.allocate(24 + jpeg.size());
        sprite.putInt(1).putInt(3000).putInt(0).putInt(0).putInt(0).putInt(jpeg.size()).put(jpeg.toByteArray());

        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", upload(true, clip.toByteArray()));
        feed.setString("thumbnail_obs_hash", upload(false, sprite.array()));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", title);
        // A random placeId is set for each post, while every post shares the same coordinates.
        feed.setString("placeId", "p" + UUID.randomUUID());
        feed.setString("placeName", placeName);
        feed.setDouble("placeX", 139.77);
        feed.setDouble("placeY", 35.71);
        feed.setInt("status", status);
        feed.setDefaultGeometry(GeometryHelper.createPoint(139.77, 35.71));
        // ok() yields the create call's response, whose result is the new moment's id.
        return ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
    }

    /**
     * Writes the bytes to a temp file in the cache dir, starts the video or thumbnail upload, and
     * runs until the listener records a hash or an error.
     */
    private static String upload(boolean video, byte[] bytes) throws Exception {
        File file = File.createTempFile("upload", ".bin", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        final String[] hash = new String[1];
        final Throwable[] error = new Throwable[1];
        AsyncProgressListener<ObsUploadResponse> listener = new AsyncProgressListener<ObsUploadResponse>() {
            public void onProgressUpdate(float progress) {
            }

            public void onComplete(ObsUploadResponse response) {
                hash[0] = response.getObsHash();
            }

            public void onError(Throwable e) {
                error[0] = e;
            }
        };
        if (video) {
            ObsUploadHelper.uploadVideo(file, listener);
        } else {
            ObsUploadHelper.uploadThumbnail(file, listener);
        }
        Calls.runUntil(() -> hash[0] != null || error[0] != null);
        if (error[0] != null) {
            // An upload error is rethrown as an AssertionError, so the test fails at the post
            // instead of later.
            throw new AssertionError("upload failed", error[0]);
        }
        return hash[0];
    }

    /**
     * Fetches one moment by id and answers the first item of the response, as the server holds it
     * now.
     */
    private static Feature feed(final long id) throws Exception {
        return ok(new Calls.Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getFeed(app(), id, this);
            }
        }).getResult().getItems().get(0);
    }

    /** Runs the main looper until the condition holds; the pager's scroll moves on each frame, as drawing does on a device. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20 s wall-clock deadline; each round advances the pager's scroll, idles the looper 16
        // ms and sleeps 2 ms of real time so that work off the main thread can move on.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("not within 20 s");
            }
            if (fActivity != null && pager() != null) {
                pager().computeScroll();
            }
            idle(16);
            Thread.sleep(2);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
