/*
 * Takes the Sherlock action bar and enables its up arrow before the parent onCreate runs.
 */
package com.nd.android.note.view;

import android.os.Bundle;

public abstract class BaseSherlockActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActionBar = mSherlock.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
	}
}
