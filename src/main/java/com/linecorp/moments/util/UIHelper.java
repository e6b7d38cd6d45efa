/*
 * Static helpers for the app's Android screens: dp/px conversion, an in-layout toast view that
 * slides in and out, snackbars, alert, select and confirm dialogs, system-bar and screen
 * measurement, a box blur for bitmaps, shared-element fragment transitions, RecyclerView spacing
 * and compact number text. The toast helpers share static state (the view, a pending hide
 * runnable, its handler and the running animator), so setToastView must be called before
 * toast(String) does anything. Static initializers build the default transition set and fade only
 * on API 21 and later, and fill the suffix table used by toNumberFormat. CONTEXT and DENSITY are
 * read from MyApplication when the class loads, so the application object must exist before first
 * use.
 */
package com.linecorp.moments.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linecorp.moments.MyApplication;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.common.widget.SpriteImageView;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.naver.maroon.feature.Feature;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import jp.naver.common.android.notice.commons.StringUtils;

public class UIHelper {

    /**
     * Milliseconds shared by the slide, the transition set and the fade built in the static block
     * below.
     */
    public static final int TRANSITION_DURATION = 150;
    public static final long SPRITE_DELAY = 60;
    public static final Uri INTRO_VIDEO = Uri.parse("file:///android_asset/intro.mp4");
    /**
     * Last snackbar shown, kept so snackBar can dismiss it before showing the next one.
     */
    private static Snackbar sSnackbar;
    /**
     * Toast view that toast(String) animates; null until setToastView is called.
     */
    private static View fToastView;
    /**
     * Non-null only while a hide is pending: the hide runnable sets it back to null, which keeps
     * that runnable from acting twice.
     */
    private static Handler fToastHandler;
    private static Runnable fToastRunnable;
    /**
     * Show or hide animator currently running, cancelled when a new message arrives.
     */
    private static ObjectAnimator fToastAnim;
    private static Toast sToast;
    /**
     * Cached screen size in pixels; 0 means not measured yet.
     */
    private static int fScreenWidth;
    private static int fScreenHeight;
    /**
     * Powers of 1000 mapped to suffixes, searched with floorEntry in toNumberFormat.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();
    public static Context CONTEXT = MyApplication.getApplication()
            .getApplicationContext();
    public static Handler HANDLER = new Handler(Looper.getMainLooper());
    public static TransitionSet DEFAULT_TS = null;
    public static Transition DEFAULT_FADE = null;
    /**
     * Pixels per dp, read once at class load.
     */
    private static float DENSITY = CONTEXT.getResources().getDisplayMetrics().density;

    /**
     * Rounds to the nearest pixel: at density 2.625, 43 dp is 112.875 and becomes 113.
     */
    public static int dp2px(float dp) {
        return Math.round(DENSITY * dp);
    }

    /**
     * Inverse of dp2px without rounding, so the result may be fractional.
     */
    public static float px2dp(int px) {
        return (float) px / DENSITY;
    }

