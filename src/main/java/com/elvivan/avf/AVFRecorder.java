/*
 * Shows the camera preview on a TextureView and, outside photo mode, hands each preview frame
 * through a queue to a background writer thread. While not recording, the writer keeps the last
 * fraction of a second of frames in a ring of fixed slots in the preview file. While recording, it
 * appends frames to the record file after a gap reserved for the header. Once the surface texture
 * is available, updateCamera opens the camera and starts this pipeline. stopRecording drains the
 * writer and builds the video file from the ring and/or the recorded frames, releaseCamera tears
 * everything down, and takePicture renders a single frame to a bitmap.
 */
package com.elvivan.avf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.elvivan.avf.gl.GPUImageRenderer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class AVFRecorder extends RelativeLayout implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {

    /**
     * Used to pick the camera fps range, scaled by 1000 because the ranges are in thousandths of a
     * frame per second, and also written into the video header as the frame rate.
     */
    public static final int TARGET_FRAME_RATE = 24;
    /**
     * Preview size requested from the camera; the stored frame size and the photo export both
     * derive from these dimensions.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    /**
     * Exactly two modes, cycled by switchFlash; fFlashMode indexes this array.
     */
    public static final String[] FLASH_MODES = new String[]{Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
    /**
     * Length of the preview ring in milliseconds; with a 30 fps upper bound it gives 6 slots.
     */
    private static final float PREVIEW_TIME_MS = 200;

    private int fFlashMode;
    private boolean fPhotoMode;
    private boolean fFrontCamera;
    /**
     * The writer thread reads this for each dequeued frame, so a frame is routed by the state at
     * write time, not at capture time.
     */
    private volatile boolean fRecording;
    private long fRecordingStartTime;
    private int fOrientation;
    private int fRecordingDuration;
    /**
     * Cleared to let the writer exit; the loop only exits once the queue is also empty, so frames
     * already queued are still written.
     */
    private volatile boolean fRunWriteThread;
    /**
     * Number of frames appended to the record file; incremented on the writer thread and read
     * after that thread is joined.
     */
    private int fRecordFrameCount;

    private AVFRecordingDatasource fAVFDatasource;

    /**
     * Unbounded hand-off from the camera callback to the writer thread.
     */
    private LinkedBlockingQueue<QueueData> fWriteQueue;

    private RandomAccessFile fRecordRAF;
    private RandomAccessFile fPreviewRAF;

    private Camera fCamera;
    private int fCameraId;
    private Camera.CameraInfo fCameraInfo;
    /**
     * Bytes per stored frame record: pixel data plus an 8-byte timestamp.
     */
    private int fFrameSize;
    /**
     * Ring slot the next preview frame overwrites; once the ring is full this is also the oldest
     * frame.
     */
    private int fNextPreviewFrameIndex;
    private int fMaxPreviewFrame;
    /**
     * Number of valid ring slots, from 0 up to fMaxPreviewFrame; a count, not a byte size.
     */
    private int fPreviewFrameSize;
    /**
     * Last failure from camera setup, the writer thread or stopRecording; cleared whenever a
     * writer thread starts.
     */
    private Exception fException;
    private SurfaceTexture fSurfaceTexture;
    private AVFCameraOverlayView fOverlay;
    private TextureView fTextureView;
    private Thread fWriteThread;

    /**
     * Builds the view tree with the overlay on top of the inflated preview; the camera is not
     * opened here but once the texture view reports its surface.
     */
    public AVFRecorder(final Context context, AttributeSet attrs) {
        super(context, attrs);
        fFlashMode = 0;
        fPhotoMode = false;
        fRecordFrameCount = 0;
        fWriteQueue = new LinkedBlockingQueue<QueueData>();
        fRecordingDuration = 0;
        fOverlay = new AVFCameraOverlayView(context, attrs);
        fOverlay.setEnabled(false);
        addView(inflate(context, R.layout.preview, null));
        addView(fOverlay);
        fTextureView = (TextureView) findViewById(R.id.textureView);
        fTextureView.setSurfaceTextureListener(this);
    }

    /**
     * Set the flag of the camera mode to operate in taking photo mode.<br>
     *
     * @param photoMode
     */
    public void setPhotoMode(boolean photoMode) {
        this.fPhotoMode = photoMode;
    }

    public void setDatasource(AVFRecordingDatasource datasource) {
        this.fAVFDatasource = datasource;
    }

    /**
     * Only sets the id, which takes effect at the next updateCamera; fCameraId is left unchanged
     * when no front-facing camera exists.
     */
    public void selectFrontCameraId() {
        for (int i = 0, innum = Camera.getNumberOfCameras(); i < innum; i++) {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                fCameraId = i;
                break;
            }
        }
    }

    /**
     * Update last selected camera to current preview.<br>
     * 設置上次選擇的鏡頭到目前預覽模式
     */
    public void updateCamera() {
        // Does nothing while a camera is open or before a surface texture exists, so reopening
        // needs releaseCamera first.
        if (fCamera == null && fSurfaceTexture != null) {
            try {
                // The modulo keeps a stale id in range, e.g. id 2 with 2 cameras opens camera 0.
                int cameraId = fCameraId % Camera.getNumberOfCameras();
                fCamera = Camera.open(cameraId);
                fCameraInfo = new Camera.CameraInfo();
                fOverlay.setCamera(fCamera, fCameraInfo);
                Camera.getCameraInfo(cameraId, fCameraInfo);
                preview(fCamera, fCameraInfo, fAVFDatasource);
                // Applied after preview so the chosen off or torch mode replaces the auto flash
                // set there, when the camera supports it.
                setFlashMode(FLASH_MODES[fFlashMode]);
                fOverlay.setEnabled(true);
            } catch (Exception e) {
                fException = e;
                e.printStackTrace();
            }
        }
    }

    public void setFlashMode(String mode) {
        if (fCamera != null) {
            Camera.Parameters p = fCamera.getParameters();
            List<String> supportedFlashModes = p.getSupportedFlashModes();
            // A mode the camera does not list, e.g. torch on a camera without flash, is silently
            // ignored.
            if (supportedFlashModes != null && supportedFlashModes.contains(mode)) {
                p.setFlashMode(mode);
                fCamera.setParameters(p);
            }
        }
    }

    /**
     * Configures and starts the preview, then, outside photo mode, opens the frame files and
     * starts the writer before registering this as the frame callback.
     */
    private void preview(Camera camera, Camera.CameraInfo info, AVFRecordingDatasource dataSource) throws Exception {
        Camera.Parameters p = camera.getParameters();

        List<String> supportedFlashModes = p.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        }
        if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            Log.d("AVF", String.format("size: %dx%d", size.width, size.height));
        }
        // Picks the range whose nearer end is closest to 24000; e.g. for [15000,15000],
        // [24000,30000] and [30000,30000] the distances are 9000, 0 and 6000, so [24000,30000]
        // wins, and a tie keeps the earlier range.
        int target = TARGET_FRAME_RATE * 1000;
        int tmpRange = Integer.MAX_VALUE;
        int resultRange = Integer.MAX_VALUE;
        int[] selectedRange = null;
        for (int range[] : p.getSupportedPreviewFpsRange()) {
            Log.d("AVF", String.format("fps: %d~%d", range[0], range[1]));
            if (selectedRange == null) {
                selectedRange = range;
                resultRange = Math.min(Math.abs(range[0] - target), Math.abs(range[1] - target));
                continue;
            }
            tmpRange = Math.min(Math.abs(range[0] - target), Math.abs(range[1] - target));
            if (tmpRange < resultRange) {
                resultRange = tmpRange;
                selectedRange = range;
            }
        }
        // The integer division runs first: 30000 gives 30 * 0.2 = 6 slots, while 29970 gives 29 *
        // 0.2 = 5.8, truncated to 5. If the camera reported no ranges, selectedRange is null here
        // and the exception reaches updateCamera.
        fMaxPreviewFrame = (int) (selectedRange[1] / 1000 * (PREVIEW_TIME_MS / 1000.f));
        Log.d("AVF", String.format("selected fps: %d~%d", selectedRange[0], selectedRange[1]));
        p.setPreviewSize(WIDTH, HEIGHT);
        p.setPreviewFpsRange(selectedRange[0], selectedRange[1]);

        int degrees = 0;
        int displayOrientation;
        // Front images are mirrored, so the display rotation is inverted, e.g. a sensor
        // orientation of 270 gives (360 - 270) % 360 = 90; fOrientation keeps the raw sensor value
        // for the flip queries and the header.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360; // compensate
            // the
            // mirror
            fOrientation = (info.orientation);
            fFrontCamera = true;
        } else { // back-facing
            // With degrees fixed at 0, a back camera simply uses its sensor orientation, e.g. 90
            // stays 90.
            displayOrientation = (info.orientation - degrees + 360) % 360;
            fOrientation = (info.orientation);
            fFrontCamera = false;
        }
        camera.setDisplayOrientation(displayOrientation);

        camera.setParameters(p);
        camera.setPreviewTexture(fSurfaceTexture);
        camera.startPreview();
        // Each preview start reopens the record file at the header offset, so the count restarts
        // with it.
        fRecordFrameCount = 0;
        if (!fPhotoMode) {
            startWriteThread(dataSource);
            fCamera.setPreviewCallback(this);
        }
    }

    /**
     * Opens both frame files and starts the sole consumer of fWriteQueue; the record file is
     * positioned just past VIDEO_HEADER_SIZE so that the header can be written into that gap
     * later.
     */
    private void startWriteThread(AVFRecordingDatasource dataSource) throws IOException {
        // 1280 * 720 * 3 / 2 = 1382400 pixel bytes (1.5 bytes per pixel) plus an 8-byte timestamp
        // gives 1382408; the reader computes the same size from the header.
        fFrameSize = (WIDTH * HEIGHT * 3 / 2) + 8;
        fNextPreviewFrameIndex = 0;
        fPreviewFrameSize = 0;
        fPreviewRAF = new RandomAccessFile(dataSource.getPreviewFile(), "rw");
        fRecordRAF = new RandomAccessFile(dataSource.getRecordFile(), "rw");
        fRecordRAF.seek(AVFRecordingDataHandler.VIDEO_HEADER_SIZE);
        fRunWriteThread = true;
        fException = null;
        fWriteThread = new Thread() {

            @Override
            public void run() {
                try {
                    for (; ; ) {
                        // The timeout lets the loop notice fRunWriteThread being cleared even when
                        // no frames arrive.
                        QueueData originData = fWriteQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (originData == null) {// no queued frame: stop once the thread is no longer running
                            if (fRunWriteThread == false) {
                                break;
                            } else {
                                continue;
                            }
                        }
                        if (fRecording) {
                            // Appended in order, so frame i ends up at VIDEO_HEADER_SIZE + i *
                            // fFrameSize.
                            fRecordRAF.write(originData.fData);
                            fRecordRAF.writeLong(originData.fTimestamp);
                            fRecordFrameCount++;
                        } else {
                            // Slot i starts at i * fFrameSize; e.g. with 6 slots the seventh frame
                            // wraps to slot 0 and overwrites the oldest.
                            fPreviewRAF.seek(fFrameSize * fNextPreviewFrameIndex);
                            fPreviewRAF.write(originData.fData);
                            fPreviewRAF.writeLong(originData.fTimestamp);
                            fNextPreviewFrameIndex += 1;
                            if (fNextPreviewFrameIndex >= fMaxPreviewFrame) {
                                fNextPreviewFrameIndex = 0;
                            }
                            // Grows by one per frame and then stays at the ring capacity, which
                            // tells stopRecording whether the ring has wrapped.
                            fPreviewFrameSize = Math.min(fMaxPreviewFrame, fPreviewFrameSize + 1);
                        }

                    }
                } catch (Exception e) {
                    // An I/O error ends the loop and is kept for getException.
                    e.printStackTrace();
                    fException = e;
                }
            }
        };
        fWriteThread.start();
    }

    public Exception getException() {
        return fException;
    }

    /**
     * Stops the frame callback first so nothing new is queued, then lets the writer drain and exit
     * before the files it writes are closed; the thread reference is taken before stopWriteThread
     * clears the field.
     */
    public void releaseCamera() {
        Thread writeThread = fWriteThread;
        if (fCamera != null) {
            fCamera.setPreviewCallback(null);
        }
        stopWriteThread();
        if (writeThread != null) {
            try {
                writeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        closePreviewFile();
        closeRecordFile();
        fOverlay.setEnabled(false);
        if (fCamera != null) {
            fCamera.stopPreview();
            fCamera.setPreviewCallback(null);
            fCamera.release(); // release the camera for other applications
            fCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are stamped with wall-clock milliseconds on arrival. The first frame after
        // startRecording fixes the start time, and later frames extend the duration, e.g. a later
        // frame 500 ms after that first one gives 500.
        if (data == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (fRecording) {
            if (fRecordingStartTime == -1) {
                fRecordingStartTime = now;
            }
            fRecordingDuration = Math.max(fRecordingDuration, (int) (now - fRecordingStartTime));
        }
        // offer on this unbounded queue does not block the camera callback.
        fWriteQueue.offer(new QueueData(now, data));
    }

    /**
     * Derived from the sensor orientation: a front camera at 90 flips, a front camera at 270 does
     * not, a back camera at 270 flips, and every other case, e.g. back at 90 or orientation 0,
     * returns false.
     */
    public boolean isFlipVertical() {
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

    /**
     * Counterpart of isFlipVertical: front at 270 and back at 270 flip, front at 90 does not, so a
     * back camera at 270 is flipped on both axes.
     */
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

    /**
     * Take the current camera preview.<br>
     * 取得預覽的圖片
     *
     * @param listener
     */
    public void takePicture(final AsyncListener<Bitmap> listener) {
        if (fCamera == null) {
            listener.onResult(null);
        } else {
            fCamera.setPreviewCallback(new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    fCamera.setPreviewCallback(null);
                    int width = WIDTH;
                    int height = HEIGHT;
                    // Width and height are swapped, 720 wide and 1280 tall, because the frame is
                    // rotated by 90 degrees.
                    int exportWidth = HEIGHT;
                    int exportHeight = WIDTH;

                    GPUImageRenderer renderer = new GPUImageRenderer(new GPUImageFilter());
                    renderer.setRotation(Rotation.ROTATION_90,
                            isFlipHorizontal(), isFlipVertical());
                    PixelBuffer pixelBuffer = new PixelBuffer(exportWidth, exportHeight);
                    pixelBuffer.setRenderer(renderer);
                    renderer.onPreviewFrame(ByteBuffer.wrap(data), width, height, false);
                    renderer.onDrawFrame(null);

                    int[] flippedPixels = new int[exportWidth * exportHeight];
                    IntBuffer ib = IntBuffer.allocate(exportWidth * exportHeight);
                    GLES20.glReadPixels(0, 0, exportWidth, exportHeight, GLES20.GL_RGBA,
                            GLES20.GL_UNSIGNED_BYTE, ib);
                    int[] readPixels = ib.array();
                    // glReadPixels returns rows bottom-up, so row i is copied to row exportHeight
                    // - i - 1, e.g. the first row read lands at row 1279.
                    for (int i = 0; i < exportHeight; i++) {
                        for (int j = 0; j < exportWidth; j++) {
                            flippedPixels[(exportHeight - i - 1) * exportWidth + j] = readPixels[i * exportWidth + j];
                        }
                    }
                    renderer.destory();
                    pixelBuffer.destroy();
                    Bitmap result = Bitmap.createBitmap(exportWidth, exportHeight,
                            Bitmap.Config.ARGB_8888);
                    result.copyPixelsFromBuffer(IntBuffer.wrap(flippedPixels));
                    listener.onResult(result);
                }
            });
        }
    }

    /**
     * Start the camera recording out.<br>
     * 開始錄影
     */
    public void startRecording() throws Exception {
        fRecordFrameCount = 0;
        fRecordingStartTime = -1;
        fRecordingDuration = 0;
        fRecording = true;
    }

    /**
     * Stop recording and save your video to designated file.<br>
     * 停止錄影並存到指定檔案
     *
     * @param addPreview
     * @param minimumDuration
     * @param listener
     */
    public void stopRecording(final boolean addPreview, final long minimumDuration, final AsyncListener<Void> listener) {
        if (fCamera != null) {
            fCamera.setPreviewCallback(null);
        }
        // Taken before any waiting, so the minimum duration covers the whole stop.
        final long startTime = System.currentTimeMillis();
        final Thread writeThread = fWriteThread;
        stopWriteThread();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Waits until queued frames are written before the files are read.
                    if (writeThread != null) {
                        writeThread.join();
                    }
                    if (addPreview) {
                        long firstFrameTime = -1;
                        long lastFrameTime = 0;
                        int frameCount = 0;
                        AVFWriter writer = fAVFDatasource.openWriter();
                        try {
                        // Holds only the pixel part; the timestamp is read separately with
                        // readLong.
                        byte[] frameData = new byte[fFrameSize - 8];

                        // read preview data first
                        if (fPreviewFrameSize > 0) {
                            int startIndex = 0;
                            // A full ring may have wrapped, so reading starts at the slot due to
                            // be overwritten next; e.g. 6 slots after 8 frames give next index 2
                            // and the order 2, 3, 4, 5, 0, 1.
                            if (fPreviewFrameSize == fMaxPreviewFrame) {
                                startIndex = fNextPreviewFrameIndex;
                            }
                            for (int i = 0; i < fPreviewFrameSize; i++) {
                                if (startIndex >= fMaxPreviewFrame) {
                                    startIndex = 0;
                                }
                                fPreviewRAF.seek(fFrameSize * startIndex);
                                fPreviewRAF.read(frameData);
                                long timestamp = fPreviewRAF.readLong();
                                if (firstFrameTime == -1) {
                                    firstFrameTime = timestamp;
                                }
                                writer.writeFrame(timestamp, frameData);
                                frameCount++;
                                startIndex += 1;
                                lastFrameTime = timestamp;
                            }
                        }

                        // read recording data
                        for (int i = 0; i < fRecordFrameCount; i++) {
                            // The long cast keeps the offset from overflowing int, since at
                            // 1382408 bytes per frame, frame 1554 already lies beyond 2^31.
                            fRecordRAF.seek((long) fFrameSize * i + AVFRecordingDataHandler.VIDEO_HEADER_SIZE);
                            fRecordRAF.read(frameData);
                            long timestamp = fRecordRAF.readLong();
                            if (firstFrameTime == -1) {
                                firstFrameTime = timestamp;
                            }
                            writer.writeFrame(timestamp, frameData);
                            frameCount++;
                            lastFrameTime = timestamp;
                        }

                        // The duration spans the stored timestamps, so it includes the preview
                        // lead-in.
                        writer.writeVideoHeader(WIDTH, HEIGHT, frameCount, TARGET_FRAME_RATE, firstFrameTime,
                                (int) (lastFrameTime - firstFrameTime), fOrientation, fFrontCamera);
                        } finally {
                            writer.close();
                        }
                    } else {
                        RandomAccessFile videoRAF = new RandomAccessFile(fAVFDatasource.getRecordFile(), "rw");
                        try {
                            // Here the start time and duration come from onPreviewFrame rather
                            // than from stored timestamps, and the count covers recorded frames
                            // only.
                            AVFRecordingDataHandler.writeVideoHeader(videoRAF, WIDTH, HEIGHT, fRecordFrameCount, TARGET_FRAME_RATE,
                                    fRecordingStartTime, fRecordingDuration, fOrientation, fFrontCamera);
                        } finally {
                            videoRAF.close();
                        }

                        // The old video file is deleted first so the rename does not collide with
                        // it.
                        fAVFDatasource.getVideoFile().delete();
                        fAVFDatasource.getRecordFile().renameTo(fAVFDatasource.getVideoFile());
                    }

                    fRecording = false;
                } catch (Exception e) {
                    fException = e;
                    e.printStackTrace();
                    fRecording = false;
                }

                // E.g. a minimum of 1000 with 300 ms spent since the stop sleeps 700 ms; a zero or
                // negative minimum never sleeps.
                long tSleep = minimumDuration - (System.currentTimeMillis() - startTime);
                if (minimumDuration > 0 && tSleep > 0) {
                    try {
                        Thread.sleep(tSleep);
                    } catch (Exception e) {
                        // ignore error.
                    }
                }

                return null;
            }

            // Runs on the main thread; the files are closed only here, after the background reads
            // are done.
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                closePreviewFile();
                closeRecordFile();
                if (listener != null) {
                    listener.onResult(result);
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The field is set to null, so repeated calls do nothing.
     */
    private void closeRecordFile() {
        if (fRecordRAF != null) {
            try {
                fRecordRAF.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fRecordRAF = null;
        }

    }

    /**
     * Same pattern as closeRecordFile: closes once, then ignores later calls.
     */
    private void closePreviewFile() {
        if (fPreviewRAF != null) {
            try {
                fPreviewRAF.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fPreviewRAF = null;
        }
    }

    /**
     * Only signals and does not wait; callers that need to join must read fWriteThread before
     * calling this.
     */
    private void stopWriteThread() {
        fRunWriteThread = false;
        if (fWriteThread != null) {
            fWriteThread = null;
        }
    }

    public boolean isRecording() {
        return fRecording;
    }

    public interface ErrorHandler {

        public void onError(Exception e, boolean recording);
    }

    /**
     * Pairs a frame's byte array with its arrival time in milliseconds; no copy of the array is
     * made here.
     */
    private class QueueData {

        private final long fTimestamp;
        private byte[] fData;

        public QueueData(long timestamp, byte[] data) {
            fTimestamp = timestamp;
            fData = data;
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any previous camera is released before the new surface is stored, and opening the camera
        // is posted to AVF.HANDLER instead of being run inline.
        releaseCamera();
        fSurfaceTexture = surface;
        AVF.HANDLER.post(new Runnable() {

            @Override
            public void run() {
                updateCamera();
            }
        });

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releasing here stops the preview before the surface it draws into goes away.
        releaseCamera();
        // Under the TextureView contract, returning true lets the view release the
        // SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public long getRecordingDuration() {
        // -1 means not recording; otherwise this is the latest value from onPreviewFrame, which is
        // 0 until a second recorded frame arrives.
        return fRecording ? fRecordingDuration : -1;
    }

    /**
     * With two modes this alternates 0 and 1, that is off and torch.
     */
    public int switchFlash() {
        fFlashMode++;
        fFlashMode %= FLASH_MODES.length;

        setFlashMode(FLASH_MODES[fFlashMode]);
        return fFlashMode;
    }

    /**
     * Cycles through all camera ids and reopens; the new camera opens only if a surface texture
     * already exists.
     */
    public void switchCamera() {
        fCameraId++;
        fCameraId %= Camera.getNumberOfCameras();
        releaseCamera();
        updateCamera();
    }

    /**
     * Holds -1 between startRecording and the first recorded frame.
     */
    public long getRecordingStartTime() {
        return fRecordingStartTime;
    }

}
