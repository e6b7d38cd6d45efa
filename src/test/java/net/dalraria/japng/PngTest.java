/*
 * Builds small PNG and APNG files byte by byte in memory and checks what
 * Png.readArgb8888BitmapSequence decodes: how many frames, each frame's fcTL fields and its ARGB
 * pixels. signature starts the stream, chunk appends each length, type, payload and CRC, and ints,
 * fcTL, filteredRgba, deflate and concat make the payloads. The expected pixels are the same
 * arrays given to the encoder, so filtering, compression and decoding must reproduce them exactly.
 */
package net.dalraria.japng;

import net.dalraria.japng.argb8888.Argb8888BitmapSequence;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The APNG reader behind PngHelper (like animation, coach marks): frames, their fcTL controls and
 * pixels, from files written here.
 */
public class PngTest {

    /**
     * Two frames: the default image (an fcTL before IDAT, rows filtered Up, Average, Paeth) and an
     * fdAT frame at an offset (rows None, Sub).
     */
    @Test
    public void readsAnimationFramesWithTheirControlsAndPixels() throws IOException {
        // Includes partial and zero alpha, so a misplaced alpha byte would show.
        int[] first = {
                0xff102030, 0xff405060, 0x80708090, 0x00000000,
                0xffa0b0c0, 0xffd0e0f0, 0xff0a0b0c, 0xff0d0e0f,
                0x7f112233, 0xff445566, 0xff778899, 0xffaabbcc,
        };
        int[] second = {
                0xffff0000, 0xff00ff00,
                0x800000ff, 0xffffffff,
        };
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = signature(png);
        // 4x3, bit depth 8, colour type 6 (RGBA in the PNG standard), then zero compression,
        // filter and interlace bytes passed as tail.
        chunk(out, "IHDR", ints(4, 3), 8, 6, 0, 0, 0);
        chunk(out, "acTL", ints(2, 0));
        // Sequence 0, full 4x3 at (0, 0), delay 1/10 s = 100 ms; coming before IDAT, it makes the
        // default image frame 0.
        chunk(out, "fcTL", fcTL(0, 4, 3, 0, 0, 1, 10, 0, 0));
        // firstType 2, so the three rows use Up, Average and Paeth.
        chunk(out, "IDAT", deflate(filteredRgba(first, 4, 3, 2)));
        chunk(out, "fcTL", fcTL(1, 2, 2, 1, 1, 5, 0, 1, 1));
        // An fdAT payload starts with its own sequence number, 2, after the fcTL's 1, then the
        // compressed rows.
        chunk(out, "fdAT", concat(ints(2), deflate(filteredRgba(second, 2, 2, 0))));
        chunk(out, "IEND", new byte[0]);

        List<Argb8888BitmapSequence.Frame> frames =
                Png.readArgb8888BitmapSequence(new ByteArrayInputStream(png.toByteArray())).getAnimationFrames();

        assertEquals(2, frames.size());
        PngFrameControl c0 = frames.get(0).control;
        assertEquals(100, c0.getDelayMilliseconds());
        assertEquals(0, c0.xOffset + c0.yOffset);
        assertEquals(4, frames.get(0).bitmap.width);
        assertEquals(3, frames.get(0).bitmap.height);
        assertArrayEquals(first, frames.get(0).bitmap.array);

        PngFrameControl c1 = frames.get(1).control;
        // a denominator of 0 counts as 100: 5/100 s
        assertEquals(50, c1.getDelayMilliseconds());
        assertEquals(1, c1.xOffset);
        assertEquals(1, c1.yOffset);
        assertEquals(2, c1.width);
        assertEquals(2, c1.height);
        assertEquals(1, c1.disposeOp);
        assertEquals(1, c1.blendOp);
        assertArrayEquals(second, frames.get(1).bitmap.array);
    }

    /**
     * A plain PNG (2-bit palette with tRNS) is one frame over the whole image.
     */
    @Test
    public void readsPlainPaletteImageAsOneFrame() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = signature(png);
        // 3x2, bit depth 2, colour type 3 (palette).
        chunk(out, "IHDR", ints(3, 2), 2, 3, 0, 0, 0);
        chunk(out, "PLTE", new byte[]{(byte) 0xff, 0, 0, 0, (byte) 0xff, 0, 0, 0, (byte) 0xff});
        // Alpha for palette entries 0 and 1 only; entry 2 has none and decodes opaque, as
        // 0xff0000ff shows.
        chunk(out, "tRNS", new byte[]{(byte) 0xff, 0x40});
        // indices 0 1 2 / 2 1 0, two bits each, rows padded to a byte
        chunk(out, "IDAT", deflate(new byte[]{0, 0b00011000, 0, (byte) 0b10010000}));
        chunk(out, "IEND", new byte[0]);

