/*
 * Keeps per-user version marks in tb_catalog_version_info: one kind of row per catalog and source
 * table, and one kind per shared table with an empty catalog_belong_to. The setters write with
 * "insert or replace", so a write that clashes with the table's unique constraints replaces the
 * old row. The getters read max_ver by name from the first matching row and return 0 when nothing
 * is found.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.dbreposit.SqliteHelper;

public class OperCatalogVersionInfo
{
	/**
	 * 获取指定目录下便签的最大版本号
	 * @param user_id		用户ID
	 * @param catalog_id	目录信息
	 * @return				便签当前最大版本号
	 */
	public static int GetMaxVersion(long user_id, String catalog_id)
	{
		int iVersion = 0;
		
		StringBuilder sqlcmd = new StringBuilder();
		// No table_name filter is applied, so if a catalog has both a tb_catalog_info row and a
		// tb_note_info row, whichever comes first is read.
		sqlcmd.append("select max_ver from tb_catalog_version_info where catalog_belong_to=");
		sqlcmd.append("'").append(quoteValue(catalog_id)).append("' and user_id=").append(user_id);		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());					
		try
		{
			if (cur != null)
			{
				if (cur.getCount() > 0)
				{
					cur.moveToFirst();
					iVersion = PubFun.getCursorIntByName(cur, "max_ver");
				}
			}
		} finally
		{
			PubFun.CloseCursor(cur);
		}
		
		return iVersion;
	}
	
	/**
	 * 设置便签目录版本号状态
	 * @param user_id		用户ID
	 * @param catalog_id	目录ID
	 * @return				刷新DB成功条数
	 */
	public static int SetCatalogVersionInfo(long user_id, String catalog_id)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// The version is not passed in: the subquery takes the user's highest curr_ver across all
		// of tb_catalog_info at the moment of the write.
		sqlcmd.append("insert or replace into tb_catalog_version_info(user_id, catalog_belong_to, table_name, max_ver)");
		sqlcmd.append("values(");
		sqlcmd.append(user_id).append(",");
		sqlcmd.append("'").append(quoteValue(catalog_id)).append("',");
		sqlcmd.append("'tb_catalog_info',");
		
		// 取本地数据库中目录当前最新版本号
		sqlcmd.append("(select max(curr_ver) from tb_catalog_info where user_id=").append(user_id).append(")");
		
		sqlcmd.append(")");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}
	
	/**
	 * 设置便签最大版本号状态
	 * @param user_id		用户ID
	 * @param catalog_id	便签所属目录
	 * @param iVer	设置的最大版本号
	 * @return
	 */
	public static int SetNoteVersionInfo(long user_id, String catalog_id, int iVer)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// Same row shape as SetCatalogVersionInfo, but tagged 'tb_note_info' and storing the
		// caller's iVer.
		sqlcmd.append("insert or replace into tb_catalog_version_info(user_id, catalog_belong_to, table_name, max_ver)");
		sqlcmd.append("values(");
		sqlcmd.append(user_id).append(",");
		sqlcmd.append("'").append(quoteValue(catalog_id)).append("',");
		sqlcmd.append("'tb_note_info',");
		sqlcmd.append(iVer);
		sqlcmd.append(")");
		return SqliteHelper.ExecSQL(sqlcmd.toString());		
	}
	
	/**
	 * 设置共享信息版本号状态
	 * @param user_id		用户ID
	 * @param iVer			共享信息表当前最大版本号
	 * @param table_name	表名称
	 * @return
	 */
	public static int SetShareVersionInfo(long user_id, int iVer, String table_name)
	{
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("insert or replace into tb_catalog_version_info(user_id, catalog_belong_to,table_name, max_ver)");
		sqlcmd.append("values(");
		sqlcmd.append(user_id).append(",");
		// The empty catalog_belong_to sets shared-table rows apart from per-catalog rows, which
		// GetShareMaxVersion then finds by table_name alone.
		sqlcmd.append("'',");	// catalog_belong_to 为空
		sqlcmd.append("'").append(quoteValue(table_name)).append("',");
		sqlcmd.append(iVer);
		sqlcmd.append(")");
		return SqliteHelper.ExecSQL(sqlcmd.toString());	
	}
	
	/**
	 * 获取共享信息指定表当前最新版本号
	 * @param user_id	用户ID 
	 * @param table_name 共享表名
	 * @return 当前最大版本号
	 */
	public static int GetShareMaxVersion(long user_id, String table_name)
	{
		int iVersion = 0;
		
		StringBuilder sqlcmd = new StringBuilder();
		// Only table_name and user_id are matched, so a per-catalog row tagged with the same table
		// name could also match; the first row found is used.
		sqlcmd.append("select max_ver from tb_catalog_version_info where table_name='");
		sqlcmd.append(quoteValue(table_name)).append("' and user_id=").append(user_id);		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());					
		try
		{
			if (cur != null)
			{
				if (cur.getCount() > 0)
				{
					cur.moveToFirst();
					iVersion = PubFun.getCursorIntByName(cur, "max_ver");
				}
			}
		} finally
		{
			PubFun.CloseCursor(cur);
		}
		
		return iVersion;
	}

	private static String quoteValue(Object value)
	{
		return StrFun.QuotedString(String.valueOf(value));
	}
}
