/*
 * A ScrollView that also detects mostly horizontal swipes and reports them, along with every
 * scroll change, to a replaceable EventListener. onInterceptTouchEvent records the down point. It
 * takes the gesture from child views once horizontal travel reaches a small threshold while
 * vertical travel stays under twice that threshold. onTouchEvent then checks the finished gesture
 * against a larger threshold to decide whether it was a swipe. The two handlers share the down
 * point and the dragging flag.
 */
package com.linecorp.moments.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.elvivan.avf.AVF;

@SuppressWarnings("UnusedDeclaration")
public class CustomScrollView extends ScrollView {
    public static interface EventListener {
        void onSwipeRight();
        void onSwipeLeft();
        void onScrollChanged();
    }

    /**
     * Starts as a listener that does nothing, so swipe and scroll callbacks can run before
     * setEventListener is called.
     */
    public EventListener fListener = new EventListener() {
        @Override
        public void onSwipeRight() {
        }

        @Override
        public void onSwipeLeft() {
        }

        @Override
        public void onScrollChanged() {

        }
    };
    private float fX, fY;
    private boolean fDragging;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEventListener(EventListener listener) {
        fListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fX = ev.getX();
                fY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(fX - ev.getX());
                float dy = Math.abs(fY - ev.getY());
                int touchSlop = AVF.dp(5);

                // With t = AVF.dp(5), a dx of at least t and a dy under 2t intercepts the gesture
                // and sets fDragging. The child then gets ACTION_CANCEL, and the following events
                // come to onTouchEvent.
                if (dx >= touchSlop && dy < touchSlop * 2) {
                    fDragging = true;
                    return true;
                }

                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Distances are measured from the point that onInterceptTouchEvent recorded at
                // ACTION_DOWN.
                float dx = Math.abs(fX - ev.getX());
                float dy = Math.abs(fY - ev.getY());
                int touchSlop = AVF.dp(20);
                fDragging = false;

                // A swipe needs horizontal travel of at least AVF.dp(20) and vertical travel under
                // twice that. It consumes the up event instead of passing it to ScrollView, and
                // the callback is chosen by which side of the down point the finger lifted on.
                if (dx >= touchSlop && dy < touchSlop * 2) {
                    if (fX > ev.getX()) {
                        fListener.onSwipeRight();
                    } else {
                        fListener.onSwipeLeft();
                    }

                    return true;
                }

                break;
        }

        return super.onTouchEvent(ev);
    }

    public boolean isDragging() {
        return fDragging;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        fListener.onScrollChanged();
    }
}
