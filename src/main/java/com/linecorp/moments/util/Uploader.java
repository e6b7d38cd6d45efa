/*
 * Runs one video post through four steps in order: transcoding the recording with the chosen
 * filter, uploading the video file, uploading the thumbnail, then creating the feed entry through
 * the API. Each step's success callback starts the next, so control passes transcode, uploadVideo,
 * uploadThumbnail, postFeed. All steps share fOffset for overall progress, fTask or fRequest for
 * the operation in flight, and fCancel, which each callback checks before going on. A failing step
 * sends an error event with a Runnable that retries only that step with the same listener.
 * Progress, cancel, error and completion are reported through UploadingEvent under this upload's
 * index.
 */
package com.linecorp.moments.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFPTSProvider;
import com.elvivan.avf.AVFThumbnailTranscoder;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.ui.common.event.CreateFeedEvent;
import com.linecorp.moments.ui.common.event.UploadingEvent;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class Uploader {

    /**
     * Shared by all instances; getAndIncrement in upload() gives each upload its own index,
     * starting from 0 and counting up.
     */
    public static AtomicInteger sUploadCount = new AtomicInteger();

    /**
     * Progress weights per step, summing to 1.0. Indexes 0, 1 and 2 scale the progress of
     * transcoding, video upload and thumbnail upload.
     */
    private final float[] fTaskFactor = {0.7f, 0.15f, 0.1f, 0.05f};

    private final Context fContext;
    private final AVFDatasource fAVFDatasource;
    private final AVFPTSProvider fPTSProvider;
    private final int fSelectedFilterIndex;
    private final AVFThumbnailTranscoder.Options fOptions;
    private final String fComment;
    private final File fOutputFile;
    private final File fThumbnailFile;
    private final Bitmap fBitmap;
    private final boolean fUploadToTimeline;
    /**
     * The network call in flight, kept so cancel() can stop it; each callback sets it back to null
     * once its call ends.
     */
    private Request<?> fRequest;
    /**
     * The transcode task in flight, kept for cancel(); set to null when transcoding completes or
     * fails.
     */
    private AsyncTask fTask;
    /**
     * Overall progress of the steps finished so far. A running step reports fOffset plus its
     * weight times its own progress.
     */
    private float fOffset = 0;
    /**
     * Frame rate from the transcoder; it stays null until transcoding completes, and the "fps"
     * field is only sent when it is set.
     */
    private Integer fFPS;
    // 1 = public, 0 = private
    private int fStatus = 1;
    /**
     * Place sent with the feed; left null if setPlace is never called.
     */
    private Place fPlace;
    /**
     * When true, the last known device location is attached to the feed as its geometry.
     */
    private boolean fLocation = true;

    private int fUploadIndex;
    /**
     * Stays 0 when no bitmap is given to the constructor.
     */
    private int fLoadingColor;

    /**
     * Set by cancel(). Callbacks check it on completion or error and send a cancel event instead
     * of moving on or offering a retry.
     */
    private boolean fCancel;

    public Uploader(Context context,
                    AVFDatasource datasource,
                    AVFPTSProvider ptsProvider,
                    int selectedFilterIndex,
                    AVFThumbnailTranscoder.Options options,
                    String comment,
                    File outputFile,
                    File thumbnailFile,
                    Bitmap bitmap,
                    boolean uploadToTimeline) {

        fContext = context;
        fAVFDatasource = datasource;
        fPTSProvider = ptsProvider;
        fSelectedFilterIndex = selectedFilterIndex;
        fOptions = options;
        fComment = comment;
        fOutputFile = outputFile;
        fThumbnailFile = thumbnailFile;
        fBitmap = bitmap;
        fUploadToTimeline = uploadToTimeline;

        // Draws the whole bitmap into a 1x1 bitmap with filtering on, so the single pixel is a
        // blend of the image. Its color is sent with the feed as "loadingColor".
        if (bitmap != null) {
            // loading background color
            Bitmap smallBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(smallBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(0, 0, smallBitmap.getWidth(), smallBitmap.getHeight()), paint);
            fLoadingColor = smallBitmap.getPixel(0, 0);
        }
    }

    /**
     * The flag is set before the in-flight work is cancelled, so any callback that still runs
     * afterwards sees it and stops the chain.
     */
    public void cancel() {
        fCancel = true;

        if (fTask != null) {
            fTask.cancel(true);
        }

        if (fRequest != null) {
            fRequest.cancel();
        }
    }

    public void setPublicMode() {
        fStatus = 1;
    }

    public void setPrivateMode() {
        fStatus = 0;
    }

    /**
     * Starts the step chain; the later steps run only from callbacks, so this is the single entry
     * point. Call setPlace, setLocation and the mode setters before this, because their values are
     * read when the thumbnail upload completes.
     */
    public void upload() {
        // The index ties every UploadingEvent of this upload together.
        fUploadIndex = sUploadCount.getAndIncrement();

        // starting
        UploadingEvent.start(fBitmap, fUploadIndex);

        Log.d("UPLOADER", "start transcode");
        fTask = RecordingHelper.transcode(fOutputFile, fThumbnailFile,
                fAVFDatasource,
                RecordingHelper.FILTERS.get(fSelectedFilterIndex),
                fPTSProvider,
                fOptions,
                new AsyncProgressListener<Integer>() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        // Example: at transcode progress 0.5 with fOffset 0, the reported progress
                        // is 0 + 0.7 × 0.5 = 0.35.
                        final float updatedProgress = fOffset + fTaskFactor[0] * progress;
                        UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, updatedProgress);
                    }

                    @Override
                    public void onComplete(Integer fps) {
                        Log.d("UPLOADER", "end transcode");
                        fFPS = fps;

                        fTask = null;

                        // Adds the transcode weight, so later steps start from 0.7. This happens
                        // before the cancel check, so the transcode weight counts even when the
                        // upload is then cancelled.
                        fOffset += fTaskFactor[0];
                        UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, fOffset);

                        if (fCancel) {
                            UploadingEvent.cancel(fBitmap, fUploadIndex);
                            return;
                        }

                        uploadVideo();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("UPLOADER", "error transcode");
                        e.printStackTrace();
                        fTask = null;

                        if (fCancel) {
                            UploadingEvent.cancel(fBitmap, fUploadIndex);
                            return;
                        }

                        // Keeps this listener so the retry Runnable rebuilds the same transcode
                        // call with it, and the retry reports progress and completion the same
                        // way.
                        final AsyncProgressListener progressListener = this;
                        UploadingEvent.error(fBitmap, fUploadIndex, fOffset, new Runnable() {
                            @Override
                            public void run() {
                                fTask = RecordingHelper.transcode(fOutputFile, fThumbnailFile,
                                        fAVFDatasource,
                                        RecordingHelper.FILTERS.get(fSelectedFilterIndex),
                                        fPTSProvider,
                                        fOptions,
                                        progressListener
                                );
                            }
                        });
                    }
                }
        );
    }

    /**
     * Second step. After it succeeds, its step weight is added to fOffset and the returned hash is
     * passed to the thumbnail step.
     */
    private void uploadVideo() {
        Log.d("UPLOADER", "start upload video");
        fRequest = ObsUploadHelper.uploadVideo(fOutputFile, new AsyncProgressListener<ObsUploadResponse>() {
            @Override
            public void onProgressUpdate(float progress) {
                // Example: after transcoding fOffset is 0.7, so halfway through this upload it
                // reports 0.7 + 0.15 × 0.5 = 0.775.
                final float updatedProgress = fOffset + fTaskFactor[1] * progress;
                UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, updatedProgress);
            }

            @Override
            public void onComplete(ObsUploadResponse videoResponse) {
                Log.d("UPLOADER", "end upload video");
                // The local video is deleted only after a successful upload, so a retry after an
                // error still finds the file.
                fOutputFile.delete();

                fRequest = null;

                if (fCancel) {
                    UploadingEvent.cancel(fBitmap, fUploadIndex);
                    return;
                }

                fOffset += fTaskFactor[1];
                UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, fOffset);

                // The storage hash of the uploaded video, later sent as "video_obs_hash" in the
                // feed.
                final String videoHash = videoResponse.getObsHash();
                uploadThumbnail(videoHash);
            }

            @Override
            public void onError(Throwable e) {
                Log.d("UPLOADER", "error upload video");
                e.printStackTrace();
                fRequest = null;

                if (fCancel) {
                    UploadingEvent.cancel(fBitmap, fUploadIndex);
                    return;
                }

                final AsyncProgressListener progressListener = this;
                UploadingEvent.error(fBitmap, fUploadIndex, fOffset, new Runnable() {
                    @Override
                    public void run() {
                        fRequest = ObsUploadHelper.uploadVideo(fOutputFile, progressListener);
                    }
                });
            }
        });
    }

    /**
     * Third step: uploads the thumbnail, then builds the feed fields from this instance's settings
     * and hands them to postFeed.
     */
    private void uploadThumbnail(final String videoHash) {
        Log.d("UPLOADER", "start upload thumbnail");
        fRequest = ObsUploadHelper.uploadThumbnail(fThumbnailFile, new AsyncProgressListener<ObsUploadResponse>() {
            @Override
            public void onProgressUpdate(float progress) {
                float updatedProgress = fOffset + fTaskFactor[2] * progress;
                UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, updatedProgress);
            }

            @Override
            public void onComplete(ObsUploadResponse thumbnailResponse) {
                Log.d("UPLOADER", "end upload thumbnail");
                // Deleted only on success, as with the video, so retries still have the file.
                fThumbnailFile.delete();

                fRequest = null;

                if (fCancel) {
                    UploadingEvent.cancel(fBitmap, fUploadIndex);
                    return;
                }

                fOffset += fTaskFactor[2];
                UploadingEvent.progress(fBitmap, Uploader.this, fUploadIndex, fOffset);

                // Builds the user-agent value, for example "man=X;model=Y;os=aos_30;app=1.0.5",
                // from the device's build fields.
                StringBuffer sb = new StringBuffer();
                sb.append("man=").append(Build.MANUFACTURER);
                sb.append(";model=").append(Build.MODEL);
                sb.append(";os=aos_").append(Build.VERSION.SDK_INT);
                sb.append(";app=").append("1.0.5");

                SimpleFeature feed = new SimpleFeature();
                feed.setString("user_agent", sb.toString());

                if (fFPS != null) {
                    feed.setString("fps", String.valueOf(fFPS));
                }

                feed.setString("video_obs_hash", videoHash);
                feed.setString("thumbnail_obs_hash", thumbnailResponse.getObsHash());

                feed.setString("countryCode", ApiHelper.getUserCountry());

                // A comment that is empty or only whitespace sends no "title" field.
                String title = fComment;
                if (title.trim().length() > 0) {
                    feed.setString("title", title);
                }

                feed.setInt("status", fStatus);
                // Place fields are sent only when a place was set and the current user is not a
                // Korean user.
                if (!AccountHelper.isKoreanUser() && fPlace != null) {
                    feed.setString("placeId", fPlace.id);
                    feed.setString("placeName", fPlace.name);
                    feed.setString("placeAddress", fPlace.address);
                    feed.setDouble("placeX", fPlace.x);
                    feed.setDouble("placeY", fPlace.y);
                }

                feed.setInt("loadingColor", fLoadingColor);

                // Reads the last known location at this moment, not when the upload started.
                if (fLocation) {
                    Location location = LocationHelper.getInstance().getLastLocation();
                    feed.setDefaultGeometry(GeometryHelper.createPoint(location.getLongitude(), location.getLatitude()));
                }

                postFeed(feed);
            }

            @Override
            public void onError(Throwable e) {
                Log.d("UPLOADER", "error upload thumbnail");
                e.printStackTrace();
                fRequest = null;

                if (fCancel) {
                    UploadingEvent.cancel(fBitmap, fUploadIndex);
                    return;
                }

                final AsyncProgressListener progressListener = this;
                UploadingEvent.error(fBitmap, fUploadIndex, fOffset, new Runnable() {
                    @Override
                    public void run() {
                        fRequest = ObsUploadHelper.uploadThumbnail(fThumbnailFile, progressListener);
                    }
                });
            }
        });
    }

    /**
     * Last step; on success it assigns the server id and author to the feed and announces it both
     * as upload complete and as a new feed event.
     */
    private void postFeed(final SimpleFeature feed) {
        Log.d("UPLOADER", "start post");
        fRequest = ApiHelper.createFeed(fContext, feed, fUploadToTimeline, new ApiListener<LongResponse>() {
            @Override
            public void onSuccess(LongResponse response) {
                final int resultCode = response.getCode();
                // A FAIL result code ends the upload with a restrict event carrying the response
                // result; no complete or CreateFeedEvent is sent.
                if (ApiResultCode.FAIL.isSmae(resultCode)) {
                    // restrict
                    UploadingEvent.restrict(fBitmap, fUploadIndex, response.getResult());
                    return;
                }

                Log.d("UPLOADER", "end post");
                fRequest = null;

                // The server's result is the new feed's id.
                feed.setId(response.getResult());

                // set author
                feed.setObject("author", new Author(AccountHelper.getCurrentUser()));

                UploadingEvent.complete(fBitmap, fUploadIndex, feed);
                // Sent after UploadingEvent.complete so subscribers receive the finished feed with
                // its id and author.
                EventBus.getDefault().post(new CreateFeedEvent(feed));
            }

            @Override
            public void onError(Exception exception) {
                Log.d("UPLOADER", "error post");
                exception.printStackTrace();
                fRequest = null;

                if (fCancel) {
                    UploadingEvent.cancel(fBitmap, fUploadIndex);
                    return;
                }

                // The retry resends the same feed object, which already holds every field built in
                // the thumbnail step.
                final ApiListener apiListener = this;
                UploadingEvent.error(fBitmap, fUploadIndex, fOffset, new Runnable() {
                    @Override
                    public void run() {
                        fRequest = ApiHelper.createFeed(fContext, feed, fUploadToTimeline, apiListener);
                    }
                });
            }
        });
    }

    /**
     * Only meaningful after upload() has assigned the index; before that it returns 0.
     */
    public int getUploadIndex() {
        return fUploadIndex;
    }

    public void setPlace(Place place) {
        fPlace = place;
    }

    /**
     * Must be set before the thumbnail upload completes, because that is when the flag is read.
     */
    public void setLocation(boolean location) {
        fLocation = location;
    }

}
