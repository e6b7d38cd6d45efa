/*
 * Lets the user pan and pinch-zoom a loaded image under a dimmed overlay with a clear circle, then
 * renders the circle's area into a 512x512 JPEG. The JPEG is either uploaded or saved to a temp
 * file, and the result is announced as a ProfileSavingEvent. The flow runs from onCreate, which
 * reads the extras and loads the image, to setView, which wires the gestures and a layout
 * listener. That listener computes the clip size and scale bounds and sets fReady.
 * updateImageMatrix and convertBitmap share fTx, fTy, fScale, fZoom, fMinScale, fMaxScale and
 * fClipSize, so both draw the same framing.
 */
package com.linecorp.moments.ui.login;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.event.ProfileSavingEvent;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.nhncorp.nelo2.android.util.IOUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;

public class ProfileImageCropActivity extends BaseActivity {
  private static final String TAG = ProfileImageCropActivity.class.getName();
  private static final float DEFAULT_MAX_SCALE = 4.0f;
  private ImageView fImageView;
  private ImageView fClipImage;
  private ImageLoader fImageLoader;
  private String fTempProfileImagePath;
  private boolean fUploadObs;
  private Bitmap fBitmap;
  private Bitmap fClipBitmap;
  /**
   * Previous touch position used for drag deltas; set to null when a pinch begins, so panning
   * resumes only after the next ACTION_DOWN.
   */
  private PointF fPoint;
  /**
   * fTx and fTy offset the bitmap centre from the view centre in view pixels, and are clamped in
   * updateImageMatrix.
   */
  private float fTx;
  private float fTy;
  /**
   * Base scale that fits the bitmap to the view; the displayed scale is fScale times fZoom,
   * clamped to fMinScale..fMaxScale.
   */
  private float fScale = 1.0f;
  /**
   * Fraction of the image view width used as the clip circle's diameter.
   */
  private float fClipScale = 0.7638889f;
  private int fClipSize;
  private float fZoom;
  private float fMinScale = 1f;
  private float fMaxScale = DEFAULT_MAX_SCALE;
  /**
   * Guards updateImageMatrix until the layout listener has filled in fClipSize and the scale
   * bounds.
   */
  private boolean fReady;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile_image_crop);
    fUploadObs = getIntent().getBooleanExtra("uploadObs", false);
    fTempProfileImagePath = getIntent().getStringExtra("profileImageTempFileUri");
    fImageLoader = ImageLoader.getInstance();
    loadOriginImage();
  }

  private void loadOriginImage() {
    // Evicts cached copies for this path so the loader decodes the file as it is now, not a cached
    // bitmap.
    MemoryCacheUtils.removeFromCache(fTempProfileImagePath, fImageLoader.getMemoryCache());
    DiskCacheUtils.removeFromCache(fTempProfileImagePath, fImageLoader.getDiskCache());
    fImageLoader.loadImage(fTempProfileImagePath, ThumbnailHelper.DEFAULT_CONTENT_IMAGE_OPTIONS, new ImageLoadingListener() {

      @Override
      public void onLoadingStarted(String imageUri, View view) {
        Log.d(TAG, "onLoadingStarted()");
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Log.d(TAG, "onLoadingFailed(), FailReason : " + failReason);
        // A failed or cancelled load closes the screen, since there is nothing to crop.
        onBackPressed();
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        Log.d(TAG, "onLoadingComplete! imageUri : " + imageUri);
        fBitmap = loadedImage;
        setView();
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        onBackPressed();
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Any throwable from the default back handling is swallowed, so the loader callbacks can call
    // this without crashing.
    try {
      super.onBackPressed();
    } catch (Throwable e) {
      // do nothing
    }
  }

  private void setView() {
    final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        fPoint = null;
        return super.onScaleBegin(detector);
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // The factor accumulates into fZoom, then the product is clamped and written back, so zoom
        // cannot build up past the bounds. For example, with fScale 2, fMaxScale 4 and fZoom 1.8,
        // a factor of 1.5 gives 5.4, which is clamped to 4, leaving fZoom at 2.
        fZoom *= detector.getScaleFactor();
        float scaleValues = Math.min(fMaxScale, Math.max(fMinScale, fScale * fZoom));
        fZoom = scaleValues / fScale;
        updateImageMatrix();
        return true;
      }
    });

    fClipImage = (ImageView) findViewById(R.id.clipImage);
    fImageView = (ImageView) findViewById(R.id.captureImage);
    fImageView.setImageBitmap(fBitmap);

    fImageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The action is not masked, so multi-pointer actions and any other non-move events reach
        // the scale detector in the else branch.
        int idx = event.getAction();
        if (idx == MotionEvent.ACTION_DOWN) {
          fPoint = new PointF(event.getX(), event.getY());
        }

        if (event.getPointerCount() == 1 && idx == MotionEvent.ACTION_MOVE) {
          if (fPoint != null && !scaleDetector.isInProgress()) {
            float dx = event.getX() - fPoint.x;
            float dy = event.getY() - fPoint.y;
            // Each delta is measured from the previous move event rather than the down point, so
            // fTx and fTy grow incrementally.
            fPoint = new PointF(event.getX(), event.getY());
            fTx += dx;
            fTy += dy;
            updateImageMatrix();
          }
        } else {
          return scaleDetector.onTouchEvent(event);
        }

        return false;
      }
    });

    fClipImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Layout passes repeat, but the work reruns only when the overlay bitmap is missing or its
        // size differs from the clip view.
        if (fClipBitmap == null || fClipBitmap.getWidth() != fClipImage.getWidth() || fClipBitmap.getHeight() != fClipImage.getHeight()) {
          // For example, a 720 px wide view gives 720 × 0.7638889 = 550, so fZoom starts at 550 /
          // 512 ≈ 1.074.
          fClipSize = (int) (fImageView.getWidth() * fClipScale);
          fZoom = fClipSize / 512f;
          // fMinScale makes the shorter side at least as long as the circle's diameter. For a
          // 1000x800 bitmap and fClipSize 550, the landscape branch gives fMinScale 550 / 800 =
          // 0.6875.
          boolean isWidth = fBitmap.getWidth() > fBitmap.getHeight();
          if (isWidth) {
            fMinScale = (float) fClipSize / (float) fBitmap.getHeight();
            fScale = (float) fImageView.getHeight() / (float) fBitmap.getHeight();
          } else {
            fMinScale = (float) fClipSize / (float) fBitmap.getWidth();
            fScale = (float) fImageView.getWidth() / (float) fBitmap.getWidth();
          }
          // Keeps the upper bound from falling below the fit scale.
          fMaxScale = Math.max(DEFAULT_MAX_SCALE, fScale);
          Bitmap tempBitmap = Bitmap.createBitmap(fImageView.getWidth(), fImageView.getHeight(), Bitmap.Config.ARGB_8888);
          Paint paint = new Paint();
          paint.setAntiAlias(true);
          // Paints a translucent black veil over the whole view; the CLEAR circle below then cuts
          // a fully transparent hole through it.
          paint.setColor(0x88000000);
          Canvas canvas = new Canvas(tempBitmap);
          RectF rectF = new RectF(0f, 0f, (float) fImageView.getWidth(), (float) fImageView.getHeight());
          canvas.drawRect(rectF, paint);
          paint.setColor(0x00000000);
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
          canvas.drawCircle(fImageView.getWidth() / 2, fImageView.getHeight() / 2, fClipSize / 2, paint);
          fClipBitmap = tempBitmap;
          fClipImage.setImageBitmap(fClipBitmap);
          // fReady must be set before the call, or updateImageMatrix would return without applying
          // the first matrix.
          fReady = true;
          updateImageMatrix();
        }
      }
    });

    findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The uploadObs intent extra picks between the upload path and the local-file path.
        if (fUploadObs) {
          uploadObs();
        } else {
          saveLocal();
        }
      }
    });
  }

  private void uploadObs() {
    showProgressBar();
    // The stream is closed in onComplete or onError, once the upload has finished with it.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Bitmap profileBitmap = convertBitmap();
    profileBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
    ObsUploadHelper.uploadProfile(baos.toByteArray(), new AsyncProgressListener<ObsUploadResponse>() {
      @Override
      public void onProgressUpdate(float progress) {
        setProgress(progress);
      }

      @Override
      public void onComplete(ObsUploadResponse response) {
        setProgress(0);
        // The download URL is the configured base followed by the hash returned from the upload.
        final String imageUrl = MomentsConfig.OBS_DOWNLOAD_URL + response.getObsHash();
        EventBus.getDefault().post(new ProfileSavingEvent(imageUrl, null, ProfileSavingEvent.ProfileSavingType.obs));
        IOUtils.closeQuietly(baos);
        hideProgressBar();
        setResult(RESULT_OK);
        finish();
      }

      @Override
      public void onError(Throwable e) {
        IOUtils.closeQuietly(baos);
        hideProgressBar();
        UIHelper.toast(e);
      }
    });
  }

  private void saveLocal() {
    showProgressBar();
    FileOutputStream fos = null;
    try {
      // On any exception the user sees a toast and the activity stays open. The finally block
      // closes the stream and hides progress on both paths, and only success reaches setResult and
      // finish.
      final File output = FileHelper.getInternalTempFile("profile_crop_", ".jpg");
      fos = new FileOutputStream(output);
      Bitmap profileBitmap = convertBitmap();
      profileBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      EventBus.getDefault().post(new ProfileSavingEvent(Uri.fromFile(output).toString(), null, ProfileSavingEvent.ProfileSavingType.local));
    } catch (Exception e) {
      UIHelper.toast(e);
      return;
    } finally {
      IOUtils.closeQuietly(fos);
      hideProgressBar();
    }
    setResult(RESULT_OK);
    finish();
  }

  @NonNull
  private Bitmap convertBitmap() {
    // Replays the on-screen transform in a 512 px output space. ratio = 512 / fClipSize (512 / 550
    // ≈ 0.931 in the example above), and the scale and offsets are multiplied by it, so the
    // circle's bounding square fills the output.
    Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
    float scale = Math.min(fMaxScale, Math.max(fMinScale, fScale * fZoom));
    float ratio = (float) bitmap.getWidth() / fClipSize;
    scale *= ratio;
    Matrix matrix = new Matrix();
    matrix.postTranslate(-fBitmap.getWidth() / 2.0f, -fBitmap.getHeight() / 2.0f);
    matrix.postScale(scale, scale);
    // Centres on 256,256, the output counterpart of the view centre used on screen.
    matrix.postTranslate(bitmap.getWidth() / 2.0f + fTx * ratio, bitmap.getHeight() / 2.0f + fTy * ratio);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawBitmap(fBitmap, matrix, paint);
    return bitmap;
  }

  private void updateImageMatrix() {
    if (fReady) {
      float scale = Math.min(fMaxScale, Math.max(fMinScale, fScale * fZoom));
      // dx is half the amount by which the scaled bitmap is wider than the circle. A 1000 px
      // bitmap at 0.6875 is 687.5 px wide, so dx = (687.5 − 550) / 2 = 68.75, and an fTx of 100 is
      // pulled back to 68.75, keeping the bitmap edge outside the circle's square.
      float dx = (fBitmap.getWidth() * scale - fClipSize) / 2.0f;
      float dy = (fBitmap.getHeight() * scale - fClipSize) / 2.0f;
      if (dx < Math.abs(fTx)) {
        fTx = fTx >= 0 ? dx : -dx;
      }
      if (dy < Math.abs(fTy)) {
        fTy = fTy >= 0 ? dy : -dy;
      }
      Matrix matrix = new Matrix();
      // The matrix moves the bitmap centre to the origin, scales it about that point, then moves
      // it to the view centre plus the pan offset.
      matrix.postTranslate(-fBitmap.getWidth() / 2.0f, -fBitmap.getHeight() / 2.0f);
      matrix.postScale(scale, scale);
      matrix.postTranslate(fImageView.getWidth() / 2.0f + fTx, fImageView.getHeight() / 2.0f + fTy);
      fImageView.setImageMatrix(matrix);
    }
  }
}
