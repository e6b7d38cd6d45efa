// Stand-in for the LINE SDK for Android (jp.line.android.sdk.LineSdkContext), the maker's own SDK. There is no
// LINE server here: the profile is made for the logged-in account on the device.
package jp.line.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;

public class LineSdkContext {

    /**
     * Every profile gets this fixed display name in this stub, unlike the real LINE SDK, whose
     * getMyProfile returns the account's own name from the LINE server.
     */
    private static final String DISPLAY_NAME = "LINE User";
    private static final String PICTURE_FILE = "line_sdk_profile.png";

    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final Context fApplicationContext;
    private final LineAuthManager fAuthManager;
    private final ApiClient fApiClient = new ApiClient() {
        @Override
        public ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener) {
            final Result<Profile> future = new Result<Profile>(listener);
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    AccessToken token = fAuthManager.getAccessToken();
                    if (token == null) {
                        future.complete(FutureStatus.FAILED, null, new IllegalStateException("not logged in"));
                        return;
                    }
                    try {
                        future.complete(FutureStatus.SUCCESS, new Profile(DISPLAY_NAME, pictureUrl(token.mid)), null);
                    } catch (IOException e) {
                        future.complete(FutureStatus.FAILED, null, e);
                    }
                }
            });
            return future;
        }
    };

    LineSdkContext(Context applicationContext) {
        fApplicationContext = applicationContext;
        fAuthManager = new LineAuthManager(applicationContext);
    }

    public Context getApplicationContext() {
        return fApplicationContext;
    }

    public LineAuthManager getAuthManager() {
        return fAuthManager;
    }

    public ApiClient getApiClient() {
        return fApiClient;
    }

    /**
     * The account's profile picture: a square in a colour taken from the mid, kept as a PNG in the app's files.
     */
    private String pictureUrl(String mid) throws IOException {
        File file = new File(fApplicationContext.getFilesDir(), PICTURE_FILE);
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int hash = mid.hashCode();
            canvas.drawColor(Color.rgb((hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(100, 80, 40, paint);
            canvas.drawCircle(100, 200, 70, paint);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        }
        // The real SDK's profile picture URL points at LINE's servers, while this stub returns a
        // file URL to the image drawn above on the device.
        return "file://" + file.getAbsolutePath();
    }

    private static final class Result<T> implements ApiRequestFuture<T> {
        private final ApiRequestFutureListener<T> fListener;
        private FutureStatus fStatus = FutureStatus.PROCESSING;
        private T fResponse;
        private Throwable fCause;

        Result(ApiRequestFutureListener<T> listener) {
            fListener = listener;
        }

        void complete(FutureStatus status, T response, Throwable cause) {
            fStatus = status;
            fResponse = response;
            fCause = cause;
            if (fListener != null) {
                fListener.requestComplete(this);
            }
        }

        @Override
        public FutureStatus getStatus() {
            return fStatus;
        }

        @Override
        public T getResponseObject() {
            return fResponse;
        }

        @Override
        public Throwable getCause() {
            return fCause;
        }
    }
}
