/*
 * Maps playback time linearly onto a clip's frame indexes, at a given speed and optionally in
 * reverse.
 */
package com.elvivan.avf;

public class AVFDefaultPTSProvider implements AVFPTSProvider {

    private final String fName;
    private String fTitle;
    private final float fPlaySpeed;
    private final boolean fReverse;
    /**
     * 基准的媒体帧数
     */
    private int fMediaFrameCount;
    /**
     * 最终播放的时长
     */
    private long fTargetDurationMs;
    private boolean fEnd;

    public AVFDefaultPTSProvider(String title, float playSpeed, boolean reverse, long videoDuration, int mediaFrameCount) {
        this(title, "", playSpeed, reverse, videoDuration, mediaFrameCount);
    }

    /**
     * @param title           标题
     * @param name            名称
     * @param playSpeed       播放速度
     * @param reverse         是否反向
     * @param videoDuration   基准的播放时长
     * @param mediaFrameCount 基准的媒体帧数
     */
    public AVFDefaultPTSProvider(String title, String name, float playSpeed, boolean reverse, long videoDuration, int mediaFrameCount) {
        this.fTitle = title;
        this.fName = name;
        this.fPlaySpeed = playSpeed;
        this.fReverse = reverse;
        this.fMediaFrameCount = mediaFrameCount;
        // For example, 10000 ms at speed 2 gives 5000 ms. A speed of 0 divides to infinity, which
        // the cast turns into Long.MAX_VALUE.
        this.fTargetDurationMs = (long) ((float) videoDuration / fPlaySpeed);
    }

    @Override
    public long getTargetDuration() {
        return fTargetDurationMs;
    }

    @Override
    public int getFrameIndexByTime(long positionMs) {
        if (positionMs > fTargetDurationMs) {
            //超出时长时循环回到开头
            positionMs = positionMs % fTargetDurationMs;
        }
        // With a 5000 ms duration and 100 frames, 2500 ms maps to frame 50. In reverse, position 0
        // gives f = 1, which rounds to 100 and is clamped to 99.
        double f = (double) positionMs / (double) fTargetDurationMs;
        if (fReverse) {
            f = 1 - f;
        }
        return (int) AVFHelper.clamp(Math.round((double) fMediaFrameCount * f), 0d, fMediaFrameCount - 1);
    }

    @Override
    public float getPlaySpeed() {
        return fPlaySpeed;
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public String getTitle() {
        return fTitle;
    }
}
