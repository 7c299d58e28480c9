/*
 * Process-wide static state shared across the app, including the progress-cancel flag used by the
 * progress tasks and a lazily loaded current user.
 */
package com.nd.android.note.common;

import android.media.MediaPlayer;
import android.os.Handler;

import com.nd.android.note.NoteApp;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.UserInfo;

public class GlobalVar {
	public static boolean pinConfirm = true;
	public static boolean isPlaying;
	public static MediaPlayer mediaPlayer;
	public static Handler mHandler;
	/**
	 * First character of the file.separator property, falling back to a slash when the property is
	 * unset.
	 */
	public static char separatorChar = System.getProperty("file.separator", "/").charAt(0);
	public static boolean waitstoptickthread = false;
	public static boolean cancelProgress;
	
	private static UserInfo userinfo;
	public static void setUserinfo(UserInfo userinfo) {
		GlobalVar.userinfo = userinfo;
	}
	public static UserInfo getUserinfo() {
		// On first use, this opens the database, loads the last user and fills its sid from the
		// SID preference, defaulting to empty.
		if(isUserNull()){
			MainPro.OpenDB(NoteApp.getAppContext());
			userinfo =  LoginPro.GetLastUser(NoteApp.getAppContext());		
			userinfo.sid = PubFunction.readPreference(NoteApp.getAppContext(), "SID", "");
		}
		return userinfo;
	}	
	public static boolean isUserNull(){
		return userinfo==null;
	}
	
}
