/*
 * Reads and writes the video file layout the recorder also produces: a 33-byte header followed by
 * fixed-size frame records, each holding width * height * 3 / 2 pixel bytes and an 8-byte
 * millisecond timestamp. In write mode the file is recreated and frames are appended after the
 * header gap, and writeVideoHeader seeks back to fill the header last. In read mode the header is
 * parsed first, and this sets the frame size that readFrameData uses to seek directly to any
 * frame.
 */
package com.elvivan.avf;

import android.media.MediaCodec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * 檔案儲存格式<br>
 * 0  ~  4 - w = width<br>
 * 4  ~  8 - h = height<br>
 * 8  ~ 12 - frame count<br>
 * 12 ~ 16 - frame rate<br>
 * 16 ~ 24 - first frame time<br>
 * 24 ~ 28 - video duration<br>
 * 28 ~ 32 - orientation<br>
 * 32 ~ 33 - front camera?<br>
 */
public class AVFRecordingDataHandler implements AVFReader, AVFWriter {

    /**
     * Four ints (16) plus one long (8) plus two ints (8) plus one flag byte gives 33.
     */
    public static final int VIDEO_HEADER_SIZE = 33;

    private final AVFRecordingDatasource fAVFDatasource;
    private RandomAccessFile fVideoRAF;
    private FileChannel fVideoChannel;
    private int fWidth;
    private int fHeight;
    private int fFrameCount;
    private int fFrameRate;
    private long fFirstFrameTime;
    private int fVideoDuration;
    private int fOrientation;
    private boolean fFrontCamera;
    private int fFrameSize;
    private ByteBuffer fFrameBuffer;

    public AVFRecordingDataHandler(AVFRecordingDatasource datasource) {
        this.fAVFDatasource = datasource;
    }

    /**
     * Seeks to 0 so it works after frames have been appended; RandomAccessFile writes big-endian,
     * which ByteBuffer's default order reads back.
     */
    public static void writeVideoHeader(RandomAccessFile videoRAF, int width, int height,
                                        int frameCount, int frameRate, long firstFrameTime,
                                        int videoDuration, int orientation, boolean frontCamera) throws IOException {
        videoRAF.seek(0);
        videoRAF.writeInt(width);
        videoRAF.writeInt(height);
        videoRAF.writeInt(frameCount);
        videoRAF.writeInt(frameRate);
        videoRAF.writeLong(firstFrameTime);
        videoRAF.writeInt(videoDuration);
        videoRAF.writeInt(orientation);
        videoRAF.write(frontCamera ? 0x01 : 0x00);
    }

    /**
     * Deleting first ensures no trailing frames from an older, longer file remain.
     */
    public void openInWriteMode() throws IOException {
        fAVFDatasource.getVideoFile().delete();
        fVideoRAF = new RandomAccessFile(fAVFDatasource.getVideoFile(), "rw");
        fVideoRAF.seek(VIDEO_HEADER_SIZE);
    }

    public void openInReadMode() throws IOException {
        fVideoRAF = new RandomAccessFile(fAVFDatasource.getVideoFile(), "r");
        fVideoChannel = fVideoRAF.getChannel();
        ByteBuffer headerBuf = ByteBuffer.allocate(VIDEO_HEADER_SIZE);
        fVideoChannel.read(headerBuf);
        headerBuf.flip();
        fWidth = headerBuf.getInt();
        fHeight = headerBuf.getInt();
        fFrameCount = headerBuf.getInt();
        fFrameRate = headerBuf.getInt();
        fFirstFrameTime = headerBuf.getLong();
        fVideoDuration = headerBuf.getInt();
        fOrientation = headerBuf.getInt();
        fFrontCamera = headerBuf.get() == 0x01;
        // Must match the recorder's record size, e.g. 1280x720 gives 1382408.
        fFrameSize = fWidth * fHeight * 3 / 2 + 8;
        fFrameBuffer = ByteBuffer.allocate(fFrameSize);

    }

    @Override
    public ByteBuffer readFrameData(int frameIndex, MediaCodec.BufferInfo bufferInfo) throws IOException {
        fVideoChannel.position((long) fFrameSize * frameIndex + VIDEO_HEADER_SIZE);
        // clear undoes the shortened limit from the previous call so that a whole record is read.
        fFrameBuffer.clear();
        fVideoChannel.read(fFrameBuffer);
        fFrameBuffer.position(fFrameBuffer.limit() - 8);
        bufferInfo.presentationTimeUs = (fFrameBuffer.getLong() - fFirstFrameTime) * 1000;
        fFrameBuffer.position(0);
        fFrameBuffer.limit(fFrameBuffer.limit() - 8);
        bufferInfo.offset = 0;
        bufferInfo.size = fFrameBuffer.remaining();

        return fFrameBuffer;
    }

    @Override
    public void close() {
        // Each close is attempted on its own, so a failure, or a channel that write mode never
        // opened, does not stop the file from being closed.
        try {
            fVideoChannel.close();
        } catch (Exception e) {
            //ignore
        }
        try {
            fVideoRAF.close();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void writeFrame(long timestamp, byte[] data) throws IOException {
        fVideoRAF.write(data);
        fVideoRAF.writeLong(timestamp);
    }

    @Override
    public void writeVideoHeader(int width, int height, int frameCount, int frameRate, long firstFrameTime, int videoDuration, int orientation, boolean frontCamera) throws IOException {
        writeVideoHeader(fVideoRAF, width, height, frameCount, frameRate, firstFrameTime, videoDuration, orientation, frontCamera);
    }

    @Override
    public int getWidth() {
        return fWidth;
    }

    @Override
    public int getHeight() {
        return fHeight;
    }

    @Override
    public int getFrameCount() {
        return fFrameCount;
    }

    @Override
    public int getVideoDuration() {
        return fVideoDuration;
    }

    @Override
    public boolean isBitmapData() {
        return false;
    }

    @Override
    public boolean isFlipVertical() {
        // Same orientation rules as the recorder, applied to the orientation and camera flag read
        // from the header.
        final int diff = 90 - fOrientation;
        if (fFrontCamera) {
            if (diff == 0) {
                return true;
            } else if (Math.abs(diff) == 180) {
                return false;
            }
        } else if (Math.abs(diff) == 180) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isFlipHorizontal() {
        final int diff = 90 - fOrientation;
        if (fFrontCamera) {
            if (diff == 0) {
                return false;
            } else if (Math.abs(diff) == 180) {
                return true;
            }
        } else if (Math.abs(diff) == 180) {
            return true;
        }
        return false;
    }

    @Override
    public Rotation getRotation() {
        // Fixed at 90 degrees whatever orientation the header stores.
        return Rotation.ROTATION_90;
    }

}
