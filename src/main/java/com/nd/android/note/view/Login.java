/*
 * Login screen that fills its fields from the global user record, checks the input and runs the
 * login through a progress wrapper, returning RESULT_OK to the caller and finishing on success.
 * init inflates the layout, wires the listeners, then fills in the saved user and may lock the
 * user name or log in at once, depending on the launch extras. The text watchers share mPassword
 * with doLogin: any edit to either field clears it, and doLogin uses it in place of the password
 * field when it is set. mIsJump and mIsSuccess record how the screen was left, and onStop reads
 * them to decide whether to exit the application.
 */
package com.nd.android.note.view;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.UserInfo;

import java.lang.reflect.Method;

public class Login extends BaseActivity implements TextView.OnEditorActionListener{
	private EditText etUsername;
	private EditText etPassword;
	private ImageButton btnUsername;
	private CheckBox cbSavePassword;
	private TextView btnLogin;
	private Button btnRegist;
	private ImageView mClearUserNameButton;
	private ImageView mClearPsw;
	private String mPassword;
	private boolean mIsJump;
	private boolean mIsSuccess;
	@Override
	protected void init() {
		setContentView(R.layout.login);
		initView();
		setValue();
	}
	
	private void initView(){
		btnRegist=(Button)findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(onRegist);
		etUsername=(EditText)findViewById(R.id.etUsername);
		etUsername.addTextChangedListener(watcherUsernameChange);
		etUsername.setOnFocusChangeListener(onFocuseChange);
		btnUsername=(ImageButton)findViewById(R.id.btnUsername);
		btnUsername.setOnClickListener(onSelectUser);
		mClearUserNameButton = (ImageView) findViewById(R.id.btnClearUserName);
		mClearUserNameButton.setOnClickListener(onClearText);
		mClearPsw = (ImageView) findViewById(R.id.btnClearPsw);
		mClearPsw.setOnClickListener(onClearText);
		etPassword=(EditText)findViewById(R.id.etPassword);
		etPassword.addTextChangedListener(watcherPasswordChange);
		etPassword.setOnEditorActionListener(this);
		etPassword.setOnFocusChangeListener(onFocuseChange);
		cbSavePassword=(CheckBox)findViewById(R.id.cbSavePassword);
		btnLogin=(TextView)findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(onLgoin);
	}
	private void setValue() {
		// The user name is filled in before the lock below removes the user name watcher, so that
		// watcher still fires during this call.
		setLoginInfo(GlobalVar.getUserinfo());
		boolean autologin = getIntent().getBooleanExtra("AUTO_LOGIN", false);
		boolean allowChangeUser = getIntent().getBooleanExtra("ALLOW_CHANGE_USER", false);
		// Locks the user name only when auto-login was asked for, a user id is already known and
		// the caller did not allow changing the user; the selector, register and clear buttons are
		// hidden as well.
		if(autologin && GlobalVar.getUserinfo().user_id > 0 && !allowChangeUser)
		{
			PubFun.SetEditTextEditable(etUsername, false);
			etUsername.setEnabled(false);
			etUsername.removeTextChangedListener(watcherUsernameChange);
			etUsername.setOnFocusChangeListener(null);
			etUsername.setInputType(InputType.TYPE_NULL);
			btnUsername.setVisibility(View.GONE);
			btnRegist.setVisibility(View.GONE);
			mClearUserNameButton.setVisibility(View.GONE);
			mClearPsw.setVisibility(View.GONE);
		}
		// Logs in at once only when auto-login was asked for and an account with a non-empty user
		// name was saved.
		if(autologin && GlobalVar.getUserinfo().is_save_account
				&& !StrFun.StringIsNullOrEmpty(GlobalVar.getUserinfo().user_name))
		{
			LoginProgress loginprogress = new LoginProgress(this,R.string.login_wait_please);
			loginprogress.Execute();
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case RequestCode.SELCET_USER:			//选择用户名
				if(resultCode == RESULT_OK)
				{
					UserInfo userinfo = (UserInfo)data.getSerializableExtra("USERINFO");
					setLoginInfo(userinfo);
				}
				break;
			// A new registration is filled in and logged in at once, without the input check.
			case RequestCode.REGIST:			//注册返回
				if(resultCode == RESULT_OK)
				{
					UserInfo user = (UserInfo)data.getSerializableExtra("USERINFO");
					setLoginInfo(user);
					LoginProgress loginprogress = new LoginProgress(this,R.string.login_wait_please);
					loginprogress.Execute();	//登录
				}
				break;
		}
	}
	/**
	 * @param userinfo
	 * 将用户信息填入登录界面，记住密码时同时填入密码
	 */
	private void setLoginInfo(UserInfo userinfo) {
		// The user name must be set first: its watcher unchecks the save box and clears the
		// password, so the password and checkbox are written after it.
		etUsername.setText(userinfo.user_name);
		// Puts the cursor after the last character of the name.
		etUsername.setSelection(userinfo.user_name.length());
		if (userinfo.is_save_account) {
			etPassword.setText(userinfo.pass_word);
		} else {
			etPassword.setText(null);
		}
		cbSavePassword.setChecked(userinfo.is_save_account);
	}
	
