/*
 * A bottom navigation bar with four selectable tabs and a separate recording button. Each tab
 * pairs a TabType with its button, and fTabs is filled in enum order, so a TabType's ordinal is
 * both the list index and the tab's position. A click is matched to a tab by view id and passed to
 * the GnbListener. The highlight changes only when the host calls selectTab. The notification
 * badge shows the unread count for a logged-in user.
 */
package com.linecorp.moments.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.util.AccountHelper;

import java.util.ArrayList;
import java.util.List;

public class Gnb extends RelativeLayout implements View.OnClickListener {

    private static final int MAX_BADGE_COUNT = 99;

    /**
     * Each constant holds an array resource id returned by getGaEventRedId; declaration order must
     * match the order tabs are added in the constructor.
     */
    public enum TabType {
        home(R.array.event_gnb_tap_g_home),
        following(R.array.event_gnb_tap_g_following),
        notification(R.array.event_gnb_tap_g_notifications),
        profile(R.array.event_gnb_tap_g_profile);

        private int fGaEventResId;

        TabType(int gaEventResId) {
            fGaEventResId = gaEventResId;
        }

        public int getGaEventRedId() {
            return fGaEventResId;
        }
    }

    public class Tab {

        private TabType fTabType;
        private View fView;

        Tab(TabType gnbType, View view) {
            fTabType = gnbType;
            fView = view;
        }

        public TabType getGnbType() {
            return fTabType;
        }

        public int getPosition() {
            return fTabType.ordinal();
        }

        public int getViewId() {
            return fView.getId();
        }

        public View getView() {
            return fView;
        }

        /**
         * Only informs the listener; it doesn't mark the view selected, and does nothing while no
         * listener is set.
         */
        public void select() {
            if (fGnbListener != null) {
                fGnbListener.onTabSelected(this);
            }
        }

    }

    private final List<Tab> fTabs = new ArrayList<>();

    private GnbListener fGnbListener;

    private TextView fNotificationBadge;

    public Gnb(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.gnb, this);

        final ImageButton homeTabView = (ImageButton) findViewById(R.id.home);
        homeTabView.setOnClickListener(this);
        final Tab homeTab = new Tab(TabType.home, homeTabView);
        fTabs.add(homeTab);

        final ImageButton followTabView = (ImageButton) findViewById(R.id.following);
        followTabView.setOnClickListener(this);
        final Tab discoverTab = new Tab(TabType.following, followTabView);
        fTabs.add(discoverTab);

        findViewById(R.id.recording).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called without a null check, so setGnbListener must be called before this button
                // can be clicked.
                fGnbListener.onRecording();
            }
        });

        final ImageButton notificationTabView = (ImageButton) findViewById(R.id.notification);
        notificationTabView.setOnClickListener(this);
        final Tab rankingTab = new Tab(TabType.notification, notificationTabView);
        fTabs.add(rankingTab);

        final ImageButton profileTabView = (ImageButton) findViewById(R.id.profile);
        profileTabView.setOnClickListener(this);
        final Tab profileTab = new Tab(TabType.profile, profileTabView);
        fTabs.add(profileTab);

        fNotificationBadge = (TextView) findViewById(R.id.notification_badge);
    }

    public void setGnbListener(GnbListener gnbListener) {
        fGnbListener = gnbListener;
    }

    public void clear() {
        for (Tab tab : fTabs) {
            tab.getView().setSelected(false);
        }
    }

    /**
     * Clears every tab first so one view ends up selected; the lookup relies on fTabs being in
     * enum order.
     */
    public void selectTab(TabType type) {
        clear();
        fTabs.get(type.ordinal()).getView().setSelected(true);
    }

    public void updateNotificationBadge(int newBadge) {
        if (AccountHelper.isValidLoginUser() && newBadge > 0) {
            fNotificationBadge.setVisibility(VISIBLE);
            // Counts above MAX_BADGE_COUNT are capped in the text: 150 shows "99+", 7 shows "7".
            String badgeText = newBadge > MAX_BADGE_COUNT ? MAX_BADGE_COUNT + "+" : newBadge + "";
            fNotificationBadge.setText(badgeText);
        } else {
            // Zero, a negative count or a user who isn't validly logged in hides the badge;
            // INVISIBLE keeps its space.
            fNotificationBadge.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Stops at the first tab whose button id matches; clicks from views not in fTabs are
        // ignored.
        for (Tab tab : fTabs) {
            if (tab.getViewId() == id) {
                tab.select();
                break;
            }
        }
    }

    public interface GnbListener {
        void onTabSelected(Tab tab);

        void onRecording();
    }
}
