/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.ExoPlayerImpl (not served): a plain player
 * that decodes nothing. prepare() reads the renderers' source header on a background thread
 * (IDLE -> PREPARING -> READY, or an error and IDLE); while READY with play-when-ready the position
 * advances with the clock and reaching the duration gives ENDED; a seek passes through BUFFERING. State
 * changes and errors reach the listeners on the main looper.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            updateClock(false);
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    private TrackRenderer[] renderers = new TrackRenderer[0];
    private volatile int state = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile long durationMs = UNKNOWN_TIME;
    /** The position when the clock last started or stopped. */
    private long positionMs;
    /** The clock time the position started advancing, or -1 while it stands. */
    private long playingSinceMs = -1;
    private boolean released;

    ExoPlayerImpl(int rendererCount, int minBufferMs, int minRebufferMs) {
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        this.renderers = renderers.clone();
        postState(STATE_PREPARING);
        new Thread("ExoPlayerImplInternal:Prepare") {
            @Override
            public void run() {
                try {
                    long durationUs = C.UNKNOWN_TIME_US;
                    for (TrackRenderer renderer : renderers) {
                        renderer.prepare();
                        durationUs = Math.max(durationUs, renderer.getDurationUs());
                    }
                    final long duration = durationUs == C.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (released)
                                return;
                            durationMs = duration;
                            setState(STATE_READY);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (released)
                                return;
                            ExoPlaybackException error = new ExoPlaybackException(e);
                            for (Listener listener : listeners)
                                listener.onPlayerError(error);
                            setState(STATE_IDLE);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        return state == STATE_IDLE || state == STATE_PREPARING ? 0 : renderers[rendererIndex].getTrackCount();
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        return renderers[rendererIndex].getFormat(trackIndex);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * As in r1 the listeners hear of the change at once, with the current state.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        updateClock(false);
        this.playWhenReady = playWhenReady;
        updateClock(true);
        for (Listener listener : listeners)
            listener.onPlayerStateChanged(playWhenReady, state);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released)
                    return;
                for (Listener listener : listeners)
                    listener.onPlayWhenReadyCommitted();
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void seekTo(long positionMs) {
        updateClock(false);
        this.positionMs = durationMs == UNKNOWN_TIME ? Math.max(0, positionMs)
                : Math.max(0, Math.min(positionMs, durationMs));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released)
                    return;
                if (state == STATE_IDLE || state == STATE_PREPARING) {
                    updateClock(true);
                    return;
                }
                setState(STATE_BUFFERING);
                postState(STATE_READY);
            }
        });
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        updateClock(false);
        state = STATE_IDLE;
    }

    /**
     * Delivered on the caller's thread.
     */
    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners)
                        listener.onPlayerError(e);
                }
            });
        }
    }

    /**
     * On the main looper: the state others see changes only here, as in r1, where it changes when
     * the playback thread's event arrives.
     */
    private void setState(int newState) {
        updateClock(false);
        state = newState;
        updateClock(true);
        for (Listener listener : listeners)
            listener.onPlayerStateChanged(playWhenReady, newState);
    }

    private void postState(final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released)
                    setState(newState);
            }
        });
    }

    /**
     * Stops the clock (folding the time played into the position), or starts it when the player
     * plays, timing the end if the duration is known.
     */
    private void updateClock(boolean start) {
        long now = SystemClock.elapsedRealtime();
        if (!start) {
            if (playingSinceMs >= 0) {
                positionMs += now - playingSinceMs;
                playingSinceMs = -1;
            }
            handler.removeCallbacks(endRunnable);
        } else if (!released && playWhenReady && state == STATE_READY) {
            playingSinceMs = now;
            if (durationMs != UNKNOWN_TIME)
                handler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
        }
    }
}
