/*
 * Shows the signed-in user's notification list, or a login prompt when no user is signed in.
 * onCreateView builds both views and picks one. The list is fed by a paging adapter that requests
 * pages from the notification API, shows at most 100 rows, and shows an empty view when the server
 * has none. EventBus delivers profile and login events between onCreate and onDestroy; these patch
 * user data in loaded rows, or swap views and reload. onResume reloads the first page sized to
 * include new notifications and clears the push badge, and tapping a row hands it to
 * NotificationLinker.
 */
package com.linecorp.moments.ui.notification;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.NotificationResponse;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.push.PushHelper;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.common.adapter.ItemFilter;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.notification.view.NotificationCellView;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Notification List Fragment
 */
public class NotificationFragment extends com.linecorp.moments.ui.BaseNestedFragment {

    /**
     * Upper bound on rows shown, enforced in the adapter's getItemCount.
     */
    private static final int HISTORY_MAX_COUNT = 100;
    private SwipeRefreshLayout fRefresh;
    private View fNotificationContainer;
    private View fEmptyContainer;
    /**
     * Created in setLoginView during onCreateView; it stays null before that, which is why the
     * event handlers and updateData check it.
     */
    private com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter<Notification, NotificationCellView> fAdapter;
    private LinearLayoutManager fLayoutManager;
    private RecyclerView fRv;
    private View fLoginContainer;
    /**
     * Root view used for shared-element transitions from a tapped row; cleared in onDestroyView.
     */
    private View fView;
    private AppBarLayout fAppBar;

