// Part of the Google Play services maps stand-in: the plain view a map fragment shows. No tiles: a flat background
// with the map's visible markers drawn at their projected places. A tap goes to the map (marker clicks), a drag
// pans the camera.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
final class MapSurfaceView extends FrameLayout {

    private final GoogleMap fMap;
    private final int fTouchSlop;
    private float fDownX;
    private float fDownY;
    private float fLastX;
    private float fLastY;
    private boolean fDragging;

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        fMap = map;
        fTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        setWillNotDraw(false);
    }

    /**
     * The visible region changes with the size, so the camera change listener hears of it (as on first layout).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fMap.onViewResized();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = fMap.getProjection();
        for (Marker marker : new ArrayList<Marker>(fMap.getMarkers())) {
            if (!marker.isVisible() || marker.getIcon() == null) {
                continue;
            }
            Drawable icon = marker.getIcon().toDrawable(getContext());
            Rect bounds = fMap.getMarkerBounds(marker, icon, projection);
            if (bounds == null) {
                continue;
            }
            icon.setBounds(bounds);
            icon.setAlpha(Math.round(Math.max(0, Math.min(1, marker.getAlpha())) * 255));
            icon.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag (pan) and a tap are handled here, so, unlike Google Maps, pinch
        // and double-tap gestures never change the zoom in this stub.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fDownX = fLastX = event.getX();
                fDownY = fLastY = event.getY();
                fDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!fDragging && Math.hypot(event.getX() - fDownX, event.getY() - fDownY) > fTouchSlop) {
                    fDragging = true;
                }
                if (fDragging) {
                    fMap.panBy(event.getX() - fLastX, event.getY() - fLastY);
                    fLastX = event.getX();
                    fLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (fDragging) {
                    fMap.panBy(event.getX() - fLastX, event.getY() - fLastY);
                    fMap.onGestureEnd();
                } else {
                    fMap.onTap(event.getX(), event.getY());
                }
                fDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (fDragging) {
                    fMap.onGestureEnd();
                }
                fDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
