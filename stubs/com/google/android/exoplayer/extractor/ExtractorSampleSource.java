/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.extractor.ExtractorSampleSource (not served).
 * It extracts no samples: prepare() reads the MP4 header (the moov box) for the tracks (kind, size) and
 * the duration. A stream without a moov box has no tracks and an unknown duration.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes track formats and a duration from the MP4 header alone and yields no samples, whereas the
 * library class runs container extractors that also deliver samples for playback.
 */
public final class ExtractorSampleSource implements SampleSource {

    /** Boxes before moov up to this size are read through; bigger ones are skipped by reopening. */
    private static final int MAX_READ_THROUGH = 64 * 1024;
    private static final int MAX_MOOV_SIZE = 16 * 1024 * 1024;

    private final Uri uri;
    private final DataSource dataSource;
    private List<MediaFormat> formats;
    private long durationUs = C.UNKNOWN_TIME_US;

    /**
     * The allocator and requested buffer size are ignored here; in the library they back the
     * buffer that holds extracted samples.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (formats != null)
            return;
        List<MediaFormat> found = new ArrayList<>();
        long position = 0;
        dataSource.open(new DataSpec(uri));
        try {
            byte[] header = new byte[16];
            while (true) {
                if (!readFully(header, 0, 8, true))
                    break;
                ByteBuffer h = ByteBuffer.wrap(header);
                long size = h.getInt(0) & 0xffffffffL;
                int type = h.getInt(4);
                int headerSize = 8;
                if (size == 1) {
                    readFully(header, 8, 8, false);
                    size = h.getLong(8);
                    headerSize = 16;
                }
                if (type == fourcc("moov")) {
                    long payload = size == 0 ? MAX_MOOV_SIZE : size - headerSize;
                    if (payload < 0 || payload > MAX_MOOV_SIZE)
                        throw new IOException("Bad moov size " + size);
                    byte[] moov = new byte[(int) payload];
                    int read = readUpTo(moov);
                    parseMoov(ByteBuffer.wrap(moov, 0, read), found);
                    break;
                }
                if (size == 0 || size < headerSize)
                    break;
                position += size;
                long skip = size - headerSize;
                if (skip <= MAX_READ_THROUGH) {
                    if (!skipFully(skip))
                        break;
                } else {
                    dataSource.close();
                    dataSource.open(new DataSpec(uri, position, C.LENGTH_UNBOUNDED));
                }
            }
        } finally {
            dataSource.close();
        }
        formats = found;
    }

    @Override
    public synchronized int getTrackCount() {
        return formats == null ? 0 : formats.size();
    }

    @Override
    public synchronized MediaFormat getFormat(int track) {
        return formats.get(track);
    }

    @Override
    public synchronized long getDurationUs() {
        return durationUs;
    }

    /**
     * mvhd gives the duration; each trak gives, through mdia/hdlr and minf/stbl/stsd, a video or
     * audio format.
     */
    private void parseMoov(ByteBuffer moov, List<MediaFormat> found) {
        for (ByteBuffer box : children(moov)) {
            int type = box.getInt(4);
            ByteBuffer body = body(box);
            if (type == fourcc("mvhd")) {
                durationUs = readDurationUs(body);
            } else if (type == fourcc("trak")) {
                ByteBuffer mdia = child(body, "mdia");
                if (mdia == null)
                    continue;
                ByteBuffer hdlr = child(mdia, "hdlr");
                ByteBuffer stsd = child(child(child(mdia, "minf"), "stbl"), "stsd");
                if (hdlr == null || stsd == null || stsd.remaining() < 16)
                    continue;
                int handler = hdlr.getInt(hdlr.position() + 8);
                // stsd: version/flags, entry count, then the first sample entry (size, type, fields)
                int entry = stsd.position() + 8;
                int codec = stsd.getInt(entry + 4);
                if (handler == fourcc("vide") && stsd.limit() >= entry + 36) {
                    // visual sample entry: header 8, reserved 6, data reference 2, pre-defined and
                    // reserved 16, then width and height
                    int width = stsd.getShort(entry + 32) & 0xffff;
                    int height = stsd.getShort(entry + 34) & 0xffff;
                    found.add(MediaFormat.createVideoFormat(mimeType(codec, "video/"), width, height));
                } else if (handler == fourcc("soun")) {
                    found.add(MediaFormat.createAudioFormat(mimeType(codec, "audio/")));
                }
            }
        }
    }

