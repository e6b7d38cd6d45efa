/*
 * Decodes an animated PNG from the app's assets and draws its frames onto one canvas sized to
 * cover all of them, applying each frame's blend and dispose operations and taking a snapshot
 * after each frame. The snapshots, paired with their source frames, then feed either a
 * FrameSelector keyed by cumulative end time or a looping AnimationDrawable that uses each frame's
 * delay. A rendering failure yields an empty list, which the wrappers turn into an empty selector
 * or drawable.
 */
package net.dalraria.japng.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalraria.japng.Png;
import net.dalraria.japng.argb8888.Argb8888Bitmap;
import net.dalraria.japng.argb8888.Argb8888BitmapSequence;

public class PngHelper {

    /**
     * A failed render returns an empty list, so this yields a zero-frame selector rather than
     * null. Null comes only from an exception thrown in this method.
     */
    public static FrameSelector getFrameSelector(Context context, String fileName) {
        FrameSelector fs;
        try {
            List<BitmapEntry> list = prerenderAPNGBitmaps(context, fileName);
            fs = new FrameSelector(list.size());
            int i = 0;
            int duration = 0;
            for (BitmapEntry be : list) {
                // Stores running end times, which getFrameIndexByTime searches; for example,
                // delays of 100 and 150 become 100 and 250.
                duration += be.fFrame.control.getDelayMilliseconds();
                fs.set(i++, be.fBitmap, duration);
            }
        } catch (Exception e) {
            fs = null;
        }
        return fs;
    }
    
    public static AnimationDrawable getAnimationDrawable(Context context, String fileName) {
        AnimationDrawable drawable;
        try {
            List<BitmapEntry> list = prerenderAPNGBitmaps(context, fileName);
            drawable = new AnimationDrawable();
            drawable.setOneShot(false);
            Resources res = context.getResources();
            for (BitmapEntry be : list) {
                int d = be.fFrame.control.getDelayMilliseconds();
                drawable.addFrame(new BitmapDrawable(res, be.fBitmap), d);
            }
        } catch (Exception e) {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Sums the delays into a long and writes the total to durationOut[0] when the caller passes an
     * array, so the caller learns the loop length.
     */
    public static AnimationDrawable getAnimationDrawable(Context context, List<BitmapEntry> list, long[] durationOut) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(false);
        Resources res = context.getResources();
        long duration = 0;
        for (BitmapEntry be : list) {
            int d = be.fFrame.control.getDelayMilliseconds();
            duration += d;
            animation.addFrame(new BitmapDrawable(res, be.fBitmap), d);
        }
        if (durationOut != null) {
            durationOut[0] = duration;
        }
        return animation;
    }
    
    public static List<BitmapEntry> prerenderAPNGBitmaps(Context context, String fileName) {
        List<BitmapEntry> list;
        try {
            // The finally block below closes the stream even if decoding throws.
            InputStream is = context.getAssets().open(fileName);
            Argb8888BitmapSequence sequence;
            try {
                sequence = Png.readArgb8888BitmapSequence(is);
            } finally {
                is.close();
            }

            list = new ArrayList<BitmapEntry>();
            List<Argb8888BitmapSequence.Frame> frames = sequence.getAnimationFrames();
            // The union of an empty Rect takes the first frame's bounds, so r ends as the smallest
            // box that holds every frame, and it may not start at 0,0.
            Rect r = new Rect();
            for (Argb8888BitmapSequence.Frame f : sequence.getAnimationFrames()) {
                r.union(f.control.xOffset, f.control.yOffset, f.control.xOffset + f.control.width,
                        f.control.yOffset + f.control.height);
            }
            
            Bitmap prevBitmap = null, currBitmap;
            // This one bitmap is the drawing canvas, reused across all frames; the offsets below
            // subtract r.left and r.top to map frame positions into it.
            Bitmap origBitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            Paint transparencyBlend = new Paint();
            // SRC writes the frame's pixels, alpha included, over its region, while the CLEAR
            // paint sets a region to transparent.
            transparencyBlend.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            Paint transparencyClear = new Paint();
            transparencyClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Rect frameRect = new Rect();
            Canvas c = new Canvas(origBitmap);
            for (int i = 0; i < frames.size(); i++) {
                Argb8888BitmapSequence.Frame frame = frames.get(i);
                frameRect.set(frame.control.xOffset, frame.control.yOffset, frame.control.xOffset + frame.control.width,
                        frame.control.yOffset + frame.control.height);
                // frameRect is the frame's area in canvas coordinates and is used only by dispose
                // op 1.
                frameRect.offset(-r.left, -r.top);
                // Dispose op 2 (previous): keep a copy of the canvas to restore after this frame.
                if (frame.control.disposeOp == 2 && i > 0) {
                    // The first frame gets no copy, so dispose op 2 on that frame restores a fully
                    // transparent canvas.
                    prevBitmap = Bitmap.createBitmap(origBitmap);
                }
                // Blend op 0 (source): replace the underlying pixels.
                if (frame.control.blendOp == 0) {
                    drawBitmap(c, transparencyBlend, r, frame);
                } else {
                    // Normal alpha-blending with underlying layers will work, no clear required.
                    drawBitmap(c, null, r, frame);
                }
                // An immutable copy is stored because the canvas keeps changing; storing the
                // canvas itself would make every entry show the last drawn state.
                currBitmap = origBitmap.copy(origBitmap.getConfig(), false);
                // Tags each snapshot with a density of 320, which BitmapDrawable uses when scaling
                // it for the display.
                currBitmap.setDensity(320);
                list.add(new BitmapEntry(currBitmap, frame));
                // Dispose the frame ready for the next item.
                switch (frame.control.disposeOp) {
                    // Dispose op 0 matches no case, so the drawn frame stays as the base for the
                    // next one.
                    case 1:
                        // Clear the region of the frame to transparent black.
                        c.drawRect(frameRect, transparencyClear);
                        break;
                    case 2:
                        // Return the canvas to the previous state.
                        // Throws away all the changes made to the current frame.
                        origBitmap.eraseColor(Color.TRANSPARENT);
                        if (prevBitmap != null) {
                            c.drawBitmap(prevBitmap, 0, 0, null);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, discards the frames built so far and returns
            // an empty immutable list.
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Copies the frame's packed ARGB ints into a new Android bitmap, with a row stride equal to
     * its width, and draws it at its offset shifted into canvas coordinates. A null paint draws
     * with the default source-over alpha blending.
     */
    private static void drawBitmap(Canvas c, Paint p, Rect r, Argb8888BitmapSequence.Frame frame) {
        final Argb8888Bitmap frameBitmap = frame.bitmap;
        Bitmap bitmap = Bitmap.createBitmap(frameBitmap.width, frameBitmap.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(frameBitmap.array, 0, frameBitmap.width, 0, 0, frameBitmap.width, frameBitmap.height);
        c.drawBitmap(bitmap, -r.left + frame.control.xOffset, -r.top + frame.control.yOffset, p);
    }

    /**
     * Pairs a drawn snapshot with the decoded frame it came from, whose control data supplies the
     * delay.
     */
    public static class BitmapEntry {
        private Bitmap fBitmap;
        private Argb8888BitmapSequence.Frame fFrame;
        
        public BitmapEntry(Bitmap bitmap, Argb8888BitmapSequence.Frame frame) {
            fBitmap = bitmap;
            fFrame = frame;
        }
        
        public Bitmap getBitmap() {
            return fBitmap;
        }
        
        public Argb8888BitmapSequence.Frame getFrame() {
            return fFrame;
        }
    }
}
