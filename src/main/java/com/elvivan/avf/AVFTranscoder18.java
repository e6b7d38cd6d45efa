/*
 * Renders each frame of an AVFReader through a GPUImage filter onto the input surface of a
 * MediaCodec video encoder, writes the encoded samples into a temporary MP4 with MediaMuxer, then
 * remuxes that file into the output with FFmpeg stream copy and faststart. doTranscode configures
 * the encoder format and calls Pipeline.process until the encoder reports end of stream; each call
 * first drains finished output, then draws and submits the next frame with its timestamp. Encoded
 * samples pass through writeData, which caches them until the encoder's format change lets
 * setOutputFormat add the track and start the muxer. The pipeline reads the renderer, sizes and
 * muxer from the outer class, so doTranscode sets those before building it.
 */
package com.elvivan.avf;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.elvivan.avf.gl.GPUImageRenderer;
import com.elvivan.avf.gl.InputSurface;
import com.elvivan.avf.gl.OutputSurface;
import com.linecorp.b612.android.ffmpeg.FFmpegHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AVFTranscoder18 extends AVFTranscoder {

    /**
     * Opened in doTranscode and closed there before the remux, or by release if the run stops
     * early.
     */
    protected AVFReader fAVFReader;
    private int fWidth;
    private int fHeight;

    private Pipeline fVideoPipeline;

    private GPUImageRenderer fRenderer;

    /**
     * Started only in setOutputFormat; fMuxerStarted lets release skip stop on an unstarted muxer,
     * where MediaMuxer.stop would throw IllegalStateException.
     */
    private MediaMuxer fMuxer;
    private boolean fMuxerStarted;
    /**
     * Stays -1 until addTrack succeeds, and samples are cached until then.
     */
    private int fVideoTrackIndex = -1;

    private File fTempFile;
    /**
     * Samples produced before the muxer started, kept in arrival order and emptied once written.
     */
    private List<SampleDataCache> fSampleCaches = new ArrayList<SampleDataCache>();

    private AVFThumbnailTranscoder fThumbnailExtractor;
    private int fFrameRate;

    @Override
    public void doTranscode() throws Exception {
        fProgressListener.onProgressUpdate(0);

        fAVFReader = fInputDatasource.openReader();

        // Output size after rotation: a 1920x1080 source at 90 or 270 degrees gives 1080x1920.
        if (fAVFReader.getRotation() == Rotation.ROTATION_90 || fAVFReader.getRotation() == Rotation.ROTATION_270) {
            fWidth = fAVFReader.getHeight();
            fHeight = fAVFReader.getWidth();
        } else {
            fWidth = fAVFReader.getWidth();
            fHeight = fAVFReader.getHeight();
        }
        // Base rate 24 fps, scaled down by play speeds below 1 and floored at 3: speed 0.5 gives
        // 12, speed 0.3 gives 7.2 truncated to 7, speed 0.1 gives 3.
        float frameRate = 24.0f;
        if (fPTSProvider.getPlaySpeed() < 1.0f) {
            frameRate *= fPTSProvider.getPlaySpeed();
        }
        fFrameRate = (int) Math.max(3, frameRate);
        if (fThumbnailOutputFile != null) {
            fThumbnailExtractor = new AVFThumbnailTranscoder(fThumbnailOutputFile, fWidth, fHeight, fThumbnailTranscoderOptions);
        }

        GPUImageFilter filter = fFilterClass.newInstance();
        fRenderer = new GPUImageRenderer(filter);
        fRenderer.setRotation(fAVFReader.getRotation(), fAVFReader.isFlipHorizontal(), fAVFReader.isFlipVertical());

        // The I-frame interval is in seconds, so a key frame is requested about once per second;
        // COLOR_FormatSurface is required because frames arrive through an input surface rather
        // than byte buffers.
        final MediaFormat videoOutputFormat = MediaFormat.createVideoFormat("video/avc", fWidth, fHeight);
        videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fFrameRate);
        videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        int iFrameInterval = 1;
        videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoOutputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

        fTempFile = new File(fOutputFile.getParent(), "temp.mp4");
        // Created now but not started until the encoder reports its output format.
        fMuxer = new MediaMuxer(fTempFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Track index 0 marks video, the only index setOutputFormat and writeData act on.
        fVideoPipeline = new Pipeline(0, videoOutputFormat, fFrameRate);

        // One frame per process call, with cancellation checked before each; the loop ends when
        // drainEncoder sees the end-of-stream buffer. A CancellationException leaves the pipeline,
        // muxer and reader for release to free.
        do {
            if (fCancel) throw new CancellationException();
            boolean noWork = true;

            if(!fVideoPipeline.hasEnded()) {
                fVideoPipeline.process();
                noWork = false;
            }
            if (noWork) break;
        } while (true);

        // The encoder is stopped and released first, then MediaMuxer.stop finishes the temp file
        // before the remux reads it.
        fVideoPipeline.stop();
        fVideoPipeline.release();
        fVideoPipeline = null;

        fMuxer.stop();
        fMuxer.release();
        // Nulled so that a later release call does not stop or free the muxer a second time.
        fMuxer = null;

        filter.destroy();

        fProgressListener.onProgressUpdate(1.0f);

        fAVFReader.close();

        // The temp file is deleted only after the remux has read it, and thumbnails are saved
        // after the video is complete.
        finalTranscoding(fTempFile.getAbsolutePath(), fOutputFile.getAbsolutePath());
        fTempFile.delete();

        if (fThumbnailExtractor != null) {
            fThumbnailExtractor.save();
        }
        fProgressListener.onComplete(null);
    }

    @Override
    public int getFPS() {
        return fFrameRate;
    }

    @Override
    protected void release() {
        // Frees whatever doTranscode still holds after an early exit; after a normal run the
        // pipeline and muxer fields are null.
        if (fVideoPipeline != null) {
            fVideoPipeline.stop();
            fVideoPipeline.release();
        }
        if (fMuxer != null) {
            if (fMuxerStarted) {
                fMuxer.stop();
            }
            fMuxer.release();
        }
        if (fAVFReader != null) {
            fAVFReader.close();
        }
    }

    /**
     * Copies audio and video without re-encoding, moves the index to the front of the file with
     * faststart and overwrites the output with -y; the ffmpeg-prefixed string is only logged. Any
     * Throwable is printed and rethrown as a RuntimeException.
     */
    public void finalTranscoding(String input, String output) {
        try {
            FFmpegHandler handler = new FFmpegHandler();
            ArrayList<String> commandList = new ArrayList<String>();
            commandList.add("");
            commandList.add("-cpuflags");
            commandList.add("neon");
            commandList.add("-i");
            commandList.add(input);
            commandList.add("-c:a");
            commandList.add("copy");
            commandList.add("-c:v");
            commandList.add("copy");
            commandList.add("-movflags");
            commandList.add("faststart");
            commandList.add("-y");
            commandList.add(output);

            String[] convCommands = new String[commandList.size()];
            commandList.toArray(convCommands);

            StringBuffer cmd = new StringBuffer();
            cmd.append("ffmpeg");
            cmd.append(" ");
            cmd.append(TextUtils.join(" ", convCommands));
            Log.d("AVF", cmd.toString());

            handler.ffmpegMain(convCommands);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(t);
        }
    }

    /**
     * Called by drainEncoder on INFO_OUTPUT_FORMAT_CHANGED. MediaMuxer needs every track added
     * before start, and cached samples are written before any new one so their order is kept.
     */
    private void setOutputFormat(int trackIndex, MediaFormat outputFormat) {
        if (trackIndex == 0) {
            fVideoTrackIndex = fMuxer.addTrack(outputFormat);
        }

        if (fVideoTrackIndex != -1) {
            fMuxerStarted = true;
            fMuxer.start();

            // write the samples cached before the muxer was started
            for (SampleDataCache cache : fSampleCaches) {
                if (cache.fTrackIndex == 0) {
                    fMuxer.writeSampleData(fVideoTrackIndex, cache.fData, cache.fBufferInfo);
                }
            }

            fSampleCaches.clear();
        }
    }

    /**
     * Writes straight to the muxer once it has started; before that, the sample is copied into the
     * cache.
     */
    private void writeData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        if (fMuxerStarted) {
            if (trackIndex == 0) {
                fMuxer.writeSampleData(fVideoTrackIndex, data, bufferInfo);
            }
        } else {
            // A copy is needed because the codec buffer is released as soon as this returns; clear
            // resets position to 0 so the copy is read from its start.
            ByteBuffer cacheData = ByteBuffer.allocate(bufferInfo.size);
            cacheData.put(data);
            cacheData.clear();
            fSampleCaches.add(new SampleDataCache(trackIndex, cacheData, bufferInfo));
        }
    }

    private void onProgressUpdate() {
        fProgressListener.onProgressUpdate(fVideoPipeline.getProgress());
    }

    /**
     * Owns the MediaCodec encoder and the EGL input surface it draws into, and moves encoded
     * output to writeData.
     */
    private class Pipeline {

        private final MediaCodec fEncoder;
        private InputSurface fInputSurface;
        private OutputSurface fOutputSurface;
        /**
         * Shared: readFrameData and the key-frame flags use it within a process call, and
         * drainEncoder overwrites it at the start of the next.
         */
        private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();
        private boolean fIsEncoderEOS;
        /**
         * Timestamp of the last sample passed to writeData, starting at 0.
         */
        private long fWirttenTimeUs = 0;
        private long fPresentationTimeUs = 0L;
        private final int fTrackIndex;
        private long fDuration;
        private long fPosition = 0L;

        private final int fKeyFrameRate;
        private int fWriteCount;
        private long fMinIntervalMs; // 24 fps => 41ms, 30 fps => 33ms

        public Pipeline(int trackIndex, MediaFormat outputFormat, int keyFrameRate) throws IOException {
            fTrackIndex = trackIndex;
            fKeyFrameRate = keyFrameRate;
            fDuration = fPTSProvider.getTargetDuration();
            fMinIntervalMs = (long) (1000.0 / keyFrameRate);
            // Created before the try, so the release in finally can always reach fEncoder.
            fEncoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
            boolean initialized = false;
            try {
                // MediaCodec requires configure, then createInputSurface, then start, in that
                // order.
                fEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                fInputSurface = new InputSurface(fEncoder.createInputSurface());
                // Making the encoder surface current sends GL drawing there; OutputSurface gets
                // framebuffer 0, meaning the current surface.
                fInputSurface.makeCurrent();

                fOutputSurface = new OutputSurface(fRenderer, fWidth, fHeight, 0);

                fEncoder.start();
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
            // Draining first frees output buffers before another frame is submitted.
            drainEncoder();
            // After end of input is signalled, each call only drains until the end-of-stream
            // buffer appears.
            if (fPosition <= fDuration) {
                final int index = fPTSProvider.getFrameIndexByTime(fPosition);
                ByteBuffer buffer = fAVFReader.readFrameData(index, fBufferInfo);
                fPresentationTimeUs = fPosition * 1000L;

                boolean renderedThumbnail = false;
                if (fThumbnailExtractor != null) {
                    // The frame drawn for the thumbnail is the same one submitted to the encoder
                    // below, so it is not drawn again.
                    if (fThumbnailExtractor.evaluatePresentationTimeUs(fPresentationTimeUs, index, fAVFReader.getFrameCount())) {

                        fOutputSurface.offerImage(buffer, fAVFReader.getWidth(), fAVFReader.getHeight(), fAVFReader.isBitmapData());
                        fOutputSurface.drawImage();
                        renderedThumbnail = true;

                        // 이미지 버퍼를 썸네일용 인코더 쪽으로 전달
                        fThumbnailExtractor.offerFrame(fPresentationTimeUs, index, fOutputSurface.readBuffer());
                    }
                }

                if (fKeyFrameRate > 0) {
                    if (fWriteCount % fKeyFrameRate == 0) {
                        fBufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    } else {
                        fBufferInfo.flags = 0;
                    }
                }

                if (!renderedThumbnail) {
                    fOutputSurface.offerImage(buffer, fAVFReader.getWidth(), fAVFReader.getHeight(), fAVFReader.isBitmapData());
                    fOutputSurface.drawImage();
                }

                // Microseconds times 1000 gives the nanosecond scale: 41 ms becomes 41,000 us and
                // then 41,000,000.
                fInputSurface.setPresentationTime(fPresentationTimeUs * 1000L);
                // Swapping submits the drawn frame to the encoder with that timestamp.
                fInputSurface.swapBuffers();

                fWriteCount++;

                fPosition += fMinIntervalMs;
                // Past the duration the encoder is told input has ended; its remaining output and
                // end-of-stream buffer arrive over later drainEncoder calls.
                if (fPosition > fDuration) {
                    fEncoder.signalEndOfInputStream();
                }
                onProgressUpdate();
            }
        }

        public float getProgress() {
            return (float) AVFHelper.clamp((float) fPosition / fDuration, 0.0, 1.0);
        }

        public void stop() {
            fEncoder.stop();
        }

        public void release() {
            fEncoder.release();
            if (fOutputSurface != null) {
                fOutputSurface.release();
                fOutputSurface = null;
            }
            if (fInputSurface != null) {
                fInputSurface.release();
                fInputSurface = null;
            }
        }

        /**
         * Pulls every ready output buffer without waiting and routes it: format changes start the
         * muxer, config data is dropped and samples go to writeData.
         */
        private void drainEncoder() {
            while (!fIsEncoderEOS) {
                int result = fEncoder.dequeueOutputBuffer(fBufferInfo, 0);
                switch (result) {
                    // No output is ready, and with a timeout of 0 the method returns instead of
                    // waiting.
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        return;
                    // Buffers are fetched by index for each result, so nothing needs refreshing
                    // here.
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        setOutputFormat(fTrackIndex, fEncoder.getOutputFormat());
                        break;
                    default:
                        // The end-of-stream buffer is zeroed, including its time, so once any
                        // later-timed sample was written it takes the release-and-return branch;
                        // the pipeline ends either way.
                        if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            fIsEncoderEOS = true;
                            fBufferInfo.set(0, 0, 0, fBufferInfo.flags);
                        }
                        // Codec config data is released unwritten, since MediaMuxer takes it from
                        // the track format.
                        if ((fBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            fEncoder.releaseOutputBuffer(result, false);
                        } else {
                            final ByteBuffer bb;
                            // getOutputBuffer exists only from Lollipop; older releases index the
                            // buffer array.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                bb = fEncoder.getOutputBuffer(result);
                            } else {
                                bb = fEncoder.getOutputBuffers()[result];
                            }
                            // Only samples with non-decreasing timestamps are passed on. An
                            // earlier one is released unwritten and ends this drain pass.
                            if (fWirttenTimeUs <= fBufferInfo.presentationTimeUs) {
                                fWirttenTimeUs = fBufferInfo.presentationTimeUs;
                                writeData(fTrackIndex, bb, fBufferInfo);
                                fEncoder.releaseOutputBuffer(result, false);
                            } else {
                                fEncoder.releaseOutputBuffer(result, false);
                                return;
                            }
                        }
                        break;
                }
            }
        }
    }

    private class SampleDataCache {
        private int fTrackIndex;
        private ByteBuffer fData;
        public MediaCodec.BufferInfo fBufferInfo;

        public SampleDataCache(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            fTrackIndex = trackIndex;
            fData = data;
            fBufferInfo = new MediaCodec.BufferInfo();
            fBufferInfo.offset = bufferInfo.offset;
            fBufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs;
            fBufferInfo.size = bufferInfo.size;
            fBufferInfo.flags = bufferInfo.flags;
        }
    }
}
