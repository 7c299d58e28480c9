package com.nd.android.note.business;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.common.CatalogComparator;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.rj.common.login.entity.UserInfo;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;

public class MainPro {

	private static int _GetCatalogList(ArrayList<Object> catalogList, String par_id, String catalog_id,
			boolean bmobile, String exIncludeid) {
		return _GetCatalogList(catalogList, par_id, catalog_id,
				bmobile, exIncludeid, GlobalVar.getUserinfo().user_id);
	}

	private static int _GetCatalogList(ArrayList<Object> catalogList, long user_id, String par_id, String catalog_id,
			boolean bmobile, String exIncludeid) {
		return _GetCatalogList(catalogList, par_id, catalog_id,
				bmobile, exIncludeid, user_id);
	}

	/**
	 * 获取目录列表，如果bmobile为true,则获取手机预设目录
	 * @param catalogList
	 * @param par_id
	 * @param catalog_id
	 * @param bmobile
	 * @param user_id
	 * @return
	 */
	private static int _GetCatalogList(ArrayList<Object> catalogList,
			String par_id, String catalog_id, boolean bmobile,
			String exIncludeid, long user_id) {
		int ireturn = 0;
		StringBuilder comm = new StringBuilder();
		//顺便把icon文件和color文件查出来
		comm.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		//统计今日新增数目
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = " + Const.DELETE_STATE.NORMAL);
		// A note counts as new today when its modify_time falls on the current local date, so
		// edited older notes are counted too.
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");

		//显示目录是否加密
		comm.append(" (select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_ENCRYPT
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");

		//显示目录是否可同步
		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_SYNC
				+ "' ");
		// Catalogs with no sync entry in NOTE_DICT count as syncable.
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");
		
		// Names the first path column still holding the all-zero id, which marks the first free
		// depth slot. If all six are filled, the value is null.
		comm.append(" case when catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path1'");
		comm.append(" when catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path2'");
		comm.append(" when catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path3'");
		comm.append(" when catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path4'");
		comm.append(" when catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path5'");
		comm.append(" when catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path6'");
		comm.append(" end as catalog_path ");
		
		comm.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		comm.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		if (!StrFun.StringIsNullOrEmpty(par_id))
		{
			comm.append(" and c.catalog_belong_to=" + DatabaseUtils.sqlEscapeString(par_id)
					+ " ");
		}
		// user_id is a long, so it is appended without quoting.
		comm.append(" and c.user_id=" + user_id);
		if (!StrFun.StringIsNullOrEmpty(catalog_id))
		{
			comm.append(" and c.catalog_id =" + DatabaseUtils.sqlEscapeString(catalog_id) + " ");
		}

		if (!StrFun.StringIsNullOrEmpty(exIncludeid))
		{
			comm.append(" and c.catalog_id !=" + DatabaseUtils.sqlEscapeString(exIncludeid) + " ");
		}
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append(comm.toString());
		try {
			_CursorToCatalogs(sqlcmd.toString(), catalogList);
			// The PC inbox is only prepended for a logged-in user (user_id > 0) when listing user
			// catalogs at root level. That means par_id and catalog_id are each empty or the
			// all-zero id, and the all-zero id is not excluded. It is added after
			// _CursorToCatalogs, so it sits ahead of the MOBILE_UNKOWN entries.
			if ((!bmobile)
					&& GlobalVar.getUserinfo().user_id > 0
					&& (StrFun.StringIsNullOrEmpty(exIncludeid) || !exIncludeid
							.equals("00000000-0000-0000-0000-000000000000"))
					&& (StrFun.StringIsNullOrEmpty(catalog_id) || catalog_id
							.equals("00000000-0000-0000-0000-000000000000"))
					&& (StrFun.StringIsNullOrEmpty(par_id) || par_id
							.equals("00000000-0000-0000-0000-000000000000"))) {
				CatalogInfo PCC = _getPCDefaultCatalog();
				catalogList.add(0, PCC);
			}
		} catch (Exception e) {
			// Any failure, including in the PC inbox lookup, becomes this resource id. Rows
			// already added before the failure stay in catalogList.
			ireturn = R.string.get_cataloglist_error;
		}

		return ireturn;
	}

