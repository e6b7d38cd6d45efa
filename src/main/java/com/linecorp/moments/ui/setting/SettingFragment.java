/*
 * Builds the settings screen and routes each of its rows to the matching action. The Holder
 * inflates the layout and caches its child views. The login, logout and private rows are then
 * shown or hidden from AccountHelper's login state, refreshed on view creation, on every resume
 * and on each LoginEvent posted to the EventBus. Taps record an analytics event, then replace
 * contents_frame with a detail or web fragment on the back stack, start login, load the profile
 * for editing, or log out after a confirmation. The bus registration spans onCreate to onDestroy,
 * but the holder exists only from onCreateView to onDestroyView, so methods that use it check it
 * for null first.
 */
package com.linecorp.moments.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.ui.login.RegisterActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

import jp.naver.common.android.notice.commons.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingFragment extends BaseNestedFragment {

	/**
	 * Request code attached to the LoginActivity launch started from the login row.
	 */
	private final int REQUEST_LOGIN_IN_SETTING = 907;

	public SettingFragment() {
		super();
	}

	/**
	 * Root view and cache of child views; assigned in onCreateView and cleared in onDestroyView,
	 * so it is null whenever the fragment has no view.
	 */
	private Holder fHolder;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs once per fragment instance, not once per view recreation, so returning from a
		// detail screen records no second screen view.
		AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_settings);
		// Stays registered while the view is destroyed, so onEvent can be called with a null
		// holder and must guard against it.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The holder itself is the root view returned below; refresh and wiring must follow its
		// creation because both read its child views.
		fHolder = new Holder(getActivity());
		refreshViewByLoginStatus();
		addEvent();
		return fHolder;
	}

	protected void addEvent() {
		if (fHolder != null) {
			fHolder.fBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});

			fHolder.fProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_profile);
					// The profile is fetched from the server before the editor opens. If it
					// differs from the cached copy, the cache is replaced and a ProfileEvent is
					// posted so other screens can update.
					ApiHelper.getUserProfile(getActivity(), AccountHelper.getUserId(), new ApiListener<UserProfileResponse>() {
						@Override
						public void onSuccess(UserProfileResponse result) {
							User user = result.getResult().getUserInfo();
							if (AccountHelper.isMyProfileChanged(user)) {
								AccountHelper.setCurrentUser(user);
								EventBus.getDefault().post(new ProfileEvent(user));
							}

							// The request is asynchronous and the fragment may be detached when it
							// returns; the cache update above still happens, but no screen is
							// opened.
							if (getActivity() == null) {
								return;
							}
							// Reuses the hosting activity's intent retargeted to RegisterActivity,
							// so any extras already on it are carried along with the two added
							// here.
							Intent intent = getActivity().getIntent();
							intent.setClass(getActivity(), RegisterActivity.class);
							intent.putExtra("for_register", false);
							intent.putExtra("X-Mom-User", AccountHelper.getCurrentUser());
							startActivity(intent);
						}

						@Override
						public void onError(Exception e) {
							UIHelper.toast(e);
						}
					});
				}
			});

			fHolder.fLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_login);
					Intent intent = new Intent(getContext(), LoginActivity.class);
					// setFlags replaces the whole flag set, so any flags are cleared before
					// launch.
					intent.setFlags(0);
					startActivityForResult(intent, REQUEST_LOGIN_IN_SETTING);
				}
			});

			fHolder.fLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIHelper.confirm(getActivity(), getString(R.string.logout_msg), getString(R.string.tit_logout),
							new ConfirmListener() {
								public void onConfirm() {
									logout();
								}
							});
				}
			});

			// Each detail fragment is created once, when listeners are wired, and the same
			// instance is reused on every tap of that row; an event id of 0 means no analytics
			// event is sent.
			fHolder.fAccount.setOnClickListener(getOnClickListenerForDetail(new SettingAccountFragment(), R.array.event_settings_tap_account));
			fHolder.fNotifications.setOnClickListener(getOnClickListenerForDetail(new SettingNotificationFragment(), R.array.event_settings_tap_notifications));
			fHolder.fContentLocation.setOnClickListener(getOnClickListenerForDetail(new SettingContentLocationFragment(), 0));
			fHolder.fContentMap.setOnClickListener(getOnClickListenerForDetail(new SettingContentMapFragment(), R.array.event_settings_tap_contents_map_public));
			fHolder.fDataSaving.setOnClickListener(getOnClickListenerForDetail(new SettingDataSavingFragment(), 0));
			fHolder.fProgramInfo.setOnClickListener(getOnClickListenerForDetail(new SettingAboutFragment(), 0));

			fHolder.fNotice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_notice);
					startWebView(MomentsConfig.LAN_NOTICE_URL, getString(R.string.set_notice));
				}
			});

			fHolder.fHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startWebView(MomentsConfig.LAN_HELP_URL, getString(R.string.set_faq));
				}
			});

		}
	}

	/**
	 * Sends a logoff request with a User that carries only the device id. On success the account
	 * is reset, a LoginEvent with a null payload is posted, and MainActivity restarts; on error
	 * only a toast is shown and the login state is unchanged.
	 */
	private void logout() {
		User user = new User();
		user.setDeviceId(PreferenceHelper.getAndroidId());
		// Captured before the request because the callback may run after the fragment has
		// detached, when getActivity would return null; the application context does not depend on
		// the fragment.
		final Context appContext = getActivity().getApplicationContext();
		ApiHelper.logoff(getActivity(), user, new ApiListener<ApiResponse>() {
			@Override
			public void onSuccess(ApiResponse result) {
				UIHelper.HANDLER.post(new Runnable() {
					@Override
					public void run() {
						AnalyticsTrackers.getInstance().trackEvent(R.array.event_settings_tap_log_out);
						AccountHelper.resetAccountInfo();
						EventBus.getDefault().post(new LoginEvent(null));
						Intent intent = new Intent();
						intent.setClass(appContext, MainActivity.class);
						// NEW_TASK is required to start an activity from a non-activity context,
						// and CLEAR_TASK with it removes the existing task, so Back cannot return
						// to screens from the logged-in session.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						appContext.startActivity(intent);
					}
				});
			}

			@Override
			public void onError(Exception e) {
				UIHelper.toast(e);
			}
		});
	}

	/**
	 * Returns a listener that sends the event when the id is nonzero, then pushes the given
	 * fragment into contents_frame on the back stack, with a slide-in from the right only on
	 * Lollipop and later.
	 */
	private View.OnClickListener getOnClickListenerForDetail(final Fragment fragment, final int gaEventResId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gaEventResId != 0) {
					AnalyticsTrackers.getInstance().trackEvent(gaEventResId);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					fragment.setEnterTransition(UIHelper.getSlideTransition(Gravity.RIGHT));
				}
				FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();


				ft.replace(R.id.contents_frame, fragment);
				ft.addToBackStack(null);
				// Commits even after the activity has saved its state instead of throwing; in that
				// case the transaction can be lost if the activity is restored.
				ft.commitAllowingStateLoss();
			}
		};
	}

	/**
	 * Labels come from the cached user, and a null user shows both as off. Running on creation and
	 * on each resume means values changed in a detail screen or by logging in are shown when the
	 * user returns.
	 */
	private void refreshViewByLoginStatus() {
		if (fHolder != null) {
			User user = AccountHelper.getCurrentUser();

			fHolder.fNotificationsTextView.setText(user != null && user.isNotificationOn() ? getResources().getString(R.string.set_on) : getResources().getString(R.string.set_off));
			fHolder.fContentMapTextView.setText(user != null && user.isExposeMap() ? getResources().getString(R.string.set_on) : getResources().getString(R.string.set_off));

			if (AccountHelper.isLogin()) {
				fHolder.fPrivateContainer.setVisibility(View.VISIBLE);
				fHolder.fLogin.setVisibility(View.GONE);
				fHolder.fLogout.setVisibility(View.VISIBLE);
			} else {
				fHolder.fPrivateContainer.setVisibility(View.GONE);
				fHolder.fLogin.setVisibility(View.VISIBLE);
				fHolder.fLogout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Passes the URL and title as arguments under the keys webview_url and webview_title, which
	 * SettingWebViewFragment reads back. Navigation matches the detail listener: replace, back
	 * stack, slide on Lollipop and later.
	 */
	protected void startWebView(String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("webview_url", url);
		bundle.putString("webview_title", title);
		Fragment fragment = new SettingWebViewFragment();
		fragment.setArguments(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fragment.setEnterTransition(UIHelper.getSlideTransition(Gravity.RIGHT));
		}
		FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
		ft.replace(R.id.contents_frame, fragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshViewByLoginStatus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the references so the destroyed view tree is not retained; later calls see null
		// and skip their view work.
		fHolder = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only the private section is updated here; the on/off labels and the login and logout rows
	 * wait for the next onResume.
	 */
	@Subscribe
	public void onEvent(LoginEvent event) {
		if (fHolder != null) {
			fHolder.updateContentContainer();
		}
	}

	/**
	 * A FrameLayout that inflates fragment_setting into itself and keeps its children. As an inner
	 * class it can call the fragment's getString.
	 */
	public class Holder extends FrameLayout {

		private View fBack;
		private View fLogin;
		private View fLogout;
		private View fPrivateContainer;
		private View fProfile;
		private View fAccount;
		private View fNotifications;

		private View fContentLocation;
		private View fContentMap;
		private TextView fNotificationsTextView;
		private TextView fContentMapTextView;
		private View fDataSaving;
		private View fDataSavingText;
		private View fNotice;
		private View fHelp;
		private View fProgramInfo;
		private TextView fProgramInfoTextView;

		public Holder(Context context) {
			super(context);
			View view = inflate(context, R.layout.fragment_setting, this);
			setView(view);
		}

		private void setView(View view) {
			fPrivateContainer = view.findViewById(R.id.setting_private_container);
			fLogin = view.findViewById(R.id.setting_login);
			fLogout = view.findViewById(R.id.setting_logout);
			// The back control is the action bar's left image, not a view found by its own id.
			fBack = ((ActionBar) view.findViewById(R.id.action_bar)).getLeftImage();
			fProfile = view.findViewById(R.id.setting_profile);
			fAccount = view.findViewById(R.id.setting_account);
			fNotifications = view.findViewById(R.id.setting_notification);
			fNotificationsTextView = (TextView) view.findViewById(R.id.setting_notification_text);
			fContentLocation = view.findViewById(R.id.setting_content_location);
			fContentMap = view.findViewById(R.id.setting_content_map);
			fContentMapTextView = (TextView) view.findViewById(R.id.setting_content_map_text);
			// Must come after the private container, content location and content map views have
			// been looked up, because updateContentContainer uses all three.
			updateContentContainer();
			fDataSaving = view.findViewById(R.id.setting_data_saving);
			fDataSavingText = view.findViewById(R.id.setting_data_saving_text);
			fNotifications = view.findViewById(R.id.setting_notification);
			fNotice = view.findViewById(R.id.setting_notice);
			fHelp = view.findViewById(R.id.setting_help);
			fProgramInfo = view.findViewById(R.id.setting_program_info);
			fProgramInfoTextView = (TextView) view.findViewById(R.id.setting_program_info_text);
			// Fills the set_appinfo format string with the svc_name string.
			fProgramInfoTextView.setText(String.format(getString(R.string.set_appinfo), getString(R.string.svc_name)));
		}

		/**
		 * Hides the whole private section when logged out. When logged in, the content location
		 * row shows only if the user has a country code, and the content map row is hidden for
		 * Korean users. Being logged in is treated as meaning a current user exists.
		 */
		public void updateContentContainer() {
			if (!AccountHelper.isLogin()) {
				fPrivateContainer.setVisibility(View.GONE);
			} else {
				fPrivateContainer.setVisibility(View.VISIBLE);

				if (StringUtils.isBlank(AccountHelper.getCurrentUser().getCountryCode())) {
					fContentLocation.setVisibility(View.GONE);
				} else {
					fContentLocation.setVisibility(View.VISIBLE);
				}

				if (AccountHelper.isKoreanUser()) {
					fContentMap.setVisibility(View.GONE);
				} else {
					fContentMap.setVisibility(View.VISIBLE);
				}
			}
		}

	}

}
