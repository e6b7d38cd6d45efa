/*
 * Collects a video track's encoded samples in memory and writes them out as one MP4 only when stop
 * is called. The constructor records the path and creates the file. addTrack builds a Track from
 * the codec's output format and returns its place in the list. Each writeSampleData turns the
 * buffer into length-prefixed form and appends it with its time. stop hands every Track to
 * DefaultMp4Builder, so addTrack must come before that track's samples, and nothing reaches the
 * file before stop.
 */
package com.linecorp.moments;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the device's MediaMuxer (Robolectric's writes the raw samples with no container): it writes a real
 * MP4 with the served mp4parser. A video track of "video/avc" takes its SPS and PPS from the format's csd-0 and
 * csd-1, its samples in start-code form become length-prefixed, each lasting until the next one's time.
 */
@Implements(MediaMuxer.class)
public class DeviceMuxer {
    /**
     * Ticks per second of every track; a 33333 µs gap becomes 33333 * 90000 / 1000000 = 2999
     * ticks.
     */
    private static final long TIMESCALE = 90000;

    private String path;
    private final List<Track> tracks = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        // Opening the file at once creates or empties it, so an unwritable path fails here with an
        // IOException rather than at stop.
        new FileOutputStream(path).close();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(new Track(format));
        // The returned index is the track argument that writeSampleData expects.
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // A buffer with no bytes, such as one carrying only an end-of-stream flag, adds no sample
        // and so no time or duration.
        if (info.size > 0) {
            // The duplicate shares the bytes but has its own position and limit, so narrowing it
            // to offset..offset+size leaves the caller's buffer untouched.
            ByteBuffer sample = data.duplicate();
            sample.position(info.offset);
            sample.limit(info.offset + info.size);
            tracks.get(track).add(lengthPrefixed(sample), info.presentationTimeUs);
        }
    }

    @Implementation
    protected void stop() throws IOException {
        // The whole file is built here from the samples held since start; the earlier empty file
        // is overwritten.
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    @Implementation
    protected void release() {
    }

    /** Start codes (00 00 01 or 00 00 00 01) before each NAL unit become its 4-byte length. */
    static ByteBuffer lengthPrefixed(ByteBuffer annexB) {
        byte[] in = new byte[annexB.remaining()];
        annexB.get(in);
        List<int[]> units = new ArrayList<>();
        int start = -1;
        // Example: 00 00 00 01 67 AA 00 00 01 68 BB finds codes at 1 and 6, giving units [4,6) and
        // [9,11), written as 00000002 67 AA 00000002 68 BB.
        for (int i = 0; i + 2 < in.length; i++) {
            if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1) {
                if (start >= 0) {
                    // A zero just before 00 00 01 belongs to a four-byte start code, so the unit
                    // ends one byte earlier.
                    units.add(new int[] {start, i > 0 && in[i - 1] == 0 ? i - 1 : i});
                }
                start = i + 3;
                i += 2;
            }
        }
        // With no start code, the bytes are taken as already length-prefixed and returned
        // unchanged.
        if (start < 0) {
            return ByteBuffer.wrap(in);
        }
        units.add(new int[] {start, in.length});
        // This is an upper bound: every unit adds a 4-byte length but drops at least a 3-byte
        // start code, and flip trims the unused tail.
        ByteBuffer out = ByteBuffer.allocate(in.length + 4 * units.size());
        for (int[] unit : units) {
            out.putInt(unit[1] - unit[0]).put(in, unit[0], unit[1] - unit[0]);
        }
        out.flip();
        return out;
    }

    private static byte[] unit(MediaFormat format, String key) {
        ByteBuffer csd = format.getByteBuffer(key).duplicate();
        ByteBuffer unit = lengthPrefixed(csd);
        // Skips the first 4-byte length and keeps the rest, which for a csd buffer holding one NAL
        // unit is that unit with its header byte.
        byte[] bytes = new byte[unit.remaining() - 4];
        unit.position(4);
        unit.get(bytes);
        return bytes;
    }

    private static final class Track extends AbstractTrack {
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> timesUs = new ArrayList<>();
        private final SampleDescriptionBox description = new SampleDescriptionBox();
        private final TrackMetaData meta = new TrackMetaData();

        Track(MediaFormat format) {
            super("video");
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            byte[] sps = unit(format, "csd-0");
            AvcConfigurationBox avcC = new AvcConfigurationBox();
            avcC.setConfigurationVersion(1);
            // Byte 0 is the NAL header, so bytes 1 to 3 are the SPS's profile_idc, constraint
            // flags and level_idc, as H.264 lays them out.
            avcC.setAvcProfileIndication(sps[1] & 0xFF);
            avcC.setProfileCompatibility(sps[2] & 0xFF);
            avcC.setAvcLevelIndication(sps[3] & 0xFF);
            // Three means 4-byte sample lengths, the size lengthPrefixed writes.
            avcC.setLengthSizeMinusOne(3);
            avcC.setSequenceParameterSets(Collections.singletonList(sps));
            avcC.setPictureParameterSets(Collections.singletonList(unit(format, "csd-1")));
            VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            entry.setDataReferenceIndex(1);
            entry.setDepth(24);
            entry.setFrameCount(1);
            entry.setHorizresolution(72);
            entry.setVertresolution(72);
            entry.setWidth(width);
            entry.setHeight(height);
            entry.setCompressorname("AVC Coding");
            entry.addBox(avcC);
            description.addBox(entry);
            meta.setTimescale(TIMESCALE);
            meta.setWidth(width);
            meta.setHeight(height);
            meta.setLanguage("und");
            meta.setCreationTime(new Date());
            meta.setModificationTime(new Date());
        }

        void add(ByteBuffer sample, long timeUs) {
            samples.add(new SampleImpl(sample));
            // samples and timesUs are parallel lists; durations come from consecutive times, so
            // samples must arrive in time order.
            timesUs.add(timeUs);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        /** Each sample lasts until the next one; the last as long as the one before it (1/30 s when alone). */
        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[timesUs.size()];
            for (int i = 0; i < durations.length; i++) {
                // Times 0, 33333 and 66666 µs give 33333 µs each, the last copying the gap before
                // it.
                long us = i + 1 < durations.length ? timesUs.get(i + 1) - timesUs.get(i)
                        : i > 0 ? timesUs.get(i) - timesUs.get(i - 1) : 33333;
                // Equal or decreasing times would give zero or less; the floor of one tick keeps
                // every duration positive.
                durations[i] = Math.max(1, us * TIMESCALE / 1000000);
            }
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}
