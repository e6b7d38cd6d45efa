/*
 * Draws an animated recording button whose phase depends on the elapsed time fTime. A filled disc
 * grows to the view width, a hole opens until no ring is left, and the ring then regrows while its
 * colour fades from stroke to fill. After that, a stroke-coloured arc runs clockwise from the top
 * to show fTime as a share of fTotalTime. Everything is drawn into an off-screen bitmap that is
 * erased each frame and then copied to the view. setTime drives the frames, startRollback plays a
 * 700 ms eased unwinding of the arc, and reset ends it.
 */
package com.linecorp.moments.ui.recording.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.linecorp.moments.R;

public class CircleProgressView extends View {
    private long fTime;
    private long fStartRollbackTime;
    private int fAngleStartTime;
    private int fTotalTime;

    private int fAngleFadeTime;
    private int fStartShellWidth;
    private int fStartHoleWidth;
    private int fCircleStrokeWidth;
    private int fCircleFillColor;
    private int fCircleStrokeColor;

    private Bitmap fBitmap;
    private Canvas fCanvas;
    /**
     * Shared by every phase. With factor 2 it maps t to 1 - (1 - t)^4, so t = 0.5 gives 0.9375 and
     * each animation moves fast early and slows toward its end.
     */
    private DecelerateInterpolator fInterpolator = new DecelerateInterpolator(2.0f);

