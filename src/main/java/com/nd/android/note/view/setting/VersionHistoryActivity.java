/*
 * Shows the version history screen by loading a bundled HTML page from the app's assets into a
 * WebView during init.
 */
package com.nd.android.note.view.setting;

import android.webkit.WebView;

import com.nd.android.note.R;
import com.nd.android.note.view.BaseSherlockActivity;

public class VersionHistoryActivity extends BaseSherlockActivity 
{
	private WebView webView;

	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.activity_version_history);
		webView = (WebView) findViewById(R.id.wvVerHistory);
		
		webView.loadUrl("file:///android_asset/version_history.html");
	}
}
