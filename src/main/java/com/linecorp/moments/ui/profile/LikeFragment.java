/*
 * Shows an author's liked feeds as a three-column, paged grid that can be pulled to refresh, and
 * opens a detail fragment when a cell is tapped. One paging adapter, built on the first
 * onCreateView, fetches pages through ApiHelper.getLikeFeeds. It is bound to each new view and
 * released when that view is destroyed, so its pages outlive view recreation. The isEmpty flag,
 * set from API results and total counts, lets a recreated view restore the empty placeholder. A
 * handler-posted runnable plays visible cells while auto-play is on and the fragment is resumed,
 * and EventBus events received between attach and detach trigger refreshes.
 */
package com.linecorp.moments.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.DeleteFeedEvent;
import com.linecorp.moments.ui.common.event.DropOutEvent;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LikeFragment extends BaseNestedFragment {

    /**
     * Kept across view recreation; fHolder, by contrast, is null between onDestroyView and the
     * next onCreateView, which is why the async callbacks check it before touching views.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;
    private Holder fHolder;
    private static final int NUM_COLUMNS = 3;
    /**
     * Remembers an empty result so a view built later can show the placeholder; the adapter
     * callbacks that set it may have run while no view existed.
     */
    private boolean isEmpty = false;
    private Author fAuthor;

    public LikeFragment() {
    }

    /**
     * The author must be set before any page is requested, because onRequestPageAsync does nothing
     * while fAuthor is null.
     */
    public static LikeFragment createInstance(Author author) {
        LikeFragment f = new LikeFragment();
        f.setAuthor(author);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created only once, so returning from the back stack rebinds the existing adapter and its
        // page cache instead of reloading from scratch.
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }
        fHolder = new Holder(getContext());

        fHolder.fActionBar.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        fHolder.fRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fAdapter.refresh();
                // The spinner is hidden right after refresh() is called rather than when the new
                // pages arrive.
                fHolder.fRefresh.setRefreshing(false);
            }
        });

        fAdapter.bindView(fHolder.fRv);
        // Only switches the placeholder on; when isEmpty is false this method leaves its
        // visibility alone.
        if (isEmpty) {
            fHolder.fEmptyContainer.setVisibility(View.VISIBLE);
        }
        return fHolder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached from the RecyclerView, and fHolder is nulled so later API
        // callbacks skip their view updates.
        fAdapter.releaseView();
        fHolder = null;
    }

    private RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
        return new RecyclerPagingAdapter<Feature, FeedCell>(Page.DEFAULT_SIZE) {
            // Captures the adapter itself so the anonymous EndAdapter below can hand it out;
            // inside that inner class `this` would mean the EndAdapter.
            public PagingAdapter fSelf = this;

            @Override
            protected void onRequestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                // Without an author, neither listener callback is called for this page.
                if (fAuthor == null) {
                    return;
                }
                ApiHelper.getLikeFeeds(LikeFragment.this.getContext(), String.valueOf(fAuthor.getUserId()), page, new ApiListener<FeedsResponse>() {
                    @Override
                    public void onSuccess(FeedsResponse result) {
                        isEmpty = false;
                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // A NOT_FOUND result code is treated as "no likes": it sets isEmpty and
                        // shows the placeholder without a toast. Other MyException codes are
                        // passed on silently, and any other exception is toasted. Every error
                        // still reaches listener.onError.
                        if (e instanceof MyException) {
                            MyException ex = (MyException) e;
                            if (ApiResultCode.NOT_FOUND.equals(ex.getResultCode())) {
                                isEmpty = true;
                                if (fHolder != null) {
                                    fHolder.fEmptyContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            UIHelper.toast(e);
                        }
                        listener.onError(e);
                    }
                });
            }

            @Override
            protected FeedCell onCreateView() {
                FeedCell view = new FeedCell(LikeFragment.this.getContext());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedCell cell = (FeedCell) view;

                        // The position tag is the one written in onBindData.
                        Integer position = (Integer) cell.getTag();
                        Feature feature = cell.getData();
                        if (feature != null) {
                            // Stops the auto-play loop before leaving the grid; fRunAnimator stays
                            // true until onPause clears it.
                            UIHelper.HANDLER.removeCallbacks(fAnimator);
                            // The detail fragment shares this same paging adapter and loads
                            // further pages from the same endpoint. Its own loader toasts every
                            // error and never touches isEmpty or the placeholder. The holder and
                            // tapped cell are passed along with the feature and its position.
                            EndFragment d = EndFragment.createInstance(new EndAdapter() {
                                @Override
                                public PagingAdapter getBasePagingAdapter() {
                                    return fSelf;
                                }

                                @Override
                                public void requestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                                    ApiHelper.getLikeFeeds(LikeFragment.this.getContext(), String.valueOf(fAuthor.getUserId()), page, new ApiListener<FeedsResponse>() {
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
                            }, feature, position, fHolder, cell);
                            d.setAuthor(fAuthor);
                            FragmentTransaction t = getCurrentFragmentManager().beginTransaction();
                            UIHelper.setEndFragmentTransition(cell.getImageView(), t, feature, d);
                            t.replace(R.id.contents_frame, d);
                            t.addToBackStack(null);
                            // Allowing state loss keeps a tap that lands after the activity saved
                            // its state from throwing, at the cost of the transaction possibly not
                            // being restored.
                            t.commitAllowingStateLoss();
                        }
                    }
                });
                return view;
            }

            @Override
            protected void onBindData(FeedCell view, Feature data, int position) {
                view.setTag(position);
                view.setData(data);
            }

            @Override
            protected void onLoadingView(FeedCell view) {
                // Loading cells carry null data, so the click handler above ignores taps on them.
                view.setData(null);
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // A count of 0 sets isEmpty and shows the placeholder; a count of 5 clears isEmpty
                // and hides it.
                isEmpty = !(totalCount > 0);
                if (fHolder != null) {
                    fHolder.fEmptyContainer.setVisibility(totalCount != 0 ? View.GONE : View.VISIBLE);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag makes a run that is already queued return without rescheduling, in
        // addition to the callback removal.
        fRunAnimator = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAnimator();
    }

    /**
     * Auto-play runs only while the preference allows it and the fragment is resumed. It is called
     * from onResume and on UpdateAutoPlayEvent, and the first run is posted with no delay.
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

    private boolean fRunAnimator = false;

    /**
     * Reschedules itself every UIHelper.SPRITE_DELAY while fRunAnimator is true. Each pass plays
     * only the attached cells whose adapter position lies between the first and last completely
     * visible positions, so partly clipped cells stay still. For example, with first = 3 and end =
     * 8, cells tagged 3 through 8 play and a half-visible cell tagged 9 does not.
     */
    private Runnable fAnimator = new Runnable() {

        @Override
        public void run() {
            if (!fRunAnimator) {
                return;
            }
            // getView() returns the Holder built in onCreateView, or null after onDestroyView.
            Holder holder = (Holder) getView();

            // Retry later while there is no view yet or the list is scrolling
            if (holder == null || holder.fRv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                return;
            }

            int first = holder.fLayoutManager
                    .findFirstCompletelyVisibleItemPosition();
            int end = holder.fLayoutManager
                    .findLastCompletelyVisibleItemPosition();

            int size = holder.fRv.getChildCount();
            for (int i = 0; i < size; ++i) {
                FeedCell cell = (FeedCell) holder.fRv.getChildAt(i);
                Integer position = (Integer) cell.getTag();
                // Cells not yet bound have no tag and are skipped.
                if (position != null && first <= position && end >= position) {
                    cell.play();
                }
            }
            UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
        }
    };

    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        updateAnimator();
        if (fAdapter != null) {
            // Rebinds every visible cell after the auto-play setting changes.
            fAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes only if the deleted feature sits in a cached page, which avoids reloading an
     * unaffected list. Pages with null or empty item lists are skipped, and the scan stops at the
     * first match.
     */
    @Subscribe
    public void onEvent(DeleteFeedEvent event) {
        if (fAdapter != null) {
            Set<Long> keySet = fAdapter.getPageCache().keySet();
            if (keySet != null && !keySet.isEmpty()) {
                boolean needToRefresh = false;
                for (long index : keySet) {
                    Page<Feature> page = (Page<Feature>) fAdapter.getPageCache().getPage(index);
                    if (page.getItems() == null || page.getItems().isEmpty()) {
                        continue;
                    }
                    for (Feature feature : page.getItems()) {
                        if (feature != null && event.getFeatureId() == feature.getId()) {
                            needToRefresh = true;
                            break;
                        }
                    }
                    if (needToRefresh) {
                        break;
                    }
                }
                if (needToRefresh) {
                    fAdapter.refresh();
                }
            }
        }
    }

    @Subscribe
    public void onEvent(DropOutEvent event) {
        // The event carries the user id as a string and is parsed here; a non-numeric id makes
        // parseLong throw NumberFormatException.
        if (fAdapter != null && fAuthor != null && Long.parseLong(event.getUserId()) == fAuthor.getUserId()) {
            fAdapter.refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Subscribed from attach to detach, so events can arrive while no view exists. The
        // handlers act on the adapter, and where they touch views the callbacks check fHolder.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(LikeEvent event) {
        // Only the logged-in user's own like list reloads when a like changes; user ids are
        // compared as decimal strings.
        if (isMyLikePage()) {
            fAdapter.refresh();
            isEmpty = false;
        }
    }

    private boolean isMyLikePage() {
        return fAuthor != null && AccountHelper.isLogin() && AccountHelper.getUserId().equals(Long.toString(fAuthor.getUserId()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Root view handed back from onCreateView. It inflates fragment_like into itself and gives the
     * list a NUM_COLUMNS-wide grid with the matching three-column decoration.
     */
    private static class Holder extends RelativeLayout {
        private View fView;

        private final ActionBar fActionBar;

        private final RecyclerView fRv;
        private final GridLayoutManager fLayoutManager;
        private final SwipeRefreshLayout fRefresh;
        private View fEmptyContainer;

        public Holder(Context context) {
            super(context);
            fView = View.inflate(context, R.layout.fragment_like, this);

            fActionBar = (ActionBar) fView.findViewById(R.id.action_bar);
            fRv = (RecyclerView) fView.findViewById(R.id.rv);
            fLayoutManager = new GridLayoutManager(getContext(), NUM_COLUMNS);
            fRv.setLayoutManager(fLayoutManager);
            fRv.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_3);
            fRefresh = (SwipeRefreshLayout) fView.findViewById(R.id.pullToRefresh);
            fEmptyContainer = findViewById(R.id.empty_container);
        }
    }

    public void setAuthor(Author author) {
        this.fAuthor = author;
    }
}