    /**
     * mvhd: version/flags, two times, timescale, duration (64-bit in version 1).
     */
    private static long readDurationUs(ByteBuffer fullBox) {
        int p = fullBox.position();
        int version = fullBox.get(p) & 0xff;
        long timescale, duration;
        if (version == 1) {
            timescale = fullBox.getInt(p + 20) & 0xffffffffL;
            duration = fullBox.getLong(p + 24);
            if (duration == -1)
                return C.UNKNOWN_TIME_US;
        } else {
            timescale = fullBox.getInt(p + 12) & 0xffffffffL;
            duration = fullBox.getInt(p + 16) & 0xffffffffL;
            if (duration == 0xffffffffL)
                return C.UNKNOWN_TIME_US;
        }
        if (timescale == 0 || duration == 0)
            return C.UNKNOWN_TIME_US;
        return duration * 1000000L / timescale;
    }

    private static String mimeType(int codec, String kind) {
        if (codec == fourcc("avc1") || codec == fourcc("avc3"))
            return "video/avc";
        if (codec == fourcc("hvc1") || codec == fourcc("hev1"))
            return "video/hevc";
        if (codec == fourcc("mp4v"))
            return "video/mp4v-es";
        if (codec == fourcc("mp4a"))
            return "audio/mp4a-latm";
        return kind + "x-unknown";
    }

    /**
     * The boxes in a buffer's remaining bytes; each returned buffer spans one box, header included.
     */
    private static List<ByteBuffer> children(ByteBuffer parent) {
        List<ByteBuffer> list = new ArrayList<>();
        int p = parent.position();
        while (p + 8 <= parent.limit()) {
            long size = parent.getInt(p) & 0xffffffffL;
            if (size == 0)
                size = parent.limit() - p;
            if (size < 8 || p + size > parent.limit())
                break;
            ByteBuffer box = parent.duplicate();
            box.position(p);
            box.limit((int) (p + size));
            list.add(box.slice());
            p += size;
        }
        return list;
    }

    private static ByteBuffer body(ByteBuffer box) {
        ByteBuffer b = box.duplicate();
        b.position(8);
        return b.slice();
    }

    private static ByteBuffer child(ByteBuffer parent, String type) {
        if (parent == null)
            return null;
        for (ByteBuffer box : children(parent)) {
            if (box.getInt(4) == fourcc(type))
                return body(box);
        }
        return null;
    }

    private static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    /**
     * @return false if the input ends before the first byte and endAllowed is set.
     */
    private boolean readFully(byte[] buffer, int offset, int length, boolean endAllowed) throws IOException {
        int done = 0;
        while (done < length) {
            int read = dataSource.read(buffer, offset + done, length - done);
            if (read == C.RESULT_END_OF_INPUT) {
                if (done == 0 && endAllowed)
                    return false;
                throw new EOFException();
            }
            done += read;
        }
        return true;
    }

    private int readUpTo(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int read = dataSource.read(buffer, done, buffer.length - done);
            if (read == C.RESULT_END_OF_INPUT)
                break;
            done += read;
        }
        return done;
    }

    private boolean skipFully(long length) throws IOException {
        byte[] scratch = new byte[4096];
        while (length > 0) {
            int read = dataSource.read(scratch, 0, (int) Math.min(scratch.length, length));
            if (read == C.RESULT_END_OF_INPUT)
                return false;
            length -= read;
        }
        return true;
    }
}
