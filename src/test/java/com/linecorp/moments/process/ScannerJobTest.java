/*
 * Drives the auto-made moment end to end under Robolectric. The first test writes four JPEGs,
 * inserts each into DeviceMediaStore and hands its row URI to NewContentsReceiver. It then
 * advances the main looper and waits for a notification, whose content intent must open
 * PreviewActivity on the burst and whose delete intent must remove the sprite file. The second
 * test builds JobParameters by reflection and checks that MediaContentJob registers job 0 again.
 * The third test sends a dismissal with a path that leaves the cache through ".." and checks that
 * the file survives.
 */
package com.linecorp.moments.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.linecorp.moments.DeviceMediaStore;
import com.linecorp.moments.Host;
import com.linecorp.moments.MediaContentJob;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.library.PhotoDataSource;
import com.linecorp.moments.ui.recording.PreviewActivity;
import com.linecorp.moments.ui.recording.view.VerticalViewPager;
import com.linecorp.moments.util.DeleteTempFileReceiver;
import com.linecorp.moments.util.NewContentsReceiver;
import com.linecorp.moments.util.UIHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The auto-made moment: a burst of photos reaches the gallery, the camera's new-picture broadcast hands each to
 * the Scanner, which builds a sprite of the burst and posts a notification that opens the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobTest {

    /**
     * Runs once before any test of the class, so every test here shares what Host.start sets up.
     */
    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** As in a fresh process: UIHelper.CONTEXT and Scanner.SCAN_DIR keep the first Application of the process. */
    @Before
    public void freshProcess() {
        UIHelper.CONTEXT = app();
        // SCAN_DIR is placed under getCacheDir(), the only area whose files the third test shows
        // the dismissal receiver will delete.
        Scanner.SCAN_DIR = new File(app().getCacheDir(), "auto_build_v4");
    }

    @Test
    public void aBurstOfPhotosBecomesAMoment() throws Exception {
        // Registers DeviceMediaStore under MediaStore.AUTHORITY, so the inserts below and any
        // later lookup of the returned URIs reach the same rows.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        // One base time for the burst: the photos are dated taken, +2000, +4000 and +6000 ms, a
        // 6-second span.
        long taken = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            File photo = new File(dcim, "IMG_" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            // Red is 0, 60, 120 and 180 for i = 0..3, so no two frames are the same image.
            bitmap.eraseColor(Color.rgb(60 * i, 120, 200));
            FileOutputStream out = new FileOutputStream(photo);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues row = new ContentValues();
            row.put(ImageColumns.DATA, photo.getPath());
            row.put(ImageColumns.DATE_TAKEN, taken + 2000 * i);
            // WIDTH and HEIGHT match the 400×300 bitmap actually written to disk.
            row.put(ImageColumns.WIDTH, 400);
            row.put(ImageColumns.HEIGHT, 300);
            Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            // the camera app's broadcast for each picture, as the system delivers it to the receiver
            new NewContentsReceiver().onReceive(app(), new Intent("android.hardware.action.NEW_PICTURE", uri));
        }
        // Moves the main looper's clock 13 s ahead, so tasks posted with delays up to that long
        // run; work on other threads may still be pending, hence the poll below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until at least one notification has been posted.
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).size() > 0;
            }
        });
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.noti_auto_msg), shadowOf(notification).getContentText().toString());
        // A non-null EXTRA_PICTURE means the notification carries a big picture.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // getSavedIntent exposes the Intent wrapped by the PendingIntent, so the activity can be
        // built from it without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, tap).setup().get();
        VerticalViewPager speeds = (VerticalViewPager) preview.findViewById(R.id.viewPager);
        // The speed pager must open on its third page (index 2).
        assertEquals(2, speeds.getCurrentItem());
        PhotoDataSource moment = (PhotoDataSource) tap.getSerializableExtra("datasource");
        // Four frames, one for each photo inserted above.
        assertEquals(4, moment.openReader().getFrameCount());

        // The delete intent names the sprite in its "path" extra; the file must exist before the
        // dismissal is sent.
        Intent dismiss = shadowOf(notification.deleteIntent).getSavedIntent();
        File sprite = new File(dismiss.getStringExtra("path"));
        assertTrue(sprite.exists());
        notification.deleteIntent.send();
        // send() only queues the broadcast; idling the main looper runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sprite.exists());
    }

    /** The camera's content trigger fires once: the job, run by the system for a new image, schedules it again. */
    @Test
    public void theJobSchedulesTheCameraTriggerAgain() {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears any job with id 0, so getPendingJob(0) below can only see what onStartJob
        // scheduled.
        scheduler.cancel(0);
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // JobParameters has no public constructor, so the hidden one is called with its arguments
        // in declared order. The triggered URIs hold image row 1 and the authorities hold
        // MediaStore.AUTHORITY.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null),
                from(String.class, null), from(int.class, 0), from(PersistableBundle.class, new PersistableBundle()),
                from(Bundle.class, new Bundle()), from(ClipData.class, null), from(int.class, 0),
                from(boolean.class, false), from(boolean.class, false), from(boolean.class, false),
                from(Uri[].class, new Uri[]{image}), from(String[].class, new String[]{MediaStore.AUTHORITY}),
                from(Network.class, null));
        // create() runs the service's onCreate before onStartJob is called directly, as the system
        // would do.
        Robolectric.buildService(MediaContentJob.class).create().get().onStartJob(params);
        JobInfo trigger = scheduler.getPendingJob(0);
        assertNotNull(trigger);
        // The trigger watches the whole image collection URI, not the single row URI passed in.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, trigger.getTriggerContentUris()[0].getUri());
    }

    /** The dismissal broadcast deletes only inside the app's cache, also through "..". */
    @Test
    public void aTempFileOutsideTheCacheIsKept() throws Exception {
        File outside = new File(app().getFilesDir(), "keep.jpg");
        assertTrue(outside.createNewFile());
        Intent dismiss = new Intent(Scanner.DELETE_TEMP_FILE_ACTION);
        // Read as text, the path starts with the cache directory; resolved, ".." leads to the
        // sibling files directory, so the file surviving shows the receiver judges the resolved
        // location.
        dismiss.putExtra("path", app().getCacheDir() + "/../files/keep.jpg");
        new DeleteTempFileReceiver().onReceive(app(), dismiss);
        assertTrue(outside.exists());
    }
}
