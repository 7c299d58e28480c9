/*
 * Holds the local account state: ids, credentials, login preferences and the session id. The
 * constructor runs init, which resets user_id, the name, the password, both preferences and the
 * default catalog. init leaves uap_userid, the nick name, the last login time, sid and masterKey
 * as they are. convertFromNdUser copies fields from the shared login object.
 */
package com.nd.android.note.entity;

import java.io.Serializable;

public class UserInfo extends NDBaseClass implements Serializable{
	private static final long serialVersionUID = 8674264205185372669L;
	public long uap_userid;
	public long user_id;// 用户id
	public String user_name="";// 用户名称
	public String pass_word="";
	public byte[] masterKey;
	public boolean is_save_account;// 是否记住帐号密码
	public boolean is_auto_login;// 是否自动登录
	public String default_catalog_id="";
	public String user_nick_name= "";
    public String last_login_time;
    public String sid = "";
	/**
	 * 用户类 构造
	 */
	public UserInfo(){
		init();
	}
	/**
	 * 用户类 初始化
	 */
	public void init() {
	    
        this.user_id = 0;
        this.user_name= "";
        this.pass_word= "";
        this.is_save_account=false;
        this.is_auto_login=false;
        this.default_catalog_id="";
	}
	/**
	 * 从统一登录用户对象转换至本地用户对象
	 * @param userInfo
	 */
	public void convertFromNdUser(com.nd.rj.common.login.entity.UserInfo userInfo) {
	    // user_id, pass_word and default_catalog_id are not set here, so they keep their previous
	    // values after conversion.
	    this.uap_userid = userInfo.getUapUid();
	    this.is_save_account = userInfo.getIsSaveAccount();
	    this.is_auto_login = userInfo.getIsAutoLogin();
	    this.last_login_time = userInfo.getLastLoginDt();
	    this.sid = userInfo.getSessionId();
	    this.user_name = userInfo.getUserName();
	    this.user_nick_name = userInfo.getUserNickName();
	}

}
