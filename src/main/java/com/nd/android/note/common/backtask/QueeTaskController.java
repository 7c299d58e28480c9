/*
 * Runs queued string ids one at a time on a single worker thread, which a subclass's doSyncOper
 * drains. addTask drops the id when offline or already queued, creates a worker if none is alive,
 * queues the id, and then starts or wakes the worker. The worker holds the shared sync lock for
 * each operation and updates the sync notice by result. It calls the refresh listener either way,
 * and waits when the queue is empty until nofityThread.
 */
package com.nd.android.note.common.backtask;

import android.content.Context;

import com.nd.android.common.PubFun;
import com.nd.android.note.common.GlobalVar;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class QueeTaskController {

	/**
	 * Static, so every subclass shares one flag; run sets it true and pause sets it false.
	 */
	static volatile boolean isRunning;	
	protected String mDoingItem;	
	protected StringBuilder mErrorMsg;
	protected Context mContext;	

	private TaskThread mThread;
	private OnRefreshData onRefreshData;
	
	protected BlockingQueue<String> mQuee;	
	
	public void addTask(String id){
		if (PubFun.isOnline(mContext)){
			if (mQuee != null){
				if (mQuee.contains(id)){
					return;
				}
			}

			if (!threadIsAlive()){
				mThread = new TaskThread();
			}
			mThread.addTask(id);
			startThread();
		}
	}
	public boolean containsTask(String id){
		if (mQuee != null){
			return mQuee.contains(id);
		}
		return false;
	}
	/**
	 * Also counts the id in mDoingItem, which run resets to null after each operation; returns
	 * false while no worker has been created.
	 */
	public boolean containsTask(String id,boolean incluDoing){
		boolean contains = false;
		if (mQuee != null){
			contains = mQuee.contains(id);
			if (!contains){
				if (mDoingItem!= null && mDoingItem.equals(id)){
					contains = true;
				}
			}
		}
		return contains;
	}
	/**
	 * Starts a new worker, or refreshes the notice and wakes a paused one; a live worker that is
	 * not paused picks up the new id on its own loop.
	 */
	private void startThread() {		
		//如果后台不在工作
		if (mThread != null){
			if (!mThread.isAlive()) {
				BackTaskCommon.getInstance().setSyncNotice();
				mThread.start();
			}else if (mThread.isPause()){
				//刷新notice
				BackTaskCommon.getInstance().setSyncNotice();
				mThread.nofityThread();
			}
		}
	}
	private boolean threadIsAlive() {
		return (mThread != null) 
		&& (mThread.isAlive()) 
		&& (!mThread.isInterrupted());
	}

	public void setOnRefreshData(OnRefreshData onRefreshData) {
		this.onRefreshData = onRefreshData;
	}
	
	///////////////////////////////////////
	//同步线程
	///////////////////////////////////////
	protected class TaskThread extends Thread{

		private volatile boolean mPause = false;

		public TaskThread(){
			mPause = false;
			// Each new worker gets a fresh queue, replacing the one the controller checks for
			// duplicates.
			mQuee = new LinkedBlockingQueue<String>();
		}
		
		//添加任务
		public void addTask(String note_id){
			try {
				GlobalVar.cancelProgress = false;
				mQuee.put(note_id);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public boolean isPause() {
			return mPause;
		}
		//通知继续工作
		public void nofityThread(){
			synchronized (this) {
				this.mPause = false;
				this.notify();
			}
		}
		//同步线程暂停工作
		public void pause() {
			isRunning = false;
			synchronized (this) {
				this.mPause = true;
				try {
					// nofityThread takes the same lock, so its notify cannot fall between this
					// check and wait.
					if (mQuee.isEmpty()) {
						this.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		public void run() {
			super.run();
			isRunning = true;			
			while(!this.isInterrupted()){
				// pause() checks the queue again under the lock before waiting, so a task added
				// after the isEmpty check below is not missed.
				mPause = false;
				if (!mQuee.isEmpty()) {
					synchronized (BackTaskCommon.SyncLock) {						

						int ireturn = doSyncOper();
						// mDoingItem is cleared before the notice and listener run, so
						// containsTask no longer counts the finished item.
						mDoingItem = null;		
						if(ireturn==0){
							BackTaskCommon.getInstance().setSyncOKNotice();
							if (BackTaskCommon.getInstance().mHandler != null){
								BackTaskCommon.getInstance().mHandler.sendEmptyMessage(257);
							}
							if(onRefreshData != null){
									onRefreshData.onRefresh();
							}
						}else{
							BackTaskCommon.getInstance().cleanSyncNotice();
							if(onRefreshData != null){
								onRefreshData.onRefresh();
							}
						}
					}

				} else {
					pause();
				}

			}		

		}
	}
	//供子类覆盖使用
	protected abstract int doSyncOper();
}
