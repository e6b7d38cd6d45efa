/*
 * Records a short profile video with the front camera, then passes the recorded datasource to
 * ProfileVideoCropActivity and forwards that screen's OK result to its own caller. Touches on the
 * preview and hardware key events both go through one AVFRecordButtonHandler, whose callbacks
 * start and stop the AVFRecorder and drive the circular progress and seconds label. On first use a
 * coach overlay hides the close and switch buttons until it is dismissed, which clears its
 * preference flag. While resumed, an orientation listener blocks recording and shows a
 * counter-rotated alert whenever the device is not at rotation 0.
 */
package com.linecorp.moments.ui.setting;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFHelper;
import com.elvivan.avf.AVFRecordButtonHandler;
import com.elvivan.avf.AVFRecorder;
import com.elvivan.avf.AVFRecordingDatasource;
import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.ui.recording.view.CircleProgressView;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.PreferenceHelper;

import java.io.File;

import net.dalraria.japng.util.PngHelper;

public class RecordProfileVideoActivity extends VideoActivity {

	private View fCloseButton;
	private View fSwitchButton;

	private AVFRecordButtonHandler fButtonHandler;
	private CircleProgressView fCircleProgress;
	private TextView fDurationText;

	private OrientationEventListener fOrientationListener;
	private AVFRecorder fRecorder;
	private View fCoachLayer;
	private View fRotationContainer;
	private View fRotationAlertView;
	private AnimationDrawable fCoachAnimator;

	/**
	 * Request code matched in onActivityResult to recognize the reply from the crop screen.
	 */
	private static final int REQUEST_CROP = 3408;

