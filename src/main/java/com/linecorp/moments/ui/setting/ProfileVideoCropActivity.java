/*
 * Lets the user frame a recorded profile video inside a circular crop, pick one frame as the still
 * image, and then either save the result locally or upload it. The activity reads the clip's size
 * and rotation, plays the clip in a player view, and lets one-finger drags pan it and pinches zoom
 * it. updateImageMatrix turns the shared pan and zoom state (fTx, fTy, fZoom) into three things:
 * the on-screen transform, the output matrix stored in fOptions, and the matrix applied to every
 * thumbnail cell. On save, the clip is transcoded with fOptions, and the selected frame is drawn
 * through the same matrix into a JPEG. The result is announced on EventBus before the activity
 * finishes.
 */
package com.linecorp.moments.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFPlayer;
import com.elvivan.avf.AVFReader;
import com.elvivan.avf.AVFReversePTSProvider;
import com.elvivan.avf.AVFThumbnailExtractor;
import com.elvivan.avf.AVFThumbnailTranscoder;
import com.elvivan.avf.AsyncListener;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.event.ProfileSavingEvent;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.RecordingHelper;
import com.linecorp.moments.util.UIHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.Rotation;

import org.greenrobot.eventbus.EventBus;

public class ProfileVideoCropActivity extends BaseActivity {

    /**
     * Upper zoom bound used when the fitted on-screen scale is smaller than this. fMaxScale is
     * raised to fScale when fScale is larger.
     */
    private static final float DEFAULT_MAX_SCALE = 4.0f;
    /**
     * Read from the intent but not used elsewhere in this class.
     */
    private int fRecordingRotation;
    private AVFDatasource fAVFDatasource;
    private int fDuration;

