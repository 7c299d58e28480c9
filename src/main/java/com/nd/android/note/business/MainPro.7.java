package com.nd.android.note.business;
import android.database.Cursor;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperNoteDict;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.NoteInfoComparator;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ImageInfo;
import com.nd.android.note.entity.NoteDict;
import com.nd.android.note.entity.NoteInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static helpers that connect server note download and search, the local note and catalog tables,
 * and catalog encrypt and sync settings. Methods that return int give 0 on success and otherwise a
 * string resource id for the message.
 */
public class MainPro {


	/**
	 * 从服务器获取最新笔记并更新到本地,不足 offset+20 条时用本地笔记补足
	 * 
	 * @param notes 返回的笔记列表
	 * @param offset 已有的笔记数,本次共取 offset+20 条
	 * @param receive
	 * @param onlyDown 为 true 时只下载,不填充 notes
	 * @return
	 */
	public static int GetNewNoteList(ArrayList<Object> notes, int offset, StringBuilder receive, boolean onlyDown) {
		// The page is always fetched from server position 0, so each call asks for everything
		// already shown plus 20 more. For example, offset 40 requests 60 notes.
		int rCount = offset + 20;
		ArrayList<NoteInfo> notelist = new ArrayList<NoteInfo>();
		int ireturn = appHttpServer.getInstance().GetNewNoteList(notelist, 0, rCount, receive);
		if (ireturn == 0) {
			NoteInfo obj = null;
			NoteInfo localNote = null;
			StringBuilder exInclude = new StringBuilder();
			int isize = notelist.size();
			int iCount = 0;
			for (int i = 0; i < isize; i++) {
				// A cancel returns at once. Notes already written stay written, and catalog note
				// counts are not refreshed on this path.
				if (GlobalVar.cancelProgress)
					return R.string.user_cancel_oper;
				obj = notelist.get(i);
				localNote = OperNoteInfo.GetNoteInfo(obj.note_id);
				// A note is written locally only when it is new here or the server version is
				// higher. Equal or older server versions leave the local copy alone.
				if ((localNote == null) || (obj.curr_ver > localNote.curr_ver)) {
					if (localNote != null) {
						// The server delete state is copied onto the local object before the
						// visibility check below, so a note deleted on the server is dropped from
						// the list even though the local row was read as normal.
						localNote.delete_state = obj.delete_state;
					}
					ireturn = _UpdateNoteForDownLoad(obj, (localNote == null) ? false : true);
					if (ireturn != 0) {
						break;
					}
				}
				// Only notes that are normal both locally and on the server are counted and added
				// to the id list.
				if (((localNote == null) || (localNote.delete_state == Const.DELETE_STATE.NORMAL)) && (obj.delete_state == Const.DELETE_STATE.NORMAL)) {
					iCount++;
					// 单引号转义,防止拼接 SQL 时被注入
					String noteId = String.valueOf(obj.note_id).replace("'", "''");
					if (exInclude.length() == 0) {
						exInclude.append("'").append(noteId).append("'");
					} else {
						exInclude.append(",'").append(noteId).append("'");
					}
				}
			}
			// Catalog note counts are recomputed once after the loop, and only when the server
			// returned something.
			if (isize > 0) {
				OperCatalogInfo.UpdateNoteCount();
			}
			// Download-only callers stop here. Local rows are updated, but notes is left
			// untouched.
			if(onlyDown){
				return ireturn;
			}
			notelist.clear();
			// When the server gives fewer visible notes than requested, newer local notes not
			// already listed fill the gap. For example, offset 0 with 12 server notes adds up to 8
			// local ones.
			if (iCount < offset + 20) {
				StringBuilder sqlcmd = new StringBuilder();
				sqlcmd.append("select note_id from tb_note_info ");
				sqlcmd.append(" where user_id = ").append(GlobalVar.getUserinfo().user_id);
				sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
				sqlcmd.append(" and note_id not in(").append(exInclude.toString()).append(") ");
				sqlcmd.append(" order by modify_time desc ");
				// The limit is the shortfall, offset + 20 - iCount. It is always positive inside
				// this branch.
				sqlcmd.append(" limit ").append(offset + 20 - iCount);
				Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
				try {
					if ((cur != null) && (cur.getCount() > 0)) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							String noteId = String.valueOf(cur.getString(0)).replace("'", "''");
							if (exInclude.length() <= 0) {
								exInclude.append("'").append(noteId).append("'");
							} else {
								exInclude.append(",'").append(noteId).append("'");
							}
							cur.moveToNext();
						}
					}
				} catch (Exception e) {
					// A read failure here only sets the error code. The caller still gets whatever
					// ids were collected so far loaded into notes.
					ireturn = R.string.get_new_notes_error;
				}
				finally {
					PubFun.CloseCursor(cur);
				}
			}

