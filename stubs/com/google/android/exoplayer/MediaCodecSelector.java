/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecSelector (not served). The
 * stand-in decodes nothing, so a selector only has to exist.
 */
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
