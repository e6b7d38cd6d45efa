/*
 * Lists feed items for one Place in a two-column grid, under a static map image and like/recent
 * sort tabs. The adapter fetches pages through ApiHelper.getPlcaeFeed with the current tabType and
 * the place id. A successful response updates the count text, fData.count and fTotalCount and sets
 * bReady, and bReady gates opening MapActivity from the map header. While auto-play is on and the
 * fragment is resumed, a Runnable on UIHelper.HANDLER repeatedly plays visible cells; onPause and
 * updateAnimator stop it. Tapping a cell replaces contents_frame with an EndFragment whose
 * EndAdapter pages the same feed.
 */
package com.linecorp.moments.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.greenrobot.eventbus.Subscribe;

public class PlaceResultFragment extends BaseNestedFragment {

    /**
     * The Place given to createInstance. It is also kept in the arguments, from which a restored
     * instance reads it.
     */
    private Place fData;
    /**
     * Rebuilt on every onCreateView; the adapter outlives it and is rebound to the new
     * RecyclerView.
     */
    private Holder fHolder;
    private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;
    // 1 = sorted by likes, 0 = sorted by recent
    private int tabType = 1;
    private boolean fRunAnimator = false;
    private View fView;
    /**
     * Becomes true once a page response has settled a count; until then map taps are ignored.
     */
    public boolean bReady;
    /**
     * -1 means no count is known yet; any other value is written back to the count text when the
     * view is recreated.
     */
    private int fTotalCount = -1;
    
