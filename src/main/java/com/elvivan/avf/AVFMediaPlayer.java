/*
 * Hosts a TextureView inside an inflated layout and plays one Uri through ExoPlayer onto a Surface
 * built from that texture. The player is built lazily by prepare(), which setPlayWhenReady and
 * surface availability both call. It builds one only once a Uri, a surface and a play request all
 * exist. A new Uri from setDatasource or a destroyed surface tears the player down, so the next
 * play request builds a fresh one. State changes go to an optional Listener; reaching ready
 * resizes the texture to the video, and reaching the end seeks to zero when looping. A static
 * counter logs builds minus releases.
 */
package com.elvivan.avf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.elvivan.avf.util.OkHttpDataSource;

import java.util.concurrent.atomic.AtomicInteger;

public class AVFMediaPlayer extends RelativeLayout implements TextureView.SurfaceTextureListener, ExoPlayer.Listener {
    /**
     * Allocator segment size; times BUFFER_SEGMENT_COUNT it caps the sample buffer at 65536 * 64 =
     * 4194304 bytes (4 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 64;
    /**
     * Shared by every instance: incremented on each player build, decremented on each release, and
     * read only for log output.
     */
    private static AtomicInteger sPrepareCounter = new AtomicInteger();

    private final FrameLayout fFrame;
    private final TextureView fTextureView;
    /**
     * Created when the texture becomes available and released and nulled when it is destroyed, so
     * non-null means frames have somewhere to go.
     */
    private Surface fSurface;
    /**
     * Null until prepare() builds it and null again after releasePlayer(); the public getters fall
     * back to idle or zero while it is null.
     */
    private ExoPlayer fPlayer;
    private Uri fUri;
    private boolean fLoop = true;
    private boolean fCrop = true;
    /**
     * Degrees applied to the TextureView; only 90 and 270 swap the video's width and height in
     * resizeTextureView.
     */
    private float fRotation = 0;
    private MediaCodecVideoTrackRenderer fVideoRenderer;
    /**
     * Requested play state; prepare() refuses to build without it, and surface destruction resets
     * it to false.
     */
    private boolean fPlayWhenReady;

    /**
     * Read only when prepare() builds a player, so a change takes effect on the next build.
     */
    private boolean fPlayAudio = false;
    private Listener fListener;

    /**
     * Subclasses must handle ready and end; preparing and buffering default to doing nothing.
     */
    public static abstract class Listener {
        public abstract void onReady();
        public void onPreparing() {}
        public abstract void onEnd();
        public void onBuffering() {}
    }

