/*
 * Stand-in for the account platform's login SDK class (the passport client), which can't be
 * had here. It talks to no server: it turns a user name and the password's mixed MD5 into the
 * cookie "<mixed md5>:<user name>", which the local UAP stand-in (com.nd.stubserver.Uap) accepts
 * at login/cookie and checks the password with. No captcha is ever asked for.
 */
package com.nd.rj.common.login;

import android.content.Context;

public class NdLogin91Assistant {
	private volatile boolean mInitSuccessful = false;
	private String mCookie = "";

	public NdLogin91Assistant(Context ctx) {
	}

	public boolean isInitSuccessful() {
		return mInitSuccessful;
	}

	public boolean isInitializing() {
		return false;
	}

	public int doInit() {
		mInitSuccessful = true;
		return 0;
	}

	public int getErrorCode() {
		return 0;
	}

	public int doLogin(String userName, String passMixedMd5, String checkcode) {
		mCookie = passMixedMd5 + ":" + userName;
		return 0;
	}

	public String getCookie() {
		return mCookie;
	}

	public boolean isNeedInit() {
		return false;
	}

	public int doGetCheckcode() {
		return 0;
	}

	public String getErrmsg() {
		return "";
	}
}
