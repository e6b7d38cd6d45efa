/*
 * Wraps a base provider and remaps playback time through alternating forward and backward segment
 * lengths, so footage can play back and forth. The lengths at even indexes play forward on the
 * base timeline, and those at odd indexes play backward. After any change, update recomputes the
 * total output duration. getFrameIndexByTime turns an output time into a base-timeline time and
 * asks the base provider for the frame.
 */
package com.elvivan.avf;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的PTS,支持反复播放
 */
public class AVFCustomPTSProvider implements AVFPTSProvider {

    /**
     * 后退的时间
     */
    private List<Long> fReverseDurations;

    /**
     * 自定义的结束时间，将强制结束在这里,如果有的话
     */
    private long fEndDuration;

    /**
     * 最终播放的时长
     */
    private long fTargetDurationMs;

    /**
     * 基础provider
     */
    private final AVFPTSProvider fBaseProvider;

    public AVFCustomPTSProvider(AVFPTSProvider provider) {
        this(provider, null);
    }

    /**
     * A null array means no segments. The values are copied into a new list.
     */
    public AVFCustomPTSProvider(AVFPTSProvider provider, long[] reverseDurations) {
        this.fReverseDurations = new ArrayList<>();
        this.fEndDuration = -1;
        this.fBaseProvider = provider;
        if (reverseDurations != null) {
            for (long duration : reverseDurations) {
                fReverseDurations.add(duration);
            }
        }
        update();
    }

    public void clear() {
        this.fEndDuration = -1;
        this.fReverseDurations.clear();
        update();
    }

    public AVFPTSProvider getBaseProvider() {
        return fBaseProvider;
    }

    public void addReverseDuration(long durationFromLastPoint) {
        fReverseDurations.add(durationFromLastPoint);
        update();
    }

    public int getReverseDurationSize() {
        return fReverseDurations.size();
    }

    /**
     * absEndTime is the net base-timeline position after all segments. After an even count,
     * playback runs forward from there to the base end. For example, base 10000 with [4000, 1000]
     * gives 10000 - 3000 + 5000 = 12000. After an odd count, playback runs backward to 0, so
     * [4000] gives 4000 + 4000 = 8000.
     */
    private void update() {
        if (fReverseDurations.isEmpty()) {
            fTargetDurationMs = fBaseProvider.getTargetDuration();
        } else {
            long baseDuration = fBaseProvider.getTargetDuration();
            int pointSize = fReverseDurations.size();
            long accumulatedDuration = 0;
            long absEndTime = 0;//实际的结束时间，如果为负数，就不知道结束在哪里了
            for (int i = 0; i < pointSize; i++) {
                long duration = fReverseDurations.get(i);
                boolean reverse = (i % 2 == 1);
                accumulatedDuration += duration;
                if (reverse) {
                    absEndTime -= duration;
                } else {
                    absEndTime += duration;
                }
            }
            boolean reverseEnd = (pointSize % 2 == 1);
            if (reverseEnd) {
                fTargetDurationMs = accumulatedDuration + absEndTime;
            } else {
                fTargetDurationMs = baseDuration - absEndTime + accumulatedDuration;
            }
            // An end duration above zero overrides the computed tail; -1 or 0 means none is set.
            if (fEndDuration > 0) {
                fTargetDurationMs = fEndDuration + accumulatedDuration;
            }
        }
    }

    @Override
    public long getTargetDuration() {
        return fTargetDurationMs;
    }

    @Override
    public int getFrameIndexByTime(long positionMs) {
        // A position equal to the duration is not wrapped. A duration of 0 with a positive
        // position throws ArithmeticException.
        if (positionMs > fTargetDurationMs) {
            //超出时长时循环回到开头
            positionMs = positionMs % fTargetDurationMs;
        }
        if (fReverseDurations.isEmpty()) {
            return fBaseProvider.getFrameIndexByTime(positionMs);
        } else {
            //把偏移时间计算回住播放时间,然后计算I帧
            long absTime = getAbsPositionMs(positionMs);
            Log.d("AVF", "absTIME:" + absTime);
            return fBaseProvider.getFrameIndexByTime(absTime);
        }
    }

    /**
     * Walks the segments until the one containing positionMs is found. With [4000, 1000], position
     * 4500 lies 500 ms into the backward segment: 5000 - 4500 + 3000 = 3500. Past the last
     * segment, position 7000 gives 7000 - 5000 + 3000 = 5000.
     */
    private long getAbsPositionMs(long positionMs) {
        int pointSize = fReverseDurations.size();
        long accumulatedDuration = 0;
        long absTime = 0;
        for (int i = 0; i < pointSize; i++) {
            long duration = fReverseDurations.get(i);
            boolean reverse = (i % 2 == 1);
            accumulatedDuration += duration;
            if (reverse) {
                absTime -= duration;
                if (accumulatedDuration >= positionMs) {
                    return accumulatedDuration - positionMs + absTime;
                }
            } else {
                absTime += duration;
                if (accumulatedDuration >= positionMs) {
                    return absTime - (accumulatedDuration - positionMs);
                }
            }
        }
        boolean reverseEnd = (pointSize % 2 == 1);
        if (reverseEnd) {
            //最后一段为后退
            return absTime - (positionMs - accumulatedDuration);
        } else {
            //最后回到基础时间
            return positionMs - accumulatedDuration + absTime;
        }
    }

    @Override
    public float getPlaySpeed() {
        return fBaseProvider.getPlaySpeed();
    }

    @Override
    public String getName() {
        return fBaseProvider.getName();
    }

    @Override
    public String getTitle() {
        return fBaseProvider.getTitle();
    }

    /**
     * Returns the live list; changes made through it do not update the duration until another call
     * runs update.
     */
    public List<Long> getReverseDurations() {
        return fReverseDurations;
    }

    /**
     * The list is stored as given, not copied; null makes update throw NullPointerException.
     */
    public void setReverseDurations(List<Long> reverseDurations) {
        this.fReverseDurations = reverseDurations;
        update();
    }

    public void setEndDuration(long endDuration) {
        this.fEndDuration = endDuration;
        update();
    }
}
