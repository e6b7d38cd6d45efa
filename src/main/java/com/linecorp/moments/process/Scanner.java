/*
 * Finds bursts of photos in the device's external image store and turns each burst into a
 * thumbnail file and a notification. checkUri widens a shared pending time range from a new
 * photo's capture time and debounces sRunnable. sRunnable calls requestExtMediaScan and retries
 * every 13 seconds while a scan is running. requestExtMediaScan runs scan on a background thread,
 * with the static sRunning flag allowing one scan at a time. scan groups photos newest first into
 * PhotoSets, builds their thumbnails, and posts a notification for each newly built set, up to the
 * given limit.
 */
package com.linecorp.moments.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvivan.avf.AVF;
import com.linecorp.moments.R;
import com.linecorp.moments.push.NotificationHelper;
import com.linecorp.moments.ui.library.PhotoDataSource;
import com.linecorp.moments.ui.recording.PreviewActivity;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Scanner {

    /**
     * The path is computed at class initialization, so AVF.CONTEXT must already be set when this
     * class is first used. The directory holds one thumbnail file per PhotoSet id.
     */
    public static File SCAN_DIR = new File(AVF.CONTEXT.getCacheDir(), "auto_build_v4");

    /**
     * A photo joins the current set only if its DATE_TAKEN, in milliseconds, is within this gap of
     * the set's earliest photo.
     */
    public static final int TERM = 10000;
    /**
     * Stays true from the moment a scan is accepted until onPostExecute runs on the main thread;
     * both requestExtMediaScan and clean refuse to act while it is set.
     */
    private static boolean sRunning = false;

    /**
     * The pending scan range is filled by checkUri. Long.MAX_VALUE and 0 mark an empty range, so
     * the first min and max calls take the new time.
     */
    private static long sScanStartTime = Long.MAX_VALUE;
    private static long sScanEndTime = 0;
    public static final String DELETE_TEMP_FILE_ACTION = "com.linecorp.moments.DELETE_TEMP_FILE";

    /**
     * When a scan is accepted, the pending range is reset, so later photos start a fresh range.
     * When a scan is still running, the runnable tries again in 13 seconds and keeps the range,
     * which may grow meanwhile.
     */
    private static Runnable sRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestExtMediaScan(UIHelper.CONTEXT, sScanStartTime, sScanEndTime, true, Integer.MAX_VALUE)) {
                sScanStartTime = Long.MAX_VALUE;
                sScanEndTime = 0;
            } else {
                UIHelper.HANDLER.postDelayed(this, 13 * 1000);
            }
        }
    };

    /**
     * While another scan runs, returns false and does nothing. Otherwise it stores the range in
     * preferences as "start,end", starts scan on the shared thread pool, and returns true before
     * the scan finishes. Integer.MAX_VALUE as the limit allows a notification for every new set.
     */
    public static boolean requestExtMediaScan(final Context context, final long startTime, final long endTime, final boolean notifyIfNewContentsAvailable, final int numNotificationLimit) {
        if (sRunning) {
            return false;
        }

        PreferenceHelper.setSharedPreference("lastScanTime", startTime + "," + endTime);

        sRunning = true;
        Log.d("MEDIA_SCAN", "start update:" + new Date(startTime).toString() + " ~ " + new Date(endTime).toString());

        AsyncTask<Void, Void, List<PhotoSet>> task = new AsyncTask<Void, Void, List<PhotoSet>>() {

            @Override
            protected List<PhotoSet> doInBackground(Void... param) {
                List<PhotoSet> photoSets = null;

                try {
                    // Any throwable is caught so that onPostExecute still runs and clears
                    // sRunning; otherwise every later scan request would be refused.
                    photoSets = scan(context, startTime, endTime, notifyIfNewContentsAvailable, numNotificationLimit);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                return photoSets;
            }

            @Override
            protected void onPostExecute(List<PhotoSet> param) {
                sRunning = false;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Deletes the thumbnail directory, but only when no scan is running that could be writing into
     * it.
     */
    public static boolean clean() {
        if (sRunning) {
            return false;
        }

        FileHelper.delete(SCAN_DIR);
        return true;
    }

    private static List<PhotoSet> scan(Context context, long startTime, long endTime, boolean notifyIfNewContentsAvailable, final int numNotificationLimit) {
        final String[] PROJECTION_BUCKET = {
                ImageColumns._ID,
                ImageColumns.DATA,
                ImageColumns.DATE_TAKEN,
                ImageColumns.WIDTH,
                ImageColumns.HEIGHT,
                ImageColumns.ORIENTATION};

        // Both ends are inclusive. Rows come newest first, so each photo appended to a set is
        // older and becomes the set's new earliest time.
        String SELECTION_BUCKET = ImageColumns.DATE_TAKEN
                + " >= ?" + " and " + ImageColumns.DATE_TAKEN + " <= ?";

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI,
                PROJECTION_BUCKET, SELECTION_BUCKET, new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                ImageColumns.DATE_TAKEN + " desc");

        if (cur == null) {
            Log.d("MEDIA_SCAN", "invalid cusor");
            return null;
        }

        List<PhotoSet> completedSets = new ArrayList<PhotoSet>();
        PhotoSet currentSet = null;

        Log.d("MEDIA_SCAN", "found new contents:" + cur.getCount());
        // When the cursor is missing or has no rows, the method returns null, not an empty list.
        if (cur.getCount() == 0) {
            cur.close();
            return null;
        }

        while (cur.moveToNext()) {
            long id = cur.getLong(cur.getColumnIndex(ImageColumns._ID));
            String path = cur.getString(cur.getColumnIndex(ImageColumns.DATA));

            long taken = cur.getLong(cur.getColumnIndex(ImageColumns.DATE_TAKEN));

            int width = cur.getInt(cur.getColumnIndex(ImageColumns.WIDTH));
            int height = cur.getInt(cur.getColumnIndex(ImageColumns.HEIGHT));

            Log.d("MEDIA_SCAN", "taken time:" + new Date(taken).toString());

            // Grouping example with TERM 10000: times 100000, 95000 and 88000 each lie within
            // 10000 of the set's earliest time, so they form one set. 70000 is 18000 from 88000,
            // so the three-photo set is recorded and a new set starts at 70000. A set also closes
            // once it holds 10 photos.
            if (currentSet == null) {
                currentSet = new PhotoSet(id);
                currentSet.append(path, taken, width, height);
            } else if (currentSet.compareWithEndTime(taken) < TERM && currentSet.size() < 10) {
                currentSet.append(path, taken, width, height);
            } else {
                // Sets with fewer than 3 photos are dropped. The copy is required because
                // currentSet is cleared and reused just below.
                if (currentSet.size() >= 3) {
                    // record thumbnailset
                    completedSets.add(new PhotoSet(currentSet));
                }

                // re-ititailize
                currentSet.clear();
                // The set takes the id of its newest photo; that id also names its thumbnail file
                // and later its notification.
                currentSet.setId(id);
                currentSet.append(path, taken, width, height);
            }
        }
        cur.close();

        // The loop never closes the last open set, so it is recorded here.
        if (currentSet != null && currentSet.size() >= 3) {
            completedSets.add(new PhotoSet(currentSet));
        }

        int newContents = 0;
        List<PhotoSet> readyPhotoSets = new ArrayList<PhotoSet>();
        // buildThumbnail writes into this directory, so the directory must exist first.
        SCAN_DIR.mkdirs();

        // Only sets whose thumbnail was newly built count as new content. Sets that were already
        // built or that failed get no notification.
        for (PhotoSet photoSet : completedSets) {
            switch (photoSet.buildThumbnail()) {
                case 1:
                    newContents++;
                    readyPhotoSets.add(photoSet);

                    break;
                case 0: // already
                case -1: // exception
                default:
                    break;
            }

            Log.d("MOMENTS_SCAN", "PHOTO_SET:" + photoSet.size());
        }

        // When notification was requested and nothing new was built, an empty list is returned and
        // nothing is posted.
        if (notifyIfNewContentsAvailable && newContents == 0) {
            Log.d("MOMENTS_SCAN", "NO NEW CONTENTS");
            return Collections.emptyList();
        }

        int notificationCount = 0;
        for (PhotoSet photoSet : readyPhotoSets) {
            // The post-increment counts before the check: with a limit of 2, the first two sets
            // are notified and the third ends the loop.
            if (notificationCount++ >= numNotificationLimit) {
                return readyPhotoSets;
            }
            // The set id, cast to int, serves as both the PendingIntent request code and the
            // notification id, so each set gets its own intents and notification slot.
            int id = (int) photoSet.getId();

            Log.d("Photo", ">>>>>>> ID:" + id);
            Log.d("Photo", ">>>>>>> Image Path:" + photoSet.getImagePath());

            Intent notificationIntent = new Intent(context, PreviewActivity.class);
            notificationIntent.putExtra("datasource", new PhotoDataSource(photoSet.getImagePath()));
            notificationIntent.putExtra("shortTake", true);
            notificationIntent.putExtra("thumbnailPlayTerm", 1);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Dismissing the notification broadcasts DELETE_TEMP_FILE_ACTION carrying the
            // thumbnail path.
            Intent deleteTempFileIntent = new Intent();
            deleteTempFileIntent.setAction(DELETE_TEMP_FILE_ACTION);
            deleteTempFileIntent.putExtra("path", photoSet.getImagePath());
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, id, deleteTempFileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int smallIconResId = R.mipmap.app_icon;
            // On API 21 and later, the white notification drawable replaces the app icon.
            if (Build.VERSION.SDK_INT >= 21) {
                smallIconResId = R.drawable.noti_white;
            }

            NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
            bigStyle.bigPicture(photoSet.getBitmap());
            bigStyle.setBigContentTitle(context.getResources().getString(R.string.svc_name));
            bigStyle.setSummaryText(context.getResources().getString(R.string.noti_auto_msg));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setStyle(bigStyle)
                    .setDefaults(
                            Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentTitle(
                            context.getResources().getString(R.string.svc_name))
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setLargeIcon(NotificationHelper.getCircleBitmap(photoSet.getBitmap()))
                    .setSmallIcon(smallIconResId)
                    .setDeleteIntent(deleteIntent)
                    .setColor(Color.parseColor("#7692a8"))
                    .setContentText(context.getResources().getString(R.string.noti_auto_msg));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, builder.build());
        }

        return readyPhotoSets;
    }

    public static void checkUri(Context context, Uri uri) {
        Log.d("Scanner", "checkUri");
        try {
            // Widen the pending scan range by the taken time of the new photo and reschedule the scan
            String[] projection = { MediaStore.Images.Media.DATE_TAKEN };
            Cursor c = context.getContentResolver().query(uri,
                    projection, null, null, null);
            if (c != null) {
                // Only the first row is read. A uri with no rows leaves the range unchanged but
                // still reschedules the scan.
                if (c.moveToNext()) {
                    long taken = c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    sScanStartTime = Math.min(sScanStartTime, taken);
                    sScanEndTime = Math.max(sScanEndTime, taken);
                }
                c.close();
            }

            Log.d("Scanner", "onReceive:" + new Date(sScanEndTime).toString());

            // Cancelling before reposting restarts the delay, so a burst of new photos leads to
            // one scan 13 seconds after the last call.
            UIHelper.HANDLER.removeCallbacks(sRunnable);
            UIHelper.HANDLER.postDelayed(sRunnable, 13 * 1000);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
