/*
 * Shows the feed for one tag as a two-column paging grid, with a header title, a post count and
 * two sort tabs, and auto-plays the visible cells while the fragment is resumed. The adapter is
 * built once and outlives view recreation. Each onCreateView builds a fresh Holder and binds it to
 * the adapter, and onDestroyView releases it and sets fHolder to null, so asynchronous callbacks
 * check fHolder before touching views. Tab clicks change tabType and refresh the adapter, and page
 * requests pass tabType and fName to the tag feed API. A tapped cell opens an EndFragment that
 * pages the same feed through fEndAdapter, while onResume, onPause and UpdateAutoPlayEvent start
 * or stop the self-reposting fAnimator runnable.
 */
package com.linecorp.moments.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.search.view.AutoResizeTextView;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;

import org.greenrobot.eventbus.Subscribe;

public class TagResultFragment extends BaseNestedFragment {
    /**
     * Non-null only between onCreateView and onDestroyView; network callbacks and the animator
     * test it before touching views.
     */
    private Holder fHolder;
    /**
     * Created on the first onCreateView and kept afterwards, so loaded pages survive when the view
     * is destroyed and rebuilt.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;

    /**
     * Gate for fAnimator: while false, a run that still fires does nothing and does not reschedule
     * itself.
     */
    private boolean fRunAnimator = false;
    /**
     * Tag name used for both titles and for every feed request.
     */
    private String fName;
    /**
     * 1 selects the like tab and 0 the recent tab; the value is passed unchanged to
     * ApiHelper.getTagFeed as the sort mode.
     */
    private int tabType = 1;

    /**
     * -1 means no count has been received yet; otherwise it holds the last positive total count
     * hint, which is shown again when the view is rebuilt.
     */
    public long fTotalCount = -1;

    /**
     * The tag name is kept in a field and also put into the arguments Bundle.
     */
    public static TagResultFragment createInstance(String name) {
        TagResultFragment f = new TagResultFragment();
        f.fName = name;
        Bundle args = new Bundle();
        // The arguments copy lets onCreateView recover fName after the system recreates the
        // fragment through its no-argument constructor, which loses the field.
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Both steps are needed: removeCallbacks drops the queued run, and the cleared flag stops
        // any run that still executes from posting again.
        fRunAnimator = false;

        UIHelper.HANDLER.removeCallbacks(fAnimator);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts auto-play only if the preference allows it.
        updateAnimator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fName is null here when the fragment was recreated by the system rather than through
        // createInstance.
        if (fName == null && getArguments() != null) {
            fName = getArguments().getString("name");
        }
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }

        // A new Holder for each view creation; the kept adapter is rebound to the new
        // RecyclerView.
        fHolder = new Holder(getContext());
        fAdapter.bindView(fHolder.fRv);

        fHolder.fToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((AppCompatActivity) getActivity()).setSupportActionBar(fHolder.fToolbar);
        // The size 17 is applied only if the title wraps past one line after its first layout,
        // because AutoResizeTextView checks it then.
        fHolder.fMainTitle.setMinSize(17);
        fHolder.fMainTitle.setText(StringHelper.getTagString(fName));
        fHolder.fActionBarTitle.setText(StringHelper.getTagString(fName));

        // Restores the tab highlight from tabType, so the chosen tab survives view recreation.
        if (tabType == 1 ) {
            fHolder.fLikeTabMenu.setSelected(true);
            fHolder.fRecentTabMenu.setSelected(false);
        } else {
            fHolder.fLikeTabMenu.setSelected(false);
            fHolder.fRecentTabMenu.setSelected(true);
        }

        // Reapplies a count fetched earlier. The cast to int only picks the plural form, e.g. 1
        // selects the singular, while getFormattedCount supplies the number shown.
        if (fTotalCount != -1) {
            fHolder.fMainPostCount.setText(getResources().getQuantityString(R.plurals.spost_cnt_plural, (int) fTotalCount, StringHelper.getFormattedCount(fTotalCount)));
        }

