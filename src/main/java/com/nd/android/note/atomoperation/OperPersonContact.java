/*
 * Reads and writes contact rows in tb_person_contact, keyed by user_id and contact_name, with each
 * static method building one SQL string for SqliteHelper. Text values are quoted through esc, and
 * numbers are appended directly. Insert fills missing timestamps and, like update, derives
 * edit_state from the operation source before writing. The version helpers let callers read the
 * highest curr_ver or one contact's curr_ver, then record a new one. The lookups return a default
 * value or null when no row matches.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.PersonContact;

public class OperPersonContact {

	/**
	 * Same quoting as OperNoteXItem.esc: each single quote is doubled, and a null argument becomes
	 * the text null.
	 */
	private static String esc(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 *	插入联系人数据基础操作
	 * @param pc：PersonContact
	 * @return
	 */
	public static int InsertPersonContact(PersonContact pc){

		// Returned unchanged when anything in the try block throws, otherwise replaced by
		// ExecSQL's result.
		int ireturn = R.string.insert_personcontact_error;
		try {

			// A user operation marks the contact EDITED, any other source NORMAL. The value is
			// written into pc itself, so the caller sees it after the call.
			pc.edit_state = (pc.Oper_Source == Const.OPER_SOURCE.USER_OPER)
			? Const.EDIT_STATE.EDITED
			: Const.EDIT_STATE.NORMAL;			

			// TextUtils.isEmpty treats null and empty alike, so either gets the current time. Both
			// stamps are stored back into pc, so the caller holds the same times that were
			// inserted.
			if(TextUtils.isEmpty(pc.create_time)){
				pc.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			if(TextUtils.isEmpty(pc.modify_time)){
				pc.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}

			StringBuilder sbsql = new StringBuilder();
			// Columns and values are matched by position, so any change here needs the same change
			// in the values part.
			sbsql.append("insert into tb_person_contact(");
			sbsql.append("user_id          ,");
			sbsql.append("uin              ,");
			sbsql.append("user_name        ,");
			sbsql.append("contact_name     ,");
			sbsql.append("contact_id     ,");
			sbsql.append("contact_uin     ,");
			sbsql.append("contact_user_name     ,");
			sbsql.append("contact_nick_name     ,");
			sbsql.append("contact_oap_id     ,");
			sbsql.append("contact_uint_id     ,");
			sbsql.append("curr_ver         ,");
			sbsql.append("create_ver       ,");
			sbsql.append("create_time      ,");
			sbsql.append("modify_time      ,");
			sbsql.append("delete_state     ,");
			sbsql.append("edit_state       ,");
			sbsql.append("conflict_state   ,");
			sbsql.append("sync_state       ,");
			sbsql.append("need_upload      )");
			sbsql.append("values(");
			sbsql.append(" ").append(pc.user_id).append(" ,");
			sbsql.append(" ").append(pc.uin).append(" ,");
			sbsql.append("'").append(esc(pc.user_name)).append("',");
			sbsql.append("'").append(esc(pc.contact_name)).append("',");
			sbsql.append(" ").append(pc.contact_id).append(",");
			sbsql.append(" ").append(pc.contact_uin).append(" ,");
			sbsql.append("'").append(esc(pc.contact_user_name)).append("',");
			sbsql.append("'").append(esc(pc.contact_nick_name)).append("',");
			sbsql.append(" ").append(pc.contact_oap_id).append(" ,");
			sbsql.append(" ").append(pc.contact_uint_id).append(" ,");
			sbsql.append(" ").append(pc.curr_ver).append(" ,");
			sbsql.append(" ").append(pc.create_ver).append(" ,");
			sbsql.append("'").append(esc(pc.create_time)).append("',");
			sbsql.append("'").append(esc(pc.modify_time)).append("',");
			sbsql.append(" ").append(pc.delete_state).append(" ,");
			sbsql.append(" ").append(pc.edit_state).append(" ,");
			sbsql.append(" ").append(pc.conflict_state).append(" ,");
			sbsql.append(" ").append(pc.sync_state).append(" ,");
			sbsql.append(" ").append(pc.need_upload).append(" ");
			sbsql.append(")");
			ireturn = SqliteHelper.ExecSQL(sbsql.toString());
		} catch (Exception createPersonContact) {
			createPersonContact.printStackTrace();
		}
		return ireturn;
	}

	/**
	 *	更新联系人数据基础操作
	 * @param pc
	 * @return
	 */
	public static int UpdatePersonContact(PersonContact pc){
		// Error resource id kept as the result if building or running the update throws.
		int ireturn = R.string.upadate_personcontact_error;					
		try {
			pc.edit_state = (pc.Oper_Source == Const.OPER_SOURCE.USER_OPER)
			? Const.EDIT_STATE.EDITED
			: Const.EDIT_STATE.NORMAL;			

			StringBuilder sbsql = new StringBuilder();
			// user_id and contact_name are both set and matched on, so this statement cannot
			// rename a contact or move it to another user. create_time is not written by an
			// update.
			sbsql.append("update tb_person_contact set ");
			sbsql.append("user_id= ").append(pc.user_id).append(" ,");
			sbsql.append("uin    = ").append(pc.uin).append(" ,");
			sbsql.append("user_name    ='").append(esc(pc.user_name)).append("',");
			sbsql.append("contact_name    ='").append(esc(pc.contact_name)).append("',");
			sbsql.append("contact_id    = ").append(pc.contact_id).append(" ,");
			sbsql.append("contact_uin    = ").append(pc.contact_uin).append(" ,");
			sbsql.append("contact_user_name    ='").append(esc(pc.contact_user_name)).append("',");
			sbsql.append("contact_nick_name    ='").append(esc(pc.contact_nick_name)).append("',");
			sbsql.append("contact_oap_id    = ").append(pc.contact_oap_id).append(" ,");
			sbsql.append("contact_uint_id    = ").append(pc.contact_uint_id).append(" ,");
			sbsql.append("curr_ver         = ").append(pc.curr_ver).append(" ,");
			sbsql.append("create_ver       = ").append(pc.create_ver).append(" ,");
			sbsql.append("modify_time      ='").append(esc(pc.modify_time)).append("',");
			sbsql.append("delete_state     = ").append(pc.delete_state).append(" ,");
			sbsql.append("edit_state       = ").append(pc.edit_state).append(" ,");
			sbsql.append("conflict_state   = ").append(pc.conflict_state).append(" ,");
			sbsql.append("sync_state       = ").append(pc.sync_state).append(" ,");
			sbsql.append("need_upload      = ").append(pc.need_upload).append(" ");
			// Rows are identified by user_id plus contact_name, not by contact_id.
			sbsql.append(" where user_id= ").append(pc.user_id).append("  and ");
			sbsql.append(" contact_name = '").append(esc(pc.contact_name)).append("' ");

			ireturn = SqliteHelper.ExecSQL(sbsql.toString());
		} catch (Exception createPersonContact) {
			createPersonContact.printStackTrace();
		}
		return ireturn;

	}

	/**
	 * 根据user_id获取联系人表当前用户最大的版本号
	 * @param user_id
	 * @return：返回最大版本号
	 */
	public static int GetMaxVer(long user_id) {
		StringBuilder sqlcmd = new StringBuilder();
		int iVer = 0;
		// Covers all of one user's contacts. 0 is returned when the query gives no cursor or no
		// rows, which a caller cannot tell apart from a stored maximum of 0.
		sqlcmd.append("select max(curr_ver) as maxVer from tb_person_contact where user_id=").append(user_id);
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
	 * 获取指定联系人的curr_ver，不存在时返回-1
	 * @param user_id
	 * @param contact_name
	 * @return
	 */
	public static int GetCurrVer(long user_id, String contact_name) {
		StringBuilder sqlcmd = new StringBuilder();
		// -1 marks a missing contact, so a stored curr_ver of 0 stays distinguishable from
		// absence.
		int iVer = -1;
		sqlcmd.append("select curr_ver from tb_person_contact where contact_name='").append(esc(contact_name)).append("' and user_id = ").append(user_id);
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
	 * 更新curr_ver字段
	 * @param pc
	 * @param iCurrVer
	 * @return
	 */
	public static int UpdateCurrVer(PersonContact pc, int iCurrVer) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_person_contact set curr_ver = ").append(iCurrVer);
		// create_ver is set only while it is still 0. For example, 0 with iCurrVer 12 becomes 12,
		// while an existing 5 stays 5.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		// This method always returns edit_state to NORMAL. The contact id, uin and names from pc
		// are copied in the same statement.
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(", contact_id = ").append(pc.contact_id);
		sqlcmd.append(", contact_uin = ").append(pc.contact_uin);
		sqlcmd.append(", contact_user_name = '").append(esc(pc.contact_user_name)).append("'");
		sqlcmd.append(", contact_nick_name = '").append(esc(pc.contact_nick_name)).append("'");
		// Matched by user_id and contact_name, so pc must carry both. Its other fields supply only
		// the values copied above.
		sqlcmd.append(" where user_id = ").append(pc.user_id).append(" and contact_name = '").append(esc(pc.contact_name)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
	
	/**
	 * 检查本地联系人表中是否已经存在该联系人记录。
	 */
	public static boolean IsExists(PersonContact pc)
	{
		// %d takes the long user_id. Only row presence is checked, and a null cursor counts as
		// absent.
		String sqlcmd = String.format("select contact_id from tb_person_contact where user_id=%d and contact_name = '%s'",pc.user_id, esc(pc.contact_name));
		
		Cursor cur    = null;
		boolean bExists = false;
		try
		{
			cur = SqliteHelper.QuerySql(sqlcmd);
			if(cur!=null)
			{
				if(cur.getCount()>0)
				{
					bExists = true;
				}
			}
		}
		finally{
			PubFun.CloseCursor(cur);
		}
		
		return bExists;
	}
	
	/**
	 * Returns 0 when the contact is missing; otherwise the value is read as an int from the first
	 * matching row.
	 */
	public static int GetContactId(long user_id, String contact_name) {
		StringBuilder sqlcmd = new StringBuilder();
		int iId = 0;
		sqlcmd.append("select contact_id from tb_person_contact where contact_name='").append(esc(contact_name)).append("' and user_id = ").append(user_id);
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if(cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iId = cur.getInt(0);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iId;
	}

	/**
	 * Returns null when nothing matches, and loads only the first matching row into a new
	 * PersonContact. The name comes first and the user id second, the reverse of GetCurrVer and
	 * GetContactId.
	 */
	public static PersonContact GetPersonContact(String contact_name, long user_id)
	{
		PersonContact p = null;
		String sqlcmd = String.format("select * from tb_person_contact where contact_name='%s' and user_id=%d ", esc(contact_name),user_id);
		Cursor cur    = null;
		try
		{
			cur = SqliteHelper.QuerySql(sqlcmd);
			if(cur!=null && cur.getCount()>0)
			{
				cur.moveToFirst();
				p = new PersonContact();							
				p.LoadFormCursor(cur);				
			}
		}
		finally{
			PubFun.CloseCursor(cur);
		}
		return p;
	}
}
