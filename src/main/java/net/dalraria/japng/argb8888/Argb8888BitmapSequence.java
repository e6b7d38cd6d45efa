package net.dalraria.japng.argb8888;

import net.dalraria.japng.PngFrameControl;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of an animated PNG in file order, each with its fcTL control. A plain PNG has one frame
 * covering the image.
 */
public class Argb8888BitmapSequence {
    private final List<Frame> animationFrames = new ArrayList<>();

    public List<Frame> getAnimationFrames() {
        return animationFrames;
    }

    public static class Frame {
        public final PngFrameControl control;
        /** The frame's own pixels, control.width x control.height, not composited. */
        public final Argb8888Bitmap bitmap;

        public Frame(PngFrameControl control, Argb8888Bitmap bitmap) {
            this.control = control;
            this.bitmap = bitmap;
        }
    }
}
