/*
 * Base for the app's screens: it fixes the order of startup steps and tracks when a screen returns
 * from the background so the security PIN can be asked for again. onCreate restores the saved user
 * and PIN state into globals, runs both init hooks, registers the activity with the screen stack
 * and then hands the bundle to setSavedData. onPause sets the tick flag, onStop decides from
 * tempJumpToBackground and the stored PIN whether pinConfirm stays true, and onRestart calls
 * checkPsw, which opens the PIN screen when confirmation was reset. Launching another activity
 * sets tempJumpToBackground, so in-app navigation does not trigger the check.
 */
package com.nd.android.note.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;
import com.nd.android.note.NoteApp;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.ScreenManager;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.entity.UserInfo;

public abstract class BaseActivity extends FragmentActivity implements
		ActionBarSherlock.OnOptionsItemSelectedListener {

	// 上下文变量
	protected Context ctx;

	// 允许应用程序退出的标志变量
	protected boolean bAllowExitApplication = false;

	// 初始化函数
	protected abstract void init();

	/**
	 * Created at construction, wrapping this activity; subclasses use it to set content and
	 * request window features.
	 */
	protected ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);// 标题栏
	protected ActionBar mActionBar;// 标题栏

	// 是否从保存的状态中恢复
	protected boolean restoreFlag = false;

	/**
	 * True when this screen itself launched another activity; onStop reads it to tell in-app
	 * navigation apart from leaving the app.
	 */
	protected boolean tempJumpToBackground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restored before ctx is set and before init, so subclass init code already sees the
			// user and the open database.
			initSaved(savedInstanceState);
		}
		ctx = this;
		init(savedInstanceState);
		init();
		// Registered in the screen stack here; onDestroy pops it again.
		ScreenManager.getScreenManager().pushActivity(this);
		if (savedInstanceState != null) {
			// Runs after init so subclasses can apply saved values to the views that init has
			// created.
			setSavedData(savedInstanceState);
		}
	}

	protected void init(Bundle savedInstanceState) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start opens an analytics session, and onStop ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void initSaved(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			restoreFlag = true;
			// 首先验证Application上下文
			if (NoteApp.getAppContext() == null) {
				NoteApp.setAppContext(getApplicationContext());
			}

			// 用户信息为空时从保存的数据中取出，并打开数据库
			if (GlobalVar.isUserNull()) {
				// The user is taken from the bundle only when the global is empty, and the
				// database is then opened for that user.
				GlobalVar.setUserinfo((UserInfo) savedInstanceState
						.getSerializable("user"));
				MainPro.OpenDB(this);
			}

			// Both flags read as false when the bundle lacks their keys.
			GlobalVar.pinConfirm = savedInstanceState.getBoolean("pinConfirm");
			tempJumpToBackground = savedInstanceState
					.getBoolean("tempJumpToBackground");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared on restart so the next stop is judged afresh.
		tempJumpToBackground = false;
		checkPsw();
	}

	/**
	 * 再回到应用后检查是否需要输入安全PIN
	 */
	protected void checkPsw() {
		// 判断需不需要跳到检查pin界面
		if (GlobalVar.getUserinfo() != null && !GlobalVar.pinConfirm) {
			// The PIN screen opens only for a logged-in user who is unconfirmed and has a
			// non-empty stored PIN. Because ctx is this activity, launching it goes through the
			// startActivity override and sets tempJumpToBackground.
			String softPin = MainPro.GetSoftPin();
			if (!TextUtils.isEmpty(softPin)) {
				Intent intentLoading = new Intent(ctx, CheckSoftPsw.class);
				ctx.startActivity(intentLoading);
			}
		}
	}

	protected void setSavedData(Bundle savedInstanceState) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 如果keycode=4，也就是BACK键被点中了
		boolean bResult = false;
		// Exit is skipped while a background task runs, and back then behaves
		// normally.
		if (bAllowExitApplication && keyCode == KeyEvent.KEYCODE_BACK) {
			if (!BackTaskCommon.isBackRunning()) {
				// On this exit path the method returns false.
				PubFunction.ExitApplication(this);
			} else {
				bResult = super.onKeyDown(keyCode, event);
			}
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Takes effect only once onPause has set this global flag.
		if (GlobalVar.waitstoptickthread) {
			// 跳转到本应用其他界面或未设置PIN时无需再次验证，否则重置确认标志
			if (tempJumpToBackground
					|| TextUtils.isEmpty(MainPro.GetSoftPin())) {
				GlobalVar.pinConfirm = true;
			} else {
				GlobalVar.pinConfirm = false;
			}
		}
	}

	/**
	 * 设置允许退出应用程序
	 * 
	 * @param bAllow
	 */
	protected void SetAllowExitApplication(boolean bAllow) {
		bAllowExitApplication = bAllow;
	}

	/**
	 * 同步完成后执行的方法
	 */
	public void doAfterSynchrony() {

	}

	@Override
	public void finish() {
		super.finish();
		// 结束时重置PIN确认标志
		GlobalVar.pinConfirm = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalVar.waitstoptickthread = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (GlobalVar.getUserinfo() != null) {
			// The user is saved only when logged in, while pinConfirm and tempJumpToBackground are
			// always written, under the keys initSaved reads.
			outState.putSerializable("user", GlobalVar.getUserinfo());
		}
		outState.putBoolean("pinConfirm", GlobalVar.pinConfirm);
		outState.putBoolean("tempJumpToBackground", tempJumpToBackground);
	}

	@Override
	public void startActivity(Intent intent) {
		// Set before launching, so the onStop that follows treats this as in-app navigation and
		// keeps pinConfirm true.
		tempJumpToBackground = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		tempJumpToBackground = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;
		int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			finish();
			bResult = true;
			break;
		default:
			// Other ids are passed to mSherlock's dispatch, and its result is returned.
			bResult = mSherlock.dispatchOptionsItemSelected(item);
			break;
		}
		return bResult;
	}

	/*
	 * actionbarsherlock菜单的选项处理，home键关闭当前界面
	 */
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean bResult = false;
		int itemId = item.getItemId();

		switch (itemId) {
		case android.R.id.home:
			finish();
			bResult = true;
			break;
		}
		// Ids other than home return false here and stay unhandled.
		return bResult;
	}

}
