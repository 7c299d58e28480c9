/*
 * Describes one catalog of notes and converts it to and from sync JSON. loadFromJson lets
 * NoteBaseClass read the versions, timestamps and delete state first, then fills the catalog
 * fields. loadToJson writes the same keys back, so the two methods must list matching keys for a
 * round trip to work. Fields such as new_catalog_id, catalog_path, nIsRoot, server_type,
 * is_encrypt, can_sync, note_count and today_note are touched by neither method. They keep
 * whatever value was set elsewhere, for example by LoadFormCursor from a cursor column of the same
 * name.
 */
package com.nd.android.note.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogInfo extends NoteBaseClass implements Serializable{
	private static final long serialVersionUID = 1327565214593135399L;
	public String new_catalog_id="";
	public String catalog_id = "";
	public int catalog_order; // 分类排列顺序
	public int catalog_icon; // 图标Id
	public String catalog_belong_to = "";
	public String catalog_color_file = "";
	public int catalog_color;
	public String catalog_icon_file = "";
	public String catalog_path1="";
	public String catalog_path2="";
	public String catalog_path3="";
	public String catalog_path4="";
	public String catalog_path5="";
	public String catalog_path6="";
	public String catalog_name = "";
	public String catalog_path="";
	public int nIsRoot;
	public int moblie_flag;
	public String server_type="";//1->公有云,2->私有云
	public int encrypt_flag=0;
	public String verify_data="";
	public boolean is_encrypt;
	public boolean can_sync;
	public int note_count;
	public int today_note; 

	
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.catalog_belong_to=json.getString("belong_to").toLowerCase();
		this.catalog_id=json.getString("id").toLowerCase();
		// The six guid_path keys are copied one-to-one into catalog_path1 to catalog_path6 and
		// lowercased like the other ids. Any missing key throws JSONException and stops the rest
		// of the load.
		this.catalog_path1=json.getString("guid_path1").toLowerCase();
		this.catalog_path2=json.getString("guid_path2").toLowerCase();
		this.catalog_path3=json.getString("guid_path3").toLowerCase();
		this.catalog_path4=json.getString("guid_path4").toLowerCase();
		this.catalog_path5=json.getString("guid_path5").toLowerCase();
		this.catalog_path6=json.getString("guid_path6").toLowerCase();
		// The name is kept as sent, unlike the id fields above, which are lowercased.
		this.catalog_name=json.getString("name");
		this.encrypt_flag=json.getInt("encrypt_flag");
		this.verify_data=json.getString("verify_data");
		this.catalog_order=json.getInt("order");
		this.catalog_icon=json.getInt("icon_id");
		this.catalog_color=json.getInt("color");
		// The JSON key is mobile_flag while the field is moblie_flag, so a cursor column read by
		// LoadFormCursor must use the field's spelling.
		this.moblie_flag=json.getInt("mobile_flag");
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		// Nothing is lowercased on the way out, so an id set locally in mixed case is sent exactly
		// as stored.
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("belong_to", this.catalog_belong_to);
		json.put("id", this.catalog_id);
		json.put("guid_path1", this.catalog_path1);
		json.put("guid_path2", this.catalog_path2);
		json.put("guid_path3", this.catalog_path3);
		json.put("guid_path4", this.catalog_path4);
		json.put("guid_path5", this.catalog_path5);
		json.put("guid_path6", this.catalog_path6);
		json.put("name", this.catalog_name);
		json.put("encrypt_flag", this.encrypt_flag);
		json.put("verify_data", this.verify_data);
		json.put("order", this.catalog_order);
		json.put("icon_id", this.catalog_icon);
		json.put("color", this.catalog_color);
		json.put("mobile_flag", this.moblie_flag);		
		return true;
	}
	
}
