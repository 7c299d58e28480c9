/*
 * Builds and runs raw SQL against tb_temp_share, where one row is identified by the four values
 * user_id, contact_name, catalog_id and share_type. Text values pass through sqlText for quoting,
 * while numeric fields are appended as they are. The insert and update paths write edit_state onto
 * the given entity from its Oper_Source before building the SQL. UpdateCurrVer instead resets
 * edit_state to NORMAL and fills create_ver only once. GetMaxVer and GetCurrVer read version
 * numbers back.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.TempShare;

public class OperTempShare {

	/**
	 * Turns any value into a single-quoted SQL literal with embedded quotes doubled, e.g. it's
	 * becomes 'it''s'; a null value goes through String.valueOf first and so ends up as the text
	 * 'null'.
	 */
	private static String sqlText(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * 向数据库插入临时共享人
	 * @param ts 临时共享人实体
	 * @return 业务操作结果
	 */
	public static int InsertTempShare(TempShare ts)
	{
		// Stays as this error string resource id unless ExecSQL completes; any exception while
		// building or running the SQL is printed and this id is returned.
		int returnValue = R.string.insert_tempshare_error;
		try
		{
			//设置本地编辑状态
			ts.edit_state = (ts.Oper_Source==Const.OPER_SOURCE.USER_OPER)?Const.EDIT_STATE.EDITED:Const.EDIT_STATE.NORMAL;

			// edit_state has already been written onto the caller's entity at this point, so the
			// caller sees EDITED for user operations and NORMAL for any other source, even if the
			// SQL later fails.
			StringBuilder sb = new StringBuilder();

			// SQLite's replace into removes any existing row that conflicts on a unique or primary
			// key before inserting, so this also overwrites when such a constraint covers the row.
			sb.append("replace into tb_temp_share(");
			sb.append("user_id          ,");
			sb.append("share_type              ,");
			sb.append("contact_name        ,");
			sb.append("catalog_id     ,");
			sb.append("curr_ver         ,");
			sb.append("create_ver       ,");
			sb.append("create_time      ,");
			sb.append("modify_time      ,");
			sb.append("delete_state     ,");
			sb.append("edit_state       ,");
			sb.append("conflict_state   ,");
			sb.append("sync_state       ,");
			sb.append("need_upload      )");
			sb.append("values(");		
			// Numeric columns are concatenated unquoted, while contact_name, catalog_id and the
			// two times go through sqlText; the value order must match the column list above.
			sb.append(" ").append(ts.user_id).append(" ,");			
			sb.append(" ").append(ts.share_type).append(" ,");
			sb.append(sqlText(ts.contact_name)).append(",");
			sb.append(sqlText(ts.catalog_id)).append(",");
			sb.append(" ").append(ts.curr_ver).append(" ,");
			sb.append(" ").append(ts.create_ver).append(" ,");
			sb.append(sqlText(ts.create_time)).append(",");		
			sb.append(sqlText(ts.modify_time)).append(",");
			sb.append(" ").append(ts.delete_state).append(" ,");
			sb.append(" ").append(ts.edit_state).append(" ,");
			sb.append(" ").append(ts.conflict_state).append(" ,");
			sb.append(" ").append(ts.sync_state).append(" ,");
			sb.append(" ").append(ts.need_upload).append(" ");			
			sb.append(")");

			returnValue = SqliteHelper.ExecSQL(sb.toString());	

		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return returnValue;
	}
	
	/**
	 * 修改数据库储存的临时共享人
	 * @param ts 临时共享人实体
	 * @return 业务操作结果
	 */
	public static int UpdateTempShare(TempShare ts)
	{
		// Also returned when an exception is caught.
		int returnValue = R.string.upadate_personcontact_error;		
		try
		{
			ts.edit_state = (ts.Oper_Source==Const.OPER_SOURCE.USER_OPER)?Const.EDIT_STATE.EDITED:Const.EDIT_STATE.NORMAL;
			
			StringBuilder sb = new StringBuilder();
			// Rewrites every column except create_time, so the original creation time stays in
			// place.
			sb.append("update tb_temp_share set ");
			sb.append("user_id= ").append(ts.user_id).append(" ,");
			sb.append("share_type    = ").append(ts.share_type).append(" ,");
			sb.append("contact_name    =").append(sqlText(ts.contact_name)).append(",");
			sb.append("catalog_id    =").append(sqlText(ts.catalog_id)).append(",");
			sb.append("curr_ver         = ").append(ts.curr_ver).append(" ,");
			sb.append("create_ver       = ").append(ts.create_ver).append(" ,");
			sb.append("modify_time      =").append(sqlText(ts.modify_time)).append(",");
			sb.append("delete_state     = ").append(ts.delete_state).append(" ,");
			sb.append("edit_state       = ").append(ts.edit_state).append(" ,");
			sb.append("conflict_state   = ").append(ts.conflict_state).append(" ,");
			sb.append("sync_state       = ").append(ts.sync_state).append(" ,");
			sb.append("need_upload      = ").append(ts.need_upload).append(" ");					
			// The key columns are matched on the same values they are set to, so a row keeps its
			// key; if no row matches, nothing is written.
			sb.append(" where user_id= ").append(ts.user_id).append("  and ");
			sb.append(" contact_name = ").append(sqlText(ts.contact_name)).append(" and ");
			sb.append(" catalog_id = ").append(sqlText(ts.catalog_id)).append(" and ");
			sb.append(" share_type = ").append(ts.share_type);	
			returnValue = SqliteHelper.ExecSQL(sb.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}   
	
	/**
	 * 获取与用户相关的临时共享人中同步最大版本号
	 * @param user_id 用户ID
	 * @return 最大版本号
	 */
	public static int GetMaxVer(long user_id)
	{
		// max() always yields exactly one row, so getCount() is positive even for a user with no
		// entries. The 0 default is kept only when no cursor comes back; a user without rows
		// reaches getInt with a NULL max.
		int version = 0 ;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select max(curr_ver) as maxVer from tb_temp_share where user_id=").append(user_id);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if(cur==null) return version;
			if(cur.getCount()>0)
			{
				cur.moveToFirst();
				version = cur.getInt(0);
			}
		} finally {
			// Runs on every path, including the early return above.
			PubFun.CloseCursor(cur);
		}
		return version;
	}    

	/**
	 * 获取某指定条件下的临时共享人实体
	 * @param ts 想要查找的临时共享人实体
	 * @return 记录是否存在
	 */
	public static boolean GetTempShare(TempShare ts)
	{		
		// On a hit the first row is loaded back into ts itself, so the caller reads the result
		// from the object it passed in.
		boolean isExist = false;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_temp_share where user_id=");
		sqlcmd.append(ts.user_id).append(" and contact_name = ").append(sqlText(ts.contact_name));
		sqlcmd.append(" and catalog_id = ").append(sqlText(ts.catalog_id));
		sqlcmd.append(" and share_type = ").append(ts.share_type);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if(cur==null) return false;
			if(cur.getCount()>0)
			{
				isExist = true;
				cur.moveToFirst();
				ts.LoadFormCursor(cur);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return isExist;
	}    
	

	/**
	 * 获取临时共享人的当前同步版本号
	 * @param user_id 用户ID
	 * @param contact_name 分享人名称
	 * @param catalog_id 记事本Id
	 * @param share_type 临时共享类型
	 * @return 临时共享人的当前同步版本号
	 */
	public static int GetCurrVer(long user_id, String contact_name, String catalog_id, int share_type)
	{
		// -1 marks no matching row or no cursor, keeping it apart from a stored version of 0.
		int version = -1 ;      
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select curr_ver from tb_temp_share where contact_name=").append(sqlText(contact_name)).append(" and user_id = ").append(user_id);
		sqlcmd.append(" and catalog_id = ").append(sqlText(catalog_id));
		sqlcmd.append(" and share_type = ").append(share_type);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if(cur==null) return version;
			if(cur.getCount()>0)
			{
				cur.moveToFirst();
				version = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return version;
	}  
	
	/**
	 * 更新临时共享人当前版本号
	 * <p>
	 * 根据当前版本号判断记录是否由未由create_ver更新为创建版本号,若未更新，此次更新默认为新增临时共享人。
	 * @param ts 临时共享人实体
	 * @return 业务操作结果
	 */
	public static int UpdateCurrVer(TempShare ts)
	{
		// There is no try here, so unlike the insert and update methods any exception from ExecSQL
		// reaches the caller.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_temp_share set curr_ver = " ).append(ts.curr_ver);
		// The case expression fills create_ver only while it is 0. With create_ver 0 and curr_ver
		// 15, both become 15; a later call with curr_ver 20 changes curr_ver alone and leaves
		// create_ver at 15.
		sqlcmd.append(", create_ver=case when create_ver = 0 then " ).append(ts.curr_ver).append(" else create_ver end ");
		// Marks the row as no longer locally edited, while delete_state is taken from the entity.
		sqlcmd.append(", edit_state = " ).append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(", delete_state = ").append(ts.delete_state);
		sqlcmd.append(" where user_id = ").append(ts.user_id).append(" and ");
		sqlcmd.append("contact_name = ").append(sqlText(ts.contact_name));
		sqlcmd.append(" and share_type = ").append(ts.share_type);
		sqlcmd.append(" and catalog_id = ").append(sqlText(ts.catalog_id));
		
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}    
}
