/*
 * Provides a Fragment for registering with a mobile number in two stages shown by rLayout1 and
 * rLayout2. In the first stage, doGetCode checks the clause checkbox, the number and the network,
 * then runs ProgressSendCode. A successful send switches to the second stage and starts a
 * countdown thread, which posts ticks to mHanlder to rewrite the resend label. The second stage
 * collects the verification code, the password and the nickname, and ProgressRegist submits them
 * through LoginPro.regPhone. isResendCode decides whether a successful send only restarts the
 * countdown or also switches stages.
 */
package com.nd.rj.common.login.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.ProgressTask;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NdRegistMobile extends Fragment implements View.OnClickListener {
	private EditText etAccount;
	private EditText etPassword;
	private EditText etNickname;
	private EditText etMobile;
	private CheckBox cbShowPassword;
	private CheckBox agreeAndRead;
	private Pattern ptnPassword;
	private Bundle mPostedData;
	private Matcher matcher;
	private TextView tv91Clause;
	/**
	 * Holds the trimmed text of etAccount, which this screen uses as the verification code passed
	 * to regPhone.
	 */
	private String mVerifycode;
	private String mPassword;
	private String mNickName;
	private Button registFinish;
	private Button getCode;
	private View mView;
	private TextView resend;
	private static final int MESSAGE_TIMER = 110;
	private RelativeLayout rLayout1;
	private RelativeLayout rLayout2;
	/**
	 * The countdown thread posts 60, 59, … 0, which is 61 ticks about one second apart.
	 */
	private static final int RESEND_TIME = 60;
	/**
	 * Set true by the resend click and false by recoverUI. It is read in iniView and in
	 * ProgressSendCode.doSuccess.
	 */
	public boolean isResendCode = false;

	public void setIsResendCode(boolean b) {
		isResendCode = b;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nd_regist_mobile, null);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mView is kept so findViewById works. Widget setup waits for onActivityCreated, where
		// getActivity is available for toasts and resources.
		mView = getView();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
		rLayout1 = (RelativeLayout) findViewById(R.id.rLayout1);
		// Both layouts start in the first stage, with the number entry visible and the code entry
		// hidden.
		rLayout1.setVisibility(View.VISIBLE);
		rLayout2 = (RelativeLayout) findViewById(R.id.rLayout2);
		rLayout2.setVisibility(View.GONE);
		registFinish = (Button) findViewById(R.id.registFinish);
		registFinish.setOnClickListener(this);
		getCode = (Button) findViewById(R.id.getCode);
		getCode.setOnClickListener(this);
		resend = (TextView) findViewById(R.id.resend);
		resend.setOnClickListener(this);
		// The label starts by showing RESEND_TIME formatted into nd_send_repeat.
		resend.setText(String.format(getString(R.string.nd_send_repeat),
				RESEND_TIME));
		cbShowPassword = (CheckBox) findViewById(R.id.cbShowPassword);
		agreeAndRead = (CheckBox) findViewById(R.id.agree);
		agreeAndRead.setChecked(true);
		cbShowPassword.setOnClickListener(this);
		agreeAndRead.setOnClickListener(this);
		tv91Clause.setOnClickListener(this);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etNickname = (EditText) findViewById(R.id.etNickname);
		etMobile = (EditText) findViewById(R.id.etMobile);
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
				// Removes a trailing space as it is typed and shows a toast. The second pass sees
				// a non-space last character, so it does not loop.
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
		// Whole-string match: 7 to 12 ASCII letters or digits.
		ptnPassword = Pattern.compile("[A-Za-z0-9]{7,12}");
		changeShowPasswordState();
		if (!isResendCode) {
			rLayout1.setVisibility(View.VISIBLE);
			rLayout2.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.cbShowPassword) {
			changeShowPasswordState();
		} else if (id == R.id.tv91Clause) {
			Intent intentToOpenUrl = new Intent(getActivity(), NdOpenUrl.class);
			Bundle extra = new Bundle();
			extra.putString("WEB",
					"https://reg.example/WebStaticPage/xieyi.html");
			intentToOpenUrl.putExtras(extra);
			startActivity(intentToOpenUrl);
		} else if (id == R.id.registFinish) {
			int ireturn = checkInput();
			if (ireturn != 0) {
				NdLoginComFun.ShowToast(getActivity(), ireturn);
			} else {
				new ProgressRegist(getActivity(), R.string.nd_regist_registing)
						.execute();
			}
		} else if (id == R.id.resend) {
			// The flag is set before the task runs, so its doSuccess only restarts the countdown
			// and leaves the layouts as they are.
			setIsResendCode(true);
			new ProgressSendCode(getActivity(), R.string.nd_send_code_registing).execute();
		} else if (id == R.id.getCode) {
			doGetCode();
		}
	}
	private void doGetCode() {
		if (agreeAndRead.isChecked()) {
			String phoneNum = etMobile.getText().toString().trim();
			// An empty number is caught separately from a malformed one, so each gets its own
			// message.
			if ("".equals(phoneNum)) {
				NdLoginComFun.ShowToast(getActivity(),
						R.string.nd_no_phoneNum_error);
			} else if (!NdLoginComFun.isMobileNO(phoneNum)) {
				NdLoginComFun.ShowToast(getActivity(),
						R.string.nd_no_phoneNum_error2);
			} else {
				if (ComfunHelp.isNetworkAvailable(getActivity())) {
					new ProgressSendCode(getActivity(),
							R.string.nd_send_code_registing).execute();
				} else {
					Toast.makeText(getActivity(), "请连接网络后再尝试！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			NdLoginComFun.ShowToast(getActivity(), R.string.nd_91_clause_error);
		}
	}
	/**
	 * Short-circuits in the same way: the first failing check's string resource id is returned, or
	 * 0 when all pass. Later fields are then not read into their members.
	 */
	private int checkInput() {
		int result = checkUserName();
		result = result == 0 ? checkPassword() : result;
		result = result == 0 ? checkNickName() : result;
		result = result == 0 ? 0 : result;
		return result;
	}
	private int checkUserName() {
		int result = R.string.nd_ui_illegal_verifycode;
		mVerifycode = etAccount.getText().toString().trim();
		// Any non-empty trimmed code passes; its format is not checked here.
		result = TextUtils.isEmpty(mVerifycode) ? result : 0;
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
		result = TextUtils.isEmpty(mNickName) ? result : 0;
		return result;
	}
	/**
	 * change password editor's transformation method
	 */
	private void changeShowPasswordState() {
		if (cbShowPassword.isChecked()) {
			etPassword.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		} else {
			etPassword.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
	}
	private void sendHandlerMsg() {
		// Detaching the listener blocks repeated sends during the countdown. The thread reattaches
		// it after the loop ends.
		resend.setOnClickListener(null);
		new Thread() {
			int count = RESEND_TIME;
			@Override
			public void run() {
				// Each pass sleeps one second, then posts the current count. If the sleep is
				// interrupted, the stack trace is printed and the same count is retried, so count
				// only drops after a message has been sent.
				while (count > -1) {
					try {
						sleep(1000);
						Message message = mHanlder.obtainMessage(
								MESSAGE_TIMER, count + "");
						message.sendToTarget();
						count--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				resend.setOnClickListener(NdRegistMobile.this);
			}
		}.start();
	}
	private Handler mHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TIMER:
				// Grey while counting. When "0" arrives, a delayed runnable switches the label to
				// nd_send_repeat2 in white one second later.
				resend.setTextColor(Color.GRAY);
				final String count = (String) msg.obj;
				resend.setText(String.format(
						resend.getContext().getString(R.string.nd_send_repeat), count));
				if (Integer.valueOf(count) == 0) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							resend.setTextColor(Color.WHITE);
							resend.setText(String.format(
									resend.getContext().getString(R.string.nd_send_repeat2), count));
						}
					}, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	public void recoverUI() {
		// Returns to the first stage with cleared number and code fields, so the next successful
		// send switches layouts again.
		setIsResendCode(false);
		etMobile.setText("");
		etAccount.setText("");
		rLayout1.setVisibility(View.VISIBLE);
		rLayout2.setVisibility(View.GONE);
	}
	
	public View findViewById(int id) {
		// Depends on mView from onViewCreated, so it returns nothing useful before that point.
		return mView.findViewById(id);
	}

	private class ProgressSendCode extends ProgressTask {
		/**
		 * The field initializer runs at construction, so the number is captured when the click is
		 * handled. Later edits to etMobile do not change what is sent, and doSuccess writes this
		 * value back.
		 */
		String phoneNum = etMobile.getText().toString().trim();
		public ProgressSendCode(Context context, int resId) {
			super(context, resId);
		}
		@Override
		protected void doSuccess() {
			if (isResendCode) {
				sendHandlerMsg();
			} else {
				etMobile.setText(phoneNum);
				rLayout1.setVisibility(View.GONE);
				rLayout2.setVisibility(View.VISIBLE);
				sendHandlerMsg();
			}
		}
		@Override
		protected Integer doInBackground(Void... params) {
			int ireturn = LoginPro.getInstance(getActivity()).sendCode(
					phoneNum, "4", mErrorMsg);
			return ireturn;
		}
		@Override
		protected void doFail(int result) {
			switch (result) {
			// the number is already registered: go to login with it
			case 206:
				// Adds a flag and a UserInfo holding the number to the shared arguments bundle,
				// then opens NdLogin with it and closes this activity.
				mPostedData.putInt("REGIST_MOBILE", NdLoginConst.REGIST_MOBILE);
				UserInfo user = new UserInfo();
				user.setUserName(phoneNum);
				mPostedData.putSerializable("USER", user);
				Intent intent = new Intent(getActivity(), NdLogin.class);
				intent.putExtras(mPostedData);
				startActivity(intent);
				getActivity().finish();
				break;

			default:
				break;
			}
			// Runs for every result, including after the 206 redirect.
			super.doFail(result);
		}
	}
	private class ProgressRegist extends ProgressTask {
		private UserInfo user;
		public ProgressRegist(Context context, int resId) {
			super(context, resId);
		}
		@Override
		protected void doSuccess() {
			NdLoginComFun.ShowToast(getActivity(), R.string.nd_regist_success);
			NdMiscCallbackListener.onBeforeFinishLoginProcess(user);
			getActivity().finish();
			NdMiscCallbackListener.onFinishLoginProcess(user);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			user = new UserInfo();
			// The user name is read from the mobile field when the task runs, not from the number
			// captured by ProgressSendCode.
			user.setUserName(etMobile.getText().toString().trim());
			// The password is passed as the trimmed entered text; this task applies no encryption
			// or hashing itself.
			user.setUserPass(mPassword);
			user.setUserNickName(mNickName);
			String blowfish = UUID.randomUUID().toString();
			user.setBlowfish(blowfish);
			int type = mPostedData.getInt("LOGIN_TYPE", NdLoginConst.LOGIN_TYPE_UAP);
			int ireturn = LoginPro.getInstance(getActivity()).regPhone(type,
					user, mVerifycode, mErrorMsg);
			// As with registration by e-mail, a false return from onLoginProcess turns success
			// into the nd_login_process_error resource id.
			if (ireturn == 0) {
				boolean b = NdMiscCallbackListener.onLoginProcess(user);
				ireturn = b ? ireturn : R.string.nd_login_process_error;
			}
			return ireturn;
		}
		@Override
		protected void doFail(int result) {
			super.doFail(result);
		}
	}
	
}
