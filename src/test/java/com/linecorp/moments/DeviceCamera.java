package com.linecorp.moments;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's cameras, on Robolectric's ShadowCamera: a back camera (id 0) and a front one (id 1),
 * mounted at 90 and 270 degrees as on a phone, and while a camera shows its preview it hands the app's preview
 * callback a frame (NV21 of the preview size, plain grey) every 40 ms of real time, as a camera runs at 25 fps.
 * The log tells which camera starts its preview.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static final List<DeviceCamera> PREVIEWING = new ArrayList<>();
    private static long lastFrame;

    @Implementation
    protected void startPreview() {
        super.startPreview();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getLastOpenedCameraId(), info);
        System.out.println("[device] the " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + " camera shows its preview");
        synchronized (PREVIEWING) {
            PREVIEWING.add(this);
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        synchronized (PREVIEWING) {
            PREVIEWING.remove(this);
        }
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Resetter
    public static void reset() {
        synchronized (PREVIEWING) {
            PREVIEWING.clear();
        }
    }

    /** The device's cameras, unless it has some. */
    public static void mount() {
        if (Camera.getNumberOfCameras() == 0) {
            mount(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            mount(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
    }

    /** The device's cameras; then the next frame of each camera showing its preview, when it is due. */
    public static void frames() throws InterruptedException {
        mount();
        List<DeviceCamera> cameras;
        synchronized (PREVIEWING) {
            cameras = new ArrayList<>(PREVIEWING);
        }
        if (cameras.isEmpty()) {
            return;
        }
        long wait = lastFrame + 40 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastFrame = System.currentTimeMillis();
        for (DeviceCamera camera : cameras) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            camera.invokePreviewCallback(frame);
        }
    }

    private static void mount(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        addCameraInfo(id, info);
    }
}
