/*
 * Builds raw SQL strings and runs them against a share table whose name each subclass supplies
 * through getTableName, so one set of methods serves every such table. Rows are matched by
 * user_id, catalog_id and share_to. Text values pass through toSqlLiteral for quoting, while
 * numeric fields are appended as they are. InsertShare, UpdateShare and ReplaceShare derive
 * edit_state from the operation source. UpdateCurrVer resets edit_state to normal, and
 * SetShareInfoDel sets it to edited. Those three writers return ExecSQL's result, or an error
 * string resource id if building or running the statement throws.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.BaseShareInfo;

public abstract class OperBaseShareInfo {
	/**
	 * Spliced unquoted into every statement built below.
	 */
	abstract protected String getTableName();

	/**
	 * Turns any value into a single-quoted SQL string literal via String.valueOf. A null therefore
	 * becomes the quoted text null rather than SQL NULL, and embedded quotes are doubled: ab'c
	 * becomes 'ab''c'.
	 */
	private static String toSqlLiteral(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	//插入共享记录
	public int InsertShare(BaseShareInfo catalogShare)
	{
		// Starts as the insert-error string resource id and keeps it if anything below throws;
		// otherwise it is replaced by ExecSQL's result.
		int ireturn = R.string.insert_share_error;
		try {
			//设置状态
			catalogShare.edit_state = (catalogShare.Oper_Source == Const.OPER_SOURCE.USER_OPER?Const.EDIT_STATE.EDITED:Const.EDIT_STATE.NORMAL);
			
			// edit_state was just changed on the caller's object itself: a user operation marks
			// the row edited, and any other source marks it normal.
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append(getTableName()).append("(");
			sb.append("user_id          ,"); 
			sb.append("catalog_id       ,");
	        sb.append("share_type       ,");
	        sb.append("share_to         ,");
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
	        // Numbers go in bare and text goes through toSqlLiteral, so the value order here must
	        // match the column list above exactly.
	        sb.append(" ").append(catalogShare.user_id).append(" ,");
	        sb.append(toSqlLiteral(catalogShare.catalog_id)).append(",");
	        sb.append(" ").append(catalogShare.share_type).append(" ,");
	        sb.append(" ").append(catalogShare.share_to).append(" ,");
	        sb.append(" ").append(catalogShare.curr_ver).append(" ,");
	        sb.append(" ").append(catalogShare.create_ver).append(" ,");
	        sb.append(toSqlLiteral(catalogShare.create_time)).append(",");
	        sb.append(toSqlLiteral(catalogShare.modify_time)).append(",");
	        sb.append(" ").append(catalogShare.delete_state).append(" ,");
	        sb.append(" ").append(catalogShare.edit_state).append(" ,");
	        sb.append(" ").append(catalogShare.conflict_state).append(" ,");
	        sb.append(" ").append(catalogShare.sync_state).append(" ,");
	        sb.append(" ").append(catalogShare.need_upload).append(" ");
	        sb.append(")");
	        
	        //在这里执行SQL
	        ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			// Failures are only printed, and the method still returns the error resource id.
			e.printStackTrace();
		}
		return ireturn;
	}
	
	//更新共享记录
	public int UpdateShare(BaseShareInfo catalogShare)
	{
		int ireturn = R.string.update_share_error;
		try {
			//判断是否是用户操作
			catalogShare.edit_state = (catalogShare.Oper_Source == Const.OPER_SOURCE.USER_OPER?Const.EDIT_STATE.EDITED:Const.EDIT_STATE.NORMAL);
			
			catalogShare.edit_state = catalogShare.edit_state;
			
			// Only share_type, versions, times and state flags are set; the three key columns
			// appear only in the where clause and pick the row.
			StringBuilder sb = new StringBuilder();
			sb.append("update ").append(getTableName()).append(" set ");
			
			
			sb.append("share_type    =").append(catalogShare.share_type).append(" , ");
			
			
			sb.append("curr_ver         = ").append(catalogShare.curr_ver).append(" ,");
	        sb.append("create_ver       = ").append(catalogShare.create_ver).append(" ,");
	    	// create_time is left untouched when the object has none, whereas modify_time is
	    	// always written, even as the quoted text null.
	    	if( !StrFun.StringIsNullOrEmpty(catalogShare.create_time) )
	    	    sb.append("create_time      =").append(toSqlLiteral(catalogShare.create_time)).append(",");
	        sb.append("modify_time      =").append(toSqlLiteral(catalogShare.modify_time)).append(",");
	        sb.append("delete_state     = ").append(catalogShare.delete_state).append(" ,");
	        sb.append("edit_state       = ").append(catalogShare.edit_state).append(" ,");
	        sb.append("conflict_state   = ").append(catalogShare.conflict_state).append(" ,");
	        sb.append("sync_state       = ").append(catalogShare.sync_state).append(" ,");
	        sb.append("need_upload      = ").append(catalogShare.need_upload).append(" ");
	        
	        
	        // The trailing space after need_upload keeps where separate. The key columns here are
	        // the same three that IsExists and GetShareInfo look up.
	        sb.append("where user_id=").append(catalogShare.user_id).append(" and ");
	        sb.append("catalog_id    =").append(toSqlLiteral(catalogShare.catalog_id)).append(" and ");
	        sb.append("share_to    =").append(catalogShare.share_to);
		    
			//在这里执行SQL
	        ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	//读取共享记录当前版本
	public int GetCurrVer(long user_id, long share_to, String catalog_id){
		// Stays -1 when no row matches or no cursor comes back; with several matches only the
		// first row's version is read.
		int iVer = -1;
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("select curr_ver from ").append(getTableName()).append(" where catalog_id=");
		sqlcmd.append(toSqlLiteral(catalog_id)).append(" and user_id = ").append(user_id);
		sqlcmd.append(" and share_to = ").append(share_to);
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if( cur != null)
			{
				if( cur.getCount() > 0)
				{
					cur.moveToFirst();
					iVer = cur.getInt(0);
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading throws.
			PubFun.CloseCursor(cur);
		}

		return iVer;
	}
	
	//读取共享记录
	public BaseShareInfo GetShareInfo(String catalog_id,long  share_to,long  user_id)
	{
		// Argument order is catalog_id, share_to, user_id, unlike GetCurrVer, which takes user_id
		// first.
		BaseShareInfo s = null;
		String sqlcmd = String.format("select * from %s where catalog_id=%s and share_to=%d and user_id=%d ", 
				getTableName(),toSqlLiteral(catalog_id), share_to , user_id);
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd);
			if( cur != null)
			{
				if( cur.getCount() > 0)
				{
					cur.moveToFirst();
					s = new BaseShareInfo();
					s.LoadFormCursor(cur);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		// Null when nothing matches; otherwise the first matching row, loaded through
		// LoadFormCursor.
		return s;
	}
	
	//更新共享记录的当前版本号
	public int UpdateCurrVer(BaseShareInfo s,int iCurrVer)
	{
		StringBuilder sqlcmd = new StringBuilder();
		
		// Stores the new version and clears edit_state. create_ver takes the value only while it
		// is still 0: create_ver 0 with iCurrVer 7 gives 7, while create_ver 3 stays 3.
		sqlcmd.append("update ").append(getTableName()).append(" set curr_ver = ").append(iCurrVer);
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(iCurrVer).append(" else create_ver end ");
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where  catalog_id= ").append(toSqlLiteral(s.catalog_id));
		sqlcmd.append(" and share_to = ").append(s.share_to);
		sqlcmd.append(" and user_id = ").append(s.user_id);
		// Unlike the other statements, this one also requires share_type to match, so a row stored
		// with a different type is left unchanged.
		sqlcmd.append(" and share_type = ").append(s.share_type);		
		
		
		//在这里执行SQL
		int ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
		
		// There is no try block, so an exception from ExecSQL reaches the caller instead of
		// becoming an error resource id.
		return ireturn;
	}
	
	/**
	 * 检查已经插入共享记录
	 */
	public boolean IsExists(BaseShareInfo s)
	{
		// Selects rows on the three key columns; any count above zero counts as existing, whatever
		// its delete_state.
		boolean bExists = false;
		String sqlcmd = String.format("select catalog_id from %s where user_id=%d and catalog_id = %s and share_to=%d", 
				getTableName(),s.user_id , toSqlLiteral(s.catalog_id), s.share_to );
		Cursor cur = null;
		try {
			cur = SqliteHelper.QuerySql(sqlcmd);
			if( cur != null)
			{
				int iRecordCount = cur.getCount();
				if( iRecordCount > 0 ) bExists = true;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		
		return bExists;
	}
	
	//设置共享记录移到回收站
	public int SetShareInfoDel(BaseShareInfo s)
	{
		StringBuilder sqlcmd = new StringBuilder();

		// Marks the row deleted and edited instead of removing it, so IsExists and GetShareInfo
		// still find it afterwards.
		sqlcmd.append("update ").append(getTableName()).append(" set delete_state = ").append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.EDITED);
		sqlcmd.append(" where  catalog_id= ").append(toSqlLiteral(s.catalog_id));
		sqlcmd.append(" and share_to = ").append(s.share_to);
		sqlcmd.append(" and user_id = ").append(s.user_id);
		
		//在这里执行SQL
		int ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
		return ireturn;
	}
	
	//插入共享记录
	public int ReplaceShare(BaseShareInfo catalogShare)
	{
		// SQLite's replace into first removes any row that clashes on a unique constraint, then
		// inserts. It serves both new and existing shares, as far as the table schema defines
		// those constraints.
		int ireturn = R.string.insert_share_error;
		try {
			//设置状态
			catalogShare.edit_state = (catalogShare.Oper_Source == Const.OPER_SOURCE.USER_OPER?Const.EDIT_STATE.EDITED:Const.EDIT_STATE.NORMAL);
			
			StringBuilder sb = new StringBuilder();
			sb.append("replace into ").append(getTableName()).append("(");
			sb.append("user_id          ,"); 
			sb.append("catalog_id       ,");
	        sb.append("share_type       ,");
	        sb.append("share_to         ,");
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
	        sb.append(" ").append(catalogShare.user_id).append(" ,");
	        sb.append(toSqlLiteral(catalogShare.catalog_id)).append(",");
	        sb.append(" ").append(catalogShare.share_type).append(" ,");
	        sb.append(" ").append(catalogShare.share_to).append(" ,");
	        sb.append(" ").append(catalogShare.curr_ver).append(" ,");
	        sb.append(" ").append(catalogShare.create_ver).append(" ,");
	        sb.append(toSqlLiteral(catalogShare.create_time)).append(",");
	        sb.append(toSqlLiteral(catalogShare.modify_time)).append(",");
	        sb.append(" ").append(catalogShare.delete_state).append(" ,");
	        sb.append(" ").append(catalogShare.edit_state).append(" ,");
	        sb.append(" ").append(catalogShare.conflict_state).append(" ,");
	        sb.append(" ").append(catalogShare.sync_state).append(" ,");
	        sb.append(" ").append(catalogShare.need_upload).append(" ");
	        sb.append(")");
	        
	        //在这里执行SQL
	        ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure this returns the insert-error id, the same as InsertShare.
		return ireturn;
	}
}
