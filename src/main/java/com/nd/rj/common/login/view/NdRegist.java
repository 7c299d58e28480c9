/*
 * Provides a Fragment for registering an account with an e-mail-shaped user name. onViewCreated
 * calls iniView, which finds the widgets, routes their clicks to onClick and compiles the account
 * and password patterns. When the start button is tapped, doRegist checks the clause checkbox,
 * then the input, then the network, and only then runs ProgressRegist. The check methods store the
 * trimmed field values in mUserName, mPassword and mNickName, and the background task reads those
 * fields. The arguments bundle must be supplied through setArguments before registering, because
 * the task reads LOGIN_TYPE from it.
 */
package com.nd.rj.common.login.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.ProgressTask;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdRegist extends Fragment implements View.OnClickListener {
	private EditText etAccount;
	private EditText etPassword;
	private EditText etNickname;
	private CheckBox cbShowPassword;
	private Pattern ptnAccount;
	private Pattern ptnPassword;
	/**
	 * Arguments bundle captured in setArguments; it supplies LOGIN_TYPE to ProgressRegist and is
	 * forwarded as extras, so it stays null if setArguments was never called.
	 */
	private Bundle mPostedData;
	/**
	 * Single matcher reused by both pattern checks; it only holds the result of the most recent
	 * check.
	 */
	private Matcher matcher;
	private TextView tv91Clause;
	/**
	 * Filled as a side effect of the check methods, so checkInput must run before ProgressRegist
	 * reads these values.
	 */
	private String mUserName;
	private String mPassword;
	private String mNickName;
	private CheckBox agreeAndRead;
	private Button registStart;
	private View mView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nd_regist, null);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view returned by onCreateView is now attached, so the findViewById calls in iniView
		// can resolve their ids.
		mView = getView();
		iniView();
	}
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mPostedData = args;
	}
	private void iniView() {
		tv91Clause = (TextView) findViewById(R.id.tv91Clause);
		tv91Clause.setTextColor(getResources().getColor(
				R.color.note_hint_yellow));
		registStart = (Button) findViewById(R.id.registStart);
		cbShowPassword = (CheckBox) findViewById(R.id.cbShowPassword);
		agreeAndRead = (CheckBox) findViewById(R.id.agree);
		// The clause checkbox starts ticked, so doRegist is not blocked by default.
		agreeAndRead.setChecked(true);
		cbShowPassword.setOnClickListener(this);
		agreeAndRead.setOnClickListener(this);
		tv91Clause.setOnClickListener(this);
		registStart.setOnClickListener(this);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the last character is checked, so typing "abc " leaves "abc" and shows a
				// toast. The delete fires this watcher again, but the new last character is not a
				// space, so it does not loop.
				if (s.length() > 0) {
					int pos = s.length() - 1;
					if (s.charAt(pos) == ' ') {
						s.delete(pos, pos + 1);
						NdLoginComFun.ShowToast(getActivity(),
								R.string.nd_no_blank_error);
					}
				}
			}
		});
		etNickname = (EditText) findViewById(R.id.etNickname);
		// matches() must cover the whole string: "abc1234" (7 characters) passes, while "abc123"
		// (6) and any 13-character value fail.
		ptnPassword = Pattern.compile("[A-Za-z0-9]{7,12}");
		ptnAccount = Pattern
				.compile("^[0-9a-zA-Z._-]+@(([0-9a-zA-Z]+)[.])+[0-9a-zA-Z]{2,}$");
		// Applies the mask that fits the checkbox's current state, so the field is consistent
		// before the first click.
		changeShowPasswordState();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tvDo) {
			Intent intentToRegist = new Intent(getActivity(), NdRegistMobile.class);
			intentToRegist.putExtras(mPostedData);
			startActivity(intentToRegist);
			getActivity().finish();
		} else if (id == R.id.cbShowPassword) {
			changeShowPasswordState();
		} else if (id == R.id.tv91Clause) {
			Intent intentToOpenUrl = new Intent(getActivity(), NdOpenUrl.class);
			Bundle extra = new Bundle();
			extra.putString("WEB",
					"https://reg.example/WebStaticPage/xieyi.html");
			intentToOpenUrl.putExtras(extra);
			startActivity(intentToOpenUrl);
		} else if (id == R.id.registStart) {
			doRegist();
		}
	}
	private void doRegist() {
		// Order of gates: clause agreement, then field validation, then network. Each failure
		// shows its own toast and stops.
		if (agreeAndRead.isChecked()) {
			int resId = checkInput();
			if (resId == 0) {
				if (ComfunHelp.isNetworkAvailable(getActivity())) {
					new ProgressRegist(getActivity(),
							R.string.nd_regist_registing).execute();
				} else {
					Toast.makeText(getActivity(), "请连接网络后再尝试！", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				NdLoginComFun.ShowToast(getActivity(), checkInput());
			}
		} else {
			NdLoginComFun.ShowToast(getActivity(), R.string.nd_91_clause_error);
		}
	}
	/**
	 * Each check runs only if the previous one returned 0. The result is the string resource id of
	 * the first failure, or 0 when all pass. Example: a bad account returns nd_ui_illegal_name
	 * without reading the password field.
	 */
	private int checkInput() {
		int result = checkUserName();
		result = result == 0 ? checkPassword() : result;
		result = result == 0 ? checkNickName() : result;
		result = result == 0 ? 0 : result;
		return result;
	}
	private int checkUserName() {
		int result = R.string.nd_ui_illegal_name;
		// The value is trimmed before matching, so leading or trailing spaces do not cause a
		// rejection.
		mUserName = etAccount.getText().toString().trim();
		matcher = ptnAccount.matcher(mUserName);
		result = matcher.matches() ? 0 : result;
		return result;
	}
	private int checkPassword() {
		int result = R.string.nd_ui_illegal_password;
		mPassword = etPassword.getText().toString().trim();
		matcher = ptnPassword.matcher(mPassword);
		result = matcher.matches() ? 0 : result;
		return result;
	}
	private int checkNickName() {
		int result = R.string.nd_ui_illegal_nickname;
		mNickName = etNickname.getText().toString().trim();
		// A nickname made only of spaces trims to empty and fails.
		result = TextUtils.isEmpty(mNickName) ? result : 0;
		return result;
	}
	/**
	 * change password editor's transformation method
	 */
	private void changeShowPasswordState() {
		// HideReturnsTransformationMethod shows the password as plain text; the other branch masks
		// it.
		if (cbShowPassword.isChecked()) {
			etPassword.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			etPassword.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}
	public View findViewById(int id) {
		// Relies on getView, so this works only after onCreateView has returned a view.
		return getView().findViewById(id);
	}

	/**
	 * Background registration task. doInBackground fills user, which doSuccess then passes to the
	 * callbacks. A nonzero return is either a server code or a string resource id.
	 */
	private class ProgressRegist extends ProgressTask {
		private UserInfo user;
		public ProgressRegist(Context context, int resId) {
			super(context, resId);
		}
		@Override
		protected void doSuccess() {
			// Callbacks bracket finish(): the "before" hook sees the activity still alive, and the
			// final hook runs after finish has been requested.
			NdLoginComFun.ShowToast(getActivity(), R.string.nd_regist_success);
			NdMiscCallbackListener.onBeforeFinishLoginProcess(user);
			getActivity().finish();
			NdMiscCallbackListener.onFinishLoginProcess(user);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			user = new UserInfo();
			user.setUserName(mUserName);
			// The password is sent RSA-encrypted with the given modulus and exponent strings, and
			// also as a lowercase MD5 of its GB2312 bytes.
			user.setUserPass(NdLoginComFun.RSAEncrypt(mPassword,
					"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
					"10001"));
			user.setUserPassMixedMd5(EncryptTool.getMD5str(
					mPassword, "GB2312").toLowerCase());
			user.setUserNickName(mNickName);
			// Each attempt gets a fresh random UUID as its blowfish value.
			String blowfish = UUID.randomUUID().toString();
			user.setBlowfish(blowfish);
			// Falls back to LOGIN_TYPE_UAP when the bundle has no LOGIN_TYPE.
			int type = mPostedData.getInt("LOGIN_TYPE", NdLoginConst.LOGIN_TYPE_UAP);
			int ireturn = LoginPro.getInstance(getActivity()).userRegist(type,
					user, mErrorMsg);
			// A server success still becomes a failure if the login-process callback returns
			// false; the result is then the nd_login_process_error resource id.
			if (ireturn == 0) {
				boolean b = NdMiscCallbackListener.onLoginProcess(user);
				ireturn = b ? ireturn : R.string.nd_login_process_error;
			}
			return ireturn;
		}
	}

}
