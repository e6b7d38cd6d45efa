package com.linecorp.moments.ui.recording;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.elvivan.avf.AVFDefaultPTSProvider;
import com.elvivan.avf.AVFPTSProvider;
import com.elvivan.avf.AVFRecorder;
import com.elvivan.avf.AVFRecordingDatasource;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.recording.view.PlaceSearchCell;
import com.linecorp.moments.ui.recording.view.VerticalViewPager;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording, editing and posting a moment (RecordingActivity, PreviewActivity, PostingActivity, PlaceSelectDialog),
 * from MainActivity's record button with the device's back camera (DeviceCamera), against the server replacement.
 * Transcoding, the thumbnail and the upload run on the device's encoder, muxer and GL buffer stand-ins (Device*).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** As in a fresh process: UIHelper.CONTEXT and LocationHelper keep the first Application of the process. */
    @Before
    public void freshProcess() {
        UIHelper.CONTEXT = app();
        ReflectionHelpers.setStaticField(LocationHelper.class, "sInstance", null);
        LocationHelper.init(app());
    }

    // The coach shows as the screen opens, and once a tap puts it away, back and switch-camera show; then hold
    // the screen briefly, a short take ("moving picture") opens the preview of its frames
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordAMoment() throws Exception {
        // the first visit, as after a fresh install (the preferences outlive the tests of one process)
        PreferenceHelper.setSharedPreference("show.recording.coach", true);
        RecordingActivity recording = camera();
        View coach = recording.findViewById(R.id.coachmark);
        assertTrue(coach.isShown());
        assertFalse(recording.findViewById(R.id.switchButton).isShown());
        new Launcher(null).tap(coach);
        assertTrue(recording.findViewById(R.id.back).isShown());
        assertTrue(recording.findViewById(R.id.switchButton).isShown());
        Intent preview = take(recording);
        assertTrue(preview.getBooleanExtra("shortTake", false));
        AVFRecordingDatasource take = (AVFRecordingDatasource) preview.getSerializableExtra("datasource");
        assertTrue(take.openReader().getFrameCount() > 0);
    }

    // A preview left open is offered again on the next recording, and opening it consumes the draft
    @Test
    public void resumeADraft() throws Exception {
        Intent preview = record();
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();
        MaterialDialog offer = (MaterialDialog) openRecording().second;
        assertEquals(app().getString(R.string.take_draft), offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        Intent reopened = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(((AVFRecordingDatasource) preview.getSerializableExtra("datasource")).getVideoFile(),
                ((AVFRecordingDatasource) reopened.getSerializableExtra("datasource")).getVideoFile());
        assertNull(PreviewActivity.getLastIntent(app()));
    }

    // Direction, a horizontal swipe to the next filter, a drag on the speed bar; the post carries the edit
    @Test
    public void editAClip() throws Exception {
        PreviewActivity preview = preview(record());
        preview.findViewById(R.id.directionButton).performClick();
        assertEquals("Forward", text(preview, R.id.indicatorName));

        VerticalViewPager pager = (VerticalViewPager) preview.findViewById(R.id.viewPager);
        drag(pager, 300, 400, -120, 0, 0);
        assertEquals("Lovely", text(preview, R.id.filterName));

        float step = 20 * app().getResources().getDisplayMetrics().density;
        drag(preview.findViewById(R.id.indicator), 10, 10, 0, 2.5f * step, 400);
        idle(500);
        assertEquals(3, pager.getCurrentItem());

        Intent posting = upload(preview);
        assertEquals(2, posting.getIntExtra("filterIndex", -1));
        AVFPTSProvider speed = (AVFPTSProvider) posting.getSerializableExtra("ptsProvider");
        assertTrue(speed instanceof AVFDefaultPTSProvider);
        assertEquals("-2X", speed.getTitle());
    }

    // The clip is transcoded and saved in the gallery folder as an MP4, repeated to at least 3 s
    @Test
    public void saveToGallery() throws Exception {
        final PreviewActivity preview = preview(record());
        preview.findViewById(R.id.saveButton).performClick();
        assertTrue(preview.isShowingProgressDialog());
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !preview.isShowingProgressDialog();
            }
        });
        File[] saved = new File(Environment.getExternalStorageDirectory(), "LINE MOMENTS").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        Track video = MovieCreator.build(saved[0].getPath()).getTracks().get(0);
        assertEquals("vide", video.getHandler());
        assertTrue(video.getDuration() >= 3 * video.getTrackMetaData().getTimescale());
    }

    // Caption, lock, the nearest place; after the timeline notice the post is uploaded, shown done in the
    // Following tab, and on the server with its caption, place, video (an MP4) and thumbnail
    @Test
    public void postAMoment() throws Exception {
        Calls.signUp();
        final PostingActivity posting = posting();
        ((EditText) posting.findViewById(R.id.text)).setText("Sunset #jobse");
        posting.findViewById(R.id.lock).performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                idle(50);
                return posting.findViewById(R.id.lock).isSelected();
            }
        });

        posting.findViewById(R.id.post).performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing();
            }
        });
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.post_timeline_msg), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] home = new Intent[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                home[0] = shadowOf(posting).getNextStartedActivity();
                return home[0] != null;
            }
        });
        assertFalse(PreferenceHelper.getSharedPreference("show.timeline.notice", true));
        assertNull(PreviewActivity.getLastIntent(app()));

        final ViewGroup cells = (ViewGroup) Tabs.start(home[0]).findViewById(R.id.progressLayout);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                idle(50);
                return cells.getChildCount() == 1 && app().getString(R.string.upload_finish).equals(
                        ((TextView) cells.getChildAt(0).findViewById(R.id.notice)).getText().toString());
            }
        });
        Tabs.close();
        final String me = AccountHelper.getUserId();
        Feature posted = Calls.ok(new Calls.Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getUserFeeds(app(), me, new Page<Feature>(0L, 10), this);
            }
        }).getResult().getItems().get(0);
        assertEquals("Sunset #jobse", posted.getString("title", null));
        assertEquals("Tokyo Tower", posted.getString("placeName", null));
        byte[] video = download(posted.getString("video_obs_hash", null));
        assertEquals("vide", MovieCreator.build(new MemoryDataSourceImpl(video)).getTracks().get(0).getHandler());
        byte[] thumbnail = download(posted.getString("thumbnail_obs_hash", null));
        assertNotNull(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
    }

    // Gate: logged out, the place is hidden and posting asks to log in
    @Test
    public void postingAsksToLogIn() throws Exception {
        AccountHelper.resetAccountInfo();
        PostingActivity posting = posting();
        assertEquals(View.INVISIBLE, posting.findViewById(R.id.location_text).getVisibility());
        posting.findViewById(R.id.post).performClick();
        idle(100);
        MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.login_alert_msg), login.getContentView().getText().toString());
    }

    // Near places, then an autocompleted place without a point (completed by detailPlace), then location off
    @Test
    public void chooseAPlace() throws Exception {
        Calls.signUp();
        final PostingActivity posting = posting();
        posting.findViewById(R.id.location_text).performClick();
        idle(100);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = dialog.findViewById(R.id.lw);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        assertEquals("Tokyo Tower", ((Place) list.getAdapter().getItem(1)).name);

        dialog.findViewById(R.id.search).performClick();
        ((EditText) dialog.findViewById(R.id.et)).setText("skytree");
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                idle(60);
                return list.getChildCount() > 0 && list.getChildAt(0) instanceof PlaceSearchCell;
            }
        });
        PlaceSearchCell cell = (PlaceSearchCell) list.getChildAt(0);
        assertEquals(0, cell.getData().x, 0);
        cell.performClick();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Tokyo Skytree".equals(text(posting, R.id.location_text));
            }
        });
        assertFalse(dialog.isShowing());

        posting.findViewById(R.id.location_text).performClick();
        idle(100);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lw)).getChildAt(0).performClick();
        assertEquals(app().getString(R.string.loc_off), text(posting, R.id.location_text));
    }

    // ---- the way in: MainActivity's record button, the camera, a touch on the preview

    private static Intent record() throws Exception {
        RecordingActivity recording = camera();
        View coach = recording.findViewById(R.id.coachmark);
        if (coach.isShown()) {
            // shown on the first visit of the process's preferences only
            new Launcher(null).tap(coach);
        }
        return take(recording);
    }

    /** The recording screen with the back camera, as MainActivity's record button opens it. */
    private static RecordingActivity camera() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        return (RecordingActivity) openRecording().first;
    }

    /** A touch held on the camera's preview until the screen opens the preview of the take. */
    private static Intent take(RecordingActivity recording) throws Exception {
        final AVFRecorder recorder = (AVFRecorder) recording.findViewById(R.id.cameraPreview);
        // The platform hands the TextureView its surface once drawn in hardware, which Robolectric never does
        TextureView texture = recorder.findViewById(com.elvivan.avf.R.id.textureView);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        idle(10);
        final Camera camera = ReflectionHelpers.getField(recorder, "fCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        final byte[] frame = new byte[1280 * 720 * 3 / 2];
        long t = SystemClock.uptimeMillis();
        recorder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
        // One frame while held: the take's time runs from its first frame, so on a slow machine too it is short
        shadowOf(camera).invokePreviewCallback(frame);
        idle(40);
        recorder.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 235, 0));
        final Application app = (Application) app();
        final Intent[] started = new Intent[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (recorder.isRecording()) {
                    shadowOf(camera).invokePreviewCallback(frame);
                }
                Thread.sleep(40);
                idle(40);
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(PreviewActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** MainActivity's record button, and the recording screen it opens; second: the dialog it shows, if any. */
    private static android.util.Pair<Object, Dialog> openRecording() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        main.findViewById(R.id.recording).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
        idle(500);
        return android.util.Pair.create((Object) recording, ShadowDialog.getLatestDialog());
    }

    private static PreviewActivity preview(Intent intent) {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        idle(600);
        preview.findViewById(R.id.coachmark).performClick();
        return preview;
    }

    private static Intent upload(PreviewActivity preview) {
        preview.findViewById(R.id.uploadButton).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(PostingActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The posting screen as the preview opens it, with a GPS fix at Tokyo Tower arriving once it asks. */
    private PostingActivity posting() throws Exception {
        Intent intent = upload(preview(record()));
        final PostingActivity posting = Robolectric.buildActivity(PostingActivity.class, intent).setup().get();
        idle(100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6586);
        fix.setLongitude(139.7454);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        if (posting.findViewById(R.id.location_text).getVisibility() == View.VISIBLE) {
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return "Tokyo Tower".equals(text(posting, R.id.location_text));
                }
            });
        }
        return posting;
    }

    /** A finger put down at (x, y), held for holdMs, moved by (dx, dy) and lifted. */
    private static void drag(View view, float x, float y, float dx, float dy, long holdMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 80, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(50);
    }

    /** An object from the server's storage, as the app's player and image loader fetch it. */
    private static byte[] download(String hash) throws Exception {
        try (InputStream in = new URL(Host.start().url() + "/cdn/" + hash).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