        List<Argb8888BitmapSequence.Frame> frames =
                Png.readArgb8888BitmapSequence(new ByteArrayInputStream(png.toByteArray())).getAnimationFrames();

        assertEquals(1, frames.size());
        assertEquals(3, frames.get(0).control.width);
        assertEquals(2, frames.get(0).control.height);
        assertArrayEquals(new int[]{0xffff0000, 0x4000ff00, 0xff0000ff, 0xff0000ff, 0x4000ff00, 0xffff0000},
                frames.get(0).bitmap.array);
    }

    private static DataOutputStream signature(ByteArrayOutputStream png) throws IOException {
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        return new DataOutputStream(png);
    }

    /**
     * tail holds single-byte fields, appended after data; the length excludes the 4-byte type,
     * while the CRC covers type and data.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data, int... tail) throws IOException {
        byte[] body = concat(type.getBytes("US-ASCII"), data);
        byte[] extra = new byte[tail.length];
        for (int i = 0; i < tail.length; i++)
            extra[i] = (byte) tail[i];
        body = concat(body, extra);
        out.writeInt(body.length - 4);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        // getValue holds the unsigned CRC in a long; the cast keeps its low 32 bits for writeInt.
        out.writeInt((int) crc.getValue());
    }

    private static byte[] fcTL(int seq, int w, int h, int x, int y, int delayNum, int delayDen, int dispose, int blend) {
        // Five big-endian ints (sequence, width, height, x, y) take bytes 0 to 19; 16-bit delay
        // numerator and denominator, then dispose and blend bytes, fill the 26.
        byte[] b = concat(ints(seq, w, h, x, y), new byte[6]);
        b[20] = (byte) (delayNum >> 8);
        b[21] = (byte) delayNum;
        b[22] = (byte) (delayDen >> 8);
        b[23] = (byte) delayDen;
        b[24] = (byte) dispose;
        b[25] = (byte) blend;
        return b;
    }

    /**
     * RGBA rows, row y filtered with type firstType + y (0 None, 1 Sub, 2 Up, 3 Average, 4 Paeth).
     */
    private static byte[] filteredRgba(int[] argb, int w, int h, int firstType) {
        int stride = w * 4;
        byte[] raw = new byte[stride * h];
        for (int i = 0; i < argb.length; i++) {
            // ARGB to RGBA: alpha moves from the top byte to the fourth; >>> keeps it in 0 to 255.
            raw[i * 4] = (byte) (argb[i] >> 16);
            raw[i * 4 + 1] = (byte) (argb[i] >> 8);
            raw[i * 4 + 2] = (byte) argb[i];
            raw[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        // Every row gets one leading filter-type byte, so a row takes stride + 1 bytes.
        byte[] out = new byte[(stride + 1) * h];
        for (int y = 0; y < h; y++) {
            int type = firstType + y;
            out[y * (stride + 1)] = (byte) type;
            for (int i = 0; i < stride; i++) {
                // a is the same channel one pixel left, b the byte above, c above-left; each is 0
                // past the image edge.
                int a = i >= 4 ? raw[y * stride + i - 4] & 0xff : 0;
                int b = y > 0 ? raw[(y - 1) * stride + i] & 0xff : 0;
                int c = i >= 4 && y > 0 ? raw[(y - 1) * stride + i - 4] & 0xff : 0;
                int p = a + b - c;
                int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                // Average takes the floor of (a + b) / 2; Paeth picks whichever of a, b, c is
                // closest to p, preferring a then b, e.g. a 10, b 20, c 5: p 25, distances 15, 5,
                // 20, so b.
                int predictor = new int[]{0, a, b, (a + b) / 2,
                        pa <= pb && pa <= pc ? a : pb <= pc ? b : c}[type];
                // The byte cast wraps the difference modulo 256, as the decoder's addition
                // expects.
                out[y * (stride + 1) + 1 + i] = (byte) (raw[y * stride + i] - predictor);
            }
        }
        return out;
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] buffer = new byte[data.length + 64];
        // n is the number of compressed bytes produced; the copy trims the buffer to it.
        int n = deflater.deflate(buffer);
        deflater.end();
        byte[] out = new byte[n];
        System.arraycopy(buffer, 0, out, 0, n);
        return out;
    }

    private static byte[] ints(int... values) {
        // Each value written big-endian, as PNG stores integers.
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            b[i * 4] = (byte) (values[i] >> 24);
            b[i * 4 + 1] = (byte) (values[i] >> 16);
            b[i * 4 + 2] = (byte) (values[i] >> 8);
            b[i * 4 + 3] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
