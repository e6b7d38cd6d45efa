/*
 * Fades out the top 100dp of the list. The children are drawn first; then, when an estimate based
 * on the last child is positive, a gradient rectangle drawn with DST_IN makes the top edge
 * transparent.
 */
package com.linecorp.moments.ui.end.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.moments.util.UIHelper;

public class EndRecyclerView extends RecyclerView {
    private Paint mGradientPaint;
    private int mFadingEdgeHeight;
    private final int mOpaque;
    private final int mTransparent;

    public EndRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mOpaque = 0xFF000000;
        mTransparent = 0x00000000;
        mFadingEdgeHeight = UIHelper.dp2px(100);
        // A software layer gives the view its own bitmap, so DST_IN masks only this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initializeShader();
    }

    private void initializeShader() {
        // Alpha runs from zero at the top to full at 100dp; DST_IN keeps the drawn pixels scaled
        // by it, so the very top becomes fully clear.
        Shader gradientShader = new LinearGradient(0, mFadingEdgeHeight * 0f,
                0, mFadingEdgeHeight,
                mTransparent, mOpaque,
                Shader.TileMode.CLAMP);

        mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGradientPaint.setShader(gradientShader);
        mGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View firstChild = getChildAt(getChildCount() - 1);
        if (firstChild == null) {
            return;
        }

        int totalCount = getAdapter().getItemCount();
        int firstChildPosition = getChildLayoutPosition(firstChild);
        int firstChildHeight = getLayoutManager().getDecoratedMeasuredHeight(firstChild);
        int firstChildTop = getLayoutManager().getDecoratedTop(firstChild);
        // Assumes every item has the last child's height: 10 items, position 7, height 200 and top
        // 300 give (10-1-7)*200 - 300 = 100, so the fade is drawn.
        int top = (totalCount - 1 - firstChildPosition) * firstChildHeight - firstChildTop;
        if(top > 0) {
            canvas.drawRect(0, 0, getWidth(), mFadingEdgeHeight, mGradientPaint);
        }
    }
}
