/*
 * Reads and writes rows of tb_note_x_item, each identified by a note_id and item_id pair, through
 * static methods that each build one SQL string and pass it to SqliteHelper.ExecSQL or QuerySql.
 * All quoted text values go through esc first, while numbers are appended as they are. Insert and
 * update derive edit_state from the operation source, and the version methods keep curr_ver and
 * create_ver. Queries hold their cursor only inside try/finally and close it with
 * PubFun.CloseCursor. Write methods return ExecSQL's result, and only insert and update catch
 * exceptions, returning an error string resource id instead.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.NoteXItem;

public class OperNoteXItem {

	/**
	 * Turns any value into text for a single-quoted SQL literal by doubling each single quote, so
	 * O'Neil becomes O''Neil. A null argument becomes the four letters null through
	 * String.valueOf. Numeric fields are appended unquoted and never pass through here.
	 */
	private static String esc(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 *	插入笔记与项的关系信息
	 * @param obj
	 * @return
	 */
	public static int InsertNoteXItem(NoteXItem obj){

		// Starts as the resource id of an error string and is only replaced by ExecSQL's result,
		// so any exception while building or running the statement returns that id.
		int ireturn = R.string.update_iteminfo_error;
		try {
			// Overwrites the caller's edit_state before it is written: a user operation marks the
			// row EDITED, any other source marks it NORMAL. The object passed in is changed as a
			// side effect.
			obj.edit_state  = (obj.Oper_Source == Const.OPER_SOURCE.USER_OPER)
			                ? Const.EDIT_STATE.EDITED
			                : Const.EDIT_STATE.NORMAL;			
	
			StringBuilder sbsql = new StringBuilder();
			// The column list and the values list below are positional, so a column added or moved
			// here must be added or moved at the same place in the values part.
			sbsql.append("insert into tb_note_x_item(");
			sbsql.append("user_id          ,");
			sbsql.append("note_id          ,");
			sbsql.append("item_order       ,");
			sbsql.append("item_id          ,");
			sbsql.append("item_creator     ,");
			sbsql.append("catalog_belong_to,");
			sbsql.append("item_ver         ,");
			sbsql.append("curr_ver         ,");
			sbsql.append("create_ver       ,");
			sbsql.append("create_time      ,");
			sbsql.append("modify_time      ,");
			sbsql.append("delete_state     ,");
			sbsql.append("edit_state       ,");
			sbsql.append("conflict_state   ,");
			sbsql.append("sync_state       ,");
			sbsql.append("need_upload      ,");	
			sbsql.append("need_download    )");
			sbsql.append("values(");
			sbsql.append(" ").append(obj.user_id).append(" ,");
			sbsql.append("'").append(esc(obj.note_id)).append("',");
			sbsql.append(" ").append(obj.item_order).append(" ,");
			sbsql.append("'").append(esc(obj.item_id)).append("',");
			sbsql.append(" ").append(obj.item_creator).append(" ,");
			sbsql.append("'").append(esc(obj.catalog_belong_to)).append("',");
			sbsql.append(" ").append(obj.item_ver).append(" ,");
			sbsql.append(" ").append(obj.curr_ver).append(" ,");
			sbsql.append(" ").append(obj.create_ver).append(" ,");
			sbsql.append("'").append(esc(obj.create_time)).append("',");
			sbsql.append("'").append(esc(obj.modify_time)).append("',");
			sbsql.append(" ").append(obj.delete_state).append(" ,");
			sbsql.append(" ").append(obj.edit_state).append(" ,");
			sbsql.append(" ").append(obj.conflict_state).append(" ,");
			sbsql.append(" ").append(obj.sync_state).append(" ,");
			sbsql.append(" ").append(obj.need_upload).append(" ,");
			sbsql.append(" ").append(obj.need_download).append(" )");
			ireturn = SqliteHelper.ExecSQL(sbsql.toString());
		} catch (Exception createNoteXItem) {
			createNoteXItem.printStackTrace();
		}

		return ireturn;

	}

	/**
	 *	 更新笔记与项的关系信息
	 * @param obj
	 * @return
	 */
	public static int UpdateNoteXItem(NoteXItem obj){

		int ireturn = R.string.update_iteminfo_error;
		try {
			
			// Same edit_state rule as on insert. user_id and item_creator are not in the SET list,
			// so they keep their stored values.
			obj.edit_state = (obj.Oper_Source == Const.OPER_SOURCE.USER_OPER)
			? Const.EDIT_STATE.EDITED
			: Const.EDIT_STATE.NORMAL;	

			StringBuilder sbsql = new StringBuilder();

			sbsql.append("update tb_note_x_item set ");
			sbsql.append("item_order       = ").append(obj.item_order).append(" ,");
			sbsql.append("catalog_belong_to='").append(esc(obj.catalog_belong_to)).append("',");
			sbsql.append("item_ver         = ").append(obj.item_ver).append(" ,");
			sbsql.append("curr_ver         = ").append(obj.curr_ver).append(" ,");
			sbsql.append("create_ver       = ").append(obj.create_ver).append(" ,");
			// An empty or null create_time leaves the stored creation time untouched rather than
			// blanking it. Skipping this clause keeps the comma chain valid because need_download
			// ends the list.
			if (!StrFun.StringIsNullOrEmpty(obj.create_time))
			    sbsql.append("create_time      ='").append(esc(obj.create_time)).append("',");
			sbsql.append("modify_time      ='").append(esc(obj.modify_time)).append("',");
			sbsql.append("delete_state     = ").append(obj.delete_state).append(" ,");
			sbsql.append("edit_state       = ").append(obj.edit_state).append(" ,");
			sbsql.append("conflict_state   = ").append(obj.conflict_state).append(" ,");
			sbsql.append("sync_state       = ").append(obj.sync_state).append(" ,");
			sbsql.append("need_upload      = ").append(obj.need_upload).append(" ,");
			sbsql.append("need_download    = ").append(obj.need_download).append("  ");
			// Matches on the note_id and item_id pair. When no row matches, nothing changes and no
			// row is inserted.
			sbsql.append("where note_id    ='").append(esc(obj.note_id)).append("' ");
			sbsql.append(" and  item_id    ='").append(esc(obj.item_id)).append("' ");
			ireturn = SqliteHelper.ExecSQL(sbsql.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ireturn;
	}

	/**
	 *	 获取项和笔记的关系信息.
	 * @param note_id:笔记ID
	 * @param item_id:项ID
	 * @return
	 */
	public static NoteXItem GetNoteXItem(String note_id, String item_id){
		// Returns null when no row matches. If several rows share the pair, only the first one is
		// loaded. Exceptions from the query are not caught here, but the finally block still
		// closes the cursor.
		String sqlcmd = String.format("select * from tb_note_x_item where note_id='%s' and item_id='%s' ", esc(note_id), esc(item_id));
		Cursor cur    = null;
		NoteXItem itemXnote = null;
		try
		{
			cur = SqliteHelper.QuerySql(sqlcmd);
			if(cur!=null && cur.getCount()>0)
			{
				cur.moveToFirst();
				itemXnote = new NoteXItem();
				itemXnote.LoadFormCursor(cur);
			}
		}
		finally{
			PubFun.CloseCursor(cur);
		}
		return itemXnote;
	}
	
	/**
	 * 更新笔记与项的关系的user_id
	 * @param oldUserid
	 * @param newUserid
	 * @return
	 */
	public static int UpdateUserID(long oldUserid,long newUserid){
		StringBuilder sqlcmd = new StringBuilder();
		// Moves rows from the old user id to the new one and also sets item_creator to the new id.
		// Only rows whose delete_state is NORMAL are moved; the others keep the old id.
		sqlcmd.append("update tb_note_x_item set user_id=").append(newUserid);
		sqlcmd.append(", item_creator = ").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
	/**
	 * 更新项与笔记的关系的curr_ver编辑状态改为未编辑
	 * @param note_id
	 * @param item_id
	 * @param iCurrVer
	 * @return
	 */
	public static int UpdateCurrVer(String note_id, String item_id, int iCurrVer){
		// Defaults to resetting edit_state to NORMAL along with the version.
		return UpdateCurrVer(note_id,item_id,iCurrVer,true);
	}
	public static int UpdateCurrVer(String note_id,String item_id,int iCurrVer,boolean needUpdateEditState){
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_note_x_item set curr_ver = ").append(iCurrVer);
		// create_ver is filled only the first time. With create_ver 0 and iCurrVer 7 it becomes 7,
		// while a row already holding create_ver 3 keeps 3.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		// Passing false updates the versions but keeps whatever edit_state the row has.
		if(needUpdateEditState)
			sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where note_id = '").append(esc(note_id)).append("'");
		sqlcmd.append(" and item_id = '").append(esc(item_id)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
	
	/**
	 *	 删除项和笔记的关系
	 * @param note_id:笔记ID
	 * @param item_id:项ID
	 * @return
	 */
	public static int DeletenXi(String note_id,String item_id){
		StringBuilder sqlcmd = new StringBuilder();
		// Removes the row outright rather than setting delete_state.
		sqlcmd.append("delete from tb_note_x_item where note_id='").append(esc(note_id)).append("'");
		sqlcmd.append(" and item_id='").append(esc(item_id)).append("'");

		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
	
	/**
	 * 检查指定note_id, item_id的记录在tb_note_x_item中是否存在
	 * @param note_id
	 * @param item_id
	 * @return
	 */
	public static boolean IsExists(String note_id, String item_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Only the row count matters, and a null cursor counts as not existing.
		sqlcmd.append("select note_id from tb_note_x_item where note_id='").append(esc(note_id)).append("'");
		sqlcmd.append(" and item_id='").append(esc(item_id)).append("'");

		boolean bExists = false;
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if (cur != null ) {
				if (cur.getCount() > 0)
					bExists = true;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return bExists;
	}
	
	/**
	 * 获取指定note对应的nxi记录的最大版本号
	 * @param	user_id
	 * @param	note_id
	 * @return	返回最大版本
	 */
	public static int GetNoteXItemMaxVer(long user_id, String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		int iVer = 0;
		// Scoped to one user and one note. 0 is returned when the query gives no cursor or no
		// rows.
		sqlcmd.append("select max(curr_ver) as maxVer from tb_note_x_item where user_id=").append(user_id).append(" and note_id = '").append(esc(note_id)).append("'");
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if(cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iVer = cur.getInt(0);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iVer;
	}
	
	/**
	 * 更新catalog_belong_to字段
	 */
	public static int UpdateCatalogID(String oldID,String newID) {
		StringBuilder sqlcmd = new StringBuilder();
		// Rewrites every row with the old catalog id, across all users and delete states, because
		// the WHERE clause has no other condition.
		sqlcmd.append("update tb_note_x_item set catalog_belong_to='").append(esc(newID)).append("' where catalog_belong_to='").append(esc(oldID)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());	
	}
}
