/*
 * Maps a catalog share addressed by contact name to and from sync JSON, adding user_id,
 * contact_name, id and share_type to the base keys.
 */
package com.nd.android.note.entity;

import org.json.JSONException;
import org.json.JSONObject;

// 分享笔记本
public class TempShare extends NoteBaseClass{ 
	private static final long serialVersionUID = -6817011552972495034L;
	/**
	 * contact_name has no default value, so if it is never set it is null and JSONObject.put drops
	 * the key on write.
	 */
	public String contact_name;
	public String catalog_id; // 共享关联表的外键
	public int share_type; // 1->文件夹共享 2->笔记本共享
	
	
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.contact_name=json.getString("contact_name");
		this.catalog_id=json.getString("id").toLowerCase();
		this.share_type=json.getInt("share_type");
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("contact_name", this.contact_name);
		json.put("id", this.catalog_id);
		json.put("share_type", this.share_type);
		return true;
	}
	

}
