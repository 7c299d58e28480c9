/*
 * Shared base for syncable records. It holds the owner id, version counters, timestamps and local
 * sync flags, and reads and writes the version, timestamp and delete keys common to the
 * subclasses. The subclasses shown call super first and then handle their own keys, including
 * user_id, which is not touched here.
 */
package com.nd.android.note.entity;

import com.nd.android.note.common.Const;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteBaseClass extends NDBaseClass implements Serializable{
	private static final long serialVersionUID = -4740191305738181766L;
	public long user_id;// 用户id
	public int create_ver;// 创建版本
	public int curr_ver;// 当前版本
	public String create_time="";// 创建日期
	public String modify_time="";// 最后一次更新日期
	public int delete_state;// 0->正常 1->已删除
	/**
	 * need_download, need_upload, sync_state, Oper_Source, edit_state and conflict_state never
	 * appear in the JSON; they keep whatever value is set locally.
	 */
	public int need_download;	
	public int need_upload;	
	public int sync_state;//0	同步状态	0->表示未同步 1->表示同步中 2->同步更新成功 3->同步更新失败
	public Const.OPER_SOURCE Oper_Source = Const.OPER_SOURCE.USER_OPER;// 数据来源，如果没有赋值的话，则认为是用户本地操作
	public int edit_state;// 0->新建状态 1->编辑状态 2->无编辑状态 
	public int conflict_state;	// 0->存在冲突 1->不存在冲突

	public boolean loadFromJson(JSONObject json) throws JSONException {	
		this.create_ver=json.getInt("create_ver");
		this.curr_ver=json.getInt("curr_ver");
		this.create_time=json.getString("create_time");
		this.modify_time=json.getString("modify_time");
		this.delete_state=json.getInt("delete_state");
		return true;
	}
	public boolean loadToJson(JSONObject json) throws JSONException {	
		json.put("create_ver", this.create_ver);
		json.put("curr_ver", this.curr_ver);
		json.put("create_time", this.create_time);
		json.put("modify_time", this.modify_time);
		json.put("delete_state", this.delete_state);
		// client_type is always sent as Android and has no matching field, so loadFromJson does
		// not read it back.
		json.put("client_type", "Android");
		return true;
	}
	
}
