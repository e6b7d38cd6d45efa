/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayer (r1.5 API), which is not served.
 * Only the members AVFMediaPlayer calls. The player behind it (ExoPlayerImpl) decodes nothing: it reads
 * the source's header for the track formats and duration, keeps the states and a clock-driven position,
 * and calls its listeners on the main looper.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {

    /**
     * Makes players.
     */
    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount, minBufferMs, minRebufferMs);
        }
    }

    /**
     * Player events, called on the main looper.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * A component that takes messages through {@link #sendMessage}.
     */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    long UNKNOWN_TIME = -1;

    void prepare(TrackRenderer... renderers);

    int getTrackCount(int rendererIndex);

    MediaFormat getTrackFormat(int rendererIndex, int trackIndex);

    void addListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getDuration();

    void seekTo(long positionMs);

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);
}
