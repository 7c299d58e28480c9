package com.nd.android.note.business;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.adviseCom;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPro {
	//下载单个note
	public static int DownLoadNote(NoteInfo local_note, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		NoteInfo note = new NoteInfo();
		boolean sameVer = false;
		// A return of 230 means the server reports the same version; it is treated as success here
		// and restored at the end so callers can tell "unchanged" from "downloaded".
		int ireturn = appHttpServer.getInstance().GetNoteInfo( note, 		//下载单个NoteInfo形成内存中的实体
				local_note.note_id, local_note.user_id, local_note.curr_ver,
				receive);
		if(ireturn == 0 || ireturn == 230 ){ 	//下载成功
			if (ireturn == 230){
				sameVer = true;
			}
			// Reset to 0 so the later checks see plain success.
			ireturn = 0;
			if (local_note.curr_ver < note.curr_ver || local_note.need_download == Const.NEED_DOWNLOAD.NEED || forceRedown ) {
				//本地版本小于服务器的版本或者是本地数据需要下载或者是强制下载//需要下载完整信息
				if (task!=null && task.isCancelled() ){
					return R.string.user_cancel_oper;
				}
				if (note.delete_state == Const.DELETE_STATE.NORMAL) {
					ireturn = DownLoadNoteFull(local_note.note_id, task, forceRedown, needDownItemList, receive );
					// On a same-version reply the note row is not rewritten, keeping the local
					// flags as they are.
					if (ireturn == 0 && !sameVer ){
						note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
						note.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
						note.conflict_state = Const.CONFLICT_STATE.NORMAL;
						ireturn = OperNoteInfo.UpdateNoteInfo(note,true);
					}
				} else {
					ireturn = OperNoteInfo.UpdateNoteInfo(note,true);
				}
			} 
		}
		// Reports 230 only when every step succeeded; any error code takes precedence.
		if (sameVer && ireturn == 0){
			ireturn = 230;
		}
		return ireturn;
	}
	
	//下载完整笔记(包含详细信息)
	public static int DownLoadNoteFull(String note_id, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		int ireturn = 0;
		try {
			NoteInfo note = new NoteInfo();
			// Ids are compared in lower case locally, so the lookup and requests use that form. A
			// null note_id throws here.
			note_id = note_id.toLowerCase();
			NoteInfo local_note = OperNoteInfo.GetNoteInfo(note_id); //NoteInfo实体类转换,根据note_id获得本地NoteInfo对象
			long user_id = OperNoteInfo.GetNoteUserId(note_id);		 //根据note_id获得本地比较的user_id
			int dataCount = 0;
			int total = 0;
			int iNoteXItemVer = 0;
			// A forced redownload starts from version 0 so every item row is sent again.
			if ( forceRedown ){
				iNoteXItemVer = 0;
			}else{
				iNoteXItemVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
			}
			do {
				// The last flag is true only on the first page request, before any notexitem rows
				// have been counted; later pages send false and resume from iNoteXItemVer.
				ireturn = appHttpServer.getInstance().GetNoteWithFullInfo( note_id, user_id, local_note.curr_ver, iNoteXItemVer, (dataCount==0) , receive);
				if (ireturn == 0 || ireturn == 230){
					ireturn = 0 ;
					JSONObject json = new JSONObject(receive.toString());//json解析接收的数据
					if (!json.isNull("note")) {	//判断json对象是否为空
						JSONObject njson = json.getJSONObject("note");
						if (!note.loadFromJson(njson))//把得到的JSONObject的值传入note中
							return R.string.get_noteinfo_error;
						// 本地已编辑且版本不低于服务器时保留本地置顶状态
						if (local_note.curr_ver >= note.curr_ver  && local_note.edit_state == Const.EDIT_STATE.EDITED)
							note.is_top = local_note.is_top;
					}
					//服务器版本比本地版本大，下载//需要下载完整信息
					if ( local_note.curr_ver < note.curr_ver || local_note.need_download == Const.NEED_DOWNLOAD.NEED|| forceRedown) {
						// Cancellation is checked before writing anything for this page, so a
						// cancelled run leaves no partial page stored.
						if (GlobalVar.cancelProgress){
							return R.string.user_cancel_oper;
						}
						if (task!=null && task.isCancelled() ){
							return R.string.user_cancel_oper;
						}
						if (note.delete_state == Const.DELETE_STATE.NORMAL) {
							//处理片段信息
							JSONObject xjson = json.getJSONObject("notexitem");
							total = xjson.getInt("total");
							JSONArray ajson = xjson.getJSONArray("items");
							dataCount = dataCount + ajson.length();
							// Iterates to the server's total, not the array length, so a total
							// larger than the items array throws a JSONException, which ends the
							// method with the current return code.
							for (int i = 0 ; i < total; i++){
								JSONObject o = ajson.getJSONObject(i);
								NoteXItem nXi = new NoteXItem() ;
								if (nXi.loadFromJson(o))
									{
									// Tracks the highest version seen so a later page starts after
									// it.
									if (nXi.curr_ver > iNoteXItemVer)
										iNoteXItemVer = nXi.curr_ver;
	
									NoteXItem local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
									// Only rows newer than the local copy are written; equal or
									// older versions leave the local row untouched and count as
									// success.
									if (local_nXi == null || local_nXi.curr_ver < nXi.curr_ver  ) {
										nXi.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
										nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
										if (local_nXi == null)
											ireturn = OperNoteXItem.InsertNoteXItem(nXi);
										else
											ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
									}
									else 
										ireturn = 0;
									if (ireturn != 0)
										return ireturn;
								}
								else
									return R.string.get_note_x_item_error;
							}
							if (ireturn != 0)
								return ireturn;
							ireturn = _HandleItemInfoOfFullNote(user_id, task, note_id, forceRedown, needDownItemList, json, receive);
							if (ireturn !=0)
								return ireturn;
							//更新noteinfo的下载标志
							note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
							note.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
							note.conflict_state = Const.CONFLICT_STATE.NORMAL;
							ireturn = OperNoteInfo.UpdateNoteInfo(note, true);
						} else {
							ireturn = OperNoteInfo.UpdateNoteInfo(note, true);
						}
					}
				}
				// A page of exactly 20 rows is treated as "more may follow": the max version is
				// reread from the local table and the loop requests the next page. A note with
				// exactly 20 items costs one extra request that returns fewer rows.
				if (total == 20)
					iNoteXItemVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
			} while( total == 20 && ireturn == 0 );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * Writes each item from the reply. If a locally edited item would be overwritten, the note is
	 * first copied so local edits survive; once one conflicting item is copied and saved, later
	 * items skip the copy.
	 */
	private static int _HandleItemInfoOfFullNote(long creater_id, AsyncTask<?, ?, ?> task, final String note_id, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, final JSONObject json, StringBuilder receive ) {
		int ireturn = 0;
		try {
			boolean bCopy = false;
			boolean doconflict = true;
			JSONArray ajson = json.getJSONObject("item").getJSONArray("items");
			int total = ajson.length();
			for (int i = 0 ; i < total; i++){
				JSONObject o = ajson.getJSONObject(i);
				ItemInfo item = new ItemInfo();
				if ( item.loadFromJson(o)){
					ItemInfo local_item = OperItemInfo.GetItemInfo(item.item_id);
					if (doconflict && local_item != null && local_item.edit_state == Const.EDIT_STATE.EDITED){
						// 指定用户发生冲突时上报冲突信息
						try{
							// Extra conflict report sent for one specific account only; any
							// failure in it is ignored so it never affects sync.
							if ( local_item.curr_ver <=item.curr_ver && local_item.user_id == 911397){
								String questno = PubFun.GetGUID();
								String appver =PubFunction.getAppVersionName(NoteApp.getAppContext());
								StringBuilder quest = new StringBuilder();
								quest.append( "发生冲突复制:")
									.append(local_item.item_id)
									.append(" curr_ver")
									.append(local_item.curr_ver);
								
								quest.append(receive.toString());
								StringBuilder receive2 = new StringBuilder();
								adviseCom.getInstance().AddNewAdvise("sample_user01", questno, quest.toString(), appver, receive2);
							}
						}catch (Exception ex){}
						//冲突时复制笔记
						{	
							NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
							if (note != null){
								if (note.delete_state == Const.DELETE_STATE.NORMAL ){
									ireturn = _CopyNoteInfo( note );
									if (ireturn != 0)
										return ireturn;
									bCopy = true;
								}
							}
						}
					}
					// With no list given, each item file is downloaded right away; otherwise the
					// item is queued for the caller to download later.
					if ( needDownItemList == null )
					{
						ireturn = appHttpServer.getInstance().DownItemFile(creater_id, item,
								task, receive);
						if (ireturn != 0)
							return ireturn;
					}
					else
					{
						needDownItemList.add(item);
					}
					// Items without an id are downloaded or queued but never saved locally.
					if (!StrFun.StringIsNullOrEmpty(item.item_id)){
						item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
						item.conflict_state = Const.CONFLICT_STATE.NORMAL;
						if (local_item != null){
							ireturn = OperItemInfo.UpdateItemInfo(item);
						}else
							ireturn = OperItemInfo.InsertItemInfo(item);
						// Conflict copying is turned off only after the copy and the item write
						// both succeed.
						if (ireturn == 0 && bCopy)
							doconflict = false;
					}
					if (ireturn != 0)
						return ireturn;
				}
				else
					return R.string.get_item_error;
			}
		}catch(Exception e){
			Log.v("MainPro._DownLoadItemInfo", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_item_error;
		}
		return ireturn;
	}
	
	//上传所有修改的笔记本
	public static int UpLoadCatalogs(String catalog_id, Handler messageHandler, StringBuilder receive){
		// -1 means "all users": the user filter below is applied only for ids above 0.
		return UpLoadCatalogs(-1,catalog_id,messageHandler,receive);
	}
	
	//上传所有修改的笔记本
	public static int UpLoadCatalogs(long user_id,String catalog_id, Handler messageHandler, StringBuilder receive){
		int ireturn = 0;
		_SetSyncProgress(messageHandler,
				4, 0,
				R.string.uploading_notes);
		// 获取所有创建的修改的笔记本实体，并放到List对象中
		StringBuilder sb = new StringBuilder();
		sb.append("select c.* ");
		sb.append("from tb_catalog_info c ");
		sb.append("left join ")
		.append("note_dict")
		.append(" n ");
		sb.append("on");
		sb.append(" (n.");
		// The left join on the dictionary row plus the ifnull test below means catalogs with no
		// sync setting are included by default; only an explicit non-"true" value excludes them.
		sb.append( "val1"	).append("=c.").append("catalog_id"	).append(" and n.col_name='").append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sb.append(" where c.");
		sb.append("edit_state").append("=" ).append(Const.EDIT_STATE.EDITED);
		if ( user_id > 0 ){
			sb.append(" and c.").append("user_id"	).append(" = ").append(user_id);
		}
		sb.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc")
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			// Single quotes are doubled so the id stays inside the SQL string literal.
			sb.append(" and c.").append("catalog_id"	).append("='").append(catalog_id.replace("'", "''")).append("'");
		}
		Cursor cur = SqliteHelper.QuerySql(sb.toString());// 获取编辑状态修改的笔记本集合
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return ireturn;
		}
		try {

			// All rows are read into a list before any upload so the cursor is not held open
			// during network calls.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				ArrayList<CatalogInfo> tagetCatalogs = new ArrayList<CatalogInfo>();
				CatalogInfo cata;
				while (!cur.isAfterLast()) {
					cata = new CatalogInfo();
					cata.LoadFormCursor(cur);
					tagetCatalogs.add(cata); 
					cur.moveToNext();
				}
				for (int i = 0; i < tagetCatalogs.size(); i++) {
					cata = tagetCatalogs.get(i);
					ireturn = appHttpServer.getInstance().UpLoadCatalog(cata,receive);
					// A failed upload does not stop the loop; the next catalog is tried and the
					// last result is returned. Only a local version update failure breaks out.
					if (ireturn == 0) {

						JSONObject json;
						// The server's new version is stored locally after each successful upload.
						json = new JSONObject(receive.toString());
						int curr_ver = json.getInt("curr_ver");
						ireturn = OperCatalogInfo.UpdateCurrVer(cata.catalog_id, curr_ver);
						if (ireturn != 0)
							break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * Returns edited notes in syncable catalogs. Unlike catalogs, user_id 0 is also a filter here;
	 * only negative ids mean all users.
	 */
	private static ArrayList<NoteInfo> _getEditedNotes(String catalog_id, long user_id){
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();
		//1、获取所有修改过的笔记实体
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select t.* ");
		sqlcmd.append("from ").append(	"tb_note_info"	).append(" t ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1"	)
			.append("=t.")
			.append("catalog_id"	)
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append(" where t.").append(	"edit_state"	).append("=").append(Const.EDIT_STATE.EDITED);
		if (user_id >= 0 )
			sqlcmd.append(" and t.").append( "user_id"	).append("=").append(user_id);
		sqlcmd.append(" and ifnull(")
				.append("n.")
				.append( "val1_desc"	)
				.append(", '")
				.append(Boolean.toString(true))
				.append("') = '")
				.append(Boolean.toString(true))
				.append("'");
		// Notes deleted locally that were never on the server (version 0 or less) are skipped,
		// since there is nothing to delete remotely.
		sqlcmd.append(" and not (")
				.append("t.")
				.append(	"delete_state"	)
				.append("=")
				.append(Const.DELETE_STATE.DELETE)
				.append(" and t.")
				.append(	"curr_ver"	).append(" <=0)");
		if (!StrFun.StringIsNullOrEmpty(catalog_id))
			sqlcmd.append(" and t.").append("catalog_id"	).append(" = '").append(catalog_id.replace("'", "''")).append("'");
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString() );
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return notes;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				NoteInfo note;
				while (!cur.isAfterLast()) {
					note = new NoteInfo();
					note.LoadFormCursor(cur);
					notes.add(note);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return notes;
	}
	/**
	 * Returns edited note-item links whose item already has a server version above 0, so links are
	 * sent only after their item exists remotely.
	 */
	private static ArrayList<NoteXItem> _getEditedNoteXitems(String catalog_id,String note_id, long user_id){
		ArrayList<NoteXItem> nXis = new ArrayList<NoteXItem>();
		StringBuilder sqlcmd = new StringBuilder() ;
		sqlcmd.append("select distinct x.* ");
		sqlcmd.append( "from ").append("tb_note_x_item").append( " x ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "t.").append( "note_id"	).append("=x.").append( "note_id"	).append(" ");
		sqlcmd.append( "left join ").append( "tb_item_info").append( " i on ");
		sqlcmd.append( "i.").append( "item_id"	).append("=x.").append( "item_id"	).append(" ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append( "where " ).append( "x.").append( 	"edit_state").append("=" ).append( Const.EDIT_STATE.EDITED);
		sqlcmd.append( " and " ).append( "i.").append( 	"curr_ver"	).append(" >0 ");
		if (user_id >= 0 )
			sqlcmd.append(" and x.").append( 	"user_id"	).append("=").append( user_id);
		sqlcmd.append(" and ifnull(")
				.append("n.")
				.append( "val1_desc"	)
				.append(", '")
				.append(Boolean.toString(true))
				.append("') = '")
				.append(Boolean.toString(true))
				.append("'");
		sqlcmd.append(" and not (")
				.append("x.")
				.append(	"delete_state"	)
				.append("=")
				.append(Const.DELETE_STATE.DELETE)
				.append(" and x.")
				.append(	"curr_ver"	).append(" <=0)");
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t. " ).append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t. " ).append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString() );
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return nXis;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				NoteXItem nXi;
				while (!cur.isAfterLast()) {
					nXi = new NoteXItem();
					nXi.LoadFormCursor(cur);
					nXis.add(nXi);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return nXis;
	}
	
	/**
	 * Returns edited items whose link row is still normal; each row also carries the linked
	 * note_id. An item linked to several notes can appear more than once.
	 */
	private static ArrayList<ItemInfo> _getEditedItems(String catalog_id,String note_id, long user_id){
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("select i.* , x.");
		sqlcmd.append( "note_id");	
		sqlcmd.append( " from ").append( "tb_item_info").append( " i ");
		sqlcmd.append( "left join ").append( "tb_note_x_item").append( " x on ");
		sqlcmd.append( "x.").append( "item_id"	).append( "=i.").append("item_id"	).append( " ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "x.").append( "note_id"	).append( "=t.").append( "note_id").append( " ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")	
			.append("(n.")
			.append( 	"val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append("where " ).append( "i.").append("edit_state"	).append("=" ).append( Const.EDIT_STATE.EDITED);
		
		if (user_id >= 0 )
		{
			sqlcmd.append(" and x.").append( "user_id"	).append("=").append( user_id);
		}
		sqlcmd.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc"	)
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		
		sqlcmd.append(" and not (i.").append("delete_state"	).append("=").append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(" and i.").append( "curr_ver"	).append( " <=0)");
		sqlcmd.append( " and x.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t.").append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t.").append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return items;
		}
		
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				ItemInfo item;
				while (!cur.isAfterLast()) {
					item = new ItemInfo();
					item.LoadFormCursor(cur);
					items.add(item);
					cur.moveToNext();
				}
			}	
		}finally{
			PubFun.CloseCursor(cur);
		}
		return items;
	}	
	
	/**
	 * Returns at most one edited item. With a negative user_id it falls back to the signed-in
	 * user, and it also requires the owning note to be undeleted.
	 */
	private static ItemInfo _getEditedItem(String catalog_id,String note_id, long user_id){
		ItemInfo item = null;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append( "select i.* , x.");
		sqlcmd.append( "note_id").append( " from ");
		sqlcmd.append( "tb_item_info").append( " i ");
		sqlcmd.append( "left join ").append( "tb_note_x_item").append( " x on ");
		sqlcmd.append( "x.").append("item_id"	).append( "=i.").append( "item_id"	).append( " ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "x.").append("note_id"	).append( "=t.").append( "note_id"	).append(" ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append("where " ).append( "i.").append( "edit_state"	).append("=" ).append( Const.EDIT_STATE.EDITED);
		if (user_id >= 0 )
			sqlcmd.append(" and x.").append("user_id"	).append("=").append( user_id);
		else{
			sqlcmd.append(" and x.").append( "user_id"	).append("=").append(GlobalVar.getUserinfo().user_id) ;
		}
		sqlcmd.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc"	)
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		sqlcmd.append(" and not (i.").append( 	"delete_state"	)
		.append("=").append( Const.DELETE_STATE.DELETE	)
		.append(" and i.").append(	"curr_ver"	).append( " <=0)" );
		sqlcmd.append( " and x.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		sqlcmd.append( " and t.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t.").append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t.").append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		sqlcmd.append( " limit 0,1");
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString());
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return item;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				// The query is limited to one row, so this loop runs at most once.
				while (!cur.isAfterLast()) {
					item = new ItemInfo();
					item.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return item;
		
	}

}
