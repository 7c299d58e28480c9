/*
 * Reads and writes catalog rows in the tb_catalog_info table by building SQL text and handing it
 * to SqliteHelper, which runs writes through ExecSQL and reads through QuerySql. Writers return
 * the ExecSQL result, or a string resource id when an exception is caught while the statement is
 * built or run. Readers take the first row of the cursor, if there is one, and always close the
 * cursor in a finally block. Edits set edit_state and can set curr_ver, and UpdateCurrVer later
 * records the synced version and resets edit_state to NORMAL. The UpdateNoteCount overloads keep
 * the cached note_count column in step with tb_note_info.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;

public class OperCatalogInfo {

	/**
	 * 插入catalog_info，默认会更新最大版本号
	 * 
	 * @param cataloginfo
	 *            cataloginfo对象
	 */
	public static int InsertCatalogInfo(CatalogInfo cataloginfo) {
		return InsertCatalogInfo(cataloginfo, true);
	}

	/**
	 * 插入catalog_info
	 * 
	 * @param cataloginfo
	 *            cataloginfo对象
	 * @param updateCurVer
	 *            是否更新当前版本号，true 更新，false 不更新
	 * @return
	 */
	public static int InsertCatalogInfo(CatalogInfo cataloginfo,
			boolean updateCurVer) {
		// Stays at the resource id if building the statement or ExecSQL throws, so callers get a
		// nonzero error value instead of an exception.
		int ireturn = R.string.insert_cataloginfo_error;
		try {
			// 如果guid为空，需要产生一个guid
			if (cataloginfo.catalog_id.equals("")) {
				// The generated id is written back into the caller's object, so the caller can
				// read the new key after the insert.
				cataloginfo.catalog_id = PubFun.GetGUID();
			}
			// 如果为用户操作，edit_state 修改为已更改状态
			cataloginfo.edit_state = cataloginfo.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			StringBuilder sb = new StringBuilder();
			sb.append("insert into tb_catalog_info(");
			sb.append("user_id          ,");
			sb.append("catalog_id       ,");
			sb.append("catalog_belong_to,");
			sb.append("catalog_path1    ,");
			sb.append("catalog_path2    ,");
			sb.append("catalog_path3    ,");
			sb.append("catalog_path4    ,");
			sb.append("catalog_path5    ,");
			sb.append("catalog_path6    ,");
			sb.append("catalog_order    ,");
			sb.append("catalog_name     ,");
			sb.append("encrypt_flag     ,");
			sb.append("verify_data      ,");
			sb.append("curr_ver         ,");
			sb.append("create_ver       ,");
			sb.append("create_time      ,");
			sb.append("modify_time      ,");
			sb.append("delete_state     ,");
			sb.append("edit_state       ,");
			sb.append("conflict_state   ,");
			sb.append("sync_state       ,");
			sb.append("need_upload      ,");
			sb.append(" server_type   ,");
			sb.append(" moblie_flag, ");
			sb.append(" catalog_color ,");
			sb.append(" catalog_icon  )");
			sb.append("values(");
			// Numeric columns are appended bare, and text columns go through quoteValue inside
			// single quotes; a null text field becomes the text "null", because String.valueOf
			// turns null into that text.
			sb.append(" ").append(cataloginfo.user_id).append(" ,");
			sb.append("'").append(quoteValue(cataloginfo.catalog_id)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_belong_to)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path1)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path2)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path3)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path4)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path5)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.catalog_path6)).append("',");
			sb.append(" ").append(cataloginfo.catalog_order).append(" ,");
			// catalog_name and verify_data are passed to StrFun.QuotedString directly, without
			// quoteValue's String.valueOf step.
			sb.append("'")
					.append(StrFun.QuotedString(cataloginfo.catalog_name))
					.append("',");
			sb.append(" ").append(cataloginfo.encrypt_flag).append(" ,");
			sb.append("'")
					.append(StrFun.QuotedString(cataloginfo.verify_data))
					.append("',");
			// With updateCurVer false the row is stored with curr_ver 0 instead of the object's
			// value.
			if (updateCurVer) {
				sb.append(" ").append(cataloginfo.curr_ver).append(" ,");
			} else {
				sb.append(" ").append(0).append(" ,");
			}
			sb.append(" ").append(cataloginfo.create_ver).append(" ,");
			sb.append("'").append(quoteValue(cataloginfo.create_time)).append("',");
			sb.append("'").append(quoteValue(cataloginfo.modify_time)).append("',");
			sb.append(" ").append(cataloginfo.delete_state).append(" ,");
			sb.append(" ").append(cataloginfo.edit_state).append(" ,");
			sb.append(" ").append(cataloginfo.conflict_state).append(" ,");
			sb.append(" ").append(cataloginfo.sync_state).append(" ,");
			sb.append(" ").append(cataloginfo.need_upload).append(",  ");
			sb.append("'").append(quoteValue(cataloginfo.server_type)).append("',");
			sb.append(" ").append(cataloginfo.moblie_flag).append(" ,");
			
			sb.append(" ").append(cataloginfo.catalog_color).append(",");
			sb.append(" ").append(cataloginfo.catalog_icon).append(" ");
			sb.append(")");
			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 更新目录信息，默认会更新最大版本号
	 * 
	 * @param cataloginfo
	 *            需要更新的目录对象
	 */
	public static int UpdateCatalogInfo(CatalogInfo cataloginfo) {
		return UpdateCatalogInfo(cataloginfo, true);
	}

	/**
	 * 更新目录信息
	 * 
	 * @param cataloginfo
	 *            目录信息
	 * @param updateCurVer
	 *            是否更新最大版本号，true更新，false 不更新
	 * @return
	 */
	public static int UpdateCatalogInfo(CatalogInfo cataloginfo,
			boolean updateCurVer) {
		// Same error convention as the insert: the resource id is returned only when an exception
		// is caught.
		int ireturn = R.string.update_cataloginfo_error;
		try {
			cataloginfo.edit_state = cataloginfo.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			cataloginfo.edit_state = cataloginfo.edit_state;
			StringBuilder sb = new StringBuilder();
			sb.append("update tb_catalog_info set ");
			sb.append("catalog_belong_to='").append(
					quoteValue(cataloginfo.catalog_belong_to)).append("',");
			sb.append("catalog_path1    ='").append(quoteValue(cataloginfo.catalog_path1))
					.append("',");
			sb.append("catalog_path2    ='").append(quoteValue(cataloginfo.catalog_path2))
					.append("',");
			sb.append("catalog_path3    ='").append(quoteValue(cataloginfo.catalog_path3))
					.append("',");
			sb.append("catalog_path4    ='").append(quoteValue(cataloginfo.catalog_path4))
					.append("',");
			sb.append("catalog_path5    ='").append(quoteValue(cataloginfo.catalog_path5))
					.append("',");
			sb.append("catalog_path6    ='").append(quoteValue(cataloginfo.catalog_path6))
					.append("',");
			sb.append("catalog_order    = ").append(cataloginfo.catalog_order)
					.append(" ,");
			sb.append("catalog_name     ='")
					.append(StrFun.QuotedString(cataloginfo.catalog_name))
					.append("',");
			sb.append("encrypt_flag     = ").append(cataloginfo.encrypt_flag)
					.append(" ,");
			sb.append("verify_data      ='")
					.append(StrFun.QuotedString(cataloginfo.verify_data))
					.append("',");
			// When updateCurVer is false, curr_ver is left out of the SET list, so the stored
			// value stays as it is; the insert writes 0 in that case instead.
			if (updateCurVer) {
				sb.append("curr_ver         = ")
						.append(cataloginfo.curr_ver).append(" ,");
			}
			sb.append("create_ver       = ").append(cataloginfo.create_ver)
					.append(" ,");
			// An empty or null create_time keeps the stored creation time rather than blanking it.
			if (!StrFun.StringIsNullOrEmpty(cataloginfo.create_time)) {
				sb.append("create_time      ='")
						.append(quoteValue(cataloginfo.create_time)).append("',");
			}
			sb.append("modify_time      ='").append(quoteValue(cataloginfo.modify_time))
					.append("',");
			sb.append("delete_state     = ").append(cataloginfo.delete_state)
					.append(" ,");
			sb.append("edit_state       = ").append(cataloginfo.edit_state)
					.append(" ,");
			sb.append("conflict_state   = ")
					.append(cataloginfo.conflict_state).append(" ,");
			sb.append("sync_state       = ").append(cataloginfo.sync_state)
					.append(" ,");
			sb.append("need_upload      = ").append(cataloginfo.need_upload)
					.append(", ");
			sb.append("server_type = '").append(quoteValue(cataloginfo.server_type))
					.append("',");
			sb.append("catalog_color = ").append(cataloginfo.catalog_color)
					.append(",");
			sb.append("catalog_icon = ").append(cataloginfo.catalog_icon).append(", ");
			// note_count is recomputed in the same statement, counting this catalog's notes whose
			// delete_state is anything other than DELETE.
			sb.append(" note_count = (select count(*) from tb_note_info where catalog_id='")
			.append(quoteValue(cataloginfo.catalog_id)).append("' and delete_state!=")
			.append(Const.DELETE_STATE.DELETE).append(")");

			// When new_catalog_id is set, the row is matched by the old catalog_id and its key and
			// user_id are rewritten, so one statement both renames and re-owns the catalog.
			if (!StrFun.StringIsNullOrEmpty(cataloginfo.new_catalog_id)) {
				sb.append(", catalog_id='")
						.append(quoteValue(cataloginfo.new_catalog_id)).append("' ");
				sb.append(", user_id=")
						.append(cataloginfo.user_id).append(" ");
				sb.append(" where catalog_id='").append(quoteValue(cataloginfo.catalog_id))
						.append("' ");
			} else
				sb.append(" where catalog_id='").append(quoteValue(cataloginfo.catalog_id))
						.append("' ");
			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * 获取目录信息
	 * 
	 * @param
	 * @return
	 */
	public static CatalogInfo GetCatalogInfo(String catalog_id) {
		// Returns null when no row has this id; with several matches only the first row is loaded.
		CatalogInfo catalogInfo = null;
		String sqlcmd = String.format(
				"select * from tb_catalog_info where catalog_id='%s' ",
				quoteValue(catalog_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					catalogInfo = new CatalogInfo();
					catalogInfo.LoadFormCursor(cur);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return catalogInfo;
	}

	/**
	 * 判断目录是否存在
	 * 
	 * @param userid
	 * @param catalog_name
	 * @param includeDel
	 *            是否包含已被删除的目录，true 包含，false 不包含
	 * @param exclude_catalog_id
	 *            排除目录ID，即判断目录名称时候不包含此目录ID
	 * @param parentCatalog
	 *            父级目录
	 * @return
	 */
	public static boolean CatalogIsExists(long userid, String catalog_name,
			boolean includeDel, String exclude_catalog_id, String parentCatalog) {
		// Stays false when the cursor is null, so a failed query reads as "not found".
		boolean breturn = false;
		
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) as cnt from tb_catalog_info ");
		sb.append(" where catalog_name = '")
				.append(StrFun.QuotedString(catalog_name)).append("' ");
		sb.append(" and user_id = ").append(userid);
		// Rows whose moblie_flag equals PC never count as a name clash.
		sb.append(" and moblie_flag!=").append(Const.MOBILE_FLAG.PC);
		// 是否包含删除状态的目录
		if (!includeDel)
			sb.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		// 是否排除指定目录
		if (!StrFun.StringIsNullOrEmpty(exclude_catalog_id)) {
			sb.append(" and catalog_id != '").append(quoteValue(exclude_catalog_id))
					.append("' ");
		}
		// With an empty parentCatalog, no parent filter is added and names are compared across the
		// user's whole catalog tree.
		if (!StrFun.StringIsNullOrEmpty(parentCatalog)) {
			sb.append(" and catalog_belong_to = '").append(quoteValue(parentCatalog))
					.append("' ");
		}

		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// count(*) always returns exactly one row, so this comparison decides the
					// result.
					if (cur.getInt(0) > 0)
						breturn = true;
					else
						breturn = false;
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return breturn;
	}

	/**
	 * 判断目录是否存在
	 * 
	 * @param userid
	 * @param catalog_name
	 * @return
	 */
	public static boolean CatalogIsExists(long userid, String catalog_name,
			String exclude_catalog_id) {
		// Deleted catalogs are ignored, and the check is limited to catalogs whose
		// catalog_belong_to equals this fixed parent id string.
		return CatalogIsExists(userid, catalog_name, false,
				exclude_catalog_id, "00000000-0000-0000-0000-000000000000");
	}

	/**
	 * 判断指定目录在指定层级下是否存在
	 * 
	 * @param userid
	 * @param catalog_name
	 * @param exclude_catalog_id
	 * @param parentCatalog
	 *            父级目录
	 * @return
	 */
	public static boolean CatalogIsExists(long userid, String catalog_name,
			String exclude_catalog_id, String parentCatalog) {
		return CatalogIsExists(userid, catalog_name, false,
				exclude_catalog_id, parentCatalog);
	}
	
	/**
	 * 判断指定moblie_flag是否已经存在
	 * @param userid
	 * @param mobileflag
	 * @return
	 */
	public static boolean MobileFlagIsExists(long userid, int mobileflag) {
		// Unlike CatalogIsExists, deleted rows are counted too, so a soft-deleted catalog with
		// this flag still makes the result true.
		boolean breturn = false;
		
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) as cnt from tb_catalog_info ");
		sb.append(" where moblie_flag = ").append(mobileflag);
		sb.append(" and user_id = ").append(userid);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					if (cur.getInt(0) > 0)
						breturn = true;
					else
						breturn = false;
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return breturn;
	}

	/**
	 * 更新note_count字段
	 * 
	 * @param catalog_id
	 * @param user_id
	 * @return
	 */
	public static int UpdateNoteCount(String catalog_id, long user_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// A correlated subquery counts, for each updated catalog, the notes that point at it and
		// whose delete_state is NORMAL.
		sqlcmd.append(
				"update tb_catalog_info set note_count=(select count(*) from tb_note_info ")
				.append(" where catalog_id=tb_catalog_info.catalog_id and delete_state = ")
				.append(Const.DELETE_STATE.NORMAL).append(") ");
		sqlcmd.append(" where user_id=").append(user_id); // 指定用户ID
		// With no catalog_id, every non-deleted catalog of the user is refreshed; with an id, only
		// that catalog is refreshed, whatever its delete_state.
		if (!StrFun.StringIsNullOrEmpty(catalog_id)) {
			sqlcmd.append(" and catalog_id = '").append(quoteValue(catalog_id)).append("'");
		} else {
			sqlcmd.append(" and delete_state = ")
					.append(Const.DELETE_STATE.NORMAL);
		}
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	/**
	 * 更新指定目录下便签数量
	 * 
	 * @param catalog_id
	 *            目录ID
	 * @return
	 */
	public static int UpdateNoteCount(String catalog_id) {
		// Uses the user held in GlobalVar, so a user must be loaded there before this is called.
		return UpdateNoteCount(catalog_id, GlobalVar.getUserinfo().user_id);
	}

	/**
	 * 更新所有目录下便签数量
	 * 
	 * @return
	 */
	public static int UpdateNoteCount() {
		return UpdateNoteCount(null, GlobalVar.getUserinfo().user_id);
	}

	/**
	 * 根据名称 获取目录信息
	 * 
	 * @param
	 * @return
	 */
	public static CatalogInfo GetCatalogInfoByName(long userid,
			String catalog_name) {
		// Only non-deleted rows flagged MOBILE are searched; null is returned when none match.
		CatalogInfo cata = null;

		StringBuilder sb = new StringBuilder();
		sb.append("select * from tb_catalog_info ");
		sb.append(" where catalog_name = '").append(StrFun.QuotedString(catalog_name)).append("' ");
		sb.append(" and user_id = ").append(userid);
		sb.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		sb.append(" and moblie_flag=").append(Const.MOBILE_FLAG.MOBILE);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					cata = new CatalogInfo();
					cata.LoadFormCursor(cur);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return cata;
	}
	
	/**
	 * 通过moblie_flag获取目录信息
	 * @param mobileflag
	 *            目录默认标识
	 * @return
	 */
	public static CatalogInfo GetCatalogInfoByMobileFlag(long userid,
			int mobileflag) {
		// Returns null when the user has no non-deleted catalog with this flag.
		CatalogInfo cata = null;

		StringBuilder sb = new StringBuilder();
		sb.append("select * from tb_catalog_info ");
		sb.append(" where moblie_flag=")
		  .append(mobileflag);
		sb.append(" and user_id = ")
		  .append(userid);
		sb.append(" and delete_state=")
		  .append(Const.DELETE_STATE.NORMAL);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					cata = new CatalogInfo();
					cata.LoadFormCursor(cur);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return cata;
	}

	/**
	 * 获取目录最大版本号
	 * 
	 * @param
	 * @return
	 */
	public static int GetMaxVersion(long userid) {
		// The max covers all of the user's rows, deleted ones included; 0 is returned when the
		// cursor is null.
		int iMaxVer = 0;
		
		StringBuilder sb = new StringBuilder();
		sb.append("select max(curr_ver) as ver from tb_catalog_info where user_id=")
		  .append(userid);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					iMaxVer = cur.getInt(0);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iMaxVer;
	}

	/**
	 * 更新目录所有者
	 * 
	 * @param oleUserid
	 * @param newUserid
	 * @return
	 */
	public static int UpdateCatalogUserID(long oleUserid, long newUserid) {
		StringBuilder sqlcmd = new StringBuilder();
		// Only non-deleted catalogs move to the new user; deleted rows keep the old user_id.
		sqlcmd.append("update tb_catalog_info set user_id=").append(newUserid);
		sqlcmd.append(" where user_id=").append(oleUserid);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	/**
	 * 更新目录当前版本号
	 * 
	 * @param guid
	 * @param iCurrVer
	 * @return
	 */
	public static int UpdateCurrVer(String guid, int iCurrVer) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_catalog_info set curr_ver = ")
				.append(iCurrVer);
		// create_ver is set only the first time a version is recorded: with create_ver 0 and
		// iCurrVer 12 both columns become 12, and with create_ver 5 it stays 5.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ")
				.append(iCurrVer).append(" else create_ver end ");
		// Resetting edit_state to NORMAL clears the EDITED mark that the insert and update methods
		// set for user edits.
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		sqlcmd.append(" where catalog_id = '").append(quoteValue(guid)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	/**
	 * 获取默认目录ID
	 * 
	 * @param userid
	 * @return
	 */
	public static String getDefaultCatalogID(long userid) {

		// Returned as-is when no matching row exists, so callers get an empty string and not null.
		String catalogid = "";

		StringBuilder sb = new StringBuilder();
		// The delete_state filter is the literal 0 here, unlike the other methods, which use the
		// Const.DELETE_STATE constants.
		sb.append("select catalog_id from tb_catalog_info where delete_state = 0 and user_id=")
		  .append(userid);
		sb.append(" and moblie_flag = ")
		  .append(Const.MOBILE_FLAG.MOBILE_UNKOWN);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					catalogid = cur.getString(0);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return catalogid;
	}

	/**
	 * 获取最大Order值
	 * 
	 * @param user_id
	 * @return
	 */
	public static int GetMaxOrder(long user_id) {
		int ireturn = 0;
		
		StringBuilder sb = new StringBuilder();
		sb.append("select max(catalog_order) from tb_catalog_info where user_id=")
		  .append(user_id);
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// Returns one above the current maximum, so a user whose highest catalog_order
					// is 4 gets 5 for the next catalog.
					ireturn = cur.getInt(0) + 1;
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * 硬删除catalog
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static int DeleteCatalog(String catalog_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Removes the row outright, whatever its delete_state, unlike the soft delete that the
		// delete_state column records.
		sqlcmd.append("delete from tb_catalog_info where catalog_id='")
				.append(quoteValue(catalog_id)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	/**
	 * 判断指定目录是否存在
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static boolean IsExists(String catalog_id) {
		boolean bExists = false;
		String sqlcmd = String.format(
				"select catalog_id from tb_catalog_info where catalog_id='%s' ",
				quoteValue(catalog_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null) {
				// Deleted rows still count as existing, since delete_state is not filtered.
				bExists = cur.getCount() > 0;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return bExists;
	}

	/**
	 * 获取便签数量
	 * @param catalog_path
	 * @param catalog_id
	 * @return
	 */
	public static int getCatalogNoteCount(String catalog_path, String catalog_id) {
		int iCount = 0;
		
		// catalog_path is spliced in as a column name, unquoted, so it must be one of the
		// catalog_path1 to catalog_path6 columns; an empty value skips the query and returns 0.
		if(!TextUtils.isEmpty(catalog_path)){
			StringBuilder sb = new StringBuilder();
			// Sums the cached note_count of every non-deleted catalog whose chosen path column
			// holds this id, so the total depends on how fresh UpdateNoteCount has left those
			// counts.
			sb.append("select sum(note_count) from tb_catalog_info where ")
			  .append(catalog_path).append("='").append(quoteValue(catalog_id)).append("'") 
			  .append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
			Cursor cur = SqliteHelper.QuerySql(sb.toString());
			try {
				if (cur != null) {
					if (cur.getCount() > 0) {
						cur.moveToFirst();
						iCount = cur.getInt(0);
					}
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		}
		return iCount;
	}
	
	
	/**
	 * 获取当前版本号
	 * @param catalog_id
	 * @return
	 */
	public static int GetCurrVer(String catalog_id){
		// -1 marks "no such catalog", which stays apart from a real version such as 0.
		int iVer =-1;
		
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select curr_ver from tb_catalog_info where catalog_id='");
		sqlcmd.append(quoteValue(catalog_id)).append("'");
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());		
		try
		{
			if (cur != null)
			{
				if (cur.getCount() > 0)
				{
					cur.moveToFirst();
					iVer = cur.getInt(0);
				}
			}
		} finally
		{
			PubFun.CloseCursor(cur);
		}
		
		return iVer;
	}
	
	
	/**
	 * 修改目录对应的catalog_path的ID
	 * @param old_catalog_id
	 * @param new_catalog_id
	 * @return
	 */
	public static int UpdateCatalogPath(String old_catalog_id,String new_catalog_id){
		int ireturn = 0;
		
		StringBuilder sqlcmd = new StringBuilder();
		// Each of the six path columns gets its own UPDATE, so every row that has the old id at
		// any path level is rewritten to the new id.
		for(int i=1;i<=6;i++){
			sqlcmd.append("update tb_catalog_info set catalog_path").append(i).append("='").append(quoteValue(new_catalog_id))
			       .append("' where catalog_path").append(i).append("='").append(quoteValue(old_catalog_id)).append("'");
			ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
			// Stops at the first nonzero result; the updates already run before it stay applied.
			if(ireturn!=0){
				return ireturn;
			}
			// The builder is cleared so that the next pass starts a fresh statement instead of
			// appending to this one.
			sqlcmd.delete(0, sqlcmd.length());
		}
		
		// Finally re-points direct children, whose catalog_belong_to held the old id.
		sqlcmd.append("update tb_catalog_info set catalog_belong_to='").append(quoteValue(new_catalog_id))
        .append("' where catalog_belong_to='").append(quoteValue(old_catalog_id)).append("'");
		ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
		return ireturn;
	}

	/**
	 * String.valueOf lets numbers and null go through the same escaping; null becomes the text
	 * "null".
	 */
	private static String quoteValue(Object value) {
		return StrFun.QuotedString(String.valueOf(value));
	}
}