	/**
	 * 用界面上的用户名和密码登录，返回登录结果
	 */
	private int doLogin(StringBuilder errorMsg) {
		// Uses mPassword only while it is non-null; both watchers reset it to null on any edit, so
		// typed text then wins.
		String password = mPassword == null ? etPassword.getText().toString()
				: mPassword;
		// The user name is trimmed but the password is sent as typed, and the checkbox state is
		// passed for both flags.
		int result = MainPro.UserLogin(etUsername.getText().toString().trim(), password,
				cbSavePassword.isChecked(), cbSavePassword.isChecked(),errorMsg);
		return result;
	}

	private class LoginProgress extends doWithProgress {

		public LoginProgress(Context ctx, int info) {
			super(ctx, info);
		}

		@Override
		public int doProcedure() {
			// The inherited error buffer is created on first use and reused on later runs of the
			// same instance.
			if (null == mErrorMsg) {
				mErrorMsg = new StringBuilder();
			}
			return doLogin(mErrorMsg);
		}

		@Override
		public void doSuccess() {
			// Marks success before finishing so that onStop does not exit the application.
			super.doSuccess();
			FlurryHelper.onEvent("\u767b\u5f55\u7528\u6237");
			mIsSuccess = true;
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			Login.this.finish();
		}
	}
	
