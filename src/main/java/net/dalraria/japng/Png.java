/*
 * Decodes a PNG or APNG byte stream into a list of frames of ARGB pixels.
 * readArgb8888BitmapSequence reads chunks up to IEND. It keeps the header, palette and
 * transparency in a Header, collects IDAT bytes in one buffer and fdAT bytes in one buffer per
 * fcTL, then hands each buffer to decode. decode inflates the buffer and undoes each row's filter
 * against the row above. convertRow then turns each row's samples into ARGB ints through sample
 * and to8. Frames are returned at their own size, without compositing.
 */
package net.dalraria.japng;

import net.dalraria.japng.argb8888.Argb8888Bitmap;
import net.dalraria.japng.argb8888.Argb8888BitmapSequence;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads PNG and APNG files: the chunks (IHDR, PLTE, tRNS, acTL, fcTL, IDAT, fdAT, IEND), inflating and
 * unfiltering each frame's image data and converting every colour type and bit depth to ARGB 8888.
 * Interlaced images are not read.
 */
public class Png {
    /**
     * The first eight bytes must match these exactly, or the stream is refused before any chunk is
     * read.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * Chunk types are held as the big-endian int that readInt returns for the four type bytes, so
     * the switch can compare them directly.
     */
    private static final int IHDR = 0x49484452;
    private static final int PLTE = 0x504c5445;
    private static final int TRNS = 0x74524e53;
    private static final int ACTL = 0x6163544c;
    private static final int FCTL = 0x6663544c;
    private static final int IDAT = 0x49444154;
    private static final int FDAT = 0x66644154;
    private static final int IEND = 0x49454e44;

    /**
     * These are the colour type values from IHDR byte 9; channels() and convertRow branch on them,
     * and type 3 reads palette indices instead of colour samples.
     */
    private static final int COLOUR_GREY = 0;
    private static final int COLOUR_RGB = 2;
    private static final int COLOUR_PALETTE = 3;
    private static final int COLOUR_GREY_ALPHA = 4;
    private static final int COLOUR_RGBA = 6;

