/*
 * Downloads one note in the background while a screen may wait behind a modal progress dialog.
 * doExcute replaces the single static task with a fresh one, since an AsyncTask can run only once.
 * doInBackground holds the shared sync lock so the download never overlaps other background syncs.
 * startWaiting shows the dialog only while the task runs. onPostExecute reports sameVer to the
 * finish listener, and both it and onCancelled close the dialog and reset the per-run fields.
 */
package com.nd.android.note.common.backtask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;

public class BackDownNoteTask extends AsyncTask<Void,Void,Integer> {

	/**
	 * getInstance creates a task that is never executed, so startWaiting on it returns false until
	 * doExcute replaces it.
	 */
	private static BackDownNoteTask mInstance = null;

	//note_id
	public String mNote_id;
	public boolean isWaiting;
	/**
	 * Set to true in doInBackground when the download returns 230 or the please_enable_network
	 * string id, and passed to the finish listener.
	 */
	public boolean sameVer;

	//错误信息
	protected StringBuilder mErrorMsg;

	private Context mContext;
	private ProgressDialog progressDialog;
	private onTaskFinish onTaskFinish;

	public interface onTaskFinish{
		void onFinish(boolean isSameVer);
	}

	//取得同步控制对象
	public static BackDownNoteTask getInstance(){
		if (mInstance == null){
			mInstance = new BackDownNoteTask();
		}
		return mInstance;
	}

	//构造函数
	private BackDownNoteTask(){
		;
	}

	///////////////////////////
	// AsyncTask<T1,T2,T3>
	//T1:任务传入参数 
	//T2: UI显示进度参数
	//T3: 任务结束返回参数
	//////////////////////////

	//在执行后台任务前被调用，用于进行初始化
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		GlobalVar.cancelProgress = false;

		mErrorMsg = new StringBuilder();
	}


	//在后台下载笔记
	@Override
	protected Integer doInBackground(Void... arg0) {
		int ireturn = 0;

		synchronized (BackTaskCommon.SyncLock) {
			//同步
			ireturn = MainPro.DownLoadNote(mNote_id, 
					mInstance, mErrorMsg);
			if (ireturn == 230){
				sameVer = true;
			}else if (ireturn == R.string.please_enable_network){
				sameVer = true;
			}

			return ireturn;
		}

	}

	/**
	 * Cancels the current task and starts a new one for pNote_id. A listener must be set with
	 * setOnTaskFinish on the new getInstance() result after this call, because each task keeps its
	 * own listener field.
	 */
	public void doExcute(String pNote_id){		
		mInstance.cancel(true);

		mInstance = new BackDownNoteTask();
		mInstance.mNote_id = pNote_id;
		mInstance.execute();			
	}	
	public boolean startWaiting(Context pContext) {
		// Only a running task gets a dialog; a pending or finished one returns false so the caller
		// can go on at once.
		AsyncTask.Status status = mInstance.getStatus();
		
		if (status == AsyncTask.Status.RUNNING){
			mContext = pContext;
			isWaiting = true;	
			progressDialog = new ProgressDialog(pContext);
			// The system cannot cancel the dialog; the key listener below sends Back to a
			// confirmation dialog and swallows Search.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(PubFunction.getResourcesString(R.string.checking_note));
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_UP){
						switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_SEARCH:
							return true;
						case KeyEvent.KEYCODE_BACK:
							cancelConfirm();
							return true;
						}
					}
					return false;
				}
			});
			progressDialog.show();
			
		}
		return isWaiting;
	}

	//提示用户确认取消
	private void cancelConfirm(){

		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);

		dlg.setTitle(R.string.confirm);

		dlg.setMessage(R.string.cancel_confirm);

		dlg.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Cancelling leads to onCancelled, which dismisses the progress dialog.
				mInstance.cancel(true);
			}

		});
		dlg.setNegativeButton(R.string.cancel, null);

		dlg.show();
	}


	//
	// 用于处理任务完成后，用于进行一些收尾工作，之在UI线程中运行，比如参数result就是在doInBackground
	// 中返回的参数。
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result); 
		
		// The listener is told before the dialog closes, and is then cleared so the next run
		// starts without one.
		if (onTaskFinish != null){
			onTaskFinish.onFinish(sameVer);
		}	

		if (isWaiting && progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}

		isWaiting = false;
		progressDialog = null;
		mNote_id = null;
		onTaskFinish = null;
	}
	
	public void setOnTaskFinish(onTaskFinish onTaskFinish){
		this.onTaskFinish = onTaskFinish;
	}
	
	//
	//任务被取消后调用，此时不调用onPostExecute
	@Override
	protected void onCancelled() {
		super.onCancelled();

		if (isWaiting && progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}

		isWaiting = false;
		progressDialog = null;
		mNote_id = null;
		onTaskFinish = null;
	}

	
}