    public AVFMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must provide frameLayout and textureView, which the casts below
        // assume.
        addView(inflate(context, R.layout.media_player, null));
        fFrame = (FrameLayout)findViewById(R.id.frameLayout);
        fTextureView = (TextureView)findViewById(R.id.textureView);
        fTextureView.setSurfaceTextureListener(this);
    }

    public void setLoop(boolean loop) {
        fLoop = loop;
    }

    public void setCrop(boolean crop) {
        fCrop = crop;
    }

    /**
     * Sizes the texture view from the first track of renderer 0 and the host frame's size; fPlayer
     * must already exist. Example, 1280x720 video, rotation 0, frame 1080x1920: crop gives scale
     * max(0.84375, 2.6667) = 2.6667 and 3413x1920 (overflowing and cropped), while non-crop fits
     * width only with 0.84375 and 1080x607.
     */
    public void resizeTextureView() {
        // renderer index 0 is the video renderer
        int trackCount = fPlayer.getTrackCount(0);
        if (trackCount == 0)
            return;
        MediaFormat me = fPlayer.getTrackFormat(0, 0);
        int width, height;
        // For sideways rotation, the video's on-screen width is its height, so scaling is computed
        // on the rotated size.
        if (fRotation == 90 || fRotation == 270) {
            width = me.height;
            height = me.width;
        } else {
            width = me.width;
            height = me.height;
        }
        int fw = fFrame.getWidth();
        int fh = fFrame.getHeight();
        float scale;
        // Crop fills the frame on both axes; non-crop matches the frame width only and lets the
        // height follow the aspect ratio.
        if (fCrop)
            scale = Math.max(((float)fw / (float)width), (float)fh / (float)height);
        else
            scale = (float)fw / (float)width;
        ViewGroup.LayoutParams lp = fTextureView.getLayoutParams();
        width = (int)(width * scale);
        height = (int)(height * scale);
        // Layout params apply before the view's rotation, so the scaled size is swapped back into
        // the unrotated orientation.
        if (fRotation == 90 || fRotation == 270) {
            int t = width;
            width = height;
            height = t;
        }
        fTextureView.setRotation(fRotation);
        // Layout params are set only when they differ, avoiding a layout pass on every ready
        // state.
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            fTextureView.setLayoutParams(lp);
        }
    }

    public void setRotation(int degree) {
        fRotation = degree;
    }

    /**
     * Returns false and keeps the current player when the Uri is unchanged; otherwise stores it
     * and releases the old player without building a new one. A later play request or surface
     * arrival calls prepare(), which builds the player for the new Uri.
     */
    public boolean setDatasource(Uri uri) {
        boolean result;
        if (fUri != null && fUri.equals(uri))
            result = false;
        else {
            result = true;
            fUri = uri;
            releasePlayer();
        }
        return result;
    }

    public boolean getPlayWhenReady() {
        return fPlayWhenReady;
    }

    public void setPlayWhenReady(boolean playWhen) {
        if (playWhen)
            Log.d("AVF_MEM", "PLAY:" + fSurface);
        else
            Log.d("AVF_MEM", "PAUSE:" + fSurface);
        fPlayWhenReady = playWhen;
        // prepare() runs first so a newly built player starts in the requested state; the
        // following call covers an existing player.
        prepare();
        if (fPlayer != null)
            fPlayer.setPlayWhenReady(playWhen);
    }

    public void setPlayAudio(boolean play) {
        fPlayAudio = play;
    }

    /**
     * Builds the ExoPlayer only when a Uri is set, no player exists, a surface is ready and play
     * was requested; any missing condition makes it a no-op until the next call.
     */
    private void prepare() {
        if (fUri == null || fPlayer != null || fSurface == null || !fPlayWhenReady)
            return;
        Log.d("AVF_MEM", "PREPARE_COUNT:" + sPrepareCounter.incrementAndGet());
        Log.d("AVF", "PREPARE_URI: " + fUri.toString());
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // Local and content Uris go through DefaultUriDataSource, with the OkHttp source handling
        // network fetches.
        DataSource datasource = new DefaultUriDataSource(AVF.CONTEXT, null, new OkHttpDataSource(OkHttpDataSource.getClient(), "AVF", null, null));

        // One sample source feeds both renderers so audio and video come from the same extraction.
        SampleSource sampleSource = new ExtractorSampleSource(fUri, datasource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        fVideoRenderer = new MediaCodecVideoTrackRenderer(this.getContext(), sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        if (fPlayAudio) {
            // Two renderers with ExoPlayer's minimum buffer of 1000 ms and minimum rebuffer of
            // 3000 ms; video stays at index 0, which resizeTextureView depends on.
            fPlayer = ExoPlayer.Factory.newInstance(2, 1000, 1000 * 3);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, false);
            fPlayer.prepare(fVideoRenderer, audioRenderer);
        } else {
            fPlayer = ExoPlayer.Factory.newInstance(1, 1000, 1000 * 3);
            fPlayer.prepare(fVideoRenderer);
        }
        fPlayer.addListener(this);
        if (fSurface != null) {
            // The surface reaches the video renderer as a message, so decoded frames draw onto the
            // texture.
            fPlayer.sendMessage(fVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, fSurface);
        }
        fPlayer.setPlayWhenReady(fPlayWhenReady);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("AVF_MEM", "----------------------- SURFACE AVAILABLE");
        fSurface = new Surface(surface);
        prepare();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("AVF_MEM", "----------------------- SURFACE DESTROYED");
        if (fPlayer != null) {
            fPlayWhenReady = false;
            fPlayer.setPlayWhenReady(fPlayWhenReady);
        }
        if (fSurface != null) {
            fSurface.release();
            fSurface = null;
        }
        releasePlayer();
        surface.release();
        return true;
    }

    /**
     * Decrements the counter only when a player actually existed, keeping builds and releases
     * paired.
     */
    private void releasePlayer() {
        if (fPlayer != null) {
            fPlayer.release();
            fPlayer = null;
            Log.d("AVF_MEM", "RELEASE_COUNT:" + sPrepareCounter.decrementAndGet());
        }
        fVideoRenderer = null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public int getPlaybackStatus() {
        // STATE_IDLE stands for "no player" as well as ExoPlayer's own idle state.
        return fPlayer == null ? ExoPlayer.STATE_IDLE : fPlayer.getPlaybackState();
    }

    public void setListener(Listener listener) {
        fListener = listener;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                Log.d("AVF_MP", "idle");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.d("AVF_MP", "preparing");
                if (fListener != null)
                    fListener.onPreparing();
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.d("AVF_MP", "buffering");
                if (fListener != null)
                    fListener.onBuffering();
                break;
            case ExoPlayer.STATE_READY:
                Log.d("AVF_MP", "ready");
                resizeTextureView();
                if (fListener != null)
                    fListener.onReady();
                break;
            case ExoPlayer.STATE_ENDED:
                Log.d("AVF_MP", "ended");
                if (fListener != null)
                    fListener.onEnd();
                // Looping restarts from zero only while playback is still requested; onEnd has
                // already run before the seek.
                if (playWhenReady && fLoop)
                    fPlayer.seekTo(0);
                break;
        }

    }

    public void seekTo(long msec) {
        if (fPlayer != null)
            fPlayer.seekTo(msec);
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
    }

    public Uri getDatasource() {
        return fUri;
    }

    public boolean isSurfaceReady() {
        return fSurface != null;
    }

    public boolean isPlaying() {
        // True only with a player, a play request and a surface; the playback state itself is not
        // checked, so buffering counts as playing.
        return fPlayer != null && fPlayer.getPlayWhenReady() && fSurface != null;
    }

    public TextureView getTextureView() {
        return fTextureView;
    }

    public long getDuration() {
        return fPlayer == null ? 0 : fPlayer.getDuration();
    }
}
