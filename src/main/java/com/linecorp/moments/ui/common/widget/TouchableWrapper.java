package com.linecorp.moments.ui.common.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view so touches on it can be seen before the map handles them. Every event still
 * goes on to the map.
 */
public class TouchableWrapper extends FrameLayout {

    public interface TouchableWrapperListener {
        void onMapTouch(MotionEvent e);
        void onMapTouchUp(MotionEvent e);
        void onMapTouchMove(MotionEvent e);
    }

    private TouchableWrapperListener fListener;

    public TouchableWrapper(Context context) {
        super(context);
    }

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    public void addEventListener(TouchableWrapperListener listener) {
        fListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (fListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    fListener.onMapTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    fListener.onMapTouchUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    fListener.onMapTouchMove(event);
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
