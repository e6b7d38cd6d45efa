package com.linecorp.moments.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView inside an InfoDrawer. It does not take touches itself; the drawer owns the gesture
 * and hands it on through onTouchEventMine while the skin sits at the top. Taps still reach the
 * rows.
 */
public class InfoDrawerScroll extends ScrollView {

    public InfoDrawerScroll(Context context) {
        super(context);
    }

    public InfoDrawerScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDrawerScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean onTouchEventMine(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }
}