        // Must run after fHolder is assigned, because the listeners are attached to its views.
        addEvent();

        return fHolder;
    }

    /**
     * Wires the back button and the two tabs. Each tab click moves the highlight, stores the new
     * sort mode in tabType and calls fAdapter.refresh, so later page requests read the new mode.
     */
    private void addEvent() {

        fHolder.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        fHolder.fLikeTabMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fHolder.fRecentTabMenu.setSelected(false);
                fHolder.fLikeTabMenu.setSelected(true);
                tabType = 1;
                fAdapter.refresh();
            }
        });
        fHolder.fRecentTabMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fHolder.fRecentTabMenu.setSelected(true);
                fHolder.fLikeTabMenu.setSelected(false);
                tabType = 0;
                fAdapter.refresh();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter from the RecyclerView that is being destroyed; the adapter itself
        // is kept for the next onCreateView.
        fAdapter.releaseView();
        fHolder = null;
    }

    /**
     * Root view of the fragment: inflates the tag result layout into itself and caches the child
     * views that the fragment and the animator use.
     */
    public static class Holder extends RelativeLayout {
        private RecyclerView fRv;

        private final View fEmptyPage;
        private Toolbar fToolbar;
        private TextView fActionBarTitle;
        private AutoResizeTextView fMainTitle;
        private final TextView fMainPostCount;
        private final View fLikeTabMenu;
        private final View fRecentTabMenu;

        private GridLayoutManager fLayoutManager;

        public Holder(Context context) {
            super(context);
            inflate(context, R.layout.fragment_tag_result, this);

            fRv = (RecyclerView) findViewById(R.id.rv);
            // Two-column grid; fAnimator asks this manager for the first and last visible
            // positions.
            fLayoutManager = new GridLayoutManager(getContext(), 2);
            fRv.setLayoutManager(fLayoutManager);
            fRv.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_2);

            fEmptyPage = findViewById(R.id.empty_page);

            fToolbar = (Toolbar) findViewById(R.id.toolbar);
            fActionBarTitle = (TextView) findViewById(R.id.action_bar_title);
            fMainTitle = (AutoResizeTextView) findViewById(R.id.main_title);
            fMainPostCount = (TextView) findViewById(R.id.post);
            fLikeTabMenu = findViewById(R.id.tab_like);
            fRecentTabMenu = findViewById(R.id.tab_recent);
        }


    }

    /**
     * Builds the paging adapter. Pages are fetched from the tag feed with the current tabType and
     * fName, and fEndAdapter exposes the same feed to EndFragment so the detail screen can keep
     * paging.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
        return new RecyclerPagingAdapter<Feature, FeedCell>(Page.DEFAULT_SIZE) {
            @Override
            protected void onRequestPageAsync(
                    Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {

                ApiHelper.getTagFeed(getContext(), page, tabType, fName, new ApiListener<FeedsResponse>() {
                    @Override
                    public void onSuccess(FeedsResponse result) {
                        // A response arriving after onDestroyView updates no view, but still
                        // reaches the adapter's listener.
                        if (fHolder != null) {
                            // Only a positive hint replaces the stored count, so a zero or
                            // negative hint leaves the earlier text shown.
                            if (result.getResult().getTotalCountHint() > 0) {
                                fTotalCount = result.getResult().getTotalCountHint();
                                fHolder.fMainPostCount.setText(getResources().
                                        getQuantityString(R.plurals.spost_cnt_plural,
                                                (int) fTotalCount, StringHelper.getFormattedCount(fTotalCount)));
                            }

                        }

                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // On error a toast is shown and the adapter's listener is told of the
                        // failure.
                        UIHelper.toast(e);
                        listener.onError(e);
                    }
                });
            }


            // Points to this anonymous adapter and is set in the initializer below. Inside
            // EndAdapter's body, this would mean the EndAdapter, so this field is needed to hand
            // back the outer adapter.
            public PagingAdapter fSelf;

            // Given to each EndFragment. It requests the same feed with the same tabType and
            // fName, but does not update the header count.
            public EndAdapter fEndAdapter = new EndAdapter() {
                @Override
                public PagingAdapter getBasePagingAdapter() {
                    return fSelf;
                }

                @Override
                public void requestPageAsync(Page<Feature> page,
                                             final ApiListener<PageResult<Feature>> listener) {
                    ApiHelper.getTagFeed(getContext(), page, tabType, fName, new ApiListener<FeedsResponse>() {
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

            };

            {
                // Runs after fEndAdapter is created, but getBasePagingAdapter reads fSelf only
                // later, by which time it is set.
                fSelf = this;
            }

            @Override
            protected FeedCell onCreateView() {
                // The click handler reads data and position from the cell at click time, because
                // the adapter rebinds recycled cells to other items.
                final FeedCell view = new FeedCell(getContext());
                view.setShowInfo(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Feature data = view.getData();
                        // The position is the tag set in onBindData; a loading placeholder has
                        // null data, so its clicks are ignored.
                        final Integer position = (Integer) view.getTag();
                        if (data != null && position != null) {
                            // Drops the queued auto-play run before switching to the detail
                            // screen.
                            UIHelper.HANDLER.removeCallbacks(fAnimator);

                            EndFragment fragment = EndFragment.createInstance(fEndAdapter, data, position, fHolder, view);
                            FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();

                            UIHelper.setEndFragmentTransition(view.getImageView(), ft, data, fragment);
                            ft.replace(R.id.contents_frame, fragment);
                            ft.addToBackStack(null);
                            // Unlike commit, this does not throw if the activity state was already
                            // saved, but the transaction can then be lost on restore.
                            ft.commitAllowingStateLoss();
                        }
                    }
                });
                return view;
            }

            @Override
            protected void onBindData(FeedCell view, Feature data, int position) {
                // fAnimator and the click handler read this position tag back.
                view.setTag(position);
                view.setData(data);
            }

            @Override
            protected void onLoadingView(FeedCell view) {
                // Placeholders get null data, which the click handler treats as not clickable.
                view.setData(null);
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // Count changes can arrive after the view has been destroyed.
                if (fHolder == null) {
                    return;
                }
                // Zero results show the empty page, and any non-zero count hides it.
                if (totalCount == 0) {
                    fHolder.fEmptyPage.setVisibility(View.VISIBLE);
                } else {
                    fHolder.fEmptyPage.setVisibility(View.GONE);
                }
            }

        };
    }


    // Plays the visible cells every 60 ms while the list is idle.
    private Runnable fAnimator = new Runnable() {
        @Override
        public void run() {
            if (fRunAnimator) {

                // With no view or while scrolling, this run plays nothing but still reschedules,
                // so playback resumes once the list is idle.
                if (fHolder == null || fHolder.fRv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                    return;
                }

                // RecyclerView children can include cells outside the visible range, so each
                // cell's tagged position is checked against first..end. If the list is empty, both
                // are -1 and no position from 0 up can fall in range.
                int first = fHolder.fLayoutManager.findFirstVisibleItemPosition();
                int end = fHolder.fLayoutManager.findLastVisibleItemPosition();

                int size = fHolder.fRv.getChildCount();
                for (int i = 0; i < size; i++) {
                    FeedCell cell = (FeedCell) fHolder.fRv.getChildAt(i);
                    Integer position = (Integer) cell.getTag();
                    if (position != null && first <= position && end >= position) {
                        cell.play();
                    }
                }

                UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
            }
        }
    };

    /**
     * Starts the loop only when the auto-play preference is on and the fragment is resumed;
     * otherwise it clears the flag and the queued run.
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
     * Handles a change of the auto-play setting: it starts or stops the loop, then rebinds every
     * item through notifyDataSetChanged.
     */
    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        updateAnimator();

        if (fAdapter != null) {
            fAdapter.notifyDataSetChanged();
        }
    }
}
