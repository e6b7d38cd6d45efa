/*
 * Drives the camera capture screen: it picks one of four rotating take directories, wires a touch
 * and key record-button handler to the camera preview, and hands each finished take to
 * PreviewActivity. A recording starts through the button handler's onStartRecording, progress
 * updates drive the circular progress view and the duration label, and onStopRecording waits for
 * the recorder's asynchronous stop before launching the preview or resetting on error. Device
 * orientation is tracked from onResume to onPause, and recording is enabled only while the snapped
 * rotation is 0. A coach overlay is shown on first use, after the circular reveal on Lollipop and
 * later, or directly in onCreate on older versions.
 */
package com.linecorp.moments.ui.recording;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.elvivan.avf.AVFHelper;
import com.elvivan.avf.AVFRecordButtonHandler;
import com.elvivan.avf.AVFRecorder;
import com.elvivan.avf.AVFRecordingDatasource;
import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.ui.recording.view.CircleProgressView;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.CoachHelper;
import com.linecorp.moments.util.ColorHelper;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.Uploader;

import java.io.File;

public class RecordingActivity extends VideoActivity {

    private AVFRecorder fRecorder;
    private TextView fDurationText;
    private CircleProgressView fCircleProgress;
    private View fSwitchButton;
    private View fBackButton;
    private View fCoach;
    private View fShowCoachButton;
    private View fRotationAlertView;
    private ValueAnimator fDurationTextAnimator;

    private View fContainer;
    private AVFRecordButtonHandler fButtonHandler;
    private Animator fCoachAnimator;
    private View fRotationContainer;
    /**
     * Last snapped device rotation (0, 90, 180 or 270) from the orientation listener; any non-zero
     * value disables the record button and shows the rotation alert.
     */
    private int fLastRotation;
    private OrientationEventListener fOrientationListener;
    /**
     * Copy of fLastRotation taken when a take starts, so the rotation passed to the preview is the
     * one at start, not at stop.
     */
    private int fRecordingRotation;
    /**
     * Index into the four take directories built in onCreate; it is also passed to the preview so
     * a later saved preview intent can be matched against it.
     */
    private int fDirIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        fCoach = this.findViewById(R.id.coachmark);
        fRecorder = (AVFRecorder) findViewById(R.id.cameraPreview);
        fCircleProgress = (CircleProgressView) findViewById(R.id.circleProgress);
        fDurationText = (TextView) findViewById(R.id.durationText);
        fSwitchButton = findViewById(R.id.switchButton);
        fBackButton = findViewById(R.id.back);
        fRotationContainer = findViewById(R.id.rotationContainer);
        fRotationAlertView = findViewById(R.id.rotationAlert);
        fShowCoachButton = findViewById(R.id.question);

        // These three timings are the same numbers (800, 3000, 10000 ms) later passed to
        // AVFRecordButtonHandler.
        fCircleProgress.setAngleStartTime(800);
        fCircleProgress.setTotalTime(10000);
        fCircleProgress.setHintTime(3000);

        fContainer = findViewById(R.id.main_container);

