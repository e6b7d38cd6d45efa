/*
 * Account settings page: two toggles show and write the upload.to.timeline (default true) and
 * autoFollowing (default false) preferences, and a delete row asks for confirmation before opening
 * SettingDeleteAccountFragment in the nested contents_frame. A screen view is tracked once in
 * onCreate, and the timeline toggle also sends an on or off analytics event. The progress layer
 * overrides are empty, so calls to them show nothing on this page.
 */
package com.linecorp.moments.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

public class SettingAccountFragment extends BaseNestedFragment{
	private ActionBar fActionBar;
	private TextView fLineConnected;
	private TextView fShareTimeline;
	private ToggleButton fShareTimelineButton;
	private TextView fAutoFollowing;
	private ToggleButton fAutoFollowingButton;
	private View fDeleteAccount;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTrackers.getInstance().trackScreenView(com.linecorp.moments.R.string.screen_accounts);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.setting_account, container, false);

		fActionBar = (ActionBar) v.findViewById(R.id.action_bar);
		fLineConnected = (TextView) v.findViewById(R.id.line_connected);
		fShareTimeline = (TextView) v.findViewById(R.id.share_timeline);
		fShareTimelineButton = (ToggleButton) v.findViewById(R.id.share_timeline_switch);
		// Toggle states are read from preferences each time the view is created, so they match
		// what was last stored.
		fShareTimelineButton.setChecked(PreferenceHelper.getSharedPreference("upload.to.timeline", true));
		
		fAutoFollowing = (TextView) v.findViewById(R.id.auto_following);
		fAutoFollowingButton = (ToggleButton) v.findViewById(R.id.auto_following_switch);
		fAutoFollowingButton.setChecked(PreferenceHelper.getSharedPreference("autoFollowing", false));
		
		fDeleteAccount = v.findViewById(R.id.delete_account);

		addEvent();

		return v;
	}

	protected void addEvent() {
		// The listener sits on the whole action bar, so a tap anywhere on it goes back.
		fActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		fDeleteAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAccount();
			}
		});
		
		fShareTimelineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When onClick runs the toggle already holds its new state, so the event and the
				// stored value both reflect what the user just selected.
				AnalyticsTrackers.getInstance().trackEvent(fShareTimelineButton.isChecked() ? R.array.event_settings_tap_timeline_share_on : R.array.event_settings_tap_timeline_share_off);				
				PreferenceHelper.setSharedPreference("upload.to.timeline", fShareTimelineButton.isChecked());
			}
		});
		
		fAutoFollowingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				PreferenceHelper.setSharedPreference("autoFollowing", fAutoFollowingButton.isChecked());
			}
		});
	}
	
	private void deleteAccount() {
		// For a user who is not logged in the tap does nothing; the confirm dialog opens only for
		// a logged-in user.
		if (AccountHelper.isLogin()) {
			String message = String.format(getString(com.linecorp.moments.R.string.acc_del_msg), getString(R.string.login_line));

			UIHelper.confirm(getActivity(), null, message, getString(R.string.com_delete), null, new ConfirmListener() {
				@Override
				public void onConfirm() {

					SettingDeleteAccountFragment fragment = new SettingDeleteAccountFragment();
					FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
					// The slide-in enter transition is set only on API 21 or later; older devices
					// get a plain replace.
					if (Build.VERSION.SDK_INT >= 21) {
						fragment.setEnterTransition(UIHelper.getSlideTransition(Gravity.RIGHT));
					}

					ft.replace(R.id.contents_frame, fragment);
					// Added to the back stack so back returns to this page from the delete screen.
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void showProgressLayer() {
	}

	@Override
	public void hideProgressLayer() {
	}
}
