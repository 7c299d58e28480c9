/*
 * Wraps the OAP HTTP client so that any request whose first attempt returns 401 triggers one
 * ticket re-login for the last stored user and, if that succeeds, one retry. Each override calls
 * the parent, then doReLoginOap, which logs in through LoginPro with mType and notifies the
 * optional IOnReLogin callback. The retry goes to chooseNewOrOldUrl, so a URL set through
 * setNewUrl replaces the original. One static instance is shared, built by the first getInstance
 * call.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.communication.OapHttpRequest;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.http.IHttpRequest;

import java.io.File;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class AutoLoginHttpRequest extends OapHttpRequest {

	/**
	 * Login type handed to LoginPro on re-login; the constructor always overwrites this UAP
	 * default.
	 */
	protected int mType = NdLoginConst.LOGIN_TYPE_UAP;	
	protected Context mContext;
	protected IOnReLogin mOnReLogin = null;
	/**
	 * Retry target for every verb; while it is null or empty the original URL is retried, and once
	 * set it stays in force until changed.
	 */
	private String mNewUrl;
	public interface IOnReLogin{
		public void onLogin(UserInfo user);
	}
	
	/**
	 * Shared by both getInstance overloads: only the first call constructs it, so later calls get
	 * the first caller's type and callback whatever they pass.
	 */
	protected static IHttpRequest _instance;
	protected AutoLoginHttpRequest(Context ctx,int type,IOnReLogin onLogin) {
		super(ctx);
		// The application context is kept because the instance lives in a static field beyond any
		// single component.
		mContext = ctx.getApplicationContext();
		mOnReLogin = onLogin;
		mType = type;
	}

	public static IHttpRequest getInstance(Context ctx,int type,IOnReLogin onLogin){
		if(_instance==null)
			_instance = new AutoLoginHttpRequest(ctx,type,onLogin);
		return _instance;
	}
	
	public static IHttpRequest getInstance(Context ctx,int type){
		if(_instance==null)
			_instance = new AutoLoginHttpRequest(ctx,type,null);
		return _instance;
	}
	
	@Override
	public int doDelete(String mStrURL, StringBuilder receive) {
		int ireturn = super.doDelete(mStrURL, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doDelete(chooseNewOrOldUrl(mStrURL), receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doDownFile(String mStrURL, File saveFile) {
		int ireturn = super.doDownFile(mStrURL, saveFile);
		if(ireturn==401){
			// Downloads have no response buffer, so a fresh builder is passed.
			if(doReLoginOap(new StringBuilder())){
				ireturn = super.doDownFile(chooseNewOrOldUrl(mStrURL), saveFile);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doGet(String mStrURL, StringBuilder receive) {
		int ireturn = super.doGet(mStrURL, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doGet(chooseNewOrOldUrl(mStrURL), receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPost(String mStrURL, JSONObject vars, StringBuilder receive) {
		int ireturn = super.doPost(mStrURL, vars, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPost(chooseNewOrOldUrl(mStrURL), vars, receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPost(String mStrURL, String body_str, StringBuilder receive) {
		int ireturn = super.doPost(mStrURL, body_str, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPost(chooseNewOrOldUrl(mStrURL), body_str, receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPost(String mStrURL, byte[] body_byte, StringBuilder receive) {
		int ireturn = super.doPost(mStrURL, body_byte, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPost(chooseNewOrOldUrl(mStrURL), body_byte, receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPost(String url, HttpEntity postBody, StringBuilder receive) {
		int ireturn = super.doPost(url, postBody, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPost(chooseNewOrOldUrl(url), postBody, receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPut(String mStrURL, String body_str, StringBuilder receive) {
		int ireturn = super.doPut(mStrURL, body_str, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPut(chooseNewOrOldUrl(mStrURL), body_str, receive);
			}
		}
		return ireturn;
	}
	
	@Override
	public int doPut(String mStrURL, JSONObject vars, StringBuilder receive) {
		int ireturn = super.doPut(mStrURL, vars, receive);
		if(ireturn==401){
			if(doReLoginOap(receive)){
				ireturn = super.doPut(chooseNewOrOldUrl(mStrURL), vars, receive);
			}
		}
		return ireturn;
	}
	
	
	/**
	 * Returns true only when LoginPro's ticket login returns 0, and an unknown mType gives -1 and
	 * so false; the callback then gets the same UserInfo, which the ticket login has updated with
	 * the new session id and saved.
	 */
	protected boolean doReLoginOap(StringBuilder errmsg){
		UserInfo u = LoginPro.getInstance(mContext).getLastUserInfo();
		int iret = LoginPro.getInstance(mContext).userLoginByTicket(mType, u, new StringBuilder());
		if(iret==0){
			if(mOnReLogin!=null)
				mOnReLogin.onLogin(u);
		}
		return iret==0;
	}
	
	public void setSid(String sid) {
		super.setSessionId(sid);
	}

	public String getNewUrl() {
		return mNewUrl;
	}


	public void setNewUrl(String mNewUrl) {
		this.mNewUrl = mNewUrl;
	}
	
	/**
	 * For example, with mNewUrl empty the call returns oldUrl unchanged; with any non-empty
	 * mNewUrl it returns mNewUrl and ignores oldUrl.
	 */
	public String chooseNewOrOldUrl(String oldUrl) {
		String newUrl = oldUrl;
		if(!TextUtils.isEmpty(getNewUrl())){
			newUrl = getNewUrl();
		}
		return newUrl;
	}
	
}
