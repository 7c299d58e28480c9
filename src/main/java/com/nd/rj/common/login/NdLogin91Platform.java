/*
 * Drives a login against the 91 platform on a background task: doLogin checks the input, hashes or
 * encrypts a freshly typed password into the shared UserInfo, and then starts progressLogin91.
 * That task tries a stored ticket first when allowed, and otherwise runs the assistant's init and
 * login and trades the resulting cookie for a session through LoginPro. The assistant's
 * initialization starts on a plain thread at construction, and the login task polls until it
 * finishes before using the assistant. mUser, mCheckcode, mType and the ticket and account-changed
 * flags are instance state that doLogin writes and the task reads later, so a second doLogin
 * before the task reads them overwrites them. Results reach callers through NdMiscCallbackListener
 * hooks and toast messages.
 */
package com.nd.rj.common.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.ProgressTask;

public class NdLogin91Platform {
	private Context mContext;
	/**
	 * Shared instance; the Context of the first getInstance call decides the assistant and
	 * application context, and later contexts are ignored.
	 */
	private static NdLogin91Platform mInstance;
	private NdLogin91Assistant mLogin91Assistant;
	private LoginPro mLoginPro;
	private UserInfo mUser;
	/**
	 * Code the user typed for the check image; it is passed unchanged to the assistant's login.
	 */
	private String mCheckcode;
	/**
	 * Name from the previous accepted doLogin, used only to detect that a different account is now
	 * logging in.
	 */
	private String mUserName;
	/**
	 * True only when the caller asked for ticket login and no new password was typed; see doLogin.
	 */
	private boolean mbTicketFirst = false;
	/**
	 * Login type passed to LoginPro; every getInstance(ctx, type) call replaces it.
	 */
	private int mType = NdLoginConst.LOGIN_TYPE_UAP;
	/**
	 * When set, the task skips the plain login and re-runs initialization before logging in.
	 */
	private boolean mbIsAccountChanged = false;
	
	public NdLogin91Platform(Context ctx){
		mLogin91Assistant = new NdLogin91Assistant(ctx);
		mLoginPro = LoginPro.getInstance(ctx);
		mContext = ctx.getApplicationContext();
		// Initialization starts only if it has neither succeeded nor is running, so building a
		// second instance does not start a second init.
		if(!mLogin91Assistant.isInitSuccessful()
				&& !mLogin91Assistant.isInitializing()){
			doInit();
		}
	}
	
	public static NdLogin91Platform getInstance(Context ctx){
		if(null == mInstance){
			mInstance = new NdLogin91Platform(ctx);
		}
		return mInstance;
	}
	
	/**
	 * Unlike the one-argument form, this overwrites mType on the existing instance; for example,
	 * calling with type 2 after type 1 makes the next login use 2.
	 */
	public static NdLogin91Platform getInstance(Context ctx, int type){
		if(null == mInstance){
			mInstance = new NdLogin91Platform(ctx);
		}
		mInstance.mType = type;
		return mInstance;
	}
	