    /**
     * In milliseconds, since it is compared with the difference of two currentTimeMillis readings.
     */
    public static final long ROLLBACK_DURATION = 700;
    /**
     * Zero or below means no hint mark is cut.
     */
    private long fHintTime = 0;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index from the CircleProgressView styleable. The defaults give a
        // 10 000 ms total and 800 ms before the arc, so the shell and hole phases take 400 ms each
        // and the fade 800 ms.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        if (a != null) {
            fCircleFillColor = a.getColor(1, 0xFFFFFF00);
            fCircleStrokeColor = a.getColor(0, 0xFFFF0000);
            fCircleStrokeWidth = a.getDimensionPixelSize(2, 10);
            fStartShellWidth = a.getDimensionPixelSize(3, 10);
            fStartHoleWidth = a.getDimensionPixelSize(4, 10);
            fTotalTime = a.getInt(5, 10 * 1000);
            fAngleStartTime = a.getInt(6, 4 * 200);
            fAngleFadeTime = a.getInt(7, 4 * 200);
            fTime = a.getInt(8, 300);
            a.recycle();
        }
    }

    public void setHintTime(long hintTime) {
        fHintTime = hintTime;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reallocated only when the size changes. Drawing into this bitmap makes the CLEAR draws
        // below cut transparent holes in it instead of in the window's content.
        if (fBitmap == null || fBitmap.getWidth() != getWidth() || fBitmap.getHeight() != getHeight()) {
            fBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            fCanvas = new Canvas(fBitmap);
        }

        fBitmap.eraseColor(Color.TRANSPARENT);

        // Phases: growing shell, opening hole, fading into the ring, then progress arc
        if (fTime >= fAngleStartTime) {
            float progressAngle;
            if (fTime >= fAngleStartTime) {
                progressAngle = ((float)fTime / fTotalTime) * 360;
            } else {
                progressAngle = 0;
            }
            // During rollback the start angle eases from 0 to 360 over 700 ms while the end stays
            // at the progress angle. postInvalidate keeps frames coming until that time passes;
            // afterwards this branch draws nothing and the view stays empty until reset. For
            // example, 350 ms in, the start angle is 0.9375 × 360 = 337.5 degrees.
            if (fStartRollbackTime > 0) {
                long rollbackDuration = ROLLBACK_DURATION;
                long time = System.currentTimeMillis() - fStartRollbackTime;
                if (time <= rollbackDuration) {
                    float rollbackAngle = fInterpolator.getInterpolation((float)time / rollbackDuration) * 360;
                    drawAngle(rollbackAngle, progressAngle);
                    postInvalidate();
                }
            } else if (fTime - fAngleStartTime < fAngleFadeTime) {
                // Passes the time since the arc phase began, which runs from 0 up to
                // fAngleFadeTime.
                fadeAngle(fTime - fAngleStartTime, fAngleFadeTime);
            } else {
                drawAngle(0, progressAngle);
            }
        } else if (fTime >= fAngleStartTime/2){
            drawHole(fAngleStartTime/2);
        } else {
            drawShell(fAngleStartTime/2);
        }
        canvas.drawBitmap(fBitmap, 0, 0, null);
    }

    private void drawShell(long shellDuration) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fCircleStrokeColor);
        paint.setStyle(Paint.Style.FILL);

        int shellMargin = (getWidth() - fStartShellWidth) / 2;
        RectF rm = new RectF(shellMargin, shellMargin, shellMargin + fStartShellWidth, shellMargin + fStartShellWidth);
        // The offset grows from 0 to shellMargin, so the disc widens from fStartShellWidth to the full
        // width. For example, width 200 and shell 10 give shellMargin 95. Only the width is used, so a
        // square view is assumed.
        int offset = Math.round(shellMargin * fInterpolator.getInterpolation((float)fTime / shellDuration));
        rm.inset(-offset, -offset);
        fCanvas.drawOval(rm, paint);
    }

    /**
     * In the hole phase, time runs from 0 to holeDuration. After 100 ms the outer disc shrinks by
     * up to fCircleStrokeWidth per side, while the cleared centre grows until its margin equals
     * fCircleStrokeWidth. At the end both edges meet and the ring has no width, and fadeAngle then
     * regrows it. For example, width 200, hole 10 and stroke 10 give holeMargin 95 and
     * maxHoleGrowth 85. holeDuration must exceed the delay to keep the shrink ratio in range.
     */
    private void drawHole(long holeDuration) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fCircleStrokeColor);
        paint.setStyle(Paint.Style.FILL);

        RectF sm = new RectF(0, 0, getWidth(), getHeight());
        long time = fTime - holeDuration;
        long delay = 100;
        if (time > delay) {
            int iShellReduce = Math.round(fCircleStrokeWidth * fInterpolator.getInterpolation((float)(time-delay) / (holeDuration - delay)));
            sm.inset(iShellReduce, iShellReduce);
        }
        fCanvas.drawOval(sm, paint);

        int holeMargin = (getWidth() - fStartHoleWidth) / 2;
        sm.set(holeMargin, holeMargin, holeMargin + fStartHoleWidth, holeMargin + fStartHoleWidth);
        int maxHoleGrowth = holeMargin - fCircleStrokeWidth;
        int iHoleReduce = Math.round(maxHoleGrowth * fInterpolator.getInterpolation((float)time / holeDuration));
        sm.inset(-iHoleReduce, -iHoleReduce);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL);
        fCanvas.drawOval(sm, paint);
    }

    /**
     * Grows the ring outward from strokeWidth inside the edge by up to strokeWidth. It fills the
     * ring in the fill colour, overlays the stroke colour with alpha falling from 255 to 0, then
     * clears the inside. For example, progress 0.5 with stroke 10 gives growth 5 and alpha 127.
     */
    private void fadeAngle(long time, long fadeDuration) {
        float progress = fInterpolator.getInterpolation((float)time / fadeDuration);
        int ringGrowth = Math.round(fCircleStrokeWidth * progress);
        int strokeWidth = fCircleStrokeWidth;
        RectF r = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        r.inset(-ringGrowth, -ringGrowth);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fCircleFillColor);
        paint.setStyle(Paint.Style.FILL);
        fCanvas.drawOval(r, paint);

        paint.setColor(fCircleStrokeColor);
        paint.setAlpha((int) (255 * (1 - progress)));
        fCanvas.drawOval(r, paint);

        paint.setAlpha(255);
        r.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL);
        fCanvas.drawOval(r, paint);
    }

    /**
     * Angles start at -90, the top, and run clockwise. The oval is inset by half the stroke so the
     * stroke stays inside the view.
     */
    private void drawAngle(float startAngle, float endAngle) {
        RectF rm = new RectF(0, 0, getWidth(), getHeight());
        rm.inset(fCircleStrokeWidth / 2, fCircleStrokeWidth / 2);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fCircleStrokeWidth);
        Path path = new Path();
        // At start 0 the whole ring is drawn in the fill colour, then the progress arc is drawn
        // over it in the stroke colour.
        if (startAngle == 0) {
            path.addArc(rm, -90, 360);
            paint.setColor(fCircleFillColor);
            fCanvas.drawPath(path, paint);
            if (fHintTime > 0) {
                // Cut a thin gap into the ring to mark the hint time
                float hintAngle = ((float)fHintTime / fTotalTime) * 360;
                // A total of 10 000 with hint 5 000 gives 180 degrees, a one-degree cut at the
                // bottom.
                float hintAngleDelta = 1;
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                path.reset();
                path.addArc(rm, -90 + hintAngle, hintAngleDelta);
                paint.setColor(fCircleStrokeColor);
                fCanvas.drawPath(path, paint);
            }
            // Cleared so the progress arc paints instead of erasing.
            paint.setXfermode(null);
            path.reset();
            path.addArc(rm, -90 + startAngle, endAngle - startAngle);
            paint.setColor(fCircleStrokeColor);
            fCanvas.drawPath(path, paint);
        } else {
            // With a nonzero start only the ring from the start angle round to the top is drawn,
            // so the swept part disappears. The stroke arc is added only while progress lies past
            // the start.
            path.addArc(rm, -90 + startAngle, 360 - startAngle);
            paint.setColor(fCircleFillColor);
            fCanvas.drawPath(path, paint);
            if (endAngle - startAngle > 0) {
                path.reset();
                path.addArc(rm, -90 + startAngle, endAngle - startAngle);
                paint.setColor(fCircleStrokeColor);
                fCanvas.drawPath(path, paint);
            }
        }
    }

    /**
     * postInvalidate lets the caller drive frames from any thread.
     */
    public void setTime(long time) {
        fTime = time;
        postInvalidate();
    }

    public void setCenter(int x, int y) {
        // Translation is relative to the layout position, so (x, y) is the wanted centre measured
        // from the view's laid-out top-left.
        setTranslationX(x - getWidth() / 2);
        setTranslationY(y - getHeight() / 2);
    }

    /**
     * This setter and setTotalTime do not redraw; the new values take effect on the next draw.
     */
    public void setAngleStartTime(int time) {
        fAngleStartTime = time;
    }

    public void setTotalTime(int time) {
        fTotalTime = time;
    }

    public void startRollback() {
        fStartRollbackTime = System.currentTimeMillis();
        postInvalidate();
    }

    /**
     * Ends a rollback. fTime is kept, so the next draw shows whichever phase it selects.
     */
    public void reset() {
        fStartRollbackTime = 0;
        postInvalidate();
    }
}
