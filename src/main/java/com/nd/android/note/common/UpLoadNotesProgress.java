/*
 * Uploads one catalog's data in three steps under a shared lock: download catalogs, upload
 * catalogs, then upload notes. Each step runs only if the one before returned 0. The progress
 * dialog is switched to a 0–100 horizontal bar, and the notes step gets the message handler so it
 * can report progress.
 */
package com.nd.android.note.common;

import android.app.ProgressDialog;
import android.content.Context;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.backtask.BackTaskCommon;

public class UpLoadNotesProgress extends DataSynProgress {
	private String mCatalog_id; 

	public UpLoadNotesProgress(Context context, int WaitMessageId, String catalog_guid) {
		super(context, WaitMessageId);
		mCatalog_id = catalog_guid;
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
	}

	private int doUpLoad() {

		int ireturn;
		mErrorMsg = new StringBuilder();

		// Each step writes its error text into mErrorMsg. The first non-zero code ends the chain
		// and is returned.
		ireturn = MainPro.DownLoadCatalogs(null, mErrorMsg);
		if (ireturn == 0) {
			ireturn = MainPro.UpLoadCatalogs(mCatalog_id, null, mErrorMsg);
			if (ireturn == 0) {
				ireturn = MainPro.UpLoadNotes(mCatalog_id, messageHandler,mErrorMsg);
			}
		}
		return ireturn;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Holding BackTaskCommon.SyncLock keeps this upload from running at the same time as other
		// code that synchronizes on that lock.
		synchronized (BackTaskCommon.SyncLock) {
			return doUpLoad();
		}
	}
}
