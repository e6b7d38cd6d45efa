package com.elvivan.avf.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.elvivan.avf.AVFReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * A fork of GPUImage's GPUImageRenderer that takes frames as ByteBuffers (NV21 camera or decoder bytes,
 * or RGBA bitmap bytes) instead of camera callbacks. The image is scaled to cover the output (centre
 * crop). All GL work happens in the GLSurfaceView.Renderer calls, on the thread that owns the context.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer {
    public static final int NO_IMAGE = -1;
    static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private GPUImageFilter mFilter;

    private int mGLTextureId = NO_IMAGE;
    private final FloatBuffer mGLCubeBuffer;
    private final FloatBuffer mGLTextureBuffer;
    private byte[] mNv21Bytes;
    private byte[] mRgbaBytes;

    private int mOutputWidth;
    private int mOutputHeight;
    private int mImageWidth;
    private int mImageHeight;

    private final Queue<Runnable> mRunOnDraw;
    private Rotation mRotation;
    private boolean mFlipHorizontal;
    private boolean mFlipVertical;

    /** The newest frame offered and not yet uploaded; guarded by mRunOnDraw. */
    private ByteBuffer mPendingData;
    private int mPendingWidth;
    private int mPendingHeight;
    private boolean mPendingIsBitmapData;

    public GPUImageRenderer(final GPUImageFilter filter) {
        mFilter = filter;
        mRunOnDraw = new LinkedList<Runnable>();

        mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // textures of an earlier context are gone with it
        mGLTextureId = NO_IMAGE;
        mFilter.init();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mFilter.getProgram());
        mFilter.onOutputSizeChanged(width, height);
        adjustImageScaling();
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        runAll(mRunOnDraw);
        uploadPendingFrame();
        if (mGLTextureId != NO_IMAGE)
            mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer);
    }

    /**
     * Keeps the frame for the next onDrawFrame, which uploads it. A frame not yet drawn is replaced.
     *
     * @param isBitmapData true for RGBA bytes, false for NV21 (w*h luma, then interleaved VU).
     */
    public void onPreviewFrame(final ByteBuffer data, final int width, final int height, final boolean isBitmapData) {
        synchronized (mRunOnDraw) {
            mPendingData = data;
            mPendingWidth = width;
            mPendingHeight = height;
            mPendingIsBitmapData = isBitmapData;
        }
    }

    public void onPreviewFrame(final ByteBuffer data, final AVFReader reader) {
        onPreviewFrame(data, reader.getWidth(), reader.getHeight(), reader.isBitmapData());
    }

    private void uploadPendingFrame() {
        ByteBuffer data;
        int width, height;
        boolean isBitmapData;
        synchronized (mRunOnDraw) {
            data = mPendingData;
            width = mPendingWidth;
            height = mPendingHeight;
            isBitmapData = mPendingIsBitmapData;
            mPendingData = null;
        }
        if (data == null)
            return;
        ByteBuffer rgba;
        if (isBitmapData) {
            rgba = data.duplicate();
            rgba.position(0);
        } else {
            byte[] nv21;
            int offset;
            if (data.hasArray()) {
                nv21 = data.array();
                offset = data.arrayOffset();
            } else {
                if (mNv21Bytes == null || mNv21Bytes.length != width * height * 3 / 2)
                    mNv21Bytes = new byte[width * height * 3 / 2];
                ByteBuffer src = data.duplicate();
                src.position(0);
                src.get(mNv21Bytes, 0, Math.min(mNv21Bytes.length, src.remaining()));
                nv21 = mNv21Bytes;
                offset = 0;
            }
            if (mRgbaBytes == null || mRgbaBytes.length != width * height * 4)
                mRgbaBytes = new byte[width * height * 4];
            nv21ToRgba(nv21, offset, width, height, mRgbaBytes);
            rgba = ByteBuffer.wrap(mRgbaBytes);
        }
        if (mGLTextureId != NO_IMAGE && (mImageWidth != width || mImageHeight != height)) {
            // a texture is refilled only at its own size
            GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
            mGLTextureId = NO_IMAGE;
        }
        mGLTextureId = GLHelper.loadTexture(rgba, width, height, GLES20.GL_RGBA,
                mGLTextureId == NO_IMAGE ? OpenGlUtils.NO_TEXTURE : mGLTextureId);
        if (mImageWidth != width || mImageHeight != height) {
            mImageWidth = width;
            mImageHeight = height;
            adjustImageScaling();
        }
    }

    /**
     * BT.601 (limited range) NV21 to RGBA bytes: w*h luma bytes, then a V,U pair for each 2x2 block.
     */
    static void nv21ToRgba(byte[] nv21, int offset, int width, int height, byte[] out) {
        int frameSize = width * height;
        int o = 0;
        for (int j = 0; j < height; j++) {
            int yRow = offset + j * width;
            int uvRow = offset + frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = (nv21[yRow + i] & 0xff) - 16;
                if (y < 0)
                    y = 0;
                int uv = uvRow + (i & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int y1192 = 1192 * y;
                out[o++] = (byte) clamp((y1192 + 1634 * v) >> 10);
                out[o++] = (byte) clamp((y1192 - 833 * v - 400 * u) >> 10);
                out[o++] = (byte) clamp((y1192 + 2066 * u) >> 10);
                out[o++] = (byte) 0xff;
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    public void setFilter(final GPUImageFilter filter) {
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                final GPUImageFilter oldFilter = mFilter;
                mFilter = filter;
                if (oldFilter != null) {
                    oldFilter.destroy();
                }
                mFilter.init();
                GLES20.glUseProgram(mFilter.getProgram());
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Frees the frame texture. Runs on the GL thread; the filter is the caller's to destroy.
     */
    public void destory() {
        if (mGLTextureId != NO_IMAGE) {
            GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
            mGLTextureId = NO_IMAGE;
        }
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
            mPendingData = null;
        }
    }

    private void adjustImageScaling() {
        float outputWidth = mOutputWidth;
        float outputHeight = mOutputHeight;
        if (mRotation == Rotation.ROTATION_270 || mRotation == Rotation.ROTATION_90) {
            outputWidth = mOutputHeight;
            outputHeight = mOutputWidth;
        }

        float[] textureCords = TextureRotationUtil.getRotation(mRotation, mFlipHorizontal, mFlipVertical);
        if (mImageWidth > 0 && mImageHeight > 0 && outputWidth > 0 && outputHeight > 0) {
            float ratio1 = outputWidth / mImageWidth;
            float ratio2 = outputHeight / mImageHeight;
            float ratioMax = Math.max(ratio1, ratio2);
            int imageWidthNew = Math.round(mImageWidth * ratioMax);
            int imageHeightNew = Math.round(mImageHeight * ratioMax);

            float ratioWidth = imageWidthNew / outputWidth;
            float ratioHeight = imageHeightNew / outputHeight;

            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            float distVertical = (1 - 1 / ratioHeight) / 2;
            textureCords = new float[]{
                    addDistance(textureCords[0], distHorizontal), addDistance(textureCords[1], distVertical),
                    addDistance(textureCords[2], distHorizontal), addDistance(textureCords[3], distVertical),
                    addDistance(textureCords[4], distHorizontal), addDistance(textureCords[5], distVertical),
                    addDistance(textureCords[6], distHorizontal), addDistance(textureCords[7], distVertical),
            };
        }

        mGLCubeBuffer.clear();
        mGLCubeBuffer.put(CUBE).position(0);
        mGLTextureBuffer.clear();
        mGLTextureBuffer.put(textureCords).position(0);
    }

    private float addDistance(float coordinate, float distance) {
        return coordinate == 0.0f ? distance : 1 - distance;
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        mRotation = rotation;
        mFlipHorizontal = flipHorizontal;
        mFlipVertical = flipVertical;
        adjustImageScaling();
    }

    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }
}