	/**
	 * Runs init off the calling thread because the assistant's doInit is also called synchronously
	 * inside the task; its outcome is read later through isInitSuccessful and getErrorCode.
	 */
	private void doInit(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mLogin91Assistant.doInit();
			}
		}).start();
	}
	
	/**
	 * Returns 0 when the login task was started, or a string resource id (no network, empty
	 * account) when it was not; the outcome of a started task arrives later. An empty password
	 * passes the check only if the user already carries a mixed MD5 from an earlier login.
	 */
	public int doLogin(Context ctx, UserInfo user, String passWord, String checkcode, boolean bTicketFirst){
		int iresult = 0;
		if(!ComfunHelp.isNetworkAvailable(mContext)){
			iresult = R.string.nd_network;
		}else{
			this.mUser = user;
			this.mCheckcode = checkcode;
			if(mUser == null || TextUtils.isEmpty(mUser.getUserName())
					|| (TextUtils.isEmpty(passWord)
							&& TextUtils.isEmpty(mUser.getUserPassMixedMd5()))){
				iresult = R.string.nd_empty_account;
			}else{
				mbIsAccountChanged = false;
				// The first doLogin never flags a change, because mUserName is still null.
				if(mUserName != null && !mUserName.equals(user.getUserName())){
					mbIsAccountChanged = true;
				}
				mUserName = user.getUserName();
				boolean bModifiedPass = !TextUtils.isEmpty(passWord);
				// Only a newly typed password rewrites the three stored forms; with an empty one,
				// doFromLogin reuses the saved mixed MD5.
				if(bModifiedPass){
					// RSA public key: modulus and exponent
					mUser.setUserPass(NdLoginComFun.RSAEncrypt(passWord,
							"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
							"10001"));
					mUser.setUserPassMd5(NdLoginComFun.Md5Digest(passWord));
					// This lower-case MD5 of the GB2312 bytes is the form sent to the assistant's
					// login.
					mUser.setUserPassMixedMd5(EncryptTool.getMD5str(passWord, "GB2312").toLowerCase());
				}
				// For example, bTicketFirst true with a typed password gives false here, which
				// forces a full password login.
				mbTicketFirst = bTicketFirst && !bModifiedPass;
				new progressLogin91(ctx, R.string.nd_login_logining).execute();
			}
		}
		return iresult;
	}
	
	/**
	 * Returns 0 if the fetch task started, otherwise the no-network string id.
	 */
	public int doRefreshCheckcode(Context ctx){
		int result = 0;
		if(!ComfunHelp.isNetworkAvailable(mContext)){
			result = R.string.nd_network;
		}else{
			new ProgressGetCheckcode(ctx, R.string.nd_resending).execute();
		}
		return result;
	}
	
	private class progressLogin91 extends ProgressTask{
		long start;
		public progressLogin91(Context context, int id) {
			super(context, id);
		}

		@Override
		protected void doSuccess() {
			if(mContext instanceof NdLogin){
				((NdLogin)mContext).mIsSuccess = true;
			}
			NdMiscCallbackListener.onBeforeFinishLoginProcess(mUser);
			((Activity)mContext).finish();
			NdMiscCallbackListener.onFinishLoginProcess(mUser);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			int code;
			start = System.currentTimeMillis();
			if(mbTicketFirst){
				code = LoginPro.getInstance(mContext).userLoginByTicket(mType, mUser, null, mErrorMsg);
				// If init is still running, a failed ticket code is returned as is rather than
				// waiting for init.
				if(code == 0 || mLogin91Assistant.isInitializing()){
					Log.d("debug", "login by ticket used:" + (System.currentTimeMillis() - start));
					return checkCode(code);
				}
			}
			// wait for a running initialization to finish
			boolean bIsInit = mLogin91Assistant.isInitializing();
			while(mLogin91Assistant.isInitializing()){
				bIsInit = true;
				try {
					Thread.sleep(1000);
					Log.d("debug", "mLogin91Assistant.isInitializing");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// An init that ran and failed ends the task with the assistant's error code, with no
			// retry.
			if(bIsInit && !mLogin91Assistant.isInitSuccessful()){
				return mLogin91Assistant.getErrorCode();
			}
			// Initialization runs again when none has succeeded yet or a different account is
			// logging in.
			if(!mLogin91Assistant.isInitSuccessful() || mbIsAccountChanged){
				code = doFromInit();
				return checkCode(code);
			}
			code = doFromLogin();
			// The login finished but the assistant reports it needs init, so init and the whole
			// login run once more and the second result is the one returned.
			if(mLogin91Assistant.isNeedInit()){
				Log.d("debug", "login code=" + code);
				code = doFromInit();
				return checkCode(code);
			}
			
			return checkCode(code);
		}
		
		/**
		 * A zero code still fails with nd_login_process_error if the registered login-process
		 * listener rejects the user; non-zero codes pass through unchanged.
		 */
		private int checkCode(int code){
			if(code == 0){
				boolean b = NdMiscCallbackListener.onLoginProcess(mUser);
				if(!b){
					Log.d("debug", "login fail,time used:" + (System.currentTimeMillis() - start) + ",code=" + code);
					return R.string.nd_login_process_error;
				}
			}
			Log.d("debug", "login success,time used:" + (System.currentTimeMillis() - start) + ",code=" + code);
			return code;
		}
		
		@Override
		protected void doFail(int result){
			// The assistant's own message is preferred; otherwise result is shown as a string
			// resource id.
			String errmsg = mLogin91Assistant.getErrmsg();
			if(!TextUtils.isEmpty(errmsg)){
				NdLoginComFun.ShowToast(mContext, errmsg);
			}else{
				NdLoginComFun.ShowToast(mContext, result);
			}
		}

		/**
		 * Returns the init error if init fails, otherwise the login result.
		 */
		private int doFromInit(){
			int code = 0;
				code = mLogin91Assistant.doInit();
			if(code == 0){
				code = doFromLogin();
			}
			return code;
		}
		
		/**
		 * Two steps: the assistant logs in with the name, mixed MD5 and checkcode, then LoginPro
		 * exchanges the cookie the assistant holds for the platform session. A missing cookie
		 * becomes nd_login_cookie_400.
		 */
		private int doFromLogin(){
			int code = mLogin91Assistant.doLogin(mUser.getUserName(), mUser.getUserPassMixedMd5(), mCheckcode);
			if(code == 0){
				String cookie = mLogin91Assistant.getCookie();
				if(TextUtils.isEmpty(cookie)){
					code = R.string.nd_login_cookie_400;
				}else{
					StringBuilder receive = new StringBuilder();
					code = mLoginPro.userLoginByCookie(mType, cookie, mUser, null, receive);
				}
			}
			return code;
		}
		
	}
	
	private class ProgressGetCheckcode extends ProgressTask{

		public ProgressGetCheckcode(Context context, int id) {
			super(context, id);
		}

		@Override
		protected void doSuccess() {
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Same single re-init retry as the login path: if fetching reports that init is
			// needed, init runs and the fetch is repeated once, and an init failure is returned
			// directly.
			int code = mLogin91Assistant.doGetCheckcode();
			if(mLogin91Assistant.isNeedInit()){
				Log.d("debug", "login code=" + code);
				code = mLogin91Assistant.doInit();
				if(code != 0){
					return code;
				}
				code = mLogin91Assistant.doGetCheckcode();
			}
			return code;
		}
		
		@Override
		protected void doFail(int result){
			String errmsg = mLogin91Assistant.getErrmsg();
			NdLoginComFun.ShowToast(mContext, errmsg);
		}
		
	}

}
