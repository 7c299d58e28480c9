/*
 * Runs one full note sync in the background and reports it through the notification kept by
 * BackTaskCommon. While holding BackTaskCommon.SyncLock, doInBackground first downloads and then
 * uploads catalogs. Only if both return 0 does it run the download chain for notes, shares,
 * temporary shares and contacts, ending with a share upload. Each step ends the chain on its first
 * nonzero code. Steps publish string resource ids as progress, which onProgressUpdate turns into
 * notice text. onPostExecute reads the final code: 0 shows the sync-OK notice, and anything else
 * clears the notice and shows an error.
 */
package com.nd.android.note.common.backtask;

import android.content.Context;
import android.os.AsyncTask;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.business.SharePro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;

/**
 * 同步数据任务
 * 
 */
public class SyncTask extends AsyncTask<Void, Integer, Integer> {
	/**
	 * Static so it spans instances: it is set true in onPreExecute and false in onPostExecute, and
	 * doExecute does nothing while it is true.
	 */
	static boolean isRunning = false;

	private final Context mContext;

	/**
	 * Shared instance; doExecute swaps in a new one after a run finishes, because an AsyncTask can
	 * execute only once.
	 */
	private static SyncTask mInstance;

	/**
	 * 取得单一的同步任务对象
	 */
	public static SyncTask getInstance() {
		if (mInstance == null) {
			mInstance = new SyncTask(NoteApp.getAppContext());
		}
		return mInstance;
	}

	/**
	 * Made anew in onPreExecute and passed to each business call, which can append error text;
	 * onPostExecute shows it when the result code has no resource string.
	 */
	protected StringBuilder mErrorMsg;

	private SyncTask(Context context) {
		mContext = context;
	}

	/**
	 * 下载处理（从服务下载到本地）
	 * 
	 */
	private int doDownload() {
		int ireturn = 0;
		publishProgress(R.string.downing_notes);

		// 下载全部笔记
		ireturn = MainPro.DownNewNote(GlobalVar.getUserinfo().user_id, BackTaskCommon.getInstance().mHandler, mErrorMsg);
		// An empty note download is not a failure, so none_note is turned into 0 and the share
		// steps still run.
		if (ireturn == R.string.none_note) {
			ireturn = 0;
		}

		// 下载共享
		if (ireturn == 0) {
			publishProgress(R.string.downing_share);
			ireturn = SharePro.DownShare(BackTaskCommon.getInstance().mHandler, mErrorMsg);
		} else {
			// From here on, each step runs only if the previous one returned 0, and the first
			// nonzero code is returned unchanged.
			return ireturn;
		}

		// 下载临时共享
		if (ireturn == 0) {
			ireturn = SharePro.DownTempShare(mErrorMsg);
		} else {
			return ireturn;
		}
		// 下载好友
		if (ireturn == 0) {
			ireturn = SharePro.DownContacts(mErrorMsg);
		} else {
			return ireturn;
		}
		// 上传好友
		if (ireturn == 0) {
			ireturn = SharePro.UploadContacts(mErrorMsg);
		} else {
			return ireturn;
		}

		// 下载好友
		if (ireturn == 0) {
			// Contacts are downloaded a second time, after the upload and before shares are
			// uploaded.
			ireturn = SharePro.DownContacts(mErrorMsg);
		} else {
			return ireturn;
		}
		// 上传共享
		if (ireturn == 0) {
			ireturn = SharePro.UploadShares(mErrorMsg);
		}
		return ireturn;
	}

	public void doExecute() {
		// Offline or already running means no start and no error shown.
		if (isRunning||!PubFun.isOnline(mContext)) {
			return;
		}
		// 已执行完的任务不能再次执行，需新建实例
		if (getStatus() == AsyncTask.Status.FINISHED) {
			mInstance = new SyncTask(NoteApp.getAppContext());
		}
		mInstance.execute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int ireturn = 0;
		// Holding the shared lock keeps this sync from overlapping other code that locks
		// BackTaskCommon.SyncLock.
		synchronized (BackTaskCommon.SyncLock) {
			ireturn = doUpload();
			// A failed catalog phase skips the whole download phase.
			if (ireturn!=0) {
				return ireturn;
			}
			ireturn=doDownload();
		}
		return ireturn;
	}

	/**
	 * 上传处理（先下载笔记本头，再上传到服务器）
	 */
	private int doUpload() {

		// 1、下载笔记本头
		int ireturn = 0;
		publishProgress(R.string.downing_catalogs);
		ireturn = MainPro.DownLoadCatalogs(null, mErrorMsg);
		if (ireturn == 0) {
			// 2、上传笔记本头
			publishProgress(R.string.uploading_catalogs);
			ireturn = MainPro.UpLoadCatalogs(null, null, mErrorMsg);
		}


		return ireturn;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		isRunning = false;
		// Success and failure both call the refresh listener if one is set.
		if (result == 0) {
			BackTaskCommon.getInstance().setSyncOKNotice();
			if (onRefreshData != null) {
				onRefreshData.onRefresh();
			}
		} else {
            if (onRefreshData != null) {
                onRefreshData.onRefresh();
            }
			PubFunction.clearNotification(mContext, R.string.doing_sync);

			// A server connection failure opens the network settings instead of showing a toast.
			if (result == R.string.connect_server_error) {
				PubFunction.ShowSettingNetWork(mContext);
			} else {
				// The result is treated as a string resource id; when it resolves to empty text,
				// the collected mErrorMsg is shown instead, and nothing is shown if that is empty
				// too.
				if(!StrFun.StringIsNullOrEmpty(PubFunction.getResourcesString(result))){
					PubFun.ShowToast(mContext,result.intValue());
				}else{
					if (mErrorMsg != null && mErrorMsg.length() > 0) {
						PubFun.ShowToast(mContext, mErrorMsg.toString());
					}
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mErrorMsg = new StringBuilder();
		isRunning = true;
		GlobalVar.cancelProgress = false;
		BackTaskCommon.getInstance().setSyncNotice();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is the string resource id passed to publishProgress, for example
		// R.string.downing_share.
		BackTaskCommon.getInstance().setNoticeDoingText(PubFunction.getResourcesString(values[0]));
	}

	private OnRefreshData onRefreshData;

	/**
	 * Returns this so the listener can be set in a chain before doExecute.
	 */
	public SyncTask setOnRefreshData(OnRefreshData onRefreshData) {
		this.onRefreshData = onRefreshData;
		return this;
	}

}
