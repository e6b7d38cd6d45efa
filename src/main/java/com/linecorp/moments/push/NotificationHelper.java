/*
 * Builds and posts the app's single system notification for an incoming push. showPushNotification
 * first filters the payload by keycode. It then prepares a builder whose tap intent reopens
 * MainActivity with the payload re-serialized as JSON, and loads the other user's profile image
 * asynchronously. The notification is posted from the loader callback, so nothing appears until
 * loading finishes or fails. A loaded image is cut to a circle by getCircleBitmap and scaled to
 * SCALE_SIZE for the large icon. Posting, the pending intent and removal all use NOTIFICATION_ID,
 * so a new push replaces the previous notification.
 */
package com.linecorp.moments.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.gson.Gson;
import com.linecorp.moments.R;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class NotificationHelper {

    /**
     * Shared by the PendingIntent request code, notify and cancel; one fixed id means at most one
     * notification from this class is visible at a time.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Side length in pixels of the large icon, computed once from UIHelper.dp2px(64.0F) when the
     * class loads.
     */
    private static final int SCALE_SIZE = UIHelper.dp2px(64.0F);

    public static void showPushNotification(Context context, Notification data) {
        // A null payload, a null type or keycode, or a keycode outside the four accepted in
        // isNotificationTarget ends here with no notification.
        if (isNotificationTarget(data)) {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("notification", new Gson().toJson(data));
            // FLAG_UPDATE_CURRENT with the fixed request code makes an existing pending intent
            // take the newest JSON extra, so a tap delivers the latest push.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder is final because the loader callbacks build and post it after this
            // method has returned. The small icon is the white drawable on API 21 and above, else
            // the app icon. The content text uses the keycode's enum name as a string resource
            // name and formats the other user's display name into it.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setCategory(NotificationCompat.CATEGORY_PROMO)
                    .setContentTitle(context.getResources().getString(R.string.svc_name))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setColor(Color.parseColor("#7692a8"))
                    .setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.noti_white : R.mipmap.app_icon)
                    .setContentText(String.format(getString(context, data.getType().getKeycodeEnum().name()), data.getOtherUser().getDisplayName()));

            // Posting happens only in the failure and completion callbacks; the cancellation
            // callback keeps SimpleImageLoadingListener's empty body, so a cancelled load posts
            // nothing.
            setProfile(data.getOtherUser().getImageUrl(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the notification is still posted, just without a large icon.
                    notifyNotification(context, builder.build());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage == null) {
                        // A null bitmap falls back to the bundled default profile drawable, so the
                        // large icon is still set.
                        loadedImage = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.profile_img_default));
                    }
                    Bitmap circleBitmap = getCircleBitmap(loadedImage);
                    // Filtering is off, so the circle is scaled to a SCALE_SIZE square by
                    // nearest-neighbour sampling.
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(circleBitmap, SCALE_SIZE, SCALE_SIZE, false);
                    builder.setLargeIcon(scaleBitmap);
                    notifyNotification(context, builder.build());
                }
            });
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Other drawables are rendered into a new
     * ARGB_8888 bitmap at their intrinsic size, and a drawable reporting -1 there makes
     * createBitmap throw IllegalArgumentException.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must cover the canvas before draw, or the drawable paints into empty bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * The output side is the smaller source dimension. An opaque circle is drawn, then the source
     * is drawn with SRC_IN so only pixels inside the circle remain. The source is placed at its
     * own rect from the top-left, so a 120x80 image gives an 80x80 output from its left 80
     * columns, not a centred crop.
     */
    @NonNull
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final float roundPx;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Integer division happens before widening to float: an 81-pixel side gives radius 40,
            // leaving the last row and column outside the circle.
            roundPx = bitmap.getHeight() / 2;
        } else {
            roundPx = bitmap.getWidth() / 2;
        }
        final Canvas canvas = new Canvas(output);
        // Fills with fully transparent so the corners outside the circle stay transparent after
        // compositing.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);
        // Set after the circle is drawn, so only the bitmap draw is masked by it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private static void notifyNotification(Context context, android.app.Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private static void setProfile(String profileUrl, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(profileUrl, ThumbnailHelper.DEFAULT_USER_IMAGE_OPTIONS, listener);
    }

    private static boolean isNotificationTarget(com.linecorp.moments.model.Notification data) {
        boolean result = false;
        if (data != null && data.getType() != null && data.getType().getKeycodeEnum() != null) {
            Notification.Keycode keycode = data.getType().getKeycodeEnum();
            if (keycode != null) {
                switch (keycode) {
                    case noti_follow_msg:
                    case noti_comm_msg:
                    case noti_like_msg:
                    case noti_clike_msg:
                        result = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    private static String getString(Context context, String keycode) {
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(keycode, "string", context.getPackageName());
        return context.getResources().getString(resId);
    }

    public static void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

}
