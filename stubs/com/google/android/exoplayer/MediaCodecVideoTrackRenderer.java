/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecVideoTrackRenderer (not served):
 * the video tracks of a source and the surface they would be drawn on (nothing is drawn).
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    /** The surface frames would be drawn on; the stand-in decodes nothing, so nothing is. */
    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode) {
        super(source, "video/");
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE)
            surface = (Surface) message;
        else
            super.handleMessage(messageType, message);
    }
}
