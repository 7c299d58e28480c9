/*
 * Runs a one-off background login and automatic sync on a plain thread. startBackSync starts a run
 * only when none is going, guarded by the static isRunning flag that BackTaskCommon.isBackRunning
 * also reads. The thread first logs in again with a saved account and reports through the login
 * listener. Then, if logged in with auto sync on, it holds the shared sync lock while it downloads
 * catalogs and new notes, updating the sync notification and calling the refresh listener on
 * success.
 */
package com.nd.android.note.common.backtask;

import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;

public class BackSyncThread {

	private static BackSyncThread mInstance = null;
	static volatile boolean isRunning;
	private Thread curThread;
	private OnRefreshData onRefreshData;
	public interface onLoginFinish{
		void onSuccess();
		void onFailed(int iRes,StringBuilder sbNetString);
	}
	private onLoginFinish onLoginFinish;
	
	//取得同步控制对象
	public static BackSyncThread getInstance(){
		if (mInstance == null){
			mInstance = new BackSyncThread();
		}
		return mInstance;
	}
	
	//构造函数
	private BackSyncThread(){
		;
	}
	
	public void setOnLoginFinish(onLoginFinish onLogin){
		onLoginFinish = onLogin;
	}
	public void setOnRefreshData(OnRefreshData onRefresh){
		onRefreshData = onRefresh;
	}
	public void startBackSync(){
		// isRunning is set here, before the thread starts, so two quick calls cannot both start
		// a sync.
		if (!isRunning){
			isRunning = true;
			curThread = new Thread(){
				@Override
				public void run() {
					isRunning = true;
					
					if (GlobalVar.getUserinfo() != null && GlobalVar.getUserinfo().user_id > 0
							&& GlobalVar.getUserinfo().is_save_account){
						//上次登录时保存了账号，则后台登录
						GlobalVar.getUserinfo();
						StringBuilder sbNetString = new StringBuilder();
						
						int iRes = LoginPro.getInstance().loginSyncForLastUser(NoteApp.getAppContext(),sbNetString);
						// Both listener methods run on this background thread, not on the UI
						// thread.
						if (iRes != 0){
							//登录失败
							onLoginFinish.onFailed(iRes,sbNetString);
						}else{
							//登录成功
							onLoginFinish.onSuccess();
						}
					}
					
					if (LoginPro.isLogin() && MainPro.GetAutoSyncSetting()){
						
						synchronized (BackTaskCommon.SyncLock) {
							//自动同步
							StringBuilder errMsg = new StringBuilder();
							
							BackTaskCommon.getInstance().setSyncNotice();
							
							long user_id = GlobalVar.getUserinfo().user_id;

							BackTaskCommon.getInstance().setNoticeDoingText(PubFunction.getResourcesString(R.string.downing_catalogs));
							int ireturn = MainPro.DownLoadCatalogs(null, errMsg);
							if (ireturn != 0){
								//有网络问题 退出同步
								BackTaskCommon.getInstance().cleanSyncNotice();
								isRunning = false;
								return ;
							}
							// The user id read before the catalog download is compared again, so
							// notes are not fetched for an account that was switched to in the
							// meantime.
							if(user_id!=GlobalVar.getUserinfo().user_id){
								//发生了切换用户的操作
								BackTaskCommon.getInstance().cleanSyncNotice();
								isRunning = false;
								return ;
							}
							
							//同步笔记
							BackTaskCommon.getInstance().setNoticeDoingText(PubFunction.getResourcesString(R.string.downing_notes));
							ireturn = MainPro.DownNewNote(GlobalVar.getUserinfo().user_id, BackTaskCommon.getInstance().mHandler, 
									errMsg);
							// Having no new notes counts as success, so the run still ends with
							// the finished notice.
							if (ireturn == R.string.none_note){
								ireturn = 0;
							}
							if (ireturn != 0){
								//有网络问题 退出同步
								BackTaskCommon.getInstance().cleanSyncNotice();
								isRunning = false;
								return ;
							}
							
							BackTaskCommon.getInstance().setSyncOKNotice();
							onRefreshData.onRefresh();
							
						}
					}
					// isRunning is cleared on every exit path, including the early returns above,
					// so a later startBackSync can run again.
					isRunning = false;
				}
			};
			curThread.start();
		}
	}
	
	public void stop(){
		curThread.interrupt();
	}

}
