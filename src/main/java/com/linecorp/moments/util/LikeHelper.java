/*
 * Toggles a like on a feed item from its like button. onLikeOrDislike checks its arguments and the
 * login, then uses the button's selected state to choose between like and unlike. The matching API
 * callback updates the feature's likeCount and alreadyLike, the button text and selection, and
 * posts a LikeEvent. Errors go to showErrorPopup, which keeps at most one rate-limit dialog in the
 * static field.
 */
package com.linecorp.moments.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;

import org.greenrobot.eventbus.EventBus;

public class LikeHelper {

    /**
     * Holds the rate-limit dialog currently shown, or null. It is cleared when that dialog is
     * dismissed or replaced.
     */
    private static MaterialDialog dialog;

    /**
     * Returns true only when a like request was sent; an unlike, bad arguments or a missing user
     * return false. The value reflects that a request was sent, not its outcome, which arrives
     * later.
     */
    public static boolean onLikeOrDislike(Activity context, Feature data, View view) {
        boolean isLike = false;

        if (context == null || data == null || view == null) {
            MyLog.e("onLikeOrDislike illegalParameter");
        } else if (AccountHelper.getCurrentUser() == null) {
            // With no logged-in user, a login prompt is shown instead of any request.
            UIHelper.loginConfirm(context);
        } else {
            TextView likeView = (TextView)view;
            // The view's selected state, not the feature data, decides whether the item counts as
            // already liked.
            if (alreadyLike(likeView)) {
                requestDislikeFeed(context, likeView, data);
            } else {
                requestLikeFeed(context, likeView, data);
                isLike = true;
            }
        }
        return isLike;
    }

    private static void requestLikeFeed(final Context context, final TextView likeView, final Feature data) {
        ApiHelper.likeFeed(
            context,
            FeatureHelper.getFeatureId(data),
            new ApiListener<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    ((SimpleFeature) data).setInt("likeCount", data.getInt("likeCount", 0) + 1);
                    ((SimpleFeature) data).setInt("alreadyLike", 1);
                    // The text shows the count just stored, so a likeCount of 4 is written and
                    // displayed as 5.
                    likeView.setText("" + data.getInt("likeCount", 0));
                    likeView.setSelected(true);
                    EventBus.getDefault().post(new LikeEvent((data)));
                }

                @Override
                public void onError(Exception e) {
                    showErrorPopup(context, e);
                }
            }
        );
    }

    private static void requestDislikeFeed(final Context context, final TextView likeView, final Feature data) {
        ApiHelper.disLikeFeed(
            context,
            FeatureHelper.getFeatureId(data),
            new ApiListener<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    ((SimpleFeature) data).setInt("likeCount", data.getInt("likeCount", 0) - 1);
                    ((SimpleFeature) data).setInt("alreadyLike", 0);
                    // Unlike mirrors the like path: the count drops by one, for example from 5 to
                    // 4, the button is deselected and the event carries true.
                    likeView.setText("" + data.getInt("likeCount", 0));
                    likeView.setSelected(false);
                    EventBus.getDefault().post(new LikeEvent((data), true));
                }

                @Override
                public void onError(Exception e) {
                    showErrorPopup(context, e);
                }
            }
        );
    }

    private static boolean alreadyLike(View likeView) {
        return likeView.isSelected();
    }

    private static void showErrorPopup(Context context, Exception e) {
        // Any earlier dialog is closed first, so at most one dialog from here stays open.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Only MyException codes are handled. EXCEED_LIMIT_REQUEST opens a dialog, NOT_FOUND shows
        // a toast, and any other error shows nothing.
        if (e instanceof MyException) {
            MyException ex = (MyException)e;
            ApiResultCode code = ex.getResultCode();

            if (code == ApiResultCode.EXCEED_LIMIT_REQUEST) {
                final MaterialDialog shown = new MaterialDialog.Builder(context)
                                            .title(context.getString(R.string.like_block_msg1))
                                            .content(context.getString(R.string.like_block_msg2))
                                            .positiveText(R.string.com_ok)
                                            .show();
                // The listener clears the field only if the field still points at this dialog, so
                // dismissing an older dialog cannot erase the reference to a newer one.
                shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (dialog == shown) {
                            dialog = null;
                        }
                    }
                });
                dialog = shown;
            } else if (code == ApiResultCode.NOT_FOUND) {
                UIHelper.toast(context.getString(R.string.del_video_msg));
            }
        }
    }
}
