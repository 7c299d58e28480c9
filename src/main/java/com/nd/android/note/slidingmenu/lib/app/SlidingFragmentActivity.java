package com.nd.android.note.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nd.android.note.slidingmenu.lib.SlidingMenu;
import com.nd.android.note.view.BaseActivity;
import com.nd.android.note.view.NaviMenuFragment;

/**
 * A screen whose content lies above a SlidingMenu; the menu behind it holds the navigation
 * fragment (NaviMenuFragment).
 */
public abstract class SlidingFragmentActivity extends BaseActivity implements
		SlidingActivityBase {

	// id of the container the navigation fragment goes into; no resource names it
	private static final int BEHIND_ID = 0x00010001;

	private SlidingMenu mSlidingMenu;
	// true: the whole window content, action bar included, slides; false: only the content view
	private boolean mSlidingActionBarEnabled = true;

	protected NaviMenuFragment mNaviFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The menu must exist before BaseActivity.onCreate runs init(), which uses it.
		mSlidingMenu = new SlidingMenu(this);
		FrameLayout behind = new FrameLayout(this);
		behind.setId(BEHIND_ID);
		setBehindContentView(behind, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		super.onCreate(savedInstanceState);
		// A restored activity gets its fragment back from the FragmentManager.
		FragmentManager fm = getSupportFragmentManager();
		mNaviFrag = (NaviMenuFragment) fm.findFragmentById(BEHIND_ID);
		if (mNaviFrag == null) {
			mNaviFrag = new NaviMenuFragment();
			fm.beginTransaction().add(BEHIND_ID, mNaviFrag).commit();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		mSherlock.setContentView(layoutResID);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view) {
		mSherlock.setContentView(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mSherlock.setContentView(view, params);
		attachSlidingMenu();
	}

	// Moves what the window shows (its content, or with the action bar all of it) above the menu.
	private void attachSlidingMenu() {
		if (mSlidingMenu.getParent() != null)
			return;
		ViewGroup parent = (ViewGroup) (mSlidingActionBarEnabled ? getWindow()
				.getDecorView() : findViewById(android.R.id.content));
		View above = parent.getChildAt(0);
		parent.removeView(above);
		// the menu must not show through the content
		if (above.getBackground() == null) {
			TypedArray a = getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			above.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		mSlidingMenu.setContent(above);
		parent.addView(mSlidingMenu, 0);
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	/** Decides, before the content is set, whether the action bar slides with the content. */
	public void setSlidingActionBarEnabled(boolean enabled) {
		mSlidingActionBarEnabled = enabled;
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showAbove() {
		mSlidingMenu.showAbove();
	}

	@Override
	public void showBehind() {
		mSlidingMenu.showBehind();
	}
}
