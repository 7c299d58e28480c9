/*
 * Queue controller singleton for note uploads. Each doSyncOper call takes the next note id from
 * the inherited mQuee and stores it in mDoingItem. It then uploads that note and, only if the
 * upload returns 0 and the note is shared, uploads shares, returning the last code.
 */
package com.nd.android.note.common.backtask;

import android.content.Context;

import com.nd.android.note.NoteApp;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;

/**
 * 上传笔记（及其共享）的队列任务控制器【单例模式】
 ***********************************************************************/
public class UploadNoteController extends QueeTaskController {

	private UploadNoteController(Context context) {
		mContext = context;
		mErrorMsg = new StringBuilder();
	}

	private static UploadNoteController mInstance;

	/**
	 * 取得单一的上传控制器对象
	 */
	public static UploadNoteController getInstance() {
		if (mInstance == null) {
			mInstance = new UploadNoteController(NoteApp.getAppContext());
		}

		return mInstance;
	}

	@Override
	protected int doSyncOper() {

		String note_id = mQuee.poll();
		mDoingItem = note_id;
		int ireturn=MainPro.UploadNote(note_id,mErrorMsg);
		if(ireturn==0){
			if(SharePro.IsNoteShare(note_id, true)){
				ireturn=SharePro.UploadShares(mErrorMsg);
			}
		}

		return ireturn;
	}
}
