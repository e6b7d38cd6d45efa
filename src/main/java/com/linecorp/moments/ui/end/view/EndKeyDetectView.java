/*
 * Reports the soft keyboard opening or closing from the height this view is offered. After the
 * first layout it records its measured height as the baseline. Each onMeasure compares the new
 * height with that baseline and calls onOpen or onClose every time.
 */
package com.linecorp.moments.ui.end.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.linecorp.moments.util.UIHelper;

public class EndKeyDetectView extends RelativeLayout {
    private Listener fListener;
    private int fOldSpec;
    public int fDefaultUiHeight;

    public interface Listener {
        void onOpen();

        void onClose();
    }

    public void setLisetner(Listener listener) {
        fListener = listener;
    }


    public EndKeyDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                fOldSpec = getMeasuredHeight();
                fDefaultUiHeight = UIHelper.getStatusBarHeight() + UIHelper.getStatusBarHeight();
            }
        });
    }

    public EndKeyDetectView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newSpec = View.MeasureSpec.getSize(heightMeasureSpec);
        // Open means the height fell by more than twice the status bar height plus 250px: with
        // baseline 1800 and a 75px bar, anything under 1400 counts. Before the first layout the
        // baseline is 0, so this reports closed.
        if (newSpec < fOldSpec - (fDefaultUiHeight + 250)) {
            if (fListener != null)
                fListener.onOpen();
        } else {
            if (fListener != null)
                fListener.onClose();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
