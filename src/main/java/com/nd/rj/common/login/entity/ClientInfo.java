/*
 * Holds client and device details with preset defaults (relink 0, platform 30, system type
 * "android", other strings empty) and turns them into a JSON object whose keys follow the fields.
 * Setters only store values and getters only read them, so toJsonObject reflects whatever was last
 * set when it is called.
 */
package com.nd.rj.common.login.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo implements Serializable {
	private static final long serialVersionUID = 2452208207965080178L;

	private int mRelink=0;
	private String mAppid="";
	private int mPlatform=30;	
	private String mPlatformVerion="";
	private String mPacketId="";
	private String mDeviceId="";
	private String mDeviceType="";
	private String mSysType="android";
	private String mSysVersion="";
	
	public int getRelink(){
		return mRelink;
	}
	
	public String getAppid(){
		return mAppid;
	}
	
	public int getPlatform(){
		return mPlatform;
	}
	
	public String getPlatformver(){
		return mPlatformVerion;
	}
	
	public String getPacketid(){
		return mPacketId;
	}
	
	public String getDeviceType(){
		return mDeviceType;
	}
	
	public String getDeviceId(){
		return mDeviceId;
	}
	
	public String getSysType(){
		return mSysType;
	}
	
	public String getSysVerion(){
		return mSysVersion;
	}
	
	public void setRelink(int value){
		mRelink=value;
	}
	
	public void setAppid(String value){
		mAppid=value;
	}
	
	public void setPlatform(int value){
		mPlatform=value;
	}
	
	public void setPlatformver(String value){
		mPlatformVerion=value;
	}
	
	public void setPacketid(String value){
		mPacketId=value;
	}
	
	public void setDeviceType(String value){
		mDeviceType=value;
	}
	
	public void setDeviceId(String value){
		mDeviceId=value;
	}
	
	public void setSysType(String value){
		mSysType=value;
	}
	
	public void setSysVerion(String value){
		mSysVersion=value;
	}
	
	/**
	 * Builds a new JSONObject on each call, with lowercase keys such as "platformver" and
	 * "sysver". If any put throws JSONException, the whole result becomes null rather than a
	 * partly filled object, so callers must check for null before sending it.
	 */
	public JSONObject toJsonObject(){
		JSONObject root=new JSONObject();
		try{
			root.put("relink", mRelink);
			root.put("appid", mAppid);
			root.put("platform", mPlatform);
			root.put("platformver", mPlatformVerion);
			root.put("packetid", mPacketId);
			root.put("deviceid", mDeviceId);
			root.put("devicetype", mDeviceType);
			root.put("systype", mSysType);
			root.put("sysver", mSysVersion);
		}catch(JSONException ex){
			root=null;
		}
		return root;
	}
}
