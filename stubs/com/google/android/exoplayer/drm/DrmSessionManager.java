/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.DrmSessionManager (not served). The app
 * passes none.
 */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
