/*
 * Shows a paged list of either the followers or the followings of one author, fetched through
 * ApiHelper by an adapter that keeps its pages in a PageCache. The adapter is created once and
 * outlives the view: onCreateView binds it to a new Holder and onDestroyView releases it, so
 * cached pages survive view recreation. The fragment is registered on EventBus from onCreate until
 * onDestroy and reloads the list when a login, profile, follow, unfollow or drop-out event
 * concerns it. Follow buttons in the cells post their own events with this fragment as source, and
 * the handlers skip those. fHasNoFollow carries the empty state across view recreation.
 */
package com.linecorp.moments.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.UsersResponse;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageCache;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.DropOutEvent;
import com.linecorp.moments.ui.common.event.FollowEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.event.UnFollowEvent;
import com.linecorp.moments.ui.common.event.UpdateFollowingCountEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.profile.view.FollowCell;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.nhncorp.nelo2.android.util.StringUtils;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FollowFragment extends BaseNestedFragment {

    /**
     * Created lazily in onCreateView and kept until the fragment is destroyed; every event handler
     * checks it for null because events can arrive before the first view exists.
     */
    private RecyclerPagingAdapter<User, FollowCell> fAdapter;
    private Author fAuthor;
    private FollowType fFollowType = FollowType.follower;

    /**
     * True when the last load was empty or NOT_FOUND; it is reset to false before each refresh and
     * read in onCreateView to restore the empty message.
     */
    private boolean fHasNoFollow = false;
    /**
     * Current view, or null between onDestroyView and the next onCreateView; adapter callbacks
     * check it before touching views.
     */
    private Holder fHolder;

    /**
     * Sets the author and type directly on the instance rather than through arguments; without an
     * author, the adapter requests nothing.
     */
    public static FollowFragment createInstance(Author author, FollowType followType) {
        FollowFragment f = new FollowFragment();
        f.setAuthor(author);
        f.setFollowType(followType);
        return f;
    }

    public void setFollowType(FollowType followType) {
        fFollowType = followType;
    }

    public void setAuthor(Author author) {
        fAuthor = author;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first view creation builds the adapter; later ones rebind the same adapter with
        // its cached pages.
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }

        fHolder = new Holder(getContext());
        fAdapter.bindView(fHolder.fRv);

        TextView title = (TextView) fHolder.fActionBar.findViewById(R.id.center_txt);
        title.setText(fFollowType.fTitleResId);

        fHolder.fActionBar.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        fHolder.fEmptyText.setText(fFollowType.fEmptyResId);
        // Restores the empty state found before the view was last destroyed.
        fHolder.fEmptyContainer.setVisibility(fHasNoFollow ? View.VISIBLE : View.INVISIBLE);

        return fHolder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter's view binding before dropping the holder, so a late page result
        // does not reach the destroyed view.
        fAdapter.releaseView();
        fHolder = null;
    }

    /**
     * True only when a user is logged in, an author is set, a current user exists and the two ids
     * match.
     */
    private boolean isMyProfile() {
        return AccountHelper.isLogin() && fAuthor != null
                && AccountHelper.getCurrentUser() != null
                && fAuthor.getUserId() == AccountHelper.getCurrentUser().getUserId();
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        if (fAdapter != null) {
            fHasNoFollow = false;
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(ProfileEvent event) {
        if (fAdapter != null) {
            boolean needToRefresh = hasSpecificUser(event.getUser().getUserId());
            if (needToRefresh) {
                fHasNoFollow = false;
                fAdapter.refresh();
            }
        }
    }

    @Subscribe
    public void onEvent(FollowEvent event) {
        // Events this fragment posted are skipped because its own cell was already updated in the
        // follow callback. On the logged-in user's own profile any follow change reloads the list;
        // otherwise it reloads only if the user appears in a cached page.
        if (fAdapter != null && event.getEventSource() != this && (isMyProfile()
                || hasSpecificUser(event.getUser().getUserId()))) {
            fHasNoFollow = false;
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(UnFollowEvent event) {
        if (fAdapter != null && event.getEventSource() != this && (isMyProfile()
                || hasSpecificUser(event.getUser().getUserId()))) {
            fHasNoFollow = false;
            fAdapter.refresh();
        }
    }

    @Subscribe
    public void onEvent(DropOutEvent event) {
        // The drop-out event carries the id as a string, and an empty id is skipped first;
        // Long.parseLong throws NumberFormatException if the id is not numeric.
        if (fAdapter != null && !StringUtils.isEmpty(event.getUserId())) {
            boolean needToRefresh = hasSpecificUser(Long.parseLong(event.getUserId()));
            if (needToRefresh) {
                fHasNoFollow = false;
                fAdapter.refresh();
            }
        }
    }

    /**
     * Scans every page in the adapter's cache for a user with the given id; an empty or null key
     * set returns false at once.
     */
    private boolean hasSpecificUser(long userId) {
        PageCache pageCache = fAdapter.getPageCache();
        Set<Long> keySet = pageCache.keySet();
        if (keySet == null || keySet.isEmpty()) {
            return false;
        }
        boolean retVal = false;
        for (long key : keySet) {
            Page<User> page = (Page<User>) pageCache.getPage(key);
            if (page != null && page.getItems() != null && !page.getItems().isEmpty()) {
                for (User user : page.getItems()) {
                    if (user == null || user.getUserId().equals(userId)) {
                        retVal = true;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the adapter that loads pages of users, binds them to FollowCell views and reports
     * empty results back to the fragment's fields.
     */
    private RecyclerPagingAdapter createAdapter() {
        return new RecyclerPagingAdapter<User, FollowCell>(Page.DEFAULT_SIZE) {

            @Override
            protected void onRequestPageAsync(Page<User> page, final ApiListener<PageResult<User>> listener) {
                // Without an author, nothing is requested and the page listener is never called.
                if (fAuthor == null) {
                    return;
                }
                // follower loads followers; the other type, following, loads followings.
                if (FollowType.follower.equals(fFollowType)) {
                    ApiHelper.getUserFollowers(FollowFragment.this.getContext(), Long.toString(fAuthor.getUserId()), page,
                            new ApiListener<UsersResponse>() {

                                @Override
                                public void onSuccess(UsersResponse result) {
                                    listener.onSuccess(result.getResult());
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError(e);
                                    listener.onError(e);
                                }
                            });
                } else {
                    ApiHelper.getUserFollowings(FollowFragment.this.getContext(), Long.toString(fAuthor.getUserId()), page,
                            new ApiListener<UsersResponse>() {

                                @Override
                                public void onSuccess(UsersResponse result) {
                                    // After the page is passed on, a non-empty followings page
                                    // posts UpdateFollowingCountEvent with the author's id and the
                                    // number of items in this page, so a page of 20 users posts
                                    // 20; an empty page posts nothing.
                                    listener.onSuccess(result.getResult());
                                    int size = result.getResult().getItems().size();
                                    if (size > 0) {
                                        EventBus.getDefault()
                                                .post(new UpdateFollowingCountEvent(
                                                        fAuthor.getUserId(), size));
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    showError(e);
                                    listener.onError(e);
                                }
                            });
                }
            }

            // NOT_FOUND is shown as an empty list rather than a toast.
            private void showError(Exception e) {
                // NOT_FOUND sets fHasNoFollow even when no view exists, so the next onCreateView
                // shows the empty message; every other error, including those that are not
                // MyException, is shown as a toast.
                if (e instanceof MyException) {
                    MyException ex = (MyException) e;
                    if (ApiResultCode.NOT_FOUND.equals(ex.getResultCode())) {
                        fHasNoFollow = true;
                        if (fHolder != null) {
                            fHolder.fEmptyText.setText(fFollowType.fEmptyResId);
                            fHolder.fEmptyContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        UIHelper.toast(e);
                    }
                } else {
                    UIHelper.toast(e);
                }
            }

            @Override
            protected FollowCell onCreateView() {
                return new FollowCell(FollowFragment.this.getContext());
            }

            @Override
            protected void onBindData(FollowCell view, final User data, int pos) {

                // Tags the cell with its adapter position; a reused cell gets new data and new
                // listeners on each bind.
                view.setTag(pos);
                view.setData(data);

                // Both the nickname and the photo open the profile, and both pass the photo as the
                // shared element for the transition.
                view.findViewById(R.id.nickname).setOnClickListener(
                        getUserProfileOnClickListener(view.findViewById(R.id.photo), data));

                view.findViewById(R.id.photo).setOnClickListener(
                        getUserProfileOnClickListener(view.findViewById(R.id.photo), data));

                view.findViewById(R.id.request_btn).setOnClickListener(
                        getFollowBtnOnClickListener(view, data));
            }

            private View.OnClickListener getUserProfileOnClickListener(final View sharedImage,
                                                                       final User user) {
                return new View.OnClickListener() {

                    // Kept per listener and set while the profile fragment is being created, so
                    // repeated taps do not start a second request; the callback clears it even
                    // when no fragment comes back.
                    private boolean fInProgress;

                    @Override
                    public void onClick(View view) {
                        if (!fInProgress) {
                            fInProgress = true;
                            UserProfileFragment.newInstance(String.valueOf(user.getUserId()),
                                    user.getImageUrl(), String.valueOf(user.getUserId()),
                                    new AsyncListener<UserProfileFragment>() {

                                        @Override
                                        public void onResult(UserProfileFragment result) {
                                            fInProgress = false;
                                            if (result != null) {
                                                // Replaces the content frame and adds the change to
                                                // the back stack, so back returns to this list.
                                                // commitAllowingStateLoss lets the commit go through
                                                // if the async result arrives after the activity has
                                                // saved its state, where commit would throw
                                                // IllegalStateException.
                                                FragmentTransaction ft = FollowFragment.this.getCurrentFragmentManager()
                                                        .beginTransaction();

                                                UIHelper.setUserProfileFragmentTransition(
                                                        (RoundImageView) sharedImage, ft, result);
                                                ft.replace(R.id.contents_frame, result);
                                                ft.addToBackStack(null);
                                                ft.commitAllowingStateLoss();
                                            }
                                        }
                                    });
                        }
                    }
                };
            }

            private View.OnClickListener getFollowBtnOnClickListener(final FollowCell view,
                                                                     final User user) {

                // FollowHelper decides between follow and unfollow from the user's
                // alreadyFollowing value.
                return FollowHelper.getFollowOnClickListener(FollowFragment.this.getActivity(), user,
                        new FollowHelper.FollowListener() {
                            @Override
                            public void onSuccess(boolean addFollow) {
                                // Updates the User so that the cell and later binds show the new
                                // state, then posts the event with this fragment as source, so
                                // this fragment's handlers skip it while other subscribers can
                                // react.
                                user.setAlreadyFollowing(addFollow ? 1 : 0);
                                view.setData(user);
                                if (addFollow) {
                                    EventBus.getDefault().post(
                                            new FollowEvent(FollowFragment.this, user));
                                } else {
                                    EventBus.getDefault().post(
                                            new UnFollowEvent(FollowFragment.this, user));
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                UIHelper.toast(e);
                            }
                        });
            }

            @Override
            protected void onLoadingView(FollowCell view) {
                // A null user is bound as the placeholder shown while a page loads.
                view.setData(null);
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // A total of zero shows the empty message; any positive total hides the container
                // with GONE.
                fHasNoFollow = totalCount > 0 ? false : true;
                if (fHolder != null) {
                    fHolder.fEmptyText.setText(fFollowType.fEmptyResId);
                    fHolder.fEmptyContainer.setVisibility(fHasNoFollow ? View.VISIBLE : View.GONE);
                }
            }
        };
    }

    /**
     * Root view returned by onCreateView; it inflates the follow layout into itself and gives the
     * list a vertical LinearLayoutManager, and the enclosing fragment reads its fields directly.
     */
    public static class Holder extends FrameLayout {

        private ActionBar fActionBar;

        private RecyclerView fRv;
        private View fEmptyContainer;
        private TextView fEmptyText;

        public Holder(Context context) {
            super(context);
            View.inflate(context, R.layout.fragment_follow, this);
            fActionBar = (ActionBar) findViewById(R.id.action_bar);
            fRv = (RecyclerView) findViewById(R.id.rv);
            fRv.setLayoutManager(new LinearLayoutManager(getContext()));
            fEmptyContainer = findViewById(R.id.empty_container);
            fEmptyText = (TextView) findViewById(R.id.empty_txt);
        }
    }

    /**
     * Chooses which list is loaded, along with the title and empty-list string resources shown for
     * it.
     */
    public enum FollowType {
        following(R.string.tit_following, R.string.p_following_blank),
        follower(R.string.tit_followers, R.string.p_follower_blank);

        int fTitleResId;
        int fEmptyResId;

        FollowType(int titleResId, int emptyResId) {
            fTitleResId = titleResId;
            fEmptyResId = emptyResId;
        }
    }
}
