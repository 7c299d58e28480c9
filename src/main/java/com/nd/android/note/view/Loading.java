/*
 * Splash screen that opens the database after a short delay and clears auto-login data when the
 * SIM serial differs from the stored one. It then routes the user: a first start goes through the
 * login center, and a known user goes to Main directly or through the software password check. The
 * activity is registered with ScreenManager on create and removed on destroy, and it finishes
 * itself once Main is started.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import com.nd.android.common.PubFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.LoginPro.OnLoginProcessListener;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.ScreenManager;
import com.nd.rj.common.login.entity.UserInfo;

/**
 * 
 * @category 用户启动界面
 * 
 */

public class Loading extends Activity implements OnLoginProcessListener {
	private final int SPLASH_DISPLAY_LENGHT = 200; // 启动时长

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which init calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.init();
		ScreenManager.getScreenManager().pushActivity(this);
	}

	protected void init() {

		setContentView(R.layout.loading);
		// The delayed post lets the splash layout show for SPLASH_DISPLAY_LENGHT milliseconds
		// before the database work runs on the main thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int nReturn = MainPro.OpenDB(getApplicationContext());
				if (nReturn == 0) { // 打开数据库成功
					// when usr re-login sim card,delete all autologin data
					try {
						SharedPreferences settings = Loading.this
								.getSharedPreferences("NotePrefsFile", MODE_PRIVATE);
						String cur_sn = PubFun.getSimSN(Loading.this);
						String sim_sn = settings.getString("sim_sn", "0");
						// When the serial differs from the stored one (default "0" if none),
						// auto-login is cancelled only if a serial was saved earlier, so the first
						// run just records the current serial and sets the flag.
						if (!PubFun.getSimSN(Loading.this).equals(sim_sn)) {
							boolean sim_sn_issaved = settings.getBoolean(
									"sim_sn_issaved", false);
							if (sim_sn_issaved)
								MainPro.CancelAllUserAutoLogin();

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("sim_sn", cur_sn);
							editor.putBoolean("sim_sn_issaved", true);
							editor.commit();
						}

					} catch (Exception e) {

					}

					com.nd.android.note.entity.UserInfo user_info = LoginPro
							.GetLastUser(NoteApp.getAppContext());
					if (user_info.user_id > 0)// 数据库表t_user有数据,则需要检测登录是否需要等操作
					{
						doAfterCheckLogin();
					} else { // 首次启用logincenter验证安装
						// Loading is passed as listener, so the result comes back through
						// onLoginFinished with RequestCode.LOGIN.
						LoginPro.getInstance().loginForFirstStart(
								Loading.this, RequestCode.LOGIN,
								Loading.this);
					}
				} else {
					// A non-zero code from OpenDB is only shown as a toast, so start-up stops on
					// this screen.
					PubFun.ShowToast(Loading.this, nReturn);
				}

			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// RequestCode.CHECK_PSW is the request started for CheckSoftPsw; only RESULT_OK opens Main, so a cancelled
		// check leaves this screen open.
		case RequestCode.CHECK_PSW:
			if (resultCode == RESULT_OK) {
				final Intent intent = new Intent(this, Main.class);

				if (this.getIntent().getExtras() != null) {
					intent.putExtras(this.getIntent().getExtras());
				}

				startActivity(intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed so the splash cannot be left while start-up is pending.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With no software PIN, Main opens with the launching intent's extras and this screen
	 * finishes; with a PIN, CheckSoftPsw runs and onActivityResult continues from its result.
	 */
	private void doAfterCheckLogin() {
		String soft_pin = MainPro.GetSoftPin();
		if (TextUtils.isEmpty(soft_pin)) { // 未设置软件保护直接输入
			final Intent intent = new Intent(this, Main.class);

			if (this.getIntent().getExtras() != null) {
				intent.putExtras(this.getIntent().getExtras());
			}

			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, CheckSoftPsw.class);
			startActivityForResult(intent, RequestCode.CHECK_PSW);
		}
	}

	@Override
	public void onLoginFinished(int nRequest, UserInfo user) {
		switch (nRequest) {
		case RequestCode.LOGIN:
			// A login that yields no user exits the whole application.
			if (user == null) {
				PubFunction.ExitApplication(Loading.this);
			} else {
				doAfterCheckLogin();
			}
			break;
		}
	}

}
