/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecVideoTrackRenderer (not served):
 * the video tracks of a source. It is handed the surface they would be drawn on, and draws nothing.
 */
package com.google.android.exoplayer;

import android.content.Context;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode) {
        super(source, "video/");
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType != MSG_SET_SURFACE)
            super.handleMessage(messageType, message);
    }
}
