/*
 * Static entry point for account features: listing, deleting and clearing stored users, automatic
 * ticket login, opening the NdLogin screen for manual login or switching, session id checks and
 * synchronous logins. Most calls delegate to the LoginPro instance for the given context and
 * record that context in mContext. Asynchronous flows first register listeners in
 * NdMiscCallbackListener. They then either run ProgressLogin for a saved account or go straight to
 * the login screen, and a failed ProgressLogin also falls back to that screen. The type chosen on
 * the first getInstance is sent with every ticket login and passed to the screen.
 */
package com.nd.rj.common.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.NdMiscCallbackListener.ILoginProcessListener;
import com.nd.rj.common.login.NdMiscCallbackListener.IProcessListener;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.login.view.NdLogin;
import com.nd.rj.common.util.ProgressTask;

import java.util.ArrayList;

/**
 * 用户相关入口
 * 1.用户添加与删除
 * 2.自动登录与手动登录
 * 3.获取登录结果及移动安全通用sessionid
 */
public class NdLoginplatform {
	/**
	 * Single shared instance, created lazily without locking.
	 */
	private static NdLoginplatform mLogin = null;
	public Context mContext;
	public int mType = NdLoginConst.LOGIN_TYPE_UAP;
	
	private NdLoginplatform(int type)
	{
		mType = type;
	}
	
	/**
	 * The type takes effect only on the first call; later calls return the existing instance with
	 * its original type.
	 */
	public static NdLoginplatform getInstance(int type)
	{
		if(mLogin == null)
			mLogin = new NdLoginplatform(type);
		return mLogin;
	}

	/**
	 *获取用户列表
	 */
	public ArrayList<UserInfo> getUserList(Context context){
	
		return LoginPro.getInstance(context).getUserList();
	
	}
	
	/**
	 * 获取当前用户信息(此方法将检验Ticket，如为空返回null。如仅取用户信息而不检验Ticket，请使用getLastUserInfoIngoreTicket())
	 */
	public UserInfo getLastUserInfo(Context context){
		mContext = context;
		UserInfo userinfo =  LoginPro.getInstance(context).getLastUserInfo();
		// A stored user with an empty ticket is treated as not logged in, and null is returned.
		if(TextUtils.isEmpty(userinfo.getTicket()))
			userinfo = null;
		return userinfo;
	}
	
	/**
	 * 获取当前用户信息(此方法将不检验Ticket的有效性，仅取用户信息)
	 */
	public UserInfo getLastUserInfoIngoreTicket(Context context){
		mContext = context;
		UserInfo userinfo =  LoginPro.getInstance(context).getLastUserInfo();
		// This method tests the UAP uid instead: a uid of 0 or less means there is no real user,
		// so null is returned whatever the ticket holds.
		if(userinfo.getUapUid()<= 0)
			userinfo = null;
		return userinfo;
	}
	
	/**
	 * 用户注销
	 *
	 */
	public void logOut(Context context,long uid, String sessionId){
		mContext = context;
		LoginPro.getInstance(context).logOut(uid,sessionId);
		
	}
	
	/**
	 * 最后成功登录的用户自动登录
	 */
	public void loginForLastUser(final Context context, IProcessListener callBack)
	{
		loginForLastUser(context,callBack,null);
	}
	
	/**
	 * 最后成功登录的用户自动登录
	 */
	public void loginForLastUser(final Context context, IProcessListener callBack, ILoginProcessListener loginListener)
	{
		mContext = context;
		NdMiscCallbackListener.setProcessListener(callBack);
		NdMiscCallbackListener.setLoginProcessListener(loginListener);
		
		UserInfo mLastUser = LoginPro.getInstance(context).getLastUserInfo();
		// true lets the login screen offer switching if the screen has to be shown.
		userLogin(context,mLastUser,true);
	}
	
	/**
	 * Users with a saved account get a background ticket login; all others go straight to the
	 * login screen with switching as given and with local-switch and cannot-stop both off.
	 */
	private void userLogin(Context context, UserInfo user, boolean bcanSwitchUser){
		mContext = context;
		if(user.getIsSaveAccount()){
			new ProgressLogin(context, user, R.string.nd_login_logining,bcanSwitchUser).execute();
		}else{
			startLoginAcitvity(context, user,bcanSwitchUser,false,false);
		}
	}
	
