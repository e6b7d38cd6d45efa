/*
 * Maps playback times to frame indices for ping-pong playback, where the clip plays forward and
 * then backward. The total target duration covers both passes at the given play speed.
 */
package com.elvivan.avf;

public class AVFReversePTSProvider implements AVFPTSProvider {

    private final String fTitle;
    private final String fName;
    private final float fPlaySpeed;
    private int fMediaFrameCount;
    private long fTargetDurationMs;
    
    public AVFReversePTSProvider(String title, float playSpeed, long videoDuration, int mediaFrameCount)
    {
        this(title, "", playSpeed, videoDuration, mediaFrameCount);
    }

    public AVFReversePTSProvider(String title, String name, float playSpeed, long videoDuration, int mediaFrameCount) {
        fTitle = title;
        fName = name;
        fPlaySpeed = playSpeed;
        fMediaFrameCount = mediaFrameCount;
        
        // Forward pass plus reverse pass
        fTargetDurationMs = (long)(2L * videoDuration / fPlaySpeed);
    }

    @Override
    public long getTargetDuration()
    {
        return fTargetDurationMs;
    }

    @Override
    public int getFrameIndexByTime(long presentationTimeMs)
    {
        // Each pass lasts half the target duration, and the time is split into a pass number n and
        // a fraction within that pass. Example: duration 3000 at speed 1.5 gives a target of 4000
        // and a pass of 2000; time 2500 gives n 1 and fraction 0.25, reversed to 0.75, which with
        // 100 frames is index 75.
        double curDuration = fTargetDurationMs / 2.0;
        double milli = (double)presentationTimeMs / curDuration;
        int n = (int)Math.floor(milli);
        double sub = milli - n;
        double r = AVFHelper.clamp(sub, 0.0, 1.0);
        
        // Odd passes play backwards
        if ((n % 2) == 1)
            r = 1.0 - r;
        
        r *= fMediaFrameCount;
        
        // Rounding can reach fMediaFrameCount at the end of a forward pass, so the index is
        // clamped to 0..count-1.
        return (int)AVFHelper.clamp(Math.round(r), 0.0, fMediaFrameCount - 1);
    }

    @Override
    public float getPlaySpeed() { return fPlaySpeed; }

    @Override
    public String getName() { return fName; }

    @Override
    public String getTitle() { return fTitle; }
}
