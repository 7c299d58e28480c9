/*
 * Shows a login screen that takes an account and password, which may be prefilled from a UserInfo
 * passed in the intent extras, and hands the login to the NdLogin91Platform chosen by the
 * LOGIN_TYPE extra. iniView builds the views, reads the extras and registers for checkcode images.
 * mUser, mPassword and mbTicketFirst are shared state: setAccountData fills them from a saved
 * account, the two text watchers reset them when the user types, and doLogin reads them to choose
 * between the typed password and the saved one. Back, up and onStop decide whether the login
 * process ends with a null result or the whole process exits.
 */
package com.nd.rj.common.login.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLogin91Platform;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;

/**
 * 登录入口，主要提供ID输入，“登录”和“注册”按钮，有下拉识别
 */
public class NdLogin extends Activity implements
		ActionBarSherlock.OnOptionsItemSelectedListener {

	private LinearLayout linearLayout1;
	private LinearLayout linearLayout11;
	private Button login;
	private EditText etCheckcode;
	private ImageView imgCheckcode;
	private LinearLayout llCheckcode;
	private Button regist;
	private TextView textView11;
	private TextView tvTitle;
	private TextView tvForgetPassword;
	private CheckBox cbSavePassword;
	/**
	 * Read by onStop: when it is still false and mbCanNotStop is set, leaving the screen without
	 * mIsJump exits the process.
	 */
	public boolean mIsSuccess;
	private ImageButton btnDropDown;
	private LinearLayout rightLayout;
	private EditText etAccount;
	private EditText etPassword;
	private ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);
	private ActionBar mActionBar;
	private UserInfo mUser = null;
	/**
	 * Non-null only while the password box shows the masked placeholder for a saved account, in
	 * which case doLogin passes null instead of the typed text.
	 */
	private String mPassword = null;
	/**
	 * From the LOCAL_SWITCH_USER extra; when true, setAccountData stores each chosen account
	 * through LoginPro.
	 */
	private boolean mLocalSwitchUser = false;
	private NdUserPopup mUserPopup = null;
	private NdLogin91Platform mPlatform;
	/**
	 * From the CAN_NOT_STOP extra; enables the process exit in onStop.
	 */
	private boolean mbCanNotStop;
	private int mType;
	/**
	 * The intent extras as received; doRegist forwards them unchanged to the registration screen.
	 */
	private Bundle mPostedData;
	/**
	 * True only when a saved account with a saved password also has non-empty blowfish and ticket
	 * values; any edit to the account or password clears it.
	 */
	private boolean mbTicketFirst = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mActionBar = mSherlock.getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.nd_user_login);

		super.onCreate(savedInstanceState);
		// The layout goes through the Sherlock wrapper, so the wrapped action bar is laid out
		// around it.
		mSherlock.setContentView(R.layout.nd_login);
		iniView();
	}

	/**
	 * 初始化窗口，成员
	 */
	private void iniView() {
		// 获取控件
		textView11 = (TextView) this.findViewById(R.id.textView11);
		linearLayout1 = (LinearLayout) this.findViewById(R.id.linearLayout1);
		linearLayout11 = (LinearLayout) this
				.findViewById(R.id.linearLayoutMobile);
		cbSavePassword = (CheckBox) this.findViewById(R.id.cbSavePassword);
		login = (Button) this.findViewById(R.id.login);
		regist = (Button) this.findViewById(R.id.regist);
		tvForgetPassword = (TextView) this.findViewById(R.id.tvForgetPassword);
		tvForgetPassword.setTextColor(Color.WHITE);
		etAccount = (EditText) this.findViewById(R.id.etAccount);
		etPassword = (EditText) this.findViewById(R.id.etPassword);
		// Watchers are attached before any prefill, so every later setText on these boxes also
		// runs them.
		etAccount.addTextChangedListener(watcherUsernameChange);
		etPassword.addTextChangedListener(watcherPasswordChange);
		btnDropDown = (ImageButton) this.findViewById(R.id.btn_drop_down);

		// ID点击处理
		login.setOnClickListener(onLoginClick);
		regist.setOnClickListener(onRegistClick);
		tvForgetPassword.setOnClickListener(onForgetPwdClick);
		btnDropDown.setOnClickListener(onDropDown);
		this.findViewById(R.id.llChange).setOnClickListener(onChangeClick);
		etCheckcode = (EditText) this.findViewById(R.id.etCheckcode);
		imgCheckcode = (ImageView) this.findViewById(R.id.imgCheckcode);
		llCheckcode = (LinearLayout) this.findViewById(R.id.llCheckcode);
		// The checkcode row stays hidden until onGetCheckcodeFinish delivers an image.
		llCheckcode.setVisibility(View.GONE);

		// 初始化用户账号信息
		mPostedData = this.getIntent().getExtras();
		NdMiscCallbackListener.setOnGetCheckcodeListener(onGetCheckcodeFinish);
		// Without extras the screen starts empty, with every flag at its default value.
		if (mPostedData != null) {
			mbCanNotStop = this.getIntent().getBooleanExtra("CAN_NOT_STOP",
					false);
			// 获取登录类型
			mType = mPostedData.getInt("LOGIN_TYPE");
			// May be null; the prefill below runs only when a user is passed.
			mUser = (UserInfo) mPostedData.getSerializable("USER");
			// 根据登录类型加载对应平台
			mPlatform = NdLogin91Platform.getInstance(this, mType);
			// The value NdLoginConst.REGIST_MOBILE in REGIST_MOBILE switches to the mobile-registration layout. This
			// branch reads mUser without a null check, so callers passing it must also pass USER.
			if (this.getIntent().getIntExtra("REGIST_MOBILE", 0) == NdLoginConst.REGIST_MOBILE) {
				etAccount.setText(mUser.getUserName());
				linearLayout11.setVisibility(View.VISIBLE);
				linearLayout1.setVisibility(View.GONE);
				cbSavePassword.setVisibility(View.GONE);
				etPassword.setText(null);
				regist.setVisibility(View.GONE);
				textView11
						.setText(String.format(getString(R.string.nd_account2),
								mUser.getUserName()));
			}
			if (mUser != null) { // 传递默认值
				this.setAccountData(mUser);

				// 登录帐号是否可以切换
				boolean bCanSwitchUser = mPostedData
						.getBoolean("CAN_SWITCH_USER");
				// Locks the account: the box becomes read-only, the dropdown is hidden, and the
				// compound drawables are removed, including the right-hand image whose width
				// onWindowFocusChanged would copy to the button.
				if (!bCanSwitchUser) {
					NdLoginComFun.SetEditTextEditable(etAccount, false);
					btnDropDown.setVisibility(View.GONE);
					etAccount.setCompoundDrawables(null, null, null, null);
				} else
					mLocalSwitchUser = mPostedData
							.getBoolean("LOCAL_SWITCH_USER");
			}
		}
	}

	// 监听是否获得验证码改变
	private NdMiscCallbackListener.IGetCheckcodeListener onGetCheckcodeFinish = new NdMiscCallbackListener.IGetCheckcodeListener() {

		@Override
		public void onGetCheckcodeFinish(Drawable checkcode) {
			// A new image makes any code typed earlier stale, so the input is cleared.
			llCheckcode.setVisibility(View.VISIBLE);
			imgCheckcode.setBackgroundDrawable(checkcode);
			etCheckcode.setText("");
		}
	};

	// 登录按钮处理
	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		public void onClick(View v) {

			// Hides the keyboard before the platform call, which may open other UI.
			hindSoftInput();
			NdLogin.this.doLogin();
		}
	};

	/**
	 * 根据输入信息，进行登录操作
	 */
	private void doLogin() {
		// Both values are trimmed, so input made only of spaces counts as empty.
		String account = etAccount.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		if ((TextUtils.isEmpty(account)) || (TextUtils.isEmpty(password))) {
			NdLoginComFun.ShowToast(this, R.string.nd_empty_account);
			return;
		}
		// Three cases: with no user a fresh one is built with ids 0. With a different name, the
		// saved user for that name is used, or else the current object is renamed with its ids
		// reset to 0. With the same name, mUser is kept with its saved data.
		if (mUser == null) {
			mUser = new UserInfo();
			mUser.setUserName(account);
			mUser.setOapUid(0);
			mUser.setOapUnitId(0);
		} else if (!account.equals(mUser.getUserName())) {
			UserInfo u = LoginPro.getInstance(this)
					.getUserByUserName(account);
			if (u != null) {
				mUser = u;
			} else {
				mUser.setUserName(account);
				mUser.setOapUid(0);
				mUser.setOapUnitId(0);
			}
		}
		if (TextUtils.isEmpty(mUser.getUserName())) {
			NdLoginComFun.ShowToast(this, R.string.nd_empty_account);
			return;
		}
		// The checkbox state is stored on the user before the platform call, so the platform sees
		// it.
		mUser.setIsSaveAccount(cbSavePassword.isChecked());
		int result;
		String checkCode = etCheckcode.getText().toString();
		// A non-null mPassword means the box holds only the asterisk placeholder, so null is
		// passed instead of that text.
		if (mPassword == null)
			result = mPlatform.doLogin(this, mUser, password, checkCode, mbTicketFirst);
		else
			result = mPlatform.doLogin(this, mUser, null, checkCode, mbTicketFirst);

		// A non-zero result is used as a string resource id for the toast; 0 shows nothing.
		if (result != 0)
			NdLoginComFun.ShowToast(this, result);
	}

	// 忘记密码处理操作
	private View.OnClickListener onForgetPwdClick = new View.OnClickListener() {
		public void onClick(View v) {
			doForgetPassword();
		}
	};

	// 忘记密码点击处理
	private void doForgetPassword() {
		// Opens the recovery page in NdOpenUrl and picks the phone or email page with the same
		// REGIST_MOBILE test used in iniView.
		Intent intentToOpenUrl = new Intent(NdLogin.this, NdOpenUrl.class);
		Bundle extra = new Bundle();
		if (this.getIntent().getIntExtra("REGIST_MOBILE", 0) == NdLoginConst.REGIST_MOBILE) // 手机注册
			extra.putString("WEB",
					"https://login.example/uaplogin/forget/phone?appid=YOUR_APP_ID&returnurl=http://notes.example/");
		else
			// email注册
			extra.putString("WEB",
					"https://login.example/uaplogin/forget/email?appid=YOUR_APP_ID&returnurl=http://notes.example/");
		intentToOpenUrl.putExtras(extra);
		startActivity(intentToOpenUrl);
		// Keeps onStop from exiting while the web page covers this screen; onResume clears the
		// flag when the user returns.
		mIsJump = true;
	}

	// 刷新验证码
	private View.OnClickListener onChangeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The new image arrives later through onGetCheckcodeFinish.
			mPlatform.doRefreshCheckcode(NdLogin.this);
		}
	};

	// 注册按钮点击
	private View.OnClickListener onRegistClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			doRegist();
		}
	};
	private boolean mIsJump;

	/**
	 * 注册按钮点击操作
	 */
	private void doRegist() {
		Intent intentToRegist = new Intent(NdLogin.this, NdCommonRegist.class);
		intentToRegist.putExtras(mPostedData);
		NdLogin.this.startActivity(intentToRegist);
		// mIsJump is set right after finish(); onStop runs later in the lifecycle, so it already
		// sees the flag and does not exit.
		finish();
		mIsJump = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the platform MenuItem type and passes other items to the Sherlock wrapper; the
		// overload below handles Sherlock's own type.
		switch (item.getItemId()) {
		case android.R.id.home: {
			doBack();
			return true;
		}
		default:
			return mSherlock.dispatchOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			doBack();
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * 密码信息发生变更时监听，重置密码显示，并清空密码保存信息
	 */
	private TextWatcher watcherPasswordChange = new TextWatcher() {
		// 输入密码后，更新标志，避免继续使用 保存的密码
		public void afterTextChanged(Editable s) {
			// Typing a password drops both saved-password mode and ticket mode, so doLogin sends
			// the typed text.
			mbTicketFirst = false;
			mPassword = null;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * 账号发生变化时监听，清空密码显示，并清空密码保存信息
	 */
	private TextWatcher watcherUsernameChange = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// setText(null) also fires watcherPasswordChange, which clears the same flags again.
			mPassword = null;
			etPassword.setText(null);
			mbTicketFirst = false;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	// 选择账号下拉框点击响应，弹出对应下拉框
	private View.OnClickListener onDropDown = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup is built once, anchored to linearLayout1, and reused on each later tap.
			if (mUserPopup == null) {
				mUserPopup = new NdUserPopup(linearLayout1,
						new NdUserPopup.IUserOper() {

							@Override
							public void onSelectUser(UserInfo user) {
								// 如果不是新增，更新账号相关配置信息
								if (user != null) {
									mUser = user;
									NdLogin.this.setAccountData(mUser);
								} else {
									mUser = null;
									etAccount.setText(null);
									etPassword.setText(null);
								}
							}
						});
			}
			mUserPopup.show(0);
		}
	};

	/**
	 * 设置账号信息，并根据保存账号信息的操作，如果保存账号，则在输入框中显示密码
	 */
	private void setAccountData(UserInfo nowAccount) {
		String userName = nowAccount.getUserName();
		int ireturn=this.getIntent().getIntExtra("REGIST_MOBILE", 0);
		// Setting the account first fires watcherUsernameChange, which clears the password box and
		// mPassword; the password fields below must therefore be set after this line.
		this.etAccount.setText(userName);
		this.mPassword = null;
		// A saved password is offered only when the account is marked as saved and has a name; on
		// the mobile-registration screen the password box is always left empty.
		if ((nowAccount.getIsSaveAccount()) && (!TextUtils.isEmpty(userName))) {
			if (ireturn == NdLoginConst.REGIST_MOBILE) {
				this.etPassword.setText(null);
			} else {
				String password = nowAccount.getUserPassMixedMd5();
				if (!TextUtils.isEmpty(password)) {
					// This setText fires watcherPasswordChange, which nulls mPassword and
					// mbTicketFirst, so both are assigned after it.
					etPassword.setText("*******");
					mPassword = nowAccount.getUserPassMixedMd5();
					
					// Reads mUser rather than nowAccount; both callers here pass mUser itself.
					// Ticket mode is set only when both the blowfish and ticket values are
					// present.
					if(!TextUtils.isEmpty(mUser.getBlowfish())&&!TextUtils.isEmpty(mUser.getTicket())){
						mbTicketFirst=true;
					}else{
						mbTicketFirst=false;
					}
					Log.d("debug", "setAccountData:"+mbTicketFirst);
				}
			}
			
		}

		// The checkbox mirrors the saved flag even when no password is prefilled.
		this.cbSavePassword.setChecked(nowAccount.getIsSaveAccount());
		if (mLocalSwitchUser)
			LoginPro.getInstance(NdLogin.this).setUserInfo(nowAccount); // 保存当前选择的帐号
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; missing data, missing extras and an empty username each show
		// the same toast.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				Bundle extra = data.getExtras();
				if (extra != null) {
					String username = extra.getString("USERNAME");
					String password = extra.getString("PASSWORD");
					if (TextUtils.isEmpty(username)) {
						NdLoginComFun.ShowToast(NdLogin.this,
								R.string.nd_empty_username_password);
					} else {
						// Setting the account first clears the password through the watcher, so
						// the returned password is written after it and mPassword stays null,
						// which makes doLogin send it.
						this.etAccount.setText(username);
						this.etPassword.setText(password);
						this.cbSavePassword.setChecked(true);
					}
				} else {
					NdLoginComFun.ShowToast(NdLogin.this,
							R.string.nd_empty_username_password);
				}
			} else {
				NdLoginComFun.ShowToast(NdLogin.this,
						R.string.nd_empty_username_password);
			}
		}
	}

	// 回退按钮操作，关闭窗口，不执行下一步操作
	private void doBack() {
		this.finish();
		// Reports a null result, so the login process ends without a user.
		NdMiscCallbackListener.onFinishLoginProcess(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always ends the login process this way and never falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Sizes the dropdown button to the account box's height and to the width of its right-hand
		// compound drawable; this runs on focus changes because measured sizes exist only after
		// layout.
		if (btnDropDown.getVisibility() == View.VISIBLE) {
			int iheight = etAccount.getMeasuredHeight();
			ViewGroup.LayoutParams lp = btnDropDown.getLayoutParams();
			Drawable[] ds = etAccount.getCompoundDrawables();
			lp.height = iheight;
			if (ds[2] != null) {
				lp.width = ds[2].getIntrinsicWidth();
			}
			btnDropDown.setLayoutParams(lp);
		}
	}

	@Override
	public void finish() {
		// Every path that closes the screen hides the keyboard first.
		hindSoftInput();
		super.finish();
	}

	protected void hindSoftInput() {
		// Any exception is ignored, including the case where no view has focus and getCurrentFocus
		// returns null.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 未登录成功且未跳转到其他界面时退出程序
		if (mbCanNotStop && !mIsSuccess && !mIsJump)
			System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen resets the jump flag, so a later stop can exit again.
		mIsJump = false;
	}
}
