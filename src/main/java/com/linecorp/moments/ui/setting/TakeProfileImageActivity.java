/*
 * Shows a front-camera preview in photo mode and turns one shot into a profile image. A tap on the
 * touch area or the release of a hardware shooting key captures a bitmap. The bitmap is written as
 * a JPEG temp file and handed by file URI to the crop screen; when that screen returns, the temp
 * file is deleted and an OK result closes this screen. From onResume, after the preview's first
 * layout, an orientation listener shows a rotation alert whenever the device is not upright, and
 * that alert blocks tap capture. onPause disables the listener and releases the camera, and
 * onResume resets the UI and calls updateCamera again.
 */
package com.linecorp.moments.ui.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvivan.avf.AVFRecordButtonHandler;
import com.elvivan.avf.AVFRecorder;
import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.ui.login.ProfileImageCropActivity;
import com.linecorp.moments.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;

public class TakeProfileImageActivity extends VideoActivity {

    /**
     * Request code that ties the crop screen's result back to onActivityResult.
     */
    private static final int REQUEST_CROP = 3408;

    private AVFRecorder fCameraPreview;
    private View fSwitchButton;
    private View fCloseButton;
    private View fRotationContainer;
    private View fRotationAlertView;
    private OrientationEventListener fOrientationListener;
    /**
     * Rounded rotation last acted on, so the alert is toggled only when the quadrant changes;
     * reset sets it back to 0.
     */
    private int fLastRotation;
    /**
     * File of the most recent capture; it is replaced on each shot and deleted when the crop
     * screen returns.
     */
    private File fTempFile;
    private View fTouchArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);
        fCameraPreview = (AVFRecorder) findViewById(R.id.cameraPreview);
        fTouchArea = findViewById(R.id.touchArea);
        fSwitchButton = findViewById(R.id.switchButton);
        fCloseButton = findViewById(R.id.closeButton);
        fSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fCameraPreview.switchCamera();
            }
        });
        fCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fRotationContainer = findViewById(R.id.rotationContainer);
        fRotationAlertView = findViewById(R.id.rotationAlert);
        fTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rotation alert blocks taps only; capture through the shooting key is not
                // checked against it.
                if (fRotationContainer.getVisibility() != View.VISIBLE) {
                    takePicture();
                }
            }
        });

        // Photo mode and the front camera are set before updateCamera so the preview opens with
        // them.
        fCameraPreview.setPhotoMode(true);
        fCameraPreview.selectFrontCameraId();
        fCameraPreview.updateCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the shooting key's down event so it is not passed on; the picture is taken on
        // key up, once per press.
        return AVFRecordButtonHandler.isShootingKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (AVFRecordButtonHandler.isShootingKey(keyCode)) {
            takePicture();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Capture is asynchronous and the listener receives the bitmap. A null result does nothing.
     * Any failure while writing the file or starting the crop screen is printed and the user stays
     * on this screen.
     */
    public void takePicture() {
        fCameraPreview.takePicture(new AsyncListener<Bitmap>() {
            @Override
            public void onResult(Bitmap result) {
                if (result != null) {
                    try {
                        fTempFile = FileHelper.getInternalTempFile("profile_", ".jpg");
                        FileOutputStream fos = new FileOutputStream(fTempFile);
                        // JPEG at quality 80; the stream is closed before the crop screen is
                        // started so the file is complete when it is read.
                        result.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                        Intent intent = new Intent(TakeProfileImageActivity.this, ProfileImageCropActivity.class);
                        intent.putExtra("profileImageTempFileUri", Uri.fromFile(fTempFile).toString());
                        intent.putExtra("uploadObs", true);
                        startActivityForResult(intent, REQUEST_CROP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The temp file is deleted whatever the result, so the crop screen must be done with it by
        // the time it returns; only RESULT_OK closes this screen, and a cancel leaves the camera
        // open for another shot.
        if (REQUEST_CROP == requestCode) {

            if (fTempFile != null) {
                fTempFile.delete();
            }

            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fCameraPreview != null) {
            // Clears any alert and zeroes the last rotation so the new listener judges the
            // orientation from scratch.
            reset();
            fCameraPreview.updateCamera();
        }

        fCameraPreview.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself makes this run once per resume, creating one orientation
                        // listener after the preview has been laid out.
                        fCameraPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fOrientationListener = new OrientationEventListener(TakeProfileImageActivity.this) {
                            @Override
                            public void onOrientationChanged(int orientation) {

                                // Rounds the angle to the nearest quadrant: 100 gives 145/90=1, so
                                // 90; 350 gives 395/90=4, so 360 % 360 = 0. An unknown orientation
                                // (-1) gives 44/90=0, so it counts as upright.
                                int rotation = (((orientation + 45) / 90) * 90) % 360;
                                if (fLastRotation != rotation) {
                                    if (rotation != 0) {
                                        // Counter-rotating the alert keeps it upright for the
                                        // user.
                                        fRotationAlertView.setRotation(-rotation);
                                        showRotationAlert();
                                    } else {
                                        hideRotationAlert();
                                    }
                                    fLastRotation = rotation;
                                }
                            }
                        };
                        fOrientationListener.enable();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fOrientationListener != null) {
            fOrientationListener.disable();
        }
        fCameraPreview.releaseCamera();
    }

    private void reset() {
        hideRotationAlert();
        fLastRotation = 0;
        // The close and switch buttons are made visible again on each resume.
        fCloseButton.setVisibility(View.VISIBLE);
        fSwitchButton.setVisibility(View.VISIBLE);
    }

    private void showRotationAlert() {
        fRotationContainer.setVisibility(View.VISIBLE);
    }

    private void hideRotationAlert() {
        fRotationContainer.setVisibility(View.GONE);
    }
}
