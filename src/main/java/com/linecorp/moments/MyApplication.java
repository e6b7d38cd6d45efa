/*
 * Sets up the process on start. It stores itself in a static field, initializes the logging,
 * social, network, analytics, language and location helpers, and configures the shared image
 * loader. On Android N and later it registers a job that fires when new external images are added.
 * It then reads the lastScanTime preference, stored as two comma-separated millisecond times, and
 * either requests a media scan from the second one or seeds the preference on first launch.
 */
package com.linecorp.moments;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.elvivan.avf.AVF;
import com.linecorp.moments.growthy.GrowthyManager;
import com.linecorp.moments.process.Scanner;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.LanHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.SpriteImageHandler;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyVolley;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nelo2.android.NeloSendMode;
import com.nhncorp.nelo2.annotation.NeloConf;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.File;
import java.io.IOException;

import jp.line.android.sdk.LineSdkContextManager;

@NeloConf(collectorUrl = "log-collector.example",
        debug = true,
        enableSendLogCatEvents = true,
        enableSendLogCatMain = true,
        enableSendLogCatRadio = true,
        projectName = "LINE_Moments",
        sendMode = NeloSendMode.ALL,
        serverPort = 10006)
public class MyApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getApplication returns null until the application object is created.
     */
    private static MyApplication instance;

    public static Application getApplication() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the helpers below are initialized with it.
        instance = this;

        //AVF 에 Context 를 알려준다.
        AVF.init(instance);

        LocationHelper.init(instance);
        NeloLog.init(this, "log-collector.example", 10006, "LINE_Moments", BuildConfig.VERSION_NAME + "." + BuildConfig.PHASE.toString());
        FacebookSdk.sdkInitialize(this);
        LineSdkContextManager.initialize(this);

        //volley 띄우기
        MyVolley.init(this);

        //GA 등록하기
        AnalyticsTrackers.init(this);

        //외부 언어설치 파일 선언
        LanHelper.initLan(this);
        //언어 최신 버전 구하기
        LanHelper.requestLatestVersion();


        GrowthyManager.start(this);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // 30% of the maximum heap, clamped to 10–30 MiB. A 256 MiB heap gives 76.8 MiB, capped to
        // 30 MiB; a 24 MiB heap gives 7.2 MiB, raised to 10 MiB.
        final int MEMORY_CACHE_SIZE = Math.min(Math.max((int) (Runtime.getRuntime().maxMemory() * 0.30F), 10 * 1024 * 1024), 30 * 1024 * 1024);
        MyLog.d("=========== MEMORY_CACHE_SIZE: " + MEMORY_CACHE_SIZE);

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileCount(1024)
                .diskCacheSize(256 * 1024 * 1024)
                .imageDecoder(new BaseImageDecoder(false) {
                    @Override
                    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {


                        // Load calls can pass the string "sprite" as the downloader extra to have
                        // the cached file decoded by SpriteImageHandler.
                        Object type = imageDecodingInfo.getExtraForDownloader();
                        Bitmap bitmap;
                        String url = imageDecodingInfo.getOriginalImageUri();
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // The sprite path reads the file from the disk cache rather than from the
                        // decoding info's stream.
                        File file = imageLoader.getDiskCache().get(url);
                        // Constant-first equals keeps a null extra on the default path.
                        if ("sprite".equals(type)) {
                            bitmap = SpriteImageHandler.decodeBitmap(file);
                        } else {
                            bitmap = super.decode(imageDecodingInfo);
                        }
                        return bitmap;
                    }
                })


                .memoryCacheSize(MEMORY_CACHE_SIZE)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(options);

        // Other uses of ImageLoader.getInstance() need this init to have run first.
        ImageLoader.getInstance().init(config.build());

        // Media Folders Scanner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            addCameraEventTrigger();
        }

        String lastScanTime = PreferenceHelper.getSharedPreference("lastScanTime", null);
        long currentTime = System.currentTimeMillis();
        if(lastScanTime != null) {
            String[] time = lastScanTime.split(",");
            // Example: a stored "1000,2000" passes 2000 and the current time.
            Scanner.requestExtMediaScan(UIHelper.CONTEXT, Long.parseLong(time[1]), currentTime, true, 3);
        } else {
            // First launch records the current time as both parts, so the next launch has a start
            // time to read.
            PreferenceHelper.setSharedPreference("lastScanTime", currentTime + "," + currentTime);
        }
    }

    /**
     * Called here and again by MediaContentJob after each run. Job id 0 is reused, so each
     * schedule replaces the pending job rather than adding another.
     */
    @SuppressLint("NewApi")
    void addCameraEventTrigger() {
        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo.TriggerContentUri uri =
                new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        JobInfo.Builder jb =
                new JobInfo.Builder(0, new ComponentName(this, MediaContentJob.class))
                        .addTriggerContentUri(uri);
        js.schedule(jb.build());
    }


}
