/*
 * Background sync that refreshes catalogs, checks that the target catalog still exists and
 * downloads its note list. It then runs the share and contact exchange and, if asked, downloads
 * the catalog's items. Each step runs in order under the shared sync lock, and the first non-zero
 * code stops the run and becomes the result. On success the optional handler receives an empty
 * message with what 0; on failure a toast for the code is shown after the inherited failure
 * handling.
 */
package com.nd.android.note.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.backtask.BackTaskCommon;

public class DownLoadNotesProgress extends DataSynProgress {
	private Handler handler;
	private boolean mbDownItems;
	private String mCatalog_id;
	public DownLoadNotesProgress(Context context,int resid,boolean bDownItems,String catalog_id){
		super(context,resid);
		mbDownItems = bDownItems;
		mCatalog_id = catalog_id;
		this.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}
	public DownLoadNotesProgress(Context context,int resid,boolean bDownItems,String catalog_id,Handler handler){
		super(context,resid);
		mbDownItems = bDownItems;
		mCatalog_id = catalog_id;
		this.setCancelable(true);
		this.handler = handler;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}
	@Override
	public void doSuccess() {
		super.doSuccess();
		if(handler != null)
			handler.sendEmptyMessage(0);
	}
	@Override
	public void doFail(int ireturn) {
		super.doFail(ireturn);
		PubFun.ShowToast(mContext, ireturn);
	}
	@Override
	protected Integer doInBackground(Void... params) {
		int ireturn=0;
		synchronized(BackTaskCommon.SyncLock) {
			mErrorMsg = new StringBuilder();
			ireturn = MainPro.DownLoadCatalogs(null,mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			// The deletion check is skipped for a null id and for the all-zero id; a deleted
			// catalog ends the run with the catalog_deleted string id as its code.
			if(mCatalog_id!=null&&!mCatalog_id.equals("00000000-0000-0000-0000-000000000000"))
			{
				if(MainPro.IsCatalogDel(mCatalog_id))
					return R.string.catalog_deleted;
			}
			ireturn = MainPro.DownLoadNoteList(mCatalog_id, null,mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.DownShare(messageHandler,mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.DownTempShare(mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.DownContacts(mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.UploadContacts(mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.DownContacts(mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			ireturn = SharePro.UploadShares(mErrorMsg);
			if(ireturn!=0) return ireturn;
			
			// Items are fetched only when requested, and their code becomes the final result;
			// without them the result stays the zero from UploadShares.
			if(mbDownItems){ 
				SetSyncProgress(100,0,R.string.downing_items);
				ireturn = MainPro.DownLoadItemList(mCatalog_id, null,messageHandler, mErrorMsg);
			}
			return ireturn;
		}
		
	}
}
