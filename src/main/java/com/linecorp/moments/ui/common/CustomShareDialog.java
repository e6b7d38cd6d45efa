/*
 * Shows a translucent, dimmed dialog with a row of share buttons for one Feature and runs the
 * chosen share path when a button is tapped. setData must come before the dialog is created,
 * because onCreate calls setView, which reads fData through FeatureHelper for the share URL. The
 * link-based buttons use that URL directly: the Facebook share dialog, the Twitter app or web
 * intent, and the clipboard. The file-based buttons go through share(). After a permission check,
 * prepare() downloads the feature's video on a background thread and hands it to
 * MediaHelper.repeatVideoForDuration; share() then registers the file in MediaStore and sends it
 * with ACTION_SEND.
 */
package com.linecorp.moments.ui.common;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.exoplayer.upstream.DataSpec;
import com.elvivan.avf.AsyncListener;
import com.elvivan.avf.util.OkHttpDataSource;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.MediaHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomShareDialog extends BaseDialog {

    /**
     * Writes the bitmap as a quality-100 JPEG to external-storage/folder/name.jpg, creating the
     * folder first if needed. It returns the path relative to the storage root, so folder "a" and
     * name "b" give "/a/b.jpg". It returns null when opening or writing the file throws.
     */
    public static String saveBitmaptoJpeg(Bitmap bitmap, String folder, String name) {
        String ex_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Get Absolute Path in External Sdcard
        String foler_name = "/" + folder + "/";
        String file_name = name + ".jpg";
        String string_path = ex_storage + foler_name;

        FileOutputStream out = null;
        try {

            File file_path;
            file_path = new File(string_path);
            // If mkdirs fails, the FileOutputStream constructor throws FileNotFoundException and
            // the method falls through to return null.
            if (!file_path.isDirectory()) {
                file_path.mkdirs();
            }
            out = new FileOutputStream(string_path + file_name);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            return foler_name + file_name;

        } catch (FileNotFoundException exception) {
        } catch (IOException exception) {
        }

        return null;
    }


    /**
     * One button in the share row: setView draws fImageRes as the button background and runs
     * fOnClick when the cell is tapped.
     */
    public class ShareType {
        private int fImageRes;
        private Runnable fOnClick;
        String fType;

        ShareType(String type, int imageRes, Runnable onclick) {
            fType = type;
            fOnClick = onclick;
            fImageRes = imageRes;
        }
    }

    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 30000;//30sec
    /**
     * Inflated in onCreate; setView then looks up list_view, contents, copy_alert and btn_cancel
     * inside it.
     */
    private int LAYOUT = R.layout.share_dialog;
    /**
     * Read by onBackPressed; when false, the back key leaves the dialog open.
     */
    private boolean fDissmissOnBackPress = true;
    private Feature fData;
    private Context fContext;
    private Bitmap fBitmap;
    /**
     * Chooses between the end-page and following-page analytics event arrays that each button
     * reports.
     */
    private boolean fFromEndPage;

    /**
     * Defaults fromEndPage to false, so the following-page events are tracked.
     */
    public void setData(Feature data, Context ctx) {
        setData(data, ctx, false);
    }

    /**
     * Must run before the dialog is shown. The Facebook path casts fContext to Activity and
     * share() casts it to MainActivity.
     */
    public void setData(Feature data, Context ctx, boolean fromEndPage) {
        fData = data;
        fContext = ctx;
        fFromEndPage = fromEndPage;
    }

    public CustomShareDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

    }

    public CustomShareDialog(Context context, String title, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public CustomShareDialog(Context context, String title, String content,
                             View.OnClickListener leftListener,
                             View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Replaces the no-op default listener below.
     */
    public void addEventListener(final ReportDialogListener e) {
        this.customListener = e;
    }

    public interface ReportDialogListener {
        void onClickReport(int stringResId);
    }

    /**
     * Starts as a no-op implementation, so the field holds a listener even when addEventListener
     * is never called.
     */
    private ReportDialogListener customListener = new ReportDialogListener() {
        @Override
        public void onClickReport(int stringResId) {
        }
    };


    private Integer[] reportText = {
            R.string.rpt_reason1, R.string.rpt_reason2, R.string.rpt_reason3
            , R.string.rpt_reason4, R.string.rpt_reason5, R.string.rpt_reason6
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        int color = ContextCompat.getColor(getContext(), R.color.black60);
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The dim amount is the colour's alpha scaled to 0..1; for example, an alpha of 153 gives
        // 153 / 255 = 0.6.
        lpWindow.dimAmount = Color.alpha(color) / 255.0f;
        getWindow().setAttributes(lpWindow);
        getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The content view has to be set before setView, which finds its views by id.
        setContentView(LAYOUT);


        setView();
    }

    private void setView() {
        // Computed once and captured by the link-based button actions.
        final String shareUrl = FeatureHelper.getShareUrl(fData);

        Log.d("Share", ">>>>>>> ShareUrl:" + shareUrl);
        // The order of this array is the left-to-right order of the buttons.
        final ShareType[] typeArray = new ShareType[]{
                new ShareType("LINE", R.drawable.end_img_share_line_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_line :
                                R.array.event_share_menu_following_line
                        );
                        // Passes no activity name and direct=false, so the video goes through a
                        // chooser limited to this package.
                        share("jp.naver.line.android", null, false);

                    }
                }),
                new ShareType("FACEBOOK", R.drawable.end_img_share_facebook_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_fb :
                                R.array.event_share_menu_following_fb);
                        ShareLinkContent link = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).build();
                        // Needs fContext to be an Activity; the share dialog is shown on it, and
                        // this dialog is then dismissed.
                        ShareDialog sd = new ShareDialog((Activity) fContext);
                        sd.show(link, ShareDialog.Mode.AUTOMATIC);

                        dismiss();

                    }
                }),
                new ShareType("INSTAGRAM", R.drawable.end_img_share_instagram_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_instagram :
                                R.array.event_share_menu_following_instagram);
                        // direct=true skips the chooser and starts the intent on the package
                        // straight away.
                        share("com.instagram.android", null, true);

                    }
                }),
                new ShareType("TWITTER", R.drawable.end_img_share_twitter_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_twitter :
                                R.array.event_share_menu_following_twitter);
                        // With the app installed, the URL is sent as plain text to that package.
                        // Otherwise a tweet web intent is opened with the URL encoded into its
                        // query.
                        if(UIHelper.isAppInstalled("com.twitter.android")) {
                            Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                            tweetIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                            tweetIntent.setType("text/plain");
                            tweetIntent.setPackage("com.twitter.android");

                            CustomShareDialog.this.getContext().startActivity(tweetIntent);

                        }else {
                            //no twitter app found, open the web intent instead
                            Intent i = new Intent();
                            i.putExtra(Intent.EXTRA_TEXT, shareUrl);
                            i.setAction(Intent.ACTION_VIEW);
                            try {
                                // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
                                i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(shareUrl, "UTF-8")));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            CustomShareDialog.this.getContext().startActivity(i);

                        }
                        // Runs after either branch, so this button always closes the dialog.
                        dismiss();
                    }
                }),
                new ShareType("COPY", R.drawable.end_img_share_link_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_link :
                                R.array.event_share_menu_following_link);

                       android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = android.content.ClipData.newPlainText("text/plain",shareUrl);
                       clipboard.setPrimaryClip(clip);

                        // The copy button does not dismiss. It hides the button row and shows the
                        // copy confirmation inside the same dialog.
                        findViewById(R.id.contents).setVisibility(View.GONE);
                        findViewById(R.id.copy_alert).setVisibility(View.VISIBLE);

                    }
                }),
                new ShareType("OTHER", R.drawable.end_img_share_more_01, new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTrackers.getInstance().trackEvent(
                            fFromEndPage ? R.array.event_share_menu_end_page_more :
                                R.array.event_share_menu_following_more);
                        // A null package skips the install check, and the resulting chooser is not
                        // limited to any app.
                        share(null, null, false);

                    }
                })

        };


        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup listView = (ViewGroup) findViewById(R.id.list_view);

        // Spacer cells go between buttons only, so six types give eleven children: six cells and
        // five spacers.
        for (int i = 0; i < typeArray.length; i++) {
            if (i != 0) {
                View emptycell = inflater.inflate(R.layout.share_dialog_empty_cell, listView, false);
                listView.addView(emptycell);
            }

            View cell = inflater.inflate(R.layout.share_dialog_cell, listView, false);
            ImageButton button = (ImageButton) cell.findViewById(R.id.btn_image);
            button.setBackgroundResource(typeArray[i].fImageRes);
            listView.addView(cell);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
            // Weight 1 on every button cell makes the buttons split the remaining width evenly.
            lp.weight = 1.0f;
            cell.setLayoutParams(lp);

            // Copied into a final local so the anonymous listener can capture the index.
            final int finalI = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeArray[finalI].fOnClick.run();
                }
            });
        }
        // Wires the cancel button once the rows exist.
        addEvent();
    }

    /**
     * packageName limits the target app, and shareActivityName, if given, picks an exact component
     * within it. direct chooses whether the user sees a chooser.
     */
    private void share(String packageName, String shareActivityName, boolean direct) {
        // If a named app is missing, only its store page opens. The dialog is not dismissed in
        // this branch.
        if(packageName != null && !UIHelper.isAppInstalled(packageName)) {
            // target app not installed, open its store page
            Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
            CustomShareDialog.this.getContext().startActivity(intent);
        }
        else {
            ((MainActivity) fContext).checkPermission(() -> {
                CustomShareDialog.this.prepare(new AsyncListener<File>() {
                    @Override
                    public void onResult(File result) {
                        // A null file means the download or the repeat step threw, and nothing is
                        // shared.
                        if (result != null) {
                            // save file to multimedia (public folder)
                            ContentValues content = new ContentValues(4);
                            content.put(MediaStore.Video.VideoColumns.TITLE, "Moments");
                            content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis());
                            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            content.put(MediaStore.Video.Media.DATA, result.toString());

                            ContentResolver resolver = CustomShareDialog.this.getContext().getContentResolver();
                            // Inserting the file path into MediaStore yields the content URI
                            // placed in EXTRA_STREAM.
                            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);


                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/mp4");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_SUBJECT, "#linemoments");
                            share.putExtra(Intent.EXTRA_TITLE, "#linemoments");
                            share.putExtra(Intent.EXTRA_TEXT, fData.getString("title", "#linemoments"));
                            // The channel id is read as an integer resource and sent as a string
                            // extra.
                            share.putExtra("channelId", String.valueOf(getContext().getResources().getInteger(R.integer.line_channel_id)));

                            // With no package, the intent is left open to any app that handles
                            // video/mp4.
                            if (packageName != null) {
                                if (shareActivityName != null)
                                    share.setClassName(packageName, shareActivityName);
                                else
                                    share.setPackage(packageName);
                            }
                            Context context = CustomShareDialog.this.getContext();
                            if (!direct)
                                share = Intent.createChooser(share, "Share to");
                            context.startActivity(share);
                        }
                    }
                });
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

            // Dismisses right after the permission request is issued, without waiting for the
            // download. The later callback still uses this dialog's context.
            dismiss();
        }
    }

    private void addEvent() {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    @Override
    public void hide() {
        super.hide();
    }

    public void setDismissOnBackPress(boolean b) {
        fDissmissOnBackPress = b;
    }

    @Override
    public void onBackPressed() {

        // When the flag is false the back press is swallowed and the dialog stays.
        if (fDissmissOnBackPress) {
            super.onBackPressed();
        }
    }



    public void setLayerType(int type) {

    }

    public void setBackImage(Bitmap bm) {
        fBitmap = bm;
    }

    /**
     * Streams the feature's video into an internal temp file, then writes the repeated version to
     * an external share file. It reports the external file, or null on any exception, to the
     * listener on the main thread.
     */
    private void prepare(AsyncListener<File> listener) {
        // download the video and repeat it in the background
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // The target is in external storage so the MediaStore entry and other apps can
                // reach it; the raw download stays in internal storage.
                File targetFile = FileHelper.getExternalShareTempFile("share_", ".mp4");

                OkHttpDataSource http = new OkHttpDataSource(OkHttpDataSource.getClient(), "AVF", null, null);
                File tempFile = null;
                FileOutputStream outStream = null;
                try {
                    DataSpec dataSpec = new DataSpec(FeatureHelper.getVideoUri(fData));
                    http.open(dataSpec);

                    tempFile = FileHelper.getInternalTempFile("share_temp_", ".mp4");
                    tempFile.getParentFile().mkdirs();
                    targetFile.getParentFile().mkdirs();

                    outStream = new FileOutputStream(tempFile);
                    // Copies in 5 KB chunks until the data source's read returns -1 at end of
                    // stream.
                    byte[] buff = new byte[5 * 1024];
                    int read;
                    while ((read = http.read(buff, 0, buff.length)) != -1) {
                        outStream.write(buff, 0, read);
                    }
                    outStream.flush();
                    outStream.close();
                    http.close();

                    // The duration argument is 3 * 1000 = 3000 ms.
                    MediaHelper.repeatVideoForDuration(tempFile, targetFile, 3 * 1000);
                    tempFile.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, whether network, file or repeat step, nulls the target so the
                    // listener receives null.
                    targetFile = null;
                } finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Closing again in finally covers the paths where an exception skipped the
                    // closes above; errors here are ignored.
                    try {
                        http.close();
                    } catch (Exception ignored) {
                    }
                    // Removes the internal download on every path, including failures.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return targetFile;
            }

            @Override
            protected void onPostExecute(File file) {
                // onPostExecute runs on the main thread, so the listener can start activities
                // directly.
                listener.onResult(file);
            }
        };
        // Uses the thread pool executor so the download runs alongside other AsyncTasks instead of
        // on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
