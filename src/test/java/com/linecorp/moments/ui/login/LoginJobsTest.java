package com.linecorp.moments.ui.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.WebViewActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J34-J38: LINE login, registration and profile editing (RegisterActivity), the profile photo and video, the
 * legal pages; started as the app starts them, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J34 + J35 (register mode): a new LINE account goes through registration and ends up logged in. */
    @Test
    public void firstLineLoginRegistersTheAccount() throws Exception {
        LoginActivity login = openLogin();
        Intent register = tapLine(login);
        assertTrue(register.getBooleanExtra("for_register", false));
        assertTrue(register.getStringExtra("X-AC-AccessToken").startsWith("LT.U"));

        String id = newId();
        RegisterActivity screen = register(register, "Mika", id);
        assertTrue(screen.isFinishing());
        User me = AccountHelper.getCurrentUser();
        assertEquals(id, me.getId());
        User held = profile(me);
        assertEquals("Mika", held.getDisplayName());
        // The LINE picture was uploaded to the storage and the account points at it.
        assertTrue(held.getImageUrl(), held.getImageUrl().startsWith(MomentsConfig.OBS_DOWNLOAD_URL));

        shadowOf(login).receiveResult(register, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** J34: once registered, the stored LINE user is logged in again on opening the screen, with no tap. */
    @Test
    public void storedLineUserLogsInWithoutATap() throws Exception {
        register(tapLine(openLogin()), "Returning", newId());
        final String before = AccountHelper.getAuthKey();

        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class)).setup().get();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertFalse(before.equals(AccountHelper.getAuthKey()));
    }

    /** J35 rules: an id of other characters is refused on the device, a taken one by the server; Save comes back. */
    @Test
    public void badOrTakenIdIsRefused() throws Exception {
        User other = Calls.signUp();
        AccountHelper.resetAccountInfo();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, tapLine(openLogin())).setup().get();
        View save = fill(screen, "Mika", "mika.k");
        save.performClick();
        assertEquals(screen.getString(R.string.id_chk_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) screen.findViewById(R.id.profile_id)).setText(other.getId());
        save.performClick();
        waitFor(save, true);
        assertEquals(screen.getString(R.string.id_dup_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(AccountHelper.getCurrentUser());
    }

    /** J35 (edit mode): Settings > Profile opens the editor on the server's profile; the new bio is saved. */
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

    /** J36: a picture picked from the gallery is cropped, uploaded and saved as the profile photo. */
    @Test
    public void galleryPictureBecomesTheProfilePhoto() throws Exception {
        User me = Calls.signUp();
        RegisterActivity editor = openEditor();
        Intent pick = chooseInCameraDialog(editor, 1);
        Intent inner = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, inner.getAction());

        File file = new File(app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        Uri picked = Uri.fromFile(file);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(picked.toString(), crop.getStringExtra("profileImageTempFileUri"));

        final ProfileImageCropActivity cropper = Robolectric.buildActivity(ProfileImageCropActivity.class, crop).setup().get();
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return cropper.findViewById(R.id.captureImage) != null
                        && ((android.widget.ImageView) cropper.findViewById(R.id.captureImage)).getDrawable() != null;
            }
        });
        Tabs.idle();
        cropper.findViewById(R.id.saveButton).performClick();
        finished(cropper);

        View save = ((ActionBar) editor.findViewById(R.id.action_bar)).getRightImage();
        assertTrue(save.isEnabled());
        save.performClick();
        finished(editor);
        String url = profile(me).getImageUrl();
        assertTrue(url.startsWith(MomentsConfig.OBS_DOWNLOAD_URL));
        java.io.InputStream in = new java.net.URL(url).openStream();
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
        System.out.println("held image " + b.getWidth() + "x" + b.getHeight() + " clip " + ((android.widget.ImageView) cropper.findViewById(R.id.captureImage)).getWidth());
    }

    /**
     * J36 (camera) and J37: the photo and video screens open from the camera dialog. Under Robolectric the
     * TextureView never gets a surface, so the camera is not opened: a shot gives no picture and the screen stays.
     */
    @Test
    public void cameraScreensOpenAndStayWithoutACamera() throws Exception {
        Calls.signUp();
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RegisterActivity editor = openEditor();

        Intent photo = chooseInCameraDialog(editor, 0);
        assertEquals(TakeProfileImageActivity.class.getName(), photo.getComponent().getClassName());
        TakeProfileImageActivity camera = Robolectric.buildActivity(TakeProfileImageActivity.class, photo).setup().get();
        camera.findViewById(R.id.touchArea).performClick();
        Tabs.idle();
        assertFalse(camera.isFinishing());
        camera.findViewById(R.id.closeButton).performClick();
        assertTrue(camera.isFinishing());

        Intent video = chooseInCameraDialog(editor, 2);
        assertEquals(RecordProfileVideoActivity.class.getName(), video.getComponent().getClassName());
        RecordProfileVideoActivity recorder = Robolectric.buildActivity(RecordProfileVideoActivity.class, video).setup().get();
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.coachmark).getVisibility());
        recorder.findViewById(R.id.coachmark).performClick();
        assertEquals(View.GONE, recorder.findViewById(R.id.coachmark).getVisibility());
        recorder.findViewById(R.id.closeButton).performClick();
        assertTrue(recorder.isFinishing());
    }

    /** J38: the terms link of the registration screen opens the terms page in WebViewActivity. */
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

    // ---- helpers

    /** The profile tab's Login button, as a logged-out person taps it. */
    private static LoginActivity openLogin() throws Exception {
        MainActivity main = Tabs.open(R.id.profile);
        main.findViewById(R.id.login).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    /** Taps the LINE button and waits for RegisterActivity to be started (a LINE account new to the server). */
    private static Intent tapLine(final LoginActivity login) throws Exception {
        login.findViewById(R.id.line_button).performClick();
        final Intent[] started = new Intent[1];
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(login).getNextStartedActivity();
                if (next != null && next.getComponent().getClassName().equals(RegisterActivity.class.getName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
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
        final Intent[] started = new Intent[1];
        final MainActivity m = main;
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(m).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertFalse(started[0].getBooleanExtra("for_register", true));
        return Robolectric.buildActivity(RegisterActivity.class, started[0]).setup().get();
    }

    /** The camera button's slide dialog, the item at the given position tapped; returns the started intent. */
    private static Intent chooseInCameraDialog(RegisterActivity editor, int position) throws Exception {
        editor.findViewById(R.id.profile_camera).performClick();
        Tabs.idle();
        RecyclerView items = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv);
        items.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 720, items.getMeasuredHeight());
        items.getChildAt(position).performClick();
        Tabs.idle();
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    private static void finished(final Activity activity) throws Exception {
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static void waitFor(final View view, final boolean enabled) throws Exception {
        Tabs.until(new Callable<Boolean>() {
            public Boolean call() {
                return view.isEnabled() == enabled;
            }
        });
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

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
