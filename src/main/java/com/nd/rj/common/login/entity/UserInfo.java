package com.nd.rj.common.login.entity;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Carries one user's account and session data: ids, names, password forms, save-account and
 * auto-login flags, session id, ticket, phone flag and admin flag. It is filled field by field
 * through setters, or in one pass from a database row by LoadFormCursor, and read back through
 * getters. Being Serializable, it can be passed between components as a whole. The constructor
 * runs init, which empties the name, password, ticket, blowfish and session strings and turns
 * save-account on.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 6504627686859795470L;

	private long mUap_uid;
	private String mUser_name;
	private String mUser_nick_name;
	private String mUser_pass;
	private String mUser_pass_md5;
	private boolean mIs_save_account;
	private boolean mIs_auto_login; 
	private String mLast_login_dt;
	private String mSid;
	private long mOap_uid;
	private int mOap_unit_id;
	private String mUser_pass_mixed_md5;
	private String mBlowfish;
	private String mVar_ext;
	private String mTicket;
	private int mIs_phone;
	
	/**
	 * Stored as an int that starts at 0, loaded from the ISADMIN column and read back through
	 * getIsAdmin.
	 */
	private int mIsOrgAdmin=0;
	/***
	 * 构造函数
	 * 
	 * */
	public UserInfo() {
		init();
	}

	public int getIs_phone() {
		return mIs_phone;
	}

	public void setIs_phone(int mIs_phone) {
		this.mIs_phone = mIs_phone;
	}

	/**
	 * Public, so it can also clear a reused instance, but it leaves the ids, auto-login, last
	 * login time, extension string and admin flag unchanged. After construction those still hold
	 * Java defaults: 0, false or null.
	 */
	public void init() {
			mUser_name = "";
			mUser_pass = "";
			mUser_pass_md5 = "";
			mUser_pass_mixed_md5 = "";
			mTicket = "";
			mBlowfish = "";
			mSid = "";
			mUser_nick_name = "";
			mIs_save_account = true;
			mIs_phone = 0;
	}
	
	/**
	 * 根据游标数据读取
	 */
	public boolean LoadFormCursor(Cursor cursor) {
		// b is never changed, so the method returns false whatever the cursor holds.
		boolean b = false;
		// Reads the cursor's current row, so the caller must first move it onto a valid row that
		// has every column named below. Each column index is looked up by name on every call.
		this.mUap_uid = cursor.getLong(cursor.getColumnIndex("UAP_UID"));
		this.mUser_name = cursor.getString(cursor.getColumnIndex("USER_NAME"));
		this.mUser_nick_name = cursor.getString(cursor
				.getColumnIndex("USER_NICK_NAME"));
		this.mUser_pass = cursor.getString(cursor.getColumnIndex("USER_PASS"));
		this.mUser_pass_md5 = cursor.getString(cursor
				.getColumnIndex("USER_PASS_MD5"));
		this.mUser_pass_mixed_md5 = cursor.getString(cursor
				.getColumnIndex("USER_PASS_MIXED_MD5"));
		this.mBlowfish = cursor.getString(cursor.getColumnIndex("BLOWFISH"));
		this.mTicket = cursor.getString(cursor.getColumnIndex("TICKET"));
		// Flags stored as text become true only for the exact string "true". "TRUE", "1" or null
		// all give false.
		this.mIs_save_account = "true".equals(cursor.getString(cursor
				.getColumnIndex("ISSAVEACCOUNT")));
		this.mIs_auto_login = "true".equals(cursor.getString(cursor
				.getColumnIndex("ISAUTOLOGIN")));
		this.mLast_login_dt = cursor.getString(cursor
				.getColumnIndex("LAST_LOGIN_DT"));
		this.mOap_unit_id = cursor.getInt(cursor.getColumnIndex("OAP_UNIT_ID"));
		this.mOap_uid = cursor.getLong(cursor.getColumnIndex("OAP_UID"));
		this.mVar_ext = cursor.getString(cursor.getColumnIndex("VAR_EXT"));
		// ISPHONE and ISADMIN are read as ints, unlike the two text flags above.
		this.mIs_phone = cursor.getInt(cursor.getColumnIndex("ISPHONE"));
		this.mIsOrgAdmin = cursor.getInt(cursor.getColumnIndex("ISADMIN"));
		// The session id is not read from the cursor, so mSid keeps its previous value, which is
		// empty after construction.
		return b;
	}
	
	/**
	 * Null until set or loaded, because init does not assign it.
	 */
	public String getmVar_ext () {
		return mVar_ext;
	}
	
	public void setmVar_ext(String mVar_ext) {
		this.mVar_ext = mVar_ext;
	}

	/**
	 * 获得用户账号ID
	 * */
	public long getUapUid() {
		return mUap_uid;
	}

	/***
	 * 获得用户名称
	 * */
	public String getUserName() {
		return mUser_name;
	}

	/****
	 * 获得用户昵称
	 * */
	public String getUserNickName() {
		return mUser_nick_name;
	}

	/***
	 * 获得用户密码
	 * */
	public String getUserPass() {
		return mUser_pass;
	}

	/***
	 * 获得用户的密码MD5加密串
	 * */
	public String getUserPassMd5() {
		return mUser_pass_md5;
	}

	/***
	 * 是否保存帐号
	 * */
	public boolean getIsSaveAccount() {
		return mIs_save_account;
	}

	/**
	 * 是否自动登录
	 * */
	public boolean getIsAutoLogin() {
		return mIs_auto_login;
	}

	/***
	 * 最后登陆时间
	 * */
	public String getLastLoginDt() {
		// Kept as the raw stored string without parsing, and null until set or loaded.
		return mLast_login_dt;
	}

	/**
	 * 获得Sessionid
	 * */
	public String getSessionId() {
		return mSid;
	}

	/***
	 * 获得OaPuid
	 * */
	public long getOapUid() {
		return mOap_uid;
	}

	/***
	 * 获得OapUnitid
	 * */
	public int getOapUnitId() {
		return mOap_unit_id;
	}

	/**
	 * 获得UserPassMixedMd5
	 * */
	public String getUserPassMixedMd5() {
		return mUser_pass_mixed_md5;
	}

	/***
	 * 获得Blowfish
	 * 
	 * */
	public String getBlowfish() {
		return mBlowfish;
	}

	/**
	 * 获得Ticket
	 * */
	public String getTicket() {
		return mTicket;
	}
	
	/*
	 * 获取是否是管理员
	 * */
	public int getIsAdmin() {
		return mIsOrgAdmin;
	}
	
	/*
	 * 设置 UapUid
	 * */
	public void setUapUid(long value) {
		this.mUap_uid = value;
	}

	/**
	 * 设置用户名
	 * */
	public void setUserName(String value) {
		this.mUser_name = value;
	}

	/***
	 * 设置用户昵称
	 * */
	public void setUserNickName(String value) {
		this.mUser_nick_name = value;
	}

	/**
	 * 设置用户密码
	 * */
	public void setUserPass(String value) {
		this.mUser_pass = value;
	}

	/**
	 * 设置用户MD5密码
	 * */
	public void setUserPassMd5(String value) {
		this.mUser_pass_md5 = value;
	}

	/***
	 * 设置是否保存用户帐号
	 * */
	public void setIsSaveAccount(boolean value) {
		this.mIs_save_account = value;
	}

	/*
	 * 设置是否自动登录
	 * */
	public void setIsAutoLogin(boolean value) {
		this.mIs_auto_login = value;
	}

	/***
	 * 设置最后登录时间
	 * */
	public void setLastLoginDt(String value) {
		this.mLast_login_dt = value;
	}

	/***
	 * 设置SessionId
	 * */
	public void setSessionId(String value) {
		this.mSid = value;
	}

	/***
	 * 设置OapUid
	 * */
	public void setOapUid(long value) {
		this.mOap_uid = value;
	}

	/***
	 * 设置OapUnitid
	 * */
	public void setOapUnitId(int value) {
		this.mOap_unit_id = value;
	}

	/**
	 * 设置用户混合密码
	 * */
	public void setUserPassMixedMd5(String value) {
		this.mUser_pass_mixed_md5 = value;
	}
	
	/***
	 * 设置Blowfish
	 * */
	public void setBlowfish(String value) {
		this.mBlowfish = value;
	}
	
	/**
	 * 设置Ticket
	 * */
	public void setTicket(String value) {
		this.mTicket = value;
	}

	/**
	 * 设置用户是否管理员
	 * */
	public void setIsOrgAdmin(int value){
		this.mIsOrgAdmin=value;
	}
}
