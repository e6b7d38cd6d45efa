/*
 * Shows a full-screen pager of features opened from another screen, drawn over a snapshot of that
 * screen taken in createInstance. The fragment's own adapter wraps the caller's EndAdapter for
 * page data and tracks which EndCell is the primary, playing one. Cells get click and listener
 * callbacks that push profile, tag, place or comment fragments onto the back stack. Before each
 * push, saveBackground writes the snapshot to a temp JPEG and drops it from memory, and the next
 * onCreateView decodes that file back and deletes it. On Lollipop and above with a shared-element
 * transition, pager binding waits for onTransitionEnd, and EventBus events registered in onCreate
 * refresh cached pages, likes and comments.
 */
package com.linecorp.moments.ui.end;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.ItemFilter;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageCache;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.PagingAdapter;
import com.linecorp.moments.ui.common.adapter.ViewPagerPagingAdapter;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.common.event.LikeEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.end.view.ClosingLayout;
import com.linecorp.moments.ui.end.view.CustomViewPager;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EndFragment extends BaseNestedFragment {

    /**
     * Snapshot of the calling screen drawn behind the pager. It is set in createInstance or
     * reloaded from fBackgroundBitmapPath, and cleared by saveBackground and onDestroyView.
     */
    private Bitmap fBackgroundBitmap;
    /**
     * Temp JPEG written by saveBackground. It is consumed and deleted by the next onCreateView, or
     * deleted in onDestroy if the fragment is destroyed first.
     */
    private String fBackgroundBitmapPath;
    private EndAdapter fEndAdapter;
    /**
     * Outlives the view, because onDestroyView only releases cells, so a return from the back
     * stack reuses this adapter and its page cache and binds at once.
     */
    private ViewPagerPagingAdapter<Feature, EndCell> fAdapter;
    private Feature fSelectedFeature;
    private int fStartPosition;
    private Bitmap fSharedElementBackgroundImage;
    private Holder fHolder;
    private Author fAuthor;
    /**
     * Stays -1 unless the setters are called, and is passed as is to
     * ClosingLayout.setSizeForClose.
     */
    private int fSharedElementWidth = -1;
    private int fSharedElementHeight = -1;
    /**
     * Set to true only by setSharedElementBackgroundImage; on Lollipop and above it defers pager
     * binding until onTransitionEnd.
     */
    private boolean fHasTransition;

    private boolean fShowProfileTransition;
    /**
     * One-shot request to open comments for the start feature once the first cell is ready;
     * cleared when it fires.
     */
    private boolean fOpenComment;
    /**
     * Set in onDestroy so that a background save finishing later deletes its file instead of
     * keeping the path.
     */
    private boolean fDestoryed;

    /**
     * Hides selectedView while rootView is drawn, so the snapshot leaves out the tapped item, then
     * restores the visibility it had before (VISIBLE is used only when selectedView is null).
     */
    public static EndFragment createInstance(EndAdapter endAdapter, Feature feature, int startPosition, View rootView, View selectedView) {
        EndFragment end = new EndFragment();
        end.fEndAdapter = endAdapter;
        end.fSelectedFeature = feature;
        end.fStartPosition = startPosition;
        int state = View.VISIBLE;
        if(selectedView != null) {
            state = selectedView.getVisibility();
            selectedView.setVisibility(View.INVISIBLE);
        }
        if(rootView != null) {
            end.fBackgroundBitmap = UIHelper.viewToBitmap(rootView);
        }
        if(selectedView != null) {
            selectedView.setVisibility(state);
        }
        return end;
    }

    /**
     * Returns the root layout, or null between onDestroyView and the next onCreateView;
     * openComment passes it to CommentFragment.
     */
    public View getHolder() {
        return fHolder;
    }

    /**
     * Fallback author used when a feature carries none, both in bindData and for the Holder's
     * profile image, so it must be set before onCreateView to reach the Holder.
     */
    public void setAuthor(Author author) {
        fAuthor = author;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_end);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Binding happens now when the adapter is reused (view recreated from the back stack),
        // below Lollipop, or when there is no shared-element transition; otherwise onTransitionEnd
        // binds it.
        boolean setAdapterNow = false;
        if(fAdapter == null) {
            fAdapter = createAdapter();
        } else {
            setAdapterNow = true;
        }
        // The Holder reads fAuthor, fSharedElementBackgroundImage and fHasTransition while it is
        // built, so the setters must run before this point.
        fHolder = new Holder(getActivity(), fSelectedFeature, fShowProfileTransition);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(!fHasTransition) {
                setAdapterNow = true;
            }
        } else {
            setAdapterNow = true;
        }
        if(fBackgroundBitmap != null) {
            // 액티비티에서 백그라운드 이미지를 먼저 넣어 놓은상태임. 그대로 사용
            setBackgroundImage();
        } else if(fBackgroundBitmapPath != null) {
            // Decodes the saved snapshot off the main thread; the file is deleted in finally
            // whether or not decoding worked, so each saved snapshot is restored at most once.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... param) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeFile(param[0]);
                    } catch (Exception e) {
                    } finally {
                        try {
                            File file = new File(param[0]);
                            file.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A failed decode leaves the background image empty rather than clearing an
                    // existing one.
                    if(bitmap != null) {
                        fBackgroundBitmap = bitmap;
                        setBackgroundImage();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fBackgroundBitmapPath);
            // Cleared right away so a later onCreateView does not start a second decode of the
            // same, now deleted, file.
            fBackgroundBitmapPath = null;
        }

        fAdapter.setStartPosition(fStartPosition, fSelectedFeature);
        // A status of 2 (the default is 1 when absent) binds immediately even while a transition
        // is pending; otherwise the background stays invisible until onClosingStart shows it.
        if(setAdapterNow || fSelectedFeature.getInt("status", 1) == 2) {
            fAdapter.bind(fHolder.fViewPager);
            fHolder.fViewPager.setCurrentItem(fStartPosition);
        } else {
            fHolder.fBackground.setVisibility(View.INVISIBLE);
        }
        // Passes the shared-element size (-1 if never set) to the closing layout and hooks its
        // callbacks: closing shows the background snapshot and the Gnb, cancelling hides the Gnb
        // again, and a finished close leaves the screen.
        ClosingLayout cl = (ClosingLayout) fHolder.findViewById(R.id.viewerContainer);
        cl.setSizeForClose(fSharedElementWidth, fSharedElementHeight);
        cl.addListener(new ClosingLayout.CustomRelativeLayoutListener() {
            @Override
            public void onClosed() {
                // Calls onPause directly so the current cell stops before back navigation removes
                // the fragment.
                onPause();
                getActivity().onBackPressed();
            }

            @Override
            public void onClosingStart() {
                ((MainActivity)getActivity()).showGnb();
                fHolder.fBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClosingCancel() {
                ((MainActivity)getActivity()).hideGnb();
            }
        });
        return fHolder;
    }

    /**
     * Replaces contents_frame with a CommentFragment on the back stack, so back returns here; it
     * fades in and out on Lollipop and above, and commitAllowingStateLoss lets it run even after
     * state was saved.
     */
    private void openComment(Feature data) {
        CommentFragment instance = CommentFragment.createInstance(data, getHolder(), true);
        FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
        ft.replace(R.id.contents_frame, instance);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance.setExitTransition(UIHelper.DEFAULT_FADE);
            instance.setEnterTransition(UIHelper.DEFAULT_FADE);
        }
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing without a view; it resets the background margins to zero and shows
     * fBackgroundBitmap, which may be null.
     */
    public void setBackgroundImage() {
        if (fHolder != null) {
            UIHelper.getStatusBarHeight();
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) fHolder.fBackground.getLayoutParams();
            param.setMargins(0, 0, 0, 0);
            fHolder.fBackground.setImageBitmap(fBackgroundBitmap);
        }
    }

    /**
     * The base adapter is null when no EndAdapter was given; page requests are routed to
     * fEndAdapter in requestPageAsync.
     */
    private ViewPagerPagingAdapter<Feature, EndCell> createAdapter() {
        PagingAdapter baseAdapter = null;
        if (fEndAdapter != null) {
            baseAdapter = fEndAdapter.getBasePagingAdapter();
        }
        ViewPagerPagingAdapter<Feature, EndCell> adapter = new ViewPagerPagingAdapter<Feature, EndCell>(baseAdapter) {
            // fCurrentView is the cell that is playing; fPrimaryView is the cell the pager last
            // passed to setPrimaryItem, which may not be ready yet.
            public EndCell fCurrentView;
            private EndCell fPrimaryView;

            // Runs 1000 ms after a cell settles as current, marks it notified and calls
            // notifyPlay; the hasNotified checks stop it being scheduled again for that cell.
            public Runnable fNotifyRun = new Runnable() {
                @Override
                public void run() {
                    if (fCurrentView != null) {
                        fCurrentView.setHasNotified(true);
                        fCurrentView.notifyPlay();
                    }
                }
            };

            @Override
            public EndCell getCurrentCell() {
                return fCurrentView;
            }

            @Override
            public void releaseView() {
                super.releaseView();
                fCurrentView = null;
                fPrimaryView = null;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(fCurrentView != null) {
                    if(state == ViewPager.SCROLL_STATE_IDLE) {
                        if (!fCurrentView.hasNotified()) {
                            UIHelper.HANDLER.postDelayed(fNotifyRun, 1000L);
                        }
                    } else {
                        if (!fCurrentView.hasNotified()) {
                            UIHelper.HANDLER.removeCallbacks(fNotifyRun);
                        }
                    }
                }
            }

            // Makes the transparent background and the pending-comment check happen only for the
            // first cell that becomes current.
            public boolean fFinishUpdate = false;

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                if (fPrimaryView != null && fPrimaryView.isReady()) {
                    if (fCurrentView != fPrimaryView) {
                        if (fCurrentView != null) {
                            fCurrentView.setPlayWhenReady(false);
                            fCurrentView = null;
                        }
                        fCurrentView = fPrimaryView;
                        if(!fFinishUpdate) {
                            fFinishUpdate = true;
                            fCurrentView.makeTransparetBackground();
                            // Posted so it runs after the current pager update; comments open only
                            // if the pager is still on the start page, and the flag is cleared
                            // first so this fires once.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if(fHolder != null
                                            && fHolder.fViewPager.getCurrentItem() == EndFragment.this.fStartPosition
                                            && fOpenComment
                                            && EndFragment.this.fSelectedFeature != null) {
                                        fOpenComment = false;
                                        saveBackground();
                                        openComment(EndFragment.this.fSelectedFeature);
                                    }
                                }
                            });
                        }
                        fCurrentView.setPlayWhenReady(true);
                        if (!fCurrentView.hasNotified()) {
                            UIHelper.HANDLER.removeCallbacks(fNotifyRun);
                            UIHelper.HANDLER.postDelayed(fNotifyRun, 1000L);
                        }

                    }
                }
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // Only records the cell without calling super; the actual switch waits for
                // finishUpdate, where readiness is checked.
                fPrimaryView = (EndCell) object;
            }

            @Override
            protected void onDestroyItem(EndCell view) {
            }

            protected boolean isStartData(Feature data) {
                // Start data is matched by feature id, not by object identity.
                return EndFragment.this.fSelectedFeature != null && EndFragment.this.fSelectedFeature.getId() == data.getId();
            }

            @Override
            protected void bindData(final EndCell endCell, final Feature data, final int position) {
                if(data != null) {
                    Feature dataToUse = data;
                    // When the start feature also shows up at another position, the data returned
                    // by getStartPositionData is used if non-null, so the copy handed to
                    // setStartPosition is what gets shown.
                    if (isStartData(data) && position != EndFragment.this.fStartPosition) {
                        Feature startPositionData = getStartPositionData();
                        if (startPositionData != null) {
                            dataToUse = startPositionData;
                        }
                    }
                    // Falls back to fAuthor; with no author at all, userId and imageUrl stay null
                    // and are passed on as null.
                    Author author = FeatureHelper.getAuthor(dataToUse);
                    if(author == null) {
                        author = fAuthor;
                    }
                    String userId = null;
                    if(author != null) {
                        userId = String.valueOf(author.getUserId());
                    }
                    String imageUrl = null;
                    if(author != null) {
                        imageUrl = author.getImageUrl();
                    }
                    final String clickUserId = userId;
                    final String authorImageUrl = imageUrl;

                    // One listener per cell is shared by the cell, close, player and user_image;
                    // only close and user_image ids act. fInProgress blocks all of its clicks
                    // while the profile fragment loads and is reset in onResult even when the
                    // result is null.
                    View.OnClickListener clickListener = new View.OnClickListener() {
                        private boolean fInProgress;

                        @Override
                        public void onClick(final View v) {
                            if(!fInProgress) {
                                switch (v.getId()) {
                                    case R.id.close:
                                        getActivity().onBackPressed();
                                        break;
                                    case R.id.user_image:
                                        fInProgress = true;
                                        // Writes the snapshot to disk and frees it before leaving,
                                        // so the next onCreateView can restore it.
                                        saveBackground();
                                        UserProfileFragment.newInstance(clickUserId, authorImageUrl, clickUserId, new AsyncListener<UserProfileFragment>() {
                                            @Override
                                            public void onResult(UserProfileFragment result) {
                                                fInProgress = false;
                                                if(result != null) {
                                                    FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        // The user id becomes the transition name, which the
                                                        // profile transition helper uses for the shared
                                                        // image.
                                                        v.setTransitionName(clickUserId);
                                                        UIHelper.setUserProfileFragmentTransition((RoundImageView) v, ft, result);
                                                    }
                                                    ft.replace(R.id.contents_frame, result);
                                                    ft.addToBackStack(null);
                                                    ft.commitAllowingStateLoss();
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                    };
                    endCell.setOnClickListener(clickListener);
                    endCell.findViewById(R.id.close).setOnClickListener(clickListener);
                    endCell.findViewById(R.id.player).setOnClickListener(clickListener);
                    endCell.findViewById(R.id.user_image).setOnClickListener(clickListener);
                    endCell.setListener(new EndCell.Listener() {
                        // Makes the profile overlay fade run at most once per bound cell.
                        public boolean fDone;

                        @Override
                        public void onDeleteComplete() {
                            // The activity is checked because the fragment may no longer be
                            // attached when the delete finishes.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.onBackPressed();
                            }
                        }

                        @Override
                        public void onClickTag(String tag) {
                            saveBackground();
                            TagResultFragment fragment = TagResultFragment.createInstance(tag);
                            FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                            ft.replace(R.id.contents_frame, fragment);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }

                        @Override
                        public void onClickPlace(Place data) {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_end_page_tap_location);
                            saveBackground();
                            openPlaceResultFragment(data);
                        }

                        @Override
                        public void onProfileLoaded() {
                            if(!fDone && fShowProfileTransition && fHolder != null && fHolder.fTransitionProfile != null) {
                                fDone = true;
                                ThumbnailHelper.fadeOut(fHolder.fTransitionProfile, 300L);
                            }
                        }

                        @Override
                        public void onClickComment(Feature data) {
                            saveBackground();
                            // Hides the background before the comment screen is shown over this
                            // one.
                            fHolder.fBackground.setVisibility(View.GONE);
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_comment_tap_end_page);
                            openComment(data);
                        }

                        @Override
                        public void onClickVideo() {
                            if(fHolder != null && fHolder.fViewPager != null) {
                                // Moves to the next page with a smooth scroll; ViewPager keeps the
                                // index within its page count.
                                fHolder.fViewPager.setCurrentItem(fHolder.fViewPager.getCurrentItem() + 1, true);
                            }
                        }

                        @Override
                        public void onUpdatePoint() {
                            getActivity().onBackPressed();
                        }
                    });
                    // The position tag is set after the data so the cell's tag matches the data it
                    // shows.
                    endCell.setData(dataToUse, null);
                    endCell.setTag(Integer.valueOf(position));
                }
            }

            @Override
            protected void requestPageAsync(Page<Feature> page, ApiListener<PageResult<Feature>> listener) {
                if(fEndAdapter != null) {
                    fEndAdapter.requestPageAsync(page, listener);
                }
            }

            @Override
            protected EndCell createView(int position) {
                // Each cell gets a reference to this fragment through setActivity.
                EndCell endCell = new EndCell(EndFragment.this.getContext(), null);
                endCell.setActivity(EndFragment.this);
                return endCell;
            }

            @Override
            protected void setLoadingView(EndCell view) {
            }
        };
        return adapter;
    }

    /**
     * Takes and clears the field first, so repeated calls write at most one file until a new
     * bitmap is loaded. The snapshot is saved as a JPEG at quality 70 in an internal temp file,
     * and the path is returned even if writing failed.
     */
    private void saveBackground() {
        final Bitmap bitmap = fBackgroundBitmap;
        fBackgroundBitmap = null;
        if(bitmap != null) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    File file = FileHelper.getInternalTempFile("background_", ".jpg");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.close();
                    } catch (Exception e) {
                    } finally {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                    return file.getAbsolutePath();
                }

                @Override
                protected void onPostExecute(String path) {
                    // Runs on the main thread, possibly after onDestroy; a destroyed fragment
                    // deletes the file, otherwise the path waits for the next onCreateView.
                    if(fDestoryed) {
                        new File(path).delete();
                    } else {
                        fBackgroundBitmapPath = path;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fBackgroundBitmap = null;
        if (fAdapter != null && fAdapter.getCurrentCell() != null) {
            fAdapter.getCurrentCell().findViewById(R.id.user_image).setVisibility(View.INVISIBLE);
        }
        fAdapter.releaseView();
        fHolder = null;
    }

    @Override
    public void setLayout() {
        ((MainActivity) getActivity()).hideGnb();
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        if (fAdapter != null) {
            fAdapter.update();
        }
    }

    @Subscribe
    public void onEvent(ProfileEvent event) {
        if (fAdapter != null) {
            PageCache pageCache = fAdapter.getPageCache();
            Set<Long> keySet = pageCache.keySet();
            if (keySet != null && !keySet.isEmpty()) {
                long userId = event.getUser().getUserId();
                for (Long key : keySet) {
                    Page<Feature> page = (Page) pageCache.getPage(key);
                    if (page != null && page.getItems() != null && !page.getItems().isEmpty()) {
                        for (Feature feature : page.getItems()) {
                            Author author = FeatureHelper.getAuthor(feature);
                            if (author != null && userId == author.getUserId()) {
                                author.setFromUser(event.getUser());
                                ((SimpleFeature) feature).setObject("author", author);
                            }
                        }
                    }
                }

                Author selectedFeatureAuthor = FeatureHelper.getAuthor(fSelectedFeature);
                if (selectedFeatureAuthor != null && userId == selectedFeatureAuthor.getUserId()) {
                    selectedFeatureAuthor.setFromUser(event.getUser());
                    ((SimpleFeature) fSelectedFeature).setObject("author", selectedFeatureAuthor);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(LikeEvent event) {
        if (fAdapter != null) {
            EndCell currentCell = fAdapter.getCurrentCell();
            if (currentCell != null) {
                Feature feature = currentCell.getItem();
                event.apply(feature);
                currentCell.updateLike(feature);
            }
        }
    }

    @Subscribe
    public void onEvent(final CommentEvent event) {
        if (fAdapter != null) {
            if (fSelectedFeature != null) {
                event.apply(fSelectedFeature);
            }

            fAdapter.apply(new ItemFilter<Feature>() {
                @Override
                public boolean accept(Feature data) {
                    return event.apply(data);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fAdapter.getCurrentCell() != null) {
            fAdapter.getCurrentCell().onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fAdapter.getCurrentCell() != null) {
            fAdapter.getCurrentCell().onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fDestoryed = true;
        if(fBackgroundBitmapPath != null) {
            new File(fBackgroundBitmapPath).delete();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Root view of the fragment, inflated from fragment_end; it also reads the outer fAuthor,
     * fSharedElementBackgroundImage and fHasTransition while it is built.
     */
    public class Holder extends RelativeLayout {

        private final Feature fSelectedFeature;
        private final boolean fShowProfileTransition;
        private ImageView fBackground;
        private CustomViewPager fViewPager;
        private View fTransitionProfile;
        private final View fViewContainer;
        private final ImageView fSharedImageView;

        public Holder(Context context, Feature selectedFeature, boolean showProfileTransition) {
            super(context);
            fSelectedFeature = selectedFeature;
            fShowProfileTransition = showProfileTransition;
            inflate(context, R.layout.fragment_end, this);
            fBackground = (ImageView) findViewById(R.id.background);
            fViewPager = (CustomViewPager) findViewById(R.id.vp);
            fTransitionProfile = findViewById(R.id.transition_profile);
            fViewContainer = findViewById(R.id.viewerContainer);
            fSharedImageView = (ImageView) findViewById(R.id.shared_image);

            // fAuthor takes priority over the selected feature's own author for the overlay
            // profile image.
            String profileImageUrl = null;
            if(fAuthor != null) {
                profileImageUrl = fAuthor.getImageUrl();
            } else {
                if(fSelectedFeature != null){
                    Author author = FeatureHelper.getAuthor(fSelectedFeature);
                    if(author != null) {
                        profileImageUrl = author.getImageUrl();
                    }
                }
            }

            if(profileImageUrl != null) {
                ImageView userImage = (ImageView) fTransitionProfile.findViewById(R.id.user_image);
                ImageLoader.getInstance().displayImage(profileImageUrl, userImage, ThumbnailHelper.DEFAULT_USER_IMAGE_OPTIONS);
            }


            // Transition names come from the selected feature id; for example, id 42 gives
            // "profile_42" for the profile overlay and "42" for the viewer container.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(fShowProfileTransition) {
                    fTransitionProfile.setTransitionName("profile_" + Long.toString(fSelectedFeature.getId()));
                    fTransitionProfile.setVisibility(View.VISIBLE);
                }
                if(fSharedElementBackgroundImage != null) {
                    fSharedImageView.setImageBitmap(fSharedElementBackgroundImage);
                    fSharedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if(fHasTransition) {
                    fViewContainer.setTransitionName(Long.toString(fSelectedFeature.getId()));
                }
            }
        }

    }

    @Override
    public boolean onBackPressed()
    {
        return(fAdapter.getCurrentCell() != null ? fAdapter.getCurrentCell().onBackpressed() : super.onBackPressed());
    }

    public void setSharedElementWidth(int sharedElementWidth) {
        fSharedElementWidth = sharedElementWidth;
    }

    public void setSharedElementHeight(int height) {
        fSharedElementHeight = height;
    }

    /**
     * Setting the shared bitmap also sets fHasTransition, so calling this before onCreateView
     * defers binding until onTransitionEnd.
     */
    public void setSharedElementBackgroundImage(Bitmap bitmap) {
        fSharedElementBackgroundImage = bitmap;
        fHasTransition = true;
    }

    public void setShowProfileTransition(boolean showProfileTransition) {
        fShowProfileTransition = showProfileTransition;
    }

    @Override
    public void onTransitionStart() {
        if(fShowProfileTransition && fHolder != null && fHolder.fTransitionProfile != null) {
            fHolder.fTransitionProfile.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTransitionEnd() {
        if(fHolder != null) {
            fSharedElementBackgroundImage = null;
            UIHelper.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if(fHolder != null) {
                        fAdapter.bind(fHolder.fViewPager);
                        fHolder.fViewPager.setCurrentItem(fStartPosition);
                    }
                }
            });
        }
    }

    /**
     * Does nothing while there is no view.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        if(fHolder != null) {
            fHolder.fViewPager.setPagingEnabled(pagingEnabled);
        }
    }

    /**
     * Read once by the runnable posted from the adapter's first finishUpdate; setting it after
     * that has no effect.
     */
    public void setOpenComment(boolean openComment) {
        fOpenComment = openComment;
    }
}
