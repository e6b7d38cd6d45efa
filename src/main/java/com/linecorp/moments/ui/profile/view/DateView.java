/*
 * A custom view whose constructor sizes a square ARGB bitmap and a white text paint to 20
 * density-independent pixels and measures the bounds of the digit "0" in that paint; drawing
 * defers to the base View.
 */
package com.linecorp.moments.ui.profile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DateView extends View {

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float fontDensity = context.getResources().getDisplayMetrics().density;
        // Scales 20 dp to pixels, e.g. a density of 2.0 gives 40 px, which is used as both the
        // bitmap side and the text size.
        int subscriptSize = (int) (20 * fontDensity);

        Bitmap bitmap = Bitmap.createBitmap(subscriptSize, subscriptSize, Bitmap.Config.ARGB_8888);
        Paint textPaint = new Paint();
        textPaint.setTextSize(subscriptSize);
        textPaint.setColor(0xFFFFFFFF);
        Rect boundsRect = new Rect();
        textPaint.getTextBounds("0", 0, 1, boundsRect);
        Canvas canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