    /**
     * The animation frames in file order. The default image (IDAT) is a frame only if an fcTL
     * precedes it, as the APNG rules say; a file without acTL is one frame covering the image.
     */
    public static Argb8888BitmapSequence readArgb8888BitmapSequence(InputStream is) throws IOException {
        // readInt is big-endian, as the chunk length and type fields are; a stream that ends
        // before IEND throws EOFException from readInt or readFully.
        DataInputStream in = new DataInputStream(is);
        byte[] signature = new byte[8];
        in.readFully(signature);
        if (!Arrays.equals(signature, SIGNATURE))
            throw new IOException("Not a PNG file");

        Header header = null;
        boolean animated = false;
        List<PngFrameControl> controls = new ArrayList<>();
        List<ByteArrayOutputStream> data = new ArrayList<>();
        // All IDAT chunks together form one zlib stream, so their payloads are appended in file
        // order.
        ByteArrayOutputStream defaultImage = new ByteArrayOutputStream();
        boolean defaultIsFrame = false;

        while (true) {
            int length = in.readInt();
            int type = in.readInt();
            // A length with the top bit set reads as negative and would fail the array allocation,
            // so it is refused first.
            if (length < 0)
                throw new IOException("Bad chunk length");
            byte[] chunk = new byte[length];
            in.readFully(chunk);
            in.readInt(); // CRC
            switch (type) {
                case IHDR:
                    header = new Header(chunk);
                    break;
                case PLTE:
                    // PLTE and tRNS attach to the header, so they must come after IHDR; their
                    // tables are kept raw and read per pixel in convertRow.
                    requireHeader(header).palette = chunk;
                    break;
                case TRNS:
                    requireHeader(header).transparency = chunk;
                    break;
                case ACTL:
                    animated = true;
                    break;
                case FCTL:
                    // Each fcTL opens a data buffer at the same index, which keeps controls and
                    // data as parallel lists.
                    controls.add(readFrameControl(chunk));
                    data.add(new ByteArrayOutputStream());
                    break;
                case IDAT:
                    defaultImage.write(chunk, 0, chunk.length);
                    // an fcTL before IDAT makes the default image the first frame
                    if (!controls.isEmpty())
                        defaultIsFrame = true;
                    break;
                case FDAT:
                    if (controls.isEmpty())
                        throw new IOException("fdAT before fcTL");
                    // An fdAT payload starts with a four-byte sequence number, which is skipped;
                    // the rest goes to the buffer of the latest fcTL.
                    data.get(data.size() - 1).write(chunk, 4, chunk.length - 4);
                    break;
                default:
                    break;
            }
            // The switch runs before this check, so IEND is handled like any ignored chunk and
            // only ends the loop.
            if (type == IEND)
                break;
        }
        requireHeader(header);

        Argb8888BitmapSequence sequence = new Argb8888BitmapSequence();
        // Without acTL, or with acTL but no fcTL, the IDAT image becomes one frame at offset 0,0
        // with a zero delay, since 0 * 1000 / 100 is 0 ms in getDelayMilliseconds.
        if (!animated || controls.isEmpty()) {
            PngFrameControl whole = new PngFrameControl(header.width, header.height, 0, 0, 0, 0,
                    PngFrameControl.DISPOSE_NONE, PngFrameControl.BLEND_SOURCE);
            sequence.getAnimationFrames().add(new Argb8888BitmapSequence.Frame(whole,
                    decode(header, defaultImage.toByteArray(), header.width, header.height)));
            return sequence;
        }
        for (int i = 0; i < controls.size(); i++) {
            PngFrameControl c = controls.get(i);
            // When the first fcTL came before IDAT, that frame's own buffer is empty and the IDAT
            // bytes are its data; otherwise every frame uses its fdAT buffer.
            byte[] compressed = i == 0 && defaultIsFrame ? defaultImage.toByteArray() : data.get(i).toByteArray();
            sequence.getAnimationFrames().add(new Argb8888BitmapSequence.Frame(c,
                    decode(header, compressed, c.width, c.height)));
        }
        return sequence;
    }

    private static Header requireHeader(Header header) throws IOException {
        if (header == null)
            throw new IOException("No IHDR");
        return header;
    }

    private static PngFrameControl readFrameControl(byte[] c) throws IOException {
        // The 26 bytes are the sequence number, four 32-bit fields (width, height, x and y
        // offset), two 16-bit delay fields, and the dispose and blend bytes.
        if (c.length < 26)
            throw new IOException("Short fcTL");
        // the sequence number (bytes 0-3) only orders chunks, which are read in file order
        return new PngFrameControl(int32(c, 4), int32(c, 8), int32(c, 12), int32(c, 16),
                int16(c, 20), int16(c, 22), c[24], c[25]);
    }

