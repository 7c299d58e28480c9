package com.nd.android.note.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nd.android.note.common.backtask.BackSyncThread;
import com.nd.android.note.common.backtask.OnRefreshData;
import com.nd.android.note.common.backtask.UploadNoteController;

/**
 * Background login and sync: starts BackSyncThread and passes its results on as the broadcasts
 * Main listens for ("login_failed", "login_success", "sync_complete"); a finished queued note
 * upload (UploadNoteController) is passed on as "refresh_data".
 */
public class BackSyncService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The callbacks run on the sync thread, which outlives this service, so they send through
		// the application context.
		final Context appCtx = getApplicationContext();
		BackSyncThread sync = BackSyncThread.getInstance();
		sync.setOnLoginFinish(new BackSyncThread.onLoginFinish() {
			@Override
			public void onSuccess() {
				appCtx.sendBroadcast(new Intent("login_success"));
			}

			@Override
			public void onFailed(int iRes, StringBuilder sbNetString) {
				Intent failed = new Intent("login_failed");
				failed.putExtra("receive", sbNetString.toString());
				failed.putExtra("ireturn", iRes);
				appCtx.sendBroadcast(failed);
			}
		});
		sync.setOnRefreshData(new OnRefreshData() {
			@Override
			public void onRefresh() {
				appCtx.sendBroadcast(new Intent("sync_complete"));
			}
		});
		UploadNoteController.getInstance().setOnRefreshData(new OnRefreshData() {
			@Override
			public void onRefresh() {
				appCtx.sendBroadcast(new Intent("refresh_data"));
			}
		});
		sync.startBackSync();
		// The work runs on BackSyncThread's own thread; once it is started the service is done.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
