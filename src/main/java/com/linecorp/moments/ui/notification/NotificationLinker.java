/*
 * Opens the screen that a tapped notification points to. goLink first tells the server the
 * notification was checked, without waiting for or acting on the reply. It then switches on the
 * notification's type: report types open a profile fragment with no user set, follow opens the
 * follower's profile, and comment, comment-like and like open the feed detail screen. The detail
 * paths first fetch the feed by id, then wrap the result in an EndAdapter that EndFragment pages
 * through; the comment path also opens the comment section. Each path replaces the main content
 * frame and adds to the back stack.
 */
package com.linecorp.moments.ui.notification;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.SimplePageResult;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;

import java.util.Collections;

public class NotificationLinker {

    public static void goLink(Activity context, Notification data, View rootView, ImageView transitionView) {
        checkNotiItem(context, data);
        // Types without a case only get the checked call.
        switch (data.getType().getKeycodeEnum()) {
            case rpt_prodel_msg:
                // Report detection notification
            case rpt_nmdel_msg:
                // Report detection notification
            case rpt_biodel_msg:
                // Force Change Notification
                moveToProfile(context, null);
                break;
            case noti_follow_msg:
                // 누군가가 나를 following했을때
                moveToProfile(context, data.getOtherUser());
                break;
            case noti_comm_msg:
            case noti_clike_msg:
                // 내아이템에 누군가 comment를 달았을때 또는 comment에 좋아요 했을때
                moveToComment(context, data, rootView, transitionView);
                break;
            case noti_like_msg:
                // 내아이템에 누군가 좋아요 했을때
                moveToEnd(context, data, rootView, transitionView);
                break;
        }
    }

    private static void checkNotiItem(Activity context, Notification data) {
        ApiHelper.checkNotiItem(context, data.getId(), new ApiListener<ApiResponse>(){

            @Override
            public void onSuccess(ApiResponse result) {
                // do nothing
            }

            @Override
            public void onError(Exception e) {
                // Failures are only logged; navigation has already continued without this reply.
                MyLog.e("checkNotiItem", e);
            }
        });
    }

    private static void moveToProfile(Activity activity, User otherUser) {
        // With a null user, no id or image URL is set on the fragment.
        UserProfileFragment fragment = new UserProfileFragment();
        if (otherUser != null) {
            fragment.setUserId(String.valueOf(otherUser.getUserId()));
            fragment.setImageUrl(otherUser.getImageUrl());
        }
        // The activity must be a MainActivity, since its current fragment manager hosts the
        // content frame.
        FragmentTransaction ft = ((MainActivity) activity).getCurrentFragmentManager().beginTransaction();
        ft.replace(R.id.contents_frame, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    private static void moveToComment(final Activity activity, Notification data, final View rootView, final
    ImageView transitionView) {
        if (data.getFeedId() == null) {
            // A notification without a feed id cannot be opened, so this only logs.
            MyLog.e("[Notification] moveToComment feedId is null");
        } else {
            ApiHelper.getFeed(activity, data.getFeedId(), new ApiListener<FeedsResponse>() {

                @Override
                public void onSuccess(FeedsResponse result) {
                    // Uses the first item of the response, so the fetch must return at least one
                    // feed.
                    final Feature feature = result.getResult().getItems().get(0);
                    EndAdapter endAdapter = new EndAdapter() {

                        @Override
                        public PagingAdapter getBasePagingAdapter() {
                            // No list adapter backs this detail screen.
                            return null;
                        }

                        @Override
                        public void requestPageAsync(Page<Feature> page, ApiListener<PageResult<Feature>> l) {
                            // Every page request, whatever page is asked for, is answered with
                            // this one feed and a total hint of 1, so the detail screen holds a
                            // single item.
                            SimplePageResult<Feature> pr = new SimplePageResult<>();
                            pr.setResult(Collections.singletonList(feature));
                            pr.setTotalCountHint(1);
                            l.onSuccess(pr);
                        }
                    };
                    EndFragment endFragment = EndFragment.createInstance(endAdapter, feature, 0, rootView,
                            transitionView);
                    // Opening the comment section is what separates this path from moveToEnd.
                    endFragment.setOpenComment(true);
                    FragmentTransaction ft = ((MainActivity) activity).getCurrentFragmentManager().beginTransaction();
                    // A shared-element transition is set up only when a source image was given.
                    if (transitionView != null) {
                        UIHelper.setEndFragmentTransition(transitionView, ft, feature, endFragment);
                    }
                    ft.replace(R.id.contents_frame, endFragment);
                    ft.addToBackStack(null);
                    // commitAllowingStateLoss lets the commit go through even if the activity
                    // state was saved before the feed arrived.
                    ft.commitAllowingStateLoss();
                }

                @Override
                public void onError(Exception e) {
                    // On failure the user sees a toast and no navigation happens.
                    UIHelper.toast(e);
                }
            });
        }
    }

    private static void moveToEnd(final Activity activity, Notification data, final View rootView, final ImageView
            transitionView) {
        if (data.getFeedId() == null) {
            MyLog.e("[Notification] moveToEnd feedId is null");
        } else {
            ApiHelper.getFeed(activity, data.getFeedId(), new ApiListener<FeedsResponse>() {

                @Override
                public void onSuccess(final FeedsResponse result) {
                    final Feature feature = result.getResult().getItems().get(0);

                    EndAdapter endAdapter = new EndAdapter() {

                        @Override
                        public PagingAdapter getBasePagingAdapter() {
                            return null;
                        }

                        @Override
                        public void requestPageAsync(Page<Feature> page, ApiListener<PageResult<Feature>> l) {
                            // Unlike moveToComment, this returns the whole fetched page result,
                            // with its own items and counts, for any page requested.
                            l.onSuccess(result.getResult());
                        }
                    };
                    EndFragment endFragment = EndFragment.createInstance(endAdapter, feature, 0, rootView,
                            transitionView);
                    FragmentTransaction ft = ((MainActivity) activity).getCurrentFragmentManager().beginTransaction();
                    if (transitionView != null) {
                        UIHelper.setEndFragmentTransition(transitionView, ft, feature, endFragment);
                    }
                    ft.replace(R.id.contents_frame, endFragment);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }

                @Override
                public void onError(Exception e) {
                    UIHelper.toast(e);
                }
            });
        }
    }

}
