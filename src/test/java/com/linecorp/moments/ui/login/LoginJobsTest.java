package com.linecorp.moments.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivan.avf.AVFRecorder;
import com.linecorp.moments.Calls;
import com.linecorp.moments.DeviceCamera;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.WebViewActivity;
import com.linecorp.moments.ui.setting.ProfileVideoCropActivity;
import com.linecorp.moments.ui.setting.RecordProfileVideoActivity;
import com.linecorp.moments.ui.setting.TakeProfileImageActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.StringHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LINE login, registration, profile editing, photo and video, legal pages; against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** Register mode: a new LINE account goes through registration and ends up logged in. */
    @Test
    public void firstLineLoginRegistersTheAccount() throws Exception {
        LoginActivity login = openLogin();
        Intent register = tapLine(login);
        assertTrue(register.getBooleanExtra("for_register", false));
        String id = newId();
        RegisterActivity screen = register(register, "Mika", id);
        User held = profile(AccountHelper.getCurrentUser());
        assertEquals(id + " Mika", held.getId() + " " + held.getDisplayName());
        // The LINE picture was uploaded to the storage and the account points at it.
        assertTrue(held.getImageUrl(), held.getImageUrl().startsWith(MomentsConfig.OBS_DOWNLOAD_URL));

        shadowOf(login).receiveResult(register, shadowOf(screen).getResultCode(), null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Backing out of registration leaves the login screen open, with nobody logged in. */
    @Test
    public void backingOutOfRegistrationKeepsTheLoginScreen() throws Exception {
        LoginActivity login = openLogin();
        Intent register = tapLine(login);
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        ((ActionBar) screen.findViewById(R.id.action_bar)).getLeftImage().performClick();
        finished(screen);
        shadowOf(login).receiveResult(register, shadowOf(screen).getResultCode(), null);
        assertFalse(login.isFinishing());
        assertFalse(AccountHelper.isLogin());
    }

    /** Once registered, the stored LINE user is logged in again on opening the screen, with no tap. */
    @Test
    public void storedLineUserLogsInWithoutATap() throws Exception {
        register(tapLine(openLogin()), "Returning", newId());
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class)).setup().get();
        finished(again);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    /** Rules: an id of other characters is refused on the device, a taken one by the server; Save comes back. */
    @Test
    public void badOrTakenIdIsRefused() throws Exception {
        User other = Calls.signUp();
        AccountHelper.resetAccountInfo();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, tapLine(openLogin())).setup().get();
        final View save = fill(screen, "Mika", "mika.k");
        save.performClick();
        assertEquals(screen.getString(R.string.id_chk_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) screen.findViewById(R.id.profile_id)).setText(other.getId());
        save.performClick();
        Tabs.until(() -> save.isEnabled());
        assertEquals(screen.getString(R.string.id_dup_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(AccountHelper.getCurrentUser());
    }

    /** Edit mode: Settings > Profile opens the editor on the server's profile; the new bio is saved. */
    @Test
    public void profileIsEditedFromSettings() throws Exception {
        User me = Calls.signUp();
        RegisterActivity editor = openEditor();
        assertEquals(me.getId(), ((EditText) editor.findViewById(R.id.profile_id)).getText().toString());
        View save = ((ActionBar) editor.findViewById(R.id.action_bar)).getRightImage();
        assertFalse(save.isEnabled());

        ((EditText) editor.findViewById(R.id.profile_comment_text)).setText("Tokyo walks ☕");
        save.performClick();
        finished(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Tokyo walks ☕", StringHelper.decode(profile(me).getTodayBio()));
    }

    /** A picture picked from the gallery is cropped, uploaded and saved as the profile photo. */
    @Test
    public void galleryPictureBecomesTheProfilePhoto() throws Exception {
        User me = Calls.signUp();
        RegisterActivity editor = openEditor();
        Intent pick = chooseInCameraDialog(editor, 1);
        File file = new File(app().getCacheDir(), "picked.jpg");
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        photoIsCroppedAndSaved(me, editor, shadowOf(editor).getNextStartedActivityForResult().intent);
    }

    /** A shot of the front camera, a touch on its preview, is cropped, uploaded and saved as the profile photo. */
    @Test
    public void takenPhotoBecomesTheProfilePhoto() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceCamera.mount();
        User me = Calls.signUp();
        RegisterActivity editor = openEditor();
        TakeProfileImageActivity shot = Robolectric.buildActivity(TakeProfileImageActivity.class,
                chooseInCameraDialog(editor, 0)).setup().get();
        // The platform hands the preview its surface once drawn in hardware, which Robolectric never does.
        ((TextureView) shot.findViewById(com.elvivan.avf.R.id.textureView)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        Tabs.idle();
        shot.findViewById(R.id.touchArea).performClick();
        photoIsCroppedAndSaved(me, editor, started(ProfileImageCropActivity.class, () -> {
            DeviceCamera.frames();
            return true;
        }));
    }

    /** The crop screen saves the photo; the editor's Save keeps it: the server holds the 512 x 512 crop. */
    private static void photoIsCroppedAndSaved(User me, RegisterActivity editor, Intent crop) throws Exception {
        final ProfileImageCropActivity cropper = Robolectric.buildActivity(ProfileImageCropActivity.class, crop).setup().get();
        Tabs.until(() -> ((ImageView) cropper.findViewById(R.id.captureImage)).getDrawable() != null);
        Tabs.idle();
        cropper.findViewById(R.id.saveButton).performClick();
        finished(cropper);

        ((ActionBar) editor.findViewById(R.id.action_bar)).getRightImage().performClick();
        finished(editor);
        String url = profile(me).getImageUrl();
        assertTrue(url.startsWith(MomentsConfig.OBS_DOWNLOAD_URL));
        try (InputStream in = new URL(url).openStream()) {
            Bitmap held = BitmapFactory.decodeStream(in);
            assertEquals("512x512", held.getWidth() + "x" + held.getHeight());
        }
    }

    /**
     * A take of the front camera reaches the crop screen, a cell a frame; the crop is transcoded and uploaded,
     * and the editor's Save keeps it as the profile's picture and video.
     */
    @Test
    public void profileVideoIsRecordedAndCropped() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceCamera.mount();
        User me = Calls.signUp();
        RegisterActivity editor = openEditor();
        RecordProfileVideoActivity screen = Robolectric.buildActivity(RecordProfileVideoActivity.class,
                chooseInCameraDialog(editor, 2)).setup().get();
        screen.findViewById(R.id.coachmark).performClick();
        final AVFRecorder recorder = (AVFRecorder) screen.findViewById(R.id.cameraPreview);
        // The platform hands the preview its surface once drawn in hardware, which Robolectric never does.
        ((TextureView) recorder.findViewById(com.elvivan.avf.R.id.textureView)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);
        Tabs.idle();
        // Frames come as the looper's clock passes, not by moving it on: while the take runs, its progress ticks
        // draw, and a frame that moves the clock can make the next tick due at once, so the looper never idles.
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        recorder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 235, 0));
        recorder.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160, 235, 0));
        Intent crop = started(ProfileVideoCropActivity.class, () -> {
            DeviceCamera.frames();
            return true;
        });
        ShadowChoreographer.setPaused(false);

        final ProfileVideoCropActivity cropper = Robolectric.buildActivity(ProfileVideoCropActivity.class, crop).setup().get();
        assertTrue(((ViewGroup) cropper.findViewById(R.id.thumbnailList)).getChildCount() > 0);
        cropper.findViewById(R.id.saveButton).performClick();
        finished(cropper);
        ((ActionBar) editor.findViewById(R.id.action_bar)).getRightImage().performClick();
        finished(editor);
        User held = profile(me);
        assertTrue(held.getImageUrl().startsWith(MomentsConfig.OBS_DOWNLOAD_URL));
        assertNotNull(held.getThumbnailHash());
    }

    /** The terms link of the registration screen opens the terms page in WebViewActivity. */
    @Test
    public void termsLinkOpensTheLegalPage() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, tapLine(openLogin())).setup().get();
        TextView agree = (TextView) screen.findViewById(R.id.agree_terms_and_policy);
        String terms = screen.getString(R.string.agree_tos);
        Spannable text = (Spannable) agree.getText();
        int at = text.toString().indexOf(terms);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(agree);

        Intent page = shadowOf(screen).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals(MomentsConfig.LAN_TERM_URL, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(terms, ((ActionBar) web.findViewById(R.id.action_bar)).getCenterText().getText().toString());
    }


    /** The profile tab's Login button, as a logged-out person taps it. */
    private static LoginActivity openLogin() throws Exception {
        MainActivity main = Tabs.open(R.id.profile);
        main.findViewById(R.id.login).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** Taps the LINE button: a LINE account new to the server is sent to RegisterActivity. */
    private static Intent tapLine(LoginActivity login) throws Exception {
        login.findViewById(R.id.line_button).performClick();
        return started(RegisterActivity.class, null);
    }

    /** Runs the main looper (and the step) until an activity of the type is started. */
    private static Intent started(final Class<?> type, final Callable<Boolean> step) throws Exception {
        final Intent[] started = new Intent[1];
        Tabs.until(() -> {
            if (step != null) {
                step.call();
            }
            Tabs.idle();
            Intent next = shadowOf((Application) app()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static View fill(RegisterActivity screen, String name, String id) {
        ((EditText) screen.findViewById(R.id.profile_name)).setText(name);
        ((EditText) screen.findViewById(R.id.profile_id)).setText(id);
        screen.findViewById(R.id.check).performClick();
        return ((ActionBar) screen.findViewById(R.id.action_bar)).getRightImage();
    }

    private static RegisterActivity register(Intent intent, String name, String id) throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        fill(screen, name, id).performClick();
        finished(screen);
        return screen;
    }

    /** Own profile tab > settings icon > Profile row, as the signed-in person taps them. */
    private static RegisterActivity openEditor() throws Exception {
        MainActivity main = Tabs.open(R.id.profile);
        ((ActionBar) Tabs.top(main).getView().findViewById(R.id.action_bar)).getRightImage().performClick();
        Tabs.idle();
        Tabs.top(main).getView().findViewById(R.id.setting_profile).performClick();
        Intent editor = started(RegisterActivity.class, null);
        assertFalse(editor.getBooleanExtra("for_register", true));
        return Robolectric.buildActivity(RegisterActivity.class, editor).setup().get();
    }

    /** The camera button's slide dialog, the item at the position tapped; returns the started intent. */
    private static Intent chooseInCameraDialog(RegisterActivity editor, int position) throws Exception {
        editor.findViewById(R.id.profile_camera).performClick();
        Tabs.idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv)).getChildAt(position).performClick();
        Tabs.idle();
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static void finished(final Activity activity) throws Exception {
        Tabs.until(() -> activity.isFinishing());
    }

    /** The profile the server now holds. */
    private static User profile(final User user) throws Exception {
        return ok(new Calls.Call<UserProfileResponse>() {
            public void send() {
                ApiHelper.getUserProfile(app(), String.valueOf(user.getUserId()), this);
            }
        }).getResult().getUserInfo();
    }

    private static String newId() {
        return "m" + Long.toString(System.nanoTime(), 36);
    }

    /** By a finger: an id with a period is refused with a message that names only what the id may hold. */
    @Test
    public void idWithAPeriodIsRefusedWithTheRule() throws Exception {
        AccountHelper.resetAccountInfo();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, tapLine(openLogin())).setup().get();
        ((EditText) screen.findViewById(R.id.profile_name)).setText("Mika");
        ((EditText) screen.findViewById(R.id.profile_id)).setText("mika.t");
        Launcher finger = new Launcher(null);
        finger.tap(screen.findViewById(R.id.check));
        finger.tap(((ActionBar) screen.findViewById(R.id.action_bar)).getRightImage());
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals(screen.getString(R.string.id_chk_msg), message.toString());
        assertFalse(message.toString(), message.toString().contains("period"));
        assertNull(AccountHelper.getCurrentUser());
    }
}