	/**
	 * 获取目录树形列表(用户目录)，目录数据为二级索引结构
	 * 
	 * @param catalogList
	 * @param includeNull
	 *            是否包括未分类
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			boolean includeNull) {
		// Lists root-level catalogs. When includeNull is false, the all-zero id is excluded, and
		// that also suppresses the PC inbox entry in _GetCatalogList.
		int ireturn = _GetCatalogList(catalogList, "00000000-0000-0000-0000-000000000000", null,
				false, includeNull ? null : "00000000-0000-0000-0000-000000000000");
		if (ireturn == 0) {
			ArrayList<String> topIdList = new ArrayList<String>();
			// An empty top list returns early and leaves the order from _CursorToCatalogs, with
			// the return code from _GetTopCatalogList.
			ireturn = _GetTopCatalogList(topIdList);
			if (topIdList.size() == 0) {
				return ireturn;
			}

			int catalogSize = catalogList.size();
			// 第一步，将置顶目录放到一个list里面
			ArrayList<CatalogInfo> topCatalogList = new ArrayList<CatalogInfo>();
			int l = 0;
			for (l = 0; l < catalogSize; l++) {
				CatalogInfo c = (CatalogInfo) catalogList.get(l);
				if (topIdList.contains(c.catalog_id)) {
					topCatalogList.add(c);
				}
			}
			// 第二步，对置顶list做一个排序
			int topListSize = topCatalogList.size();
			CatalogInfo[] topCatalogArray = new CatalogInfo[topListSize];
			for (l = 0; l < topListSize; l++) {
				CatalogInfo c = (CatalogInfo) topCatalogList.get(l);
				topCatalogArray[l] = c;
			}
			Arrays.sort(topCatalogArray, new CatalogComparator());

			// 第三步，按照排序逆序把置顶目录移动到catalogList的首位 add(0)
			for (int m = topCatalogArray.length - 1; m >= 0; m--) {
				catalogList.remove(topCatalogArray[m]);
				catalogList.add(0, topCatalogArray[m]);
			}
		}
		return ireturn;
	}

	/**
	 * 获取目录列表(用户目录)，不包括上级目录已删除的目录
	 * 
	 * @param catalogList
	 * @param exIncludeid
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			String exIncludeid) {
		int ireturn = 0;
		StringBuilder comm = new StringBuilder();

		comm.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = " + Const.DELETE_STATE.NORMAL);
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");

		comm.append(" (select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_ENCRYPT
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");

		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_SYNC
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");

		comm.append(" case when catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path1'");
		comm.append(" when catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path2'");
		comm.append(" when catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path3'");
		comm.append(" when catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path4'");
		comm.append(" when catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path5'");
		comm.append(" when catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path6'");
		comm.append(" end as catalog_path ");

		comm.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		comm.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		comm.append(" and c.user_id=" + GlobalVar.getUserinfo().user_id);

		if (!StrFun.StringIsNullOrEmpty(exIncludeid)) {
			comm.append(" and c.catalog_id !=" + DatabaseUtils.sqlEscapeString(exIncludeid) + " ");
		}

		// Each of the six ancestor slots must be empty (all-zero id) or refer to a catalog with
		// delete_state 0. One deleted ancestor hides the whole subtree.
		comm.append(" and (c.catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path1 and delete_state =0)))");
		comm.append(" and (c.catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path2 and delete_state =0)))");
		comm.append(" and (c.catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path3 and delete_state =0)))");
		comm.append(" and (c.catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path4 and delete_state =0)))");
		comm.append(" and (c.catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path5 and delete_state =0)))");
		comm.append(" and (c.catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path6 and delete_state =0)))");

		try {
			_CursorToCatalogs(comm.toString(), catalogList);
		} catch (Exception e) {
			ireturn = R.string.get_cataloglist_error;
		}

		return ireturn;
	}

	/**
	 * 获取目录下的子目录列表
	 * 
	 * @param catalogList
	 * @param parentC
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			CatalogInfo parentC) {
		// A null parentC throws before any query runs.
		return _GetCatalogList(catalogList, parentC.catalog_id, null, false,
				null);
	}

	public static int GetMobileCatalogList(ArrayList<Object> CatalogList) {
		return _GetCatalogList(CatalogList, "00000000-0000-0000-0000-000000000000", null, true, null);
	}

	public static int GetMobileCatalogList(ArrayList<Object> CatalogList,
			CatalogInfo parentC) {
		return _GetCatalogList(CatalogList, parentC.catalog_id, null, true,
				null);
	}

	/**
	 * 获取单个的目录对象
	 * 
	 * @param catalogid
	 * @return
	 */
	public static CatalogInfo GetCatalogInfo(String catalogid) {
		ArrayList<Object> CatalogList = new ArrayList<Object>();
		_GetCatalogList(CatalogList, null, catalogid, false, null);
		// Returns the first match, or null when nothing is found or the query failed.
		return CatalogList.size() > 0 ? (CatalogInfo) CatalogList.get(0) : null;
	}