			// The final list is re-read from the local table, so server and local notes come back
			// as current rows, newest modify_time first.
			notes.clear();
			if (exInclude.length() > 0) {
				StringBuilder sqlcmd = new StringBuilder();
				sqlcmd.append("select * from tb_note_info ");
				sqlcmd.append(" where note_id in(").append(exInclude.toString()).append(") ");
				sqlcmd.append(" order by modify_time desc ");
				Cursor cur = null;
				try {
					cur = SqliteHelper.QuerySql(sqlcmd.toString());
					if ((cur != null) && (cur.getCount() > 0)) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							obj = new NoteInfo();
							obj.LoadFormCursor(cur);
							notes.add(obj);
							cur.moveToNext();
						}
					}
				}
				finally {
					PubFun.CloseCursor(cur);
				}
			}
		}
		return ireturn;
	}

	/**
	 * 搜索服务器符合条件的笔记列表
	 * 
	 * @param notes
	 * @param keyWord
	 * @param modifyTime
	 * @param rows
	 * @param progressCurr
	 * @return
	 */
	public static int SearchServerNotes(ArrayList<Object> notes, String keyWord, String modifyTime, int rows, StringBuilder progressCurr) {
		int ireturn = R.string.offline_can_not_use;
		// Server search needs a login. When offline, the offline message id is returned and notes
		// is left unchanged.
		if (!LoginPro.isLogin()) {
			return ireturn;
		}
		ArrayList<NoteInfo> notelist = new ArrayList<NoteInfo>();
		ireturn = appHttpServer.getInstance().SearchServerNotes(keyWord, 0, rows, notelist, progressCurr);
		if (ireturn == 0) {
			// Results are sorted before merging, so notes keeps the comparator's order.
			Collections.sort(notelist, new NoteInfoComparator());
			NoteInfo obj = null;
			NoteInfo localNote = null;
			int isize = notelist.size();
			for (int i = 0; i < isize; i++) {
				if (GlobalVar.cancelProgress)
					return R.string.user_cancel_oper;
				obj = notelist.get(i);
				localNote = OperNoteInfo.GetNoteInfo(obj.note_id);
				if ((localNote == null) || (obj.curr_ver > localNote.curr_ver)) {
					if (localNote != null) {
						localNote.delete_state = obj.delete_state;
					}
					ireturn = _UpdateNoteForDownLoad(obj, (localNote == null) ? false : true);
					if (ireturn != 0) {
						break;
					}
				} else {
					// When the local copy is current, its need_download flag is carried over so
					// the result reflects the local download state.
					obj.need_download = localNote.need_download;
				}
				if (((localNote == null) || (localNote.delete_state == Const.DELETE_STATE.NORMAL)) && (obj.delete_state == Const.DELETE_STATE.NORMAL))
					notes.add(obj);
			}
			notelist.clear();
			if (isize > 0) {
				OperCatalogInfo.UpdateNoteCount();
			}
		}
		return ireturn;
	}

	/**
	 * 添加子分类
	 * 
	 * @param obj
	 * @param parent
	 * @return
	 */
	public static int AddCatalogInfo(CatalogInfo obj, CatalogInfo parent) {
		int ireturn = 0;
		// Catalog names must be unique among siblings of the same parent for the current user.
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, null, parent.catalog_id)) {
			obj.user_id = GlobalVar.getUserinfo().user_id;
			obj.moblie_flag = Const.MOBILE_FLAG.MOBILE;
			obj.catalog_belong_to = parent.catalog_id;
			// The path slots hold ancestor ids from the top down, and the all-zero id marks an
			// empty slot. The child copies the parent's filled slots and puts the parent's own id
			// in the first empty one. For example, a parent whose path1 is empty gives the child
			// path1 = parent id, with the rest left empty.
			if (parent.catalog_path1.endsWith("00000000-0000-0000-0000-000000000000")) {
				obj.catalog_path1 = parent.catalog_id;
				obj.catalog_path2 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
			} else {
				obj.catalog_path1 = parent.catalog_path1;
				if (parent.catalog_path2.endsWith("00000000-0000-0000-0000-000000000000")) {
					obj.catalog_path2 = parent.catalog_id;
					obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
				} else {
					obj.catalog_path2 = parent.catalog_path2;
					if (parent.catalog_path3.endsWith("00000000-0000-0000-0000-000000000000")) {
						obj.catalog_path3 = parent.catalog_id;
						obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
						obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
						obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
					} else {
						obj.catalog_path3 = parent.catalog_path3;
						if (parent.catalog_path4.endsWith("00000000-0000-0000-0000-000000000000")) {
							obj.catalog_path4 = parent.catalog_id;
							obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
							obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
						} else {
							obj.catalog_path4 = parent.catalog_path4;
							if (parent.catalog_path5.endsWith("00000000-0000-0000-0000-000000000000")) {
								obj.catalog_path5 = parent.catalog_id;
								obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
							} else {
								obj.catalog_path5 = parent.catalog_path5;
								if (parent.catalog_path6.endsWith("00000000-0000-0000-0000-000000000000")) {
									obj.catalog_path6 = parent.catalog_id;
								}
							}
						}
					}
				}
			}
			obj.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.modify_time = obj.create_time;
			obj.catalog_order = 0;
			ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
			// Encrypt and sync settings are stored only after the insert succeeds, because they
			// are keyed by catalog_id.
			if(ireturn==0){
				//加密及同步设置
				MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
				MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 添加分类
	 * 
	 * @param obj
	 * @return
	 */
	public static int AddCatalogInfo(CatalogInfo obj) {
		int ireturn = 0;
		// A top-level catalog has the all-zero id as its parent and in every path slot.
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, null, "00000000-0000-0000-0000-000000000000")) {
			obj.user_id = GlobalVar.getUserinfo().user_id;
			obj.moblie_flag = Const.MOBILE_FLAG.MOBILE;
			obj.catalog_belong_to = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path1 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path2 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
			obj.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.modify_time = obj.create_time;
			obj.catalog_order = 0;
			ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
			if(ireturn==0){
				//加密及同步设置
				MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
				MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 修改分类
	 * 
	 * @param obj
	 * @return
	 */
	public static int ModifyCatalogInfo(CatalogInfo obj) {
		int ireturn = 0;
		obj.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		// The duplicate check passes the catalog's own id, so keeping the same name is not seen as
		// a clash with itself.
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, obj.catalog_id, obj.catalog_belong_to)) {
			ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
			if(ireturn==0){
				if (ireturn == 0) {
					//加密及同步设置
					MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
					MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
				}
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 获取分类的图标列表
	 * 
	 * @return
	 */
	public static ArrayList<ImageInfo> GetCatalogIcons() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		Cursor cur = null;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select VAL1 as code, VAL1_DESC as res_name from note_dict ");
		sqlcmd.append(" where COL_NAME = '").append(Const.COL_NAME.CATALOG_ICON).append("' ");
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ImageInfo obj = new ImageInfo();
					obj.LoadFormCursor(cur);
					images.add(obj);
					cur.moveToNext();
				}
			}
		}
		finally {
			PubFun.CloseCursor(cur);
		}
		return images;
	}

	/**
	 * 获取分类的颜色列表
	 * 
	 * @return
	 */
	public static ArrayList<ImageInfo> GetCatalogColors() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		Cursor cur = null;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select VAL1 as code, VAL1_DESC as res_name from note_dict ");
		sqlcmd.append(" where COL_NAME = '").append(Const.COL_NAME.CATALOG_COLOR).append("' ");
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ImageInfo obj = new ImageInfo();
					obj.LoadFormCursor(cur);
					images.add(obj);
					cur.moveToNext();
				}
			}
		}
		finally {
			PubFun.CloseCursor(cur);
		}
		return images;
	}

	/**
	 * 删除分类
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static int DeleteCatalog(String catalog_id) {
		CatalogInfo cat = OperCatalogInfo.GetCatalogInfo(catalog_id);
		int ireturn = 0;
		if (cat != null) {
			// Catalogs with this flag are treated as defaults and are never deleted.
			if (cat.moblie_flag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
				return R.string.default_catalog_can_not_delete;
			}
			// The catalog change and the deletion of its notes happen in one transaction. The
			// outcome is passed to endTransaction.
			SqliteHelper.beginTransaction();
			try {
				// A catalog with curr_ver above 0 is only marked deleted, keeping a row to sync
				// the deletion. One that never got a version is removed outright.
				if (cat.curr_ver > 0) {
					cat.delete_state = Const.DELETE_STATE.DELETE;
					ireturn = OperCatalogInfo.UpdateCatalogInfo(cat);
				} else {
					ireturn = OperCatalogInfo.DeleteCatalog(catalog_id);
				}
				if (ireturn == 0) {
					ireturn = OperNoteInfo.DeleteNoteByCatalogID(catalog_id);
				}
			}
			finally {
				SqliteHelper.endTransaction(ireturn);
			}
			if (ireturn == 0) {
				// Share info is removed outside the transaction, and only after it succeeded.
				ireturn = SharePro.DelShareInfo(cat.catalog_id);
			}
		}
		return ireturn;
	}

	private static int _DeleteNote(NoteInfo obj) {
		int ireturn = 0;
		// The same rule applies as for catalogs. A versioned note is marked deleted with a fresh
		// modify_time, and its share info is dropped. An unversioned note is deleted directly.
		if (obj.curr_ver > 0) {
			obj.delete_state = Const.DELETE_STATE.DELETE;
			obj.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperNoteInfo.UpdateNoteInfo(obj);
			if (ireturn != 0) {
				return ireturn;
			}
			ireturn = SharePro.DelShareInfo(obj.note_id);
		} else {
			ireturn = OperNoteInfo.DeleteNote(obj.note_id);
		}
		if (ireturn == 0) {
			ireturn = OperCatalogInfo.UpdateNoteCount(obj.catalog_id);
		}
		return ireturn;
	}

	/**
	 * 删除笔记
	 * 
	 * @param obj
	 * @return
	 */
	public static int DeleteNote(NoteInfo obj) {
		return _DeleteNote(obj);
	}

	/**
	 * 删除不同分类中的笔记
	 * 
	 * @param keyList
	 * @return
	 */
	public static int DeleteNoteList(HashSet<NoteInfo> keyList) {
		int ireturn = 0;
		Iterator<NoteInfo> it = keyList.iterator();
		NoteInfo obj = null;
		while (it.hasNext()) {
			obj = it.next();
			// This stops at the first failure. Notes deleted before it stay deleted, and the order
			// follows the HashSet iteration.
			ireturn = _DeleteNote(obj);
			if (ireturn != 0)
				break;
		}
		return ireturn;
	}

	/**
	 * 获取分类的加密设置
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static boolean GetCatalogEncrypt(String catalog_id) {
		boolean b = false;
		NoteDict obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, catalog_id);
		if (obj != null) {
			// If there is no stored setting, the result is false.
			b = Boolean.parseBoolean(obj.VAL1_DESC);
		}
		return b;
	}

	/**
	 * 获取笔记所在分类/父分类的加密设置
	 * 
	 * @param n
	 * @return
	 */
	public static boolean GetCatalogEncrypt(NoteInfo n) {
		CatalogInfo c = OperCatalogInfo.GetCatalogInfo(n.catalog_id);
		// A note whose catalog is missing is checked as if it were at the root.
		if (c == null) {
			c = new CatalogInfo();
			c.catalog_id = "00000000-0000-0000-0000-000000000000";
			c.catalog_path1 = "00000000-0000-0000-0000-000000000000";
		}
		boolean b = false;
		// The note's own catalog is checked first, then its ancestors through the path slots. A
		// true found at any level is returned.
		NoteDict obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_id);
		if (obj != null) {
			b = Boolean.parseBoolean(obj.VAL1_DESC);
			if (b)
				return b;
		}
		if (!c.catalog_path1.endsWith("00000000-0000-0000-0000-000000000000")) {
			obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path1);
			if (obj != null) {
				b = Boolean.parseBoolean(obj.VAL1_DESC);
				if (b)
					return b;
			}
			if (!c.catalog_path2.endsWith("00000000-0000-0000-0000-000000000000")) {
				obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path2);
				if (obj != null) {
					b = Boolean.parseBoolean(obj.VAL1_DESC);
					if (!b) {
						if (!c.catalog_path3.endsWith("00000000-0000-0000-0000-000000000000")) {
							obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path3);
							if (obj != null) {
								b = Boolean.parseBoolean(obj.VAL1_DESC);
								if (b)
									return b;
							}
							if (!c.catalog_path4.endsWith("00000000-0000-0000-0000-000000000000")) {
								obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path4);
								if (obj != null) {
									b = Boolean.parseBoolean(obj.VAL1_DESC);
									if (b)
										return b;
								}
								if (!c.catalog_path5.endsWith("00000000-0000-0000-0000-000000000000")) {
									obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path5);
									if (obj != null) {
										b = Boolean.parseBoolean(obj.VAL1_DESC);
									}
								}
							}
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * 获取笔记的全路径
	 * 
	 * @param note_id
	 * @return
	 */
	public static String GetNotePath(String note_id) {
		NoteInfo obj = OperNoteInfo.GetNoteInfo(note_id);
		String paths = GetCatalogPath(obj.catalog_id);
		return paths;
	}
}
