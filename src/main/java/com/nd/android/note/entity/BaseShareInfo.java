/*
 * Maps one share link between a user, a target id and a catalog to and from sync JSON. Its keys
 * are layered on the version and timestamp keys that NoteBaseClass handles.
 */
package com.nd.android.note.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseShareInfo extends NoteBaseClass {
	private static final long serialVersionUID = 7900975747885883332L;
	public long share_to; // 共享关联表的外键
	public String catalog_id; // 共享关联表的外键
	public int share_type; // 1->文件夹共享 2->笔记本共享
	public int share_rights; // 共享类型,0可读取1可读写
	public int sns_new_shared; // 是否有未读的共享范围信息
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.share_to=json.getLong("to_id");
		// The catalog id is stored lowercased, and getString throws JSONException if the id key is
		// missing.
		this.catalog_id=json.getString("id").toLowerCase();
		this.share_type=json.getInt("share_type");
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		// share_rights and sns_new_shared are neither read nor written, so they keep their local
		// values across a round trip.
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("to_id", this.share_to);
		json.put("id", this.catalog_id);
		json.put("share_type", this.share_type);
		return true;
	}
	
}
