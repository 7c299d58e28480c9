/*
 * Background task that downloads either a catalog's item list or a single note while a horizontal
 * 0 to 100 progress dialog is shown, under the shared sync lock. The first constructor disables
 * back-key cancellation and the note constructor enables it.
 */
package com.nd.android.note.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.backtask.BackTaskCommon;
import com.nd.android.note.entity.NoteInfo;

public class DownLoadItemsProgress extends DataSynProgress{
	private boolean forceRedown;
	protected String mNote_id;
	private String mCatalog_id;
	private NoteInfo mNoteInfo;
	public DownLoadItemsProgress(Context context,int resid,String catalog_id,String note_id){
		super(context,resid);
		mNote_id = note_id;
		mCatalog_id = catalog_id;
		this.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}
	public DownLoadItemsProgress(Context context,int resid,String catalog_id, NoteInfo noteInfo, boolean forceRedown){
		super(context,resid);
		mNoteInfo = noteInfo;
		mCatalog_id = catalog_id;
		this.forceRedown = forceRedown;
		this.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}
	@Override
	protected Integer doInBackground(Void... params) {
		int ireturn;
		synchronized(BackTaskCommon.SyncLock) {
			mErrorMsg = new StringBuilder();
			// The branch depends only on whether catalog_id is null, not on which constructor ran:
			// the note constructor with a non-null catalog_id takes this path with mNote_id still
			// null.
			if(mCatalog_id != null)
				ireturn = MainPro.DownLoadItemList(mCatalog_id,mNote_id,messageHandler,mErrorMsg);
			else{
				// forceRedown is false when the first constructor was used, since only the note
				// constructor sets it.
				ireturn = MainPro.DownLoadNote(mNoteInfo,this,forceRedown,null,mErrorMsg);
				// result code 230 counts as success
				if(ireturn==230){
					ireturn = 0;
				}
			}
			return ireturn;
		}		
	}
}
