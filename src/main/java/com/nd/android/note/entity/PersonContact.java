/*
 * Represents one contact of a user, mapping its ids, uin and names to and from sync JSON and
 * exposing them through IFilterContact. The filter's name is contact_nick_name, while the contact
 * method reads and writes contact_name. As a result, setContactMethod changes the value sent under
 * the contact_name key. The spelling array and the weight are private and exist only in memory.
 */
package com.nd.android.note.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonContact extends NoteBaseClass implements IFilterContact {
	private static final long serialVersionUID = -7162462013418592213L;
	public long contact_id;// 联系人Id
	public String contact_name="";// 联系人名称(NickName)
	public String user_name="";// 用户名称
	public long uin; // oap uin
	/**
	 * This declaration hides NoteBaseClass.user_id. Code that reads user_id through a
	 * NoteBaseClass reference sees the inherited field, not the one loadFromJson sets here.
	 */
	public long user_id;
	public int contact_oap_id;
	public int contact_uint_id;
	public long contact_uin;// 联系人uin
	public String contact_user_name="";// 联系人用户名
	public String contact_nick_name = "";// 联系人显示名
	/**
	 * Because this field is private, getFields in LoadFormCursor does not return it and it is
	 * never filled from a cursor.
	 */
	private String[][] NAME_FULL_SPY; // 全拼信息
	private int weight; // 权重信息

	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		this.contact_name=json.getString("contact_name");
		this.user_name=json.getString("user_name");
		this.uin=json.getLong("uin");
		this.contact_id=json.getLong("contact_id");
		this.contact_uin=json.getLong("contact_uin");
		this.contact_user_name=json.getString("contact_user_name");
		this.contact_nick_name=json.getString("contact_nick_name");
		this.contact_oap_id=json.getInt("contact_oap_id");
		// The JSON key is contact_unit_id while the field is spelled contact_uint_id; loadToJson
		// uses the same key.
		this.contact_uint_id=json.getInt("contact_unit_id");
		
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("contact_name", this.contact_name);
		json.put("user_name", this.user_name);
		json.put("uin", this.uin);
		json.put("contact_id", this.contact_id);
		json.put("contact_uin", this.contact_uin);
		json.put("contact_user_name", this.contact_user_name);
		json.put("contact_nick_name", this.contact_nick_name);
		json.put("contact_oap_id", this.contact_oap_id);
		json.put("contact_unit_id", this.contact_uint_id);
		return true;
	}
	@Override
	public String getName() {
		// The display name comes from contact_nick_name, not from contact_name.
		return this.contact_nick_name;
	}
	@Override
	public void setName(String name) {
		this.contact_nick_name = name;
	}
	@Override
	public String[][] getNAMEFULLSPY() {
		return NAME_FULL_SPY;
	}
	@Override
	public void setNAMEFULLSPY(String[][] nameFULLSPY) {
		NAME_FULL_SPY = nameFULLSPY;
	}
	@Override
	public int getWeight() {
		return weight;
	}
	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public void setContactMethod(String email) {
		// The method value is stored in contact_name, so it replaces the name sent to the server.
		this.contact_name = email;
	}
	@Override
	public String getContactMethod() {
		return this.contact_name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PersonContact)) {
			return false;
		}
		// Two contacts are equal whenever their contact_uin values match, whatever their names;
		// any object that is not a PersonContact, including null, is unequal.
		return ((PersonContact)o).contact_uin==contact_uin;
	}
}
