/*
 * Draws a tap-to-focus guide box over a camera preview and drives focus and zoom through the
 * android.hardware.Camera API. A tap is mapped into the camera's -1000..1000 focus-area space and
 * set as the focus area, autofocus is started with this view as its callback, and a matching
 * screen rectangle is stored with a display deadline. onDraw strokes that rectangle, colored by
 * the focus result and scaled by a bounce animation, while the deadline has not passed. A pinch
 * adds per-event scale steps to the zoom read at gesture start. setCamera must be called before
 * any gesture, and camera calls run only while fLocked is true.
 */
package com.elvivan.avf;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.BounceInterpolator;

import java.util.Collections;

public class AVFCameraOverlayView extends View implements Camera.AutoFocusCallback {
    /**
     * Evaluated once, when the class loads, so AVF.init must already have run or the size is 0.
     */
    private static final int FOCUS_AREA_SIZE = AVF.dp(115);
    private static final TimeInterpolator INTERPOLATOR_BI = new BounceInterpolator();
    /**
     * Scale of the guide box about its center, animated from 1.5 to 1 after each tap.
     */
    protected float fScale = 1f;
    private Camera fCamera;
    private Camera.CameraInfo fCameraInfo;
    private Matrix fMatrix = new Matrix();
    private Paint fPaint;
    private RectF fRectF;

    /**
     * 要聚焦的区域
     */
    private Rect fFocusRect;

    /**
     * 0未知
     * 1成功
     * -1失败
     */
    private int fFocusResult;

    /**
     * 对焦框显示的截止时间
     */
    private long fFocusGuideTime;

    private long fLastFocusTime;

    /**
     * 是否可以操作摄像机
     */
    private boolean fLocked = true;

