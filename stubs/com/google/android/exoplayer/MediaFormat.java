/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaFormat (not served): the format of one
 * track as read from the source's header.
 */
package com.google.android.exoplayer;

public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String mimeType;
    public final int width;
    public final int height;

    public static MediaFormat createVideoFormat(String mimeType, int width, int height) {
        return new MediaFormat(mimeType, width, height);
    }

    public static MediaFormat createAudioFormat(String mimeType) {
        return new MediaFormat(mimeType, NO_VALUE, NO_VALUE);
    }

    private MediaFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
