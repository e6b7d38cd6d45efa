/*
 * Shows a web page inside the app, loading the URL and title passed as the "webview_url" and
 * "webview_title" intent extras. The action bar's left image acts as the back button.
 */
package com.linecorp.moments.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.ActionBar;

public class WebViewActivity extends BaseActivity {
	private WebView fWebview;
	private ActionBar fActionBar;
	private View fBack;
	private TextView fTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		fActionBar = (ActionBar)findViewById(R.id.action_bar);
		fBack = fActionBar.getLeftImage();
		fTitle = fActionBar.getCenterText();
		fWebview = (WebView)findViewById(R.id.webview);
		setView();
		addEvent();
	}
	
	public void setView() {
		String url = getIntent().getStringExtra("webview_url");
		String title = getIntent().getStringExtra("webview_title");
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser app.
		fWebview.setWebViewClient(new WebViewClient());
		fWebview.getSettings().setJavaScriptEnabled(true);
		fWebview.getSettings().setDomStorageEnabled(true);
		fWebview.getSettings().setAllowFileAccess(false);
		fWebview.loadUrl(url);
		fTitle.setText(title);
	}
	
	public void addEvent() {
		fBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button follows the same path as the system back key.
				onBackPressed();
			}
		});
	}
}
