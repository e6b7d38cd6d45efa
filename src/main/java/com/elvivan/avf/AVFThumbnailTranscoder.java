/*
 * Writes a file of scaled JPEG frames. The file starts with a 16-byte header of four ints: frame
 * count, last timestamp in ms, play term and a zero. Each frame record follows as a timestamp in
 * ms, a byte length and the JPEG bytes. The caller asks evaluatePresentationTimeUs whether to keep
 * a frame and passes kept frames to one of the offerFrame overloads. Finally save writes the
 * header into the space the constructor skipped, then closes the stream.
 */
package com.elvivan.avf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class AVFThumbnailTranscoder {
    private Options fOptions = Options.DEFAULT;
    private final File fTargetFile;
    private final int fSrcWidth;
    private final int fSrcHeight;

    private RandomAccessFile fTargetStream;
    private final int[] fColors;
    /**
     * Stays -1 until a frame is offered, and evaluatePresentationTimeUs reads that value as
     * accept-the-first-frame.
     */
    private long fLastPresentationTimeUs = -1;
    private int fLastIndex = -1;
    /**
     * Minimum spacing between kept frames. It stays 0 when the duration is not positive, which
     * turns spacing off.
     */
    private long fIntervalUs;

    /**
     * Reused for every frame: getBuffer exposes the backing array so the bytes can be written
     * without a copy, and reset empties it afterwards.
     */
    private final DirectByteArrayOutputStream fBAOS;

    private final Bitmap fSrcBitmap;
    private final Bitmap fDestBitmap;
    private final Canvas fCanvas;
    private final Paint fPaint;
    private int fNumFrames;
    private int fDurationMs;
    private final Rect fSrcRect;
    private final Rect fDestRect;

    private static final long HEADER_SIZE = 16;

    public static class Options {
        private Matrix fMatrix = new Matrix();
        private long fDelayTimeUs;
        private int fFrameCount = 10;
        private int fDurationMs = 1000;
        private int fDestWidth = 360;
        private int fDestHeight = 640;
        private int fPlayTerm = 0;
        /**
         * One shared mutable instance, so a setter called on DEFAULT changes it for everyone who
         * uses DEFAULT.
         */
        public static Options DEFAULT = new Options();

        public Options() {
            this.fMatrix.postScale(0.5f, 0.5f);
        }

        public Matrix getMatrix() {
            return fMatrix;
        }

        public void setMatrix(Matrix matrix) {
            this.fMatrix = matrix;
        }

        public long getDelayTimeUs() {
            return fDelayTimeUs;
        }

        public void setDelayTimeMs(int delayTimeMs) {
            // Stored in microseconds; 250 ms becomes 250000.
            this.fDelayTimeUs = delayTimeMs * 1000;
        }

        public void setFrameCount(int frameCount) {
            this.fFrameCount = frameCount;
        }

        public int getDurationMs() {
            return fDurationMs;
        }

        public void setDurationMs(int durationMs) {
            this.fDurationMs = durationMs;
        }

        public int getDestWidth() {
            return fDestWidth;
        }

        public void setDestWidth(int destWidth) {
            this.fDestWidth = destWidth;
        }

        public int getDestHeight() {
            return fDestHeight;
        }

        public void setDestHeight(int destHeight) {
            this.fDestHeight = destHeight;
        }

        public void setPlayTerm(int playTerm) {
            this.fPlayTerm = playTerm;
        }

    }

    class DirectByteArrayOutputStream extends ByteArrayOutputStream {
        public byte[] getBuffer() {
            return this.buf;
        }
    }

    public AVFThumbnailTranscoder(File targetFile, int srcWidth, int srcHeight, Options options) {
        this.fTargetFile = targetFile;
        this.fSrcWidth = srcWidth;
        this.fSrcHeight = srcHeight;
        this.fOptions = options;

        if (options.fDurationMs > 0) {
            // Example: 1000 ms over 10 frames gives 100000 us between kept frames.
            fIntervalUs = (long)((double)options.fDurationMs / options.fFrameCount * 1000);
        }

        fSrcBitmap = Bitmap.createBitmap(fSrcWidth, fSrcHeight, Bitmap.Config.ARGB_8888);
        fDestBitmap = Bitmap.createBitmap(fOptions.fDestWidth, fOptions.fDestHeight, Bitmap.Config.ARGB_8888);
        fColors = new int[fSrcWidth * fSrcHeight];
        fSrcRect = new Rect(0, 0, fSrcWidth, fSrcHeight);
        fDestRect = new Rect(0, 0, fOptions.fDestWidth, fOptions.fDestHeight);
        fPaint = new Paint();
        fPaint.setFilterBitmap(true);
        fCanvas = new Canvas(fDestBitmap);
        fBAOS = new DirectByteArrayOutputStream();

        // If opening fails, the error is only printed and fTargetStream stays null, so a later
        // offerFrame or save throws NullPointerException.
        try {
            fTargetStream = new RandomAccessFile(fTargetFile, "rw");
            // Leave room for the header written by save()
            fTargetStream.seek(HEADER_SIZE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * After shifting by the delay, a frame is rejected if its index is past total, its time is
     * before the delay, or enough frames are already kept. A repeat of the last index is also
     * rejected. A new index is accepted when it is the first frame, when spacing is off, or when
     * at least fIntervalUs has passed. A frame that comes too soon is still kept if it is the last
     * one. Example: with an interval of 100000 and a last kept time of 250000, a time of 320000 is
     * rejected unless index+1 equals total.
     */
    public boolean evaluatePresentationTimeUs(long presentationTimeUs, int index, int total) {
        long delay = fOptions.getDelayTimeUs();
        presentationTimeUs -= delay;

        if (index >= total || presentationTimeUs < 0 || fNumFrames >= fOptions.fFrameCount) {
            return false;
        }
        if (fLastIndex != index) {

            if (fLastPresentationTimeUs == -1) {
                return true;
            } else if (fIntervalUs > 0 && (presentationTimeUs - fLastPresentationTimeUs) < fIntervalUs) {
                if (index + 1 == total) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    public void offerFrame(long presentationTimeUs, int index, ByteBuffer buffer) throws IOException {
        presentationTimeUs -= fOptions.fDelayTimeUs;
        // The header duration holds the larger of the previous and current shifted times in ms;
        // 1234567 us gives 1234.
        fDurationMs = (int)(Math.max(fLastPresentationTimeUs, presentationTimeUs) / 1000);
        fLastPresentationTimeUs = presentationTimeUs;
        fLastIndex = index;

        // The buffer must hold at least fSrcWidth*fSrcHeight ints, rows bottom-up. Each int moves
        // its low byte to the top: 0x11223344 becomes 0x44112233.
        IntBuffer pixels = buffer.asIntBuffer();

        // RGBA -> ARGB, flipping rows vertically
        for (int i = 0; i < fColors.length; i++) {
            int color = pixels.get();
            int y = fSrcHeight - 1 - i / fSrcWidth;
            int x = i % fSrcWidth;

            fColors[y * fSrcWidth + x] = (color & 0xff) << 24 | (color >> 8) & 0xffffff;
        }

        // clear only resets position and limit, so the caller can refill the same buffer.
        buffer.clear();

        fSrcBitmap.setPixels(fColors, 0, fSrcWidth, 0, 0, fSrcWidth, fSrcHeight);
        fCanvas.drawBitmap(fSrcBitmap, fOptions.fMatrix, fPaint);

        fDestBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fBAOS);

        int size = fBAOS.size();
        byte[] data = fBAOS.getBuffer();

        // Record layout: timestamp truncated to ms, JPEG length, then exactly that many bytes from
        // the shared array.
        this.fTargetStream.writeInt((int)(presentationTimeUs / 1000));
        this.fTargetStream.writeInt(size);
        this.fTargetStream.write(data, 0, size);

        fBAOS.reset();

        fNumFrames++;
    }

    public void offerFrame(long presentationTimeUs, int index, Bitmap bitmap) throws IOException {
        presentationTimeUs -= fOptions.fDelayTimeUs;
        fDurationMs = (int)(Math.max(fLastPresentationTimeUs, presentationTimeUs) / 1000);
        fLastPresentationTimeUs = presentationTimeUs;
        fLastIndex = index;

        // With a matrix the bitmap is drawn through it. Without one it is center-cropped to the
        // destination aspect ratio and scaled to fill it.
        if (fOptions.fMatrix != null) {
            fCanvas.drawBitmap(bitmap, fOptions.fMatrix, fPaint);
        } else {
            Rect dstRect = new Rect(0, 0, fOptions.fDestWidth, fOptions.fDestHeight);
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            float rh = (float)fOptions.fDestHeight / bitmap.getHeight();
            float rw = (float)fOptions.fDestWidth / bitmap.getWidth();

            // Center-crop the source to the destination aspect ratio
            if (rw != rh) {
                // Example: 1080x1920 into 360x640 has equal ratios, so nothing is cropped.
                // 1920x1080 gives rh 0.593 and rw 0.1875, so 656 px are trimmed from each side of
                // the width, leaving 608.
                if (rh > rw) {
                    int cx = (int)((srcRect.width() - fOptions.fDestWidth / rh) / 2);
                    srcRect.inset(cx, 0);
                } else {
                    int cy = (int)((srcRect.height() - fOptions.fDestHeight / rw) / 2);
                    srcRect.inset(0, cy);
                }

            }

            fCanvas.drawBitmap(bitmap, srcRect, dstRect, fPaint);
        }

        fDestBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fBAOS);

        int size = fBAOS.size();
        byte[] data = fBAOS.getBuffer();

        this.fTargetStream.writeInt((int)(presentationTimeUs / 1000));
        this.fTargetStream.writeInt(size);
        this.fTargetStream.write(data, 0, size);

        fBAOS.reset();

        fNumFrames++;
    }

    /**
     * Closes without writing the header and ignores any close error; only save fills the header.
     */
    public void close() {
        if (fTargetStream != null) {
            try {
                fTargetStream.close();

            } catch (Exception e) {

            }
        }
    }

    /**
     * Seeks back to fill the 16 bytes reserved by the constructor. It closes the stream
     * afterwards, so no frame can be offered after save.
     */
    public void save() throws IOException {

        fTargetStream.seek(0);
        fTargetStream.writeInt(fNumFrames);
        fTargetStream.writeInt(fDurationMs);
        fTargetStream.writeInt(fOptions.fPlayTerm);
        fTargetStream.writeInt(0);
    
        fTargetStream.close();
    }

}
