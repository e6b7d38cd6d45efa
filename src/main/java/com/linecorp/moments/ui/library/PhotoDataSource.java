/*
 * Exposes a sprite image file as a read-only frame source for the AVF player. openReader wraps the
 * file in a SpriteImageHandler, and the inner Reader turns each sprite frame into raw RGBA pixels
 * at a fixed 720 x 1280 size. Frame timestamps are spaced FRAME_DELAY milliseconds apart. Writing
 * is not supported, and delete removes the backing file.
 */
package com.linecorp.moments.ui.library;

import android.graphics.Bitmap;
import android.media.MediaCodec;

import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFReader;
import com.elvivan.avf.AVFWriter;
import com.linecorp.moments.util.SpriteImageHandler;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class PhotoDataSource implements AVFDatasource {

    /**
     * Milliseconds between frames, used for both the per-frame timestamps and the total duration.
     */
    private final int FRAME_DELAY = 400;
    private final String fImagePath;

    public PhotoDataSource(String aPath) {
        fImagePath = aPath;
    }

    @Override
    public AVFReader openReader() throws IOException {
        return new Reader(new SpriteImageHandler(new File(fImagePath)));
    }

    @Override
    public AVFWriter openWriter() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void delete() {
        if (fImagePath != null) {
            File file = new File(fImagePath);
            // If the file cannot be removed now, deletion is deferred until the JVM exits.
            if (file.delete() == false) {
                file.deleteOnExit();
            }
        }
    }

    private class Reader implements AVFReader {

        private final SpriteImageHandler fSpriteImageHandler;
        /**
         * The same buffer is reused for every frame, so the buffer returned by readFrameData is
         * overwritten by the next call and must be consumed first.
         */
        private ByteBuffer fFrameBuffer;

        public Reader(SpriteImageHandler aSpriteImageHandler) {
            fSpriteImageHandler = aSpriteImageHandler;
            // 720 x 1280 RGBA frame
            fFrameBuffer = ByteBuffer.allocate(720 * 1280 * 4);
        }

        @Override
        public void close() {
        }

        @Override
        public int getWidth() {
            return 720;
        }

        @Override
        public int getHeight() {
            return 1280;
        }

        @Override
        public int getFrameCount() {
            return fSpriteImageHandler.getNumFrames();
        }

        @Override
        public ByteBuffer readFrameData(int idx, MediaCodec.BufferInfo out_info) throws IOException {
            ((Buffer) fFrameBuffer).clear();

            // Clearing first resets the position to zero so the copy starts at the buffer's start.
            // The flip after the copy limits the readable range to the bytes actually written.
            Bitmap bitmap = fSpriteImageHandler.getFrame(idx).getBitmap();
            bitmap.copyPixelsToBuffer(fFrameBuffer);
            ((Buffer) fFrameBuffer).flip();

            out_info.offset = 0;
            out_info.size = fFrameBuffer.remaining();
            // The timestamp is in microseconds: frame 3 gives 3 * 400 * 1000 = 1,200,000.
            out_info.presentationTimeUs = idx * FRAME_DELAY * 1000L;

            return fFrameBuffer;
        }

        @Override
        public int getVideoDuration() {
            // The duration is in milliseconds: five frames give 5 * 400 = 2000.
            return fSpriteImageHandler.getNumFrames() * FRAME_DELAY;
        }

        @Override
        public boolean isFlipVertical() {
            return false;
        }

        @Override
        public boolean isFlipHorizontal() {
            return false;
        }

        @Override
        public Rotation getRotation() {
            return Rotation.NORMAL;
        }

        @Override
        public boolean isBitmapData() {
            return true;
        }
    }
}
