package com.linecorp.moments;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the device's hardware video encoder and its EGL input surface (Robolectric has no GL, no codec input
 * surface and no eglPresentationTimeANDROID). The encoder (MediaCodec) hands out an input surface; a swap of an EGL
 * window surface made on it gives the codec one input frame, timed by the last eglPresentationTimeANDROID; and
 * signalEndOfInputStream ends its stream. GL draws nothing here, so every frame is plain: the "video/avc" encoder
 * gives each one as a real H.264 picture of a plain grey frame of the configured size (an IDR, all key frames), with
 * its SPS and PPS as csd-0 and csd-1 of the output format, as a device's encoder does.
 */
public final class DeviceEncoder {

    private static final Map<Surface, MediaCodec> INPUT_SURFACES = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();
    private static final Map<EGLSurface, Long> TIMES_NS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong(1000);

    private DeviceEncoder() {
    }

    /** MediaCodec: the input surface and the end of stream of a surface-fed encoder. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;
        private long lastTimeUs;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (encoder && "video/avc".equals(name)) {
                addEncoder(name, new CodecConfig(1 << 18, 1 << 18, new PlainAvc()));
            }
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            INPUT_SURFACES.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /** One frame (its content) drawn on the input surface, at timeUs. */
        void frame(long timeUs) {
            lastTimeUs = timeUs;
            queue(new byte[] {1}, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }

        private void queue(byte[] data, long timeUs, int flags) {
            int index = codec.dequeueInputBuffer(-1);
            codec.getInputBuffer(index).put(data);
            codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
        }
    }

    /** EGL14: window surfaces remember their Surface; a swap on an encoder's input surface gives it a frame. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                    ReflectionHelpers.ClassParameter.from(long.class, HANDLES.incrementAndGet()));
            if (window instanceof Surface) {
                WINDOWS.put(surface, (Surface) window);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = surface == null ? null : WINDOWS.get(surface);
            MediaCodec codec = window == null ? null : INPUT_SURFACES.get(window);
            if (codec != null) {
                Long timeNs = TIMES_NS.get(surface);
                ((Codec) org.robolectric.shadow.api.Shadow.extract(codec)).frame(timeNs == null ? 0 : timeNs / 1000);
            }
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            Surface window = WINDOWS.remove(surface);
            if (window != null) {
                INPUT_SURFACES.remove(window);
            }
            TIMES_NS.remove(surface);
            return true;
        }
    }

    /** EGLExt: the presentation time of the next frame swapped on a surface. */
    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            TIMES_NS.put(surface, timeNs);
            return true;
        }
    }

    /** The encoder proper: each frame in gives the H.264 IDR picture of a plain grey frame (start-code form). */
    static final class PlainAvc implements ShadowMediaCodec.CodecConfig.Codec {
        private byte[] picture0;
        private byte[] picture1;
        private int count;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(nal(0x67, sps(width, height))));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(nal(0x68, pps())));
            picture0 = nal(0x65, picture(width, height, 0));
            picture1 = nal(0x65, picture(width, height, 1));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                out.put(count++ % 2 == 0 ? picture0 : picture1);
            }
        }

        /** Baseline profile, level 4, one reference frame, pictures cropped to the size. */
        private static byte[] sps(int width, int height) {
            int mbWidth = (width + 15) / 16;
            int mbHeight = (height + 15) / 16;
            Bits bits = new Bits();
            bits.u(8, 66).u(8, 0xC0).u(8, 40).ue(0);
            bits.ue(0).ue(2).ue(1).u(1, 0);
            bits.ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1);
            boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
            bits.u(1, crop ? 1 : 0);
            if (crop) {
                bits.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
            }
            return bits.u(1, 0).trailing();
        }

        private static byte[] pps() {
            Bits bits = new Bits();
            bits.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
            bits.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
            return bits.trailing();
        }

        /**
         * An I slice of the whole picture, deblocking off; every macroblock Intra 16x16 with DC prediction and no
         * residual, so every sample is predicted as 128: plain grey.
         */
        private static byte[] picture(int width, int height, int idrPicId) {
            Bits bits = new Bits();
            bits.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId).u(1, 0).u(1, 0).se(0).ue(1);
            int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
            for (int i = 0; i < macroblocks; i++) {
                bits.ue(3).ue(0).se(0).u(1, 1);
            }
            return bits.trailing();
        }

        /** A NAL unit with its start code and header byte, emulation prevention applied to the payload. */
        private static byte[] nal(int header, byte[] rbsp) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    /** An H.264 bit writer: fixed-width and Exp-Golomb codes, then the RBSP trailing bits. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int width, int value) {
            for (int i = width - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1;
            int width = 32 - Integer.numberOfLeadingZeros(code);
            return u(width - 1, 0).u(width, code);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }
}