    /**
     * Inflates and unfilters width x height pixels, then converts them to ARGB.
     */
    private static Argb8888Bitmap decode(Header header, byte[] compressed, int width, int height) throws IOException {
        // For an 8-bit RGB image of width 10 this gives 24 bits per pixel, 3 bytes per pixel, a
        // stride of 30 and 31 raw bytes per row, the filter byte included.
        int bitsPerPixel = header.channels() * header.bitDepth;
        // At depths below 8 with one channel, bitsPerPixel / 8 is 0, so the filters step back one
        // byte.
        int bytesPerPixel = Math.max(1, bitsPerPixel / 8);
        // The stride rounds up to whole bytes: a 1-bit grey row of width 10 takes (10 + 7) / 8 = 2
        // bytes.
        int stride = (width * bitsPerPixel + 7) / 8;
        byte[] raw = new byte[(stride + 1) * height];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            int done = 0;
            // inflate can return fewer bytes than asked for, so the loop runs until every row,
            // filter bytes included, is filled.
            while (done < raw.length) {
                int n = inflater.inflate(raw, done, raw.length - done);
                // A zero return with the stream finished or starved means the data is shorter than
                // width and height require; without this check the loop would never end.
                if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary()))
                    throw new EOFException("Image data ends early");
                done += n;
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            // end frees the native zlib memory on every path, exceptions included.
            inflater.end();
        }

        Argb8888Bitmap bitmap = new Argb8888Bitmap(width, height);
        // The row above the first counts as all zeros for the filters, which a freshly allocated
        // array provides.
        byte[] previous = new byte[stride];
        byte[] row = new byte[stride];
        for (int y = 0; y < height; y++) {
            int offset = y * (stride + 1);
            int filter = raw[offset];
            System.arraycopy(raw, offset + 1, row, 0, stride);
            // Unfiltering works in place and reads the already unfiltered row above, so rows must
            // be handled top to bottom.
            unfilter(filter, row, previous, bytesPerPixel);
            convertRow(header, row, bitmap.array, y * width, width);
            // Swapping the buffers makes the row just restored the next row's previous without
            // copying; the next arraycopy overwrites the other buffer.
            byte[] t = previous;
            previous = row;
            row = t;
        }
        return bitmap;
    }

    private static void unfilter(int filter, byte[] row, byte[] previous, int bpp) throws IOException {
        switch (filter) {
            case 0:
                break;
            case 1: // Sub
                // Byte addition wraps modulo 256, as the filters require; going left to right
                // means row[i - bpp] is already restored.
                for (int i = bpp; i < row.length; i++)
                    row[i] += row[i - bpp];
                break;
            case 2: // Up
                for (int i = 0; i < row.length; i++)
                    row[i] += previous[i];
                break;
            case 3: // Average
                for (int i = 0; i < row.length; i++) {
                    int left = i >= bpp ? row[i - bpp] & 0xff : 0;
                    // The sum uses unsigned values: left 100 and above 51 add 151 >> 1 = 75 to the
                    // byte.
                    row[i] += (left + (previous[i] & 0xff)) >> 1;
                }
                break;
            case 4: // Paeth
                for (int i = 0; i < row.length; i++) {
                    int a = i >= bpp ? row[i - bpp] & 0xff : 0;
                    int b = previous[i] & 0xff;
                    int c = i >= bpp ? previous[i - bpp] & 0xff : 0;
                    // Worked case: a 10, b 20 and c 5 give p 25 and distances 15, 5 and 20, so b
                    // is added; ties go to a, then b.
                    int p = a + b - c;
                    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    row[i] += (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                }
                break;
            default:
                throw new IOException("Bad filter type " + filter);
        }
    }

    private static void convertRow(Header h, byte[] row, int[] out, int outOffset, int width) {
        int depth = h.bitDepth;
        // max is the opaque alpha at the sample's depth, 255 at 8 bits and 65535 at 16, before to8
        // scales it.
        int max = (1 << depth) - 1;
        int channels = h.channels();
        byte[] trns = h.transparency;
        for (int x = 0; x < width; x++) {
            int argb;
            if (h.colourType == COLOUR_PALETTE) {
                int index = sample(row, x, depth);
                int p = index * 3;
                // For palette images tRNS holds one alpha byte per index; indices past its end are
                // opaque.
                int alpha = trns != null && index < trns.length ? trns[index] & 0xff : 0xff;
                // Each palette entry is three bytes, red, green, blue; an index past the palette
                // gives black rather than an exception.
                int rgb = h.palette != null && p + 2 < h.palette.length
                        ? (h.palette[p] & 0xff) << 16 | (h.palette[p + 1] & 0xff) << 8 | (h.palette[p + 2] & 0xff)
                        : 0;
                argb = alpha << 24 | rgb;
            } else {
                // base counts samples, not bytes; sample turns it into a byte or bit position for
                // the depth.
                int base = x * channels;
                int r, g, b, a = max;
                int s0 = sample(row, base, depth);
                if (h.colourType == COLOUR_GREY || h.colourType == COLOUR_GREY_ALPHA) {
                    r = g = b = s0;
                    // Without an alpha channel, tRNS holds one 16-bit grey value, and a pixel
                    // whose raw sample equals it, compared before scaling, becomes fully
                    // transparent.
                    if (h.colourType == COLOUR_GREY_ALPHA)
                        a = sample(row, base + 1, depth);
                    else if (trns != null && trns.length >= 2 && s0 == int16(trns, 0))
                        a = 0;
                } else {
                    r = s0;
                    g = sample(row, base + 1, depth);
                    b = sample(row, base + 2, depth);
                    // For RGB, tRNS holds three 16-bit values, and only a pixel matching all three
                    // becomes transparent.
                    if (h.colourType == COLOUR_RGBA)
                        a = sample(row, base + 3, depth);
                    else if (trns != null && trns.length >= 6
                            && r == int16(trns, 0) && g == int16(trns, 2) && b == int16(trns, 4))
                        a = 0;
                }
                // Each channel is scaled to 8 bits and packed as alpha, red, green, blue from the
                // high byte to the low one.
                argb = to8(a, depth) << 24 | to8(r, depth) << 16 | to8(g, depth) << 8 | to8(b, depth);
            }
            out[outOffset + x] = argb;
        }
    }

    /**
     * The n-th sample of a row of samples of the given bit depth (1, 2, 4, 8 or 16).
     */
    private static int sample(byte[] row, int n, int depth) {
        switch (depth) {
            case 8:
                return row[n] & 0xff;
            case 16:
                // 16-bit samples are two big-endian bytes, so sample n starts at byte n * 2.
                return int16(row, n * 2);
            default:
                int bit = n * depth;
                // Sub-byte samples are packed high bits first: at depth 2 and n 5, bit is 10, so
                // the byte is 1, the shift 8 - 2 - 2 = 4, and the mask 3 keeps bits 5 and 4.
                return ((row[bit >> 3] & 0xff) >> (8 - depth - (bit & 7))) & ((1 << depth) - 1);
        }
    }

    private static int to8(int value, int depth) {
        if (depth == 8)
            return value;
        // A 16-bit value keeps its high byte, so 0xABCD becomes 0xAB.
        if (depth == 16)
            return value >> 8;
        // Stretches 1, 2 and 4-bit values to 0..255: at depth 4, 15 gives 255 and 7 gives 7 * 255
        // / 15 = 119.
        return value * 255 / ((1 << depth) - 1);
    }

    private static int int32(byte[] b, int p) {
        // Masking with 0xff stops Java's signed bytes from sign-extending into the higher bytes.
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
    }

    private static int int16(byte[] b, int p) {
        return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
    }

    /**
     * Holds the IHDR fields; palette and transparency stay null until PLTE or tRNS fill them, and
     * convertRow treats null as absent.
     */
    private static class Header {
        final int width;
        final int height;
        final int bitDepth;
        final int colourType;
        byte[] palette;
        byte[] transparency;

        Header(byte[] c) throws IOException {
            if (c.length < 13)
                throw new IOException("Short IHDR");
            width = int32(c, 0);
            height = int32(c, 4);
            bitDepth = c[8];
            colourType = c[9];
            // Byte 12 is the interlace method; decode expects rows stored one after another, so
            // any non-zero value stops the read.
            if (c[12] != 0)
                throw new IOException("Interlaced PNG is not supported");
            if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16)
                throw new IOException("Bad bit depth " + bitDepth);
        }

        /**
         * Gives the samples per pixel; grey and palette images both have one, with the palette
         * index counting as the sample.
         */
        int channels() {
            switch (colourType) {
                case COLOUR_RGB:
                    return 3;
                case COLOUR_GREY_ALPHA:
                    return 2;
                case COLOUR_RGBA:
                    return 4;
                default:
                    return 1;
            }
        }
    }
}
