/*
 * Shows a user's profile: a full-screen header with a background slideshow, counts and a follow
 * button, above a three-column grid of that user's feeds loaded page by page. newInstance or
 * onCreateView fetches the user; load then fills the header through updateProfile and binds the
 * grid adapter. Each page the adapter loads also feeds fFeeds, which drives the slideshow. The
 * slideshow alternates two image views or two video players through updatePlay and
 * updateThumbnail. Handler runnables loop only while fRunAnimator is set and are removed in
 * onPause and onDestroyView. EventBus handlers, registered from onCreate to onDestroy, keep
 * counts, follow state and login state in step with other screens.
 */
package com.linecorp.moments.ui.profile;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivan.avf.AVFMediaPlayer;
import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.MakePublicEvent;
import com.linecorp.moments.model.User;
import com.linecorp.moments.model.UserProfile;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.CommonSlideDialog;
import com.linecorp.moments.ui.common.FollowNotiEvent;
import com.linecorp.moments.ui.common.ReportDialog;
import com.linecorp.moments.ui.common.adapter.ItemFilter;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.adapter.SimplePageResult;
import com.linecorp.moments.ui.common.adapter.SimpleViewHolder;
import com.linecorp.moments.ui.common.event.CreateFeedEvent;
import com.linecorp.moments.ui.common.event.DeleteFeedEvent;
import com.linecorp.moments.ui.common.event.DropOutEvent;
import com.linecorp.moments.ui.common.event.FollowEvent;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.event.UnFollowEvent;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.ui.common.event.UpdateFollowingCountEvent;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.common.widget.SpriteImageView;
import com.linecorp.moments.ui.end.EndAdapter;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.login.RegisterActivity;
import com.linecorp.moments.ui.map.MapFragment;
import com.linecorp.moments.ui.setting.SettingFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ColorHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.naver.common.android.notice.commons.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * With a blank fUserId the fragment acts as the signed-in user's main profile tab
 * (isProfileMainFragment); otherwise it shows the user with that id.
 */
public class UserProfileFragment extends BaseNestedFragment {
    /**
     * Blank means main profile tab. isMyProfile compares this string with
     * AccountHelper.getUserId(), and the report, map and dropout paths use it as the target id.
     */
    private String fUserId;
    /**
     * Filled by a profile request and replaced by refreshes and events. It is set to null when
     * another screen reports this user as dropped out. Most header code dereferences it.
     */
    private User fUser;
    private String fImageUrl;
    /**
     * Applied to the profile image in load on Lollipop and later, and only when not blank.
     */
    private String fImageTransitionName;
    /**
     * Grid span count. It is also used to pad short pages to full rows, to give each cell its
     * column index, and to size loading placeholders.
     */
    private static int NUM_COLUMNS = 3;
    private Holder fHolder;
    /**
     * Created once and kept when the view is destroyed and rebuilt, so loaded pages survive. It is
     * bound to each new RecyclerView in load and released in onDestroyView.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> fAdapter;
    /**
     * True once the profile image has scrolled up under the action bar and the white bar is
     * showing. updateProfile reads it so that re-filling the header keeps the same bar.
     */
    private boolean fRvChanged = false;
    /**
     * Gate for the fAnimator and fProfileAnimator loops; each run reposts itself only while this
     * is true.
     */
    private boolean fRunAnimator;
    /**
     * True while the empty-moments guide is sliding in or out, so another show or hide doesn't
     * start on top of it.
     */
    private boolean fRunAnimatorForEmptyCountInfo;
    /**
     * Ever-growing counter that getNextFeed takes modulo fFeeds.size(), so the slideshow cycles
     * through the list.
     */
    private int fFeedIndex;
    /**
     * Slideshow source. Every loaded page appends its feeds whose status is not 2, and the whole
     * list is reshuffled after each page. Refresh, login and feed create/delete clear it.
     */
    private List<Feature> fFeeds = new ArrayList<>();
    /**
     * Set by the first load call. Pull-to-refresh uses it to choose between a first load and a
     * full refresh.
     */
    private boolean isLoaded;
    
    /**
     * Fetches the profile before creating the fragment, so the new fragment already has fUser and
     * its onCreateView skips a second request. The listener is called only when a user comes back.
     * With no id to use, or a failed request, it is never called.
     */
    public static void newInstance(String userId, String imageUrl, String imageTransitionName, final AsyncListener<UserProfileFragment> listener) {
        requestUpdateUserProfile(userId, new AsyncListener<User>() {
            
            @Override
            public void onResult(User result) {
                if(result != null){
                    UserProfileFragment upf = new UserProfileFragment();
                    upf.setUserId(userId);
                    upf.setImageUrl(imageUrl);
                    upf.setImageTransitionName(imageTransitionName);
                    upf.fUser = result;
                    // The id was set just above because isMyProfileChanged goes through
                    // isMyProfile, which reads fUserId. Only the signed-in user's changed profile
                    // updates the cached account and posts ProfileEvent.
                    if (upf.isMyProfileChanged(result)) {
                        AccountHelper.setCurrentUser(result);
                        EventBus.getDefault().post(new ProfileEvent(result));
                    }
                    listener.onResult(upf);
                }
            }
        });
    }
    
    /**
     * Resolves the id, fetches the profile and reports the User, or null on any failure. Both
     * newInstance and the fragment's own lazy loads use it.
     */
    private static void requestUpdateUserProfile(String _userId, final AsyncListener<User> listener) {
        final String userId;
        // Only null falls back to the signed-in user's id; an empty string is passed on as it is.
        if (_userId == null) {
            userId = AccountHelper.getUserId();
        } else {
            userId = _userId;
        }

        // Nobody signed in and no id given: report null at once without a request.
        if (userId == null) {
            listener.onResult(null);
            return;
        }

        // Uses UIHelper.CONTEXT because this static method has no fragment to take a context from.
        ApiHelper.getUserProfile(UIHelper.CONTEXT, userId, 
                new ApiListener<UserProfileResponse>() {
                    public void onSuccess(UserProfileResponse result) {
                        UserProfile userProfile = result.getResult();
                        listener.onResult(userProfile.getUserInfo());
                    }
                    
                    public void onError(Exception e) {
                        // A NOT_FOUND result means the account is gone. The DropOutEvent has a
                        // null source, so every profile fragment showing this id, including the
                        // caller, switches to the dropout view.
                        if(MyException.class.isInstance(e) && ApiResultCode.NOT_FOUND.equals(((MyException)e).getResultCode())){
                            EventBus.getDefault().post(new DropOutEvent(null, userId));
                        }
                        listener.onResult(null);
                    }
                });
    }

