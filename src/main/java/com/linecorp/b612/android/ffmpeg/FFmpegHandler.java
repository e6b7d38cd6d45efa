/*
 * Declares the native methods of three JNI libraries, loaded when the class initializes, for
 * encoding, muxing, decoding and pixel-level frame work. Most long values are handles. The alloc
 * and init methods return them, the draw, convert and write methods take them, and each kind has a
 * matching free or close method. The signatures chain together: allocMuxer takes an encoder
 * handle, writeCodec takes a codec, frame and packet, and writeFrameIntoMuxer takes the muxer and
 * packet.
 */
package com.linecorp.b612.android.ffmpeg;

import android.graphics.Bitmap;

public class FFmpegHandler {

    public native void ffmpegMain(String[] args);

    /**
     * pixelFormat takes one of the AVPixelFormat codes below.
     */
    public native long initEncoder(final int width, final int height, final int bitrate, final int pixelFormat);

    public native long initEncoderWithBitrate(final int width, final int height, final int bitrate, final int frameRate);

    public native void closeCodec(long codec);

    public native void closeAndFreeMuxer(long muxer);

    public native long writeCodec(long codec, long frame, long pkt);

    public native void writeFrameIntoMuxer(long muxer, long pkt);

    /**
     * videoEncoder is a handle from initEncoder or initEncoderWithBitrate, so the encoder must
     * exist before the muxer is allocated.
     */
    public native long allocMuxer(String sameName, long videoEncoder, int decideBitRate);

    public native long allocRGBAToYUV420PSwsContext(int width, int height); //스케일 할 때 필요

    public native long allocPkt();

    public native long allocFrame(final int width, final int height, final int pixelFormat, final int defaultFrameSize);

    public native long allocFrameWithBuffer(final int width, final int height, final int pixelFormat, final int defaultFrameSize, long frame);

    public native void updateFramePts(long frame, int pts);

    public native long getFramePts(long frame);


    public native void frameToArgb(long frame, long outputBuffer, final int width, final int height);

    public native int writeToImage(long frame, long output, final int x, final int y, final int width, final int height);

    public native int writeToImageFromArray(long frame, byte[] outputBuffer, final int x, final int y, final int width, final int height, int rowStride);

    /**
     * swsContext comes from allocRGBAToYUV420PSwsContext and is released with freeSwsContext.
     */
    public native void convertRGBAToYUV420PSwsContext(long swsContext, long inputFrame, long outputFrame, final int width, final int height);

    public native void freeSwsContext(long swsContext);

    public native void freeFrame(long frame);

    public native void freeFrameWithoutBuffer(long frame);

    public native void freePkt(long pkt);


    //복사해 오는 부분
    public native void copyFrame(long srcFrame, long desFrame,final int frameWidth, final int frameHeight);

    public native void drawFrameToFrame(long desFrame, long srcFrame, final int desX, final int desY, final int srcX, final int srcY, final int width, final int height);

    public native void drawBitmap(final long frame, final int x, final int y, Bitmap bitmap);

    public native void drawFrameToFrame_SectionType27(long desFrame, long srcFrame, final int desX, final int desY, final int srcX, final int srcY, final int width, final int height, final int globalWidth);

    public native void drawFrameToFrame_SectionType25_0(long desFrame, long srcFrame, final int desX, final int desY, final int srcX, final int srcY, final int width, final int height, final int globalX, final int globalY, final int globalWidth);

    public native void drawFrameToFrame_SectionType25_1(long desFrame, long srcFrame, final int desX, final int desY, final int srcX, final int srcY, final int width, final int height, final int globalX, final int globalY, final int globalWidth);

    public native void drawYAndMaybeDrawUV(long frame, final int x, final int y, final int color, final int width, final int height, final int drawUV);

    /**
     * Returns a decoder handle that readFromDecoder and closeDecoder take.
     */
    public native long initDecoder(String srcFileName);

    public native long readFromDecoder(long decoderInfo);

    public native long closeDecoder(long decoderInfo);

    static {
        // Runs once at class initialization, before any native method here can be called.
        // stlport_shared, a shared C++ runtime, is loaded first so it is present before the
        // libraries after it.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("ffmpegencoder");
        System.loadLibrary("ffmpeghandler");
    }

    /**
     * Pixel format codes for the pixelFormat parameters.
     */
    public static class AVPixelFormat {
        public static final int AV_PIX_FMT_RGBA = 28;
        public static final int AV_PIX_FMT_YUV420P = 0;
    }

}
