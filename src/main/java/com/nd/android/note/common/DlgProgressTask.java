/*
 * Base for background tasks that show a modal progress dialog while doInBackground runs and then
 * report the outcome. The constructor builds the dialog, onPreExecute shows it, and onPostExecute
 * dismisses it and routes the integer result. Zero goes to the subclass's doSuccess, and any other
 * value goes to doFail, which treats the code as a string resource id. Cancelling runs from the
 * back key to a confirmation dialog, then cancel(true), then onCancelled, with the shared
 * GlobalVar.cancelProgress flag raised in between.
 */
package com.nd.android.note.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;

public abstract class DlgProgressTask extends AsyncTask<Void,Void,Integer> {
	
	protected Context mContext;
	protected ProgressDialog progressDialog;
	protected StringBuilder mErrorMsg; 
	protected Handler messageHandler;
	private boolean mCancelable;
	private int messageId;
	public DlgProgressTask(Context context,int resid){
		mContext = context;
		messageId = resid;
		mErrorMsg = new StringBuilder();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		String sMessage = PubFunction.getResourcesString(messageId);
		progressDialog.setMessage(sMessage);
		
		// BACK and SEARCH releases are always consumed, so the dialog's own cancelable setting
		// never closes it; BACK only opens the confirmation when setCancelable(true) was called.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bHandle = false;
				if(event.getAction() == KeyEvent.ACTION_UP){
					switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_BACK:
						if (mCancelable) {
							cancelConfirm();
						}						
						bHandle = true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						bHandle = true;
						break;
					default:
						break;
					}
				}
				return bHandle;
			 }
		});
		GlobalVar.cancelProgress = false;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		GlobalVar.cancelProgress = false;
		if(!progressDialog.isShowing())
			progressDialog.show();
	}
	@Override
	protected Integer doInBackground(Void... params) { 
		return null;
	}
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		GlobalVar.cancelProgress = false;
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		if(result!=0){
			try{
				doFail(result);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			doSuccess();
		}
	}
	protected void doFail(int ireturn)
	{
		// The checks run in order: the connection-error code opens network settings, a code with a
		// non-empty resource string shows that string, and only otherwise is the collected
		// mErrorMsg text shown.
		if(ireturn==R.string.connect_server_error)
			PubFunction.ShowSettingNetWork(mContext); 
		else if(!StrFun.StringIsNullOrEmpty( PubFunction.getResourcesString(ireturn)))
			PubFun.ShowToast(mContext, ireturn);
		else if(mErrorMsg!=null&&mErrorMsg.length()>0)
			PubFun.ShowToast(mContext, mErrorMsg.toString());
	}
	private void cancelConfirm()
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(R.string.confirm);
		dlg.setMessage(R.string.cancel_confirm);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelProgress();
			}});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}
	private void cancelProgress()
	{
		// The flag is raised after cancel(true) and stays true until onCancelled, or the next
		// task's constructor or onPreExecute, clears it.
		cancel(true); 
		GlobalVar.cancelProgress= true; 
		progressDialog.dismiss();
	}
	protected void setCancelable(boolean bCancelable)
	{
		mCancelable = bCancelable;
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
		GlobalVar.cancelProgress= false;
		PubFun.ShowToast(mContext, R.string.user_cancel_oper);
	}
	protected abstract void doSuccess();
}
