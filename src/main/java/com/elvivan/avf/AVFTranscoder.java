/*
 * Base for transcoders: it holds the input datasource, PTS provider, output and thumbnail files,
 * filter class, thumbnail options and progress listener, and leaves the work to doTranscode.
 * createTranscoder picks AVFTranscoder18 on API 18 and above, else AVFTranscoder16. transcode runs
 * doTranscode. If anything is thrown, it calls release and then passes the error to the listener.
 */
package com.elvivan.avf;

import android.os.Build;

import com.elvivan.avf.util.AsyncProgressListener;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class AVFTranscoder {

    protected static final int VIDEO = 0;
    protected static final int BITRATE = 2500000;

    protected static final int AUDIO = 1;

    protected AVFDatasource fInputDatasource;
    protected AVFPTSProvider fPTSProvider;
    protected File fOutputFile;
    protected File fThumbnailOutputFile;
    /**
     * volatile so a cancel() from another thread is seen by a running doTranscode; this class only
     * sets it.
     */
    protected volatile boolean fCancel;
    private Object fFPS;
    protected Class<? extends GPUImageFilter> fFilterClass;

    /**
     * A no-op listener, so progress and error calls work when none has been set.
     */
    protected AsyncProgressListener fProgressListener = new AsyncProgressListener<Void>() {
        @Override
        public void onComplete(Void result) {
        }

        @Override
        public void onProgressUpdate(float progress) {
        }

        @Override
        public void onError(Throwable e) {
        }
    };

    /**
     * Starts as the shared DEFAULT instance, so changing it in place also changes DEFAULT for
     * every other user.
     */
    protected AVFThumbnailTranscoder.Options fThumbnailTranscoderOptions = AVFThumbnailTranscoder.Options.DEFAULT;

    public void cancel() {
        this.fCancel = true;
    }

    public static AVFTranscoder createTranscoder() {
        if (Build.VERSION.SDK_INT >= 18) {
            return new AVFTranscoder18();
        } else {
            return new AVFTranscoder16();
        }
    }

    /**
     * Errors are not rethrown: release runs before onError, and transcode itself never calls
     * onComplete.
     */
    public void transcode() {
        try {
            doTranscode();
        } catch (Throwable e) {
            e.printStackTrace();
            release();
            fProgressListener.onError(e);

        }
    }

    public void setFilterClass(Class<? extends GPUImageFilter> filterClass) {
        this.fFilterClass = filterClass;
    }

    public void setOutputFile(File outputFile) {
        fOutputFile = outputFile;
    }

    public void setThumbnailOutputFile(File thumbnailOutputFile) {
        fThumbnailOutputFile = thumbnailOutputFile;
    }

    public void setInputDatasource(AVFDatasource inputDatasource) {
        fInputDatasource = inputDatasource;
    }

    public void setPTSProvider(AVFPTSProvider PTSProvider) {
        fPTSProvider = PTSProvider;
    }

    public void setOnProgressUpdateListener(AsyncProgressListener<Void> onProgressUpdateListener) {
        this.fProgressListener = onProgressUpdateListener;
    }

    public void setThumbnailTranscoderOptions(AVFThumbnailTranscoder.Options options) {
        this.fThumbnailTranscoderOptions = options;
    }

    public abstract void doTranscode() throws Exception;

    public abstract int getFPS();

    protected abstract void release();

}
