/*
 * Serializable mapping from elapsed play time to frame index, with playback metadata.
 */
package com.elvivan.avf;

import java.io.Serializable;

public interface AVFPTSProvider extends Serializable {
    String getTitle();
    int getFrameIndexByTime(long playTime);
    long getTargetDuration();
    String getName();
    float getPlaySpeed();
}
