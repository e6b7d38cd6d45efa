/*
 * Hosts four tab frames and switches between them when the Gnb bar reports a tap; each frame gets
 * a MainFragment the first time it is shown, and that fragment is kept as the frame's view tag.
 * onCreate reads an optional starting tab from the "selectTab" extra, and the first onResume loads
 * it. Tapping the visible tab again clears that tab's nested back stack or scrolls its top child
 * to the top. Tapping another tab hides the old tab's top child and shows or creates the new one.
 * EventBus login and push events restart Growthy or refresh the notification badge, and
 * onStop/onResume stop and restart Growthy when AppStateHelper reports the app inactive.
 */
package com.linecorp.moments.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.linecorp.moments.R;
import com.linecorp.moments.growthy.GrowthyManager;
import com.linecorp.moments.push.AppStateHelper;
import com.linecorp.moments.push.PushHelper;
import com.linecorp.moments.ui.Gnb.TabType;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.PushEvent;
import com.linecorp.moments.ui.following.FollowingFragment;
import com.linecorp.moments.ui.home.HomeFragment;
import com.linecorp.moments.ui.notification.NotificationFragment;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.ui.recording.RecordingActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.UIHelper;

import jp.naver.common.android.notice.AbstractLineNoticeListener;
import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity {

  /**
   * Frame whose MainFragment is on screen; it stays null until the first loadFragment call, and
   * callers check for null before reading its tag.
   */
  private View fCurrentFrame;
  private View fHomeFrame;
  private View fFollowingFrame;
  private View fNotificationFrame;
  private View fProfileFrame;
  private Gnb fGnb;
  /**
   * Tab for the first onResume to load: home unless the intent extra replaces it, then set to null
   * after use.
   */
  private TabType fStartTab = TabType.home;
  /**
   * Time in ms of the last accepted recording tap; it starts at 0, so the first tap always passes
   * the 2-second check.
   */
  private long fRecordingEventTime;
  /**
   * Set only when onStop finds the app inactive, so the next onResume restarts Growthy exactly
   * once.
   */
  private boolean fBackgroundState = false;
  private AppStateHelper fAppStateHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered here and unregistered in onDestroy, so the @Subscribe handlers get events for the
    // whole life of the activity.
    EventBus.getDefault().register(this);

    TabType tab = (TabType) getIntent().getSerializableExtra("selectTab");
    // A missing extra leaves the default home tab in place.
    if (tab != null) {
      fStartTab = tab;
    }

    setContentView(R.layout.activity_main);

    fGnb = (Gnb) findViewById(R.id.gnb);
    UIHelper.setToastView(findViewById(R.id.toast_view));
    fHomeFrame = findViewById(R.id.homeFrame);
    fFollowingFrame = findViewById(R.id.followingFrame);
    fNotificationFrame = findViewById(R.id.notificationFrame);
    fProfileFrame = findViewById(R.id.profileFrame);

    addEvent();

    showLineNotice();

    // Created last in onCreate; onStop reads it without a null check.
    fAppStateHelper = AppStateHelper.newInstance(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Only the first resume after onCreate sees a non-null value, so coming back from another
    // activity keeps the tab the user was on.
    if (fStartTab != null) {
      loadFragment(fStartTab);
    }
    fStartTab = null;

    updateNotificationBadge();

    if (fBackgroundState) {
      GrowthyManager.start(this);
      fBackgroundState = false;
    }
  }

  @Override
  protected void onStop() {
    // If only this activity stops while the app stays active, such as when RecordingActivity
    // opens, Growthy keeps running.
    if (!fAppStateHelper.isActive()) {
      GrowthyManager.stop(this);
      fBackgroundState = true;
    }

    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  @SuppressWarnings("unused")
  public void onEvent(LoginEvent event) {
    GrowthyManager.restart(this);
  }

  @Subscribe
  @SuppressWarnings("unused")
  public void onEvent(PushEvent event) {
    updateNotificationBadge();

    // A cleared push only refreshes the badge; a new one also reloads the notification list when
    // that list is the top child of the visible tab.
    if (!event.clearedPush() && fCurrentFrame != null) {
      MainFragment main = (MainFragment) fCurrentFrame.getTag();
      if (main != null) {
        Fragment topFragment = main.getTopChildFragment();
        if (topFragment != null && topFragment instanceof NotificationFragment) {
          NotificationFragment nf = (NotificationFragment) topFragment;
          nf.updateData();

          // The badge count is cleared only while the notification screen is resumed, since the
          // user is already looking at it.
          if (nf.isResumed()) {
            PushHelper.clearBadgeCount(this);
          }
        }
      }
    }
  }

  public void updateNotificationBadge() {
    fGnb.updateNotificationBadge(AccountHelper.getNotiCount());
  }

  /**
   * Example: going from home to following for the first time hides homeFrame and detaches its top
   * child. It then tags a new MainFragment on followingFrame, commits it into that frame, and
   * queues FollowingFragment as the root. Finally it shows the frame, raises it and selects the
   * tab.
   */
  private void loadFragment(TabType gnbType) {
    View nextFrame = null;

    switch (gnbType) {
      case home:
        nextFrame = fHomeFrame;
        break;
      case following:
        nextFrame = fFollowingFrame;
        break;
      case notification:
        nextFrame = fNotificationFrame;
        break;
      case profile:
        nextFrame = fProfileFrame;
        break;
    }

    // The tag is null until the tab is first opened.
    MainFragment nextFragment = (MainFragment) nextFrame.getTag();
    MainFragment currentFragment = null;

    if (fCurrentFrame != null) {
      currentFragment = (MainFragment) fCurrentFrame.getTag();
    }

    // The same tab was tapped again: popping with a null name and POP_BACK_STACK_INCLUSIVE returns
    // the tab to its root child, and a tab already at its root scrolls instead.
    if (currentFragment != null && currentFragment == nextFragment) {
      AnalyticsTrackers.getInstance().trackEvent(gnbType.getGaEventRedId());

      FragmentManager manager = currentFragment.getChildFragmentManager();
      if (manager.getBackStackEntryCount() > 0) {
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } else {
        BaseNestedFragment top = currentFragment.getTopChildFragment();
        if (top != null) {
          top.scrollToTop();
        }
      }
    } else {
      if (fCurrentFrame != null) {
        fCurrentFrame.setVisibility(View.GONE);
      }

      if (currentFragment != null) {
        currentFragment.hide();
      }

      if (nextFragment == null) {
        nextFragment = new MainFragment();
        nextFrame.setTag(nextFragment);
        AnalyticsTrackers.getInstance().trackEvent(gnbType.getGaEventRedId());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(nextFrame.getId(), nextFragment);
        transaction.commitAllowingStateLoss();

        // start only stores the root child; MainFragment commits it in its own onResume, after the
        // container fragment has its view.
        switch (gnbType) {
          case home:
            nextFragment.start(new HomeFragment());
            break;
          case following:
            nextFragment.start(new FollowingFragment());
            break;
          case notification:
            nextFragment.start(new NotificationFragment());
            break;
          case profile:
            nextFragment.start(new UserProfileFragment());
            break;
        }
      } else {
        nextFragment.show();
      }

      nextFrame.setVisibility(View.VISIBLE);
      // Raising the frame makes it draw above the hidden sibling frames in the same parent.
      nextFrame.bringToFront();

      fCurrentFrame = nextFrame;
      fGnb.selectTab(gnbType);
    }
  }

  protected void addEvent() {
    fGnb.setGnbListener(new Gnb.GnbListener() {
      @Override
      public void onTabSelected(Gnb.Tab tab) {
        loadFragment(tab.getGnbType());
      }

      @Override
      public void onRecording() {
        long now = System.currentTimeMillis();
        // Example: taps at 10,000 and 11,500 ms open one RecordingActivity; a third tap at 12,000
        // ms is 2,000 ms after the first accepted tap, so it passes.
        if (now - fRecordingEventTime >= 2000 /* 2sec */) {
          fRecordingEventTime = now;
          AnalyticsTrackers.getInstance().trackEvent(R.array.event_gnb_tap_g_shooting);
          startRecording();
        }
      }
    });
  }

  protected void startRecording() {
    checkPermission(new Runnable() {
      @Override
      public void run() {
        // The recording button's width, height and [x, y] screen position go to RecordingActivity
        // as the "width", "height" and "location" extras.
        View recording = fGnb.findViewById(R.id.recording);
        int[] location = new int[2];
        recording.getLocationOnScreen(location);
        Intent intent = new Intent(MainActivity.this, RecordingActivity.class);
        intent.putExtra("width", recording.getWidth());
        intent.putExtra("height", recording.getHeight());
        intent.putExtra("location", location);
        startActivity(intent);
      }
    }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public void hideGnb() {
    fGnb.setVisibility(View.GONE);
  }

  public void showGnb() {
    fGnb.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    try {
      // The current tab handles back first; if it can't, finishAffinity closes this task's
      // activities. Any exception, such as a frame with no tag yet, is swallowed, and the press
      // then does nothing.
      if (fCurrentFrame == null || !((MainFragment)fCurrentFrame.getTag()).onBackPressed()) {
        finishAffinity();
      }
    } catch (Exception ignored) {
    }
  }

  public FragmentManager getCurrentFragmentManager() {
    // Gives null until a tab has been loaded.
    return fCurrentFrame == null ? null : ((MainFragment)fCurrentFrame.getTag()).getChildFragmentManager();
  }

  public void showLineNotice() {
    // The callback and the listener methods are empty, so the notices are shown and their results
    // are ignored here.
    LineNoticeCallback<UnifiedNotices> callback = new LineNoticeCallback<UnifiedNotices>() {
      @Override
      public void onResult(boolean mergedForce, NoticeCallbackResult<UnifiedNotices> result) {
      }
    };

    LineNotice.setNoticeListener(new AbstractLineNoticeListener() {

      @Override
      public void onShowBanner(final NotificationData aNotificationData) {
      }

      @Override
      public void onFinishShowNotifications() {
      }

      @Override
      public void onReceiveAppLink(String url) {
      }
    });

    LineNoticeConfig.setStartup(true);
    LineNotice.showNotices(true, callback);
  }
}
