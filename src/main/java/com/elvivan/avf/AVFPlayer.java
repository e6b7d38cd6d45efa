/*
 * Shows frames from an AVFReader on a TextureView through a GPUImage renderer driven by a
 * RenderThread, picking each frame by elapsed wall-clock time. init opens a reader and sizes the
 * texture view to the frame. update() applies fit, rotation and play mode only once the render
 * thread, the reader and a PTS provider all exist. It is therefore called both from init and when
 * the surface appears. Each drawn frame asks the PTS provider for the index at the current play
 * time. Past the target duration it wraps to zero and posts onLoop. fLock keeps release() from
 * closing the reader during a draw.
 */
package com.elvivan.avf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.elvivan.avf.gl.GPUImageRenderer;
import com.elvivan.avf.gl.RenderThread;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class AVFPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface Listener {
        public void onLoop(AVFPlayer player);
        public void onFit(AVFPlayer player);
    }
    /**
     * Guards fAVFReader between the render thread's draw and release() on the caller's thread.
     */
    private Object fLock = new Object();
    private final TextureView fTextureView;
    private Class<? extends GPUImageFilter> fFilterClass;

    private AVFReader fAVFReader;
    private AVFPTSProvider fPTSProvider;
    private boolean fPlayWhenReady;
    private RenderThread fRenderThread;
    /**
     * Zero means unstarted; the first drawn frame sets it, and a play request or a loop wrap
     * resets it to now.
     */
    private long fStartTime = 0;
    private GPUImageRenderer fRenderer;
    /**
     * Written on the render thread and read through getCurrentRawFrameIndex.
     */
    private int fRawCurrentFrameIndex;
    private Listener fListener;

    public AVFPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        fTextureView = new TextureView(context, attrs);
        fTextureView.setSurfaceTextureListener(this);
        addView(fTextureView);
    }

    /**
     * init with datasource and ptsProvider
     * @param datasource
     * @param ptsProvider
     */
    public void init(AVFDatasource datasource, AVFPTSProvider ptsProvider) {
        try {
            release();
            fAVFReader = datasource.openReader();
            if (fAVFReader.getRotation() == Rotation.ROTATION_90 || fAVFReader.getRotation() == Rotation.ROTATION_270)
                setFrameSize(fAVFReader.getHeight(), fAVFReader.getWidth());
            else
                setFrameSize(fAVFReader.getWidth(), fAVFReader.getHeight());
            fPTSProvider = ptsProvider;
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a change; turning play on restarts the clock, so playback resumes from time
     * zero rather than where it paused.
     */
    public void setPlayWhenReady(boolean value) {
        if (fPlayWhenReady != value) {
            fPlayWhenReady = value;
            update();
        }
    }

    public void setFilterClass(Class<? extends GPUImageFilter> filterClass) {
        fFilterClass = filterClass;
        updateFilter();
    }

    /**
     * Creates a fresh filter through the no-arg constructor and applies it only once a renderer
     * exists; otherwise the class is used when the surface appears. The render request makes a
     * paused view show the new filter.
     */
    private void updateFilter() {
        if (fRenderer != null && fFilterClass != null) {
            try {
                fRenderer.setFilter(fFilterClass.newInstance());
                fRenderThread.requestRender();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPTSProvider(AVFPTSProvider ptsProvider) {
        fPTSProvider = ptsProvider;
    }

    private void update() {
        if (fRenderThread != null && fPTSProvider != null && fAVFReader != null) {
            // Refits before applying rotation and flips and starting or stopping continuous
            // drawing.
            fit();
            fRenderer.setRotation(fAVFReader.getRotation(), fAVFReader.isFlipHorizontal(), fAVFReader.isFlipVertical());
            if (fPlayWhenReady)
                fStartTime = System.currentTimeMillis();
            fRenderThread.setPlayMode(fPlayWhenReady);
        }
    }

    public void resetStartTime() {
        fStartTime = System.currentTimeMillis();
    }

    public long getPlayTime() {
        // Raw elapsed time since fStartTime, without the wrap at the target duration that drawing
        // applies.
        long pastTime = System.currentTimeMillis() - fStartTime;
        return pastTime;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        GPUImageFilter filter = null;
        if (fFilterClass != null) {
            try {
                filter = fFilterClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (filter == null)
            filter = new GPUImageFilter();
        fRenderer = new GPUImageRenderer(filter) {
            // Posted to AVF.HANDLER so the listener runs there instead of on the render thread.
            public Runnable fLoopEvent = new Runnable() {
                @Override
                public void run() {
                    if (fListener != null)
                        fListener.onLoop(AVFPlayer.this);
                }
            };
            // Reused for every frame read to avoid an allocation per draw.
            private MediaCodec.BufferInfo fBufferInfo = new MediaCodec.BufferInfo();

            @Override
            public void onDrawFrame(GL10 gl) {
                synchronized (fLock) {
                    if (fRenderer == null || fAVFReader == null || fPTSProvider == null)
                        return;

                    try {
                        long msTime = System.currentTimeMillis();
                        long playTime = msTime - fStartTime;
                        if (fStartTime == 0) {
                            fStartTime = msTime;
                            playTime = 0;
                        }
                        // Example: with a target of 5000 ms, play time 5010 wraps to 0 and frame 0
                        // is shown; exactly 5000 still plays because the test is strict.
                        if (fPTSProvider.getTargetDuration() < playTime) {
                            fStartTime = msTime;
                            playTime = 0;
                            if (fListener != null) {
                                AVF.HANDLER.post(fLoopEvent);
                            }
                        }
                        int idx = fPTSProvider.getFrameIndexByTime(playTime);
                        fRawCurrentFrameIndex = idx;
                        ByteBuffer bb = fAVFReader.readFrameData(idx, fBufferInfo);
                        fRenderer.onPreviewFrame(bb, fAVFReader);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when the guard passed; the early return above also skips this draw.
                super.onDrawFrame(gl);
            }
        };
        // The render thread draws into the new surface at its reported size; update() can now act
        // since the thread exists.
        fRenderThread = new RenderThread(surface, fRenderer, width, height);
        fRenderThread.start();
        update();
    }

    public int getCurrentRawFrameIndex() {
        return fRawCurrentFrameIndex;
    }

    public int getRawFrameCount() {
        return fAVFReader.getFrameCount();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * Closes the reader under fLock so it is never closed in the middle of a frame read; the
     * render thread keeps running.
     */
    public void release() {
        synchronized (fLock) {
            if (fAVFReader != null) {
                fAVFReader.close();
                fAVFReader = null;
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (fRenderThread != null) {
            fRenderThread.finish();
            fRenderThread = null;
        }
        if (fRenderer != null) {
            fRenderer = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Lays the texture view out at the frame's pixel size; fit() then scales it into the parent.
     */
    private void setFrameSize(int w, int h) {
        android.widget.FrameLayout.LayoutParams p = new LayoutParams(w, h);
        fTextureView.setLayoutParams(p);
    }

    /**
     * Centres the texture view and scales it uniformly to fill the parent along its longer side;
     * it returns early before layout, when sizes are zero. Example: a 720x1280 view in a 1080x1920
     * parent is portrait, so it gets scale 1080/720 = 1.5. Its translation is (180, 320), and
     * scaling about the centre then fills 1080x1920.
     */
    public void fit() {
        float rs;
        int w = fTextureView.getWidth();
        int h = fTextureView.getHeight();
        if (w == 0 || h == 0)
            return;
        boolean isHorz = w > h;
        if (isHorz)
            rs = (float)getHeight() / (float)h;
        else
            rs = (float)getWidth() / (float)w;
        fTextureView.setTranslationX((getWidth() - w) / 2.0f);
        fTextureView.setTranslationY((getHeight() - h) / 2.0f);
        fTextureView.setScaleX(rs);
        fTextureView.setScaleY(rs);
        if (fListener != null)
            fListener.onFit(this);
    }

    public void setListener(Listener listener) {
        fListener = listener;
    }

    public TextureView getTextureView() {
        return fTextureView;
    }

    public void requestRender() {
        if (fRenderThread != null)
            fRenderThread.requestRender();
    }

    public void requestRender(Runnable r) {
        if (fRenderThread != null)
            fRenderThread.requestRender(r);
    }

    public AVFPTSProvider getPTSProvider() {
        return fPTSProvider;
    }

    public long getStartTime() {
        return fStartTime;
    }
}
