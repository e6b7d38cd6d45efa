/*
 * Builds the app info settings page: the title is formatted from two string resources, the current
 * and latest version labels come from PreferenceHelper, and three rows open the terms, privacy and
 * legal pages. Each row goes through startWebView, which swaps a SettingWebViewFragment into the
 * nested contents_frame and adds the swap to the back stack so back returns here.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.util.PreferenceHelper;

public class SettingAboutFragment extends BaseNestedFragment {
	private ActionBar fActionBar;
	private View fBack;
    private View fTerms;
    private View fPrivacy;
	private View fLegal;
	private TextView fCurrentVersion;
	private TextView fLatestVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.setting_about, container, false);

		fActionBar = (ActionBar) v.findViewById(R.id.action_bar);
		// The service name is inserted into the set_appinfo format string.
		fActionBar.getCenterText().setText(String.format(getString(R.string.set_appinfo), getString(R.string.svc_name)));
		
		fBack = fActionBar.getLeftImage();
        fTerms = v.findViewById(R.id.appinfo_terms);
        fPrivacy = v.findViewById(R.id.appinfo_privacy);
		fLegal = v.findViewById(R.id.appinfo_legal);
		fCurrentVersion = (TextView) v.findViewById(R.id.appinfo_current_version_text);
		fLatestVersion = (TextView) v.findViewById(R.id.appinfo_latest_version_text);

		addEvent();
		
		updateVersionInfo();
		
		return v;
	}
	
	private void updateVersionInfo() {
		fCurrentVersion.setText(PreferenceHelper.getVersion());
		
		String latest = PreferenceHelper.getLatestVersion();
		// With no latest version stored, the label is set to an empty string instead of keeping
		// its layout text.
		if (latest != null) {
			fLatestVersion.setText(latest);
		} else {
			fLatestVersion.setText("");
		}
	}
	
	protected void addEvent() {
			
		fBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action bar's left image acts as back, delegating to the hosting activity.
				getActivity().onBackPressed();
			}
		});
		
        fTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startWebView(MomentsConfig.LAN_TERM_URL, getString(R.string.agree_tos));
            }
        });
        
        fPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	startWebView(MomentsConfig.LAN_PRIVACY_URL, getString(R.string.agree_pp));
            }
        });
		
		fLegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWebView(MomentsConfig.LAN_LEGAL_URL, getString(R.string.info_legal));
			}
		});
		
	}

	/**
	 * URL and title travel as the webview_url and webview_title arguments; commitAllowingStateLoss
	 * lets the replace run even after the fragment manager has saved state, in which case it is
	 * not kept if the activity is restored.
	 */
	protected void startWebView(String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("webview_url", url);
		bundle.putString("webview_title", title);

		Fragment fragment = new SettingWebViewFragment();
		fragment.setArguments(bundle);

		FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
		ft.replace(R.id.contents_frame, fragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}
}
