/*
 * Runs background work behind a modal progress dialog and turns the integer result into success or
 * failure handling. Subclasses supply doInBackground and doSuccess. A result of 0 means success.
 * Any other value is treated as a string resource id for a toast, unless mErrorMsg holds text. The
 * back key cancels the task and closes the dialog.
 */
package com.nd.rj.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

public abstract class ProgressTask extends AsyncTask<Void, Integer, Integer> {

  protected Context mContext;
  /**
   * Subclasses append a readable error here during the work; when it is non-empty, doFail shows it
   * instead of the result code.
   */
  protected StringBuilder mErrorMsg;
  protected ProgressDialog mPd;
  public ProgressTask(Context context, int resId) {
    this.mContext = context;
    mPd  = new ProgressDialog(mContext);
    // Not cancelable, so only the key listener, which calls cancelTask on back, can close it
    // early.
    mPd.setCancelable(false);
    mPd.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean bFlag = false;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_SEARCH:
          bFlag = true;
          break;
        case KeyEvent.KEYCODE_BACK:
          cancelTask();
          bFlag = true;
          break;
        }
        return bFlag;
      }
    });

    mPd.setMessage(context.getResources().getString(resId));
    mErrorMsg = new StringBuilder();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    mPd.show();
  }
  
  protected abstract void doSuccess();
  
  @Override
  protected void onCancelled() {
    super.onCancelled();
  }
  
  @Override
  protected void onPostExecute(Integer result) {
    try {
      super.onPostExecute(result);
      // A cancelled task skips both the dismiss and the result handling; cancelTask has already
      // dismissed the dialog.
      if (!isCancelled()) {
        if (mPd != null && mPd.isShowing()) {
          mPd.dismiss();
        }
        if (result == 0) {
          doSuccess();
        } else {
          doFail(result);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  protected void doFail(int result) {
    if (mErrorMsg.length() <= 0) {
      // The result doubles as a string resource id, for example R.string.nd_exec_sql_error as
      // returned by BaseDBHelper.
      showToast(mContext, result);
    } else {
      showToast(mContext, mErrorMsg.toString());
    }
  }

  private void cancelTask() {
    if (mPd != null  && mPd.isShowing()) {
      mPd.dismiss();
    }
    // With true, the worker thread may be interrupted, and AsyncTask then calls onCancelled
    // instead of onPostExecute.
    cancel(true);
  }
  public void showToast(Context context,int strId) {
    try {
        Toast.makeText(context, context.getResources().getString(strId), Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
        e.printStackTrace();
    }
  }
  public void showToast(Context context, String str) {
    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
  }

}