	public static CatalogInfo GetCatalogInfo(String catalogid, long user_id) {
		ArrayList<Object> CatalogList = new ArrayList<Object>();
		// The user_id argument is passed through in place of the logged-in user's. The PC inbox
		// check still reads GlobalVar.
		_GetCatalogList(CatalogList, user_id, null, catalogid, false, null);
		return CatalogList.size() > 0 ? (CatalogInfo) CatalogList.get(0) : null;
	}

	
	
	/**
	 * 获取基本目录
	 * 
	 * @param CatalogList
	 * @param c
	 *            为空表示获取根目录下的目录列表
	 * @return
	 */
	public static int GetBaseCatalogList(ArrayList<Object> CatalogList,
			CatalogInfo c) {
		int ireturn = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file ");
		sqlcmd.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		sqlcmd.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		sqlcmd.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" and c.user_id=" + GlobalVar.getUserinfo().user_id);
		// With no catalog given, root-level catalogs are listed, meaning those that belong to the
		// all-zero id. Query exceptions are not caught here, and the method always returns 0.
		if (c != null)
			sqlcmd.append(" and c.catalog_belong_to = " + DatabaseUtils.sqlEscapeString(String.valueOf(c.catalog_id)));
		else
			sqlcmd.append(" and c.catalog_belong_to = '" + "00000000-0000-0000-0000-000000000000"
					+ "'");

