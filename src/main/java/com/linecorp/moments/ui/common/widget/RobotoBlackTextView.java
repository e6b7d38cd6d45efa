/*
 * Sets a bundled Roboto Black typeface on each text view as it is built, loading the font from
 * assets on first use and reusing that one Typeface after.
 */
package com.linecorp.moments.ui.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Roboto Black (assets/fonts/Roboto-Black.ttf). The typeface is loaded once and
 * shared by every instance.
 */
public class RobotoBlackTextView extends TextView {
    private static final String FONT_PATH = "fonts/Roboto-Black.ttf";
    private static Typeface sTypeface;

    public RobotoBlackTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotoBlackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor the default typeface is kept and no asset is loaded.
        if (isInEditMode()) return;
        setTypeface(getRobotoBlack(context));
    }

    /**
     * Synchronized, so concurrent first calls load the font only once; the application context's
     * assets serve every caller.
     */
    private static synchronized Typeface getRobotoBlack(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
        }
        return sTypeface;
    }
}