    /**
     * When a different view replaces one with a hide still pending, the queued hide is removed and
     * run at once, so the old view animates away instead of staying on screen.
     */
    public static void setToastView(View toast) {
        if (fToastView != null && !fToastView.equals(toast) && fToastHandler != null) {
            fToastHandler.removeCallbacks(fToastRunnable);
            fToastRunnable.run();
        }
        fToastView = toast;
        // The close button hides at once; the handler check skips it when no hide is pending.
        fToastView.findViewById(R.id.toast_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fToastHandler != null) {
                            fToastHandler.removeCallbacks(fToastRunnable);
                            fToastRunnable.run();
                        }
                    }
                });
    }

    /**
     * Falls back to toString() when the throwable has no message, so the toast never shows null.
     */
    public static void toast(Throwable t) {
        t.printStackTrace();
        String msg = t.getMessage();
        toast(msg != null ? msg : t.toString());
    }

    /**
     * Safe to call when nothing is pending: the runnable does nothing once fToastHandler is null,
     * and a copy still queued in the handler later finds it null too.
     */
    public static void hideToastView() {
        if (fToastRunnable != null) {
            fToastRunnable.run();
        }
    }

    /**
     * Does nothing until setToastView has supplied a view.
     */
    public static void toast(String msg) {
        if (fToastView != null) {
            // Drops the pending hide so the 2.5 second timer restarts for the new message.
            if (fToastHandler != null) {
                fToastHandler.removeCallbacks(fToastRunnable);
            }
            if (fToastAnim != null) {
                fToastAnim.cancel();
            }
            ((TextView) fToastView.findViewById(R.id.toast_text)).setText(msg);
            fToastView.setVisibility(View.VISIBLE);

            // Starts from the smaller of 43 dp and the current offset, so a view caught partway
            // down resumes from where it is; a view already at offset 0 animates from 0 to 0.
            fToastAnim = ObjectAnimator.ofFloat(fToastView, "translationY",
                    Math.min(dp2px(43), fToastView.getTranslationY()), 0);
            fToastAnim.setInterpolator(new DecelerateInterpolator());
            fToastAnim.setDuration(300);
            fToastAnim.start();

            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one, normally the main thread.
            fToastHandler = new Handler();
            fToastRunnable = new Runnable() {
                @Override
                public void run() {
                    if (fToastHandler != null) {
                        fToastAnim = null;
                        // Slides the view down by 43 dp, the same distance the show animation
                        // starts from.
                        fToastAnim = ObjectAnimator.ofFloat(fToastView, "translationY", 0, dp2px(43));
                        fToastAnim.setInterpolator(new DecelerateInterpolator(2));
                        fToastAnim.setDuration(300);
                        fToastAnim.start();
                        fToastAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE is set only when the animation ends; if a new message
                                // cancels it, the view stays visible.
                                fToastView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        fToastHandler = null;
                    }
                }
            };
            // Hides the message 2500 ms after it was shown unless another toast or a close
            // restarts the cycle.
            fToastHandler.postDelayed(fToastRunnable, 2500);
        }
    }

    /**
     * Dismisses any earlier snackbar first so at most one is on screen.
     */
    public static void snackBar(View view, String msg) {
        snackBarDismiss();
        sSnackbar = Snackbar
                .make(view, msg, Snackbar.LENGTH_LONG);
        sSnackbar.show();
    }
    public static void snackBarDismiss() {
        if (sSnackbar != null) {
            sSnackbar.dismiss();
        }
    }

    /**
     * Reads the platform status_bar_height dimension; the identifier is 0 when it is absent, and
     * then 0 is returned.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = CONTEXT.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = CONTEXT.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * On API 17 and later, subtracts the usable display height from the real one, e.g. real 1920
     * minus usable 1794 gives 126. Older devices with a hardware menu key are taken to have no
     * navigation bar; otherwise the platform navigation_bar_height dimension is used.
     */
    @SuppressLint("NewApi")
    public static int getSoftKeyHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) CONTEXT
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight) {
                result = realHeight - usableHeight;
            }
        } else {
            boolean hasMenuKey = ViewConfiguration.get(CONTEXT).hasPermanentMenuKey();
            if (!hasMenuKey) {
                Resources resources = CONTEXT.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen",
                        "android");
                if (resourceId > 0) {
                    result = resources.getDimensionPixelSize(resourceId);
                }
            }
        }
        return result;
    }

    /**
     * Overwrites all four margins, and only when the layout params support margins; otherwise the
     * view is left as is. The bottom margin for the soft keys is applied only on API 21 and later.
     */
    public static void applySystemUiMargin(ViewGroup vg) {
        ViewGroup.LayoutParams lp = vg.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (Build.VERSION.SDK_INT >= 21) {
                mlp.setMargins(0, UIHelper.getStatusBarHeight(), 0, UIHelper.getSoftKeyHeight());
            } else {
                mlp.setMargins(0, UIHelper.getStatusBarHeight(), 0, 0);
            }
            vg.setLayoutParams(mlp);
        }
    }

    /**
     * Zeroes every margin, including any set in the layout XML, not just those added by
     * applySystemUiMargin.
     */
    public static void cancelSystemUiMargin(ViewGroup vg) {
        ViewGroup.LayoutParams lp = vg.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(0, 0, 0, 0);
            vg.setLayoutParams(mlp);
        }
    }

    /**
     * Scales down first, e.g. 1080x1920 at 0.25 gives 270x480, then runs three box-blur passes per
     * channel to approximate a Gaussian. The result is the scaled bitmap, not the input size, and
     * alpha is dropped so every pixel is opaque.
     */
    public static Bitmap blur(Bitmap bitmap, float scaleFactor , int radius) {
        int width = (int) (bitmap.getWidth() * scaleFactor);
        int hight = (int) (bitmap.getHeight() * scaleFactor);
        Bitmap btImage = Bitmap.createScaledBitmap(bitmap, width, hight, false);

        int radiusR1, radiusR2;
        int[] rsource = new int[width * hight], rtarger = new int[width * hight],
                gsource = new int[width * hight], gtarget = new int[width * hight],
                bsource = new int[width * hight], bTarger = new int[width * hight],
                oriPixels = new int[width * hight];
        // Pixels are read row by row, so pixel (w, h) sits at index h * width + w in every array
        // below.
        btImage.getPixels(oriPixels, 0, width, 0, 0, width, hight);

        // 將source 分離出 RGB
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < hight; h++) {
                // Alpha bits are masked away; each channel array holds values 0 to 255.
                bsource[h * width + w] = oriPixels[h * width + w] & 0x000000ff;
                gsource[h * width + w] = (oriPixels[h * width + w] & 0x0000ff00) >> 8;
                rsource[h * width + w] = (oriPixels[h * width + w] & 0x00ff0000) >> 16;
            }
        }

        // 開始模糊
        // 計算取多少 sample 以及所 sample 位置
        radiusR1 = (int) Math.floor(Math.sqrt(radius * 12 * radius / 3 + 1)) / 2;
        radiusR2 = ((int) Math.floor(Math.sqrt(radius * 12 * radius / 3 + 1)) + 2) / 2;

        // 因為 Gaussian filter dimensional 可拆分要對 RGB 三個 array 做，依次為寬 與 高
        int[][] pixels = {rsource, gsource, bsource};
        int[][] target = {rtarger, gtarget, bTarger};
        // Each blurWidth call writes its result into its second array, so the three calls leave
        // the final data in the target arrays, which is why the loop below reads rtarger, gtarget
        // and bTarger.
        for (int p = 0; p < 3; p++) {
            blurWidth(pixels[p], target[p], width, hight, radiusR1);
            blurWidth(target[p], pixels[p], width, hight, radiusR1);
            blurWidth(pixels[p], target[p], width, hight, radiusR2);
        }

        // 將 bitmap 設成 blur 化的 bitmap
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < hight; h++) {
                // Rebuilds each pixel with full alpha from the three blurred channels.
                oriPixels[h * width + w] =
                        0xff000000 | rtarger[h * width + w] << 16 | gtarget[h * width + w] << 8 |
                                bTarger[h * width + w];
            }
        }
        btImage.setPixels(oriPixels, 0, width, 0, 0, width, hight);

        return btImage;
    }

    /**
     * Blurs along rows and then columns despite the name. The source array is overwritten with the
     * row-blurred data and the final result lands in targer. A running window sum is updated by
     * one sample in and one sample out per step instead of being summed again each time.
     */
    public static void blurWidth(int[] source, int[] targer, int width, int hight, int radius) {

        // windowSum carries from one step to the next within a row or column and is reset at its
        // first element.
        int minX, maxX, minY, maxY, widthCount = 1, endY, endX;
        int startY, startX;
        int windowSum = 1;

        // copy from , copy to , 要 copy 的長度(array 始終要相同)
        System.arraycopy(source, 0, targer, 0, source.length);

        // 寬度的 blur
        for (int h = 0; h < hight; h++) {
            // First and last flat index of row h, used to clamp the window so it never wraps into
            // the next row.
            startX = h * width;
            endX = (h + 1) * width - 1;
            for (int w = 0; w < width; w++) {
                // 取得所 sample 範圍
                minX = Math.max(startX, h * width + w - radius);
                maxX = Math.min(endX, h * width + w + radius);
                widthCount = maxX - minX + 1;
                // Only the first pixel of a row sums its whole window; later pixels update the
                // sum.
                if (w == 0) {
                    int sum = 0;
                    for (int x = minX; x <= maxX; x++) {
                        sum += targer[x];
                    }
                    // 算平均值並設回去
                    source[h * width + w] = sum / widthCount;
                    windowSum = sum;
                } else {
                    // 如果有小於0 不用加
                    if ((h * width + w - 1 - radius) >= startX) {
                        windowSum -= targer[h * width + w - 1 - radius];
                    }
                    // 如果有大於最大值就不用加
                    if ((h * width + w + radius) <= endX) {
                        windowSum += targer[h * width + w + radius];
                    }
                    // Dividing by the clamped window size keeps edges correct: width 10, radius 2
                    // averages indexes 0 to 2 (3 samples) at w = 0 and 0 to 3 (4 samples) at w =
                    // 1, where nothing leaves and index 3 enters.
                    source[h * width + w] = windowSum / widthCount;
                }
            }
        }

        // 高的 blur
        for (int w = 0; w < width; w++) {
            startY = w;
            endY = startY + (hight - 1) * width;
            for (int h = 0; h < hight; h++) {
                minY = Math.max(startY, h * width + w - radius * width);
                maxY = Math.min(endY, h * width + w + radius * width);
                // Counts rows, not indexes: the distance between the clamped ends divided by
                // width, plus one.
                widthCount = 1 + (maxY - minY) / width;
                if (h == 0) {
                    int sum = 0;
                    for (int y = minY; y <= maxY; y += width) {
                        sum += source[y];
                    }
                    targer[h * width + w] = sum / widthCount;
                    windowSum = sum;
                } else {
                    // 如果有小於0 則不加
                    if ((h * width + w - width - radius * width) >= startY) {
                        // The sample leaving the window lies radius + 1 rows above the current
                        // pixel.
                        windowSum -= source[h * width + w - width - radius * width];
                    }
                    // 如果有大於最大值，就不用加
                    if ((h * width + w + radius * width) <= endY) {
                        windowSum += source[h * width + w + radius * width];
                    }
                    targer[h * width + w] = windowSum / widthCount;
                }
            }
        }
    }

    /**
     * The context is cast to Activity, so passing any other context throws ClassCastException.
     */
    public static void select(Context context, String[] items,
                              DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        SelectDialog frag = new SelectDialog();
        frag.setButtons(items);
        frag.setOkListener(okListener);
        frag.setCancelListener(cancelListener);
        frag.show(((Activity) context).getFragmentManager(), "dialog");
    }

    public static void alert(Context context, String message) {
        alert(context, message, null);
    }

    /**
     * The default OK button only dismisses the dialog.
     */
    public static void alert(Context context, String message, String title) {
        alert(context, message, title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public static void alert(Context context, String message, String title,
                             DialogInterface.OnClickListener onClickOk) {
        // Returns quietly when there is no context or the activity is finishing, so no dialog is
        // shown over a closing screen.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(context.getResources().getString(R.string.com_ok),
                onClickOk);
        // Not cancelable, so only the OK button closes the dialog.
        alert.setCancelable(false);
        if (StringUtils.isNotBlank(title)) {
            alert.setTitle(title);
        }
        alert.setMessage(message);
        alert.show();
    }

    public static void confirm(Activity activity, String message,
                               ConfirmListener confirmListener) {
        // Title and button texts left null are passed through for CommonConfirmDialog to handle.
        confirm(activity, null, message, null, confirmListener);
    }

    public static void confirm(Activity activity, String message,
                               String okText, ConfirmListener confirmListener) {
        confirm(activity, null, message, okText, confirmListener);
    }

    public static void confirm(Activity activity, String title,
                               String message, String okText, ConfirmListener confirmListener) {
        confirm(activity, title, message, okText, null, confirmListener);
    }

    public static void confirm(Context context, String title,
                               String message, final String okText, final String cancelText,
                               final ConfirmListener confirmListener) {
        // Any exception while building or showing the dialog, including a non-Activity context
        // failing the cast, is swallowed and no dialog appears.
        try {
            CommonConfirmDialog frag = new CommonConfirmDialog();
            frag.setTitle(title);
            frag.setMessage(message);
            frag.setOkText(okText);
            frag.setCancelText(cancelText);
            frag.setConfirmListener(confirmListener);

            frag.show(((Activity) context).getFragmentManager(), "dialog");
        } catch (Exception e) {
        }
    }

    // Login alert
    public static void loginConfirm(final Context context) {

        // Labels come from resources; confirming starts LoginActivity from the given context.
        String message = context.getResources().getString(R.string.login_alert_msg);
        String ok = context.getResources().getString(R.string.com_login);
        String cancel = context.getResources().getString(R.string.com_cancel);

        confirm(context, null, message, ok, cancel, new ConfirmListener() {

                    // Makes sure each dialog's listener tracks the cancel event at most once.
                    boolean sentGA = false;

                    @Override
                    public void onConfirm() {
                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_login_tap_popup_login_cancel);
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        if (!sentGA) {
                            AnalyticsTrackers.getInstance()
                                    .trackEvent(R.array.event_login_tap_popup_login_cancel);
                            sentGA = true;
                        }
                    }
                }
        );
    }

    /**
     * The side is an edge constant passed to setSlideEdge; available from API 21 only.
     */
    @TargetApi(21)
    public static Slide getSlideTransition(int side) {
        Slide slide = new Slide();
        slide.setSlideEdge(side);
        slide.setDuration(TRANSITION_DURATION);
        return slide;
    }

    public static void setEndFragmentTransition(ImageView sharedImageView,
                                                FragmentTransaction ft, final Feature feature,
                                                final EndFragment fragment) {
        // Defaults: the fragment is not told when the transition starts but is told when it ends.
        setEndFragmentTransition(sharedImageView, ft, feature, fragment, false, true);
    }

    /**
     * Does nothing below API 21. The feature id becomes the transition name on both the view and
     * the transaction, so the view in EndFragment must carry the same name to be matched.
     */
    public static void setEndFragmentTransition(ImageView sharedImageView,
                                                FragmentTransaction ft, final Feature feature,
                                                final EndFragment fragment, final boolean callSartTransition, final boolean callEndTransition) {
        if (Build.VERSION.SDK_INT >= 21) {
            // The bitmap comes from a SpriteImageView or a BitmapDrawable; for any other drawable
            // it stays null and the fragment gets null as its background image.
            Bitmap image = null;
            if (sharedImageView instanceof SpriteImageView) {
                image = ((SpriteImageView) sharedImageView).getBitmap();
            } else {
                Drawable d = sharedImageView.getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    image = ((BitmapDrawable) d).getBitmap();
                }
            }
            sharedImageView.setTransitionName(Long.toString(feature.getId()));
            ft.addSharedElement(sharedImageView, Long.toString(feature.getId()));

            // DEFAULT_TS is one static set shared by every call, so this listener removes itself
            // on end or cancel; until then it hears every transition run through that set.
            DEFAULT_TS.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    if (callSartTransition) {
                        fragment.onTransitionStart();
                    }
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // Always true here, since the whole block already requires API 21.
                    if (Build.VERSION.SDK_INT >= 19) {
                        DEFAULT_TS.removeListener(this);
                    }

                    if (callEndTransition) {
                        fragment.onTransitionEnd();
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        DEFAULT_TS.removeListener(this);
                    }
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            // Size and image are captured from the source view before the transaction runs so the
            // fragment can lay out its shared element to match.
            fragment.setSharedElementWidth(sharedImageView.getWidth());
            fragment.setSharedElementHeight(sharedImageView.getHeight());
            fragment.setSharedElementBackgroundImage(image);

            fragment.setSharedElementEnterTransition(DEFAULT_TS);
            fragment.setExitTransition(DEFAULT_FADE);
            fragment.setEnterTransition(DEFAULT_FADE);
        }
    }

    public static void setUserProfileFragmentTransition(RoundImageView sharedImageView,
                                                        FragmentTransaction ft, final UserProfileFragment fragment) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Uses the name the view already carries, so the target view in UserProfileFragment
            // must use the same name; both start and end callbacks are always delivered.
            ft.addSharedElement(sharedImageView, sharedImageView.getTransitionName());

            DEFAULT_TS.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    fragment.onTransitionStart();
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        DEFAULT_TS.removeListener(this);
                    }

                    fragment.onTransitionEnd();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        DEFAULT_TS.removeListener(this);
                    }
                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            fragment.setSharedElementEnterTransition(DEFAULT_TS);
            fragment.setExitTransition(DEFAULT_FADE);
            fragment.setEnterTransition(DEFAULT_FADE);
        }
    }

    /**
     * Scans the whole installed-application list and returns true on an exact package-name match;
     * a null name matches nothing.
     */
    public static boolean isAppInstalled(String pkgName) {
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = CONTEXT.getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }


    public static Bitmap viewToBitmap(View rootView) {
        Bitmap bitmap = null;
        // Returns null when there is no view or it has not been laid out yet (zero width or
        // height).
        if (rootView != null && rootView.getWidth() != 0 && rootView.getHeight() != 0) {
            rootView.setDrawingCacheEnabled(true);
            // Lays the view out at the origin with its current size before the drawing cache is
            // built.
            rootView.layout(0, 0, rootView.getWidth(), rootView.getHeight());
            rootView.buildDrawingCache();
            bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }


    /**
     * The first measured value is kept for the life of the process and is not refreshed if the
     * orientation later changes.
     */
    public static int getScreenWidth() {
        if (fScreenWidth > 0) {
            return fScreenWidth;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        fScreenWidth = dm.widthPixels;
        return fScreenWidth;
    }

    public static int getScreenHeight() {
        if (fScreenHeight > 0) {
            return fScreenHeight;
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        fScreenHeight = dm.heightPixels;
        return fScreenHeight;
    }

    /**
     * One column: a 1 dp gap above every item except the first, and no side or bottom offsets.
     */
    public static RecyclerView.ItemDecoration ITEM_DECOR_FOR_COL_1 = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;

            int position = parent.getChildLayoutPosition(view);
            int space = UIHelper.dp2px(1);
            if(position == 0)
            {
                outRect.top = 0;
            }
            else
            {
                outRect.top = space;
            }
        }
    };

    /**
     * Two columns: positions 0 and 1 form the top row with no top gap; odd positions sit on the
     * right with a 1 dp left gap, so position 5 gets 1 dp on top and 1 dp on the left.
     */
    public static RecyclerView.ItemDecoration ITEM_DECOR_FOR_COL_2 = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.right = 0;
            outRect.bottom = 0;

            int position = parent.getChildLayoutPosition(view);
            boolean left = (position % 2 == 0);
            boolean first = (position < 2);

            int space = UIHelper.dp2px(1);
            if(first)
                outRect.top = 0;
            else
                outRect.top = space;

            if(left)
                outRect.left = 0;
            else
                outRect.left = space;

        }
    };

    /**
     * Three columns: every item, including the first row, gets a 1 dp top gap, and positions not
     * divisible by 3 get a 1 dp left gap, e.g. position 4.
     */
    public static RecyclerView.ItemDecoration ITEM_DECOR_FOR_COL_3 = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            outRect.right = 0;
            outRect.bottom = 0;

            int position = parent.getChildLayoutPosition(view);
            boolean left = (position % 3 == 0);

            int space = UIHelper.dp2px(1);
            outRect.top = space;
            if(left)
                outRect.left = 0;
            else
                outRect.left = space;

        }
    };

    static {
        // Below API 21 DEFAULT_TS and DEFAULT_FADE stay null; every caller that uses them checks
        // the API level first.
        if(Build.VERSION.SDK_INT >= 21) {

            TransitionSet ts = new TransitionSet();
            // Bounds, transform and image changes run together over 150 ms with a decelerating
            // curve.
            ts.setOrdering(TransitionSet.ORDERING_TOGETHER);
            ts.setDuration(TRANSITION_DURATION);
            ts.addTransition(new ChangeBounds());
            ts.addTransition(new ChangeTransform());
            ts.addTransition(new ChangeImageTransform());
            ts.setInterpolator(new DecelerateInterpolator(2));

            Transition fade = new Fade().setDuration(TRANSITION_DURATION);

            DEFAULT_FADE = fade;
            DEFAULT_TS = ts;
        }
    }

    static {
        // floorEntry picks the largest key not above the value, choosing both the divisor and its
        // suffix.
        SUFFIXES.put(1000L, "k");
        SUFFIXES.put(1000000L, "M");
        SUFFIXES.put(1000000000L, "G");
        SUFFIXES.put(1000000000000L, "T");
        SUFFIXES.put(1000000000000000L, "P");
        SUFFIXES.put(1000000000000000000L, "E");
    }

    public static String toNumberFormat(long value) {
        // Negating Long.MIN_VALUE would overflow, so it is moved up by one before the sign is
        // split off.
        if (value == Long.MIN_VALUE) return toNumberFormat(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + toNumberFormat(-value);
        // Below 10000 the plain number is shown with grouping separators from the default locale,
        // e.g. 9999 as 9,999.
        if (value < 10000) return String.format("%,d", value);

        Map.Entry<Long, String> e = UIHelper.SUFFIXES.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit: 1,500,000 over 100,000 gives
        // 15, and 12,345 over 100 gives 123.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only for a single-digit whole part with a non-zero tenth: 15 gives
        // 1.5M, 20 gives 2M, and 123 gives 12k.
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public static void scrollToTop(final RecyclerView rv) {
        // Jumps no further than position 20 before the smooth scroll.
        scrollToTop(rv, 20);
    }

    /**
     * When the first visible item is beyond startPosition, the list jumps there first so the
     * smooth scroll only animates across a few items: from item 150 it jumps to 20, then glides to
     * 0. An empty list or an unbound child, which reports -1, skips the jump.
     */
    public static void scrollToTop(final RecyclerView rv,final int startPosition) {
        int firstVisibleItemPosition = 0;
        if(rv.getChildCount() > 0) {
            firstVisibleItemPosition = rv.getChildAdapterPosition(rv.getChildAt(0));
        }
        if(firstVisibleItemPosition > startPosition) {
            rv.scrollToPosition(startPosition);
        }
        rv.smoothScrollToPosition(0);
    }

    /**
     * Shows the fixed capacity_msg text in a plain alert through the single-button alert overload.
     */
    public static void showError(final Context context, Throwable e) {

        UIHelper.alert(context, context.getString(R.string.capacity_msg));
    }
}
