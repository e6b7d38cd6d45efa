/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.TransferListener (not served).
 */
package com.google.android.exoplayer.upstream;

public interface TransferListener {
    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
