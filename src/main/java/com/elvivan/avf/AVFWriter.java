/*
 * Declares a writer for video output: header values such as size, frame rate, bit rate, duration
 * and an audio flag, then frame byte arrays with presentation times, and close.
 */
package com.elvivan.avf;

import java.io.IOException;

public interface AVFWriter {

    void writeVideoHeader(
            final int width,
            final int height,
            final int frameRate,
            final int bitRate,
            final long duration,
            final int streamAV,
            final int headerLength,
            final boolean hasAudio
    ) throws IOException;

    void writeFrame(final long presentationTimeUs, byte[] videoData) throws IOException;
    void close();
}
