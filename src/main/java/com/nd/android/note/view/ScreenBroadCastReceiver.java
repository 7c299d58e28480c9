/*
 * Singleton receiver that, when the screen turns on and a software PIN is set, starts CheckSoftPsw
 * over the current activity.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.ScreenManager;

public class ScreenBroadCastReceiver extends BroadcastReceiver{
	
	public boolean isRegester = false;
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen-off events are received but do nothing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
        } 
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
        	// 屏幕点亮后，若设置了软件密码则要求重新输入
        	Activity curActivity = ScreenManager.getScreenManager().currentActivity();
        	// Skipped when the PIN screen is already on top, so it does not open a second time.
        	if (curActivity!=null && !(curActivity instanceof CheckSoftPsw)){
        		if (!TextUtils.isEmpty(MainPro.GetSoftPin())) {
        			Intent intentLoading = new Intent(curActivity, CheckSoftPsw.class);
                	curActivity.startActivity(intentLoading);
        		}
        		
        	}
        }
    }
    
    //单例模式
    private static ScreenBroadCastReceiver mInstance;
    
    private ScreenBroadCastReceiver(){
    	
    }
    
    /**
     * Created on first call; every later call returns the same instance.
     */
    public static ScreenBroadCastReceiver getInstance(){
    	if (mInstance==null){
    		mInstance = new ScreenBroadCastReceiver();
    	}
    	return mInstance;
    }
    

}
