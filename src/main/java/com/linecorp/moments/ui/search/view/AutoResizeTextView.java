/*
 * A TextView that checks its line count once, after its first layout, and if the text wrapped it
 * drops to the minimum size and truncates to one line ending in an ellipsis; nothing happens
 * unless setMinSize was called.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

    /**
     * -1 disables shrinking.
     */
    private int fMinSize = -1;
    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public void setMinSize(int size){
        this.fMinSize = size;
    }

    public void init() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the check runs on the first global layout only: text set
                // later is not checked again, and setMinSize has to come before that layout.
                AutoResizeTextView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     if (fMinSize != -1 && AutoResizeTextView.this.getLineCount() > 1) {
                         // setTextSize with a plain number uses scaled pixels, so 17 means 17sp.
                         setTextSize(fMinSize);
                         setEllipsize(TextUtils.TruncateAt.END);
                         setLines(1);
                     }
            }
        });
    }
}
