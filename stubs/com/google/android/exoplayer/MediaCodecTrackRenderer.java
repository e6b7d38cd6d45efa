/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecTrackRenderer (not served): a
 * renderer of the source's tracks of one kind ("video/" or "audio/"). It decodes nothing.
 */
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Treats the source's tracks whose MIME type starts with the prefix as its own and plays none of
 * them, whereas the library class decodes them through MediaCodec.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    private final SampleSource source;
    private final String mimePrefix;

    MediaCodecTrackRenderer(SampleSource source, String mimePrefix) {
        this.source = source;
        this.mimePrefix = mimePrefix;
    }

    @Override
    void prepare() throws IOException {
        source.prepare();
    }

    @Override
    int getTrackCount() {
        int count = 0;
        for (int i = 0; i < source.getTrackCount(); i++) {
            if (handles(source.getFormat(i)))
                count++;
        }
        return count;
    }

    @Override
    MediaFormat getFormat(int track) {
        for (int i = 0; i < source.getTrackCount(); i++) {
            MediaFormat format = source.getFormat(i);
            if (handles(format) && track-- == 0)
                return format;
        }
        throw new IndexOutOfBoundsException("track " + track);
    }

    @Override
    long getDurationUs() {
        return source.getDurationUs();
    }

    private boolean handles(MediaFormat format) {
        return format.mimeType.startsWith(mimePrefix);
    }
}
