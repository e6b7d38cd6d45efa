/*
 * Builds click listeners that follow or unfollow a user and report the outcome through
 * FollowListener. The three overloads differ only in what they do to a view: nothing, marking a
 * view selected after a successful follow, or toggling a checkbox on tap. Each one delegates to
 * requestFollow, which rejects logged-out users and self-follows with a toast, asks for
 * confirmation before an unfollow, and otherwise follows at once.
 */
package com.linecorp.moments.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.UIHelper;

public class FollowHelper {

    /**
     * onSuccess receives true after a follow and false after an unfollow; onError receives the API
     * error.
     */
    public static interface FollowListener {
        void onSuccess(boolean addFollow);

        void onError(Exception e);
    }

    public static View.OnClickListener getFollowOnClickListener(final Activity activity, final User user, final FollowListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFollow(user, activity, listener);
            }
        };
    }

    public static View.OnClickListener getFollowOnClickListener(final View view, final Context context, final User user, final FollowListener listener) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the view selected once the follow request has succeeded.
                requestFollow(user, context, new FollowListener() {
                    @Override
                    public void onSuccess(boolean addFollow) {
                        // An unfollow leaves the selected state untouched, and the caller's
                        // listener is called in both cases.
                        if (addFollow && !view.isSelected()) {
                            view.setSelected(true);
                        }
                        listener.onSuccess(addFollow);
                    }

                    @Override
                    public void onError(Exception e) {
                        listener.onError(e);
                    }
                });
            }
        };
    }

    public static View.OnClickListener getFollowOnClickListener(final CheckBox checkbox, final Context context, final User user, final FollowListener listener) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox flips at tap time, before the login and self checks run and before
                // any request is sent.
                checkbox.setChecked(!checkbox.isChecked());
                requestFollow(user, context, listener);
            }
        };
    }

    private static void requestFollow(final User user, final Context context,
                                      final FollowListener listener) {

        // A logged-out user, or a tap on the user's own entry, only gets a toast, and the listener
        // is not called.
        if (!AccountHelper.isLogin()) {
            UIHelper.toast(context.getString(R.string.login_alert_msg));
        } else if (user.getUserId().equals(AccountHelper.getCurrentUser().getUserId())) {
            UIHelper.toast("자신을 Follow 할 수 없습니다.");
        } else if (Integer.valueOf(1).equals(user.getAlreadyFollowing())) {
            // Only an alreadyFollowing value of exactly 1 reaches this branch; null or any other
            // value goes on to follow. The unfollow request is sent only from the dialog's
            // onConfirm, and the dialog message names the user.
            String message = String.format(
                    context.getResources().getString(R.string.unfollow_msg), user.getDisplayName());
            UIHelper.confirm(context, null, message,
                    context.getResources().getString(R.string.follow_cancel), null,
                    new ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            ApiHelper.unFollow(context,
                                    Long.toString(user.getUserId()),
                                    new ApiListener<ApiResponse>() {

                                        @Override
                                        public void onSuccess(ApiResponse result) {
                                            listener.onSuccess(false);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            listener.onError(e);
                                        }
                                    });
                        }
                    });
        } else {

            // A user who is not yet followed is followed without a confirmation step, and success
            // reports true.
            ApiHelper.follow(context, Long.toString(user.getUserId()),
                    new ApiListener<ApiResponse>() {

                        @Override
                        public void onSuccess(ApiResponse result) {
                            listener.onSuccess(true);
                        }

                        @Override
                        public void onError(Exception e) {
                            listener.onError(e);
                        }
                    });
        }
    }
}
