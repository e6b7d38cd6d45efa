/*
 * Lets the user edit notification preferences stored as a bit mask in the current user's notiOp. A
 * master toggle and four type toggles each compute a new mask, apply it locally and redraw, then
 * send it to the server. On success the server's user replaces the cache; on error the old mask is
 * restored. Switching the master off sends 0 after saving the nonzero mask in preferences, and
 * switching it on restores that saved mask, with NOTI_ALL as the default.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.Constants;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

public class SettingNotificationFragment extends BaseNestedFragment {
	private View fBack;
	private View fNotificationContainer;
	private ToggleButton fNotificationToggle;
	private ToggleButton fLikeToggle;
	private ToggleButton fCommentToggle;
	private ToggleButton fFollowToggle;
	private ToggleButton fLikeCommentToggle;

	/**
	 * Working copy of the current user, read at view creation, changed before the server replies,
	 * and replaced by the server's copy on success.
	 */
	private User fUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_notifications, container, false);
		fUser = AccountHelper.getCurrentUser();

		fBack = ((ActionBar) view.findViewById(R.id.action_bar)).getLeftImage();
		fNotificationContainer = view.findViewById(R.id.notifications_container);
		fNotificationToggle = (ToggleButton) view.findViewById(R.id.notifications_switch);
		fLikeToggle = (ToggleButton) view.findViewById(R.id.like_notification_switch);
		fCommentToggle = (ToggleButton) view.findViewById(R.id.comment_notification_switch);
		fLikeCommentToggle = (ToggleButton) view.findViewById(R.id.like_comment_notification_switch);
		fFollowToggle = (ToggleButton) view.findViewById(R.id.follow_notification_switch);
		updateView();
		addEvent();
		return view;
	}

	/**
	 * Clears every toggle first, so a hidden container never keeps stale checks. When
	 * notifications are on, a null mask counts as NOTI_ALL, and a toggle is checked only when
	 * every bit of its constant is set in the mask. When they are off, the container is made
	 * invisible but keeps its layout space.
	 */
	private void updateView() {
		fNotificationToggle.setChecked(false);
		fLikeToggle.setChecked(false);
		fCommentToggle.setChecked(false);
		fLikeCommentToggle.setChecked(false);
		fFollowToggle.setChecked(false);

		if (fUser.isNotificationOn()) {
			fNotificationContainer.setVisibility(View.VISIBLE);
			int notiOption = fUser.getNotiOp() == null ? Constants.NOTI_ALL : fUser.getNotiOp();
			fNotificationToggle.setChecked(true);
			fLikeToggle.setChecked(Constants.NOTI_LIKE == (notiOption & Constants.NOTI_LIKE));
			fCommentToggle.setChecked(Constants.NOTI_COMMENT == (notiOption & Constants.NOTI_COMMENT));
			fLikeCommentToggle.setChecked(Constants.NOTI_LIKE_COMMENT == (notiOption & Constants.NOTI_LIKE_COMMENT));
			fFollowToggle.setChecked(Constants.NOTI_FOLLOW == (notiOption & Constants.NOTI_FOLLOW));
		} else {
			fNotificationContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets or clears one bit in the current mask, treating null as 0; for example, clearing the
	 * only set bit yields 0. A zero result resets the remembered mask to NOTI_ALL, so switching
	 * the master back on later enables everything rather than restoring an empty set.
	 */
	private int updateNotiBit(int bit, boolean on) {
		int oldNotiOption = fUser.getNotiOp() == null ? 0 : fUser.getNotiOp();
		int newNotiOption = on ? (oldNotiOption | bit) : (oldNotiOption & ~bit);

		if (newNotiOption == 0) {
			PreferenceHelper.setSharedPreference(Constants.PROPERTY_PREVIOUS_NOTI, Constants.NOTI_ALL);
		}

		return newNotiOption;
	}

	protected void addEvent() {
		fBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		fNotificationToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By this point the toggle already shows its new state. On restores the remembered
				// mask; off sends 0 and first saves the current mask if it is nonzero, so that
				// mask can be restored later.
				int newNotiOption = 0;
				if (fNotificationToggle.isChecked()) {
					newNotiOption = PreferenceHelper.getSharedPreference(Constants.PROPERTY_PREVIOUS_NOTI, Constants.NOTI_ALL);
				}

				if (!fNotificationToggle.isChecked() && fUser.getNotiOp() != null && fUser.getNotiOp() != 0) {
					PreferenceHelper.setSharedPreference(Constants.PROPERTY_PREVIOUS_NOTI, fUser.getNotiOp().intValue());
				}

				updateNotificationSetting(newNotiOption);
			}
		});

		fLikeToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newNotiOption = updateNotiBit(Constants.NOTI_LIKE, fLikeToggle.isChecked());
				updateNotificationSetting(newNotiOption);
			}
		});

		fCommentToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newNotiOption = updateNotiBit(Constants.NOTI_COMMENT, fCommentToggle.isChecked());
				updateNotificationSetting(newNotiOption);
			}
		});

		fLikeCommentToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newNotiOption = updateNotiBit(Constants.NOTI_LIKE_COMMENT, fLikeCommentToggle.isChecked());
				updateNotificationSetting(newNotiOption);
			}
		});

		fFollowToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newNotiOption = updateNotiBit(Constants.NOTI_FOLLOW, fFollowToggle.isChecked());
				updateNotificationSetting(newNotiOption);
			}
		});

	}

	/**
	 * Skips the request when the new mask equals the current non-null one. The original value is
	 * kept final so the error callback can roll back to it. The request body carries only notiOp.
	 */
	private void updateNotificationSetting(int notiOption) {
		final Integer orignNotiOption = fUser.getNotiOp();
		if (orignNotiOption == null || orignNotiOption != notiOption) {
			fUser.setNotiOp(notiOption);
			updateView();

			User params = new User();
			params.setNotiOp(notiOption);
			ApiHelper.updateUser(getContext(), params, new ApiListener<MyProfileResponse>() {
				@Override
				public void onSuccess(MyProfileResponse result) {
					MyProfile myProfile = result.getResult();
					// The server's user becomes both the local copy and the cached current user,
					// so later bit changes start from what the server holds.
					fUser = myProfile.getUserInfo();
					AccountHelper.setCurrentUser(fUser);
				}

				@Override
				public void onError(Exception e) {
					// Restoring the old mask and redrawing puts the toggles back to their state
					// before the click.
					fUser.setNotiOp(orignNotiOption);
					UIHelper.toast(e);
					updateView();
				}
			});
		}
	}

}
