/*
 * Plain mutable holder for one recorded crash: device SDK level and release name, language, app
 * version, network type, crash type, crash text and crash time. CrashInfoSQLiteHelper copies it to
 * and from one table row, and the upload service turns it into JSON.
 */
package com.nd.crashcollection.lib;

public class CrashInfo {
	private int mAndroidSdk;
	private String mAndroidRelease;
	private String mLanguage;
	private int mAppVersion;
	private String mNetworkType;
	private String mCrashType;
	private String mCrashInfo;
	/**
	 * This is the table's primary key and also the value the server returns to confirm an upload,
	 * so it identifies the record end to end.
	 */
	private long mCrashTime;

	public void setAndroidSdk(int androidSdk) {
		mAndroidSdk = androidSdk;
	}

	public int getAndroidSdk() {
		return mAndroidSdk;
	}

	public void setAndroidRelease(String androidRelease) {
		mAndroidRelease = androidRelease;
	}

	public String getAndroidRelease() {
		return mAndroidRelease;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setAppVersion(int appVersion) {
		mAppVersion = appVersion;
	}

	public int getAppVersion() {
		return mAppVersion;
	}

	public void setNetworkType(String networkType) {
		mNetworkType = networkType;
	}

	public String getNetworkType() {
		return mNetworkType;
	}

	public void setCrashType(String crashType) {
		mCrashType = crashType;
	}

	public String getCrashType() {
		return mCrashType;
	}

	public void setCrashInfo(String crashInfo) {
		mCrashInfo = crashInfo;
	}

	public String getCrashInfo() {
		return mCrashInfo;
	}

	public void setCrashTime(long createTime) {
		mCrashTime = createTime;
	}

	public long getCrashTime() {
		return mCrashTime;
	}
}