    public NotificationFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_notifications);

        // Registration here pairs with unregister in onDestroy, so events can arrive while no view
        // exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fView = inflater.inflate(R.layout.fragment_notification, container, false);
        fAppBar = (AppBarLayout) fView.findViewById(R.id.app_bar);
        // Both setup calls must run before toggleView, since they assign the two containers it
        // toggles.
        setLogoutView(fView);
        setLoginView(fView);
        // A user counts as signed in only when the login flag is set and a user id is present.
        toggleView(AccountHelper.isLogin() && AccountHelper.getUserId() != null);
        return fView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fView = null;
    }

    private void setLogoutView(View view) {
        fLoginContainer = view.findViewById(R.id.login_container);
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_login_tap_page_login);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setLoginView(View view) {
        fNotificationContainer = view.findViewById(R.id.notification_container);
        fEmptyContainer = view.findViewById(R.id.empty_container);

        fRv = (RecyclerView) view.findViewById(R.id.rv);
        fLayoutManager = new LinearLayoutManager(getContext());
        fRv.setLayoutManager(fLayoutManager);

        fAdapter = createAdapter();
        fRv.setAdapter(fAdapter);

        fRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefresh);
        fRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is stopped at once; the adapter's reload continues without it.
                fAdapter.refresh();
                fRefresh.setRefreshing(false);
            }
        });
    }

    private void toggleView(boolean login) {
        // The two containers are always shown opposite each other.
        fLoginContainer.setVisibility(login ? View.GONE : View.VISIBLE);
        fNotificationContainer.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    public void onEvent(final ProfileEvent event) {
        // The filter swaps in the event's updated user on each row whose other user has the same
        // id, and accepts only those rows; the list is redrawn only when apply returns true.
        if (fAdapter != null && fAdapter.apply(new ItemFilter<Notification>() {

            @Override
            public boolean accept(Notification data) {
                boolean applied = false;
                User user = data.getOtherUser();

                if (user.getUserId().equals(event.getUser().getUserId())) {
                    data.setOtherUser(event.getUser());
                    applied = true;
                }

                return applied;
            }
        })) {
            fAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        // A login event that arrives before onCreateView has built the adapter is ignored; the
        // view reads the login state itself when it is created.
        if (fAdapter == null) {
            return;
        }
        toggleView(event.isLogin());
        fAdapter.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so notifications counted while the screen was hidden are loaded
        // before the badge is cleared.
        updateData();

        PushHelper.clearBadgeCount(getActivity());
    }

    public void updateData() {
        // Example: with 5 new notifications, page 0 is requested with 5 more rows than the default
        // page size; a count of 0 or less makes no request.
        int newCount = AccountHelper.getNotiCount();
        if (newCount > 0 && fAdapter != null) {
            fAdapter.updatePage(0, newCount + Page.DEFAULT_SIZE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the paging adapter with the default page size, bound to the list view; the anonymous
     * subclass supplies the request, the cell views and the empty-state handling.
     */
    private com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter createAdapter() {
        com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter<Notification, NotificationCellView> adapter = new com.linecorp
                .moments.ui.common.adapter.RecyclerPagingAdapter<Notification, NotificationCellView>
                (Page.DEFAULT_SIZE, fRv) {

            @Override
            public int getItemCount() {
                // Example: 150 loaded rows report 100, and 40 rows report 40.
                return super.getItemCount() <= HISTORY_MAX_COUNT ? super.getItemCount() : HISTORY_MAX_COUNT;
            }

            @Override
            protected void onRequestPageAsync(Page page, final ApiListener listener) {
                // The page object is handed to the API unchanged, and only the response's inner
                // result reaches the adapter.
                ApiHelper.getNotification(getActivity(), page, new ApiListener<NotificationResponse>() {

                    @Override
                    public void onSuccess(NotificationResponse result) {
                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // A MyException with NOT_FOUND shows the empty view instead of reaching
                        // the adapter. Any other exception is passed to the adapter's listener.
                        if (e instanceof MyException) {
                            MyException ex = (MyException) e;
                            if (ApiResultCode.NOT_FOUND == ex.getResultCode()) {
                                fEmptyContainer.setVisibility(View.VISIBLE);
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
            protected NotificationCellView onCreateView() {
                // Each cell gets its own listener, so the in-progress flag below guards one cell
                // at a time.
                final NotificationCellView view = new NotificationCellView(getContext());
                view.setListener(new NotificationCellView.Listener() {
                    private boolean fInProgress;

                    @Override
                    public void onClickCell(com.linecorp.moments.model.Notification data) {
                        // Routing by notification type, and telling the server the item was
                        // checked, happen in NotificationLinker.
                        NotificationLinker.goLink(getActivity(), data, fView, view.getImageView());
                    }

                    @Override
                    public void onClickProfileImage(User user, final View v) {
                        // Ignores taps while a profile fragment for this cell is still being
                        // created; the flag is cleared in onResult even when no fragment comes
                        // back.
                        if (!fInProgress) {
                            fInProgress = true;
                            // The name is unique per notification id, so the shared element
                            // matches only this row's avatar.
                            final String transitionName = "notification_" + view.getData().getId();
                            UserProfileFragment.newInstance(String.valueOf(user.getUserId()), user.getImageUrl(),
                                    transitionName, new AsyncListener<UserProfileFragment>(
                                            ) {

                                        @Override
                                        public void onResult(UserProfileFragment result) {
                                            fInProgress = false;
                                            if (result != null) {
                                                FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();

                                                // Transition names and shared-element transitions
                                                // exist only from API 21; older devices just replace
                                                // the fragment.
                                                if (Build.VERSION.SDK_INT >= 21) {
                                                    v.setTransitionName(transitionName);
                                                    UIHelper.setUserProfileFragmentTransition((RoundImageView) v,
                                                            ft, result);
                                                }
                                                ft.replace(R.id.contents_frame, result);
                                                ft.addToBackStack(null);
                                                // commitAllowingStateLoss lets the transaction run
                                                // even if the activity state was already saved when
                                                // the async result arrived.
                                                ft.commitAllowingStateLoss();
                                            }
                                        }
                                    });
                        }
                    }
                });
                return view;
            }

            @Override
            protected void onBindData(NotificationCellView view, Notification data, int position) {
                view.setData(data);
            }

            @Override
            protected void onLoadingView(NotificationCellView view) {
            }

            @Override
            protected void onTotalCountChange(long totalCount) {
                // A total of 0 shows the empty view and any other total hides it, also hiding a
                // view shown earlier by a NOT_FOUND error.
                fEmptyContainer.setVisibility(totalCount == 0 ? View.VISIBLE : View.GONE);
            }
        };
        return adapter;
    }

    @Override
    public void scrollToTop() {
        // Also expands the app bar with animation so the header is visible again.
        UIHelper.scrollToTop(fRv);
        fAppBar.setExpanded(true, true);
    }
}
