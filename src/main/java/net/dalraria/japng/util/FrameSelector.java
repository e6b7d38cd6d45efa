/*
 * Holds a fixed number of frame bitmaps, each paired with the cumulative time at which it ends,
 * and maps a playback time to the frame that covers it.
 */
package net.dalraria.japng.util;

import android.graphics.Bitmap;

import java.util.Arrays;

public class FrameSelector {
    private final int fNumFrames;
    private final Bitmap[] fBitmaps;
    private final int[] fTimes;

    public FrameSelector(int numFrames) {
        fNumFrames = numFrames;
        fBitmaps = new Bitmap[numFrames];
        fTimes = new int[numFrames];
    }
    
    public int getDuration() {
        return fTimes[fNumFrames-1];
    }
    
    public void set(int index, Bitmap bitmap, int d) {
        fBitmaps[index] = bitmap;
        fTimes[index] = d;
    }
    
    public Bitmap getBitmap(int index) {
        return fBitmaps[index];
    }
    
    /**
     * The binary search needs fTimes in ascending order. An exact hit returns that frame;
     * otherwise the insertion point is clamped. For example, with times 100,250,400, a time of 150
     * gives -2 and so frame 1, and 500 gives frame 2.
     */
    public int getFrameIndexByTime(int timeMs) {
        int index = Arrays.binarySearch(fTimes, timeMs);
        if (index < 0) {
            index = Math.max(0, Math.min(fNumFrames-1, -index - 1));
        }
        return index;
    }
    
    public int getNumFrames() {
        return fNumFrames;
    }
}