    /**
     * Transcode settings shared by preview and export: the duration from the intent, a 512x512
     * destination set on first layout, and the crop matrix rebuilt by updateImageMatrix. saveLocal
     * and uploadObs pass it straight to the transcoder.
     */
    private AVFThumbnailTranscoder.Options fOptions = new AVFThumbnailTranscoder.Options();
    /**
     * Display width of the frame after rotation is applied. When the reader cannot be opened it
     * stays 0.
     */
    private int fWidth;
    private int fHeight;
    /**
     * Smallest allowed screen scale: the shorter frame side must still span the clip circle's
     * diameter.
     */
    private float fMinScale;
    /**
     * Scale that fits the frame's shorter side to the clip view. On-screen scale is fScale *
     * fZoom, while the output matrix uses fZoom alone.
     */
    private float fScale;
    private float fMaxScale = DEFAULT_MAX_SCALE;
    /**
     * Zoom factor shared by the screen and the exported crop. It is reset to fClipSize / 512 on
     * layout and multiplied by pinch factors.
     */
    private float fZoom = 1f;
    /**
     * Pan offsets in screen pixels from the centered position. updateImageMatrix clamps them so
     * the frame always covers the clip circle.
     */
    private float fTx;
    private float fTy;
    /**
     * Fraction of the clip view's width used as the diameter of the transparent circle, both on
     * screen and in each thumbnail cell.
     */
    private float fClipScale = 0.7638889f;
    /**
     * Set only after the first layout pass has computed the scales. Until then updateImageMatrix
     * does nothing, so gestures and player callbacks arriving early are ignored.
     */
    private boolean fReady;
    private int fClipSize;
    private Bitmap fClipBitmap;
    /**
     * Last pointer position for panning. A null value disables panning until the next ACTION_DOWN.
     */
    private PointF fPoint;
    private AVFPlayer fPlayer;
    private ImageView fClipImage;
    /**
     * Dim overlay with a circular hole, built once from the first cell's size and shared by all
     * cells.
     */
    private Bitmap fCellClipImage;
    private Matrix fCellMatrix;
    /**
     * Frame index used for the exported still image. Defaults to the first frame and is changed by
     * tapping a cell, whose tag holds its index.
     */
    private Integer fSelectedIndex = 0;
    /**
     * Chooses uploadObs over saveLocal when the save button is pressed.
     */
    private boolean fUploadObs;
    private AVFThumbnailExtractor fExtractor;
    private LinearLayout fLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_recording_crop);

        // All inputs arrive as intent extras. The datasource is deserialized and used for
        // playback, thumbnails and transcoding.
        Intent intent = getIntent();
        fRecordingRotation = intent.getIntExtra("recordingRotation", 0);
        fUploadObs = intent.getBooleanExtra("uploadObs", false);
        fAVFDatasource = (AVFDatasource) intent.getSerializableExtra("datasource");
        fDuration = intent.getIntExtra("TRANSITION_DURATION", 0);

        fOptions = new AVFThumbnailTranscoder.Options();
        fOptions.setDurationMs(fDuration);

        fLinearLayout = (LinearLayout) findViewById(R.id.thumbnailList);

        // Calculate width and height
        AVFReader reader = null;
        AVFReversePTSProvider reversePTSProvider = null;
        try {
            reader = fAVFDatasource.openReader();
            // A frame stored at 90 or 270 degrees is shown on its side, so its width and height
            // are swapped. For example, a 1280x720 clip with ROTATION_90 gives fWidth 720 and
            // fHeight 1280.
            if (reader.getRotation() == Rotation.ROTATION_90 || reader.getRotation() == Rotation.ROTATION_270) {
                fWidth = reader.getHeight();
                fHeight = reader.getWidth();
            } else {
                fWidth = reader.getWidth();
                fHeight = reader.getHeight();
            }
            // The provider gets the clip's duration and frame count while the reader is still
            // open. The reader is closed right after in the finally block.
            reversePTSProvider = new AVFReversePTSProvider("", "", 1.0f, reader.getVideoDuration(), reader.getFrameCount());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Create player
        fPlayer = (AVFPlayer) findViewById(R.id.player);
        // The player's PTS provider, not the local variable, is what the thumbnail extractor and
        // the transcoder read later.
        fPlayer.init(fAVFDatasource, reversePTSProvider);
        fPlayer.setPlayWhenReady(true);
        fPlayer.setListener(new AVFPlayer.Listener() {
            @Override
            public void onLoop(AVFPlayer player) {
            }

            @Override
            public void onFit(AVFPlayer player) {
                // The crop transform is reapplied when the player reports a fit, so the pan and
                // zoom survive the texture view being laid out again.
                updateImageMatrix();
            }
        });

        //======================================================================
        // ScaleGestureDetector and SimpleOnScaleGestureListener
        //======================================================================
        final ScaleGestureDetector sgd = new ScaleGestureDetector(ProfileVideoCropActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Clearing the pan anchor stops a finger left down after a pinch from jumping the
                // frame. Panning resumes only after a new touch-down.
                fPoint = null;
                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom accumulates the pinch factor. The resulting screen scale is clamped and
                // fZoom is derived back from it, so it never drifts past the limits. With fScale
                // 1, fMaxScale 4 and fZoom 3.5, a factor of 1.5 gives 5.25, which is clamped to 4,
                // so fZoom becomes 4.
                fZoom = fZoom * detector.getScaleFactor();
                float scale = Math.min(fMaxScale, Math.max(fMinScale, fScale * fZoom));
                fZoom = scale / fScale;
                updateImageMatrix();
                return true;
            }
        });

        //======================================================================
        // Add TouchListener
        //======================================================================
        fPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int actionMasked = event.getAction();


                // Each touch-down records a fresh anchor, so a drag starts from the finger's
                // current position.
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    fPoint = new PointF(event.getX(), event.getY());
                }

                // A one-pointer move pans by the delta since the last event and advances the
                // anchor. Other events, including multi-pointer ones, go to the scale detector. A
                // move is ignored while a pinch is in progress or when no anchor exists.
                if (event.getPointerCount() == 1 && actionMasked == MotionEvent.ACTION_MOVE) {
                    if ((fPoint != null) && !sgd.isInProgress()) {
                        float dx = event.getX() - fPoint.x;
                        float dy = event.getY() - fPoint.y;
                        fPoint = new PointF(event.getX(), event.getY());
                        fTx = fTx + dx;
                        fTy = fTy + dy;
                        updateImageMatrix();
                    }
                } else {
                    if (sgd.onTouchEvent(event) == true) {
                        return true;
                    }
                }

                // Returning false for a pan lets the event pass on. The value returned does not
                // change the panning, since the offsets are already updated.
                return false;
            }
        });

        fClipImage = (ImageView) findViewById(R.id.clipImage);
        fClipImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The layout listener fires many times. Work is redone only when the overlay
                // bitmap is missing or no longer matches the view's size.
                if ((fClipBitmap == null) || ((fClipBitmap.getWidth() != fClipImage.getWidth()) || (fClipBitmap.getHeight() != fClipImage.getHeight()))) {
                    // For example, a 720-pixel-wide view gives a clip diameter of 550. The
                    // starting zoom is then 550/512, about 1.074.
                    fClipSize = (int) (fClipImage.getWidth() * fClipScale);
                    fZoom = fClipSize / (float) 512;

                    // The shorter side decides both limits. For a portrait 720x1280 frame in a
                    // 720-wide view, fMinScale is 550/720 (about 0.764) and fScale is 1, giving a
                    // starting screen scale of about 1.074.
                    boolean isHorizontal = fWidth > fHeight;
                    if (isHorizontal) {
                        fMinScale = fClipSize / (float) fHeight;
                        fScale = fClipImage.getHeight() / (float) fHeight;
                    } else {
                        fMinScale = fClipSize / (float) fWidth;
                        fScale = fClipImage.getWidth() / (float) fWidth;
                    }
                    // Raising the upper bound to fScale keeps the fitted scale inside the clamp
                    // range, even for small frames that need more than the default enlargement.
                    fMaxScale = Math.max(DEFAULT_MAX_SCALE, fScale);

                    // The export is a fixed square. The output matrix built in updateImageMatrix
                    // centers the frame on 256,256.
                    fOptions.setDestWidth(512);
                    fOptions.setDestHeight(512);

                    Bitmap clip = Bitmap.createBitmap(fClipImage.getWidth(), fClipImage.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(clip);

                    Paint p = new Paint();
                    p.setAntiAlias(true);

                    // The whole overlay is first filled with a translucent color.
                    p.setColor(0x88000000);
                    c.drawRect(new RectF(0, 0, fClipImage.getWidth(), fClipImage.getHeight()), p);

                    p.setColor(0x00000000);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    // CLEAR mode makes the circle fully transparent, leaving a clear hole of the
                    // clip diameter in the center of the dimmed overlay.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    c.drawCircle(fClipImage.getWidth() / 2, fClipImage.getHeight() / 2, fClipSize / 2.0f, p);

                    fClipBitmap = clip;
                    fClipImage.setImageBitmap(fClipBitmap);

                    // Only now are the scales valid. The first updateImageMatrix call applies the
                    // starting zoom and builds the output matrix.
                    fReady = true;
                    updateImageMatrix();
                }
            }
        });

        View backButton = findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        View saveButton = findViewById(R.id.saveButton);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both save paths pause playback, show progress and transcode with the current
                    // fOptions. They differ only in where the results go.
                    if (fUploadObs) {
                        uploadObs();
                    } else {
                        saveLocal();
                    }
                }
            });
        }

        try {
            // Cells are 90x160 dp. This extractor is kept in a field so onDestroy can release it.
            fExtractor = new AVFThumbnailExtractor(fAVFDatasource, fPlayer.getPTSProvider(), UIHelper.dp2px(90.0f), UIHelper.dp2px(160.0f));
            for (int i = 0; i < fExtractor.getFrameCount(); ++i) {
                // One cell is added per frame the extractor reports. Each is inflated without a
                // parent and added to the strip at the end of the iteration.
                final View view = View.inflate(this, R.layout.profile_recording_thumbnail_cell, null);
                final View selector = view.findViewById(R.id.profileSelector);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag set below holds the cell's index, so a tap selects that frame
                        // and refreshes every cell's selected state.
                        fSelectedIndex = (Integer) v.getTag();
                        updateSelection();
                    }
                });
                // Only the cell at fSelectedIndex starts out selected.
                if ((fSelectedIndex != null) && (fSelectedIndex == i)) {
                    selector.setSelected(true);
                } else {
                    selector.setSelected(false);
                }

                Integer index = (Integer) view.getTag();
                if ((index != null) && (index.equals(i))) {
                    return;
                }

                // The index tag is what the click handler reads back. The image is cleared until
                // the asynchronous extraction delivers the frame.
                view.setTag(i);
                final ImageView imageView = (ImageView) view.findViewById(R.id.image);
                imageView.setImageBitmap(null);
                fExtractor.extractByIndex(i, new AsyncListener<Bitmap>() {
                    @Override
                    public void onResult(Bitmap result) {
                        // Thumbnails arrive asynchronously. While no cell overlay exists yet,
                        // updateImageMatrix is retried so the first loaded cell can size the
                        // shared cell matrix and overlay. updateCell then applies them to this
                        // cell, and does nothing if they are still missing.
                        imageView.setImageBitmap(result);

                        if (fCellClipImage == null) {
                            updateImageMatrix();
                        }
                        updateCell(view);
                    }
                });
                fLinearLayout.addView(view);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every child of the strip and marks only the one whose position equals fSelectedIndex.
     * This relies on children being added in frame order.
     */
    private void updateSelection() {
        int size = fLinearLayout.getChildCount();
        for (int i = 0; i < size; ++i) {
            View view = fLinearLayout.getChildAt(i);
            final View selector = view.findViewById(R.id.profileSelector);
            if ((fSelectedIndex != null) && (fSelectedIndex == i)) {
                selector.setSelected(true);
            } else {
                selector.setSelected(false);
            }
        }
    }

    /**
     * Recomputes everything from fTx, fTy and fZoom: the clamped on-screen transform, the fOptions
     * output matrix, and the shared cell matrix. Calls before the first layout are ignored.
     */
    private void updateImageMatrix() {
        if (!fReady) {
            return;
        }

        // The same clamp as in onScale, applied again because this is also reached from layout and
        // player callbacks.
        float scale = Math.min(fMaxScale, Math.max(fMinScale, fScale * fZoom));

        float width = fWidth;
        float height = fHeight;
        // Pan is limited to half of the amount by which the scaled frame exceeds the clip
        // diameter. For example, with fWidth 720, scale 1.074 and fClipSize 550, maxTx is (773.3 -
        // 550) / 2 ≈ 111.6, so an fTx of 150 becomes 111.6. If the scaled frame were smaller than
        // the circle, the limit would be negative.
        float maxTx = (width * scale - fClipSize) / 2.0f;
        float maxTy = (height * scale - fClipSize) / 2.0f;

        if (maxTx < Math.abs(fTx)) {
            if (fTx >= 0) {
                fTx = maxTx;
            } else {
                fTx = -maxTx;
            }
        }

        if (maxTy < Math.abs(fTy)) {
            if (fTy >= 0) {
                fTy = maxTy;
            } else {
                fTy = -maxTy;
            }
        }

        View view = fPlayer.getTextureView();
        // The texture view is offset by half the difference between the player's size and the
        // frame's size, then by the pan. The scale is applied about the view's pivot, which
        // defaults to its center.
        view.setTranslationX((fPlayer.getWidth() - fWidth) / 2.0f + fTx);
        view.setTranslationY((fPlayer.getHeight() - fHeight) / 2.0f + fTy);
        view.setScaleX(scale);
        view.setScaleY(scale);

        // Translation relative to the half size of the scaled frame
        float stx = fTx / (fWidth / 2.0f * scale);
        float sty = fTy / (fHeight / 2.0f * scale);
        // The output uses fZoom alone rather than fScale * fZoom. The output offset therefore
        // equals the screen pan divided by fScale.
        scale = fZoom;
        float dtx = (fWidth / 2.0f) * scale * stx;
        float dty = (fHeight / 2.0f) * scale * sty;

        Matrix matrix = new Matrix();
        // The frame's center is moved to the origin, scaled, then moved to the destination center
        // plus the offset. The export is cropped at the same relative position as on screen.
        matrix.postTranslate(-fWidth / 2.0f, -fHeight / 2.0f);
        matrix.postScale(scale, scale);
        matrix.postTranslate((fOptions.getDestWidth() / 2.0f) + dtx, (fOptions.getDestHeight() / 2.0f) + dty);

        fOptions.setMatrix(matrix);

        // The cell part needs a measured strip and a loaded first thumbnail. Otherwise it waits
        // for a later call, such as from the extraction callback.
        if ((fLinearLayout.getHeight() <= 0) || (fLinearLayout.getChildCount() <= 0)) {
            return;
        }

        View view0 = fLinearLayout.getChildAt(0);
        ImageView imageView0 = (ImageView) view0.findViewById(R.id.image);
        if (imageView0.getDrawable() == null) {
            return;
        }

        Bitmap source0 = ((BitmapDrawable) imageView0.getDrawable()).getBitmap();
        if (source0 == null) {
            return;
        }

        // The cell scale fits the thumbnail's shorter side to the cell, mirroring fScale for the
        // player: a landscape source fits the height, anything else fits the width.
        scale = source0.getWidth() > source0.getHeight() ?
                view0.getHeight() / (float) (source0.getHeight()) :
                view0.getWidth() / (float) (source0.getWidth());
        float cellClipSize = imageView0.getWidth() * fClipScale;
        // The cell overlay is built once from the first cell's size and reused for all cells.
        // Cells are assumed to share one size.
        if (fCellClipImage == null) {
            Bitmap clip = Bitmap.createBitmap(imageView0.getWidth(), imageView0.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(clip);

            Paint p = new Paint();
            p.setAntiAlias(true);

            p.setColor(0x88000000);
            c.drawRect(new RectF(0, 0, imageView0.getWidth(), imageView0.getHeight()), p);

            p.setColor(0x00000000);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            c.drawCircle(imageView0.getWidth() / 2, imageView0.getHeight() / 2, cellClipSize / 2.0f, p);

            fCellClipImage = clip;
        }

        if (fCellMatrix == null) {
            fCellMatrix = new Matrix();
        }

        // The cell transform repeats the output recipe, with the cell's fit scale in place of
        // fScale and the same normalized pan. Every cell then previews the crop the export will
        // produce.
        scale = scale * fZoom;
        dtx = (source0.getWidth() / 2.0f) * scale * stx;
        dty = (source0.getHeight() / 2.0f) * scale * sty;

        fCellMatrix.reset();
        fCellMatrix.postTranslate(-source0.getWidth() / 2.0f, -source0.getHeight() / 2.0f);
        fCellMatrix.postScale(scale, scale);
        fCellMatrix.postTranslate((imageView0.getWidth() / 2.0f) + dtx, (imageView0.getHeight() / 2.0f) + dty);

        // Every cell shares one Matrix instance. After each change the current transform is pushed
        // to all of them.
        int size = fLinearLayout.getChildCount();
        for (int i = 0; i < size; ++i) {
            View child = fLinearLayout.getChildAt(i);
            updateCell(child);
        }
    }

    /**
     * Applies the shared cell matrix and overlay to one thumbnail cell and shows its clip view.
     * Nothing happens until updateImageMatrix has built both.
     */
    private void updateCell(View view) {
        if (fCellClipImage == null) {
            return;
        }

        if (fCellMatrix == null) {
            return;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageMatrix(fCellMatrix);

        ImageView clipImageView = (ImageView) view.findViewById(R.id.clipImage);
        clipImageView.setImageBitmap(fCellClipImage);
        clipImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Exports in two stages. First the clip is transcoded with fOptions into temporary files. Then
     * the selected frame is extracted at full display size and cropped to a JPEG. A
     * ProfileSavingEvent carrying file URIs is posted.
     */
    private void saveLocal() {
        fPlayer.setPlayWhenReady(false);

        showProgressBar();

        // Three temporary files are used. The transcoder writes outputFile and thumbnailFile, and
        // the still JPEG goes to mainThumbnailFile. Every failure path restarts playback and hides
        // progress.
        final File outputFile = FileHelper.getInternalTempFile("moments_", ".mp4");
        final File thumbnailFile = FileHelper.getInternalTempFile("thumbnail_", ".raw");
        final File mainThumbnailFile = FileHelper.getInternalTempFile("main_thumbnail_", ".raw");

        RecordingHelper.transcode(outputFile, thumbnailFile, fAVFDatasource, RecordingHelper.FILTERS.get(0), fPlayer.getPTSProvider(), fOptions,
                new AsyncProgressListener<Integer>() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        setProgress(progress);
                    }

                    @Override
                    public void onComplete(Integer result) {
                        setProgress(0);
                        // Generate thumbnail
                        try {
                            // A separate extractor at fWidth x fHeight is used, so the fOptions
                            // matrix, built for frame-sized coordinates, maps the frame correctly.
                            // It is released in the finally block.
                            final AVFThumbnailExtractor extractor = new AVFThumbnailExtractor(fAVFDatasource, fPlayer.getPTSProvider(), fWidth, fHeight);
                            extractor.extractByIndex(fSelectedIndex, new AsyncListener<Bitmap>() {
                                @Override
                                public void onResult(Bitmap result) {
                                    //======================================================================
                                    // Save main thumbnail image to local
                                    //======================================================================
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(mainThumbnailFile);
                                        Bitmap bitmap = Bitmap.createBitmap(fOptions.getDestWidth(), fOptions.getDestHeight(), Bitmap.Config.ARGB_8888);

                                        Paint p = new Paint();
                                        p.setAntiAlias(true);
                                        p.setFilterBitmap(true);
                                        Canvas c = new Canvas(bitmap);
                                        // The same matrix used for the video crop draws the chosen
                                        // frame into the destination square, so the still matches
                                        // the video framing.
                                        c.drawBitmap(result, fOptions.getMatrix(), p);

                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                        fos.close();

                                        String imageUrl = Uri.fromFile(mainThumbnailFile).toString();
                                        String videoUrl = Uri.fromFile(thumbnailFile).toString();
                                        // The event carries the still's file URI and the
                                        // transcoded thumbnailFile's URI. outputFile is deleted in
                                        // the finally block after a success or a failure.
                                        EventBus.getDefault().post(new ProfileSavingEvent(imageUrl, videoUrl, ProfileSavingEvent.ProfileSavingType.local));
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        fPlayer.setPlayWhenReady(true);
                                        hideProgressBar();
                                        UIHelper.toast(e);
                                    } finally {
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                        extractor.release();
                                        hideProgressBar();
                                        outputFile.delete();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            fPlayer.setPlayWhenReady(true);
                            UIHelper.toast(e);
                            hideProgressBar();
                            outputFile.delete();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        fPlayer.setPlayWhenReady(true);

                        // When transcoding fails, all three temporary files are removed.
                        outputFile.delete();
                        mainThumbnailFile.delete();
                        thumbnailFile.delete();

                        hideProgressBar();
                        UIHelper.toast(t);
                    }
                });
    }

    /**
     * Like saveLocal, but the cropped still is compressed in memory and uploaded first. The
     * transcoded thumbnailFile is uploaded next. The event carries the download URL built from the
     * image hash and the thumbnail's hash.
     */
    private void uploadObs() {
        fPlayer.setPlayWhenReady(false);
        showProgressBar();

        final File outputFile = FileHelper.getInternalTempFile("moments_", ".mp4");
        // No main thumbnail file is needed here, because the still JPEG goes straight into a byte
        // buffer.
        final File thumbnailFile = FileHelper.getInternalTempFile("thumbnail_", ".raw");

        RecordingHelper.transcode(outputFile, thumbnailFile, fAVFDatasource, RecordingHelper.FILTERS.get(0), fPlayer.getPTSProvider(), fOptions,
                new AsyncProgressListener<Integer>() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        setProgress(progress);
                    }

                    @Override
                    public void onComplete(Integer result) {
                        setProgress(0);

                        // Generate thumbnail
                        try {
                            final AVFThumbnailExtractor extractor = new AVFThumbnailExtractor(fAVFDatasource, fPlayer.getPTSProvider(), fWidth, fHeight);
                            extractor.extractByIndex(fSelectedIndex, new AsyncListener<Bitmap>() {
                                @Override
                                public void onResult(Bitmap result) {
                                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    Bitmap bitmap = Bitmap.createBitmap(fOptions.getDestWidth(), fOptions.getDestHeight(), Bitmap.Config.ARGB_8888);

                                    Paint p = new Paint();
                                    p.setAntiAlias(true);
                                    p.setFilterBitmap(true);
                                    Canvas c = new Canvas(bitmap);
                                    c.drawBitmap(result, fOptions.getMatrix(), p);

                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                                    // The extractor is released as soon as the still is rendered,
                                    // before the upload starts.
                                    extractor.release();
                                    ObsUploadHelper.uploadProfile(baos.toByteArray(), new AsyncProgressListener<ObsUploadResponse>() {
                                        @Override
                                        public void onProgressUpdate(float progress) {
                                            setProgress(progress);
                                        }

                                        @Override
                                        public void onComplete(ObsUploadResponse result) {
                                            setProgress(0);
                                            // The uploads run in sequence: the thumbnail upload
                                            // starts only after the still image upload returns its
                                            // hash.
                                            uploadThumbnail(result.getObsHash());
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            t.printStackTrace();
                                            fPlayer.setPlayWhenReady(true);
                                            hideProgressBar();
                                            UIHelper.toast(t);
                                        }
                                    });
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            fPlayer.setPlayWhenReady(true);
                            hideProgressBar();
                            UIHelper.toast(e);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        fPlayer.setPlayWhenReady(true);

                        outputFile.delete();
                        thumbnailFile.delete();

                        hideProgressBar();
                        UIHelper.toast(t);
                    }

                    // Uploads thumbnailFile and, on success, deletes both temporary files. The
                    // profile event and the result are published only then, and the activity
                    // finishes.
                    private void uploadThumbnail(final String imageHash) {
                        ObsUploadHelper.uploadThumbnail(thumbnailFile, new AsyncProgressListener<ObsUploadResponse>() {
                            @Override
                            public void onProgressUpdate(float progress) {
                                setProgress(progress);
                            }

                            @Override
                            public void onComplete(ObsUploadResponse thumbnailResponse) {
                                outputFile.delete();
                                thumbnailFile.delete();

                                // A null image hash produces a null image URL instead of a URL
                                // that ends in null.
                                String imageUrl = imageHash != null ? MomentsConfig.OBS_DOWNLOAD_URL + imageHash : null;
                                EventBus.getDefault().post(new ProfileSavingEvent(imageUrl, thumbnailResponse.getObsHash(), ProfileSavingEvent.ProfileSavingType.obs));
                                hideProgressBar();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onError(Throwable t) {
                                // A failed thumbnail upload discards both temporary files and lets
                                // the user try again.
                                fPlayer.setPlayWhenReady(true);

                                outputFile.delete();
                                thumbnailFile.delete();

                                hideProgressBar();
                                UIHelper.toast(t);
                            }
                        });
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback pauses while the activity is in the background and resumes in onResume.
        fPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        fPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Only the strip's extractor is held in a field. The extractors created during saving are
        // released in their own callbacks.
        super.onDestroy();

        if (fPlayer != null) {
            fPlayer.release();
        }

        if (fExtractor != null) {
            fExtractor.release();
            fExtractor = null;
        }
    }
}
