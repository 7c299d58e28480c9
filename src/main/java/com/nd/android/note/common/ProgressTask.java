package com.nd.android.note.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.nd.android.note.R;

/**
 * 带进度显示的异步任务 使用方法：
 * <ol>
 * <li>派生任务类</li>
 * <li>实现构造方法<br>
 * 	调用{@link #setProgressDialogAvailable(int)}设置带进度任务的显示信息</li>
 * <li>实现doInBackground编写工作内容</li>
 * <li>实现抽象方法{@link #doSuccess()}编写成功时的处理</li>
 * <li>重载方法{@link #doFail(int)}编写失败时的处理<br>
 *     本方法会显示提示信息或错误信息，定制具体提示和错误信息时需要重载</li>
 * <li>调用execute()显示进度对话框，启动工作线程</li>
 * <li>工作完成后，调用{@link #doSuccess()}或{@link #doFail(int)}</li>
 * </ol>
 */
public abstract class ProgressTask extends AsyncTask<Void, Integer, Integer> {

	/**启动任务的页面*/
	protected Context mContext;
	
	/**进度对话框*/
	protected ProgressDialog mPd;
	
	/**错误信息*/
	protected StringBuilder mErrorMsg;
	
	/**
	 * 构造方法
	 * @param context 启动任务的页面
	 */
	public ProgressTask(Context context) {
		mContext = context;
		
		mErrorMsg = new StringBuilder();
	}
	
	/**
	 * 工作之前显示进度对话框
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (mPd != null) {
			mPd.show();
		}
	}
	
	/**
	 * 取消任务时的处理
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
	}
	
	/**
	 * 工作完成时的处理
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		if (false == this.isCancelled()) {
			if (mPd != null && mPd.isShowing()) {
				mPd.dismiss();
			}
			
			if (0 == result) {
				doSuccess();
			} else {
				doFail(result);
			}
		}
	}
	
	/**
	 * 处理成功的方法
	 */
	protected abstract void doSuccess();
	
	/**
	 * 处理失败的方法<br>
	 * 	1.如果错误信息不为空，直接提示错误信息<br>
	 *  2.如果错误信息为空，根据errorCode获取提示语<br>
	 *  @param resultid 错误代码或者显示信息的资源ID
	 */
	protected void doFail(int resultid) {
		if (mErrorMsg.length() > 0) {
			showToast(mContext, mErrorMsg.toString());
		} else if (resultid != R.string.task_cancel_oper) {
			showToast(mContext, resultid);
		}
	}
	
	/**
	 * 终止异步任务
	 */
	private void cancelTask() {
		if (mPd != null && mPd.isShowing()) {
			mPd.dismiss();
		}
		
		// 调用AsyncTask的cancel方法
		this.cancel(true);
	}
	
	/**
	 * 显示提示信息
	 * 
	 * @param context Context上下文
	 * @param strId 提示语的资源ID
	 */
	public void showToast(Context context, int strId) {
		try {
	    	Toast.makeText(context, context.getResources().getString(strId), Toast.LENGTH_SHORT).show();
		} catch(Exception e) {
			// 处理并未发现的错误（404）
			if (strId == 404) {
	        	showToast(mContext, R.string.http_not_found);
			}
		}
	}
	
    /**
	 * 显示提示信息
	 * 
	 * @param context
	 *            Context上下文
	 * @param str
	 *            提示语
	 */
	public void showToast(Context context, String str) {   	
    	Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * 设置带进度任务的显示信息
     * @param msgID 显示在对话框上的信息ID
     */
    public void setProgressDialogAvailable(int msgID) {
    	// 创建进度对话框
		mPd = new ProgressDialog(mContext);
		
		// 不可关闭，必须完成任务
		mPd.setCancelable(false);
		
		// 后退键关闭进度对话框并取消任务，搜索键被屏蔽
		mPd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				
				switch (event.getKeyCode()) {
					// 后退键，取消任务，并且不再处理按钮事件
					case KeyEvent.KEYCODE_BACK:
						cancelTask();
						ret = true;
						break;
					// 搜索键，拦截且不进行处理
					case KeyEvent.KEYCODE_SEARCH:
						ret = true;
						break;
					default:
						break;
				}
				
				return ret;
			}
		});
		
		// 显示进度信息
		mPd.setMessage(mContext.getResources().getString(msgID));
    }
}
