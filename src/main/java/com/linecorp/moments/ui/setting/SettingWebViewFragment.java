/*
 * Shows a page inside the settings navigation. The URL and title come from the fragment arguments,
 * the title goes in the action bar, and the page loads with JavaScript and DOM storage on and file
 * access off.
 */
package com.linecorp.moments.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.BaseNestedFragment;

public class SettingWebViewFragment extends BaseNestedFragment {
	private View fBack;
	private WebView fWebview;
	private ActionBar fActionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_webview, container, false);
		fWebview = (WebView) view.findViewById(R.id.webview);
		fActionBar = (ActionBar) view.findViewById(R.id.action_bar);
		fBack = fActionBar.getLeftImage();
		fBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		show();
		return view;
	}

	/**
	 * Requires arguments holding webview_url and webview_title. Setting a WebViewClient keeps link
	 * navigation inside this WebView instead of handing it to another app.
	 */
	public void show() {
		String url= getArguments().getString("webview_url");
		String title = getArguments().getString("webview_title");
		fActionBar.getCenterText().setText(title);
        fWebview.setWebViewClient(new WebViewClient());
		fWebview.getSettings().setJavaScriptEnabled(true);
		fWebview.getSettings().setDomStorageEnabled(true);
		fWebview.getSettings().setAllowFileAccess(false);
		fWebview.loadUrl(url);
	}
}
