/*
 * Keeps an ordered registry of GPUImage filter classes with display names, and runs video
 * transcoding on a background thread. The static block fills FILTERS and FILTER_NAMES through
 * addFilter, so list position follows registration order and names are looked up by class.
 * transcode sets up an AVFTranscoder with the chosen filter, data source and output files. It runs
 * the transcoder on the shared thread pool and passes progress, errors and the resulting frame
 * rate to the caller's listener on the main thread.
 */
package com.linecorp.moments.util;

import android.os.AsyncTask;

import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFPTSProvider;
import com.elvivan.avf.AVFThumbnailTranscoder;
import com.elvivan.avf.AVFTranscoder;
import com.elvivan.avf.filter.AVFBalletFilter;
import com.elvivan.avf.filter.AVFFoodieCH1Filter;
import com.elvivan.avf.filter.AVFFoodieRO5Filter;
import com.elvivan.avf.filter.AVFFoodieSW1_60Filter;
import com.elvivan.avf.filter.AVFSlipt2Filter;
import com.elvivan.avf.filter.AVFSplit3Filter;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.ui.recording.filter.AVFBrokenBlend80Filter;
import com.linecorp.moments.ui.recording.filter.AVFComicBlend70Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class RecordingHelper {

    /**
     * Index order is registration order. GPUImageFilter itself, the library's pass-through filter,
     * comes first as "Origin".
     */
    public static final List<Class<? extends GPUImageFilter>> FILTERS =
            new ArrayList<Class<? extends GPUImageFilter>>();
    public static final Map<Class<?>, String> FILTER_NAMES = new HashMap<>();

    static {
        addFilter(GPUImageFilter.class, "Origin");
        addFilter(AVFFoodieSW1_60Filter.class, "Shiny");
        addFilter(AVFFoodieCH1Filter.class, "Lovely");
        addFilter(AVFBalletFilter.class, "Cool");
        addFilter(AVFFoodieRO5Filter.class, "Moonlight");
        addFilter(AVFBrokenBlend80Filter.class, "Shake");
        addFilter(AVFComicBlend70Filter.class, "Sketch");
        addFilter(AVFSlipt2Filter.class, "Twins");
        addFilter(AVFSplit3Filter.class, "Quad");
    }


    private static void addFilter(Class<? extends GPUImageFilter> clazz, String name) {
        FILTERS.add(clazz);
        FILTER_NAMES.put(clazz, name);
    }

    /**
     * Returns the started task so the caller can cancel it. The listener gets progress as floats,
     * then either onError with the recorded throwable or onComplete with the transcoder's
     * getFPS(). On cancellation it gets onError, with null if no error was recorded.
     */
    public static AsyncTask<Void, Float, Integer> transcode(final File output, final File thumbnail,
                                                         final AVFDatasource dataSource,
                                                         final Class<? extends GPUImageFilter> filterClass,
                                                         final AVFPTSProvider PSTProvider,
                                                         final AVFThumbnailTranscoder.Options options,
                                                         final AsyncProgressListener<Integer> listener) {
        final AsyncTask<Void, Float, Integer> exportTask = new AsyncTask<Void, Float, Integer>() {
            private Throwable fException;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Float... params) {
                listener.onProgressUpdate(params[0]);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                AVFTranscoder transcoder = AVFTranscoder.createTranscoder();
                transcoder.setThumbnailTranscoderOptions(options);
                transcoder.setFilterClass(filterClass);
                transcoder.setThumbnailOutputFile(thumbnail);
                transcoder.setOutputFile(output);
                transcoder.setInputDatasource(dataSource);
                transcoder.setPTSProvider(PSTProvider);
                // publishProgress hands each value to onProgressUpdate on the main thread. An
                // error is only stored in fException, to be reported once doInBackground returns.
                transcoder.setOnProgressUpdateListener(new AsyncProgressListener<Void>() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        Float[] params = {progress};
                        publishProgress(params);
                    }

                    @Override
                    public void onComplete(Void aVoid) {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        fException = throwable;
                    }
                });
                transcoder.transcode();
                return transcoder.getFPS();

            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onError(fException);
            }

            @Override
            protected void onPostExecute(Integer fps) {
                super.onPostExecute(fps);
                if (fException != null) {
                    listener.onError(fException);
                } else {
                    listener.onComplete(fps);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets several exports run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return exportTask;
    }
}
