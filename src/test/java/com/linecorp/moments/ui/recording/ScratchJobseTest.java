package com.linecorp.moments.ui.recording;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchJobseTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    public static class Media extends ContentProvider {
        SQLiteDatabase db;
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, datetaken integer, width integer, height integer, orientation integer)");
            return true;
        }
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            String last = uri.getLastPathSegment();
            if (last.matches("\\d+")) { sel = "_id = ?"; args = new String[]{last}; }
            return db.query("images", p, sel, args, null, null, sort);
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, v))); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void record() throws Exception {
        ShadowLog.stream = System.out;
        Context app = Calls.app();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        com.linecorp.moments.ui.MainActivity main = Robolectric.buildActivity(com.linecorp.moments.ui.MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(com.linecorp.moments.R.id.recording).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent rec = shadowOf(main).getNextStartedActivity();
        System.out.println("rec intent " + rec);
        RecordingActivity ra = Robolectric.buildActivity(RecordingActivity.class, rec).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        com.elvivan.avf.AVFRecorder recorder = ra.findViewById(com.linecorp.moments.R.id.cameraPreview);
        android.view.TextureView tv = recorder.findViewById(com.elvivan.avf.R.id.textureView);
        System.out.println("tv " + tv + " size " + recorder.getWidth() + "x" + recorder.getHeight() + " coach " + ra.findViewById(com.linecorp.moments.R.id.coachmark).getVisibility());
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), recorder.getWidth(), recorder.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("exception " + recorder.getException());
        android.hardware.Camera cam = org.robolectric.shadows.ShadowCamera.getLastOpenedCamera();
        System.out.println("cam " + cam);
        ra.findViewById(com.linecorp.moments.R.id.coachmark).performClick();
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        for (int k = 0; k < 3; k++) { shadowOf(cam).invokePreviewCallback(frame); Thread.sleep(40); }
        long t0 = android.os.SystemClock.uptimeMillis();
        int x = recorder.getWidth() / 2, y = recorder.getHeight() / 2;
        recorder.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 0; k < 10; k++) { shadowOf(cam).invokePreviewCallback(frame); Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); }
        recorder.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 400, android.view.MotionEvent.ACTION_UP, x, y, 0));
        for (int k = 0; k < 40; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
        Intent prev = shadowOf(ra).getNextStartedActivity();
        System.out.println("preview intent " + prev + " " + (prev == null ? null : prev.getExtras()) + " exc " + recorder.getException());
        if (prev != null) {
            PreviewActivity pa = Robolectric.buildActivity(PreviewActivity.class, prev).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("preview pager " + ((android.view.ViewGroup) pa.findViewById(com.linecorp.moments.R.id.viewPager)).getChildCount());
            pa.findViewById(com.linecorp.moments.R.id.coachmark).performClick();
            pa.findViewById(com.linecorp.moments.R.id.saveButton).performClick();
            for (int k = 0; k < 40; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("save dialog " + d + " showing " + (d != null && d.isShowing()));
            android.app.AlertDialog ad = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("alert " + (ad == null ? null : shadowOf(ad).getMessage()));
        }
    }

    @Test
    public void scan() throws Exception {
        ShadowLog.stream = System.out;
        Context app = Calls.app();
        Robolectric.setupContentProvider(Media.class, "media");
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        long t = System.currentTimeMillis();
        Uri last = null;
        for (int i = 0; i < 4; i++) {
            Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(i * 60, 90, 200));
            File f = new File(dir, "IMG_" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues v = new ContentValues();
            v.put("_data", f.getPath()); v.put("datetaken", t + i * 2000); v.put("width", 400); v.put("height", 300); v.put("orientation", 0);
            last = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            Intent in = new Intent("android.hardware.action.NEW_PICTURE");
            in.setDataAndType(last, "image/jpeg");
            new com.linecorp.moments.util.NewContentsReceiver().onReceive(app, in);
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int k = 0; k < 100 && shadowOf(nm).getAllNotifications().isEmpty(); k++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTI " + n + " " + shadowOf(n).getContentText() + " big " + n.extras);
            System.out.println("intent " + shadowOf(n.contentIntent).getSavedIntent() + " del " + shadowOf(n.deleteIntent).getSavedIntent());
        }
 
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        org.robolectric.android.controller.ActivityController<PreviewActivity> pc = Robolectric.buildActivity(PreviewActivity.class, tap).setup();
        PreviewActivity preview = pc.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        com.linecorp.moments.ui.recording.view.VerticalViewPager vp = preview.findViewById(com.linecorp.moments.R.id.viewPager);
        System.out.println("pager " + vp.getCurrentItem() + " children " + vp.getChildCount() + " coach " + preview.findViewById(com.linecorp.moments.R.id.coachmark).getVisibility());
        preview.findViewById(com.linecorp.moments.R.id.coachmark).performClick();
        preview.findViewById(com.linecorp.moments.R.id.directionButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("name " + ((android.widget.TextView) preview.findViewById(com.linecorp.moments.R.id.indicatorName)).getText());
        preview.findViewById(com.linecorp.moments.R.id.uploadButton).performClick();
        Intent post = shadowOf(preview).getNextStartedActivity();
        System.out.println("post intent " + post + " " + post.getExtras());
        com.linecorp.moments.Calls.signUp();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.6586); loc.setLongitude(139.7454); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        PostingActivity posting = Robolectric.buildActivity(PostingActivity.class, post).setup().get();
        final android.widget.TextView locText = posting.findViewById(com.linecorp.moments.R.id.location_text);
        for (int k = 0; k < 50; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        System.out.println("loc text " + locText.getText() + " vis " + locText.getVisibility());
        ((android.widget.EditText) posting.findViewById(com.linecorp.moments.R.id.text)).setText("Burst at the tower #jobse");
        posting.findViewById(com.linecorp.moments.R.id.post).performClick();
        for (int k = 0; k < 30; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d + " " + (d instanceof android.app.AlertDialog));
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int k = 0; k < 100; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        System.out.println("main " + shadowOf(posting).getNextStartedActivity());
        System.out.println("cache " + app.getCacheDir() + " scan " + com.linecorp.moments.process.Scanner.SCAN_DIR);
    }
}