	private OnClickListener onSelectUser = new OnClickListener(){
		public void onClick(View v) {
			// Sums the left and top offsets of the field, its parent and its grandparent; for
			// example lefts of 10, 20 and 5 give x = 35.
			int x,y;
			x=((ViewGroup)etUsername.getParent().getParent()).getLeft();
			x+=((ViewGroup)etUsername.getParent()).getLeft();
			x+=etUsername.getLeft();
			y=((ViewGroup)etUsername.getParent().getParent()).getTop();
			y+=((ViewGroup)etUsername.getParent()).getTop();
			y+=etUsername.getTop();
			//传入用户名输入框的位置和宽度
			Intent intent=new Intent(ctx,DropdownUser.class);
			intent.putExtra("x", x);
			intent.putExtra("y", y);
			// The dropdown width spans the field, the selector button and the clear button
			// together.
			intent.putExtra("w", 
			        etUsername.getMeasuredWidth()+
			        btnUsername.getMeasuredWidth()+
			        mClearUserNameButton.getMeasuredWidth());
			startActivityForResult(intent, RequestCode.SELCET_USER);
			// Marks the jump so that onStop, which fires while the dropdown is shown, does not
			// exit the application.
			mIsJump = true;
		}
	};
	private OnClickListener onLgoin = new OnClickListener(){
		public void onClick(View v) {
			if(checkInput()){
				LoginProgress loginprogress = new LoginProgress(Login.this,R.string.login_wait_please);
				loginprogress.Execute();
			}
		}
		private boolean checkInput(){
			if(etUsername.getText().length()==0){
				PubFun.ShowToast(Login.this, R.string.please_input_username);
				return false;
			}
			if(etPassword.getText().length()==0){
				PubFun.ShowToast(Login.this, R.string.please_input_password);
				return false;
			}
			return true;
		}
	};
	private OnClickListener onRegist = new OnClickListener() {
		public void onClick(View v) {
			// 跳转到注册界面
			Intent intent = new Intent(Login.this, Regist.class);
			startActivityForResult(intent, RequestCode.REGIST);
			mIsJump = true;
		}
	};
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) ctx
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				try {
					Method method;
					// Calls showSoftInputUnchecked on the input method manager by reflection with
					// flags 0 and no result receiver; any failure, including a missing method,
					// falls back to the public showSoftInput on the user name field.
					method = imm.getClass().getMethod("showSoftInputUnchecked",
							int.class, ResultReceiver.class);
					method.setAccessible(true);
					method.invoke(imm, 0, null);
				} catch (Exception e) {
					//if showSoftInputUnchecked can't be invoked, use showSoftInput instead
					imm.showSoftInput(etUsername, 0);
				}
			}
		}
	};

	private OnClickListener onClearText = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClearUserName: {
                    etUsername.setText("");
                    // Focus is requested before the keyboard is shown so that it opens on the
                    // field that was just cleared.
                    etUsername.requestFocus();
                    SetImeVisibility(true);
                    break;
                }
    
                case R.id.btnClearPsw: {
                    etPassword.setText("");
                    etPassword.requestFocus();
                    SetImeVisibility(true);
                    break;
                }
    
                default:
                    break;
            }
        }
	};

	private OnFocusChangeListener onFocuseChange = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs for both fields, so a clear button hides when its field loses focus.
			updateClearButton();
		}
	};
	
	private TextWatcher watcherPasswordChange = new TextWatcher(){
		public void afterTextChanged(Editable s) {
			// Unlike the user name watcher, this does not refresh the clear buttons, so the
			// password clear button changes only on focus changes.
			mPassword = null;	//editText 文字改变
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	private TextWatcher watcherUsernameChange = new TextWatcher(){
		public void afterTextChanged(Editable s) {
			// Any change to the user name drops the saved-password state and clears the password,
			// so a stored password is never sent for a different name.
			cbSavePassword.setChecked(false);
			mPassword = null;	//editText 文字改变
			etPassword.setText(null);
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateClearButton();
		}
	};
	
	private void updateClearButton() {
		// A clear button shows only while its field is both non-empty and focused.
		boolean clearUserNameVisible = !TextUtils.isEmpty(etUsername.getText()) && etUsername.isFocused();
		mClearUserNameButton.setVisibility(clearUserNameVisible ? View.VISIBLE
				: View.GONE);

		boolean clearPswVisible = !TextUtils.isEmpty(etPassword.getText()) && etPassword.isFocused();
		mClearPsw.setVisibility(clearPswVisible ? View.VISIBLE : View.GONE);

	}
	
	public void SetImeVisibility(boolean visible) {
		if (visible) {
			// Posting defers showing the keyboard until after the current message, once the focus
			// request has taken effect.
			etUsername.post(mShowImeRunnable);
		} else {
			// Drops a show request that is still pending before hiding, so a late runnable cannot
			// reopen the keyboard.
			etUsername.removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) etUsername.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
			}
		}
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_NULL:
            	// Goes through the login button so the same empty-field check runs; only IME_NULL
            	// is reported as handled.
            	btnLogin.performClick();
            	handled = true;
            	break;
            default:
            	break;
        }
		return handled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// A screen opened with FROM_NO_USER exits the application when it stops without a
		// successful login and without opening the dropdown or the register screen.
		if (getIntent().getBooleanExtra("FROM_NO_USER", false))	//从“您需要登录”弹出框跳转而来
		{
			if (!mIsSuccess && !mIsJump)	//没有登陆成功，也不是跳出到其他界面，例如注册。
			{
				PubFunction.ExitApplication(this);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the dropdown or register screen clears the jump flag, so a later plain
		// stop is treated as leaving the screen.
		mIsJump = false;
	}
}
