/*
 * Shows the about page by loading a bundled HTML asset into a WebView once the base class calls
 * init.
 */
package com.nd.android.note.view.setting;

import android.webkit.WebView;

import com.nd.android.note.R;
import com.nd.android.note.view.BaseSherlockActivity;

/**
 * 功能：关于我们
 * 
 */
public class About extends BaseSherlockActivity {

	private WebView wvAbout;

	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.about);
		wvAbout = (WebView) findViewById(R.id.wvAbout);
		wvAbout.loadUrl("file:///android_asset/about.htm");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}


}
