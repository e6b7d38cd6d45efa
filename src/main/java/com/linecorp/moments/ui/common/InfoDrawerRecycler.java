package com.linecorp.moments.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView inside an InfoDrawer, the list counterpart of InfoDrawerScroll: the drawer owns the
 * gesture and hands it on through onTouchEventMine. Taps still reach the rows.
 */
public class InfoDrawerRecycler extends RecyclerView {

    public InfoDrawerRecycler(Context context) {
        super(context);
    }

    public InfoDrawerRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDrawerRecycler(Context context, AttributeSet attrs, int defStyle) {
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
