package com.nd.android.note.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nd.android.note.view.BaseActivity;

/**
 * Base of the sync tasks: a DlgProgressTask whose messageHandler, passed to MainPro/SharePro,
 * shows their sync progress (message 258: obj text, arg1 percent, arg2 second-level percent) in
 * the dialog. Must be created on the UI thread, where the handler is bound.
 */
public abstract class DataSynProgress extends DlgProgressTask {

	public DataSynProgress(Context context, int resid) {
		super(context, resid);
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 258 && progressDialog != null && progressDialog.isShowing()) {
					if (msg.obj != null)
						progressDialog.setMessage(msg.obj.toString());
					// 0 leaves the bar where it is
					if (msg.arg1 != 0)
						progressDialog.setProgress(msg.arg1);
					progressDialog.setSecondaryProgress(msg.arg2);
				}
			}
		};
	}

	/** The screen that started the sync shows its result. */
	@Override
	public void doSuccess() {
		((BaseActivity) mContext).doAfterSynchrony();
	}

	/**
	 * Sends the progress as a percentage of iMax (0 when iMax is 0 or less) with the text of
	 * resource ires, when ires is set.
	 */
	protected void SetSyncProgress(int iMax, int iProgress, int ires) {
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
