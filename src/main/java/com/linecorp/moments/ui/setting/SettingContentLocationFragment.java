/*
 * Lets the user choose between worldwide and own-country content. A blank content location on the
 * current user means worldwide and anything else means own country, and updateView shows the
 * matching check mark. A tap updates the local user and the marks at once, sends the new location
 * to the server, stores the server's user on success, and restores the earlier value on error.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.UIHelper;

import jp.naver.common.android.notice.commons.StringUtils;

public class SettingContentLocationFragment extends BaseNestedFragment{
	private View fBack;
	private View fWorldwide;
	private View fWorldwideImage;
	private View fMyCountry;
	private View fMyCountryImage;
	/**
	 * Starts as the current account user; replaced by the user returned from the server after a
	 * successful update.
	 */
	private User fUser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.setting_contentlocation, container, false);
		
		fUser = AccountHelper.getCurrentUser();
		
		ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
		fBack = actionBar.getLeftImage();
		
		fWorldwide = v.findViewById(R.id.worldwide);
		fWorldwideImage = v.findViewById(R.id.worldwide_checked);
		fMyCountry = v.findViewById(R.id.mycountry);
		fMyCountryImage = v.findViewById(R.id.mycountry_checked);
		
		updateView();

		addEvent();

		return v;
	}

	private void updateView() {
		if (StringUtils.isBlank(fUser.getContentLocation())) {
			fWorldwideImage.setVisibility(View.VISIBLE);
			fMyCountryImage.setVisibility(View.GONE);
		}else{
			fMyCountryImage.setVisibility(View.VISIBLE);
			fWorldwideImage.setVisibility(View.GONE);
		}
	}
	
	
	protected void addEvent() {
		fBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// An empty string stands for worldwide; own country sends the user's country code.
		fWorldwide.setOnClickListener(getOnClickListener(""));		
		fMyCountry.setOnClickListener(getOnClickListener(fUser.getCountryCode()));
	}

	private View.OnClickListener getOnClickListener(final String countryCode) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The event is tracked before the no-change check, so tapping the already selected
				// option still records it.
				AnalyticsTrackers.getInstance().trackEvent(StringUtils.isEmpty(countryCode) ? R.array.event_settings_tap_contents_location_global : R.array.event_settings_tap_contents_location_local);
				// trimToEmpty turns a null location into "", so a tap on worldwide when no
				// location is set counts as no change.
				final String oringContentLocation = StringUtils.trimToEmpty(fUser.getContentLocation());
				
				// Only a real change updates the user and calls the server.
				if (!oringContentLocation.equals(countryCode)) {
					fUser.setContentLocation(countryCode);
					
					// A new User with only the content location set is sent, not the full current
					// user.
					User updateUser = new User();
					updateUser.setContentLocation(countryCode);
					// The check mark moves before the server answers.
					updateView();

					ApiHelper.updateUser(getContext(), updateUser, new ApiListener<MyProfileResponse>(){
						@Override
						public void onSuccess(MyProfileResponse response) {
							MyProfile result = response.getResult();
							fUser = result.getUserInfo();
							// The server's copy replaces the stored current user.
							AccountHelper.setCurrentUser(fUser);
						}

						@Override
						public void onError(Exception e) {
							UIHelper.toast(e);
							
							// Puts back the trimmed original, so a null location comes back as ""
							// and still reads as worldwide.
							fUser.setContentLocation(oringContentLocation);
							updateView();
						}
					});
				}
			}
		};
	}
}