	/**
	 * 指定用户自动登录
	 */
	public void loginForUser(final Context context, UserInfo user, IProcessListener callBack)
	{
		loginForUser(context,user,callBack,null);
	}
	
	/**
	 * 指定用户自动登录
	 */
	public void loginForUser(final Context context, UserInfo user, IProcessListener callBack, ILoginProcessListener loginListener)
	{
		mContext = context;
		// The listeners are static, so replacing them here also changes them for every later flow.
		NdMiscCallbackListener.setProcessListener(callBack);
		NdMiscCallbackListener.setLoginProcessListener(loginListener);
		// Unlike the last-user path, switching is turned off on any login screen shown for this
		// user.
		userLogin(context, user,false);
	}
	
	/**
	 * 最后成功登录的用户手动登录
	 */
	public void loginForSwitchUser(final Context context, IProcessListener callBack)
	{
		loginForSwitchUser(context,callBack,null);
	}
	
	/**
	 * 最后成功登录的用户手动登录
	 */
	public void loginForSwitchUser(final Context context, IProcessListener callBack, ILoginProcessListener loginListener)
	{
		mContext = context;
		NdMiscCallbackListener.setProcessListener(callBack);
		NdMiscCallbackListener.setLoginProcessListener(loginListener);
		UserInfo mLastUser = LoginPro.getInstance(context).getLastUserInfo();
		// Always opens the screen for the last user with switching on, without any ticket attempt.
		startLoginAcitvity(context,mLastUser,true,false,false);
	}
	
	/**
	 * 登录第一个界面，点击切换用户（当前用户不变）
	 */
	public void loginForFirstStart(Context context, IProcessListener callBack, ILoginProcessListener loginProcessListener){
		mContext = context;
		NdMiscCallbackListener.setProcessListener(callBack);
		NdMiscCallbackListener.setLoginProcessListener(loginProcessListener);
		UserInfo mLastUser = LoginPro.getInstance(context).getLastUserInfo();
		// Same as loginForSwitchUser, except that CAN_NOT_STOP is set to true.
		startLoginAcitvity(context,mLastUser,true,false,true);
	}
	
	/**
	 * 本地切换用户（此方法不进行自动登录，仅切换帐号）
	 */
	public void localSwitchUser(final Context context, IProcessListener callBack)
	{
		mContext = context;		
		// Only the process listener is replaced; the login-process listener from an earlier call
		// stays registered.
		NdMiscCallbackListener.setProcessListener(callBack);
		UserInfo mLastUser = LoginPro.getInstance(context).getLastUserInfo();
		startLoginAcitvity(context,mLastUser,true,true,false);
	}
	
	
	
	/**
	 * 同步执行自动登录
	 */
	public int loginSync(final Context context, UserInfo user, StringBuilder errmsg){
		// Runs on the caller's thread and returns LoginPro's code; unlike ProgressLogin, it does
		// not consult the login-process listener.
		mContext = context;
		return LoginPro.getInstance(context).userLoginByTicket(mType, user, errmsg);
	}
	
	/**
	 * 同步执行最后成功登录用户的自动登录
	 */
	public int loginSyncForLastUser(final Context context, StringBuilder errmsg){
		// Unlike the other entry points, this one does not record the context in mContext.
		UserInfo mLastUser = LoginPro.getInstance(context).getLastUserInfo();
		return LoginPro.getInstance(context).userLoginByTicket(mType, mLastUser, errmsg);
	}
	
	/**
	 * 删除指定用户信息
	 */
	public void deleteUser(Context context, long uap_uid){
		mContext = context;
		LoginPro.getInstance(context).deleteUser(uap_uid);
	}
	
	/**
	 * 删除所有的用户信息
	 */
	public void deleteAllUsers(final Context context)
	{
		mContext = context;
		LoginPro.getInstance(context).deleteAllUsers();
	}
	
