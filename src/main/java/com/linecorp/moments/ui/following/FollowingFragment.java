/*
 * Shows the user's following feed as a paged RecyclerView list whose cells auto-play, with a stack
 * of upload progress cells above it. Each onCreateView builds a new Holder view, but one
 * RecyclerPagingAdapter is kept across view recreation: it is bound to the new RecyclerView there
 * and released in onDestroyView. Pages come from ApiHelper.getFollowing, and taps on cells open
 * end, comment and profile fragments in R.id.contents_frame. EventBus events, registered from
 * onCreate to onDestroy, trigger list refreshes, in-place item updates and rebuilds of the upload
 * cells from UploadingEvent.sCachedEvents. When scrolling stops, the cell nearest the list's
 * vertical center plays.
 */
package com.linecorp.moments.ui.following;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.CustomShareDialog;
import com.linecorp.moments.ui.common.adapter.ItemFilter;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.common.event.CreateFeedEvent;
import com.linecorp.moments.ui.common.event.DeleteFeedEvent;
import com.linecorp.moments.ui.common.event.FeatureEvent;
import com.linecorp.moments.ui.common.event.FollowEvent;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.event.UnFollowEvent;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.event.UploadingEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.end.CommentFragment;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.following.view.ConfirmDialog;
import com.linecorp.moments.ui.following.view.FollowingFeedCell;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.LikeHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FollowingFragment extends BaseNestedFragment {
    /**
     * Null between onDestroyView and the next onCreateView. Bus events can still arrive then,
     * because registration spans onCreate to onDestroy, so handlers that touch views check this
     * field first.
     */
    private Holder fHolder;
    /**
     * Created on the first onCreateView and kept when the view is rebuilt. It is bound to each new
     * RecyclerView and released in onDestroyView.
     */
    private RecyclerPagingAdapter fAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_following);
        // Registering here rather than in onCreateView lets list-changing events reach the adapter
        // while the view is destroyed; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh Holder inflates the layout every time, while the adapter from an earlier view is
        // reused.
        fHolder = new Holder(getContext());
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }
        // Playback is re-evaluated only when scrolling settles to idle, so cells do not start and
        // stop during a fling.
        fHolder.fRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && fHolder != null) {
                    fHolder.updatePlay();
                }
            }
        });
        // The login container shows unless the account is logged in and also has a user id; a
        // LoginEvent flips this later.
        fHolder.toggleView(AccountHelper.isLogin() && AccountHelper.getUserId() != null);
        fHolder.fRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after asking the adapter to reload, so it does not
                // wait for the page request to finish.
                fAdapter.refresh();
                fHolder.fRefresh.setRefreshing(false);
            }
        });
        fHolder.fLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_login_tap_page_login);

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        final Context context = getContext();
        //隠しアラート
        fHolder.fAlertOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming hides the alert, then opens ConfirmDialog on the activity's fragment
                // manager. It also stores show.following.alert as false, which the page-load
                // callback reads, so the layer stays hidden on later loads.
                fHolder.fAlertLayer.setVisibility(View.GONE);
                PreferenceHelper.setSharedPreference("show.following.alert", false);
                ConfirmDialog frag = new ConfirmDialog();
                frag.show(getActivity().getFragmentManager(), "dialog");
            }
        });
        // Attaches the kept adapter to this view's RecyclerView; onDestroyView pairs it with
        // releaseView.
        fAdapter.bindView(fHolder.fRv);
        return fHolder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached from the old RecyclerView before fHolder is dropped; the adapter
        // object itself stays for the next onCreateView.
        fAdapter.releaseView();
        fHolder = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fHolder != null) {
            // Pauses whichever cell last started playing; a later onResume or idle scroll can
            // start playback again.
            fHolder.stopPlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only the last played cell, without re-picking one; updatePlay chooses again on
        // the next idle scroll.
        if (PreferenceHelper.shouldAutoPlay()) {
            fHolder.startPlay();
        }
        updateUploadingView();
    }

    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        // After the auto-play setting changes, updatePlay stops playback when the setting is off,
        // or starts the centered cell when it is on.
        if(fHolder != null) {
            fHolder.updatePlay();
        }
    }


    @Subscribe
    public void onEvent(ProfileEvent event) {
        // Profile, like and comment events change fields of items already loaded, so they patch
        // those items through mappingEventData instead of reloading.
        mappingEventData(event);
    }

    @Subscribe
    public void onEvent(LikeEvent event) {
        mappingEventData(event);
    }

    @Subscribe
    public void onEvent(CommentEvent event) {
        mappingEventData(event);
    }

    @Subscribe
    public void onEvent(CreateFeedEvent createFeedEvent) {
        // A created or deleted post changes the list's contents, so the whole adapter is
        // refreshed.
        fAdapter.refresh();
    }

    @Subscribe
    public void onEvent(DeleteFeedEvent deleteFeedEvent) {
        fAdapter.refresh();
    }

    @Subscribe
    public void onEvent(UploadingEvent ue) {
        // Each upload event redraws every progress cell from the shared cache, not only the one
        // that changed.
        updateUploadingView();
    }

    @Subscribe
    public void onEvent(FollowEvent followEvent) {
        // Follow changes reload the list only while the view is destroyed, so the refresh happens
        // off screen.
        if(fHolder == null) {
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(UnFollowEvent unFollowEvent) {
        // Same rule as FollowEvent: refresh only while there is no view.
        if(fHolder  == null) {
            fAdapter.refresh();
        }
    }

    /**
     * Keeps one progress cell for each entry in UploadingEvent.sCachedEvents and redraws each cell
     * from its event. Cells are paired with events by position in the map's iteration order. Each
     * cell is tagged with its event's upload index so the buttons from createProgressCell can find
     * the event later. Returns at once when there is no view.
     */
    private void updateUploadingView() {
        if(fHolder == null) {
            return;
        }

        // Removes extra cells from the front: with 3 cells and 1 cached event, index 0 is removed
        // twice, leaving 1 cell.
        for (int i = fHolder.fProgressLayout.getChildCount(); i > UploadingEvent.sCachedEvents.size(); i--) {
            fHolder.fProgressLayout.removeViewAt(0);
        }

        // UIがまだない場合は作成する
        for (int i = fHolder.fProgressLayout.getChildCount(); i < UploadingEvent.sCachedEvents.size(); i++) {
            // Adds cells until the counts match: with 1 cell and 3 events, two new cells are
            // appended.
            fHolder.fProgressLayout.addView(createProgressCell());
        }

        // 進捗情報を更新する
        if (fHolder.fProgressLayout.getChildCount() == 0) {
            // An empty cache hides the whole progress area.
            fHolder.fProgressLayout.setVisibility(View.GONE);
        } else {
            fHolder.fProgressLayout.setVisibility(View.VISIBLE);
        }

        int i = 0;
        // After the two loops above, child count equals the cache size, so getChildAt has a cell
        // for each event.
        for (final UploadingEvent ue : UploadingEvent.sCachedEvents.values()) {
            View cell = fHolder.fProgressLayout.getChildAt(i++);
            // The tag is set again on every redraw, because a cell can be paired with a different
            // event after the cache shrinks.
            cell.setTag(ue.getUploadIndex());

            ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.progressBar);
            TextView progressText = (TextView) cell.findViewById(R.id.notice);
            ImageView uploadingImage = (ImageView) cell.findViewById(R.id.uploadingImage);

            final View retryButton = cell.findViewById(R.id.retryButton);
            final View shareButton = cell.findViewById(R.id.shareButton);

            // Both buttons start hidden so a cell does not keep a button from an earlier state;
            // the branches below show only the one that applies.
            retryButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            uploadingImage.setImageBitmap(ue.getBitmap());

            if (ue.hasDone()) {
                progressText.setText(getString(R.string.upload_finish));
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // A finished upload offers sharing only when its feature's status is 1, with 1
                // also passed to getInt as the default. Otherwise the button is INVISIBLE, so it
                // keeps its space in the layout.
                if (ue.getFeature().getInt("status", 1) == 1) {
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
            } else {
                // Progress is multiplied by 1000 and then truncated, so a progress of 0.5 sets 500
                // and 0.1234 sets 123.
                int per = (int) (100 * 10 * ue.getProgress());
                progressBar.setProgress(per);

                // 失敗した？
                if (ue.canRetry()) {
                    // A retryable upload is treated as failed: the bar hides and the retry button
                    // appears. Otherwise the bar shows for an upload still in progress.
                    progressText.setText(getString(R.string.upload_fail));
                    progressBar.setVisibility(View.INVISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                } else {
                    // 進行中
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                }

                // A restricted upload is dropped from the cache, the progress area is hidden, and
                // an alert explains the lock.
                if(ue.isRestricted()) {
                    UploadingEvent.sCachedEvents.remove(ue.getUploadIndex());
                    fHolder.fProgressLayout.setVisibility(View.GONE);

                    // A limit of zero or less means a permanent lock. A positive limit is added to
                    // the current time in milliseconds, so 3600000 shows a time one hour from now.
                    if (ue.getLimitDuration() <= 0) {
                        UIHelper.alert(getActivity(), getString(R.string.up_lock_forever));
                    } else {
                        long afterDate = System.currentTimeMillis() + ue.getLimitDuration();
                        String alertTime = StringHelper.getRestrictedTime(afterDate);
                        UIHelper.alert(getActivity(), String.format(getString(R.string.up_lock_until), alertTime));
                    }
                }
            }
        }
    }

    /**
     * アップロードの進捗表示のセルを生成する
     */
    private View createProgressCell() {
        // The listeners read the cell's tag at click time instead of holding an event, because
        // updateUploadingView re-tags cells as the cache changes. A missing tag or cache entry
        // makes each click do nothing.
        View cell = View.inflate(getContext(), R.layout.upload_progress_cell, null);

        View cancelButton = cell.findViewById(R.id.cancelButton);
        View retryButton = cell.findViewById(R.id.retryButton);
        View shareButton = cell.findViewById(R.id.shareButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer) cell.getTag();
                if (index != null) {
                    UploadingEvent ue = UploadingEvent.sCachedEvents.get(index);
                    if (ue != null) {
                        String msg, okButton;
                        // Cancel depends on the upload's state: a failed upload asks to delete it,
                        // a running one asks to stop it, and one that is neither is removed at
                        // once with no dialog.
                        if (ue.canRetry()) {
                            msg = getString(R.string.del_msg);
                            okButton = getString(R.string.com_delete);
                        } else if (ue.canCancel()) {
                            msg = getString(R.string.upload_stop_msg);
                            okButton = getString(R.string.com_stop);
                        } else {
                            UploadingEvent.sCachedEvents.remove(index);
                            updateUploadingView();
                            return;
                        }
                        final Integer finalIndex = index;
                        UIHelper.confirm(getActivity(),  null, msg, okButton, getString(R.string.com_cancel), new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // On confirm, the upload is cancelled before its entry leaves the
                                // cache, then the cells are rebuilt.
                                ue.cancel();
                                UploadingEvent.sCachedEvents.remove(finalIndex);
                                updateUploadingView();
                            }
                        });
                    }
                }
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer) cell.getTag();
                if (index != null) {
                    UploadingEvent ue = UploadingEvent.sCachedEvents.get(index);
                    if (ue != null) {
                        // Retry only calls the event; the cell's look changes the next time
                        // updateUploadingView runs.
                        ue.retry();
                    }
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer index = (Integer) cell.getTag();
                if (index != null) {
                    UploadingEvent ue = UploadingEvent.sCachedEvents.get(index);
                    if (ue != null) {
                        // アップロード完了後のキャッシュを削除
                        UploadingEvent.sCachedEvents.remove(index);
                        updateUploadingView();
                        // The event is still held in a local variable, so its feature can be
                        // shared even though its cache entry and cell are already gone.
                        Feature feature = ue.getFeature();

                        // Logged-out users get the login prompt instead of the share dialog; the
                        // cache entry has been removed in either case.
                        if (!AccountHelper.isLogin()) {
                            UIHelper.loginConfirm(getContext());
                        } else {
                            CustomShareDialog dialog = new CustomShareDialog(getContext());
                            dialog.setData(feature, getContext());
                            dialog.show();
                        }
                    }
                }
            }
        });

        return cell;
    }

    /**
     * Runs the event's own apply on each loaded Feature through an ItemFilter. When the adapter's
     * apply returns true, visible cells are redrawn with updateView. Does nothing before the
     * adapter exists.
     */
    private void mappingEventData(final FeatureEvent event) {
        if (fAdapter != null) {
            if (fAdapter.apply(new ItemFilter<Feature>() {
                @Override
                public boolean accept(Feature data) {
                    return (event.apply(data));
                }
            }))
            {
                fAdapter.updateView();
            }
        }
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        // Both the container toggle and the reload need the view, so a login change while the view
        // is destroyed is not applied here; onCreateView checks the login state again.
        if (fHolder != null) {
            fHolder.toggleView(event.isLogin());
            fAdapter.refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void scrollToTop() {
        if (fHolder != null) {
            // Besides scrolling the list back, this expands the app bar with animation so the
            // header is visible again.
            UIHelper.scrollToTop(fHolder.fRv, 5);
            fHolder.fAppBar.setExpanded(true, true);
        }
    }

    private RecyclerPagingAdapter createAdapter() {
        // fLastClickTime and fSelf live on the adapter, so the click debounce is shared by all
        // cells, and the end screen is handed this same adapter instance.
        return new RecyclerPagingAdapter<Feature, FollowingFeedCell>(50) {
            private long fLastClickTime;
            private PagingAdapter fSelf = this;
            @Override
            protected void onRequestPageAsync(Page page, final ApiListener listener) {
                // Each page request also sets up the header area from the first item of the
                // response, then always hands the result on to the adapter's listener.
                ApiHelper.getFollowing(getActivity(), page, new ApiListener<FeedsResponse>() {
                    @Override
                    public void onSuccess(FeedsResponse result) {
                        // Only a non-empty result with a live view touches the header; an empty
                        // page leaves the header and alert as they were.
                        if (result.getResult().getItems().size() > 0 && fHolder != null) {
                            View emptyHeader = fHolder.findViewById(R.id.empty_header_view);
                            // If the first item is marked recommendUserFeed, the empty header
                            // shows above it. Otherwise the header hides, and unless autoFollowing
                            // is set, the alert layer shows while show.following.alert is still
                            // true, its default.
                            if (result.getResult().getItems().get(0).getBoolean("recommendUserFeed", false)) {
                                emptyHeader.setVisibility(View.VISIBLE);
                            } else {
                                emptyHeader.setVisibility(View.GONE);
                                boolean autoFollowing = PreferenceHelper.getSharedPreference("autoFollowing", false);
                                if (!autoFollowing) {
                                    if (PreferenceHelper.getSharedPreference("show.following.alert", true)) {
                                        fHolder.fAlertLayer.setVisibility(View.VISIBLE);
                                    } else {
                                        fHolder.fAlertLayer.setVisibility(View.GONE);

                                    }
                                }
                            }
                        }
                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // NOT_FOUND empties the list by setting the count to 0. Every other error
                        // is passed on to the listener.
                        if (e instanceof MyException) {
                            MyException ex = (MyException) e;
                            if (ApiResultCode.NOT_FOUND == ex.getResultCode()) {
                                setCount(0);
                            } else {
                                listener.onError(e);
                            }
                        } else {
                            listener.onError(e);
                        }
                    }
                });
            }

            @Override
            protected FollowingFeedCell onCreateView() {
                FollowingFeedCell cell = new FollowingFeedCell(FollowingFragment.this.getContext());
                return cell;
            }

            @Override
            protected void onUpdateView(FollowingFeedCell view) {
                // Redraws a cell from the Feature it already holds, without binding new data.
                view.updateInfo(view.getData());
            }

            @Override
            protected void onBindData(final FollowingFeedCell cell, Feature data, int position) {
                // A new Listener is set on every bind, so per-listener state such as fInProgress
                // starts fresh whenever a cell is rebound.
                cell.setTag(position);
                cell.setData(data);

                cell.setListener(new FollowingFeedCell.Listener() {

                    @Override
                    public void onClickCell(Feature data, int position) {
                        // Taps within 500 ms of the last opened end screen are dropped.
                        // fLastClickTime is set only after the transaction, so after a commit at
                        // 1000, a tap at 1300 is ignored and a tap at 1600 opens.
                        if (System.currentTimeMillis() - fLastClickTime < 500) {
                            //連打防止
                            return;
                        }

                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_following_list_tap_all_contents);

                        // The end screen gets this adapter plus its own page loader. That loader
                        // shows errors as a toast and does not call the listener's onError.
                        EndFragment fragment = EndFragment.createInstance(new EndAdapter() {
                            @Override
                            public PagingAdapter getBasePagingAdapter() {
                                return fSelf;
                            }

                            @Override
                            public void requestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                                ApiHelper.getFollowing(FollowingFragment.this.getContext(), page, new ApiListener<FeedsResponse>() {
                                    @Override
                                    public void onSuccess(FeedsResponse result) {
                                        listener.onSuccess(result.getResult());
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        UIHelper.toast(e);
                                    }
                                });
                            }
                        }, data, position, fHolder, cell);

                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                        UIHelper.setEndFragmentTransition(cell.getBackgroundImage(), ft, data, fragment, true, true);
                        // Transition names need API 21, so the profile block is a shared element
                        // only from Lollipop on. The name and the shared-element key must match,
                        // for example profile_42 for feature id 42.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            View profile = cell.findViewById(R.id.profile_container);
                            profile.setTransitionName("profile_" + Long.toString(data.getId()));
                            ft.addSharedElement(profile, "profile_" + Long.toString(data.getId()));

                            fragment.setShowProfileTransition(true);
                        }
                        ft.replace(R.id.contents_frame, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                        fLastClickTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onClickFollow(Feature data, int position) {
                    }

                    @Override
                    public void onClickProfileImage(Feature data, final View v) {
                        // fInProgress blocks repeated taps while the profile fragment is built
                        // asynchronously; onResult clears it, including when the result is null.
                        if (fInProgress) {
                            return;
                        }
                        Author author = FeatureHelper.getAuthor(data);
                        // Without an author or author id there is no profile to open.
                        if (author == null || author.getId() == null) {
                            return;
                        }

                        fInProgress = true;
                        // The transition name joins the author's user id and the feature id, so
                        // the same author on two posts gets distinct names.
                        final String transitionName = String.valueOf(author.getUserId()) + "_" + String.valueOf(data.getId());

                        UserProfileFragment.newInstance(String.valueOf(author.getUserId()), author.getImageUrl(),
                                transitionName, new AsyncListener<UserProfileFragment>() {
                                    @Override
                                    public void onResult(UserProfileFragment result) {
                                        fInProgress = false;
                                        if (result != null) {
                                            FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                v.setTransitionName(transitionName);
                                                UIHelper.setUserProfileFragmentTransition((RoundImageView) v, ft, result);
                                            }
                                            ft.replace(R.id.contents_frame, result);
                                            ft.addToBackStack(null);
                                            ft.commitAllowingStateLoss();
                                        }
                                    }
                                });
                    }

                    private boolean fInProgress;

                    @Override
                    public void onClickLike(Feature data, View view) {
                        LikeHelper.onLikeOrDislike(getActivity(), data, view);
                    }

                    @Override
                    public void onClickComment(final Feature data, final int position) {
                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_comment_tap_following);

                        CommentFragment fragment = CommentFragment.createInstance(data, fHolder, false);
                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();

                        // The fades are set only on versions strictly above Lollipop, so Lollipop
                        // itself uses the default transitions.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            fragment.setExitTransition(UIHelper.DEFAULT_FADE);
                            fragment.setEnterTransition(UIHelper.DEFAULT_FADE);
                        }

                        ft.replace(R.id.contents_frame, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }

                    @Override
                    public void onClickShare(Feature data) {
                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_share_tap_following);

                        if (!AccountHelper.isLogin()) {
                            UIHelper.loginConfirm(FollowingFragment.this.getContext());
                        } else {
                            CustomShareDialog dialog = new CustomShareDialog(FollowingFragment.this.getContext());
                            dialog.setData(data, FollowingFragment.this.getContext());
                            dialog.show();
                        }
                    }
                });

                // When a cell is bound while the list is idle, updatePlay runs after a 10 ms
                // delay, which lets the new cell reach its position before the centered cell is
                // picked. During scrolling, the idle scroll listener does this instead.
                if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fHolder != null) {
                                fHolder.updatePlay();
                            }
                        }
                    }, 10);
                }
            }

            @Override
            protected void onLoadingView(FollowingFeedCell view) {

            }

            @Override
            protected void onTotalCountChange(long totalCount) {
            }
        };
    }

    /**
     * Root view of the fragment: inflates fragment_following into itself and keeps the views the
     * fragment uses, plus the cell that last started playing. The enclosing fragment reaches its
     * private members directly.
     */
    public static class Holder extends FrameLayout {
        private RecyclerView fRv;
        private LinearLayout fProgressLayout;
        private View fFollowingContainer;
        private View fLoginContainer;
        /**
         * Last cell started by updatePlay; startPlay and stopPlay act only on this cell.
         */
        private FollowingFeedCell fLastPlayCell;
        private View fAlertLayer;
        private View fAlertOk;
        private SwipeRefreshLayout fRefresh;
        private View fLoginButton;
        private AppBarLayout fAppBar;

        public Holder(Context context) {
            super(context);

            inflate(context, R.layout.fragment_following, this);

            fAppBar = (AppBarLayout) findViewById(R.id.app_bar);
            fLoginContainer = findViewById(R.id.login_container);
            fFollowingContainer = findViewById(R.id.following_container);
            fProgressLayout = (LinearLayout) findViewById(R.id.progressLayout);
            fAlertLayer = findViewById(R.id.alert_layer);
            fAlertOk = findViewById(R.id.alert_ok);
            fLoginButton = findViewById(R.id.login);
            fRv = (RecyclerView) findViewById(R.id.rv);
            fRv.setLayoutManager(new LinearLayoutManager(getContext()));

            fRv.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_1);
            fRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        }

        /**
         * With auto-play off this only pauses the last cell. Otherwise at most one cell plays, and
         * the previous cell is paused before a different one starts.
         */
        private void updatePlay() {
            if (PreferenceHelper.shouldAutoPlay() == false) {
                stopPlay();
                return;
            }

            // Distance is measured to the list's vertical center. For a 1000 px tall list the
            // center is 500, so a cell with top 300 and height 400 has its center at 500, distance
            // 0, and wins.
            Rect bounds = new Rect(0, 0, fRv.getWidth(), fRv.getHeight());
            int centerY = bounds.centerY();

            int childCount = fRv.getChildCount();
            FollowingFeedCell targetCell = null;
            int minDc = Integer.MAX_VALUE;

            // pick the cell whose center is closest to the list's vertical center
            for (int i = 0; i < childCount; i++) {
                // Every child is cast to FollowingFeedCell, so the list must hold only that cell
                // type.
                FollowingFeedCell item = (FollowingFeedCell)fRv.getChildAt(i);

                int itemCenterY = item.getTop() + item.getHeight() / 2;
                int dc = Math.abs(centerY - itemCenterY);
                // Strict less-than keeps the earlier child when two distances tie.
                if (dc < minDc) {
                    minDc = dc;
                    targetCell = item;
                }
            }

            // Nothing changes when the chosen cell is already the one playing; otherwise the old
            // cell pauses and the new one plays. With no children, playback just stops and
            // fLastPlayCell keeps the old cell.
            if(targetCell==null || targetCell != fLastPlayCell || !targetCell.isPlaying()){
                stopPlay();

                if(targetCell!=null){
                    targetCell.play();

                    fLastPlayCell = targetCell;
                }
            }
        }

        private void startPlay() {
            if (fLastPlayCell != null) {
                fLastPlayCell.play();
            }
        }

        private void stopPlay() {
            if(fLastPlayCell != null) {
                fLastPlayCell.pause();
            }
        }

        private void toggleView(boolean isLogin) {
            // Exactly one of the login prompt and the following list is visible.
            fLoginContainer.setVisibility(isLogin ? GONE : VISIBLE);
            fFollowingContainer.setVisibility(isLogin ? VISIBLE : GONE);
        }
    }
}
