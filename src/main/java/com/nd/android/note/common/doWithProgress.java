/*
 * Runs doProcedure on a worker thread while a modal progress dialog is shown, then hands the
 * result back through a Handler. Message 257 carries the result: 0 calls doSuccess, and any other
 * value calls doFail. Message 258 carries progress updates from SetSyncProgress or cancelProgress.
 * Subclasses override doProcedure, doSuccess and doFail. Execute must come first, because it
 * creates the Handler and SetSyncProgress sends nothing until then. Cancelling only sets the
 * shared GlobalVar.cancelProgress flag; the worker thread is never interrupted.
 */
package com.nd.android.note.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;

public class doWithProgress {

	protected Context mContext;
	protected ProgressDialog progressDialog;
	protected Thread thread;
	protected Handler messageHandler;
	protected String mWaitMessage;
	private boolean mCancelable = false;
	protected StringBuilder mErrorMsg;

	public doWithProgress(Context context, int WaitMessageId) {
		mContext = context;
		mWaitMessage = context.getString(WaitMessageId);
		doInit();
	}

	public doWithProgress(Context context, String waitmessage) {
		mWaitMessage = waitmessage;
		mContext = context;
		doInit();
	}

	public void doInit() {
		progressDialog = new ProgressDialog(mContext);
		// The dialog cannot be dismissed directly, so Back only acts through the key listener
		// below.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				case KeyEvent.KEYCODE_BACK:
					// Acting only on ACTION_UP opens one confirm dialog per press. While
					// cancelling is off, Back is still consumed and does nothing.
					if (mCancelable && event.getAction() == KeyEvent.ACTION_UP){ 
						cancelConfirm();
					}
					return true;
				default:
					return false;
				}
			}
		});
		// GlobalVar.cancelProgress is shared, so it is cleared here; otherwise a cancel left over
		// from an earlier run would carry into this one.
		GlobalVar.cancelProgress = false;
	}

	public int doProcedure() {
		return 0;
	}

	public void doSuccess() {
	}

	/**
	 * Treats ireturn as a string resource id. A connection error opens network settings. Any other
	 * id with non-empty text is shown as a toast. If the id has no text, the collected mErrorMsg
	 * is shown instead, if there is any.
	 */
	public void doFail(int ireturn) {
		if (ireturn == R.string.connect_server_error)
			PubFunction.ShowSettingNetWork(mContext);
		else {
			if (StrFun.StringIsNullOrEmpty(PubFunction.getResourcesString(ireturn)) == false)
				PubFun.ShowToast(mContext, ireturn);
			else {
				if ((mErrorMsg != null) && (mErrorMsg.length() > 0)) {
					PubFun.ShowToast(mContext, mErrorMsg.toString());
				}
			}
		}
	}

	public void Execute() {
		progressDialog.setMessage(mWaitMessage);
		if (progressDialog.isShowing() == false)
			progressDialog.show();
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 257:
					// The dialog is dismissed before doSuccess or doFail runs. Exceptions from
					// either are printed so they do not stop the Handler.
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					if (msg.arg1 == 0) {
						progressDialog.setProgress(progressDialog.getMax());
						try {
							doSuccess();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							doFail(msg.arg1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					GlobalVar.cancelProgress = false;
					break;
				case 258:// 更新同步进度
					if (progressDialog != null && progressDialog.isShowing() == true) {
						if (msg.obj != null)
							progressDialog.setMessage(msg.obj.toString());

						// An arg1 of 0 leaves the bar where it is, so this message cannot reset
						// progress to zero.
						if (msg.arg1 != 0)
							progressDialog.setProgress(msg.arg1);

						if (msg.arg2 != 0)
							progressDialog.setSecondaryProgress(msg.arg2);
						else
							progressDialog.setSecondaryProgress(0);
					}

					break;
				}
			}
		};

		// The worker posts exactly one 257 message once doProcedure returns, whatever the result.
		thread = new Thread() {
			@Override
			public void run() {
				int iReturn = doProcedure();
				Message m = new Message();
				m.what = 257;
				m.arg1 = iReturn;
				messageHandler.sendMessage(m);
			}
		};
		thread.start();
	}

	/**
	 * Turns the count into a percentage. For example, iMax 8 and iProgress 3 give 3*100/8 = 37.
	 * arg2 stays 0 here, so the secondary progress is cleared.
	 */
	protected void SetSyncProgress(int iMax, int iProgress, int ires) {
		if (messageHandler != null) {
			Message m = new Message();
			if (ires > 0)
				m.obj = PubFunction.getResourcesString(ires);
			m.what = 258;
			if (iMax > 0)
				m.arg1 = iProgress * 100 / iMax;
			else
				m.arg1 = 0;
			messageHandler.sendMessage(m);
		}
	}

	private void cancelProgress() {
		// Acts only while the worker is still running. It turns off further Back-key cancels, sets
		// the flag, and shows the cancelling message.
		if ((thread != null) && thread.isAlive()) {
			setCancelable(false);
			GlobalVar.cancelProgress = true;

			Message m = new Message();
			m.what = 258;
			m.obj = PubFunction.getResourcesString(R.string.canceling);
			messageHandler.sendMessage(m);
		}
	}

	private void cancelConfirm() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(R.string.confirm);
		dlg.setMessage(R.string.cancel_confirm);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelProgress();
			}
		});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();

	}

	protected void setCancelable(boolean bCancelable) {
		mCancelable = bCancelable;
	}
	public void setProgressIndterminate(boolean flag) {
		progressDialog.setIndeterminate(flag);
	}
}
