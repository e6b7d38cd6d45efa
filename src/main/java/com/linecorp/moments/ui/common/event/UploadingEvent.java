/*
 * Tracks upload state per upload index and broadcasts each change on the default EventBus. start
 * must run first: it caches an entry for the index, and post only updates and broadcasts indices
 * already in sCachedEvents. As a result, progress, error, cancel, complete and restrict calls for
 * an unknown or evicted index are dropped. Each call replaces the cached entry with a new snapshot
 * whose type and fields decide what canCancel, canRetry, hasDone and isRestricted report. complete
 * later removes the entry and broadcasts a TYPE_REMOVE snapshot.
 */
package com.linecorp.moments.ui.common.event;

import android.graphics.Bitmap;

import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.Uploader;
import com.naver.maroon.feature.Feature;

import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class UploadingEvent {
  public static final int TYPE_UPDATE_PROGRESS = 0;
  public static final int TYPE_COMPLETE = 1;
  public static final int TYPE_CANCEL = 2;
  public static final int TYPE_ERROR = 3;
  public static final int TYPE_REMOVE = 4;
  public static final int TYPE_RESTRICT = 5;

  /**
   * Holds the latest snapshot per upload index, kept sorted by index so firstKey gives the
   * smallest one, which start evicts first.
   */
  public static TreeMap<Integer, UploadingEvent> sCachedEvents = new TreeMap<>();

  private final Bitmap fBitmap;
  private final Uploader fUploader;
  private final int fUploadIndex;
  private final float fProgress;
  private final Feature fFeature;
  private Runnable fRetryRunnable;
  private final int fType;
  private final long fLimitDuration;

  private UploadingEvent(int type, Bitmap bitmap, Uploader uploader, int uploadIndex,
      float progress, Runnable retryRunnable, Feature feature, long limitDuration) {

    fType = type;
    fBitmap = bitmap;
    fUploader = uploader;
    fUploadIndex = uploadIndex;
    fProgress = progress;
    fRetryRunnable = retryRunnable;
    fFeature = feature;
    fLimitDuration = limitDuration;
  }

  /**
   * Caches without posting; the entry starts at progress 0 with no uploader, so canCancel is false
   * until the first progress call.
   */
  public static void start(Bitmap bitmap, int uploadIndex) {
    sCachedEvents.put(uploadIndex,
        new UploadingEvent(TYPE_UPDATE_PROGRESS, bitmap, null, uploadIndex, 0.f, null, null, 0));
    // keep only the three most recent uploads
    while (sCachedEvents.size() > 3) {
      // Evicts by smallest index: with 1, 2 and 3 cached, start(4) removes 1.
      sCachedEvents.remove(sCachedEvents.firstKey());
    }
  }

  public static void progress(Bitmap bitmap, Uploader uploader, int uploadIndex, float progress) {
    // Only progress snapshots carry the uploader, so only they make canCancel true.
    post(new UploadingEvent(TYPE_UPDATE_PROGRESS, bitmap, uploader, uploadIndex, progress, null,
        null, 0));
  }

  public static void error(Bitmap bitmap, int uploadIndex, float progress, Runnable retryHandler) {
    // The retry handler is stored so that retry can run it once.
    post(new UploadingEvent(TYPE_ERROR, bitmap, null, uploadIndex, progress, retryHandler, null, 0));
  }

  public static void cancel(Bitmap bitmap, int uploadIndex) {
    post(new UploadingEvent(TYPE_CANCEL, bitmap, null, uploadIndex, 0.f, null, null, 0));
  }

  public static void complete(final Bitmap bitmap, int uploadIndex, Feature feature) {
    post(new UploadingEvent(TYPE_COMPLETE, bitmap, null, uploadIndex, 1.f, null, feature, 0));
    // Final copies let the anonymous Runnable capture the index and feature.
    final int i = uploadIndex;
    final Feature f = feature;
    // After 10000 ms the entry is dropped and a TYPE_REMOVE snapshot is posted straight to
    // EventBus, skipping post, because post would discard it once the index is no longer cached.
    UIHelper.HANDLER.postDelayed(new Runnable() {
      @Override
      public void run() {
        sCachedEvents.remove(i);
        EventBus.getDefault().post(new UploadingEvent(TYPE_REMOVE, bitmap, null, i, 1.f, null, f, 0));
      }
    }, 10000L);
  }

  public static void restrict(Bitmap bitmap, int uploadIndex, long limitDuration) {
    // Progress is set to 1, and limitDuration is carried for getLimitDuration.
    post(new UploadingEvent(TYPE_RESTRICT, bitmap, null, uploadIndex, 1.f, null, null, limitDuration));
  }

  private static void post(UploadingEvent ue) {
    // Indices that were never started, or were already evicted or removed, are ignored, so late
    // callbacks cannot recreate an entry.
    if (sCachedEvents.containsKey(ue.fUploadIndex)) {
      sCachedEvents.put(ue.fUploadIndex, ue);

      EventBus.getDefault().post(ue);
    }
  }

  public float getProgress() {
    return fProgress;
  }

  public Feature getFeature() {
    return fFeature;
  }

  public void cancel() {
    // Only progress snapshots hold an uploader; on any other snapshot this does nothing.
    if (fUploader != null) {
      fUploader.cancel();
    }
  }

  public int getUploadIndex() {
    return fUploadIndex;
  }

  public Bitmap getBitmap() {
    return fBitmap;
  }

  public boolean canCancel() {
    return fUploader != null;
  }

  public boolean canRetry() {
    return fRetryRunnable != null;
  }

  public void retry() {
    if (fRetryRunnable != null) {
      fRetryRunnable.run();
      // Cleared after running, so a second retry call does nothing and canRetry turns false.
      fRetryRunnable = null;
    }
  }

  public boolean hasDone() {
    // Error and restrict snapshots do not count as done.
    return fType == TYPE_CANCEL || fType == TYPE_COMPLETE;
  }

  public boolean isRestricted() {
    return fType == TYPE_RESTRICT;
  }

  public long getLimitDuration() {
    return this.fLimitDuration;
  }
}
