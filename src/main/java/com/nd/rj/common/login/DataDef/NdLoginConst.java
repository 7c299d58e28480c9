/*
 * Holds shared login keys and constants, plus one process-wide cache of the current user. The
 * cache is filled lazily from the newest stored login, either through OperUserInfo or through the
 * platform object chosen by login type. setUserInfo replaces the cache and also writes a non-null
 * user to the USERINFO table.
 */
package com.nd.rj.common.login.DataDef;

import android.content.Context;

import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.atomoperation.OperUserInfo;
import com.nd.rj.common.login.entity.UserInfo;

public class NdLoginConst
{
	
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String FROM = "FROM";
	public static final String USER = "USER";
	public static final String CLAUSE  = "https://reg.example/WebStaticPage/xieyi.html";
	public static final int REGIST = 100;
	public static final int REGIST_MOBILE = 101;
	public static final int REGIST_MOBILE_SEND_CODE = 102;
	public static final String MOBILE_TYPE = "4";
	public static final String CAN_NOT_STOP = "CAN_NOT_STOP";     //永不挂掉
	

	public static final String PUBEXP = "10001";
	public static final String MODULUS = "ECBC644F598318E42CA7ED92497BFB"
			+ "8019D4C166B62A60D0E83E73321FC6"
			+ "CE8596421F981545CAF93EE8231CA4"
			+ "D544BEBF0A6AEA3F9305A6ED675C96"
			+ "A4CA87A9";
	
	//给别的应用切换账号用的
    public static final String CAN_SWITCH_USER = "CAN_SWITCH_USER"; 
    public static final String LOCAL_SWITCH_USER = "LOCAL_SWITCH_USER"; 
    public static final String URL_FORGET_MAIL = "https://reguap.example/uaplogin/forget/email?appid=APP_ID&returnurl=http://note.example/";
    public static final String URL_FORGET_PHONE = "https://reguap.example/uaplogin/forget/phone?appid=APP_ID&returnurl=http://note.example/";
    public static final int LOGIN_TYPE_UAP = 0;
    public static final int LOGIN_TYPE_OAP = 1;
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    
	/**
	 * Shared by both getUserInfo overloads and by setUserInfo. Once it is non-null it is returned
	 * without reading storage again, so only setUserInfo(null) forces a reload.
	 */
	private static UserInfo curUser = null;
	
	public NdLoginConst() {
		super();
	}
	
	/**
	 * GetLastUserInfo returns an empty UserInfo rather than null when no row exists. After the
	 * first call the cache therefore stays filled, and logins stored later are not picked up here.
	 */
	public static UserInfo getUserInfo(int login_type)
	{
	//缓存为空时取最近登录的用户
        if (curUser == null)
        {
            curUser = OperUserInfo.getInstance().GetLastUserInfo();
        }
        return curUser;
    }

    public static UserInfo getUserInfo(int login_type, Context _ctx)
    {
    	
    	//缓存为空时从对应登录平台取最近登录的用户
        if (curUser == null)
        {
        	curUser = NdLoginplatform.getInstance(login_type).getLastUserInfo(_ctx);
        }
        return curUser;
    }
    

    /**
     * Passing null clears only the cache and deletes nothing stored, so the next getUserInfo call
     * reads the newest row again.
     */
    public static void setUserInfo(UserInfo _curUser)
    {
        curUser = _curUser;
        if (_curUser != null) OperUserInfo.getInstance().SetUserInfo(_curUser);
    }
}
