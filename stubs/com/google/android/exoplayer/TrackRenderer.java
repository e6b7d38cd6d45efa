/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.TrackRenderer (not served): what the
 * stand-in player asks of a renderer.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    abstract void prepare() throws IOException;

    abstract int getTrackCount();

    abstract MediaFormat getFormat(int track);

    abstract long getDurationUs();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
