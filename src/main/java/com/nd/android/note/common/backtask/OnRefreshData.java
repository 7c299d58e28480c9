/*
 * Callback that background sync code invokes so a screen can reload its data.
 */
package com.nd.android.note.common.backtask;

//同步完成后通知界面的回调
public interface OnRefreshData{
	public void onRefresh();
}
