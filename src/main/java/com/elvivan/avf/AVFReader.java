/*
 * Source of decoded video frames: size, rotation and flips, frame count and duration, and random
 * access to one frame's bytes by index.
 */
package com.elvivan.avf;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;

public interface AVFReader {
    public int getWidth();
    public int getHeight();
    public void close();
    Rotation getRotation();
    boolean isFlipHorizontal();
    boolean isFlipVertical();
    public boolean isBitmapData();
    int getVideoDuration();
    int getFrameCount();
    ByteBuffer readFrameData(int index, MediaCodec.BufferInfo bufferInfo) throws IOException;
}
