/*
 * Static hub that keeps at most one listener of each of three kinds and forwards login events to
 * them. A later setter call replaces the earlier listener, and passing null clears it. The
 * forwarding methods do nothing while no listener is set, so the login flows can fire them without
 * checking first.
 */
package com.nd.rj.common.login;

import android.graphics.drawable.Drawable;

import com.nd.rj.common.login.entity.UserInfo;

public class NdMiscCallbackListener{
	
	public interface IProcessListener{
		public void onFinishLoginProcess(UserInfo user);
		public void onBeforeFinishLoginProcess(UserInfo user);
	}
	
	public interface ILoginProcessListener{
		public boolean onLoginProcess(UserInfo user);
		public void onDeleteUser(UserInfo user);
	}
	
	public interface IGetCheckcodeListener{
		public void onGetCheckcodeFinish(Drawable image);
	}
	
	/**
	 * Shared by every login flow; the login tasks fire these both from their background work and
	 * from their result steps.
	 */
	private static IProcessListener mOnProcessListener = null;
	private static ILoginProcessListener mOnLoginProcessListener = null;
	private static IGetCheckcodeListener mOnCheckcodeListener = null;
	
	static public void setProcessListener(IProcessListener processListener){
		mOnProcessListener = processListener;
	}
	
	static public void setLoginProcessListener(ILoginProcessListener processListener){
		mOnLoginProcessListener = processListener;
	}
	
	static public void setOnGetCheckcodeListener(IGetCheckcodeListener listener){
		mOnCheckcodeListener = listener;
	}
	
	public static void onFinishLoginProcess(UserInfo user){
		if(mOnProcessListener != null){
			mOnProcessListener.onFinishLoginProcess(user);
		}
	}
	
	public static void onBeforeFinishLoginProcess(UserInfo user){
		if(mOnProcessListener != null){
			mOnProcessListener.onBeforeFinishLoginProcess(user);
		}
	}
	
	/**
	 * The return value decides whether a successful login stands; with no listener registered,
	 * true is returned, so every login is accepted.
	 */
	public static boolean onLoginProcess(UserInfo user){
		if(mOnLoginProcessListener != null){
			return mOnLoginProcessListener.onLoginProcess(user);
		}else{
			return true;
		}
	}
	
	public static void onDeleteUser(UserInfo user){
		if(mOnLoginProcessListener != null){
			mOnLoginProcessListener.onDeleteUser(user);
		}
	}
	
	public static void onGetCheckcodeFinish(Drawable image){
		if(mOnCheckcodeListener != null){
			mOnCheckcodeListener.onGetCheckcodeFinish(image);
		}
	}
}
