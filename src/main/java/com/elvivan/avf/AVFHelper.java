/*
 * Static helpers that clamp a number and decode bitmaps from the app's assets through AVF.CONTEXT,
 * so AVF.init must run first.
 */
package com.elvivan.avf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvivan.avf.gl.GLHelper;

import java.io.IOException;
import java.io.InputStream;

public class AVFHelper {

    /**
     * max is tested first, so if min > max the result is max for any x above max.
     */
    public static double clamp(double x, double min, double max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Passes the asset bytes through GLHelper.getLutByteArray before decoding. It returns null on
     * IOException or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitmapFromLutAssets(String filename) {
        Bitmap toneCurve = null;
        InputStream is = null;
        try {
            is = AVF.CONTEXT.getAssets().open(filename);
            byte[] arr = GLHelper.getLutByteArray(is);
            toneCurve = BitmapFactory.decodeByteArray(arr, 0, arr.length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If open failed, is is still null, and the NullPointerException from close is
            // swallowed here.
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        return toneCurve;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromAssets(String filename) {
        Bitmap toneCurve = null;
        InputStream is = null;
        try {
            is = AVF.CONTEXT.getAssets().open(filename);
            toneCurve = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        return toneCurve;
    }
}
