/*
 * Background sync that refreshes the catalog list, then downloads shares, temporary shares and
 * contacts and uploads contacts and shares, all under the shared sync lock. The first non-zero
 * code from the share steps ends the run.
 */
package com.nd.android.note.common;

import android.content.Context;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.backtask.BackTaskCommon;

public class DownLoadCatalogsProgress extends DataSynProgress {
	
	public DownLoadCatalogsProgress(Context context,int resid){
		super(context,resid);
	}
	@Override
	protected Integer doInBackground(Void... params) {
		int ireturn=0;
		synchronized(BackTaskCommon.SyncLock) {
			mErrorMsg = new StringBuilder();
			ireturn = MainPro.DownLoadCatalogs(null,mErrorMsg);
			// The catalog download code only gates this upload; DownShare then overwrites it, so
			// catalog errors do not stop the run.
			if(ireturn==0)
				MainPro.UpLoadCatalogs(null,null,mErrorMsg);
			ireturn = SharePro.DownShare(messageHandler, mErrorMsg);
			if(ireturn!=0)return ireturn;
			ireturn = SharePro.DownTempShare(mErrorMsg);
			if(ireturn!=0)return ireturn;
			ireturn = SharePro.DownContacts(mErrorMsg);
			if(ireturn==0) ireturn = SharePro.UploadContacts(mErrorMsg);
			if(ireturn!=0)return ireturn;
			if(ireturn==0) ireturn = SharePro.DownContacts(mErrorMsg);
			if(ireturn!=0)return ireturn; 
			ireturn = SharePro.UploadShares(mErrorMsg);
			return ireturn;
		}		
	}
	

}
