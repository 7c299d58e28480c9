/*
 * Links a note to one of its items, together with the item's order, version and creator, and maps
 * that link to and from sync JSON. The note id travels as id_first and the item id as id_second.
 * Both are lowercased on read, along with belong_to. loadToJson writes the same seven keys that
 * loadFromJson reads, plus the base keys.
 */
package com.nd.android.note.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteXItem extends NoteBaseClass {
	private static final long serialVersionUID = -1698706057545609519L;
	public String note_id = "";// 笔记Id
	public String item_id = "";// 笔记项Id
	public String catalog_belong_to = "";
	public int item_order;
	public long item_creator;//创建人id
	public int item_ver;
	
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.note_id=json.getString("id_first").toLowerCase();
		this.item_id=json.getString("id_second").toLowerCase();
		this.catalog_belong_to=json.getString("belong_to").toLowerCase();
		this.item_ver=json.getInt("item_ver");
		this.item_order=json.getInt("item_order");
		// The creator id uses the key item_user_id, not user_id, which holds the record owner.
		this.item_creator=json.getLong("item_user_id");
		
		return true;
	}

	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("belong_to", this.catalog_belong_to);
		json.put("id_first", this.note_id);
		json.put("id_second", this.item_id);
		json.put("item_ver", this.item_ver);
		json.put("item_order", this.item_order);
		json.put("item_user_id", this.item_creator);
		return true;
	}
}