    /**
     * Reposts itself every SPRITE_DELAY for as long as fRunAnimator stays true; while the list is
     * scrolling it skips playing but still reposts. Only cells whose tagged position lies within
     * the first to last visible positions, inclusive, are played; untagged cells are skipped.
     */
    private Runnable fAnimator = new Runnable() {
        @Override
        public void run() {
            if (fRunAnimator) {
                if (fHolder != null && fHolder.fRv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    int first = fHolder.fLayoutManager.findFirstVisibleItemPosition();
                    int end = fHolder.fLayoutManager.findLastVisibleItemPosition();
                    int size = fHolder.fRv.getChildCount();
                    for (int i = 0; i < size; ++i) {
                        FeedCell cell = (FeedCell) fHolder.fRv.getChildAt(i);
                        Integer position = (Integer) cell.getTag();
                        if (position != null) {
                            if (first <= position && end >= position) {
                                cell.play();
                            }
                        }
                    }

                    UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);

                } else {
                    UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                }
            }
        }
    };

    /**
     * The field is set for immediate use, and the arguments copy under "place" is what survives
     * when the fragment is recreated.
     */
    public static PlaceResultFragment createInstance(Place data) {
        PlaceResultFragment f = new PlaceResultFragment();
        f.fData = data;
        Bundle args = new Bundle();
        args.putSerializable("place", data);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag stops a running fAnimator from reposting, and removeCallbacks drops
        // any run already queued.
        fRunAnimator = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAnimator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored instance has no field value, so it falls back to the arguments.
        if (fData == null && getArguments() != null) {
            fData = (Place) getArguments().getSerializable("place");
        }
        fHolder = new Holder(getContext());

        // Reusing the adapter keeps loaded pages and the current tab when the view is rebuilt, for
        // example on return from the back stack.
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }

        if (tabType == 1) {
            fHolder.fLikeTabMenu.setSelected(true);
            fHolder.fRecentTabMenu.setSelected(false);

        } else {
            fHolder.fLikeTabMenu.setSelected(false);
            fHolder.fRecentTabMenu.setSelected(true);
        }

        fAdapter.bindView(fHolder.fRv);

        addEvent();

        // The map image has no size until layout, so the URL is built on the first global layout,
        // and the listener removes itself so this runs once. The requested size is half the view's
        // pixels: a 1080x600 view asks for size=540x300, centred at latitude,longitude.
        fHolder.fMapImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        fHolder.fMapImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        String url = MomentsConfig.API_DOMAIN + "/search/getStaticMapImage?" +
                                "zoom=16"+
                                "&size="+ (fHolder.fMapImage.getWidth() / 2) + "x" + (fHolder.fMapImage.getHeight() / 2) +
                                "&center=" + fData.y + "," + fData.x;

                        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Sets the bitmap on whichever holder is current when loading
                                // completes.
                                fHolder.fMapImage.setImageBitmap(loadedImage);
                            }
                        });
                        
                        ((TextView) fHolder.findViewById(R.id.action_bar_title)).setText(fData.name);
                    }
                });
        
        // Restores a count from an earlier response, since the new holder starts without it.
        if (fTotalCount != -1) {
            fHolder.fCount.setText("" + fTotalCount);
        }
        
        return fHolder;
    }

    private void addEvent() {
        fHolder.fLikeTabMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fHolder.fRecentTabMenu.setSelected(false);
                fHolder.fLikeTabMenu.setSelected(true);

                // tabType must change before refresh so the reloaded pages use the new sort.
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

        fHolder.fBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        fHolder.fMapWrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens MapActivity only after a count is known; fData, whose count was updated
                // from the response, goes under the "Place" key that MapActivity reads.
                if (bReady) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("Place", fData);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    private RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
        return new RecyclerPagingAdapter<Feature, FeedCell>(Page.DEFAULT_SIZE) {

            // Keeps a reference to this adapter, because inside the EndAdapter below `this` would
            // mean the EndAdapter.
            public PagingAdapter fSelf = this;

            // Pages the same feed for EndFragment with the tabType current at request time,
            // without touching the count or bReady.
            private EndAdapter fEndAdapter = new EndAdapter() {

                @Override
                public PagingAdapter getBasePagingAdapter() {
                    return fSelf;
                }

                @Override
                public void requestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                    ApiHelper.getPlcaeFeed(PlaceResultFragment.this.getContext(), page, tabType, fData.id,
                            new ApiListener<FeedsResponse>() {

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

            @Override
            protected void onRequestPageAsync(Page<Feature> page,
                    final ApiListener<PageResult<Feature>> listener) {

                ApiHelper.getPlcaeFeed(PlaceResultFragment.this.getContext(), page, tabType, fData.id,
                        new ApiListener<FeedsResponse>() {

                            @Override
                            public void onSuccess(FeedsResponse result) {
                                listener.onSuccess(result.getResult());
                                // A positive hint always replaces the count; a zero hint sets 0
                                // only if no count is known yet. For example, a first page with
                                // hint 25 shows "25", and a later page with hint 0 leaves it at
                                // 25.
                                if(result.getResult().getTotalCountHint() > 0){
                                    fHolder.fCount.setText(""+result.getResult().getTotalCountHint());
                                    // Chained assignment; the cast to int truncates a long hint
                                    // beyond int range.
                                    fData.count = fTotalCount = (int)result.getResult().getTotalCountHint();
                                    bReady = true;
                                }
                                else if(fTotalCount == -1){
                                    fData.count = fTotalCount = 0;
                                    fHolder.fCount.setText("0");
                                    bReady = true;
                                }
                            }

                            // Errors show a toast and are passed on to the listener. If no page
                            // succeeds, bReady stays false.
                            @Override
                            public void onError(Exception e) {
                                UIHelper.toast(e);
                                listener.onError(e);
                            }
                        });
            }

            @Override
            protected FeedCell onCreateView() {
                final FeedCell view = new FeedCell(PlaceResultFragment.this.getContext());
                view.setShowInfo(true);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Feature data = view.getData();
                        // The tag is the position set in onBindData; no data or no tag means the
                        // cell is still loading, and the tap is ignored.
                        Integer position = (Integer) view.getTag();
                        if (data != null && position != null) {
                            // Drops the pending animator run before the transition starts.
                            UIHelper.HANDLER.removeCallbacks(fAnimator);
                            EndFragment fragment = EndFragment.createInstance(fEndAdapter,
                                    data, position, fHolder, view);

                            FragmentTransaction ft = getCurrentFragmentManager()
                                    .beginTransaction();
                            UIHelper.setEndFragmentTransition(view.getImageView(), ft, data, fragment);
                            ft.replace(R.id.contents_frame, fragment);
                            ft.addToBackStack(null);
                            // Allows the commit even after state has been saved, at the cost that
                            // it may not be restored.
                            ft.commitAllowingStateLoss();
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
                // A loading cell carries null data, which the click handler above ignores.
                view.setData(null);
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // The empty page is shown only for a total of exactly 0.
                if (totalCount == 0) {
                    fHolder.fEmptyPage.setVisibility(View.VISIBLE);
                } else {
                    fHolder.fEmptyPage.setVisibility(View.GONE);
                }
            }
        };
    }
    
    /**
     * The fragment's root view: it inflates fragment_place_result into itself and sets up the
     * two-column grid. The outer class reads its private fields directly.
     */
    public static class Holder extends RelativeLayout {

        private RecyclerView fRv;
        private GridLayoutManager fLayoutManager;
        private View fLikeTabMenu;
        private View fRecentTabMenu;
        private View fBackButton;
        private final View fMapWrap;
        private ImageView fMapImage;
        private final Toolbar fToolbar;
        private TextView fCount;
        private final View fEmptyPage;

        public Holder(Context context) {
            super(context);
            View.inflate(context, R.layout.fragment_place_result, this);
            
            fRv = (RecyclerView) findViewById(R.id.rv);
            fLayoutManager = new GridLayoutManager(getContext(), 2);
            fRv.setLayoutManager(fLayoutManager);
            fRv.addItemDecoration(UIHelper.ITEM_DECOR_FOR_COL_2);
            fLikeTabMenu = findViewById(R.id.tab_like);
            fEmptyPage = findViewById(R.id.empty_page);
            fToolbar = (Toolbar) findViewById(R.id.toolbar);
            fRecentTabMenu = findViewById(R.id.tab_recent);
            fBackButton = findViewById(R.id.back_button);
            fMapImage = (ImageView) findViewById(R.id.map_image);
            fCount = (TextView) findViewById(R.id.cluster_count);
            fMapWrap = findViewById(R.id.map_wrap);
        }
    }
    
    /**
     * Runs the animator only when auto-play is on and the fragment is resumed, otherwise it stops
     * it; this is called from onResume and from the settings event.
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
     * When the auto-play setting changes, the animator is started or stopped, and all items are
     * rebound if an adapter exists.
     */
    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        updateAnimator();
        
        if(fAdapter != null) {
            fAdapter.notifyDataSetChanged();
        }
    }
}
