/*
 * Registration screen that shows two action-bar tabs, mobile first and mail second, each swapping
 * its own fragment into R.id.fragment_container. The extras of the launching intent are kept in
 * mPostedData and handed as arguments to both fragments. The same extras go back to NdLogin
 * whenever the user leaves by the back key, the home button or the tvBack view. Every exit starts
 * NdLogin and then finishes this activity, which hides the soft keyboard first.
 */
package com.nd.rj.common.login.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.nd.rj.common.R;

public class NdCommonRegist extends FragmentActivity implements
		View.OnClickListener, ActionBarSherlock.OnOptionsItemSelectedListener {
	private ActionBar mActionBar;
	private Bundle mPostedData;
	private ActionBarSherlock mSherlock = ActionBarSherlock
			.wrap(NdCommonRegist.this);

	/**
	 * Each listener keeps one fragment instance for the activity's lifetime. Selecting its tab
	 * replaces the container's content in a new transaction, and unselecting removes the fragment.
	 * The transaction passed in by the action bar is not used, and reselecting does nothing.
	 */
	class RegTypeTabListner implements ActionBar.TabListener {
		public Fragment fragment;

		public RegTypeTabListner(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, this.fragment).commit();
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			getSupportFragmentManager().beginTransaction().remove(this.fragment)
					.commit();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// actionbar
		mActionBar = mSherlock.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.nd_regist);
		super.onCreate(savedInstanceState);

		mSherlock.setContentView(R.layout.nd_regist_commonlayout);

		// initView must run before initTabs, because initTabs hands mPostedData to the fragments.
		initView();
		initTabs();
	}

	/**
	 * 初始化界面控件
	 * */
	private void initView() {

		// May be null if the launching intent carried no extras. The same Bundle object is given
		// to both fragments and to every return to NdLogin.
		mPostedData = getIntent().getExtras();
	}

	private void initTabs() {
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab mobileTab = mActionBar.newTab().setText(R.string.nd_regist_mobile);
		ActionBar.Tab emailTab = mActionBar.newTab().setText(R.string.nd_regist_mail);

		NdRegist regMail = new NdRegist();
		regMail.setArguments(mPostedData);

		NdRegistMobile regMobile = new NdRegistMobile();
		regMobile.setArguments(mPostedData);
		mobileTab.setTabListener(new RegTypeTabListner(regMobile));
		emailTab.setTabListener(new RegTypeTabListner(regMail));

		// The mobile tab is added first, so it is the one selected by default and its fragment
		// fills the container when the screen opens.
		mActionBar.addTab(mobileTab);
		mActionBar.addTab(emailTab);
	}

	/**
	 * Does the same as doBack, but is public so it can be called from outside; onClick uses it for
	 * tvBack.
	 */
	public void jumpToLogin() {
		Intent intent = new Intent(this, NdLogin.class);
		intent.putExtras(mPostedData);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvBack) {
			jumpToLogin();
		}

	}

	@Override
	public void finish() {
		// Hides the keyboard before the window closes; every exit path in this class goes through
		// here.
		hindSoftInput();
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The platform MenuItem version handles home itself and passes every other item to the
		// Sherlock wrapper, returning the wrapper's answer.
		boolean reval = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			doBack();
			break;
		default:
			reval = mSherlock.dispatchOptionsItemSelected(item);
		}
		return reval;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		// The Sherlock MenuItem version handles only home and returns false for other items,
		// leaving them unconsumed.
		boolean reval = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			doBack();
			reval = true;
			break;
		}
		return reval;
	}

	/**
	 * 隐藏软键盘
	 */
	protected void hindSoftInput() {
		// Any failure, for example getCurrentFocus returning null when no view has focus, is
		// swallowed so finishing is never stopped by this step.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean reval = false;

		// The back key is always consumed and leads to NdLogin instead of simply closing the
		// screen; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack();
			reval = true;
		} else {
			reval = super.onKeyDown(keyCode, event);
		}

		return reval;
	}

	private void doBack() {
		// Starts NdLogin with the original extras and then finishes this activity, so the
		// registration screen is not left on the back stack.
		Intent intent = new Intent(this, NdLogin.class);
		intent.putExtras(mPostedData);
		startActivity(intent);
		finish();
	}
}