    /**
     * Puts the screen into the account-gone state. It stops the animation loops and the current
     * player, scrolls to top, and hides the grid, title and right buttons. Only a back button
     * stays, on a grey bar, above the dropout text. fFeeds is cleared even without a view, so the
     * slideshow has nothing left to cycle.
     */
    private void setViewForDropoutUser() {
        fFeeds.clear();
        if (fHolder != null) {
            fRunAnimator = false;
            UIHelper.HANDLER.removeCallbacks(fAnimator);
            UIHelper.HANDLER.removeCallbacks(fProfileAnimator);
            UIHelper.HANDLER.removeCallbacks(fThumbnailAnimator);
            AVFMediaPlayer currentPlayer = fHolder.fCurrentPlayer;
            if (currentPlayer != null) {
                // The listener is removed before pausing, so a late onEnd can't call updatePlay
                // and restart the slideshow.
                currentPlayer.setListener(null);
                currentPlayer.setPlayWhenReady(false);
            }
            // scrollToTop is reached only inside the fHolder check, which it needs because it uses
            // fHolder directly.
            scrollToTop();
            fHolder.fPullToRefresh.setVisibility(View.INVISIBLE);
            fHolder.fWhiteActionBar.setVisibility(View.INVISIBLE);
            fHolder.fActionBar.getLeftImage().setImageResource(R.drawable.action_btn_back_white);
            // Replaces the main tab's map listener too, so every dropped-out profile offers back
            // navigation.
            fHolder.fActionBar.getLeftImage().setOnClickListener(getBackIconOnClickListener());
            fHolder.fActionBar.getCenterText().setVisibility(View.INVISIBLE);
            fHolder.fActionBar.getRightImage().setVisibility(View.INVISIBLE);
            fHolder.fActionBar.getRightImage2().setVisibility(View.INVISIBLE);
            fHolder.fActionBar.setVisibility(View.VISIBLE);
            fHolder.fActionBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_04));
            fHolder.fHeaderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_04));
            fHolder.fBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            fHolder.fBackground.setImageDrawable(null);
            fHolder.fDropoutText.setVisibility(View.VISIBLE);
            fHolder.fImage1.setVisibility(View.GONE);
            fHolder.fImage2.setVisibility(View.GONE);
            fHolder.fPlayer1.setVisibility(View.GONE);
            fHolder.fPlayer2.setVisibility(View.GONE);
        }
    }

    /**
     * Screen tracking uses isMyProfile, so fUserId must be set before the fragment is created.
     * Registering here rather than in onCreateView means events still arrive while the fragment
     * sits on the back stack without a view; this is why many handlers check fHolder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenId = isMyProfile() ? R.string.screen_profile_my : R.string.screen_profile_friend;
        AnalyticsTrackers.getInstance().trackScreenView(screenId);
        
        EventBus.getDefault().register(this);
    }

    /**
     * Builds a new Holder on every view creation while reusing the adapter. Without a user, it
     * fetches first when this is someone else's profile or someone is signed in. The signed-out
     * main tab goes straight to load, where updateProfile shows the login panel. The Holder itself
     * is the fragment's view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(fAdapter == null){
            fAdapter = createAdapter();
        }
        fHolder = new Holder(getActivity());
        setEvent();
        if (fUser == null && (!isProfileMainFragment() || AccountHelper.isLogin())) {
            requestUpdateUserProfile(fUserId, new AsyncListener<User>() {
                @Override
                public void onResult(User result) {
                    // A failed fetch leaves load uncalled, so the adapter is not bound to this
                    // view and both header containers stay invisible.
                    if (result == null) {
                        return;
                    }
                    fUser = result;
                    load();
                }
            });
        } else {
            load();
        }
        return fHolder;
    }
    
    /**
     * isLoaded is set even when updateProfile returns false. The adapter is bound only after the
     * header has been filled from a user, so the signed-out main tab shows no grid.
     */
    private void load() {
        isLoaded = true;
        if(updateProfile()){
            fAdapter.bindView(fHolder.fRv);
            // The avatar is loaded here rather than in updateProfile, so repeated header updates
            // don't reload it. Refresh and ProfileEvent reload it separately.
            ThumbnailHelper.showUserThumbnail(fUser, fHolder.fProfileImage);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(StringUtils.isNotBlank(fImageTransitionName)){
                    fHolder.fProfileImage.setTransitionName(fImageTransitionName);
                }
            }
        }
    }
    
    /**
     * Detaches the layout manager and scroll listener and releases the adapter's view, so the kept
     * adapter holds nothing of the old RecyclerView. onPause has already paused the current
     * player. After fHolder is nulled, every callback that checks it does nothing.
     */
    public void onDestroyView() {
        super.onDestroyView();
        fHolder.fRv.setLayoutManager(null);
        fHolder.fRv.removeOnScrollListener(fScrollListener);
        fAdapter.releaseView();
        fRunAnimator = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
        UIHelper.HANDLER.removeCallbacks(fProfileAnimator);
        UIHelper.HANDLER.removeCallbacks(fThumbnailAnimator);
        fHolder.fCurrentPlayer = null;
        fHolder = null;
    }
    
    /**
     * Blank covers null, empty and whitespace-only ids.
     */
    private boolean isProfileMainFragment(){
        return StringUtils.isBlank(fUserId);
    }
    
    /**
     * The grid has one extra leading item, the header cell, at adapter position 0. Every
     * position-based override below shifts by one, so the base paging adapter keeps working in
     * data positions.
     */
    private RecyclerPagingAdapter<Feature, FeedCell> createAdapter() {
        RecyclerPagingAdapter<Feature, FeedCell> adapter = new RecyclerPagingAdapter<Feature, FeedCell>(48){
            // -1 means no short page has been seen. Otherwise it holds offset plus real item count
            // of the padded page, so padding cells don't count toward the total.
            public long fRealTotalCount = -1;
            // Lets the EndAdapter built inside the click listener return this paging adapter;
            // inside those anonymous classes "this" is a different object.
            public PagingAdapter fSelf = this;
            
            // Pads a page whose size isn't a multiple of NUM_COLUMNS with nulls to complete the
            // last row. Example: offset 48 and 7 items gives 7 % 3 = 1, so 2 nulls are added, 9
            // items are shown and the real total is 55. The NUM_COLUMNS > 0 test guards the
            // modulo.
            protected void onFillItems(Page<Feature> page, List<Feature> items) {
                if(!items.isEmpty() && NUM_COLUMNS > 0 && items.size() % NUM_COLUMNS != 0){
                    fRealTotalCount = page.getOffset() + items.size();
                    int needToFill = NUM_COLUMNS - items.size() % NUM_COLUMNS;
                    for(int i=0; i<needToFill;i++){
                        items.add(null);
                    }
                }
            }

            @Override
            public long getTotalCount() {
                // Falls back to the base count until a padded page has recorded the real one.
                return fRealTotalCount == -1 ? super.getTotalCount() : fRealTotalCount;
            }

            @Override
            public void refresh() {
                // Cleared after the base refresh, so the next padded page records its total
                // afresh.
                super.refresh();
                fRealTotalCount = -1;
            }
            // One more than the data items, for the header at position 0.
            public int getItemCount() {
                return super.getItemCount() + 1;
            }

            @Override
            public void onBindViewHolder(SimpleViewHolder viewHolder, int position) {
                // Position 0 needs no binding: its holder wraps fHeaderView directly, and the
                // header's content is set by updateProfile.
                if (position > 0) {
                    super.onBindViewHolder(viewHolder, position - 1);
                }
            }

            // The base adapter reports data positions. Adding one keeps RecyclerView from treating
            // the header as the first changed or removed cell.
            protected void onNotifyItemRangeChanged(int offset, int size) {
                super.onNotifyItemRangeChanged(offset + 1, size);
            }

            protected void onNotifyItemRangeRemoved(int offset, int size) {
                super.onNotifyItemRangeRemoved(offset + 1, size);
            }

            @Override
            public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
                SimpleViewHolder holder;
                if (fHolder == null) {
                    holder = super.onCreateViewHolder(viewGroup, type);
                } else {
                    if (type == 1) {
                        ViewGroup parent = (ViewGroup) fHolder.fHeaderView.getParent();
                        if (parent != null) {
                            parent.removeView(fHolder.fHeaderView);
                        }
                        FrameLayout frameLayout = new FrameLayout(getContext());
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(fHolder.fRv.getWidth(),
                                fHolder.fRv.getHeight());
                        frameLayout.setLayoutParams(lp);
                        frameLayout.addView(fHolder.fHeaderView);
                        holder = new SimpleViewHolder(frameLayout);
                    } else {
                        holder = super.onCreateViewHolder(viewGroup, type);
                    }
                }

                return holder;
            }

            @Override
            public int getItemViewType(int position) {
                if (position > 0) {
                    return super.getItemViewType(position - 1);
                }
                return 1;
            }

            @Override
            public long getItemId(int position) {
                if (position > 0) {
                    return super.getItemId(position - 1);
                }
                return -1;
            }

            // With no user, it delivers an empty result with a count hint of 0 and makes no
            // request. Otherwise it fetches the user's feeds and stamps each with the author. It
            // passes the page to the adapter, then appends slideshow-eligible feeds to fFeeds and
            // restarts the slideshow. Each loaded page therefore advances it one step.
            protected void onRequestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                if (fUser == null) {
                    SimplePageResult<Feature> result = new SimplePageResult<>();
                    result.setResult(Collections.<Feature> emptyList());
                    result.setTotalCountHint(0);
                    listener.onSuccess(result);
                } else {
                    final Author author = new Author(fUser);
                    ApiHelper.getUserFeeds(getContext(), Long.toString(fUser.getUserId()), page,
                            new ApiListener<FeedsResponse>() {
                                @Override
                                public void onSuccess(FeedsResponse result) {
                                    for (Feature f : result.getResult().getItems()) {
                                        ((SimpleFeature) f).setObject("author", author);
                                    }
                                    // The adapter gets the page before fFeeds is touched. In the
                                    // loop below, null entries are skipped and a missing status
                                    // counts as 1, so only status 2 is left out.
                                    listener.onSuccess(result.getResult());
                                    
                                    for (Feature feature : result.getResult().getItems()) {
                                        if(feature != null && feature.getInt("status", 1) != 2){
                                            fFeeds.add(feature);
                                        }
                                    }
                                    Collections.shuffle(fFeeds);
                                    // Every loaded page so far was filtered out or empty, so the
                                    // header shows counts instead of a slideshow.
                                    if (fFeeds.isEmpty() && fHolder != null) {
                                        fHolder.setToInfoMode();
                                    }
                                    updatePlay();
                                }

                                @Override
                                public void onError(Exception e) {
                                    // NOT_FOUND is treated as having no feeds: info mode, then
                                    // updatePlay, which with autoplay on and fFeeds empty plays
                                    // the intro video. Other errors only toast.
                                    if (isNotFoundException(e)) {
                                        if(fHolder != null){
                                            fHolder.setToInfoMode();
                                        }
                                        updatePlay();
                                    } else {
                                        UIHelper.toast(e);
                                    }
                                }
                            });
                }
            }

            // All cells share one click listener; it finds which cell was tapped from the tag set
            // in onBindData.
            protected FeedCell onCreateView() {
                FeedCell view = new FeedCell(getContext());
                view.setOnClickListener(fClickListener);
                return view;
            }

            // The tag is the data position, without the header offset; fAnimator adds 1 back.
            // Column index example: position 7 gives 7 % 3 = 1, the middle column.
            protected void onBindData(FeedCell view, Feature data, int position) {
                view.setTag(position);
                view.setData(data);
                view.setColumnIndex(position % NUM_COLUMNS);
            }

            // Placeholder cells take a third of the grid width and 1 px height, e.g. 1080 / 3 =
            // 360 px. The fHolder access assumes a bound view.
            protected void onLoadingView(FeedCell view) {
                view.setBackgroundColor(-855310);

                int width = fHolder.fRv.getWidth() / NUM_COLUMNS;
                GridLayoutManager.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(width, 1);
                view.setLayoutParams(layoutParams);
            }

            protected void onTotalCountChange(long totalCount) {
            }
            
            // Padding cells carry null data and do nothing. For a real feed it stops the loops so
            // sprites and avatar don't animate behind the next screen; onResume restarts them. It
            // then opens EndFragment with an EndAdapter that shares this paging adapter and
            // fetches further pages for the same author. The tapped cell's sprite image goes to
            // UIHelper.setEndFragmentTransition with the transaction.
            public View.OnClickListener fClickListener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    AnalyticsTrackers.getInstance().trackEvent(
                            isProfileMainFragment() ? R.array.event_profile_tap_all_contents_my : R.array.event_profile_tap_all_contents_fr);
                    Feature data = ((FeedCell) v).getData();
                    // Unboxes the tag set in onBindData; every bound cell has one before it can be
                    // tapped.
                    int position = (int) v.getTag();
                    if (data != null) {
                        fRunAnimator = false;
                        UIHelper.HANDLER.removeCallbacks(fAnimator);
                        UIHelper.HANDLER.removeCallbacks(fProfileAnimator);
                        UIHelper.HANDLER.removeCallbacks(fThumbnailAnimator);
                        final Author author = new Author(fUser);
                        ((SimpleFeature) data).setObject("author", author);
                        final SpriteImageView shareImage = (SpriteImageView) v.findViewById(R.id.sprite_image);
                        EndFragment fragment = EndFragment.createInstance(new EndAdapter() {
                            @Override
                            public PagingAdapter getBasePagingAdapter() {
                                return fSelf;
                            }
                            
                            @Override
                            public void requestPageAsync(Page<Feature> page, final ApiListener<PageResult<Feature>> listener) {
                                ApiHelper.getUserFeeds(getContext(), String.valueOf(author.getUserId()), page, new ApiListener<FeedsResponse>() {
                                    @Override
                                    public void onSuccess(FeedsResponse result) {
                                        for (Feature f : result.getResult().getItems()) {
                                            ((SimpleFeature) f).setObject("author", author);
                                        }
                                        listener.onSuccess(result.getResult());
                                    }
                                    @Override
                                    public void onError(Exception e) {
                                        // NOT_FOUND is not toasted, but the listener receives
                                        // every error either way.
                                        if(!isNotFoundException(e)){
                                            UIHelper.toast(e);
                                        }
                                        listener.onError(e);
                                    }
                                });
                            }
                        }, data, position, fHolder, v);
                        fragment.setAuthor(author);
                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                        UIHelper.setEndFragmentTransition(shareImage, ft, data, fragment);
                        ft.replace(R.id.contents_frame, fragment);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state, at the price of it being missing if that state is
                        // restored.
                        ft.commitAllowingStateLoss();
                    }
                }
            };
        };
        return adapter;
    }
    
    /**
     * Returns true only when the header was filled from fUser. There are three outcomes: no view
     * gives false; the main tab with no user shows the login panel with a white bar holding only
     * the title and settings and returns false; otherwise it fills titles, id, bio, counts,
     * buttons and mode. It is called again by refresh, ProfileEvent and login.
     */
    protected boolean updateProfile() {
        if(fHolder == null){
            return false;
        }
        
        // The login panel needs both a blank id and no user. Every other case takes the else
        // branch, which reads fUser.
        if (StringUtils.isBlank(fUserId) && fUser == null) {
            fHolder.fLoginContainer.setVisibility(View.VISIBLE);
            fHolder.fWhiteActionBar.getCenterText().setText(getString(R.string.tit_profile));
            fHolder.fWhiteActionBar.getRightImage().setImageResource(R.drawable.action_btn_setting_black);
            fHolder.fWhiteActionBar.getRightImage2().setImageBitmap(null);
            fHolder.fWhiteActionBar.setVisibility(View.VISIBLE);
            fHolder.fActionBar.setVisibility(View.INVISIBLE);
            fHolder.fPullToRefresh.setVisibility(View.INVISIBLE);
            fHolder.fProfileConatiner.setVisibility(View.INVISIBLE);
        } else {
            fHolder.fLoginContainer.setVisibility(View.INVISIBLE);
            // Keeps whichever bar the scroll position last chose, so re-filling the header doesn't
            // flip it.
            if (fRvChanged) {
                fHolder.fWhiteActionBar.setVisibility(View.VISIBLE);
                fHolder.fActionBar.setVisibility(View.INVISIBLE);
            } else {
                fHolder.fWhiteActionBar.setVisibility(View.INVISIBLE);
                fHolder.fActionBar.setVisibility(View.VISIBLE);
            }
            fHolder.fPullToRefresh.setVisibility(View.VISIBLE);
            fHolder.fProfileConatiner.setVisibility(View.VISIBLE);
            // Runs 150 ms later on the main handler and rechecks fHolder, since the view may be
            // gone by then.
            UIHelper.HANDLER.postDelayed(new Runnable() {
                public void run() {
                    if (fHolder != null) {
                        updateFollowButton();
                    }
                }
            }, 150);
            fHolder.fRv.addOnScrollListener(fScrollListener);

            fHolder.fActionBar.getCenterText().setText(fUser.getDisplayName());
            fHolder.fWhiteActionBar.getCenterText().setText(fUser.getDisplayName());
            fHolder.fId.setText("@" + fUser.getId());
            fHolder.fBioText.setText(StringHelper.decode(fUser.getTodayBio()));
            updateCountInfo();
            TextView emptyText = (TextView) fHolder.fEmptyCountInfo.findViewById(R.id.empty_txt);
            emptyText.setText(isMyProfile() ? getString(R.string.my_blank) : getString(R.string.other_blank));
            // Main tab: the map button appears only for users AccountHelper.isKoreanUser rejects,
            // and the right button is settings. Other profiles get back and more, plus a second
            // map button only when getExposeMap() is above 0 and the country code is set and is
            // not Korea's ("KR").
            if (isProfileMainFragment()) {
                if (!AccountHelper.isKoreanUser()) {
                    fHolder.fActionBar.getLeftImage().setImageResource(R.drawable.action_btn_map_white);
                    fHolder.fWhiteActionBar.getLeftImage().setImageResource(R.drawable.action_btn_map_black);
                }
                fHolder.fActionBar.getRightImage().setImageResource(R.drawable.action_btn_setting_white);
                fHolder.fWhiteActionBar.getRightImage().setImageResource(R.drawable.action_btn_setting_black);
            } else { 
                fHolder.fActionBar.getLeftImage().setImageResource(R.drawable.action_btn_back_white);
                fHolder.fActionBar.getRightImage().setImageResource(R.drawable.action_btn_more_white);
                
                fHolder.fWhiteActionBar.getLeftImage().setImageResource(R.drawable.action_btn_back_black);
                fHolder.fWhiteActionBar.getRightImage().setImageResource(R.drawable.action_btn_more_black);
                if(defaultZeroIfNull(fUser.getExposeMap()) > 0 && StringUtils.isNotBlank(fUser.getCountryCode())
                        && !Locale.KOREA.getCountry().equalsIgnoreCase(fUser.getCountryCode())){
                    fHolder.fActionBar.getRightImage2().setImageResource(R.drawable.action_btn_map_white);
                    fHolder.fWhiteActionBar.getRightImage2().setImageResource(R.drawable.action_btn_map_black);
                }
            }
            // A zero or missing feed count shows the counts panel; any other count starts the
            // slideshow.
            if (fUser != null && defaultZeroIfNull(fUser.getFeedCount()) <= 0) {
                fHolder.setToInfoMode();
            } else {
                fHolder.setToSlideshowMode();
            }
            // Runs last because it measures the right-side icons just set and the title text just
            // written.
            adjustTitleTextSize();     
            return true;
        }
        return false;
    }
    
    /**
     * Titles of 13 characters or fewer are left alone. The reserved width is the right icon's
     * width, doubled when the second right icon has a drawable, reserved on both sides. Example:
     * screen 1080 px, icon 120 px with a second icon gives bound 240 and max 600. A wider title
     * first drops both bars to 14 dip. If still too wide, it is cut from length minus 2 down to 13
     * characters plus "...", stopping at the first that fits.
     */
    private void adjustTitleTextSize() {
        if (fHolder == null) {
            return;
        }
        
        TextView textView = fHolder.fActionBar.getCenterText();
        String title = textView.getText().toString();
        if (StringUtils.isBlank(title) || title.length() <= 13) {
            return;
        }
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int bound = getViewWidth(fHolder.fActionBar.getRightImage());
        if(fHolder.fActionBar.getRightImage2().getDrawable() != null){
            bound *= 2;
        }

        int maxTextViewWidth = screenWidth - (bound) * 2;
        if(getViewWidth(textView) > maxTextViewWidth) {
            fHolder.fActionBar.getCenterText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            fHolder.fWhiteActionBar.getCenterText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
        
        // Stops when the smaller font alone was enough, so the title text is left uncut.
        if (getViewWidth(textView) <= maxTextViewWidth) {
            return;
        }
        
        for(int i = title.length() - 2; i >= 13; i--) {
            // shorten the title and end it with an ellipsis (abc...)
            String newTitle = String.format("%s...", title.substring(0, i)); 
            textView.setText(newTitle);
            // Only a fitting cut is copied to the white bar. If none fits, the loop ends with the
            // dark bar showing 13 characters plus "..." and the white bar keeping the full title.
            if(getViewWidth(textView) <= maxTextViewWidth) {
                fHolder.fWhiteActionBar.getCenterText().setText(newTitle);
                break;
            }
        }
    }
    
    /**
     * Measures with UNSPECIFIED specs, so the result is the content's natural width regardless of
     * parent or layout state.
     */
    private int getViewWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    /**
     * Shown only when someone is signed in and the profile is not their own. Null alreadyFollowing
     * counts as not following. On success it updates the check, fUser and posts
     * Follow/UnFollowEvent. This fragment is itself subscribed, so its own handler then adjusts
     * the follower count and redraws.
     */
    private void updateFollowButton() {
        if (fHolder != null) {
            if (AccountHelper.isLogin() && !isMyProfile()) {
                boolean alreadyFollowing = Integer.valueOf(1).equals(fUser.getAlreadyFollowing());
                fHolder.fFollowBtn.setChecked(alreadyFollowing);
                fHolder.fFollowBtn.setVisibility(View.VISIBLE);
                fHolder.fFollowBtn.setOnClickListener(FollowHelper.getFollowOnClickListener(fHolder.fFollowBtn,
                        getActivity(), fUser, new FollowHelper.FollowListener() {

                            @Override
                            public void onSuccess(boolean addFollow) {
                                if (fHolder != null) {
                                    if (addFollow) {
                                        fHolder.fFollowBtn.setChecked(true);
                                        fUser.setAlreadyFollowing(1);
                                        EventBus.getDefault().post(new FollowEvent(UserProfileFragment.this, fUser));
                                    } else {
                                        fHolder.fFollowBtn.setChecked(false);
                                        fUser.setAlreadyFollowing(0);
                                        EventBus.getDefault().post(new UnFollowEvent(UserProfileFragment.this, fUser));
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                if (fHolder != null) {
                                    if (isNotFoundException(e)) {
                                        // The event names this fragment as its source, so its own
                                        // DropOutEvent handler skips it; the dropout view is
                                        // applied directly instead.
                                        EventBus.getDefault().post(new DropOutEvent(UserProfileFragment.this, fUserId));
                                        setViewForDropoutUser();
                                    } else {
                                        UIHelper.toast(e);
                                    }
                                }
                            }
                        }));
            } else {
                fHolder.fFollowBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Counts are read before the fHolder check, so fUser must be non-null even with no view. Null
     * counts show as 0. The header and action bar are reset to black55, which undoes the grey
     * dropout colors.
     */
    private void updateCountInfo() {
        int feedCount = defaultZeroIfNull(fUser.getFeedCount());
        int followerCount = defaultZeroIfNull(fUser.getFollowerCount());
        int followingCount = defaultZeroIfNull(fUser.getFollowingCount());
        int giveLikeCount = defaultZeroIfNull(fUser.getGiveLikeCount());
        if(fHolder != null){
            fHolder.fHeaderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black55));
            fHolder.fActionBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black55));
            fHolder.fHeaderView.findViewById(R.id.count_info).setVisibility(View.VISIBLE);
            fHolder.fMomentCount.setText(UIHelper.toNumberFormat(feedCount));
            fHolder.fFollowerCount.setText(UIHelper.toNumberFormat(followerCount));
            fHolder.fFollowingCount.setText(UIHelper.toNumberFormat(followingCount));
            fHolder.fGiveLikeCount.setText(UIHelper.toNumberFormat(giveLikeCount));
            fHolder.fMomentCountText.setText(getQuantityString(R.plurals.post_cnt_plural, feedCount));
            fHolder.fFollowingCountText.setText(getString(R.string.following_cnt));
            fHolder.fFollowerCountText.setText(getQuantityString(R.plurals.follower_cnt_plural, followerCount));
            fHolder.fGiveLikeCountText.setText(getQuantityString(R.plurals.like_cnt_plural, giveLikeCount));
        }
    }
    
    /**
     * Counts of 0 and 1 both pick the quantity-1 form. Example: 0 followers gets the same plural
     * form as 1.
     */
    private String getQuantityString(int id, int count){
        return getResources().getQuantityString(id, count <= 1 ? 1 : count);
    }

    /**
     * Restarts the slideshow step and the animator loops that onPause stopped.
     */
    public void onResume() {
        super.onResume();
        updatePlay();
        updateAnimator();
    }
    
    /**
     * Both flags are cleared first, so the loops stop. Clearing fRunAnimatorForEmptyCountInfo also
     * lets hideEmptyMomentsGuide run even if a show animation was still in flight. The player's
     * listener is removed before pausing, so onEnd can't advance the slideshow while paused.
     */
    public void onPause() {
        super.onPause();
        fRunAnimator = false;
        fRunAnimatorForEmptyCountInfo = false;
        UIHelper.HANDLER.removeCallbacks(fAnimator);
        UIHelper.HANDLER.removeCallbacks(fProfileAnimator);
        UIHelper.HANDLER.removeCallbacks(fThumbnailAnimator);
        hideEmptyMomentsGuide();
        if(fHolder != null){
            AVFMediaPlayer currentPlayer = fHolder.fCurrentPlayer;
            if (currentPlayer != null) {
                currentPlayer.setListener(null);
                currentPlayer.setPlayWhenReady(false);
            }
        }
    }
    
    /**
     * Slideshow step when autoplay is off. The image view that isn't current gets the next feed
     * and a 700 ms fade-in on top. The other view is then loaded with that same feed, and
     * fThumbnailAnimator is posted 3 s later for the next step. On the first call image1 comes in
     * and image2 is hidden. A load that never reaches onLoadingComplete schedules no further step
     * from it.
     */
    private void updateThumbnail() {
        final ImageView nextImage;
        final ImageView prevImage;
        if (fHolder != null && fHolder.fHeaderView != null) {
            fHolder.fPlayer1.setVisibility(View.GONE);
            fHolder.fPlayer2.setVisibility(View.GONE);
            fHolder.fImage1.setVisibility(View.VISIBLE);
            fHolder.fImage2.setVisibility(View.VISIBLE);
            if (fFeeds != null && !fFeeds.isEmpty()) {
                ImageView image1 = fHolder.fImage1;
                ImageView image2 = fHolder.fImage2;
                if (fHolder.fCurrentImage == null) {
                    nextImage = image1;
                    prevImage = image2;
                    prevImage.setAlpha(0);
                } else if(fHolder.fCurrentImage == image1){
                    nextImage = image2;
                    prevImage = image1;
                } else {
                    nextImage = image1;
                    prevImage = image2;
                } 
                    
                Feature nextFeed = getNextFeed();
                nextImage.setTag(nextFeed);
                
                long from = System.currentTimeMillis();
                if(fHolder.fCurrentImage != null){
                    // The date animation starts from the shown feed's time, or from now when there
                    // is none.
                    Feature currentFeed = (Feature) fHolder.fCurrentImage.getTag();
                    if(currentFeed != null){
                        from = currentFeed.getLong("time", from);
                    }
                }
                fHolder.changeTimeLocation(from, nextFeed);
                fHolder.fCurrentImage = nextImage;
                
                // The feed's loading color fills the background while the new image loads at alpha
                // 0.
                fHolder.fBackground.setBackgroundColor(ColorHelper.getLoadingColor(nextFeed.getInt("loadingColor", 0)));
                nextImage.setAlpha(0);
                ImageLoader.getInstance().displayImage(ThumbnailHelper.getThumbnailUrl(nextFeed), nextImage, ThumbnailHelper.END_IMAGE_OPTIONS, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        nextImage.bringToFront();
                        ThumbnailHelper.fadeIn(nextImage, 700, new Runnable() {
                            
                            @Override
                            public void run() {
                                final Feature feed = nextFeed;
                                if(feed != null){
                                    prevImage.setAlpha(0);
                                    prevImage.setTag(feed);
                                    ImageLoader.getInstance().displayImage(ThumbnailHelper.getThumbnailUrl(feed), prevImage, ThumbnailHelper.END_IMAGE_OPTIONS);
                                    UIHelper.HANDLER.postDelayed(fThumbnailAnimator, 3000L);
                                }
                            }
                        });
                    }
                });
            }
        }
    }
    
    /**
     * Slideshow step: thumbnails when autoplay is off, otherwise the two players alternate the
     * same way as the image views. With feeds, the chosen player plays at alpha 0 until ready,
     * then fades in. With none, player1 loops the intro video alone. In autoplay this method needs
     * a view; without one it does nothing.
     */
    private void updatePlay() {
        if(!PreferenceHelper.shouldAutoPlay()){
            // thumbnail
            updateThumbnail();
        } else {
            // play
            final AVFMediaPlayer nextPlayer;
            final AVFMediaPlayer prevPlayer;
            if (fHolder != null && fHolder.fHeaderView != null) {
                fHolder.fImage1.setVisibility(View.GONE);
                fHolder.fImage2.setVisibility(View.GONE);
                fHolder.fPlayer1.setVisibility(View.VISIBLE);
                fHolder.fPlayer2.setVisibility(View.VISIBLE);
                if (fFeeds != null && !fFeeds.isEmpty()) {
                    // Looping is switched off because clip endings drive the slideshow; this also
                    // undoes the intro video's loop.
                    fHolder.fPlayer1.setLoop(false);
                    fHolder.fPlayer2.setLoop(false);
                    AVFMediaPlayer player1 = fHolder.fPlayer1;
                    AVFMediaPlayer player2 = fHolder.fPlayer2;
                    if (fHolder.fCurrentPlayer == null) {
                        nextPlayer = player1;
                        prevPlayer = player2;
                        prevPlayer.setAlpha(0);
                    } else if(fHolder.fCurrentPlayer == player1){
                        nextPlayer = player2;
                        prevPlayer = player1;
                    } else {
                        nextPlayer = player1;
                        prevPlayer = player2;
                    } 

                    final Feature nextFeed = getNextFeed();
                    nextPlayer.setTag(nextFeed);

                    long from = System.currentTimeMillis();
                    if (fHolder.fCurrentPlayer != null) {
                        Feature prevFeed = (Feature) fHolder.fCurrentPlayer.getTag();
                        if (prevFeed != null) {
                            from = prevFeed.getLong("time", from);
                        }
                    }
                    fHolder.changeTimeLocation(from, nextFeed);
                    fHolder.fCurrentPlayer = nextPlayer ;
                    
                    fHolder.fBackground.setBackgroundColor(ColorHelper.getLoadingColor(nextFeed.getInt("loadingColor", 0)));
                    nextPlayer.setAlpha(0);
                    nextPlayer.setDatasource(FeatureHelper.getVideoUri(nextFeed));
                    nextPlayer.setListener(new AVFMediaPlayer.Listener() {
                        // Total playback time of this clip, counted per listener, so each new clip
                        // starts from 0.
                        int fDuration = 0;

                        @Override
                        public void onReady() {
                            // Fades in only on the first readiness. The fade callback prepares the
                            // other player with the same feed, paused and with no listener.
                            if (fDuration == 0) {
                                nextPlayer.bringToFront();
                                ThumbnailHelper.fadeIn(nextPlayer, 700, new Runnable() {
                                    @Override
                                    public void run() {
                                        Feature nextFeed2 = nextFeed;
                                        prevPlayer.setAlpha(0);
                                        prevPlayer.setTag(nextFeed2);
                                        prevPlayer.setListener(null);
                                        prevPlayer.setDatasource(FeatureHelper.getVideoUri(nextFeed2));
                                        prevPlayer.setPlayWhenReady(false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onEnd() {
                            // With a single feed the clip loops forever. Otherwise a clip replays
                            // until 3000 ms have played in total, then the slideshow advances.
                            // Example: a 1200 ms clip ends at 1200 and 2400 and replays, then
                            // reaches 3600 and calls updatePlay.
                            fDuration += nextPlayer.getDuration();
                            if (fFeeds.size() == 1) {
                                nextPlayer.seekTo(0);
                            } else if(fDuration < 3000){
                                nextPlayer.seekTo(0);
                            } else {
                                updatePlay();
                            }
                        }

                    });
                    nextPlayer.setPlayWhenReady(true);
                } else {
                    fHolder.fPlayer2.setVisibility(View.INVISIBLE);
                    // Cleared so the next call with feeds starts again from player1.
                    fHolder.fCurrentPlayer = null;
                    AVFMediaPlayer player1 = fHolder.fPlayer1;
                    player1.setLoop(true);
                    player1.setAlpha(1);
                    player1.bringToFront();
                    player1.setDatasource(UIHelper.INTRO_VIDEO);
                    player1.setPlayWhenReady(true);
                }
            }
        }
    }
    
    /**
     * Returns fFeeds[index % size] and moves the counter on. Example: size 4 with index 5 gives
     * element 1 and index 6. A null element restarts at 0. An empty list gives null.
     */
    private Feature getNextFeed(){
        Feature nextFeed;
        if(fFeeds == null || fFeeds.isEmpty()){
            nextFeed = null;
        } else {
            nextFeed = fFeeds.get(fFeedIndex++ % fFeeds.size());
            if(nextFeed == null){
                fFeedIndex = 0;
                nextFeed = fFeeds.get(fFeedIndex++);
            }
        }
        return nextFeed;
    }
    
    /**
     * Pairs with the register in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * Wires header, bars and login button for the current Holder. It is called once per
     * onCreateView, so listeners follow the view's lifetime.
     */
    private void setEvent(){
        fHolder.fProfileImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the main tab opens the editor. It refetches the signed-in profile so the
                // editor gets current data, updating the cache and posting ProfileEvent when it
                // changed.
                if (isProfileMainFragment()) {
                    ApiHelper.getUserProfile(getActivity(), AccountHelper.getUserId(), new ApiListener<UserProfileResponse>() {
                        @Override
                        public void onSuccess(UserProfileResponse result) {
                            User user = result.getResult().getUserInfo();
                            if (isMyProfileChanged(user)) {
                                fUser = user;
                                AccountHelper.setCurrentUser(user);
                                EventBus.getDefault().post(new ProfileEvent(user));
                            }
                            // The response may arrive after the fragment has left its activity.
                            if (getActivity() == null) {
                                return;
                            }
                            // The activity's own intent object is reused with its class changed,
                            // so its existing extras go along with the user under "X-Mom-User".
                            Intent intent = getActivity().getIntent();
                            intent.setClass(getActivity(), RegisterActivity.class);
                            intent.putExtra("for_register", false);
                            intent.putExtra("X-Mom-User", fUser);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(Exception e) {
                            UIHelper.toast(e);
                        }
                    });
                }
            }
        });
        // With feeds, it scrolls so the header just leaves the screen: header height minus current
        // offset plus 1 dp. Example: header 1600 px, offset 0, 1 dp = 3 px gives 1603 px. With no
        // feeds, the empty guide slides up and hides itself 900 ms after arriving.
        fHolder.fHeaderView.findViewById(R.id.moment_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_menu_post);
                if (fUser.getFeedCount() > 0) {
                    fHolder.fRv.smoothScrollBy(0, fHolder.fHeaderView.getHeight() - fHolder.fRv.computeVerticalScrollOffset()
                            + UIHelper.dp2px(1));
                } else {
                    fHolder.fEmptyCountInfo.setVisibility(View.VISIBLE);
                    if(!fRunAnimatorForEmptyCountInfo){
                        fRunAnimatorForEmptyCountInfo = true;
                        // The listener set here stays on the view's animator for its later
                        // animations, which is why hideEmptyMomentsGuide replaces it.
                        fHolder.fEmptyCountInfo.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                fRunAnimatorForEmptyCountInfo = false;
                                UIHelper.HANDLER.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideEmptyMomentsGuide();
                                    }
                                }, 900L);
                            }
                        });
                    }
                }
            }
        });
        // Tapping the guide itself dismisses it early.
        fHolder.fEmptyCountInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmptyMomentsGuide();
            }
        });
        fHolder.fHeaderView.findViewById(R.id.follower_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_menu_follower);
                // Clears this fragment's exit transition, so only the incoming list slides in from
                // the right.
                setExitTransition(null);
                
                FollowFragment fragment = FollowFragment.createInstance(new Author(fUser), FollowFragment.FollowType.follower);
                // Slide and TransitionSet need Lollipop, so older devices replace without
                // animation.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.setEnterTransition(getSlideRightTransition());
                }
                
                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                ft.replace(R.id.contents_frame, fragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
        fHolder.fHeaderView.findViewById(R.id.following_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_menu_following);
                setExitTransition(null);
                
                FollowFragment fragment = FollowFragment.createInstance(new Author(fUser), FollowFragment.FollowType.following);
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.setEnterTransition(getSlideRightTransition());
                }
                
                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                ft.replace(R.id.contents_frame, fragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
        fHolder.fHeaderView.findViewById(R.id.like_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_menu_like);
                setExitTransition(null);
                
                Fragment fragment = LikeFragment.createInstance(new Author(fUser));
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.setEnterTransition(getSlideRightTransition());
                }
                
                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                ft.replace(R.id.contents_frame, fragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
        // The main tab gets map and settings. Other profiles get back, more and a second map
        // listener, which is set even when updateProfile gave that button no icon.
        if (isProfileMainFragment()) {
            fHolder.fActionBar.getLeftImage().setOnClickListener(getMapIconOnClickListener());
            fHolder.fActionBar.getRightImage().setOnClickListener(getSettingIconOnClickListener());
            fHolder.fWhiteActionBar.getLeftImage().setOnClickListener(getMapIconOnClickListener());
            fHolder.fWhiteActionBar.getRightImage().setOnClickListener(getSettingIconOnClickListener());
        } else {
            fHolder.fActionBar.getLeftImage().setOnClickListener(getBackIconOnClickListener());
            fHolder.fActionBar.getRightImage().setOnClickListener(getMoreIconOnClickListener());
            fHolder.fActionBar.getRightImage2().setOnClickListener(getMapIconOnClickListener());
            fHolder.fWhiteActionBar.getLeftImage().setOnClickListener(getBackIconOnClickListener());
            fHolder.fWhiteActionBar.getRightImage().setOnClickListener(getMoreIconOnClickListener());
            fHolder.fWhiteActionBar.getRightImage2().setOnClickListener(getMapIconOnClickListener());
        }
        // Tapping the header toggles between the counts panel and the slideshow.
        // setToSlideshowMode leaves a user with no feeds in info mode.
        fHolder.fHeaderView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                hideEmptyMomentsGuide();
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_background);
                if(fHolder.isInfoMode()){
                    fHolder.setToSlideshowMode();
                } else {
                    fHolder.setToInfoMode();
                }
            }
        });
        // Opens the login screen. The resulting LoginEvent later updates this fragment.
        fHolder.fLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_login_tap_page_login);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Skips when the guide is already animating or already invisible. It slides the guide down by
     * its own height and makes it invisible at the end. The end listener is cleared again, so a
     * later show animation doesn't run this hide logic.
     */
    private synchronized void hideEmptyMomentsGuide(){
        if(fHolder != null && !fRunAnimatorForEmptyCountInfo && View.INVISIBLE != fHolder.fEmptyCountInfo.getVisibility()){
            fRunAnimatorForEmptyCountInfo = true;
            fHolder.fEmptyCountInfo.animate().setListener(null);
            fHolder.fEmptyCountInfo.animate().translationY(fHolder.fEmptyCountInfo.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    fRunAnimatorForEmptyCountInfo = false;
                    if(fHolder != null){
                        fHolder.fEmptyCountInfo.setVisibility(View.INVISIBLE);
                        fHolder.fEmptyCountInfo.animate().setListener(null);
                    }
                }
            });
        }
    }

    /**
     * The fragment's root view. It inflates the layout into itself and keeps every view the
     * fragment touches, plus slideshow state: current image and player, info mode and the running
     * fades. The header cell is inflated separately with no parent, because the adapter places it
     * into the grid as item 0.
     */
    public class Holder extends FrameLayout {
        private ImageView fBackground;
        private ImageView fImage1;
        private ImageView fImage2;
        private AVFMediaPlayer fPlayer2;
        private AVFMediaPlayer fPlayer1;
        private View fDropoutText;
        /**
         * The image view that last got a feed, whose tag is that feed; null until the first
         * thumbnail step.
         */
        public ImageView fCurrentImage;
        /**
         * Same role for the players; null makes the next step start with player1 and marks the
         * intro-video state.
         */
        private AVFMediaPlayer fCurrentPlayer;
        private ActionBar fWhiteActionBar;
        private ActionBar fActionBar;
        private View fInfoContainer;
        private View fSlideshowContainer;
        private RoundImageView fProfileImage;
        private View fLoginContainer;
        private View fProfileConatiner;
        private CheckBox fFollowBtn;
        private TextView fDateText;
        private TextView fLocationText;
        private TextView fId;
        private TextView fBioText;
        private TextView fFollowingCount;
        private TextView fFollowerCount;
        private TextView fGiveLikeCount;
        private TextView fMomentCount;
        private View fHeaderView;
        private View fEmptyCountInfo;
        /**
         * Set at the start of each mode switch, before the fades end, so a header tap mid-fade
         * toggles from the new mode.
         */
        private boolean fInfoMode;
        private RecyclerView fRv;
        private View fLoginButton;
        /**
         * Kept, with fSlideshowAnimator, so a new mode switch can cancel a fade still in progress.
         */
        private ValueAnimator fInfoAnimator;
        private ValueAnimator fSlideshowAnimator;
        private TextView fFollowingCountText;
        private TextView fFollowerCountText;
        private TextView fGiveLikeCountText;
        private TextView fMomentCountText;
        private SwipeRefreshLayout fPullToRefresh;
        
        /**
         * The header spans all NUM_COLUMNS columns; each feed cell takes one.
         */
        GridLayoutManager.SpanSizeLookup sSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? NUM_COLUMNS : 1;
            }
        };
        
        public Holder(Context context){
            super(context);
            View view = inflate(context, R.layout.fragment_user_profile, this);
            setView(view);
        }
        
        protected void setView(View view){
            fActionBar = (ActionBar) view.findViewById(R.id.action_bar);
            fWhiteActionBar = (ActionBar) view.findViewById(R.id.white_action_bar);
            fLoginContainer = view.findViewById(R.id.login_container);
            fProfileConatiner = view.findViewById(R.id.profile_container);
            fBackground = (ImageView) view.findViewById(R.id.background);
            fImage1 = (ImageView) view.findViewById(R.id.image1);
            fImage2 = (ImageView) view.findViewById(R.id.image2);
            fPlayer2 = (AVFMediaPlayer) view.findViewById(R.id.player2);
            fPlayer2.setLoop(false);
            fPlayer1 = (AVFMediaPlayer) view.findViewById(R.id.player1);
            fPlayer1.setLoop(false);
            fDropoutText = view.findViewById(R.id.dropout_txt);
            fLoginButton = view.findViewById(R.id.login);
            fRv = (RecyclerView) view.findViewById(R.id.gridView);
            fPullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
            // The main tab refreshes the signed-in user, others fUserId. Before the first load it
            // only sets the user and loads. Otherwise it syncs the cached account and stops the
            // pending thumbnail step. It reloads the avatar only for another user whose image URL
            // changed; the own profile's avatar follows the ProfileEvent. It then re-fills the
            // header, clears the slideshow list and reloads the grid, which refills it.
            fPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    String s = isProfileMainFragment() ? AccountHelper.getUserId() : fUserId; 
                    ApiHelper.getUserProfile(getContext(), s, new ApiListener<UserProfileResponse>() {
                        public void onSuccess(UserProfileResponse result) {
                            UserProfile userProfile = result.getResult();
                            User user = userProfile.getUserInfo();
                            if (!isLoaded) {
                                fUser = user;
                                load();
                                fPullToRefresh.setRefreshing(false);
                            } else {
                                if (isMyProfileChanged(user)) {
                                    AccountHelper.setCurrentUser(user);
                                    EventBus.getDefault().post(new ProfileEvent(user));
                                }
                                if (fHolder != null) {
                                    UIHelper.HANDLER.removeCallbacks(fThumbnailAnimator);
                                    if (!isMyProfile()
                                            && !StringHelper.equals(fUser.getImageUrl(), user.getImageUrl())) {
                                        ThumbnailHelper.showUserThumbnail(user, fHolder.fProfileImage);
                                    }
                                    fUser = user;
                                    updateProfile();
                                    fFeeds.clear();
                                    fAdapter.refresh();
                                    // Pauses the player with its listener removed; the refreshed
                                    // pages call updatePlay again.
                                    if (fCurrentPlayer != null) {
                                        fCurrentPlayer.setListener(null);
                                        fCurrentPlayer.setPlayWhenReady(false);
                                    }
                                    fPullToRefresh.setRefreshing(false);
                                }

                            }
                        }

                        // The spinner stops on every error; only NOT_FOUND changes the screen.
                        public void onError(Exception e) {
                            fPullToRefresh.setRefreshing(false);
                            if (isNotFoundException(e)) {
                                EventBus.getDefault().post(new DropOutEvent(UserProfileFragment.this, fUserId));
                                setViewForDropoutUser();
                            }
                        }
                    });
                }
            });
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), NUM_COLUMNS);
            layoutManager.setSpanSizeLookup(sSpanSizeLookup);
            layoutManager.setAutoMeasureEnabled(false);
            fRv.setLayoutManager(layoutManager);
            
            // Inflated without a parent; onCreateViewHolder attaches it when the grid creates item
            // 0.
            fHeaderView = View.inflate(getContext(), R.layout.profile_header_cell, null);
            fInfoContainer = fHeaderView.findViewById(R.id.infoContainer);
            fSlideshowContainer = fHeaderView.findViewById(R.id.slideShowContainer);
            
            fProfileImage = (RoundImageView) fHeaderView.findViewById(R.id.profile_image);
            fFollowBtn = (CheckBox) fHeaderView.findViewById(R.id.btn_follow);
            fDateText = (TextView) fHeaderView.findViewById(R.id.date);
            fLocationText = (TextView) fHeaderView.findViewById(R.id.location);
            fId = (TextView) fHeaderView.findViewById(R.id.id);
            fBioText = (TextView) fHeaderView.findViewById(R.id.bio);
            fFollowingCount = (TextView) fHeaderView.findViewById(R.id.following_count);
            fFollowerCount = (TextView) fHeaderView.findViewById(R.id.follower_count);
            fGiveLikeCount = (TextView) fHeaderView.findViewById(R.id.likes_count);
            fMomentCount = (TextView) fHeaderView.findViewById(R.id.moment_count);
            
            fFollowingCountText = (TextView) fHeaderView.findViewById(R.id.following_count_text);
            fFollowerCountText = (TextView) fHeaderView.findViewById(R.id.follower_count_text);
            fGiveLikeCountText = (TextView) fHeaderView.findViewById(R.id.likes_count_text);
            fMomentCountText = (TextView) fHeaderView.findViewById(R.id.moment_count_text);
            
            fEmptyCountInfo = fHeaderView.findViewById(R.id.empty_count_info);
            
            // Both start hidden; setToInfoMode or setToSlideshowMode fades one in.
            fInfoContainer.setVisibility(View.INVISIBLE);
            fSlideshowContainer.setVisibility(View.INVISIBLE);
        }
        
        /**
         * Cancels any fade in progress, then fades the slideshow out over 350 ms and the counts in
         * over 350 ms.
         */
        public void setToInfoMode(){
            if(fSlideshowAnimator != null){
                fSlideshowAnimator.cancel();
                fSlideshowAnimator = null;
            }
            if(fInfoAnimator != null){
                fInfoAnimator.cancel();
                fInfoAnimator = null;
            }
            fInfoMode = true;
            fSlideshowAnimator = ThumbnailHelper.fadeOut(fSlideshowContainer, 350L, new Runnable() {
                @Override
                public void run() {
                    fInfoAnimator = ThumbnailHelper.fadeIn(fInfoContainer, 350L);
                }
            });
        }
        /**
         * Only acts when the user is unknown or has feeds; otherwise it just cancels running fades
         * and the mode stays. After the slideshow fades in, time and location are refreshed from
         * the current player's feed, starting from the time stored on fDateText. In thumbnail mode
         * that feed is null, so the location is kept.
         */
        public void setToSlideshowMode(){
            if(fSlideshowAnimator != null){
                fSlideshowAnimator.cancel();
                fSlideshowAnimator = null;
            }
            if(fInfoAnimator != null){
                fInfoAnimator.cancel();
                fInfoAnimator = null;
            }
            if(fUser == null || defaultZeroIfNull(fUser.getFeedCount()) > 0){
                fInfoMode = false;
                final Long from = (Long) fDateText.getTag();
                fInfoAnimator =ThumbnailHelper.fadeOut(fInfoContainer, 350L, new Runnable() {
                    @Override
                    public void run() {
                        fSlideshowAnimator = ThumbnailHelper.fadeIn(fSlideshowContainer, 350L, new Runnable() {
                            @Override
                            public void run() {
                                Feature feed = null;
                                if(fCurrentPlayer != null){
                                    feed = (Feature) fCurrentPlayer.getTag();
                                }
                                changeTimeLocation(from == null ? System.currentTimeMillis() : from, feed);
                            }
                        });
                    }
                });
            }
        }
        /**
         * The target time is the feed's "time" (now if missing), or stays at from with no feed. It
         * is stored on fDateText so later steps start from it. The location fades out over 300 ms,
         * changes and fades back in, but only when the text differs. A null feed keeps the current
         * text. Both times then go to ProfileHelper.changeTime.
         */
        public void changeTimeLocation(long from, Feature nextFeed){
            long to = from;
            if (nextFeed != null) {
                to = nextFeed.getLong("time", System.currentTimeMillis());
            }
            fDateText.setTag(to);
            
            final String nextLocation;
            if (nextFeed != null) {
                nextLocation = nextFeed.getString("placeName", "");
            } else {
                nextLocation = fLocationText.getText().toString();
            }
            if (!fLocationText.getText().equals(nextLocation)) {
                ThumbnailHelper.fadeOut(fLocationText, 300L, new Runnable() {
                    @Override
                    public void run() {
                        fLocationText.setText(nextLocation);
                        ThumbnailHelper.fadeIn(fLocationText);
                    }
                });
            }
            ProfileHelper.changeTime(fDateText, from, to);
        }
        public boolean isInfoMode() {
            return fInfoMode;
        }
    }
    
    /**
     * Runs fRunnable first so the bars match the current position, then scrolls. It needs a view,
     * since fHolder is used directly.
     */
    @Override
    public void scrollToTop(){
        fRunnable.run();
        UIHelper.scrollToTop(fHolder.fRv);
    }
    
    public View.OnClickListener getBackIconOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        };
    }
    /**
     * The map opens only after MainActivity.checkPermission grants fine location. It shows the
     * signed-in user on the main tab and fUserId elsewhere. The cast assumes the host is
     * MainActivity.
     */
    public View.OnClickListener getMapIconOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(
                        isProfileMainFragment() ? R.array.event_profile_tap_map_my : R.array.event_profile_tap_all_contents_fr);
                ((MainActivity) getActivity()).checkPermission(new Runnable() {
                    @Override
                    public void run() {
                        MapFragment fragment = MapFragment
                                .newInstance(isProfileMainFragment() ? AccountHelper.getUserId() : String
                                        .valueOf(fUserId));
                        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                        ft.replace(R.id.contents_frame, fragment);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        };
    }
    /**
     * Same slide-in-from-right pattern as the follower and like lists.
     */
    public View.OnClickListener getSettingIconOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExitTransition(null);
                SettingFragment sf = new SettingFragment();
                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    sf.setEnterTransition(getSlideRightTransition());
                }
                ft.replace(R.id.contents_frame, sf);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        };
    }
    
    /**
     * A one-item dialog whose index 0 is report. The listener is wired only on other users'
     * profiles, so fUserId is non-blank when the report is sent.
     */
    public View.OnClickListener getMoreIconOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonSlideDialog dialog = new CommonSlideDialog(getContext(), new int[]{R.string.com_report});
                dialog.setDialogListener(new CommonSlideDialog.CommonSlideDialogListener() {
                    @Override
                    public void onClick(int which) {
                        if(which == 0){
                            // The dialog backdrop is a frame of the current slideshow: the current
                            // player's texture in autoplay, or the current image's drawing cache
                            // otherwise. Without a current one it uses the first player or image,
                            // then the background view when nothing was captured.
                            Bitmap bitmap = null;
                            if(PreferenceHelper.shouldAutoPlay()){
                                if(fHolder.fCurrentPlayer != null){
                                    bitmap = fHolder.fCurrentPlayer.getTextureView().getBitmap();
                                } else if(fHolder.fPlayer1 != null){
                                    bitmap = fHolder.fPlayer1.getTextureView().getBitmap();
                                }
                            } else {
                                if(fHolder.fCurrentImage != null){
                                    fHolder.fCurrentImage.buildDrawingCache();
                                    bitmap = fHolder.fCurrentImage.getDrawingCache();
                                } else if(fHolder.fImage1 != null){
                                    fHolder.fImage1.buildDrawingCache();
                                    bitmap = fHolder.fImage1.getDrawingCache();
                                }
                            }
                            if(bitmap == null){
                                fHolder.fBackground.buildDrawingCache();
                                bitmap = fHolder.fBackground.getDrawingCache();
                            }
                            
                            // resize bitmap
                            bitmap = Bitmap.createScaledBitmap(bitmap, UIHelper.getScreenWidth(), UIHelper.getScreenHeight(), true);
                            ReportDialog reportDialog = new ReportDialog(getContext());
                            reportDialog.setBackImage(UIHelper.blur(bitmap, 0.1f, 20));
                            reportDialog.show();
                            reportDialog.addEventListener(new ReportDialog.ReportDialogListener() {
                                @Override
                                public void onClickReport(int type) {
                                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_profile_tap_alert);
                                    ApiHelper.reportProfile(fUserId, type, new ApiListener<ApiResponse>() {
                                        @Override
                                        public void onSuccess(ApiResponse result) {
                                            UIHelper.alert(getActivity(), getResources().getString(
                                                    R.string.rpt_done));
                                        }
                                        @Override
                                        public void onError(Exception e) {
                                            UIHelper.toast(e);
                                        }       
                                    });
                                }
                            });
                        }
                    }
                });
                dialog.show();
            }
        };
    }
    
    public void setUserId(String userId){
        fUserId = userId;
    }
    public void setImageUrl(String imageUrl){
        fImageUrl = imageUrl;
    }
    public void setImageTransitionName(String imageTransitionName){
        fImageTransitionName = imageTransitionName;
    }
    /**
     * Looks for the first child whose tag is set, as onBindData does for feed cells; the header
     * wrapper has none. It measures how far that cell reaches into the grid from the bottom.
     * Example: grid 1800 px, cell top 1500 gives 300. Only a change in this height posts fRunnable
     * to re-check the bars.
     */
    private RecyclerView.OnScrollListener fScrollListener = new RecyclerView.OnScrollListener() {
        private int fHeight = -1;
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int height = 0;
            if (fHolder.fRv.getChildCount() > 0) {
                for(int i = 0; i < fHolder.fRv.getChildCount(); i++){
                    View item = fHolder.fRv.getChildAt(i);
                    if (item != null && item.getTag() != null) {
                        height = fHolder.fRv.getHeight() - item.getTop();
                        break;
                    }
                }
            }
            if(fHeight != height){
                fHeight = height;
                UIHelper.HANDLER.post(fRunnable);
            }
        };
    };
    
    /**
     * Switches to the white bar once the profile image's top reaches the action bar's bottom on
     * screen, and back otherwise. Example: bar top 72 and height 168 gives 240; an avatar top of
     * 230 selects the white bar.
     */
    private Runnable fRunnable = new Runnable() {
        public void run() {
            if (fHolder == null || fHolder.fProfileImage == null || fHolder.fActionBar == null) {
                return;
            }
            int[] profileLocation = new int[2];
            fHolder.fProfileImage.getLocationOnScreen(profileLocation);

            int[] actionBarLocation = new int[2];
            fHolder.fActionBar.getLocationOnScreen(actionBarLocation);
            if (profileLocation[1] <= fHolder.fActionBar.getHeight() + actionBarLocation[1]) {
                changeActionBar(fHolder.fActionBar, fHolder.fWhiteActionBar);
                fRvChanged = true;
            } else {
                changeActionBar(fHolder.fWhiteActionBar, fHolder.fActionBar);
                fRvChanged = false;
            }
        };
    };
    
    /**
     * Acts only when `from` is visible, so repeated calls in the same state don't replay the
     * reveal. On Lollipop and later, `to` opens as a 70 ms circle from its center, radius 0 to
     * half its width.
     */
    private void changeActionBar(View from, View to) {
        if (from.getVisibility() == View.VISIBLE) {
            from.setVisibility(View.INVISIBLE);
            to.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator reveal = ViewAnimationUtils.createCircularReveal(to, to.getWidth() / 2, to.getHeight() / 2, 0, to.getWidth() / 2);
                reveal.setDuration(70);
                reveal.setInterpolator(new DecelerateInterpolator());
                reveal.start();
            }
        }
    }
    
    /**
     * Sprite loop. While scrolling or without a view it only waits SPRITE_DELAY and retries.
     * Otherwise it plays the sprite of each cell that is completely visible. A cell's tag is its
     * data position, so 1 is added to compare with adapter positions; tag 4 is adapter position 5.
     * The cast works because GridLayoutManager extends LinearLayoutManager.
     */
    private Runnable fAnimator = new Runnable() {
        @Override
        public void run() {
            if(!fRunAnimator){
                return;
            }
            if(fHolder == null || fHolder.fRv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE){
                UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
                return;
            }
            RecyclerView gridView = fHolder.fRv;
            LinearLayoutManager lm = (LinearLayoutManager) gridView.getLayoutManager();
            int first = lm.findFirstCompletelyVisibleItemPosition();
            int end = lm.findLastCompletelyVisibleItemPosition();
            
            int size = gridView.getChildCount();
            for(int i = 0; i<size; i++){
                View cell = gridView.getChildAt(i);
                Integer position = (Integer) cell.getTag();
                if(position != null){
                    int itemPosition = position + 1;
                    if(first <= itemPosition && end >= itemPosition){
                        SpriteImageView feedView = (SpriteImageView) cell.findViewById(R.id.sprite_image);
                        if(feedView != null){
                            feedView.play();
                        }
                    }
                }
            }
            UIHelper.HANDLER.postDelayed(fAnimator, UIHelper.SPRITE_DELAY);
        }
    };
    
    /**
     * Plays the avatar every 30 ms while the grid is idle, and retries every 60 ms while it
     * scrolls.
     */
    private Runnable fProfileAnimator = new Runnable() {
        @Override
        public void run() {
            if(!fRunAnimator){
                return;
            }
            if (fHolder == null || fHolder.fRv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                UIHelper.HANDLER.postDelayed(fProfileAnimator, 60);
                return;
            }
            if (fHolder.fProfileImage != null) {
                fHolder.fProfileImage.play();
            }
            UIHelper.HANDLER.postDelayed(fProfileAnimator, 30L);
        }
    };
    /**
     * One slideshow step; posted 3 s after each thumbnail fade and removed on pause, refresh and
     * view destruction.
     */
    private Runnable fThumbnailAnimator = new Runnable() {
        @Override
        public void run() {
            updatePlay();
        }
    };
    
    /**
     * Slide from the right edge with accelerating motion over UIHelper.TRANSITION_DURATION. It is
     * only called behind Lollipop checks, since these classes need API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private TransitionSet getSlideRightTransition(){
        Slide slide = new Slide();
        slide.setSlideEdge(Gravity.RIGHT);
        TransitionSet ts = new TransitionSet();
        ts.setDuration(UIHelper.TRANSITION_DURATION);
        ts.setInterpolator(new AccelerateInterpolator());
        ts.addTransition(slide);
        return ts;
    }
    
    /**
     * Own profile means the main tab, or an id equal as a string to the signed-in user's id.
     */
    private boolean isMyProfile(){
        return isProfileMainFragment() || (StringUtils.isNotBlank(fUserId) && fUserId.equals(AccountHelper.getUserId()));
    }
    
    /**
     * Redraws cells so they reflect the changed feed.
     */
    @Subscribe
    public void onEvent(MakePublicEvent event) {
        fAdapter.notifyDataSetChanged();
    }
    
    /**
     * Switches the loops to the new setting, swaps the slideshow between players and images, and
     * redraws cells.
     */
    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        updateAnimator();
        updatePlay();
        fAdapter.notifyDataSetChanged();
    }
    
    /**
     * The loops are posted only when autoplay is on and this screen is resumed, so an event that
     * arrives while it is paused starts none; onResume starts them. The flag is set first so the
     * posted runnables do not stop at once.
     */
    private void updateAnimator(){
        if(PreferenceHelper.shouldAutoPlay() && isResumed()){
            fRunAnimator = true;
            UIHelper.HANDLER.post(fAnimator);
            UIHelper.HANDLER.post(fProfileAnimator);
        } else {
            fRunAnimator = false;
            UIHelper.HANDLER.removeCallbacks(fAnimator);
            UIHelper.HANDLER.removeCallbacks(fProfileAnimator);
        }
    }
    /**
     * On the own profile only: bumps the feed count, copies it into the cached account, reloads
     * the grid and clears the slideshow list, which the reloaded pages refill, then redraws
     * counts.
     */
    @Subscribe
    public void onEvent(CreateFeedEvent event) {
        if(isMyProfile()){
            fUser.setFeedCount(defaultZeroIfNull(fUser.getFeedCount()) + 1);
            AccountHelper.getCurrentUser().setFromUserInfo(fUser);
            fAdapter.refresh();
            fFeeds.clear();
            updateCountInfo();
        }
    }
    /**
     * Same as a created feed but decremented. The dark bar is restored because the reloaded grid
     * starts at the top.
     */
    @Subscribe
    public void onEvent(DeleteFeedEvent event) {
        if(isMyProfile()){
            fUser.setFeedCount(defaultZeroIfNull(fUser.getFeedCount()) - 1);
            AccountHelper.getCurrentUser().setFromUserInfo(fUser);
            fAdapter.refresh();
            fFeeds.clear();
            fRvChanged = false;
            if(fHolder != null){
                fHolder.fActionBar.setVisibility(View.VISIBLE);
                fHolder.fWhiteActionBar.setVisibility(View.INVISIBLE);
            }
            updateCountInfo();
        }
    }

    /**
     * On the own profile, any follow counts as following someone more. On another profile, only a
     * follow of this user counts, raising its follower count and marking it followed. When this
     * fragment posted the event itself, the check and flag are set again to the same values.
     */
    @Subscribe
    public void onEvent(FollowEvent event) {
        if(fUser != null && (isMyProfile() || event.getUser().getUserId().equals(fUser.getUserId()))){
            if(isMyProfile()){
                fUser.setFollowingCount(defaultZeroIfNull(fUser.getFollowingCount()) + 1);
            } else {
                fUser.setFollowerCount(defaultZeroIfNull(fUser.getFollowerCount()) + 1);
                fUser.setAlreadyFollowing(1);
                if(fHolder != null){
                    fHolder.fFollowBtn.setChecked(true);
                }
            }
            updateFollowButton();
            updateCountInfo();
        }
    }
    /**
     * Mirror of the follow handler, decrementing instead.
     */
    @Subscribe
    public void onEvent(UnFollowEvent event) {
        if(fUser != null && (isMyProfile() || event.getUser().getUserId().equals(fUser.getUserId()))){
            if(isMyProfile()){
                fUser.setFollowingCount(defaultZeroIfNull(fUser.getFollowingCount()) - 1);
            } else {
                fUser.setFollowerCount(defaultZeroIfNull(fUser.getFollowerCount()) - 1);
                fUser.setAlreadyFollowing(0);
                if(fHolder != null){
                    fHolder.fFollowBtn.setChecked(false);
                }
            }
            updateFollowButton();
            updateCountInfo();
        }
    }
    /**
     * On the own profile it refetches the signed-in user and replaces both fUser and the cached
     * account. Counts are redrawn when a view exists, and errors are ignored.
     */
    @Subscribe
    public void onEvent(FollowNotiEvent event) {
        if (isMyProfile()) {
            ApiHelper.getUserProfile(getContext(), AccountHelper.getUserId(), new ApiListener<UserProfileResponse>() {
                @Override
                public void onSuccess(UserProfileResponse result) {
                    UserProfile userProfile = result.getResult();
                    fUser = userProfile.getUserInfo();
                    AccountHelper.setCurrentUser(fUser);
                    if (fHolder != null) {
                        updateCountInfo();
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
    }
    /**
     * Acts only on the own profile and when the event is not marked mine. The give-like count
     * moves by -1 for a dislike, else +1. Cells are redrawn when fAdapter.apply reports a match
     * through event.apply.
     */
    @Subscribe
    public void onEvent(final LikeEvent event) {
        if(!event.isMine() && isMyProfile()){
            fUser.setGiveLikeCount(defaultZeroIfNull(fUser.getGiveLikeCount()) + (event.isDislike() ? - 1 : 1));
            updateCountInfo();
            if (fAdapter.apply(new ItemFilter<Feature>() {
                @Override
                public boolean accept(Feature data) {
                    return event.apply(data);
                }
            })) {
                fAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * On another user's profile, a login by someone else refetches it to learn the follow state;
     * any other case only updates the follow button. On the main tab it adopts the event's user,
     * reloads the grid and clears the slideshow list. A login hides the login panel and fetches
     * the profile, where the null fUserId resolves to the signed-in id. A logout just calls load.
     */
    @Subscribe
    public void onEvent(LoginEvent event){
        if(!isProfileMainFragment()){
            if(event.isLogin() && !isMyProfile()){
                requestUpdateUserProfile(fUserId, new AsyncListener<User>() {
                    @Override
                    public void onResult(User result) {
                        fUser = result;
                        updateFollowButton();
                    }
                });
            } else {
                updateFollowButton();
            }
        } else {
            fUser = event.getUser();
            fAdapter.refresh();
            fFeeds.clear();
            if(event.isLogin()){
                if(fHolder != null){
                    fHolder.fLoginContainer.setVisibility(View.INVISIBLE);
                }
                requestUpdateUserProfile(fUserId, new AsyncListener<User>() {
                    @Override
                    public void onResult(User result) {
                        fUser = result;
                        load();
                    }
                });
            } else {
                load();
            }
        }
    }
    /**
     * Only the own profile adopts the posted user, reloads the avatar and re-fills the header.
     * This fragment also posts this event itself from newInstance and refresh.
     */
    @Subscribe
    public void onEvent(ProfileEvent event){
        if(isMyProfile()){
            fUser = event.getUser();
            if(fHolder != null){
                ThumbnailHelper.showUserThumbnail(fUser, fHolder.fProfileImage);
            }
            updateProfile();
        }
    }
    
    /**
     * Skips events this fragment posted, since it already switched its view. It matches on
     * fUserId, so the main tab, whose id is blank, never reacts. fUser is nulled after the view
     * has been switched.
     */
    @Subscribe
    public void onEvent(DropOutEvent event){
        if(this != event.getEventSource()){
            if(StringUtils.isNotEmpty(event.getUserId())){
                if(StringUtils.isNotEmpty(fUserId) && fUserId.equals(event.getUserId())){
                    setViewForDropoutUser();
                    fUser = null;
                }
            }
        }
    }
    
    public int defaultZeroIfNull(Integer input){
        return input != null ? input : 0;
    }
    
    /**
     * Same NOT_FOUND test as requestUpdateUserProfile, used to tell a deleted account from other
     * failures.
     */
    private boolean isNotFoundException(Exception e){
        return MyException.class.isInstance(e) && ApiResultCode.NOT_FOUND.equals(((MyException)e).getResultCode());
    }
    
    /**
     * Refetches only when the event's id matches (compared with ==) and the shown following count
     * is below the hint. The new user replaces fUser, but the header is not redrawn here; the
     * counts show on the next updateCountInfo.
     */
    @Subscribe
    public void onEvent(final UpdateFollowingCountEvent event){
        if(fUser != null && fUser.getUserId() == event.getUserId() && fUser.getFollowingCount() < event.getCountHint()){
            ApiHelper.getUserProfile(getContext(), String.valueOf(fUser.getUserId()), new ApiListener<UserProfileResponse>() {
                
                @Override
                public void onSuccess(UserProfileResponse result) {
                    final UserProfile userProfile = result.getResult();
                    User user = userProfile.getUserInfo();
                    fUser = user;
                    
                }
                
                @Override
                public void onError(Exception e) {
                }
            });
        }
    }
    
    /**
     * Other users' profiles never count as changed; for the own profile, AccountHelper compares
     * against the cached account.
     */
    public boolean isMyProfileChanged(User user) {
        return isMyProfile() ? AccountHelper.isMyProfileChanged(user) : false;
    }
    
}