	/**
	 * One value is reused for the progress circle's angle start and total time, for all three
	 * handler constructor arguments and as TRANSITION_DURATION for the crop screen.
	 */
	private int fDuration = 800;
	/**
	 * Last rotation bucket (0, 90, 180 or 270) from the orientation listener; only a change of
	 * bucket toggles the alert and the button handler.
	 */
	private int fLastRotation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_recording);

		fRecorder = (AVFRecorder) findViewById(R.id.cameraPreview);

		fCircleProgress = (CircleProgressView) findViewById(R.id.circleProgress);
		fDurationText = (TextView) findViewById(R.id.durationText);
		fSwitchButton = findViewById(R.id.switchButton);
		fCloseButton = findViewById(R.id.closeButton);
		fCoachLayer = findViewById(R.id.coachmark);
		fRotationContainer = findViewById(R.id.rotationContainer);
		fRotationAlertView = findViewById(R.id.rotationAlert);

		fCircleProgress.setAngleStartTime(fDuration);
		fCircleProgress.setTotalTime(fDuration);

		// load datasource
		File dir = FileHelper.getWorkspace();
		// The same datasource object goes to the recorder now and, once recording stops, to the
		// crop screen.
		final AVFRecordingDatasource datasource = new AVFRecordingDatasource(new File(dir, "video.raw"), new File(dir, "record.raw"), new File(dir, "preview.raw"));
		fRecorder.setDatasource(datasource);

		fSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fRecorder.switchCamera();
			}
		});

		fCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecordProfileVideoActivity.this.onBackPressed();
			}
		});

		fButtonHandler = new AVFRecordButtonHandler(fDuration, fDuration, fDuration) {
			@Override
			protected boolean isRecording() {
				return fRecorder.isRecording();
			}

			@Override
			protected void onStartRecording() {
				try {
					// A start from a hardware key has no touch point, so the progress circle is
					// centered on the preview instead of on the finger.
					if (isKeyPressed()) {
						fCircleProgress.setCenter(fRecorder.getWidth() / 2, fRecorder.getHeight() / 2);
					} else {
						fCircleProgress.setCenter(getTouchPointX(), getTouchPointY());
					}
					fCircleProgress.setVisibility(View.VISIBLE);
					fCloseButton.setVisibility(View.INVISIBLE);
					fSwitchButton.setVisibility(View.INVISIBLE);
					fDurationText.setVisibility(View.VISIBLE);
					fRecorder.startRecording();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onStopRecording(boolean shorttake) {
				// The handler is disabled before the asynchronous stop so no new recording can
				// begin; reset() in onResume enables it again when the user comes back from
				// cropping.
				fButtonHandler.setEnabled(false);
				fCircleProgress.setVisibility(View.INVISIBLE);
				fRecorder.stopRecording(false, 0, new AsyncListener<Void>() {
					@Override
					public void onResult(Void aVoid) {
						startCropActivity(datasource);
					}
				});
			}

			@Override
			protected long getRecordingDuration() {
				return fRecorder.getRecordingDuration();
			}

			@Override
			protected void onProgress(float progress) {
				long time = 0;
				if (fRecorder.isRecording()) {
					long start = fRecorder.getRecordingStartTime();
					// A start time of 0 or less leaves the displayed time at 0.
					if (start > 0) {
						// Elapsed time is clamped to the handler's maximum: if getMaxTime()
						// returned 800 and 1,000 ms had passed, time is 800 and the label reads
						// "0.8 sec.".
						time = (long) AVFHelper.clamp(System.currentTimeMillis() - start, 0, getMaxTime());
					}
				}
				fCircleProgress.setTime(time);
				fDurationText.setText(String.format("%.1f", time / 1000f) + " sec.");
			}
		};
		// Touches on the preview reach the handler here; key events reach it through onKeyDown and
		// onKeyUp.
		fRecorder.setOnTouchListener(fButtonHandler);

		// show camera preview
		fRecorder.selectFrontCameraId();
		fRecorder.updateCamera();

		fCoachLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// The coach shows until hideCoach stores false under the same key, so it appears only
		// until first dismissed.
		if (PreferenceHelper.getSharedPreference("show.record.profile.coach", true)) {
			fCloseButton.setVisibility(View.INVISIBLE);
			fCoachLayer.setVisibility(View.VISIBLE);
			fSwitchButton.setVisibility(View.INVISIBLE);
			fCoachAnimator = PngHelper.getAnimationDrawable(this, "apng/E_02_hand_tab.png");
			ImageView coachImageView = ((ImageView) fCoachLayer.findViewById(R.id.coachImage));
			coachImageView.setImageDrawable(fCoachAnimator);
			fCoachAnimator.start();
		} else {
			fCoachLayer.setVisibility(View.GONE);
			fSwitchButton.setVisibility(View.VISIBLE);
			fCloseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The button handler gets the key first; only keys it does not consume fall through to the
		// default handling.
		return fButtonHandler.onKey(fRecorder, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return fButtonHandler.onKey(fRecorder, keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// While the coach is visible, back (and taps on the overlay or the close button, which
		// route here) only dismisses it instead of leaving the screen.
		if (fCoachLayer.getVisibility() == View.VISIBLE) {
			hideCoach();
		} else {
			super.onBackPressed();
		}
	}

	private void hideCoach() {
		PreferenceHelper.setSharedPreference("show.record.profile.coach", false);
		fCloseButton.setVisibility(View.VISIBLE);
		fCoachLayer.setVisibility(View.GONE);
		fSwitchButton.setVisibility(View.VISIBLE);
		// The animator exists only when the coach was shown in onCreate.
		if(fCoachAnimator != null){
			fCoachAnimator.stop();
			fCoachAnimator = null;
		}
	}

	private void startCropActivity(AVFDatasource datasource) {
		Intent intent = new Intent(this, ProfileVideoCropActivity.class);
		intent.putExtra("datasource", datasource);
		intent.putExtra("TRANSITION_DURATION", fDuration);
		intent.putExtra("uploadObs", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result finishes this screen, passing the crop screen's Intent on unchanged;
		// otherwise the user stays and onResume resets the recording UI.
		if (REQUEST_CROP == requestCode) {
			if (resultCode == RESULT_OK) {
				// send the result again
				setResult(resultCode, data);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (fRecorder != null) {
			reset();
			fRecorder.updateCamera();
		}
		if (fCoachAnimator != null) {
			fCoachAnimator.start();
		}
		// The orientation listener is created after the next layout pass, and the layout callback
		// removes itself so it runs once per resume.
		fRecorder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				fRecorder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				fOrientationListener = new OrientationEventListener(RecordProfileVideoActivity.this) {
					@Override
					public void onOrientationChanged(int orientation) {
						// Rounds the sensor angle to the nearest quarter turn: 44 gives 89/90*90 =
						// 0, 46 gives 90, and 350 gives 395/90*90 = 360, which % 360 turns into 0.
						final int rotation = (orientation + 45) / 90 * 90 % 360;
						if (fLastRotation != rotation) {
							if (rotation != 0) {
								fButtonHandler.setEnabled(false);
								// The alert is rotated opposite to the device's turn.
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

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is still null if no layout pass ran after the first resume.
		if (fOrientationListener != null) {
			fOrientationListener.disable();
		}
		fRecorder.releaseCamera();
		if (fCoachAnimator != null) {
			fCoachAnimator.stop();
		}
	}

	private void reset() {
		hideRotationAlert();
		// Buttons come back only when the coach overlay is hidden, so a visible coach keeps them
		// hidden.
		if (fCoachLayer.getVisibility() != View.VISIBLE) {
			fSwitchButton.setVisibility(View.VISIBLE);
			fCloseButton.setVisibility(View.VISIBLE);
		}
		fButtonHandler.setEnabled(true);
		fLastRotation = 0;
		fCircleProgress.setVisibility(View.INVISIBLE);
		fDurationText.setVisibility(View.INVISIBLE);
		fCircleProgress.setTime(0);
		fDurationText.setText("");
	}

	private void showRotationAlert() {
		fRotationContainer.setVisibility(View.VISIBLE);
	}

	private void hideRotationAlert() {
		fRotationContainer.setVisibility(View.GONE);
	}
}
