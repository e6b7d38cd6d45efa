/*
 * Renders each frame read from an AVFReader through a GPUImage filter, converts it on the GPU and
 * encodes it with native FFmpeg calls into a temporary MP4, then remuxes that file into the output
 * with stream copy and faststart. doTranscode sizes the output from the reader's rotation, derives
 * the frame rate from the play speed and calls FFMpegPipeline.process repeatedly. Each call steps
 * a millisecond position by one frame interval, maps it to a source frame through fPTSProvider,
 * draws that frame into a framebuffer, reads the converted pixels into a native buffer and hands
 * them to the encoder and muxer. Frames the thumbnail extractor accepts are read back from the
 * same render and passed to it. The pipeline reads the reader, renderer, sizes and temp file from
 * the outer class, so doTranscode sets those up before building it.
 */
package com.elvivan.avf;

import android.media.MediaCodec;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.elvivan.avf.gl.GLFrameBuffer;
import com.elvivan.avf.gl.GPUImageRenderer;
import com.elvivan.avf.gl.OutputSurface;
import com.elvivan.avf.gl.RGBToYUV;
import com.linecorp.b612.android.ffmpeg.FFmpegHandler;
import com.linecorp.b612.android.gl.GlNativeHelper;
import com.linecorp.b612.android.utils.MemoryUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class AVFTranscoder16 extends AVFTranscoder {

    /**
     * Opened in doTranscode and closed there before the remux, or by release if the run stops
     * early.
     */
    private AVFReader fAVFReader;
    /**
     * Output size after rotation, so width and height are swapped for 90 and 270 degree sources.
     */
    private int fWidth;
    private int fHeight;

    private FFMpegPipeline fVideoPipeline;

    private GPUImageRenderer fRenderer;

    private File fTempVideoFile;

    private AVFThumbnailTranscoder fThumbnailExtractor;

    /**
     * Native bridge created per doTranscode and shared by the pipeline and finalTranscoding.
     */
    private FFmpegHandler fHandler;
    /**
     * Encoding rate set by doTranscode and reported by getFPS; it stays 0 before doTranscode runs.
     */
    private int fFrameRate;

    @Override
    public void doTranscode() throws Exception {
        fProgressListener.onProgressUpdate(0);
        fAVFReader = fInputDatasource.openReader();

        fHandler = new FFmpegHandler();

        // For example, a 1920x1080 source at 90 degrees gives a 1080x1920 output.
        if (fAVFReader.getRotation() == Rotation.ROTATION_90 || fAVFReader.getRotation() == Rotation.ROTATION_270) {
            fWidth = fAVFReader.getHeight();
            fHeight = fAVFReader.getWidth();
        } else {
            fWidth = fAVFReader.getWidth();
            fHeight = fAVFReader.getHeight();
        }
        // Base rate 24 fps, scaled down by play speeds below 1 and floored at 3: speed 0.5 gives
        // 12, speed 0.3 gives 7.2 which the cast truncates to 7, speed 0.1 gives 2.4 which becomes
        // 3, and speed 2 keeps 24.
        float frameRate = 24.0f;
        if (fPTSProvider.getPlaySpeed() < 1.0f) {
            frameRate *= fPTSProvider.getPlaySpeed();
        }
        fFrameRate = (int) Math.max(3, frameRate);
        // Built only when a thumbnail file is requested; the pipeline checks for null before each
        // use.
        if (fThumbnailOutputFile != null) {
            fThumbnailExtractor = new AVFThumbnailTranscoder(fThumbnailOutputFile, fWidth, fHeight, fThumbnailTranscoderOptions);
        }

        // A fresh filter from the class's no-argument constructor; it is destroyed only after the
        // pipeline is released.
        GPUImageFilter filter = fFilterClass.newInstance();
        fRenderer = new GPUImageRenderer(filter);
        fRenderer.setRotation(fAVFReader.getRotation(), fAVFReader.isFlipHorizontal(), fAVFReader.isFlipVertical());

        fTempVideoFile = new File(fOutputFile.getParent(), "temp.mp4");
        // The constructor reads fRenderer, fTempVideoFile and the sizes, so they must be set
        // before this line.
        fVideoPipeline = new FFMpegPipeline(fFrameRate);

        // One output frame per process call, with cancellation checked before each; the loop ends
        // once hasEnded reports the encoder has been flushed. A CancellationException leaves the
        // pipeline and reader for release to free.
        do {
            if (fCancel) throw new CancellationException();
            boolean noWork = true;

            if(!fVideoPipeline.hasEnded()) {
                fVideoPipeline.process();
                noWork = false;
            }
            if (noWork) break;
        } while (true);

        // release closes the native muxer on the temp file before finalTranscoding reads it.
        fVideoPipeline.stop();
        fVideoPipeline.release();
        // Nulled so that a later release call does not free the pipeline a second time.
        fVideoPipeline = null;

        filter.destroy();

        fProgressListener.onProgressUpdate(1.0f);

        fAVFReader.close();

        // The remux reads the temp file, which is removed only afterwards.
        finalTranscoding(fTempVideoFile.getAbsolutePath(), fOutputFile.getAbsolutePath());
        fTempVideoFile.delete();

        if (fThumbnailExtractor != null) {
            fThumbnailExtractor.save();
        }
        fProgressListener.onComplete(null);
    }

    @Override
    protected void release() {
        // Frees whatever doTranscode still holds when it stops early; after a normal run the
        // pipeline field is already null.
        if (fVideoPipeline != null) {
            fVideoPipeline.stop();
            fVideoPipeline.release();
        }
        if (fAVFReader != null) {
            fAVFReader.close();
        }
    }

    /**
     * Builds arguments that copy audio and video without re-encoding, move the index to the front
     * of the file with faststart and overwrite the output with -y; the ffmpeg-prefixed string is
     * only logged. Failures from ffmpegMain are not caught here.
     */
    public void finalTranscoding(String videoInput, String outputFile) {
        ArrayList<String> commandList = new ArrayList<String>();
        commandList.add("");
        commandList.add("-cpuflags");
        commandList.add("neon");
        commandList.add("-i");
        commandList.add(videoInput);
        commandList.add("-c:a");
        commandList.add("copy");
        commandList.add("-c:v");
        commandList.add("copy");
        commandList.add("-movflags");
        commandList.add("faststart");
        commandList.add("-y");
        commandList.add(outputFile);

        String[] convCommands = new String[commandList.size()];
        commandList.toArray(convCommands);

        StringBuffer cmd = new StringBuffer();
        cmd.append("ffmpeg");
        cmd.append(" ");
        cmd.append(TextUtils.join(" ", convCommands));
        Log.d("AVF", cmd.toString());

        fHandler.ffmpegMain(convCommands);
    }

    private void onProgressUpdate() {
        fProgressListener.onProgressUpdate(fVideoPipeline.getProgress());
    }

    /**
     * Owns the native encoder, muxer, packet and pixel buffer together with the GL objects that
     * render and convert each frame.
     */
    private class FFMpegPipeline {

        private final GlNativeHelper fGLNativeHelper;
        private PixelBuffer fPixelBuffer;
        private RGBToYUV fRGBToYUV;

        private GLFrameBuffer fFrameBuffer;
        private OutputSurface fOutputSurface;
        /**
         * Filled by readFrameData for each frame and given the key-frame flag before encoding.
         */
        private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();
        /**
         * Number of frames submitted; it serves as the pts and sets key-frame spacing.
         */
        private int fWriteCount;
        private boolean fIsEncoderEOS;
        private long fPresentationTimeUs = 0L;
        private final long fDuration;
        private long fPosition;
        private final int fKeyFrameRate;
        private long fMinIntervalMs; // 24 fps => 41ms, 30 fps => 33ms
        /**
         * Native handles and memory; 0 means not allocated, which release checks before freeing
         * each.
         */
        private long fBuffer;
        private long fCodec;
        private long fMuxerHandle;
        private long fPkt;

        public FFMpegPipeline(int keyFrameRate) throws IOException {
            super();
            fDuration = fPTSProvider.getTargetDuration();
            fKeyFrameRate = keyFrameRate;
            // The step is truncated to whole milliseconds: 12 fps gives 83 ms and 3 fps gives 333
            // ms.
            fMinIntervalMs = (long) (1000.0 / keyFrameRate);

            boolean initialized = false;
            // If any allocation throws, release frees what was allocated so far and the exception
            // still propagates.
            try {
                fCodec = fHandler.initEncoder(fWidth, fHeight, BITRATE, keyFrameRate);
                fMuxerHandle = fHandler.allocMuxer(fTempVideoFile.getAbsolutePath(), fCodec, keyFrameRate);
                fPkt = fHandler.allocPkt();
                // Sized width*height*3/2 bytes, so 720x1280 gives 1,382,400 bytes.
                fBuffer = MemoryUtil.alloc(fWidth * fHeight * 3 / 2);

                fGLNativeHelper = new GlNativeHelper();
                fPixelBuffer = new PixelBuffer(fWidth, fHeight);
                fPixelBuffer.setRenderer(fRenderer);

                fFrameBuffer = new GLFrameBuffer(fWidth, fHeight);
                fFrameBuffer.init();
                fRGBToYUV = new RGBToYUV(fWidth, fHeight);

                // Drawing targets fFrameBuffer, so the rendered frame lands in the texture
                // RGBToYUV reads later.
                fOutputSurface = new OutputSurface(fRenderer, fWidth, fHeight, fFrameBuffer.getFrameBufferId());
                initialized = true;
            } finally {
                if (!initialized) {
                    release();
                }
            }
        }

        public boolean hasEnded() {
            return fIsEncoderEOS;
        }

        public void process() throws IOException {
            // Once past the duration nothing is done, but hasEnded is already true by then.
            if (fPosition <= fDuration) {

                final int index = fPTSProvider.getFrameIndexByTime(fPosition);
                ByteBuffer buffer = fAVFReader.readFrameData(index, fBufferInfo);
                // Milliseconds to microseconds.
                fPresentationTimeUs = fPosition * 1000L;

                // Flags every fKeyFrameRate-th write; at 24 fps writes 0, 24 and 48 are flagged,
                // one per second of output.
                if (fKeyFrameRate > 0) {
                    if (fWriteCount % fKeyFrameRate == 0) {
                        fBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    } else {
                        fBufferInfo.flags = 0;
                    }
                }

                // 썸네일 동영상 버퍼 쓰기 --> 타임스탬프에 따라서
                boolean renderedThumbnail = false;
                if (fThumbnailExtractor != null) {
                    // Scaled by play speed: position 500 ms at speed 0.5 gives 250,000 us.
                    long presentationTimeUs = (long) (fPresentationTimeUs * fPTSProvider.getPlaySpeed());
                    if (fThumbnailExtractor.evaluatePresentationTimeUs(presentationTimeUs, index, fAVFReader.getFrameCount())) {
                        renderedThumbnail = true;

                        // The framebuffer is bound and the viewport set to the output size before
                        // drawing, and unbound after readBuffer on the thumbnail path.
                        fFrameBuffer.bind();
                        GLES20.glViewport(0, 0, fWidth, fHeight);

                        fOutputSurface.offerImage(buffer, fAVFReader.getWidth(), fAVFReader.getHeight(), fAVFReader.isBitmapData());
                        fOutputSurface.drawImage();

                        // 이미지 버퍼를 썸네일용 인코더 쪽으로 전달
                        fThumbnailExtractor.offerFrame(presentationTimeUs, index, fOutputSurface.readBuffer());

                        fFrameBuffer.unbind();

                    }
                }

                // 썸네일용 버퍼가 이미 처리되었으면 중복 렌더는 안함.
                if (!renderedThumbnail) {
                    fFrameBuffer.bind();
                    GLES20.glViewport(0, 0, fWidth, fHeight);

                    fOutputSurface.offerImage(buffer, fAVFReader.getWidth(), fAVFReader.getHeight(), fAVFReader.isBitmapData());
                    fOutputSurface.drawImage();

                    fFrameBuffer.unbind();

                }
                // 비디오용 버퍼 쓰기
                fRGBToYUV.draw(fFrameBuffer.getTextureId());
                readBuffer(fBuffer);
                // The pts is counted in frames, not time. Each encoded frame takes the next
                // frame number.
                int pts = fWriteCount;
                // The frame wraps fBuffer, so only the frame struct is freed below; fBuffer is
                // reused next call and freed in release.
                long frame = fHandler.allocFrameWithBuffer(fWidth, fHeight, 0, pts, fBuffer);
                // A nonzero result means a packet is ready in fPkt; the encoder may hold frames
                // back and return none for this one.
                long writeResult = fHandler.writeCodec(fCodec, frame, fPkt);
                if (writeResult != 0) {
                    fHandler.writeFrameIntoMuxer(fMuxerHandle, fPkt);
                }

                fHandler.freeFrameWithoutBuffer(frame);
                fWriteCount++;

                // With a 1000 ms duration and a 41 ms step, positions 0 to 984 give 25 frames, and
                // 1025 triggers the flush.
                fPosition += fMinIntervalMs;

                if (fPosition > fDuration) {
                    // flush the encoder's remaining packets
                    for (;;) {
                        // A null frame asks the encoder for held-back packets until it returns 0.
                        writeResult = fHandler.writeCodec(fCodec, 0, fPkt);
                        if (writeResult == 0) break;
                        fHandler.writeFrameIntoMuxer(fMuxerHandle, fPkt);
                    }
                    fIsEncoderEOS = true;
                }

                onProgressUpdate();
            }
        }

        /**
         * Reads the RGBToYUV target as RGBA, which writes width*height*4 bytes, so that target
         * must fit in fBuffer; rebinding 0 keeps later drawing off this framebuffer.
         */
        public void readBuffer(long buffer) {
            if (fRGBToYUV != null) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fRGBToYUV.getFrameBufferId());
                GLES20.glViewport(0, 0, fRGBToYUV.getBitmapWidth(), fRGBToYUV.getBitmapHeight());
                fGLNativeHelper.glReadPixels(0, 0, fRGBToYUV.getBitmapWidth(), fRGBToYUV.getBitmapHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }
        }

        public float getProgress() {
            // For example 984/1000 gives 0.984; after the last step 1025/1000 clamps to 1.
            return (float) AVFHelper.clamp((float) fPosition / fDuration, 0.0, 1.0);
        }

        public void stop() {
        }

        /**
         * Each resource is checked before freeing, so this also runs after a partly completed
         * constructor.
         */
        public void release() {
            if (fFrameBuffer != null) {
                fFrameBuffer.release();
                fFrameBuffer = null;
            }
            if (fRGBToYUV != null) {
                fRGBToYUV.release();
                fRGBToYUV = null;
            }
            if (fOutputSurface != null) {
                fOutputSurface.release();
                fOutputSurface = null;
            }
            if (fPixelBuffer != null) {
                fPixelBuffer.destroy();
                fPixelBuffer = null;
            }
            if (fCodec != 0) {
                fHandler.closeCodec(fCodec);
            }
            if (fMuxerHandle != 0) {
                fHandler.closeAndFreeMuxer(fMuxerHandle);
            }
            if (fPkt != 0) {
                fHandler.freePkt(fPkt);
            }
            if (fBuffer != 0) {
                MemoryUtil.free(fBuffer);
            }
        }
    }

    @Override
    public int getFPS() {
        return fFrameRate;
    }
}
