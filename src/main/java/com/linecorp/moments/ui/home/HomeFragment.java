/*
 * Shows a two-column grid of hot feeds that is loaded page by page, and links out to the map, the
 * search screen and a detail screen for each feed. One paging adapter is created once and kept
 * across view rebuilds, while the Holder view exists only between onCreateView and onDestroyView.
 * Async callbacks therefore check fHolder before touching widgets. The adapter is refreshed by
 * pull-to-refresh, the worldwide button and event-bus events, and other events patch the loaded
 * items in place. A Handler loop plays the visible cells while the fragment is resumed and
 * auto-play is on. The isRefreshing flag blocks cell taps from a pull until a page load succeeds.
 */
package com.linecorp.moments.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.push.PushHelper;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.ItemFilter;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.common.event.CreateFeedEvent;
import com.linecorp.moments.ui.common.event.DeleteFeedEvent;
import com.linecorp.moments.ui.common.event.FeatureEvent;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.map.MapFragment;
import com.linecorp.moments.ui.notification.NotificationLinker;
import com.linecorp.moments.ui.search.SearchFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;

import jp.naver.common.android.notice.commons.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFragment extends BaseNestedFragment {

    /**
     * Gate read by fAnimator before it does any work. Clearing it stops a run that is already
     * executing from posting itself again, which removeCallbacks alone cannot do.
     */
    private boolean fRunAnimator = false;
    /**
     * Self-rescheduling loop, one tick every SPRITE_DELAY. While there is no view or the grid is
     * scrolling, it only reschedules and skips playback, so it never runs cell animations during a
     * scroll.
     */
    private Runnable fAnimator = new Runnable() {
        @Override
        public void run() {
            if (fRunAnimator) {
                if (fHolder == null ||
                        fHolder.fRv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    // 如果正在滚动，不进行播放
                    UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                } else {
                    // Only cells whose bound position lies between the first and last visible
                    // positions are played. For example, with first=4 and end=9, a child tagged 3
                    // that is still attached for recycling is skipped.
                    int first = fHolder.fLayoutManager.findFirstVisibleItemPosition();
                    int end = fHolder.fLayoutManager.findLastVisibleItemPosition();
                    for (int i = 0, size = fHolder.fRv.getChildCount(); i < size; i++) {
                        // The cast holds because the adapter's onCreateView creates only FeedCell
                        // instances.
                        FeedCell cell = (FeedCell) fHolder.fRv.getChildAt(i);
                        Integer position = (Integer) cell.getTag();
                        // A null tag means the cell has not been bound through onBindData yet, so
                        // there is nothing to play.
                        if (position != null &&
                                first <= position &&
                                end >= position) {
                            cell.play();
                        }
                    }
                    UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                }
            }
        }
    };


    /**
     * Starts or stops the loop for the new setting, then rebinds every cell through
     * notifyDataSetChanged.
     */
    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        updateAnimator();
        if (fAdapter != null) {
            fAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The loop runs only when the preference allows it and the fragment is resumed. post, rather
     * than postDelayed, makes the first tick happen right away.
     */
    private void updateAnimator() {
        if (PreferenceHelper.shouldAutoPlay() && isResumed()) {
            fRunAnimator = true;
            UIHelper.HANDLER.post(fAnimator);
        } else {
            fRunAnimator = false;
            UIHelper.HANDLER.removeCallbacks(fAnimator);
        }
    }

    /**
     * Events can arrive before onCreateView has created the adapter, because registration happens
     * in onCreate. Each handler here null-checks for that reason, and refresh reloads the list
     * from its first page.
     */
    @Subscribe
    public void onEvent(LoginEvent event) {
        if (fAdapter != null) {
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(CreateFeedEvent event) {
        if (fAdapter != null) {
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(DeleteFeedEvent event) {
        if (fAdapter != null) {
            fAdapter.refresh();
        }
    }

    /**
     * Like, comment and profile events change items that are already loaded instead of reloading
     * the list.
     */
    @Subscribe
    public void onEvent(LikeEvent event) {
        mappingEventData(event);
    }

    @Subscribe
    public void onEvent(CommentEvent event) {
        mappingEventData(event);
    }

    @Subscribe
    public void onEvent(ProfileEvent event) {
        mappingEventData(event);
    }

    /**
     * Runs the event's own apply over the loaded features through the adapter's ItemFilter. Each
     * event type decides per item whether it matches and what to change.
     */
    private void mappingEventData(final FeatureEvent event) {
        if (fAdapter != null) {
            fAdapter.apply(new ItemFilter<Feature>() {
                @Override
                public boolean accept(Feature feature) {
                    return event.apply(feature);
                }
            });
        }
    }

    /**
     * Stops the loop in two steps: clearing the flag stops a tick that is running, and
     * removeCallbacks drops the tick that is pending.
     */
    @Override
    public void onPause() {
        super.onPause();
        fRunAnimator = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAnimator();
    }

    /**
     * The bus is registered here and unregistered in onDestroy, not tied to the view. The retained
     * adapter therefore still receives refresh and update events while this fragment sits on the
     * back stack without a view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_home);
        EventBus.getDefault().register(this);
        Intent intent = getActivity().getIntent();
        // The extra is read when the fragment is created. The badge count is lowered and the
        // notification's link is opened straight away. The extra is then removed, so a screen
        // recreated with the same intent does neither again.
        if (intent != null && StringUtils.isNotBlank(intent.getStringExtra("notification"))) {
            PushHelper.minusBadgeCount(getActivity());
            String json = intent.getStringExtra("notification");
            intent.removeExtra("notification");
            Gson gson = new Gson();
            Notification notification = gson.fromJson(json, Notification.class);
            NotificationLinker.goLink(getActivity(), notification, null, null);
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Root view of the fragment. It inflates the layout into itself and keeps references to the
     * widgets the fragment uses.
     */
    private static class Holder extends RelativeLayout {
        private final View fView;
        private ActionBar fActionBar;
        private final AppBarLayout fAppBar;
        private RecyclerView fRv;
        private GridLayoutManager fLayoutManager;
        private SwipeRefreshLayout fPullToFresh;
        private View fEmptyContainer;
        private View fSetWorldWide;

        public Holder(Context context) {
            super(context);
            fView = View.inflate(context, R.layout.fragment_home, this);
            fActionBar = (ActionBar) fView.findViewById(R.id.action_bar);
            fAppBar = ((AppBarLayout) fView.findViewById(R.id.app_bar));
            fRv = (RecyclerView) fView.findViewById(R.id.rv);
            // Two columns, matched by the two-column item decoration.
            fLayoutManager = new GridLayoutManager(getContext(), 2);
            fRv.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_2);
            fRv.setLayoutManager(fLayoutManager);
            fPullToFresh = (SwipeRefreshLayout) fView.findViewById(R.id.pullToRefresh);
            fEmptyContainer = findViewById(R.id.empty_container);
            fSetWorldWide = findViewById(R.id.set_worldwide);
        }
    }

    /**
     * Outlives the view, so loaded pages survive when the user returns from a screen pushed on the
     * back stack.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;
    private Holder fHolder;

    /**
     * Set by pull-to-refresh and cleared only when a hot-feeds page loads through this adapter.
     * Cell taps are ignored while it is true.
     */
    public boolean isRefreshing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the existing adapter when the view is rebuilt, and binds it to the new
        // RecyclerView below.
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }

        fHolder = new Holder(getContext());
        fAdapter.bindView(fHolder.fRv);

        fHolder.fPullToFresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshing = true;
                fAdapter.refresh();
                // The spinner is hidden as soon as the reload starts, not when it finishes.
                fHolder.fPullToFresh.setRefreshing(false);
            }
        });

        // 打开地图按钮
        fHolder.fActionBar.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTrackers.getInstance().trackEvent(R.array.event_top_tap_map);
                ((MainActivity) getActivity()).checkPermission(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                        MapFragment mapFragment = MapFragment.newInstance(null);
                        ft.replace(R.id.contents_frame, mapFragment);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction go through even when the
                        // activity state has already been saved, at the risk of losing it on
                        // restore.
                        ft.commitAllowingStateLoss();
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        });

        fHolder.fActionBar.getRightImage().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_top_tap_search);
                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                        ft.replace(R.id.contents_frame, new SearchFragment());
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }
        );

        fHolder.fSetWorldWide.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guests get the login prompt and nothing is sent to the server.
                        if (!AccountHelper.isLogin()) {
                            UIHelper.loginConfirm(getContext());
                        } else {
                            User user = AccountHelper.getCurrentUser();
                            // An empty content location is sent to the server. On success the
                            // stored current user is replaced with the profile the server returns.
                            user.setContentLocation("");
                            ApiHelper.updateUser(getContext(), user, new ApiListener<MyProfileResponse>() {
                                @Override
                                public void onSuccess(MyProfileResponse result) {
                                    MyProfile profile = result.getResult();
                                    AccountHelper.setCurrentUser(profile.getUserInfo());
                                }
                                @Override
                                public void onError(Exception e) {
                                    UIHelper.toast(e);
                                }
                            });
                            // The refresh is issued right after the update request is sent,
                            // without waiting for its result.
                            fAdapter.refresh();
                        }
                    }
                }
        );
        return fHolder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling fHolder makes the pending callbacks skip view work. Those are the page-error
        // handler, onTotalCountChange and the animator loop. releaseView detaches the retained
        // adapter from the old RecyclerView.
        fHolder = null;
        fAdapter.releaseView();
    }

    /**
     * Builds the paging adapter with the default page size. Pages come from the hot-feeds API and
     * cells are FeedCells tagged with their position.
     */
    public RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
        return new RecyclerPagingAdapter<Feature, FeedCell>(Page.DEFAULT_SIZE) {
            // Inside the anonymous EndAdapter below, `this` would mean the EndAdapter. This field
            // keeps a handle to the paging adapter so the detail screen can use it.
            private RecyclerPagingAdapter fSelf = this;

            @Override
            protected void onRequestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                ApiHelper.getHotFeeds(getContext(), page, new ApiListener<FeedsResponse>() {
                    @Override
                    public void onSuccess(FeedsResponse result) {
                        isRefreshing = false ;
                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // A MyException carrying NOT_FOUND reveals the empty container instead of
                        // a toast, and every other error is toasted. listener.onError is called in
                        // every branch so the adapter can finish the request.
                        if (!(e instanceof MyException)) {
                            UIHelper.toast(e);
                        } else {
                            MyException ex = (MyException) e;
                            if (ApiResultCode.NOT_FOUND == ex.getResultCode()) {
                                if (fHolder != null) {
                                    fHolder.fEmptyContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                UIHelper.toast(e);
                            }
                        }
                        listener.onError(e);
                    }
                });
            }

            @Override
            protected FeedCell onCreateView() {
                final FeedCell view = new FeedCell(getContext());
                view.setShowName(true);
                view.setShowInfo(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isRefreshing) {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_home_list_tap_all_contents);
                            Feature data = view.getData();
                            Integer position = (Integer) view.getTag();
                            // A cell showing the loading placeholder has null data, so tapping it
                            // does nothing.
                            if (data != null && position != null) {
                                // Stops the loop before leaving. onPause, which runs when the
                                // fragment is replaced, also clears the flag.
                                UIHelper.HANDLER.removeCallbacks(fAnimator);
                                // The detail screen receives the base adapter, its own page
                                // loader, the tapped feature and position, the holder and the
                                // cell. That loader toasts every error, including NOT_FOUND, and
                                // leaves isRefreshing unchanged.
                                EndFragment fragment = EndFragment.createInstance(new EndAdapter() {
                                    @Override
                                    public PagingAdapter getBasePagingAdapter() {
                                        return fSelf;
                                    }

                                    @Override
                                    public void requestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                                        ApiHelper.getHotFeeds(getActivity(), page, new ApiListener<FeedsResponse>() {
                                            @Override
                                            public void onSuccess(FeedsResponse result) {
                                                listener.onSuccess(result.getResult());
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                UIHelper.toast(e);
                                                listener.onError(e);
                                            }
                                        });
                                    }
                                }, data, position, fHolder, view);


                                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                                // Sets up the transition from the tapped cell's image for this
                                // transaction before the fragment is replaced.
                                UIHelper.setEndFragmentTransition(view.getImageView(), ft, data, fragment);
                                ft.replace(R.id.contents_frame, fragment);
                                ft.addToBackStack(null);
                                ft.commitAllowingStateLoss();
                            }

                        }
                    }
                });
                return view;
            }

            @Override
            protected void onBindData(FeedCell view, Feature data, int position) {
                // The tag is the position that both the animator loop and the click handler read
                // back.
                view.setTag(position);
                view.setData(data);
            }

            @Override
            protected void onLoadingView(FeedCell view) {
                // Placeholder state. The position tag from an earlier binding stays, so the click
                // handler relies on the null data check.
                view.setData(null);
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // The empty container is hidden once a page reports a positive total. It is shown
                // only in the NOT_FOUND branch of the page error handler.
                if (fHolder != null && totalCount > 0) {
                    fHolder.fEmptyContainer.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Uses fHolder without a null check, so it must be called only while the view exists.
     * Expanding the app bar brings back the action bar that may have been collapsed by scrolling.
     */
    @Override
    public void scrollToTop() {
        UIHelper.scrollToTop(fHolder.fRv);
        fHolder.fAppBar.setExpanded(true, true);
    }

}
