/*
 * Reads and writes rows of the tb_note_info table for NoteInfo objects by building SQL text and
 * passing it to SqliteHelper, which runs changes through ExecSQL and queries through QuerySql.
 * Text values go inside single quotes, escaped by sqlText or StrFun.QuotedString, while numbers
 * are appended unquoted. Writers return the ExecSQL result, except that the insert and the full
 * update return a string resource id when building the statement throws. Every query closes its
 * cursor in a finally block and returns a fallback value when no row matches. Deleting by catalog
 * only marks rows as deleted, while DeleteNote removes the row itself.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.common.Const;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.NoteInfo;

public class OperNoteInfo {

	// 插入笔记信息
	public static int InsertNoteInfo(NoteInfo note) {
		// Keeps the error resource id if anything before ExecSQL throws; the exception is only
		// printed, so the caller learns of the failure through this return value.
		int ireturn = R.string.insert_noteinfo_error;
		try {
			// The generated id is written back into note, so the caller can read the new id after
			// the insert.
			if (StrFun.StringIsNullOrEmpty(note.note_id)) {// 如果没有设置笔记编号
				note.note_id = PubFun.GetGUID();
			}

			// 如果是用户操作，则认为笔记已经编辑过
			int editState = note.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			// Any edit_state set by the caller is replaced: user operations mark the note EDITED,
			// and every other source marks it NORMAL.
			note.edit_state = editState;
			note.edit_state = editState;

			// insert info
			StringBuilder sb = new StringBuilder();
			// The column list and the values list must stay in the same order, 28 entries each;
			// adding or moving a column means changing both lists together.
			sb.append("insert into tb_note_info(");
			sb.append("user_id       ,");
			sb.append("catalog_id    ,");
			sb.append("note_id       ,");
			sb.append("note_title    ,");
			sb.append("note_type     ,");
			sb.append("note_size     ,");
			sb.append("file_path     ,");
			sb.append("file_ext      ,");
			sb.append("edit_location ,");
			sb.append("note_src      ,");
			sb.append("first_item    ,");
			sb.append("share_mode    ,");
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
			sb.append("need_download, ");
			sb.append("star_level,");
			sb.append("expire_date,");
			sb.append("finish_date,");
			sb.append("finish_state,");
			sb.append("is_top)");

			sb.append("values(");
			// Numeric fields are appended bare, and text fields are wrapped in single quotes after
			// escaping.
			sb.append(" ").append(note.user_id).append(" ,");
			sb.append("'").append(sqlText(note.catalog_id)).append("',");
			sb.append("'").append(sqlText(note.note_id)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.note_title))
					.append("',");
			sb.append(" ").append(note.note_type).append(" ,");
			sb.append(" ").append(note.note_size).append(" ,");
			sb.append("'").append(sqlText(note.file_path)).append("',");
			sb.append("'").append(sqlText(note.file_ext)).append("',");
			sb.append("'").append(StrFun.QuotedString(note.edit_location))
					.append("',");
			sb.append("'").append(StrFun.QuotedString(note.note_src))
					.append("',");
			sb.append("'").append(sqlText(note.first_item)).append("',");
			sb.append(" ").append(note.share_mode).append(" ,");
			sb.append(" ").append(note.encrypt_flag).append(" ,");
			sb.append(" ").append(note.curr_ver).append(" ,");
			sb.append(" ").append(note.create_ver).append(" ,");
			sb.append("'").append(sqlText(note.create_time)).append("',");
			// An empty modify_time is filled with the current date and time before it is appended,
			// and the value stays set on the caller's note.
			if (StrFun.StringIsNullOrEmpty(note.modify_time)) {
				note.modify_time = DateTimeFun
						.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}
			sb.append("'").append(sqlText(note.modify_time)).append("',");
			sb.append(" ").append(note.delete_state).append(" ,");
			sb.append(" ").append(note.edit_state).append(" ,");
			sb.append(" ").append(note.conflict_state).append(" ,");
			sb.append(" ").append(note.sync_state).append(" ,");
			sb.append(" ").append(note.need_upload).append(" ,");
			sb.append(" ").append(note.need_download).append(" ,");
			sb.append(" ").append(note.star_level).append(" ,");
			sb.append("'").append(sqlText(note.expire_date)).append("',");
			sb.append("'").append(sqlText(note.finish_date)).append("',");
			sb.append(" ").append(note.finish_state).append(",");
			sb.append(" ").append(note.is_top).append(") ");

			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	// 更新笔记信息
	public static int UpdateNoteInfo(NoteInfo note) {
		// Passes forDownload as false, so this overload never changes curr_ver.
		return UpdateNoteInfo(note, false);
	}

	// 更新笔记信息
	// forDownload ： 是否用于下载
	public static int UpdateNoteInfo(NoteInfo note, boolean forDownload) {
		// Same failure rule as the insert: the error resource id is returned if the statement
		// cannot be built.
		int ireturn = R.string.update_noteinfo_error;
		try {
			// 如果是用户操作，则认为笔记已经编辑过
			int editState = note.Oper_Source == Const.OPER_SOURCE.USER_OPER ? Const.EDIT_STATE.EDITED
					: Const.EDIT_STATE.NORMAL;
			note.edit_state = editState;
			note.edit_state = editState;

			StringBuilder sb = new StringBuilder();
			sb.append("update tb_note_info set ");
			sb.append("note_title    ='").append(
					StrFun.QuotedString(note.note_title)).append("',");
			sb.append("note_type     = ").append(note.note_type).append(" ,");
			sb.append("note_size     = ").append(note.note_size).append(" ,");
			sb.append("file_path     ='").append(sqlText(note.file_path)).append("',");
			sb.append("file_ext      ='").append(sqlText(note.file_ext)).append("',");
			sb.append("edit_location ='").append(
					StrFun.QuotedString(note.edit_location)).append("',");
			sb.append("note_src      ='").append(
					StrFun.QuotedString(note.note_src)).append("',");
			sb.append("first_item    ='").append(sqlText(note.first_item)).append("',");
			sb.append("share_mode    = ").append(note.share_mode).append(" ,");
			sb.append("encrypt_flag  = ").append(note.encrypt_flag).append(" ,");

			// Only the download path writes curr_ver; local edits keep the stored version, which
			// is otherwise advanced through UpdateCurrVer.
			if (forDownload) {
				sb.append("curr_ver      = ").append(note.curr_ver).append(" ,");
			}

			sb.append("create_ver    = ").append(note.create_ver).append(" ,");
			// An empty create_time is left out of the set list, so the stored creation time is
			// kept rather than overwritten with an empty string.
			if (!StrFun.StringIsNullOrEmpty(note.create_time)) {
				sb.append("create_time   ='").append(sqlText(note.create_time)).append(
						"',");
			}
			if (StrFun.StringIsNullOrEmpty(note.modify_time)) {
				note.modify_time = DateTimeFun
						.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			}

			sb.append("modify_time   ='").append(sqlText(note.modify_time)).append("',");
			sb.append("delete_state  = ").append(note.delete_state).append(" ,");
			sb.append("edit_state    = ").append(note.edit_state).append(" ,");
			sb.append("conflict_state= ").append(note.conflict_state).append(
					" ,");
			sb.append("sync_state    = ").append(note.sync_state).append(" ,");
			sb.append("need_upload   = ").append(note.need_upload).append(" ,");
			sb.append("need_download = ").append(note.need_download).append(" ,");
			sb.append(" star_level=").append(note.star_level).append(" ,");
			sb.append("expire_date='").append(sqlText(note.expire_date)).append("',");
			sb.append("finish_date='").append(sqlText(note.finish_date)).append("',");
			sb.append("finish_state=").append(note.finish_state).append(",");
			sb.append("is_top=").append(note.is_top);
			// Rows are matched by note_id alone; catalog_id and user_id are not in the set list
			// and change only through UpdateCatalogID and UpdateUserID.
			sb.append(" where note_id='").append(sqlText(note.note_id)).append("' ");

			ireturn = SqliteHelper.ExecSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	// 获取笔记信息
	public static int GetNoteInfo(String note_id, NoteInfo note) {
		// Fills the caller's note and returns 0 when the row exists; otherwise returns the
		// note_delete resource id and leaves note untouched. There is no delete_state filter, so
		// rows marked deleted still load.
		String sqlcmd = String.format(
				"select * from tb_note_info where note_id='%s' ", sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note.LoadFormCursor(cur);
				return 0;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return R.string.note_delete;
	}

	// 得到note相关信息
	public static NoteInfo GetNoteInfo(String note_id) {

		// Returns null when no row has this note_id, and there is no delete_state filter here
		// either.
		NoteInfo note = null;
		String sqlcmd = String.format(
				"select * from tb_note_info where note_id='%s' ", sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				note = new NoteInfo();
				note.LoadFormCursor(cur);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return note;
	}

	// 更新笔记的目录编号
	public static int UpdateCatalogID(String oldID, String newID) {
		StringBuilder sqlcmd = new StringBuilder();
		// Moves every note in the old catalog, including rows already marked deleted.
		sqlcmd.append("update tb_note_info set catalog_id='").append(sqlText(newID))
				.append("' where catalog_id='").append(sqlText(oldID)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 更新用户编号
	public static int UpdateUserID(long oldUserid, long newUserid) {
		StringBuilder sqlcmd = new StringBuilder();
		// Only rows whose delete_state is NORMAL move to the new user id; deleted rows keep the
		// old one.
		sqlcmd.append("update tb_note_info set user_id=").append(newUserid);
		sqlcmd.append(" where user_id=").append(oldUserid);
		sqlcmd.append(" and delete_state=").append(
				Const.DELETE_STATE.NORMAL);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 更新笔记当前版本号
	// needUpdateEditState：是否更新编辑状态
	public static int UpdateCurrVer(String guid, int iCurrVer,
			boolean needUpdateEditState) {
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update tb_note_info set curr_ver = ");
		sqlcmd.append(iCurrVer);
		// create_ver is set only the first time a version arrives. For example, with create_ver 0
		// and iCurrVer 5, both columns become 5; a later call with 7 sets curr_ver to 7 and leaves
		// create_ver at 5.
		sqlcmd.append(", create_ver=case when create_ver = 0 then ").append(
				iCurrVer).append(" else create_ver end ");
		// When requested, the note goes back to NORMAL edit state, clearing the EDITED mark set by
		// a user insert or update.
		if (needUpdateEditState) {
			sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.NORMAL);
		}
		sqlcmd.append(" where note_id = '").append(sqlText(guid)).append("'");

		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 更新笔记当前版本号
	// 如果未传needUpdateEditState参数，默认为需要更新
	public static int UpdateCurrVer(String guid, int iCurrVer) {
		// Resets edit_state by default.
		return UpdateCurrVer(guid, iCurrVer, true);
	}

	// 更新笔记下载标志
	public static int UpdateNeedDownLoad(String guid, int needdownload) {
		StringBuilder sqlcmd = new StringBuilder();

		sqlcmd.append("update tb_note_info set need_download = ");
		sqlcmd.append(needdownload);
		sqlcmd.append(" where note_id = '").append(sqlText(guid)).append("'");

		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 更新笔记的删除状态
	public static int DeleteNoteByCatalogID(String catalog_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// A soft delete: rows stay in the table with delete_state DELETE and edit_state EDITED, so
		// they can still be found by note_id.
		sqlcmd.append("update tb_note_info set delete_state = ").append(
				Const.DELETE_STATE.DELETE);
		sqlcmd.append(", edit_state = ").append(Const.EDIT_STATE.EDITED);
		sqlcmd.append(" where catalog_id = '").append(sqlText(catalog_id)).append("'");
		// Rows already deleted are skipped, so a second call does not mark them edited again.
		sqlcmd.append(" and delete_state != ").append(
				Const.DELETE_STATE.DELETE);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 获取笔记最大版本号
	public static int GetNoteMaxVer(long user_id, String catalog_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Takes the maximum over all of the user's rows, including deleted ones; an empty
		// catalog_id drops the catalog filter and covers every catalog.
		sqlcmd.append("select max(curr_ver) as maxVer from tb_note_info where user_id=")
				.append(user_id);
		int iVer = 0;
		if (!TextUtils.isEmpty(catalog_id)) {
			sqlcmd.append(" and catalog_id = '").append(sqlText(catalog_id)).append("'");
		}
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				// The aggregate query returns one row even when nothing matches, so the value read
				// here is what SQLite gives for max over no rows.
				iVer = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iVer;
	}

	// 删除笔记
	public static int DeleteNote(String note_id) {
		StringBuilder sqlcmd = new StringBuilder();
		// Removes the row permanently, unlike DeleteNoteByCatalogID, which only marks rows.
		sqlcmd.append("delete from tb_note_info where note_id='").append(
				sqlText(note_id)).append("'");
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

	// 获取笔记数目
	public static int GetNoteCnt(long user_id, String catalog_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd
				.append("select count(*) as cnt from tb_note_info where user_id=")
				.append(user_id);
		// The catalog filter is always applied, even for an empty catalog_id, unlike
		// GetNoteListCount, which drops it.
		sqlcmd.append(" and catalog_id='").append(sqlText(catalog_id)).append("'");
		sqlcmd.append(" and delete_state = ").append(
				Const.DELETE_STATE.NORMAL);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iCnt = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iCnt;
	}

	// 获得当日的笔记数目
	public static int GetTodayNoteCnt(long user_id, String catalog_id) {
		int iCnt = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd
				.append("select count(*) as cnt from tb_note_info where user_id=")
				.append(user_id);
		sqlcmd.append(" and catalog_id='").append(sqlText(catalog_id)).append("'");
		// Compares only the calendar date of modify_time with today's local date, so any note
		// saved earlier today counts, whatever the hour.
		sqlcmd
				.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime') ");
		sqlcmd.append(" and delete_state = ").append(
				Const.DELETE_STATE.NORMAL);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iCnt = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return iCnt;
	}

	public static boolean IsExists(String note_id) {
		boolean ireturn = false;
		// Reports whether any row has this note_id, whatever its delete_state.
		String sqlcmd = String.format(
				"select note_id from tb_note_info where note_id='%s' ", sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				ireturn = true;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return ireturn;
	}

	public static int GetNoteListCount(long user_id, String catalog_id) {
		// An empty keyword turns off the title filter.
		return GetNoteListCount(user_id, catalog_id, "");
	}

	public static int GetNoteListCount(long user_id, String catalog_id,
			String keyWord) {
		int count = 0;

		StringBuilder sqlcmd = new StringBuilder();
		// Each optional filter ends with " and ", and the user_id condition always comes last, so
		// the where clause is complete for every mix of filters.
		sqlcmd.append("select count(note_id) as total from tb_note_info where ");
		if (!TextUtils.isEmpty(catalog_id)) {
			sqlcmd.append(" catalog_id='").append(sqlText(catalog_id)).append("' and ");
		}
		if (!TextUtils.isEmpty(keyWord)) {
			// The keyword is wrapped in % on both sides, so a title matches if it contains the
			// keyword anywhere.
			sqlcmd.append(" note_title like '%").append(
					StrFun.QuotedString(keyWord)).append("%' and ");
		}
		sqlcmd.append(" user_id = ").append(user_id);
		sqlcmd.append(" and delete_state=").append(
				Const.DELETE_STATE.NORMAL);

		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				count = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return count;
	}

	public static int GetNoteType(String note_id) {
		// Returns 0 when no row matches.
		int ireturn = 0;
		String sqlcmd = String.format(
				"select note_type from tb_note_info where note_id='%s' ",
				sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				ireturn = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	public static String GetNoteFirstItem(String note_id) {
		// Returns an empty string when no row matches.
		String first_item = "";
		String sqlcmd = String.format(
				"select first_item from tb_note_info where note_id='%s' ",
				sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				first_item = cur.getString(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return first_item;
	}

	public static long GetNoteUserId(String note_id) {
		// Returns 0 when no row matches.
		long user_id = 0;
		String sqlcmd = String.format(
				"select user_id from tb_note_info where note_id='%s' ",
				sqlText(note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				user_id = cur.getLong(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return user_id;
	}

	// 得到笔记版本号
	public static int GetCurrVer(String note_id) {
		// Starts at -1 so a missing note can be told apart from a stored version of 0.
		int iVer = -1;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select curr_ver from tb_note_info where note_id='");
		sqlcmd.append(sqlText(note_id)).append("'");

		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try {
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				iVer = cur.getInt(0);
			}
		} finally {
			PubFun.CloseCursor(cur);
		}

		return iVer;
	}

	// 转义 SQL 字符串字面量中的单引号
	private static String sqlText(Object value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal; for example
		// it's becomes it''s. Non-string values go through String.valueOf, so a null value becomes
		// the text null.
		return String.valueOf(value).replace("'", "''");
	}
}
