/*
 * Registration screen that checks the form, runs the registration call through a doWithProgress
 * wrapper, and on success shows a dialog. Closing that dialog in any way returns the new account
 * to the caller as a UserInfo result and finishes the activity.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.UserInfo;

public class Regist extends BaseActivity {
	private EditText etUsername;
	private EditText etNickName;
	private EditText etPassword;
	private EditText etConfirmPassword;
	private Button btnRegist;
	private String mUsername, mPassword;
	/**
	 * doProcedure returns the code of the registration call; doSuccess then shows the success
	 * dialog.
	 */
	private class LoginProgress extends doWithProgress {
		public LoginProgress(Context context, int progressMessageResId) {
			super(context, progressMessageResId);
		}

		@Override
		public int doProcedure() {
			// The error buffer is kept between runs and emptied first, so messages from an earlier
			// attempt do not pile up.
			if (mErrorMsg == null)
				mErrorMsg = new StringBuilder();
			else
				mErrorMsg.delete(0, mErrorMsg.length());
			return doRegist(mErrorMsg);
		}
		@Override
		public void doSuccess() {
			super.doSuccess();
			// The OK button and cancelling the dialog both end in registFinish.
			DialogInterface.OnClickListener onFinish = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					registFinish();
				}
			};
			DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					registFinish();
				}
			};
			AlertDialog.Builder dlg = new AlertDialog.Builder(Regist.this);
			dlg.setTitle(R.string.regist_success);
			dlg.setMessage(String.format(getString(R.string.active_password_protect), mUsername));
			dlg.setPositiveButton(getString(R.string.ok), onFinish);
			// Set before show so onKeyDown can turn a back press into registFinish while the
			// dialog is up.
			isShowingDlg = true;
			dlg.setOnCancelListener(onCancel);
			dlg.show();
		}
		
	}
	
	private boolean isShowingDlg = false;
	
	private View.OnClickListener onRegist = new View.OnClickListener() {
		public void onClick(View v) {
			if (checkInput()) {
				LoginProgress loginprogress = new LoginProgress(Regist.this, R.string.regist_wait_please);
				loginprogress.Execute();				
			}
		}
		// Checks run in order and the first failure shows its toast; the email is trimmed but
		// passwords are not, and a 7-character password passes while a 6-character one fails.
		private boolean checkInput() {
			boolean isOk = false;
			mUsername = etUsername.getText().toString().trim();
			if (mUsername.length() == 0)
				PubFun.ShowToast(Regist.this, R.string.please_input_email);
			else if (!StrFun.checkEmailFormat(mUsername))
				PubFun.ShowToast(Regist.this, R.string.email_format_error);
			else if (etNickName.getText().toString().length() == 0)
				PubFun.ShowToast(Regist.this, R.string.please_input_nick_name);
			else if (etPassword.getText().toString().length() == 0)
				PubFun.ShowToast(Regist.this, R.string.please_input_password);
			else if (etConfirmPassword.getText().toString().length() == 0)
				PubFun.ShowToast(Regist.this, R.string.please_input_confirm_password);
			else if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString()))
				PubFun.ShowToast(Regist.this, R.string.two_password_error);
			else if (etPassword.getText().toString().length() < 7)
				PubFun.ShowToast(Regist.this, R.string.password_length_error);
			else
				isOk = true;
			return isOk;
		}

	};
	@Override
	protected void init() {
		setContentView(R.layout.regist);
		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(onRegist);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etNickName = (EditText) findViewById(R.id.etNickName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		
	}

	private int doRegist(StringBuilder errMsg) {
		int returnCode;
		// Uses mPassword when set, otherwise the password field exactly as typed.
		String password = mPassword == null ? etPassword.getText().toString() : mPassword;
		returnCode = MainPro.UserRegister(
				etUsername.getText().toString().trim(),
				password,
				etNickName.getText().toString().trim(), 
				errMsg);
		
		return returnCode;
	}
	/**
	 * Puts the user name and password into the intent that started this screen under "USERINFO",
	 * with account saving on, and returns it with RESULT_OK.
	 */
	private void registFinish() {
		Intent intent = getIntent();
		UserInfo userinfo = new UserInfo();
		userinfo.user_name = etUsername.getText().toString().trim();
		userinfo.pass_word = etPassword.getText().toString();
		userinfo.is_save_account = true;
		intent.putExtra("USERINFO", userinfo);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// While the success dialog is shown, back finishes with the result and reports the key as
		// not handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isShowingDlg) {
			registFinish();
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