        // The circular reveal runs once, on the first global layout, because it needs the
        // container's measured size; the listener removes itself so later layouts do not restart
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewTreeObserver viewTreeObserver = fContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        circularRevealActivity(360);
                        fContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }
                });
            }
        }

        final File workspace = FileHelper.getWorkspace();
        // Takes rotate through four sibling directories so a new take does not overwrite a
        // directory that may still be in use by an earlier take.
        final File[] dirs = { new File(workspace, "1"), new File(workspace, "2"), new File(workspace, "3"),
                new File(workspace, "4") };

        // Example: an upload count of 6 gives index 6 % 4 = 2.
        fDirIndex = Uploader.sUploadCount.get() % dirs.length;

        // offer to reopen a previously saved preview
        final Intent lastPreviewIntent = PreviewActivity.getLastIntent(this);
        // If a saved preview used the same directory, the index moves on by one (2 becomes 3, 3
        // wraps to 0) so the directory cleared below is not the draft's.
        if (lastPreviewIntent != null) {
            int lastDirIndex = lastPreviewIntent.getIntExtra("dirIndex", 0);
            if (lastDirIndex == fDirIndex) {
                fDirIndex = (fDirIndex + 1) % dirs.length;
            }

            // Either answer deletes the saved intent, so the draft prompt appears at most once per
            // saved preview.
            UIHelper.confirm(this, null, this.getString(R.string.take_draft),
                             this.getString(R.string.com_view),
                             this.getString(R.string.com_cancel), new ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            // delete saved intent before rendering
                            PreviewActivity.deleteLastIntent(RecordingActivity.this);

                            RecordingActivity.this.startActivity(lastPreviewIntent);
                        }

                        @Override
                        public void onCancel() {
                            // delete saved intent if user doesn't want to re-render
                            PreviewActivity.deleteLastIntent(RecordingActivity.this);
                        }
                    });
        } else if (Uploader.sUploadCount.get() == 0) {
            // ensure there is no stale take dir
            for (File dir : dirs) {
                com.naver.maroon.util.FileHelper.delete(dir);
            }
        }

        final File takeDir = dirs[fDirIndex];
        // The chosen directory is always emptied and recreated before recording, so the raw files
        // of an earlier take in that slot are discarded.
        com.naver.maroon.util.FileHelper.delete(takeDir);
        takeDir.mkdirs();

        final AVFRecordingDatasource datasource = new AVFRecordingDatasource(new File(takeDir,
                "video.raw"), new File(takeDir, "record.raw"),
                new File(takeDir, "preview.raw"));
        fRecorder.setDatasource(datasource);

        fShowCoachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCoach(true);
            }
        });

        fSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fRecorder.switchCamera();
            }
        });

        fCoach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCoach();
            }
        });

        fBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_shooting_tap_cancel);
                onBackPressed();
            }
        });

        // Handler constructed with the same three timings as the progress view; it is installed as
        // the preview's touch listener and also receives hardware keys through onKeyDown and
        // onKeyUp.
        fButtonHandler = new AVFRecordButtonHandler(800, 3000, 10000) {

            @Override
            protected boolean isRecording() {
                return fRecorder.isRecording();
            }

            @Override
            protected void onStartRecording() {
                try {
                    // Freezes the current rotation for this take.
                    fRecordingRotation = fLastRotation;
                    // A key-triggered take has no touch point, so the progress circle is centered
                    // on the preview instead of under the finger.
                    if (isKeyPressed()) {
                        fCircleProgress.setCenter(fRecorder.getWidth() / 2, fRecorder.getHeight() / 2);
                    } else {
                        fCircleProgress.setCenter(getTouchPointX(), getTouchPointY());
                    }
                    fCircleProgress.setVisibility(View.VISIBLE);
                    fBackButton.setVisibility(View.INVISIBLE);
                    fSwitchButton.setVisibility(View.INVISIBLE);
                    fDurationText.setVisibility(View.VISIBLE);
                    fShowCoachButton.setVisibility(View.INVISIBLE);

                    if (fDurationTextAnimator != null) {
                        fDurationTextAnimator.cancel();
                    }
                    // Blinks the label by animating its text alpha from 0 to 1 and back, 200 ms
                    // per pass; a repeat count of 8 gives 9 passes, about 1.8 s, unless onProgress
                    // cancels it first.
                    fDurationTextAnimator = ValueAnimator.ofFloat(0, 1);
                    fDurationTextAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    fDurationTextAnimator.setRepeatCount(8);
                    fDurationTextAnimator.setDuration(200);
                    fDurationTextAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Float alpha = (Float) animation.getAnimatedValue();
                            fDurationText.setTextColor(ColorHelper.forceAlpha(
                                    fDurationText.getCurrentTextColor(), (int) (alpha * 255)));
                        }
                    });
                    fDurationTextAnimator.start();
                    fRecorder.startRecording();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onStopRecording(final boolean shortTake) {
                // Disabling here blocks a second take while the stop is pending; reset re-enables
                // it, but only when the device is upright.
                fButtonHandler.setEnabled(false);
                int thumbnailExtractionDelay = 0;
                // A short take hides the progress at once and uses no extra delay; a full take
                // plays the rollback animation and asks the recorder for a 700 ms thumbnail
                // extraction delay.
                if (shortTake) {
                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_shooting_tap_moving_picture);
                    fCircleProgress.setVisibility(View.INVISIBLE);
                } else {
                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_shooting_tap_and_hold_10s_video);
                    thumbnailExtractionDelay = 700;
                    fCircleProgress.startRollback();
                }
                fRecorder.stopRecording(shortTake, thumbnailExtractionDelay, new AsyncListener<Void>() {

                    @Override
                    public void onResult(Void result) {
                        // The stop result carries no value; failure is read from the recorder's
                        // stored exception instead.
                        final Exception error = fRecorder.getException();
                        if (error != null) {
                            reset();
                            UIHelper.showError(RecordingActivity.this, error);
                            if (fRecorder != null) {
                                fRecorder.releaseCamera();
                            }
                            // After an error the camera is released and then set up again so the
                            // screen can record another take.
                            fRecorder.updateCamera();
                        } else {
                            // The preview is started with a delay argument of 0, independent of
                            // the delay given to stopRecording.
                            startPreviewActivity(datasource, shortTake, 0);
                        }
                    }
                });
            }

            @Override
            protected long getRecordingDuration() {
                return fRecorder.getRecordingDuration();
            }

            @Override
            protected void onProgress(float p) {
                // Time stays 0 until the recorder reports a positive start time, then it is
                // elapsed wall time clamped to the range from 0 to getMaxTime().
                long time = 0;
                if (fRecorder.isRecording()) {
                    long startTime = fRecorder.getRecordingStartTime();
                    if (startTime > 0) {
                        time = (long) AVFHelper.clamp(System.currentTimeMillis() - startTime, 0, getMaxTime());
                    }
                }
                fCircleProgress.setTime(time);
                // For the first 900 ms the label shows the shooting text while it blinks; from
                // then on the blink is cancelled and the elapsed seconds are shown.
                if (time < 900) {
                    fDurationText.setText(R.string.com_shooting);
                } else {
                    if (fDurationTextAnimator != null) {
                        fDurationTextAnimator.cancel();
                    }
                    // Both operands are long, so the quotient is whole before conversion: time
                    // 1250 gives 350 / 200 = 1, so the alpha term is at least 1 and the text
                    // becomes opaque.
                    float a = (time - 900) / 200;
                    fDurationText.setTextColor(ColorHelper.forceAlpha(fDurationText.getCurrentTextColor(),
                            (int) (255 * Math.min(1f, fDurationText.getAlpha() + a))));

                    // The elapsed time is formatted to one decimal and substituted into the
                    // cam_sec string, e.g. 1234 ms gives "1.2".
                    fDurationText.setText(String.format(RecordingActivity.this.getString(R.string.cam_sec),
                            String.format("%.1f", time / 1000.0f)));
                }
            }
        };

        fRecorder.setOnTouchListener(fButtonHandler);
        fRecorder.updateCamera();

        fCoach.setVisibility(View.GONE);
        // Without the reveal animation there is no onAnimationEnd to trigger the coach, so it is
        // decided here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showCoach(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the handler consumes are not passed on, so a volume key used to record does not
        // also change the volume.
        if (fButtonHandler.onKey(fRecorder, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (fButtonHandler.onKey(fRecorder, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a visible coach overlay and only leaves the screen when no coach is
        // shown.
        if (fCoach.getVisibility() == View.VISIBLE) {
            hideCoach();
        } else {
            super.onBackPressed();
        }
    }

    private void hideCoach() {
        // Stores false so later showCoach(false) calls skip the overlay; the question button still
        // forces it with showCoach(true).
        PreferenceHelper.setSharedPreference("show.recording.coach", false);
        fBackButton.setVisibility(View.VISIBLE);
        fSwitchButton.setVisibility(View.VISIBLE);
        fShowCoachButton.setVisibility(View.VISIBLE);

        fCoach.setVisibility(View.GONE);
        // Cancels the coach animation and drops it so onResume does not start it again.
        if (fCoachAnimator != null) {
            fCoachAnimator.cancel();
            fCoachAnimator = null;
        }
    }

    /**
     * Reveals the whole container from the point the launching screen passed in the "location",
     * "width" and "height" extras, growing to the larger of the container's width and height.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void circularRevealActivity(int duration) {
        final int[] location = getIntent().getIntArrayExtra("location");
        int cx = location[0];
        int cy = location[1];

        int width = getIntent().getIntExtra("width", 1);
        int height = getIntent().getIntExtra("height", 1);

        float finalRadius = Math.max(fContainer.getWidth(), fContainer.getHeight());

        Animator circularReveal = ViewAnimationUtils
                .createCircularReveal(fContainer, width / 2 + cx, height / 2 + cy, 0, finalRadius);
        circularReveal.setDuration(duration);
        circularReveal.setInterpolator(new AccelerateInterpolator());
        circularReveal.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Controls stay hidden during the reveal; showCoach in onAnimationEnd decides
                // whether to bring them back.
                fSwitchButton.setVisibility(View.INVISIBLE);
                fBackButton.setVisibility(View.INVISIBLE);
                fShowCoachButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showCoach(false);
                // Fades the camera preview in only after the reveal finishes.
                ThumbnailHelper.fadeIn(fRecorder, 300);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });

        fContainer.setVisibility(View.VISIBLE);

        circularReveal.start();
    }

    /**
     * Shows the overlay when forced or when the stored preference is still true (the default);
     * otherwise it restores the three controls the overlay hides.
     */
    private void showCoach(boolean alwaysShow) {
        if (alwaysShow ||
                PreferenceHelper.getSharedPreference("show.recording.coach", true)) {
            fCoach.setVisibility(View.VISIBLE);
            fBackButton.setVisibility(View.INVISIBLE);
            fSwitchButton.setVisibility(View.INVISIBLE);
            fShowCoachButton.setVisibility(View.INVISIBLE);

            // Keeps the animator so hideCoach, onPause and onResume can cancel or restart it.
            fCoachAnimator = CoachHelper.recording(this, fCoach.findViewById(R.id.coachContainer));
            fCoachAnimator.start();
        } else {
            fCoach.setVisibility(View.GONE);
            fSwitchButton.setVisibility(View.VISIBLE);
            fShowCoachButton.setVisibility(View.VISIBLE);
            fBackButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the data source, take type, frozen rotation and directory index to the preview, then
     * clears the recording indicators so they are not visible when this screen returns.
     */
    private void startPreviewActivity(AVFRecordingDatasource datasource, boolean shortTake, int thumbnailExtractionDelay) {
        Intent intent = new Intent(RecordingActivity.this, PreviewActivity.class);
        intent.putExtra("datasource", datasource);
        intent.putExtra("shortTake", shortTake);
        intent.putExtra("thumbnailExtractionDelay", thumbnailExtractionDelay);
        intent.putExtra("recordingRotation", fRecordingRotation);
        intent.putExtra("dirIndex", fDirIndex);
        startActivity(intent);
        if (fDurationTextAnimator != null) {
            fDurationTextAnimator.cancel();
            fDurationTextAnimator = null;
        }
        fCircleProgress.setVisibility(View.INVISIBLE);
        fDurationText.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the screen to its idle state after a failed take or on resume; the rotation alert
     * and the button's enabled state both follow fLastRotation.
     */
    private void reset() {

        if (fLastRotation != 0) {
            showRotationAlert();
        } else {
            hideRotationAlert();
        }

        // The switch and coach buttons are left hidden while the coach overlay is up.
        if (fCoach.getVisibility() != View.VISIBLE) {
            fSwitchButton.setVisibility(View.VISIBLE);
            fShowCoachButton.setVisibility(View.VISIBLE);
        }
        if (fDurationTextAnimator != null) {
            fDurationTextAnimator.cancel();
            fDurationTextAnimator = null;
        }
        fBackButton.setVisibility(View.VISIBLE);
        fCircleProgress.reset();
        fCircleProgress.setVisibility(View.INVISIBLE);
        fDurationText.setVisibility(View.INVISIBLE);
        fCircleProgress.setTime(0);
        fDurationText.setText("");
        fButtonHandler.setEnabled(fLastRotation == 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume resets the UI and reacquires the camera that onPause released.
        if (fRecorder != null) {
            reset();
            fRecorder.updateCamera();
        }
        if (fCoachAnimator != null) {
            fCoachAnimator.start();
        }
        // The orientation listener is created after the next layout; each resume creates a new
        // one, and onPause disables the current one.
        fContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                fContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fOrientationListener = new OrientationEventListener(RecordingActivity.this) {

                    @Override
                    public void onOrientationChanged(int orientation) {
                        // Snaps the reported angle to the nearest quarter turn: 50 becomes 95 / 90
                        // * 90 = 90, and 330 becomes 360 % 360 = 0. The unknown value -1, reported
                        // when the device lies flat, also maps to 0.
                        int rotation = (orientation + 45) / 90 * 90 % 360;
                        // Only a change of snapped rotation touches the UI, so small tilts within
                        // the same quarter do not toggle the button.
                        if (fLastRotation != rotation) {
                            if (rotation != 0) {
                                fButtonHandler.setEnabled(false);
                                // Counter-rotates the alert so it reads upright for the user.
                                fRotationAlertView.setRotation(-rotation);
                                showRotationAlert();
                            } else {
                                fButtonHandler.setEnabled(true);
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

    private void showRotationAlert() {
        fRotationContainer.setVisibility(View.VISIBLE);
    }

    private void hideRotationAlert() {
        fRotationContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops orientation updates and frees the camera while the screen is not in the
        // foreground; onResume restores both.
        if (fOrientationListener != null) {
            fOrientationListener.disable();
        }
        if (fRecorder != null) {
            fRecorder.releaseCamera();
        }
        if (fCoachAnimator != null) {
            fCoachAnimator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running blink so its update listener stops writing to the label after the
        // screen is destroyed.
        if (fDurationTextAnimator != null) {
            fDurationTextAnimator.cancel();
            fDurationTextAnimator = null;
        }
    }
}