		_CursorToCatalogs(sqlcmd.toString(), CatalogList);
		return ireturn;

	}

	/**
	 * 判断该目录是否已经删除
	 * 
	 * @param catalog_id
	 * @return false没有删除 true已经删除
	 */
	public static boolean IsCatalogDel(String catalog_id) {
		boolean bDel = false;
		Cursor cur = null;
		try {
			String sqlcmd = String
					.format("select catalog_id from tb_catalog_info where catalog_id=%s and delete_state = 0",
							DatabaseUtils.sqlEscapeString(String.valueOf(catalog_id)));
			cur = SqliteHelper.QuerySql(sqlcmd);
			// Returns true both when the row is deleted and when no such catalog exists.
			if ((cur != null) && (cur.getCount() > 0)) {
				bDel = false;
			} else {
				bDel = true;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return bDel;
	}

	//获取PC版的默认目录(收件箱)
	private static CatalogInfo _getPCDefaultCatalog() {
		CatalogInfo cata = new CatalogInfo();
		cata.user_id = GlobalVar.getUserinfo().user_id;
		cata.catalog_name = PubFunction.getResourcesString(R.string.pc_default_catalog);
		cata.catalog_id = "00000000-0000-0000-0000-000000000000";
		cata.catalog_belong_to = "00000000-0000-0000-0000-000000000000";
		cata.catalog_color_file = "catalog_bg1";
		cata.catalog_icon_file = "catalog_ico_unknow";
		cata.moblie_flag = Const.MOBILE_FLAG.PC;
		// The note counts and flags for the synthetic inbox are read live under the all-zero
		// catalog id.
		cata.note_count = OperNoteInfo.GetNoteCnt(
				GlobalVar.getUserinfo().user_id, "00000000-0000-0000-0000-000000000000");
		cata.today_note = OperNoteInfo.GetTodayNoteCnt(
				GlobalVar.getUserinfo().user_id, "00000000-0000-0000-0000-000000000000");
		cata.can_sync = GetCatalogSync(cata.catalog_id);
		cata.is_encrypt = GetCatalogEncrypt(cata.catalog_id);
		return cata;
	}

	//执行sqlcmd并把结果排序后加到目录列表末尾
	private static void _getPCCatalogList(String sqlcmd,
			ArrayList<Object> catalogList) {
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				int icount = cur.getCount();
				CatalogInfo[] pc_catas = new CatalogInfo[icount];
				CatalogInfo obj;
				cur.moveToFirst();
				int iPosition = 0;
				while (!cur.isAfterLast()) {
					obj = new CatalogInfo();
					obj.LoadFormCursor(cur);
					obj.note_count += OperCatalogInfo.getCatalogNoteCount(
							obj.catalog_path, obj.catalog_id);
					
					if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
						obj.catalog_icon_file = "catalog_ico_unknow";
					if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
						obj.catalog_color_file = "catalog_bg1";
					pc_catas[iPosition] = obj;
					cur.moveToNext();
					iPosition++;
				}
				//排序
				Arrays.sort(pc_catas, new CatalogComparator());
				for (int i=0; i<icount; i++) {
					catalogList.add(pc_catas[i]);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
	}

	
	/**
	 * 保存默认目录
	 * 
	 * @param user_id
	 * @return
	 */
	private static int _SetDefaultCatalog(long user_id) {
		// Each default catalog is created only if the previous one succeeded. The first non-zero
		// result stops the chain and is returned, and catalogs created before it stay in place.
		int ireturn = _SetCatalog(user_id, R.string.default_catalog,
				Const.CATALOG_COLOR.COLOR1, Const.CATALOG_ICON.DEFAULT,	
				Const.MOBILE_FLAG.MOBILE_UNKOWN);
		if (ireturn == 0) {
			ireturn = _SetCatalog(user_id, R.string.work_catalog,
					Const.CATALOG_COLOR.COLOR2, Const.CATALOG_ICON.WORK,
					Const.MOBILE_FLAG.MOBILE_WORK);
			if (ireturn == 0) {
				ireturn = _SetCatalog(user_id, R.string.to_do_list_catalog,
						Const.CATALOG_COLOR.COLOR3,
						Const.CATALOG_ICON.TODOLIST,
						Const.MOBILE_FLAG.MOBILE_TO_DO_LIST);
				if (ireturn == 0) {
					ireturn = _SetCatalog(user_id, R.string.afflatus_catalog,
							Const.CATALOG_COLOR.COLOR4,
							Const.CATALOG_ICON.AFFLATUS,
							Const.MOBILE_FLAG.MOBILE_IDEA);
					if (ireturn == 0) {
						ireturn = _SetCatalog(user_id,
								R.string.personal_catalog,
								Const.CATALOG_COLOR.COLOR5,
								Const.CATALOG_ICON.PERSONAL,
								Const.MOBILE_FLAG.MOBILE_LOG);
					}
				}
			}
		}

		return ireturn;

	}

	/**
	 * 历史登陆过的用户列表
	 * 
	 * @param users
	 * @return
	 */
	public static int GetHistoryUserList(ArrayList<com.nd.android.note.entity.UserInfo> users) {
		int ireturn = 0;
		Cursor cur = null;
		// Most recently logged-in users come first.
		String sqlcmd = "select * from tb_user_info order by last_login_time desc";
		cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					com.nd.android.note.entity.UserInfo user = new com.nd.android.note.entity.UserInfo();
					user.LoadFormCursor(cur);
					// A decrypt failure keeps the stored value in pass_word and still adds the
					// user. The error code is set, but the loop goes on.
					try {
						if (!TextUtils.isEmpty(user.pass_word))
							user.pass_word = PubFun.decryptKeyDES(PubFunction.getLocalDesKey(), user.pass_word);
					} catch (CryptoException e) {
						e.printStackTrace();
						ireturn = R.string.get_userlist_error;
					}
					users.add(user);
					cur.moveToNext();
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * 执行sqlcmd并把结果转换为排序后的目录列表
	 * 
	 * @return
	 */
	private static void _CursorToCatalogs(String sqlcmd,
			ArrayList<Object> catalogList) {
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				int icount = cur.getCount();
				// The array is sized from getCount, and the loop fills exactly one slot per row,
				// so no slot is left null for the sort.
				CatalogInfo[] catas = new CatalogInfo[icount];
				CatalogInfo obj;
				cur.moveToFirst();
				int iPosition = 0;
				while (!cur.isAfterLast()) {
					obj = new CatalogInfo();
					obj.LoadFormCursor(cur);
					// The loaded note_count is added to, not replaced, so the count from the path
					// lookup stacks on whatever LoadFormCursor read.
					obj.note_count += OperCatalogInfo.getCatalogNoteCount(
							obj.catalog_path, obj.catalog_id);
					if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
						obj.catalog_icon_file = "catalog_ico_unknow";
					if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
						obj.catalog_color_file = "catalog_bg1";
					catas[iPosition] = obj;
					cur.moveToNext();
					iPosition++;
				}
				// 排序
				Arrays.sort(catas, new CatalogComparator());
				// 最后，将MOBILE_UNKOWN的目录放到首位
				for (int i = 0; i < icount; i++) {
					if (catas[i].moblie_flag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
						catalogList.add(0, catas[i]);
					} else {
						catalogList.add(catas[i]);
					}
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
	}

	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, String sort_by, String order, long user_id) {
		// Page index 0 with size -1; the two-argument form passes the sort column and order
		// through unchanged.
		PageInfo pi = new PageInfo(sort_by, order, 0, -1);
		// Delegates to an overload taking a boolean flag whose body is not in this class as shown;
		// true is always passed here.
		return GetNoteList(datalist, catalog, pi, true, user_id);
	}

	/**
	 * 获取目录下的笔记列表
	 * 
	 * @param datalist
	 * @param catalog
	 * @param pi
	 * @param user_id
	 * @return
	 */
	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, PageInfo pi, long user_id) {
		return GetNoteList(datalist, catalog, pi, true, user_id);
	}

	
	
}
