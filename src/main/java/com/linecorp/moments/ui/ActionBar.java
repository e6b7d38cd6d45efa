/*
 * A reusable header view. The constructor inflates the action_bar layout into this RelativeLayout,
 * caches its child views and applies the XML attributes once. Attributes set the background, the
 * left, center and right images, the center text and its color, margins, visibilities and the
 * divider. Each is applied only when present, so otherwise the layout's own values stay. The
 * getters return the cached children so screens can change them or attach listeners at runtime.
 */
package com.linecorp.moments.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.widget.RobotoBlackTextView;

public class ActionBar extends RelativeLayout {

    private ImageView fLeftImage;
    private ImageView fCenterImage;
    private RobotoBlackTextView fCenterText;
    private ImageView fRightImage;
    private ImageView fRightImage2;
    private View fDivider;

    /**
     * The only constructor takes an AttributeSet, so the view is created by layout inflation or
     * with attrs passed in.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Children are looked up before setAttribute runs, because it writes to them.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.action_bar, this);
        fLeftImage = (ImageView) findViewById(R.id.left_image);
        fCenterImage = (ImageView) findViewById(R.id.center_image);
        fCenterText = (RobotoBlackTextView) findViewById(R.id.center_txt);
        fRightImage = (ImageView) findViewById(R.id.right_image);
        fRightImage2 = (ImageView) findViewById(R.id.right_image2);
        fDivider = findViewById(R.id.action_bar_divider);
        setAttribute(attrs);
    }

    private void setAttribute(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ActionBar);
            if (ta != null) {
                // background
                if (ta.hasValue(28)) {
                    setBackgroundColor(ta.getColor(28, 0x00FFFFFF));
                } else {
                    // With no background attribute the bar is white.
                    setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                }

                // left image
                if (ta.hasValue(29)) {
                    fLeftImage.setImageDrawable(ta.getDrawable(29));
                }

                // left image left margin
                if (ta.hasValue(31)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fLeftImage.getLayoutParams();
                    // The layout params are changed in place without requestLayout; this takes
                    // effect because init runs in the constructor, before the first layout pass.
                    params.leftMargin = ta.getDimensionPixelSize(31, 0);
                }

                // left image visibility
                if (ta.hasValue(30)) {
                    int visibility = ta.getInt(30, 0);
                    // The integer maps by position to 0 visible, 1 invisible, 2 gone; any other
                    // value throws ArrayIndexOutOfBoundsException.
                    fLeftImage.setVisibility(new int[]{View.VISIBLE, View.INVISIBLE, View.GONE}[visibility]);
                }

                // center image
                if (ta.hasValue(32)) {
                    fCenterImage.setImageDrawable(ta.getDrawable(32));
                }

                // center text
                if (ta.hasValue(33)) {
                    fCenterText.setText(ta.getString(33));
                }

                // center text color
                if (ta.hasValue(34)) {
                    fCenterText.setTextColor(ta.getColor(34, Color.BLACK));
                }

                // right image
                if (ta.hasValue(35)) {
                    fRightImage.setImageDrawable(ta.getDrawable(35));
                }

                // right image visibility
                if (ta.hasValue(36)) {
                    int visibility = ta.getInt(36, 0);
                    // Same 0/1/2 mapping as for the left image.
                    fRightImage.setVisibility(new int[]{View.VISIBLE, View.INVISIBLE, View.GONE}[visibility]);
                }

                // right image left margin
                if (ta.hasValue(37)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fRightImage.getLayoutParams();
                    params.leftMargin = ta.getDimensionPixelSize(37, 0);
                }

                // right image right margin
                if (ta.hasValue(38)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fRightImage.getLayoutParams();
                    params.rightMargin = ta.getDimensionPixelSize(38, 0);
                }

                // second right image
                if (ta.hasValue(39)) {
                    fRightImage2.setImageDrawable(ta.getDrawable(39));
                }

                // divider shown
                if (ta.hasValue(40) && !ta.getBoolean(40, true)) {
                    fDivider.setVisibility(View.INVISIBLE);
                }

                // Recycled after the last read; the array can't be read after this.
                ta.recycle();
            }
        }
    }

    /**
     * The getters return the cached child views themselves, so a caller's changes show on the bar
     * directly.
     */
    public ImageView getLeftImage() {
        return fLeftImage;
    }

    public ImageView getCenterImage() {
        return fCenterImage;
    }

    public RobotoBlackTextView getCenterText() {
        return fCenterText;
    }

    public ImageView getRightImage() {
        return fRightImage;
    }

    public ImageView getRightImage2() {
        return fRightImage2;
    }

}
