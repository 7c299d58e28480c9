/*
 * Singleton queue controller that runs four steps in order for each queued catalog id, each step
 * only when the one before returned 0: download all catalogs, upload catalogs for that id, upload
 * its notes, then download its note list. The returned code is the first nonzero result, or else
 * the upload-notes result, since the final download's result is not kept.
 */
package com.nd.android.note.common.backtask;

import android.content.Context;

import com.nd.android.note.NoteApp;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;

public class SyncCatalogController extends QueeTaskController
{
     private static SyncCatalogController mInstance;
	
	private SyncCatalogController(Context pContext){
		mContext = pContext;
		mErrorMsg = new StringBuilder();
	}
	
	//取得同步控制对象
	public static SyncCatalogController getInstance(){
		if (mInstance == null){
			mInstance = new SyncCatalogController(NoteApp.getAppContext());
		}
		return mInstance;
	}
	
	@Override
	protected int doSyncOper() {
		int ireturn;
		// run calls this only after it sees a non-empty queue, so poll returns an id.
		String catalog_id = mQuee.poll();
		//先下载目录
		ireturn = MainPro.DownLoadCatalogs(BackTaskCommon.getInstance().mHandler, 
				mErrorMsg);
		if (ireturn == 0){
			//先同步目录
			ireturn = MainPro.UpLoadCatalogs(catalog_id, BackTaskCommon.getInstance().mHandler, mErrorMsg);
			if (ireturn == 0){
				//处理新增笔记
				ireturn = MainPro.UpLoadNotes(catalog_id, BackTaskCommon.getInstance().mHandler, mErrorMsg);
				if (ireturn == 0){
					MainPro.DownLoadCatalogNoteList(GlobalVar.getUserinfo().user_id, catalog_id, 
							BackTaskCommon.getInstance().mHandler, mErrorMsg);
				}
			}
		}
		
		return ireturn;
	}
}
