/*
 * Lazily created singleton holding the app ids, site flag and network environment read from the
 * application's manifest meta-data. getInstance reads them again whenever the app id is still
 * empty, so a lookup that failed is retried on the next call.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class GlobalSetting {
	
	private static GlobalSetting mInstance = null;
	
	/**
	 * Network environment values; NETWORK_OUT is used when the meta-data has no NETWORK entry.
	 */
	public static final int NETWORK_OUT = 0;

	public static final int NETWORK_SIMULATE = 1;
	
	public static final int NETWORK_IN = 2;
	
	private String mAppid;
	private String mUapAppid;
	
	private int mNetworkEnv = NETWORK_OUT;
	
	private int mSiteflat;
	
	
	public static GlobalSetting getInstance(Context context){
		if(mInstance == null){
			mInstance = new GlobalSetting();
		}
		if(TextUtils.isEmpty(mInstance.mAppid)){
			mInstance.getParam(context);
		}		
		return mInstance;
	}
	
	private void getParam(Context context){	
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager()
			        .getApplicationInfo(context.getPackageName(),
			                PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// A numeric manifest value is stored as an integer, so getString yields null and
			// getInt is tried; when the key is absent too, getInt gives 0 and the id becomes "0",
			// which stops further reloads.
			mAppid = bundle.getString("APPID");
			try {
				if(TextUtils.isEmpty(mAppid)){
					mAppid = String.valueOf(bundle.getInt("APPID"));
				}			
				mUapAppid = bundle.getString("UAPAPPID");
				if(TextUtils.isEmpty(mUapAppid)){
					mUapAppid = String.valueOf(bundle.getInt("UAPAPPID"));
				}	
			} catch (Exception exp) {
				// A failure here only shows a toast; the site flag and network values are still
				// read.
				Toast.makeText(context, "getparam fail:" + exp.getMessage(), Toast.LENGTH_SHORT).show();
			}
			mSiteflat = bundle.getInt("SITEFLAT",0);
			mNetworkEnv = bundle.getInt("NETWORK",NETWORK_OUT);
			Log.d("debug","======APPID:" + mAppid + ",UAPAPPID=" + mUapAppid + ",SITEFLAT="+mSiteflat + ",network=" + mNetworkEnv);
		} catch (PackageManager.NameNotFoundException e) {
			// The fields stay unset, so the next getInstance call reads them again.
			e.printStackTrace();
		};
	}
	
	public int getNetworkEnv(){
		return mNetworkEnv;
	}
	
	public int getSiteflat(){
		return mSiteflat;
	}
	
	public String getAppid(){
		return mAppid;
	}
	
	public String getUapAppid(){
		return mUapAppid;
	}
	
}
