package com.nd.crashcollection.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Records uncaught exceptions: the crash is stored in the crash database, from where
 * UploadCrashInfoService sends it on a later start; then the previous handler runs as before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/** Becomes the default handler and starts the upload of crashes stored by earlier runs. */
	public void init(Context context) {
		mContext = context;
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		mContext.startService(new Intent(mContext, UploadCrashInfoService.class));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfo(ex);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}

	private void saveCrashInfo(Throwable ex) {
		CrashInfo info = new CrashInfo();
		info.setAndroidSdk(Build.VERSION.SDK_INT);
		info.setAndroidRelease(Build.VERSION.RELEASE);
		info.setLanguage(Locale.getDefault().toString());
		int version = 0;
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		info.setAppVersion(version);
		info.setNetworkType(getNetworkType());
		info.setCrashType(ex.getClass().getName());
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		info.setCrashInfo(sw.toString());
		info.setCrashTime(System.currentTimeMillis());
		new CrashInfoSQLiteHelper(mContext).insertCrashInfo(info);
	}

	/** Type name of the active network, "" when there is none. */
	private String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? "" : info.getTypeName();
	}
}
