/*
 * Holds state shared by the background sync jobs: the lock object they synchronize on, a combined
 * running check, and the ongoing sync notification. setSyncNotice builds the notification and its
 * manager once, until isNoticeShown is reset. setNoticeDoingText and setNoticeProgress then update
 * that same notification under the doing_sync id. setSyncOKNotice and cleanSyncNotice end a sync
 * and reset isNoticeShown, so the next setSyncNotice builds a fresh notification.
 */
package com.nd.android.note.common.backtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;

public class BackTaskCommon {

	private static BackTaskCommon mInstance = null;
	/**
	 * Used only as a monitor; the note download, the background sync and the queued tasks all
	 * synchronize on it, so their sync steps run one at a time.
	 */
	public static final byte[] SyncLock = new byte[0];
	public boolean isNoticeShown;

	//发送通知消息后台值增加时使用的Handler
	public Handler mHandler = null;
	private NotificationManager manager;
	private Notification notification;

	public static BackTaskCommon getInstance(){
		if (mInstance == null){
			mInstance = new BackTaskCommon();
		}
		return mInstance;
	}
	
	public static boolean isBackRunning(){
		return UploadNoteController.isRunning 
			|| SyncTask.isRunning
			|| BackSyncThread.isRunning;
	}

	private BackTaskCommon(){
		;
	}
	
	public void cleanSyncNotice(){
		PubFunction.clearNotification(NoteApp.getAppContext(), R.string.doing_sync);
		isNoticeShown = false;
	}
	/**
	 * Requires setSyncNotice to have run first, since it uses the manager and notification built
	 * there.
	 */
	public void setNoticeDoingText(String strDoing){
		//隐藏进度条，显示当前操作文字
		notification.contentView.setViewVisibility(R.id.notice_view_progress, View.GONE);
		notification.contentView.setTextViewText(R.id.tvDoing, strDoing);
		manager.notify(R.string.doing_sync, notification);
	}
	public void setNoticeProgress(int iProgress){
		notification.contentView.setViewVisibility(R.id.notice_view_progress, View.VISIBLE);
		// The bar's maximum is 100, so iProgress is a percentage: 40 fills two fifths of it.
		notification.contentView.setProgressBar(R.id.notice_view_progress, 100, iProgress, false);
		manager.notify(R.string.doing_sync, notification);
	}

	//显示正在同步的通知消息
	public void setSyncNotice(){
		if (!isNoticeShown){
			manager = (NotificationManager)NoteApp.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// 这个是最上面的文字，如果要的话
			String strDoingSync = PubFunction.getResourcesString(R.string.doing_sync);
			notification = new Notification(R.drawable.logo_small, strDoingSync, System.currentTimeMillis());

			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(NoteApp.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			notification.contentIntent = contentIntent;
			// FLAG_NO_CLEAR stops the user from swiping the ongoing notice away; it goes only
			// through the cancel or clear calls.
			notification.flags |= Notification.FLAG_NO_CLEAR;

			// 下面要弄成所要的Notification的界面哦
			notification.contentView = new RemoteViews(NoteApp.getAppContext().getPackageName(), R.layout.sync_notice);

			manager.notify(R.string.doing_sync, notification);
			isNoticeShown = true;
		}
	}
	
	//显示“同步完成”的通知消息
	public void setSyncOKNotice(){
		try{
			// 这个是最上面的文字，如果要的话
			String syncFinished = PubFunction.getResourcesString(R.string.sync_finish);

			Notification notification = new Notification(R.drawable.logo_small, syncFinished, System.currentTimeMillis());

			// 这个就是展开了以后的title了
			String title = NoteApp.getAppContext().getResources().getString(R.string.app_name);

			// 要跳转的界面
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent= PendingIntent.getActivity(NoteApp.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			notification.setLatestEventInfo(NoteApp.getAppContext().getApplicationContext(), 
					title, syncFinished, contentIntent);
			
			//只提示一次
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			if(manager == null){
				manager = (NotificationManager) NoteApp.getAppContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			}

			manager.notify(R.string.sync_finish, notification);

			// Both ids are cancelled right after the finished notice is posted, so the status bar
			// ends up empty; any exception in this method is swallowed.
			manager.cancel(R.string.doing_sync);		  
			manager.cancel(R.string.sync_finish);

			isNoticeShown = false;
		}catch(Exception e){
			;
		}
	}

    public Notification getNotification(){
    	return notification;
    }
}
