/*
 * Extends TxtEditNote in three ways: it registers a receiver for the lifetime of the screen,
 * clears GlobalVar.pinConfirm on finish, and sends the app to the home screen after successBack
 * when bAllowExitApplication is set.
 */
package com.nd.android.note.view.edit;

import com.nd.android.common.PubFun;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;

public class BaseWidgetEditNote extends TxtEditNote{

	@Override
	protected void init() {
		super.init();
		PubFunction.registerReceiver(this.ctx); 
	}
	
	@Override
	public void finish() {

		super.finish();
		GlobalVar.pinConfirm = false;
	}

	@Override
	protected void successBack() {
		super.successBack();
		if (bAllowExitApplication) {
			PubFun.setAppToHome(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PubFunction.unregisterReceiver(this.ctx);
	}
}