    public AVFCameraOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GestureDetector gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        focusOnTouch((int) e.getX(), (int) e.getY());
                        return true;
                    }
                });
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    // These fields belong to this listener; this fScale shadows the view's field
                    // and holds the zoom steps accumulated in the current pinch.
                    private int fStartZoom = 0;
                    private float fScale = 0;
                    private float SMOOTHING_FACTOR = 1f;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // When fLocked is false, the pinch is declined and the camera is not
                        // touched.
                        if (!fLocked)
                            return false;
                        final Camera.Parameters parameters = fCamera.getParameters();
                        fStartZoom = parameters.getZoom();
                        fScale = 0;
                        return super.onScaleBegin(detector);
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (!fLocked)
                            return false;
                        // 将缩放因子统一成放大的因子
                        float scaleFactor = detector.getScaleFactor();
                        // Each event moves the zoom by about one step whatever its size: a factor
                        // of 1.02 adds 1.02, and 0.98 subtracts about 1.02. With a start zoom of
                        // 10 and three events of 1.02, fScale is 3.06 and the zoom is round(13.06)
                        // = 13, clamped to 0..getMaxZoom().
                        if (scaleFactor > 1) {
                            fScale += scaleFactor / SMOOTHING_FACTOR;
                        } else {
                            fScale -= (1 / scaleFactor) / SMOOTHING_FACTOR;
                        }
                        final Camera.Parameters parameters = fCamera.getParameters();
                        // 以大于等于最小值，小于等于最大值为标准
                        final int zoom = Math.min(parameters.getMaxZoom(),
                                Math.max(0, Math.round(fStartZoom + fScale)));
                        // Parameters are written only when the rounded zoom actually changes.
                        if (parameters.getZoom() != zoom) {
                            setZoomInternal(zoom, true);
                        }
                        return true;
                    }
                });
        fPaint = new Paint();
        fRectF = new RectF();
    }

    public void setCamera(Camera camera, Camera.CameraInfo info) {
        this.fCamera = camera;
        this.fCameraInfo = info;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fFocusRect != null) {
            // After the deadline, this frame draws nothing, which clears the box.
            if (System.currentTimeMillis() <= fFocusGuideTime) {
                // A result of -1 (failed) is red, 0 (focusing) is yellow and 1 (success) is green.
                switch (fFocusResult) {
                    case -1: {
                        fPaint.setColor(Color.RED);
                        break;
                    }
                    case 0: {
                        fPaint.setColor(Color.YELLOW);
                        break;
                    }
                    case 1: {
                        fPaint.setColor(Color.GREEN);
                        break;
                    }
                }
                fPaint.setStyle(Paint.Style.STROKE);
                fPaint.setAntiAlias(true);
                // draw rectangle
                int x = 0;
                int y = 0;
                int w = fFocusRect.width();
                int h = fFocusRect.height();
                // The rectangle is built at the origin. The matrix moves its center to (0,0),
                // scales it about that center, and then moves it onto the focus rectangle's
                // center. A 100-pixel box at fScale 1.5 is drawn 150 pixels wide around the same
                // center.
                fRectF.set(x, y, x + w, y + h);
                fMatrix.reset();
                fMatrix.postTranslate(-w / 2, -h / 2);
                fMatrix.postScale(fScale, fScale);
                fMatrix.postTranslate(fFocusRect.centerX(), fFocusRect.centerY());
                fPaint.setStrokeWidth(AVF.dp(1));
                canvas.setMatrix(fMatrix);
                canvas.drawRect(fRectF, fPaint);
                // Four ticks, each 6dp long, run inward from the midpoint of each edge.
                canvas.drawLine(x, h / 2, x + AVF.dp(6), h / 2, fPaint);
                canvas.drawLine(w - AVF.dp(6), h / 2, w, h / 2, fPaint);
                canvas.drawLine(w / 2, y, w / 2, y + AVF.dp(6), fPaint);
                canvas.drawLine(w / 2, h, w / 2, h - AVF.dp(6), fPaint);
                // Requests another frame so the box keeps animating and disappears once the
                // deadline passes.
                invalidate();
            }
        }
    }

    /**
     * 根据触碰的坐标进行聚焦
     */
    protected void focusOnTouch(int x, int y) {
        // Front-facing cameras get no touch focus.
        if (fLocked && fCameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Cancels any focus still running before a new one is started.
            fCamera.cancelAutoFocus();
            final Camera.Parameters parameters = fCamera.getParameters();
            // check if parameters support focus areas feature
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Rect rect = calculateFocusArea(x, y);//根据被点击的屏幕位置生成聚焦区域
                // Converts camera-area coordinates (-1000..1000) back to 0..1 fractions and then
                // to view pixels. For example, left = -230 gives 770 / 2000 = 0.385, which is 415
                // on a 1080-pixel-wide view.
                float fsx = (rect.left + 1000) / 2000f;
                float fsy = (rect.top + 1000) / 2000f;
                float fex = (rect.right + 1000) / 2000f;
                float fey = (rect.bottom + 1000) / 2000f;
                int w = getWidth();
                int h = getHeight();
                int left = (int) (w * fsx);
                int top = (int) (h * fsy);
                int right = (int) (w * fex);
                int bottom = (int) (h * fey);

                fFocusResult = 0;
                // Shows the box for up to 5 s while focusing; onAutoFocus cuts this to 1 s after a
                // result.
                fFocusGuideTime = System.currentTimeMillis() + 5000;
                fFocusRect = new Rect(left, top, right, bottom);
                ValueAnimator va = ValueAnimator.ofFloat(1.5f, 1f);
                va.setInterpolator(INTERPOLATOR_BI);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        fScale = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                va.setDuration(1000);
                va.start();
                // 1000 is the largest weight a Camera.Area accepts.
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000))); //设置聚焦区域
                fCamera.setParameters(parameters);
                fCamera.autoFocus(this);
            } else {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                fCamera.autoFocus(this);
            }
        }
    }

    /**
     * Limits a value to the camera's -1000..1000 focus-area coordinate range.
     */
    private int bounds(int result) {
        return Math.max(-1000, Math.min(1000, result));
    }

    /**
     * Maps the view point to -1000..1000 on each axis. The area is 2 × FOCUS_AREA_SIZE wide and
     * FOCUS_AREA_SIZE high, centered on the touch. At density 2 (size 230), a tap at the center of
     * the view gives left -230 and right 230.
     */
    private Rect calculateFocusArea(float x, float y) {
        int left = clamp(Float.valueOf(x / getWidth() * 2000 - 1000).intValue(), FOCUS_AREA_SIZE * 2);
        int top = clamp(Float.valueOf(y / getHeight() * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, bounds(left + FOCUS_AREA_SIZE * 2), bounds(top + FOCUS_AREA_SIZE));
    }

    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        // If the area would cross the ±1000 edge, its near edge is pinned at 1000 - size/2, and
        // bounds then caps the far edge. A mapped x of 900 with size 460 gives left 770 and right
        // 1000.
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize / 2;
            } else {
                result = -1000 + focusAreaSize / 2;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return bounds(result);
    }


    /**
     * Records success or failure for the box color, keeps the box for 1 s more, and restarts the
     * draw loop.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        fFocusResult = success ? 1 : -1;
        fFocusGuideTime = System.currentTimeMillis() + 1000;
        invalidate();
    }

    /**
     * The zoom is not range-checked here; callers must keep it within 0..getMaxZoom().
     */
    public void setZoom(int zoom) {
        setZoomInternal(zoom, false);
    }

    private void setZoomInternal(int zoom, boolean fire) {
        if (fLocked) {
            Camera.Parameters parameters = fCamera.getParameters();
            parameters.setZoom(zoom);
            fCamera.setParameters(parameters);
        }
    }

    /**
     * true enables zoom and focus calls on the camera; false makes them do nothing.
     */
    public void setLocked(boolean ok) {
        this.fLocked = ok;
    }
}
