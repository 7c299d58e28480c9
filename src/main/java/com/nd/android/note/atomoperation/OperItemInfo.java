/*
 * Builds SQL text for the tb_item_info table and runs it through SqliteHelper: insert, update,
 * single-row lookup by item_id, owner reassignment, version update and physical delete. Insert and
 * update set edit_state from Oper_Source, so user-originated writes are flagged EDITED and other
 * sources NORMAL. UpdateCurrVer later sets edit_state back to NORMAL unless asked not to. Lookups
 * return an ItemInfo filled from the first matching row, or null. The existence checks (IsExists
 * and both fileExists overloads) all end in _fileExists. That method looks for the file
 * item_id.ext under the owning user's note document directory.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

import java.io.File;

/**
 * 操作日志项
 */


public  class OperItemInfo {
    
    /**
     * 插入一条记录
     */
    public static int InsertItemInfo(ItemInfo nd_item_info) {
		// The insert_iteminfo_error value stays as the result if anything throws before ExecSQL;
		// otherwise ExecSQL's own result is returned.
		int ireturn = R.string.insert_iteminfo_error;
		try {
			// A null or empty item_id is replaced by a new GUID written back onto the passed
			// object, so the caller can read the key that was inserted.
			nd_item_info.item_id = StrFun.StringIsNullOrEmpty(nd_item_info.item_id) ? PubFun.GetGUID()
					: nd_item_info.item_id;
			// Only USER_OPER marks the row EDITED; any other Oper_Source stores NORMAL. The value
			// is kept on the object as well as written to the row.
			nd_item_info.edit_state = nd_item_info.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			nd_item_info.edit_state = nd_item_info.edit_state;
			StringBuilder sb = new StringBuilder();
			sb.append("insert into tb_item_info(");
			sb.append("user_id       ,");
			sb.append("item_id       ,");
			sb.append("creator_id    ,");
			sb.append("item_type     ,");
			sb.append("item_ext      ,");
			sb.append("item_size     ,");
			sb.append("encrypt_flag  ,");
			sb.append("curr_ver      ,");
			sb.append("create_ver    ,");
			sb.append("create_time   ,");
			sb.append("modify_time   ,");
			sb.append("delete_state  ,");
			sb.append("edit_state    ,");
			sb.append("conflict_state,");
			sb.append("sync_state    ,");
			sb.append("need_upload   ,");
			sb.append("item_title )");
			sb.append(" values(");
			// Numeric fields are appended bare; text fields are wrapped in single quotes, most of
			// them after StrFun.QuotedString.
			sb.append(" ").append(nd_item_info.user_id).append(" ,");
			sb.append("'").append(StrFun.QuotedString(nd_item_info.item_id)).append("',");
			sb.append(" ").append(nd_item_info.creator_id).append(" ,");
			sb.append(" ").append(nd_item_info.item_type).append(" ,");
			sb.append("'").append(StrFun.QuotedString(nd_item_info.item_ext)).append("',");
			sb.append(" ").append(nd_item_info.item_size).append(" ,");
			sb.append(" ").append(nd_item_info.encrypt_flag).append(" ,");
			sb.append(" ").append(nd_item_info.curr_ver).append(" ,");
			sb.append(" ").append(nd_item_info.create_ver).append(" ,");
			sb.append("'").append(StrFun.QuotedString(nd_item_info.create_time)).append("',");
			sb.append("'").append(nd_item_info.modify_time).append("',");
			sb.append(" ").append(nd_item_info.delete_state).append(" ,");
			sb.append(" ").append(nd_item_info.edit_state).append(" ,");
			sb.append(" ").append(nd_item_info.conflict_state).append(" ,");
			sb.append(" ").append(nd_item_info.sync_state).append(" ,");
			sb.append(" ").append(nd_item_info.need_upload).append(" ,");
			sb.append("'").append(StrFun.QuotedString(nd_item_info.item_title)).append("' )");
			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ireturn;
    }
    
    /**
     * 更新一条记录
     */
    public static int UpdateItemInfo(ItemInfo nd_iteminfo) {
        // As in InsertItemInfo, the error value is returned if building or running the statement
        // throws.
        int ireturn = R.string.update_iteminfo_error;
		try {
			// Same edit_state rule as the insert: EDITED for user operations, NORMAL otherwise.
			nd_iteminfo.edit_state = nd_iteminfo.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			nd_iteminfo.edit_state = nd_iteminfo.edit_state;
			StringBuilder sb = new StringBuilder();
			sb.append("update tb_item_info set ");
			sb.append("item_type     = ").append(nd_iteminfo.item_type).append(" ,");
			sb.append("item_ext      ='").append(StrFun.QuotedString(nd_iteminfo.item_ext)).append("',");
			sb.append("item_size     = ").append(nd_iteminfo.item_size).append(" ,");
			sb.append("encrypt_flag  = ").append(nd_iteminfo.encrypt_flag).append(" ,");
			// curr_ver is only overwritten when the write comes from sync; other updates keep the
			// stored version, which UpdateCurrVer can set separately.
			if (nd_iteminfo.Oper_Source == Const.OPER_SOURCE.SYN_OPER)
				sb.append("curr_ver      = ").append((nd_iteminfo.curr_ver)).append(" ,");
			sb.append("create_ver    = ").append(nd_iteminfo.create_ver).append(" ,");
			// A null or empty create_time leaves the stored creation time as it is instead of
			// blanking it.
			if(!StrFun.StringIsNullOrEmpty(nd_iteminfo.create_time)) 
				sb.append("create_time   ='").append(StrFun.QuotedString(nd_iteminfo.create_time)).append("',");
			sb.append("modify_time   ='").append(nd_iteminfo.modify_time).append("',");
			sb.append("delete_state  = ").append(nd_iteminfo.delete_state).append(" ,");
			sb.append("edit_state    = ").append(nd_iteminfo.edit_state).append(" ,");
			sb.append("conflict_state= ").append(nd_iteminfo.conflict_state).append(" ,");
			sb.append("sync_state    = ").append(nd_iteminfo.sync_state).append(" ,");
			sb.append("need_upload   = ").append(nd_iteminfo.need_upload).append(" , ");
			sb.append("item_title    = '").append(StrFun.QuotedString(nd_iteminfo.item_title)).append("' ");
			// item_id is the key of the update and is never itself changed here; if no row has
			// this id, nothing is updated.
			sb.append(" where item_id='").append(StrFun.QuotedString(nd_iteminfo.item_id)).append("' ");
			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return ireturn;
    }
    
    /**
     * 获取一条记录信息
     */
    public static ItemInfo GetItemInfo(String item_id) {
    	// Returns null when the query gives no cursor or no rows; the cursor is closed in the
    	// finally block in every case.
    	ItemInfo s_s_ItemInfo = null;
    	String sqlcmd = String.format("select * from tb_item_info where item_id='%s' ", StrFun.QuotedString(item_id));
    	Cursor cur = SqliteHelper.QuerySql(sqlcmd);
    	try
    	{
    		if(cur != null)
    		{
    			if(cur.getCount() > 0)
    			{
    				// If several rows matched, only the first is loaded.
    				cur.moveToFirst();
        			s_s_ItemInfo = new ItemInfo();
        			s_s_ItemInfo.LoadFormCursor(cur);
    			}
    		}
    	}
    	finally
    	{
    		PubFun.CloseCursor(cur);
    	}
		return s_s_ItemInfo;
	}
    
    /**
     * 批量更改一批记录所属用户
     */
    public static int UpdateUserID(long oldUserid, long newUserid){
		// Moves each item of oldUserid whose delete_state is NORMAL to newUserid and makes
		// newUserid its creator too; rows in any other delete state keep the old owner.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_item_info set user_id=").append(newUserid);
		sqlcmd.append(", creator_id = ").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
    
    /**
     * 更新记录当前version
     */
    public static int UpdateCurrVer(String guid, int iCurrVer) {
    	// Shorthand for the three-argument form with edit_state reset to NORMAL.
    	return UpdateCurrVer(guid, iCurrVer, true);
    }
    
    /**
     * 更新items_info关联表curr_ver字段
     */
    public static int UpdateCurrVer(String guid, int iCurrVer, boolean needUpdateEditState) {
    	StringBuilder sqlcmd = new StringBuilder();
    	sqlcmd.append("update tb_item_info set curr_ver = ").append(iCurrVer);
    	// 注意create_ver：仅在为0时才设置
    	sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
    	// With true the item is marked no longer locally edited; with false the stored edit_state
    	// is kept.
    	if(needUpdateEditState)
    		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL); 
    	sqlcmd.append(" where item_id = '").append(StrFun.QuotedString(guid)).append("'");
    	return SqliteHelper.ExecSQL( sqlcmd.toString() );
	}
    
    /**
     * 物理删除一条记录
     */
    public static int DeleteItem(String item_id){
    	// Removes the row itself rather than setting delete_state; the file on disk is not touched
    	// here.
    	StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("delete from tb_item_info where item_id='").append(StrFun.QuotedString(item_id)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
    
    /**
     * 根据指定item_id判断是否存在。
     * 判断物理文件是否存在，如果不存在，依然要返回false
     * @param item_id : 指定的item_id
     * @return true : 存在
     */
    public static boolean IsExists(String item_id) {
    	boolean bExists = false;
    	StringBuilder sqlcmd = new StringBuilder();
    	sqlcmd.append("select user_id,item_id, item_ext from tb_item_info ");
    	sqlcmd.append(" where item_id='").append(StrFun.QuotedString(item_id)).append("'");
    	// Only user_id and item_ext are needed, to build the file path from the owner's user name.
    	Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
    	try {
    		if (cur != null) {
    			if(cur.getCount() > 0) {
        			cur.moveToFirst();
        	    	String item_ext = PubFun.getCursorStringByName(cur, "item_ext");
        	    	String user_id = PubFun.getCursorStringByName(cur, "user_id");
        	    	// A row whose file is missing on disk still gives false. Long.parseLong throws
        	    	// NumberFormatException if user_id is not a numeric string.
        	    	bExists = _fileExists(MainPro.GetUserName(Long.parseLong(user_id)), item_id, item_ext);
        		}
    		}
    	} finally {
    		PubFun.CloseCursor(cur);
    	}
    	return bExists;
    }
    
    /**
     * 文件是否存在
     * @param username : 用户名，用于定位文档目录
     * @param item_id : 文件名
     * @param item_ext : 文件后缀
     * @return true : 存在
     */
    private static boolean _fileExists(String username, String item_id, String item_ext) {
    	boolean bExists = false;
    	StringBuilder sbPath = new StringBuilder();
    	// getNoteDocumentPath fills sbPath; any non-zero return means no directory was found, and
    	// the result stays false.
    	int ireturn = PubFunction.getNoteDocumentPath(username, sbPath);
    	if (ireturn == 0) {
    		// Name and extension are appended straight onto the path text: item_id "abc" with
    		// item_ext "jpg" adds "abc.jpg".
    		sbPath.append(item_id).append(".").append(item_ext);
    		bExists = new File(sbPath.toString()).exists();
    	}
    	return bExists;
    }
    
    /**
     * 判断物理文件是否存在。
     * @param item : 包含指定的用户、item_id、文件后缀等信息。
     * @return true : 存在
     */
    public static boolean fileExists(ItemInfo item) {
    	// Checks the file for an ItemInfo already in hand, without reading the database.
    	return _fileExists(MainPro.GetUserName(item.user_id), item.item_id, item.item_ext);
    }
    
    /**
     * 判断对应的日志附属笔记的物理文件是否存在。
     * @param note : 包含指定的日志、item_id、文件后缀等信息。
     * @return true : 存在
     */
    public static boolean fileExists(NoteInfo note) {
    	// For a note, the file name is its first_item with the note's file_ext, under the note
    	// owner's directory.
    	return _fileExists(MainPro.GetUserName(note.user_id), note.first_item, note.file_ext);
    }
}
