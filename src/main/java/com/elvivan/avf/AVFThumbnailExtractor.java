/*
 * Turns frames read from a datasource into Bitmaps on one dedicated render thread, which owns the
 * renderer and the offscreen pixel buffer. setFilterClass, extractByIndex and release only queue
 * tasks through post, which also wakes the thread. The thread runs the tasks one by one in queue
 * order. Results and failures reach the caller's listener through AVF.HANDLER, not on the render
 * thread. The reader is opened in the constructor and closed by the release task.
 */
package com.elvivan.avf;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.opengl.GLES20;

import com.elvivan.avf.gl.GPUImageRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

public class AVFThumbnailExtractor {
    private final int fWidth;
    private final int fHeight;
    private GPUImageRenderer fRenderer;
    private final AVFDatasource fDatasource;
    private final AVFPTSProvider fPTSProvider;
    private final AVFReader fReader;
    private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();
    private GPUImageFilter fFilter = new GPUImageFilter();
    /**
     * Cleared by the release task, which ends the loop right after that task, or by finalize,
     * which the loop notices after its current wait.
     */
    private boolean fRun = true;
    private Object fLock = new Object();
    /**
     * Filled from any caller thread; only the render thread takes tasks out, so every task runs on
     * the thread that created fRenderer and fPixelBuffer.
     */
    private LinkedBlockingQueue<Runnable> fRunnables = new LinkedBlockingQueue<>();
    private PixelBuffer fPixelBuffer;

    private Thread fRenderThread = new Thread("ThumbnailRenderer") {

        @Override
        public void run() {
            // The renderer and pixel buffer are built here before the first poll, so every queued
            // task finds them already set.
            AVFThumbnailExtractor.this.fRenderer = new GPUImageRenderer(fFilter);
            AVFThumbnailExtractor.this.fRenderer.setRotation(fReader.getRotation(), fReader.isFlipHorizontal(), fReader.isFlipVertical());
            AVFThumbnailExtractor.this.fPixelBuffer = new PixelBuffer(fWidth, fHeight);
            AVFThumbnailExtractor.this.fPixelBuffer.setRenderer(fRenderer);
            
            // When the queue is empty the thread waits on fLock for up to 5 seconds, and post's
            // notifyAll wakes it sooner. An interrupt ends the loop without running the release
            // task.
            while (fRun) {
                Runnable poll = AVFThumbnailExtractor.this.fRunnables.poll();
                if (poll == null) {
                    synchronized (AVFThumbnailExtractor.this.fLock) {
                        try {
                            AVFThumbnailExtractor.this.fLock.wait(5000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                } else {
                    poll.run();
                }

            }
        }
    };

    public AVFThumbnailExtractor(AVFDatasource datasource, AVFPTSProvider provider, int width, int height)
            throws IOException {
        fDatasource = datasource;
        fPTSProvider = provider;
        fWidth = width;
        fHeight = height;
        // The reader must exist before the thread starts, because the thread reads its rotation
        // and flip flags first.
        fReader = fDatasource.openReader();

        this.fRenderThread.start();
    }

    public void setFilterClass(final Class<? extends GPUImageFilter> filterClass) {
        // fRenderer is assigned on the render thread, which runs queued tasks only after that, so a
        // change made right after construction is applied too.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    fFilter = filterClass.newInstance();
                    fRenderer.setFilter(fFilter);

                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public int getFrameCount() {
        return this.fReader.getFrameCount();
    }

    public void extractByIndex(final int frameIndex, final AsyncListener<Bitmap> callback) {

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The frame's data goes through the renderer into the pixel buffer, and
                    // glReadPixels then copies fWidth by fHeight pixels back out.
                    ByteBuffer buf = fReader.readFrameData(frameIndex, fBufferInfo);
                    
                    fRenderer.onPreviewFrame(buf, fReader);
                    fRenderer.onDrawFrame(null);

                    // Row i of the read buffer goes to row fHeight-1-i; with a height of 4, rows
                    // 0..3 become rows 3..0.
                    int[] flippedPixels = new int[fWidth * fHeight];
                    IntBuffer bb = IntBuffer.allocate(fWidth * fHeight);
                    GLES20.glReadPixels(0, 0, fWidth, fHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
                    int[] readPixels = bb.array();
                    // GL rows are bottom-up; flip vertically
                    for (int i = 0; i < fHeight; i++) {
                        for (int j = 0; j < fWidth; j++) {
                            flippedPixels[(fHeight - i - 1) * fWidth + j] = readPixels[i * fWidth + j];
                        }
                    }
                    // Converting pixels to bitmap
                    final Bitmap bitmap = Bitmap.createBitmap(fWidth, fHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(IntBuffer.wrap(flippedPixels));

                    // The callback runs on AVF.HANDLER; on any exception in reading or drawing it
                    // receives null instead of a bitmap.
                    AVF.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(bitmap);

                        }
                    });

                } catch (Exception e) {
                    AVF.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }

            }
        });

    }

    public void release() {
        post(new Runnable() {
            @Override
            public void run() {
                // Tasks still in the queue or posted after this one never run, because the loop
                // exits once this task returns.
                fRun = false;

                // The filter, pixel buffer and renderer are torn down on the same thread that
                // created them, and then the reader is closed.
                if (fFilter != null) {
                    fFilter.destroy();
                    AVFThumbnailExtractor.this.fFilter = null;
                }
                if (fPixelBuffer != null) {
                    AVFThumbnailExtractor.this.fPixelBuffer.destroy();
                }
                if (fRenderer != null) {
                    AVFThumbnailExtractor.this.fRenderer.destory();
                    AVFThumbnailExtractor.this.fRenderer = null;
                }
                if (fReader != null) {
                    AVFThumbnailExtractor.this.fReader.close();
                }
            }
        });
    }

    /**
     * Queues the task first, then wakes the render thread if it is waiting on fLock.
     */
    private void post(Runnable task) {
        this.fRunnables.add(task);
        synchronized (fLock) {
            this.fLock.notifyAll();
        }
    }

    protected void finalize() throws Throwable {
        fRun = false;
    };

    public AVFPTSProvider getPTSProvider() {
        return fPTSProvider;
    }

}
