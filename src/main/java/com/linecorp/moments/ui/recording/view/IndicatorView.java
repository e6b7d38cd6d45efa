/*
 * Draws a vertical column of fIndicatorCount copies of one drawable, centred across the width and
 * spaced evenly between the paddings. A ring-shaped thumb is drawn on top at a place that follows
 * fThumbPosition. Both go into an off-screen bitmap that is erased each frame and then copied to
 * the view. The indicators are drawn first, so the thumb covers them and its cleared hole also
 * erases any indicator pixels inside it. Both setters trigger a redraw.
 */
package com.linecorp.moments.ui.recording.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.moments.R;

public class IndicatorView extends View {
    private Drawable fIndicator;
    private int fIndicatorCount;
    private float fThumbPosition;
    private int fThumbShellSize;
    private int fThumbHoleSize;
    private int fThumbShellColor;

    private Canvas fCanvas;
    private Bitmap fBitmap;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorView);
        if (a != null) {
            fIndicatorCount = a.getInt(0, 5);
            fIndicator = a.getDrawable(1);
            fThumbShellSize = a.getDimensionPixelSize(2, 40);
            fThumbHoleSize = a.getDimensionPixelSize(3, 28);
            fThumbShellColor = a.getColor(4, 0xfffdff4b);
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fBitmap == null || fBitmap.getWidth() != getWidth() || fBitmap.getHeight() != getHeight()) {
            fBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            fCanvas = new Canvas(fBitmap);
        }

        fBitmap.eraseColor(Color.TRANSPARENT);
        drawIndicators();
        drawThumb();
        canvas.drawBitmap(fBitmap, 0, 0, null);
    }

    private void drawThumb() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The gap between neighbours is the spare height split over count - 1 gaps, so the count
        // must be above 1 and the drawable non-null here. For example, content height 500,
        // drawable height 20 and count 5 give a space of 100.
        int space = height - fIndicator.getIntrinsicHeight() * fIndicatorCount;
        space /= (fIndicatorCount - 1);
        // Distance from the first indicator's top to the last one's, 480 in that example.
        // fThumbPosition maps the thumb centre onto it, so 0.5 puts the centre 240 below the top
        // padding.
        int indicatorHeight = (fIndicator.getIntrinsicHeight() + space) * (fIndicatorCount - 1);

        // Half the shell size is subtracted so the position marks the thumb's centre rather than
        // its top.
        int offsetY = fThumbShellSize / 2;
        RectF rectF = new RectF();
        rectF.left = (getWidth() - fThumbShellSize) / 2;
        rectF.right = rectF.left + fThumbShellSize;
        rectF.top = (int)(indicatorHeight * fThumbPosition + getPaddingTop() - offsetY);
        rectF.bottom = rectF.top + fThumbShellSize;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fThumbShellColor);
        paint.setStyle(Paint.Style.FILL);
        fCanvas.drawOval(rectF, paint);

        // Punch a transparent hole into the thumb to make it a ring
        if (fThumbHoleSize > 0) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // A shell of 40 and a hole of 28 give an inset of 6 per side.
            int delta = (fThumbShellSize - fThumbHoleSize) / 2;
            rectF.inset(delta, delta);
            fCanvas.drawOval(rectF, paint);
        }
    }

    private void drawIndicators() {
        if (fIndicator != null) {
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int space = height - fIndicator.getIntrinsicHeight() * fIndicatorCount;
            space /= (fIndicatorCount - 1);
            Rect rect = new Rect();
            rect.left = (getWidth() - fIndicator.getIntrinsicWidth()) / 2;
            rect.right = rect.left + fIndicator.getIntrinsicWidth();
            rect.top = getPaddingTop();
            rect.bottom = rect.top + fIndicator.getIntrinsicHeight();
            // Each pass moves the same bounds down by one drawable height plus the gap.
            for (int i = 0; i < fIndicatorCount; i++) {
                fIndicator.setBounds(rect);
                fIndicator.draw(fCanvas);
                int offsetY = fIndicator.getIntrinsicHeight() + space;
                rect.top += offsetY;
                rect.bottom += offsetY;
            }
        }
    }

    public void setIndicatorCount(int indicatorCount) {
        fIndicatorCount = indicatorCount;
        postInvalidate();
    }

    public void setThumbPosition(float thumbPosition) {
        fThumbPosition = thumbPosition;
        postInvalidate();
    }
}
