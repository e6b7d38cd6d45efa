/*
 * Job run when new external images appear: each triggered URI goes to Scanner.checkUri, then the
 * trigger is registered again.
 */
package com.linecorp.moments;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Uri;
import android.util.Log;

import com.linecorp.moments.process.Scanner;
import com.linecorp.moments.util.UIHelper;

public class MediaContentJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("MediaContentJob", "onStartJob");


        Uri[] uris = params.getTriggeredContentUris();
        // The platform may report no URIs, for example when too many changed at once.
        if(uris != null) {
            for(Uri uri : uris) {
                Log.d("MediaContentJob", "uri:" + uri);
                Scanner.checkUri(UIHelper.CONTEXT, uri);
            }
        }
        // A content trigger fires once, so it is scheduled again for the next new image.
        ((MyApplication) getApplication()).addCameraEventTrigger();
        // false tells the scheduler the work is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
