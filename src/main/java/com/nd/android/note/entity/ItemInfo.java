/*
 * Represents one item of a note and maps it to and from sync JSON on top of the base version
 * fields. loadFromJson reads the owning note's id from belong_to and the item's own id from id,
 * lowercasing both. loadToJson writes the same keys and also adds stream_type, a MIME type derived
 * from item_ext.
 */
package com.nd.android.note.entity;

import com.nd.android.common.MIMEFun;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo extends NoteBaseClass {
	private static final long serialVersionUID = 3154118989863779869L;
    public String  item_id = "";
    public String  item_ext = "";
    public int   item_type;
    
    /**
     * file_path is used by neither JSON method and keeps its local value.
     */
    public String file_path="";//文件路径
    public String item_title = "";//项标题
    public String note_id = "";//笔记ID
    public long creator_id;//创建人id
    public int encrypt_flag ;//加密标志 0 未加密；1 加密
    public int item_size;//项大小 单位为字节
    
	@Override
	public boolean loadFromJson(JSONObject json) throws JSONException {
		super.loadFromJson(json);
		this.user_id=json.getLong("user_id");
		// Here belong_to holds the owning note's id, whereas in CatalogInfo the same key holds the
		// parent catalog.
		this.note_id=json.getString("belong_to").toLowerCase();
		this.item_id=json.getString("id").toLowerCase();
		this.item_type=json.getInt("item_type");
		this.item_ext=json.getString("file_ext");
		this.creator_id=json.getLong("create_user_id");
		this.encrypt_flag=json.getInt("encrypt_flag");
		this.item_title=json.getString("title");
		this.item_size=json.getInt("file_size");
		return true;
	}
	@Override
	public boolean loadToJson(JSONObject json) throws JSONException {
		super.loadToJson(json);
		json.put("user_id", user_id);
		json.put("belong_to", this.note_id);
		json.put("id", this.item_id);	
		json.put("file_ext", this.item_ext);	
		json.put("item_type", this.item_type);
		json.put("create_user_id", this.creator_id);
		json.put("encrypt_flag", this.encrypt_flag);
		json.put("title", this.item_title);	
		json.put("file_size", this.item_size);
		// stream_type is only sent, never read back. It is computed from item_ext at write time,
		// so changing item_ext changes the MIME type that is sent.
		json.put("stream_type", MIMEFun.getMIMEType(this.item_ext));
		return true;
	}
	
	
}
