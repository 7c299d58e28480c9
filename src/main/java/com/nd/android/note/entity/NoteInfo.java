/*
 * Represents one note and converts it to and from sync JSON after NoteBaseClass has handled the
 * version, timestamp and delete keys. catalog_id travels as belong_to and note_id as id; both are
 * lowercased on read, along with first_item. file_path, edit_location, first_item_file, the item
 * lists, share_mode and head_content are never read from or written to the JSON.
 */
package com.nd.android.note.entity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteInfo extends NoteBaseClass implements Serializable {	
	private static final long serialVersionUID = 9107005575632845489L;
	public String  catalog_id="";
	public String  note_id="";
	public int     note_type;
	public String  note_title="";
	public int note_size;
	public String  note_src="";
	public String  first_item="";
	public File first_item_file= null;
	public String  file_path="";
	public String file_ext="";
	public String  edit_location="";
	public String  expire_date="";
	public int     encrypt_flag;
	public int owner_id;
	public int from_id; 
	public int star_level; // 星级评分
	public int finish_state; // 0->未完成 1->完成
	public String finish_date=""; // 完成日期
	/**
	 * Both item lists start out null, and neither JSON method creates them.
	 */
	public ArrayList<ItemInfo> original_items;	
	public ArrayList<ItemInfo> items;
	public int is_top;//是否置顶
	/**
	 * Static constants for is_top; CloneTo skips static fields, so these are never copied.
	 */
	public static final int TOP=1;
	public static final int NOT_TOP=0;
	/** 共享笔记相关属性 **/
	public int share_mode;		//笔记的共享方式： 0 无共享   1 我发送 的共享笔记
	public String head_content;
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.catalog_id=json.getString("belong_to").toLowerCase();
		this.note_id=json.getString("id").toLowerCase();
		this.note_title=json.getString("title");
		this.note_type=json.getInt("note_type");
		this.note_size=json.getInt("note_size");
		this.note_src=json.getString("note_src");
		this.first_item=json.getString("first_item").toLowerCase();
		this.file_ext=json.getString("file_ext");
		this.encrypt_flag=json.getInt("encrypt_flag");
		this.owner_id=json.getInt("owner_id");
		this.from_id=json.getInt("from_id");
		this.star_level=json.getInt("star_level");
		// optInt returns 0, which is NOT_TOP, when is_top is absent or not numeric. Every other
		// key read here except the two dates below is required.
		this.is_top = json.optInt("is_top");
		// A missing or JSON-null expired_date becomes the zero timestamp 0000-00-00 00:00:00
		// instead of throwing, so expire_date is never null after a load; finish_date below
		// follows the same rule.
		if (!json.isNull("expired_date")) {
			this.expire_date=json.getString("expired_date");
		}else {
			this.expire_date="0000-00-00 00:00:00";
		}
		if (!json.isNull("finish_date")) {
			this.finish_date=json.getString("finish_date");
		}else{
			this.finish_date="0000-00-00 00:00:00";
		}
		this.finish_state=json.getInt("finish_state");
		
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("belong_to", this.catalog_id);
		json.put("id", this.note_id);
		json.put("title", this.note_title);
		json.put("note_type", this.note_type);
		json.put("note_size", this.note_size);
		json.put("note_src", this.note_src);
		json.put("first_item", this.first_item);
		json.put("file_ext", this.file_ext);
		json.put("encrypt_flag", this.encrypt_flag);
		json.put("owner_id", this.owner_id);
		json.put("from_id", this.from_id);
		json.put("star_level", this.star_level);
		// The field is expire_date but the key is expired_date, matching the read side. An empty
		// expire_date is sent as it is, with no fallback.
		json.put("expired_date", this.expire_date);
		// put replaces an existing key, so the check below overwrites this value. A null
		// finish_date would otherwise remove the key, because JSONObject.put with null removes the
		// mapping.
		json.put("finish_date", this.finish_date);
		// An empty finish_date is sent as the zero timestamp.
		if (this.finish_date == null || this.finish_date.length() == 0) {
			json.put("finish_date", "0000-00-00 00:00:00");
		}
		json.put("finish_state", this.finish_state);
		json.put("is_top", this.is_top);
		return true;
	}

}
