// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;

/**
 * A marker image: a bitmap, or a drawable resource resolved with the map view's context when it is drawn.
 */
public final class BitmapDescriptor {

    private final Bitmap fBitmap;
    private final int fResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        fBitmap = bitmap;
        fResourceId = resourceId;
    }

    /**
     * The image as a drawable at its intrinsic size, or null when there is none.
     */
    public Drawable toDrawable(Context context) {
        if (fBitmap != null) {
            Drawable drawable = new BitmapDrawable(context.getResources(), fBitmap);
            drawable.setBounds(0, 0, fBitmap.getWidth(), fBitmap.getHeight());
            return drawable;
        }
        if (fResourceId != 0) {
            Drawable drawable = context.getResources().getDrawable(fResourceId, context.getTheme());
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
            return drawable;
        }
        return null;
    }
}