	/**
	 * 清除指定用户密码
	 */
	public void clearPassWord(final Context context, long uap_uid){
		mContext = context;
		LoginPro.getInstance(context).clearPassWord(uap_uid);
	}
	
	/**
	 * 获取移动安全通用sessionid
	 */
	public int getWlSid(final Context context, long uid, int siteId, String strPwd, StringBuilder sessionId, StringBuilder errmsg){
		mContext = context;
		return LoginPro.getInstance(context).getWlSid(uid, siteId, strPwd, sessionId, errmsg);
	}
	
	/**
	 * 设置OAP地址
	 *
	 */
	public void setOapUrl(Context context,String url){
		
		LoginPro.getInstance(context).setOapUrl(context,url);
		
	}
	
	/**
	 * 通过外部sessionId获取用户信息，检验sessionId是否有效。
	 * 如没有与该用户相关的用户信息，则将用户做为新用户并进行保存
	 */
	public UserInfo loginBySessionId(Context context, String strUserName, String sessionId){
		UserInfo user = null;
		try {
			LoginPro lp = LoginPro.getInstance(context);
			user = lp.getUserByUserName(strUserName);
			// A uid above 0 means the session id was accepted. The session id is then stored on
			// the known user, or on a new user built from that uid and name, and the user is
			// saved.
			long uid = lp.checkSessionId(context,sessionId);
			if(uid > 0) {
				if(user == null) {
					user = new UserInfo();
					user.setUapUid(uid);
					user.setUserName(strUserName);
				}
				user.setSessionId(sessionId);
				lp.setUserInfo(user);
			}
		} catch(Exception e) {
			// Any exception from the lookup, the check or the save yields null.
			user = null;
		}
		// With a rejected session id, the user found by name is returned without changes, or null
		// if there is none.
		return user;
	}
	
	/**
	 * 设置用户的扩展存放字段
	 */
	public int SetExtInfo(Context context,long uap_uid,String var_ext){
		
		return LoginPro.getInstance(context).setExtInfo(uap_uid, var_ext);
		
	}
	
	private void startLoginAcitvity(Context context,
						UserInfo user,boolean bcanSwitchUser,boolean bLocalSwitchUser,boolean bCannotStop){
		Bundle bundle = new Bundle();
		mContext = context;
		// NdLogin reads these extras; LOGIN_TYPE always carries this singleton's type, not a
		// per-call value.
		bundle.putSerializable("USER", user);
		bundle.putBoolean("CAN_SWITCH_USER", bcanSwitchUser);
		bundle.putBoolean("LOCAL_SWITCH_USER", bLocalSwitchUser);
		bundle.putBoolean("CAN_NOT_STOP", bCannotStop);
		bundle.putInt("LOGIN_TYPE", mType);
		Intent intent = new Intent((Activity)context, NdLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Background ticket login for a saved account. On failure it runs ProgressTask's own failure
	 * handling and then opens the login screen with the same switching flag, so the user can log
	 * in by hand.
	 */
	private class ProgressLogin extends ProgressTask{
		private Context mCtx;
		private UserInfo mUser;
		private boolean mCanSwitch;
		
		public ProgressLogin(Context ctx, UserInfo user, int id, boolean bcanSwitchUser) {
			super(ctx, id);
			mCtx = ctx;
			mUser = user;
			mCanSwitch = bcanSwitchUser;
		}

		@Override
		protected void doSuccess() {
			NdMiscCallbackListener.onFinishLoginProcess(mUser);
		}	
		
		@Override
		protected void doFail(int result){
			 super.doFail(result);
			 startLoginAcitvity(mCtx,mUser,mCanSwitch,false,false);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// mErrorMsg comes from ProgressTask and receives LoginPro's message.
			int ireturn = LoginPro.getInstance(mCtx).userLoginByTicket(mType, mUser, mErrorMsg);
			if(ireturn == 0){
				// A successful ticket login can still be vetoed by the login-process listener,
				// which turns it into nd_login_process_error.
				boolean b = NdMiscCallbackListener.onLoginProcess(mUser);
				if(!b){
					return R.string.nd_login_process_error;
				}
			}
			return ireturn;
		}
		
	}
}
