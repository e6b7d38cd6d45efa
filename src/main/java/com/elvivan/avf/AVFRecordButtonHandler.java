/*
 * Turns touches and volume-key presses into recording start and stop calls with short-take,
 * minimum and maximum durations. A press starts recording and posts a monitor on AVF.HANDLER that
 * reports clamped progress about every 40 ms. The monitor stops recording at the maximum time. On
 * release, recording continues to an auto-stop time: the short-take time if released early enough,
 * otherwise the minimum time. Subclasses supply recording state and duration and receive start,
 * stop and progress callbacks.
 */
package com.elvivan.avf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public abstract class AVFRecordButtonHandler implements View.OnTouchListener, View.OnKeyListener {
    /**
     * Repeats while running: reports progress, stops at the auto-stop time once released, and
     * otherwise re-posts itself.
     */
    private Runnable fProgressMonitor = new Runnable() {
        @Override
        public void run() {
            if (fRunning) {
                int time = (int) getRecordingDuration();
                // Example: a 10000 ms maximum at 2500 ms gives progress 0.25; values past the
                // maximum clamp to 1.
                float progress = (float) AVFHelper.clamp((float) time / (float) fMaxTime, 0, 1.0);
                onProgress(progress);
                int timeLeft = fMaxTime - time;
                if (timeLeft > 0) {
                    if (!fPressed && time >= fAutoStopTime)
                        stopRecording(fShortTakeMode);
                    // The delay shrinks to the time left, so with 15 ms remaining the last tick
                    // lands exactly at the maximum.
                    AVF.HANDLER.postDelayed(fProgressMonitor, Math.min(40, timeLeft));
                } else {
                    // Hitting the maximum always ends as a normal take, never a short one.
                    stopRecording(false);
                }
            }
        }
    };

    private final int fMinTimeForShortTake;
    private final int fMinTime;
    private final int fMaxTime;
    private boolean fEnabled = true;
    private boolean fRunning;
    private boolean fShortTakeMode;

    private boolean fKeyPressed;
    private boolean fPressed;
    /**
     * Set on release to either the short-take or the minimum time; the monitor stops recording
     * once released and past it.
     */
    private int fAutoStopTime;
    private int fTouchPointX;
    private int fTouchPointY;

    public AVFRecordButtonHandler(int minTimeForShortTake, int minTime, int maxTime) {
        // The short-take threshold may not exceed the minimum time, since releases past it are
        // held until the minimum.
        if (minTimeForShortTake > minTime)
            throw new IllegalArgumentException();
        fMinTimeForShortTake = minTimeForShortTake;
        fMinTime = minTime;
        fMaxTime = maxTime;
    }

    public long getMaxTime() {
        return fMaxTime;
    }

    public void setEnabled(boolean value) {
        fEnabled = value;
    }

    public static boolean isShootingKey(int keyCode) {
        // Only the two volume keys act as shutter keys.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (isShootingKey(keyCode)) {
            int action = event.getAction();
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    fPressed = true;
                    fKeyPressed = true;
                    // A key press starts a new recording only when enabled and none is running.
                    if (fEnabled && !isRecording()) {
                        startRecording();
                    }
                    result = true;
                    break;
                case KeyEvent.ACTION_UP:
                    fPressed = false;
                    fKeyPressed = false;
                    long recordingTime = getRecordingDuration();
                    long remainTime;
                    // Example with short take 500 and minimum 3000: released at 400 ms, it stops
                    // as a short take after 100 ms more. Released at 1200 ms, it runs 1800 ms more
                    // to 3000. Released at 4000 ms, it stops at once.
                    if (recordingTime > fMinTimeForShortTake) {
                        fAutoStopTime = fMinTime;
                        fShortTakeMode = false;
                    } else {
                        fAutoStopTime = fMinTimeForShortTake;
                        fShortTakeMode = true;
                    }
                    remainTime = fAutoStopTime - recordingTime;
                    if (remainTime > 0)
                        AVF.HANDLER.postDelayed(fProgressMonitor, remainTime);
                    else
                        stopRecording(false);
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Touches are ignored while a volume key is held.
        if (!fKeyPressed) {
            int action = event.getAction();
            fTouchPointX = (int) event.getX();
            fTouchPointY = (int) event.getY();
            // A 55 dp margin on each side keeps touches near the edges from starting a recording.
            int min = AVF.dp(55);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (fEnabled && fTouchPointX >= min && fTouchPointX <= v.getWidth() - min) {
                        if (!isRecording()) {
                            startRecording();
                        }
                        fPressed = true;
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up and cancel are handled even when the down was rejected; stopRecording
                    // does nothing when no recording is running.
                    fPressed = false;
                    long recordingTime = getRecordingDuration();
                    long remainTime;
                    if (recordingTime > fMinTimeForShortTake) {
                        fAutoStopTime = fMinTime;
                        fShortTakeMode = false;
                    } else {
                        fAutoStopTime = fMinTimeForShortTake;
                        fShortTakeMode = true;
                    }
                    remainTime = fAutoStopTime - recordingTime;
                    if (remainTime > 0)
                        AVF.HANDLER.postDelayed(fProgressMonitor, remainTime);
                    else
                        stopRecording(false);
                    result = true;
                    break;
            }
        }
        return result;
    }

    public boolean isKeyPressed() {
        return  fKeyPressed;
    }

    protected abstract long getRecordingDuration();
    protected abstract boolean isRecording();
    protected abstract void onStartRecording();
    protected abstract void onStopRecording(boolean shortTake);
    protected abstract void onProgress(float progress);

    public int getTouchPointX() {
        return fTouchPointX;
    }

    public int getTouchPointY() {
        return fTouchPointY;
    }

    /**
     * fRunning is set before posting so the first monitor tick sees the recording as running.
     */
    private void startRecording() {
        fRunning = true;
        AVF.HANDLER.post(fProgressMonitor);
        onStartRecording();
    }

    /**
     * Guarded by fRunning so repeated stops call onStopRecording once, and pending monitor ticks
     * are removed.
     */
    private void stopRecording(boolean shortTake) {
        if (fRunning) {
            fRunning = false;
            AVF.HANDLER.removeCallbacks(fProgressMonitor);
            onStopRecording(shortTake);
        }
    }
}
