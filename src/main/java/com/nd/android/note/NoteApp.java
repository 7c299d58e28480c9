/*
 * Sets up crash collection when the app starts and keeps the application object in a static field
 * as a context other classes can read.
 */
package com.nd.android.note;

import android.app.Application;
import android.content.Context;

import com.nd.crashcollection.lib.CrashHandler;
import com.nd.crashcollection.lib.UploadCrashInfoService;

public class NoteApp extends Application {
	private static Context mContext;

	public static Context getAppContext() {
		return mContext;
	}

	public static void setAppContext(Context mContext) {
		NoteApp.mContext = mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		UploadCrashInfoService.setAppCode(4001);
		// The assignment stores this instance before init receives it, so getAppContext returns it
		// from here on unless setAppContext replaces it.
		CrashHandler.getInstance().init(mContext = this);
	}

}
