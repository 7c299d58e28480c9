/*
 * Base class for sync jobs that report through the status bar. A subclass supplies doInBackground,
 * whose progress values are taken as string resource ids and whose result is 0 for success.
 * onPreExecute posts the ongoing sync notification, and onProgressUpdate shows each step's text in
 * it. On success onPostExecute swaps it for a brief finished notice and calls the refresh
 * listener; otherwise it clears the notice and shows the error in a way that suits the code.
 */
package com.nd.android.note.common.backtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;

public abstract class NoticeBarSyncTask extends AsyncTask<Void, Integer, Integer> {

	//错误信息
	protected StringBuilder mErrorMsg;
	
	//同步完成回调
	private OnRefreshData onRefreshData;
	
	private Context mContext;

	private NotificationManager manager;
	private Notification notification;
	
	//同步完成后通知界面的回调
	public interface OnRefreshData{		
		//同步完成
		public void onRefresh();
	}
	
	//用户界面线程的Handler，用于接收后台线程发送的进度消息，之后更新在通知栏上
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// Messages whose what is 258 set the bar to arg1 out of 100; any other message is
			// ignored.
			case 258:
				notification.contentView.setProgressBar(R.id.notice_view_progress, 100, msg.arg1, false);
				manager.notify(R.string.doing_sync, notification);
				break;
			}
		}
	};
	
	/**
	 * The handler field is created with the constructing thread's Looper, so the task must be
	 * built on a thread that has one, normally the UI thread.
	 */
	public NoticeBarSyncTask(Context pContext)
	{
		this.mContext = pContext;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mErrorMsg = new StringBuilder();
		GlobalVar.cancelProgress = false;
		setSyncNotice();
	}

	//后台发送进度后调用，通知UI线程更新当前操作文字
	protected void onProgressUpdate(Integer... times){
		super.onProgressUpdate(times);

		// Each step hides the progress bar and shows only its text; times[0] must be a string
		// resource id.
		notification.contentView.setViewVisibility(R.id.notice_view_progress, View.GONE);
		notification.contentView.setTextViewText(R.id.tvDoing, PubFunction.getResourcesString(times[0]));
		manager.notify(R.string.doing_sync, notification);
	}

	//显示正在同步的通知消息
	private void setSyncNotice(){
		manager = (NotificationManager)mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// 这个是最上面的文字，如果要的话
		String strDoingSync = PubFunction.getResourcesString(R.string.doing_sync);
		notification = new Notification(R.drawable.icon, strDoingSync, System.currentTimeMillis());

		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// 下面要弄成所要的Notification的界面哦
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.sync_notice);

		manager.notify(R.string.doing_sync, notification);
	}
	
	//显示“同步完成”的通知消息
	private void setSyncOKNotice(){
		try{
			// 这个是最上面的文字，如果要的话
			String syncFinished = PubFunction.getResourcesString(R.string.sync_finish);

			Notification notification = new Notification(R.drawable.icon, syncFinished, System.currentTimeMillis());

			// 这个就是展开了以后的title了
			String title = mContext.getResources().getString(R.string.app_name);

			// 要跳转的界面
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent= PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			notification.setLatestEventInfo(mContext.getApplicationContext(), 
					title, syncFinished, contentIntent);
			
			//只提示一次
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			if(manager == null){
				manager = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			}

			// The finished notice is posted and both ids are cancelled straight away; exceptions
			// here are swallowed, so a notification failure never reaches onPostExecute.
			manager.notify(R.string.sync_finish, notification);

			manager.cancel(R.string.doing_sync);		  
			manager.cancel(R.string.sync_finish);

		}catch(Exception e){
			;
		}
	}

	
	//任务完成后，用于进行一些收尾工作，之在UI线程中运行，比如参数result就是在doInBackground
	//中返回的参数。
	@Override
	protected void onPostExecute(Integer result){
		super.onPostExecute(result);
		//取消notification
		if (result == 0){
			setSyncOKNotice();
			if(onRefreshData!=null)
			{
				onRefreshData.onRefresh();
			}
		}else{
			PubFunction.clearNotification(mContext, R.string.doing_sync);
				
			// Errors are shown in priority order. connect_server_error opens the network settings
			// prompt. A result that resolves to a non-empty string is shown in a toast. Otherwise
			// the collected error message is shown in a toast, if there is one.
			if (result == R.string.connect_server_error){
				//需要手动设置网络
				PubFunction.ShowSettingNetWork(mContext);
			}else if (!StrFun.StringIsNullOrEmpty(PubFunction.getResourcesString(result))){
				//直接显示
				PubFun.ShowToast(mContext, result);
			}else if (mErrorMsg != null && mErrorMsg.length() >0){
				PubFun.ShowToast(mContext, mErrorMsg.toString());
			}
		}
	}
	
	/**
	 * Returns this so the call can be chained after the constructor. The parameter is the nested
	 * NoticeBarSyncTask.OnRefreshData, not the package-level interface of the same name.
	 */
	public NoticeBarSyncTask setOnRefreshData(OnRefreshData onRefreshData){
		NoticeBarSyncTask syncThread = this;
		syncThread.onRefreshData = onRefreshData;
		
		return syncThread;
	}

}
