/*
 * Shows a light-themed dialog asking whether to follow friends automatically, and records the
 * answer in the "autoFollowing" preference. OK stores true and then asks the server to follow the
 * friends, while Later only stores false.
 */
package com.linecorp.moments.ui.following.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

public class ConfirmDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is not used; the one returned is the MaterialDialog
        // built below.
        super.onCreateDialog(savedInstanceState);

        // This shared context is used for the colors and the API call, while the builder itself is
        // tied to the hosting activity.
        final Context context = UIHelper.CONTEXT;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.theme(Theme.LIGHT);
        // Back press and outside taps do nothing, so the dialog only closes through OK or Later,
        // and each of them writes the preference. The fragment's own flag is set too, because the
        // fragment applies it to the dialog after this.
        builder.cancelable(false);
        setCancelable(false);
        builder.titleColor(ContextCompat.getColor(context, R.color.black_02));
        builder.contentColor(ContextCompat.getColor(context, R.color.black50));
        builder.negativeColor(ContextCompat.getColor(context, R.color.black40));
        builder.positiveColor(ContextCompat.getColor(context, R.color.blue_05));
        builder.content(getString(R.string.line_friend_auto));
        builder.positiveText(getString(R.string.com_ok));
        builder.negativeText(getString(R.string.com_later));

        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // The preference is written before the request starts, so it stays true even when
                // the request fails; a failure only shows a toast.
                PreferenceHelper.setSharedPreference("autoFollowing", true);
                ApiHelper.followingLineFriends(context, new ApiListener<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {

                    }

                    @Override
                    public void onError(Exception e) {
                        UIHelper.toast(e);
                    }
                });
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                PreferenceHelper.setSharedPreference("autoFollowing", false);
            }
        });

        return builder.build();
    }

}
