package com.nd.android.note.business;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperCatalogVersionInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperUserInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import java.util.ArrayList;

public class MainPro {

	// //////////////////////////////////////////////////////////////////////////////////////
	// 笔记的相关操作
	// //////////////////////////////////////////////////////////////////////////////////////
	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, PageInfo pi, boolean bCatalog, long user_id) {
		return GetNoteList(datalist, catalog, null, pi, bCatalog, user_id);
	}

	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, String keyWord, PageInfo pi, boolean bCatalog,
			long user_id) {
		int ireturn = 0;
		// datalist is always cleared first, so on an error the caller gets only what was loaded
		// before the failure.
		datalist.clear();
		// A null catalog means all catalogs of the current global user. The empty catalog_id then
		// leaves out the catalog filter below.
		if (catalog == null) {
			catalog = new CatalogInfo();
			catalog.catalog_id = "";
			catalog.user_id = GlobalVar.getUserinfo().user_id;
		}

		// 插入子账本
		// 分页在子账本上无效
		if (bCatalog
				&& !catalog.catalog_id
						.equals("00000000-0000-0000-0000-000000000000")
				&& pi.offset == 0)
			ireturn = _GetCatalogList(datalist, catalog.catalog_id, null, false,
					null, user_id);

		// A failure while loading sub-catalogs skips the note query, and that error code is
		// returned.
		if (ireturn == 0) {
			StringBuilder sqlcmd = new StringBuilder();

			sqlcmd.append("select * from tb_note_info where ");

			// 搜索范围为全部账本时，不加入账本选择
			if (!TextUtils.isEmpty(catalog.catalog_id))
				sqlcmd.append("catalog_id='").append(
						catalog.catalog_id.replace("'", "''")).append("' and ");

			sqlcmd.append(" user_id = ").append(catalog.user_id);
			sqlcmd.append(" and delete_state=").append(
					Const.DELETE_STATE.NORMAL);

			// 关键字中的单引号需转义
			if (!TextUtils.isEmpty(keyWord))
				sqlcmd.append(" and note_title like '%").append(
						keyWord.replace("'", "''")).append("%'");

			// Top notes come first. The rest are grouped by modify month in pi.order, then sorted
			// by pi.sort_by, which is placed into the SQL unescaped.
			sqlcmd.append(" order by ifnull(is_top,0) desc , strftime(\"%Y-%m\","
					+ "modify_time"
					+ ") "
					+ pi.order
					+ ",");
			sqlcmd.append(pi.sort_by).append(" ").append(pi.order);
			sqlcmd.append(" limit ").append(pi.limit).append(" offset ").append(
					pi.offset);

			Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
			try {
				if (cur != null && cur.getCount() > 0) {
					for (cur.moveToFirst(); !cur.isAfterLast(); cur
							.moveToNext()) {
						NoteInfo obj = new NoteInfo();
						obj.LoadFormCursor(cur);
						datalist.add(obj);
					}
				}
			} catch (Exception err) {
				// Returns a string resource id as the error code. Zero means success throughout
				// this class.
				ireturn = R.string.get_notelist_error;
			} finally {
				PubFun.CloseCursor(cur);
			}
		}

		return ireturn;
	}

	public static int GetNoteListCount(String catalog_id) {
		return GetNoteListCount(catalog_id, null);
	}

	public static int GetNoteListCount(String catalog_id, String keyWord) {
		return OperNoteInfo.GetNoteListCount(
				GlobalVar.getUserinfo().user_id, catalog_id, keyWord);
	}

	// 获取笔记内容
	public static int GetNoteInfo(NoteInfo note) {
		int ireturn = OperNoteInfo.GetNoteInfo(note.note_id, note);
		if (ireturn == 0) {
			if (note.items == null)
				note.items = new ArrayList<ItemInfo>();
			else
				note.items.clear();

			if (note.original_items == null)
				note.original_items = new ArrayList<ItemInfo>();
			else
				note.original_items.clear();

			StringBuilder sqlcmd = new StringBuilder();

			sqlcmd
					.append("select i.* from tb_item_info i left join tb_note_x_item x on i.item_id=x.item_id ");
			sqlcmd.append("where x.note_id='").append(
					note.note_id.replace("'", "''")).append("' ");
			sqlcmd.append(" and x.delete_state = ").append(
					Const.DELETE_STATE.NORMAL);

			sqlcmd.append(" order by x.item_order asc ");

			Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
			try {
				if (cur != null && cur.getCount() > 0) {

					// The item whose id matches note.first_item is held back and put at index 0 of
					// both lists. If no item matches, an empty ItemInfo is put there instead.
					cur.moveToFirst();
					ItemInfo firstItem = new ItemInfo();
					while (!cur.isAfterLast()) {
						ItemInfo obj = new ItemInfo();
						obj.LoadFormCursor(cur);
						obj.edit_state = Const.EDIT_STATE.NORMAL;
						if (obj.item_id.equals(note.first_item))
							obj.CloneTo(firstItem);
						else {
							note.items.add(obj);

							ItemInfo orgObj = new ItemInfo();
							obj.CloneTo(orgObj);
							note.original_items.add(orgObj);
						}
						cur.moveToNext();
					}
					note.items.add(0, firstItem);
					// original_items gets the same firstItem object as items, not a copy, unlike
					// the other entries, which are cloned.
					note.original_items.add(0, firstItem);
				}
			} catch (Exception err) {
				ireturn = R.string.get_noteinfo_error;
			} finally {
				PubFun.CloseCursor(cur);
			}
		}

		return ireturn;
	}

	public static int DeleteHistoryUser(long uap_user_id) {
		return OperUserInfo.DeleteUserInfo(uap_user_id);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// 以下为同步过程中的子过程
	// //////////////////////////////////////////////////////////////////////////////////////
	private static void _SetSyncProgress(Handler messageHandler, int iMax,
			int iProgress, int ires) {
		if (messageHandler == null)
			return;
		Message m = new Message();
		if (ires > 0)
			m.obj = PubFunction.getResourcesString(ires);
		m.what = 258;
		// Progress is a percentage of iProgress over iMax, e.g. 5 of 20 gives 25. It goes in arg1,
		// while the second-level progress goes in arg2 under the same what code.
		m.arg1 = (int) (((float) iProgress / (float) iMax) * 100);
		messageHandler.sendMessage(m);
	}

	private static void _SetSyncSecondProgress(Handler messageHandler,
			int iMax, int iProgress, int ires) {
		if (messageHandler == null)
			return;
		Message m = new Message();
		if (ires > 0)
			m.obj = PubFunction.getResourcesString(ires);
		m.what = 258;
		m.arg2 = (int) (((float) iProgress / (float) iMax) * 100);
		messageHandler.sendMessage(m);
	}

	// 下载子笔记本列表
	public static int DownloadSubCatalogs(String parent_catalog_id, long user_id,
			StringBuilder errMsg) {
		ArrayList<CatalogInfo> userinfoCatalogs = new ArrayList<CatalogInfo>();
		long userid = GlobalVar.getUserinfo().user_id;
		int iCurVer = 0;
		int ireturn;
		// 用户切换时停止下载
		while (userid == GlobalVar.getUserinfo().user_id) {
			ireturn = appHttpServer.getInstance().GetAllCatalogs(
					userinfoCatalogs, parent_catalog_id, user_id, iCurVer, errMsg);
			if (ireturn == 0) {
				int isize = userinfoCatalogs.size();
				for (int i = 0; i < isize; i++) {
					CatalogInfo obj = userinfoCatalogs.get(i);

					// iCurVer rises to the highest version seen, so the next request asks only for
					// catalogs newer than this page.
					if (iCurVer < obj.curr_ver)
						iCurVer = obj.curr_ver;

					obj.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					obj.conflict_state = Const.CONFLICT_STATE.NORMAL;

					boolean bExists = OperCatalogInfo
							.IsExists(obj.catalog_id);

					// 根据下载的笔记本信息更新或新建保存
					if (bExists)
						ireturn = OperCatalogInfo.UpdateCatalogInfo(obj,
								false);
					else
						ireturn = OperCatalogInfo.InsertCatalogInfo(obj,
								false);
					if (ireturn != 0)
						return ireturn;
				}
			}

			// 每次最多返回20条，满20条时继续下载
			if (userinfoCatalogs.size() != 20 || ireturn != 0)
				return ireturn;
		}

		return R.string.user_cancel_oper;
	}

	public static int DownloadCatalogInfo(String catalog_id, long user_id,
			StringBuilder errMsg) {
		int ireturn = 0;
		try {
			int iCurVer = OperCatalogInfo.GetCurrVer(catalog_id);

			CatalogInfo grouprec = new CatalogInfo();

			ireturn = appHttpServer.getInstance().GetCatalogInfo(grouprec,
					catalog_id, user_id, iCurVer, errMsg);
			if (ireturn == 0) {
				if (GlobalVar.cancelProgress)
					ireturn = R.string.user_cancel_oper;
				else if (grouprec.curr_ver > iCurVer) {
					grouprec.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					grouprec.conflict_state = Const.CONFLICT_STATE.NORMAL;
					// curr_ver is reset to the local version before saving even though the
					// server's is newer, so the stored version does not move forward here.
					grouprec.curr_ver = iCurVer;
					boolean bExists = OperCatalogInfo
							.IsExists(grouprec.catalog_id);

					if (bExists)
						ireturn = OperCatalogInfo
								.UpdateCatalogInfo(grouprec);
					else
						ireturn = OperCatalogInfo
								.InsertCatalogInfo(grouprec);
					if (ireturn != 0)
						return ireturn;
				}
			}
		} catch (Exception err) {
			Log.v("MainPro._DownLoadCatalogInfo()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.download_cataloginfo_error;
		}

		return ireturn;
	}

	public static int DownLoadCatalogs(Handler messageHandler,
			StringBuilder errMsg) {
		ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
		long userid = GlobalVar.getUserinfo().user_id;
		int iCurVer = OperCatalogInfo.GetMaxVersion(userid);

		// 下载用户的所有笔记本
		int ireturn;
		while (userid == GlobalVar.getUserinfo().user_id) {
			ireturn = appHttpServer.getInstance().GetAllCatalogs(catalogs,
					iCurVer, errMsg);
			if (ireturn == 0) {
				int isize = catalogs.size();
				for (int i = 0; i < isize; i++) {
					_SetSyncProgress(messageHandler, isize, i + 1, 0);
					CatalogInfo obj = catalogs.get(i);

					if (iCurVer < obj.curr_ver)
						iCurVer = obj.curr_ver;

					obj.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					obj.conflict_state = Const.CONFLICT_STATE.NORMAL;

					boolean bExists = OperCatalogInfo
							.IsExists(obj.catalog_id);

					// 根据下载的笔记本信息更新或新建保存
					if (bExists)
						ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
					else
						ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
					if (ireturn != 0)
						return ireturn;
				}
			}

			// The same 20-per-page rule applies here. A user switch between pages ends the loop
			// with user_cancel_oper.
			if (catalogs.size() != 20 || ireturn != 0)
				return ireturn;
		}

		return R.string.user_cancel_oper;
	}

	private static int _UpdateNoteForDownLoad(NoteInfo serverNote, boolean bExists) {
		serverNote.need_download = Const.NEED_DOWNLOAD.NEED;
		serverNote.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
		serverNote.conflict_state = Const.CONFLICT_STATE.NORMAL;

		int ireturn;
		if (bExists)
			ireturn = OperNoteInfo.UpdateNoteInfo(serverNote, true);
		else
			ireturn = OperNoteInfo.InsertNoteInfo(serverNote);

		return ireturn;
	}

	public static int DownLoadNoteInfo(long user_id, String note_id,
			StringBuilder receive) {
		int ireturn;
		try {
			int iCurVer = OperNoteInfo.GetCurrVer(note_id);

			NoteInfo grouprec = new NoteInfo();

			ireturn = appHttpServer.getInstance().GetNoteInfo(grouprec,
					note_id, user_id, iCurVer, receive);
			if (ireturn == 0) {
				if (GlobalVar.cancelProgress)
					ireturn = R.string.user_cancel_oper;
				else {
					if (grouprec.curr_ver > iCurVer) {
						// GetCurrVer returning a negative value is taken to mean the note is not
						// stored locally, so the note is inserted instead of updated.
						ireturn = _UpdateNoteForDownLoad(grouprec, iCurVer >= 0);
						if (ireturn != 0)
							return ireturn;
					}

					ireturn = OperCatalogInfo.UpdateNoteCount(grouprec.catalog_id,
							grouprec.user_id);
				}
			}
		} catch (Exception err) {
			Log.v("MainPro._DownLoadNoteInfo()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.get_noteinfo_error;
		}

		return ireturn;
	}

	// 下载笔记列表
	public static int DownLoadCatalogNoteList(long user_id, String catalog_id,
			Handler messageHandler, StringBuilder receive) {
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();

		int iCurVer, iLastVer = 0;// 本次下载结束时需要更新的版本信息
		int ireturn;

		try {
			iCurVer = OperCatalogVersionInfo.GetMaxVersion(user_id, catalog_id);

			do {
				ireturn = appHttpServer.getInstance().GetNoteList(notes,
						catalog_id, user_id, iCurVer, receive);
				if (ireturn == 0) {
					if (GlobalVar.cancelProgress) {
						// The note count is refreshed before a cancel returns, because notes saved
						// by earlier pages would otherwise leave the count stale.
						OperCatalogInfo.UpdateNoteCount(catalog_id, user_id);
						return R.string.user_cancel_oper;
					}

					for (int i = 0; i < notes.size(); i++) {
						NoteInfo obj = notes.get(i);

						if (obj.curr_ver > iCurVer)
							iCurVer = obj.curr_ver;

						// 服务器版本较新时保存到本地
						int iVer = OperNoteInfo.GetCurrVer(obj.note_id);
						// A note is saved only when the server version is newer than the local
						// one. A note missing locally (negative version) is always saved.
						if (obj.curr_ver > iVer) {
							ireturn = _UpdateNoteForDownLoad(obj, iVer >= 0);
							if (ireturn != 0)
								return ireturn;

							// iLastVer keeps the version of the last note actually saved, not the
							// highest seen. The finally block stores it even when the loop ends on
							// an error or exception.
							iLastVer = obj.curr_ver;
						}
					}
				}
			} while (notes.size() == 20 && ireturn == 0);
		} catch (Exception err) {
			Log.v("MainPro._DownLoadCatalogNoteList()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.get_note_list_error;
		}finally{
			// The version is written only when at least one note was saved, so a sync that stores
			// nothing leaves the catalog version unchanged.
			if (iLastVer > 0)
				OperCatalogVersionInfo.SetNoteVersionInfo(user_id, catalog_id, iLastVer);
		}

		if (ireturn == 0)
			// 更新笔记本中的笔记数量
			OperCatalogInfo.UpdateNoteCount(catalog_id, user_id);

		return ireturn;
	}
}
