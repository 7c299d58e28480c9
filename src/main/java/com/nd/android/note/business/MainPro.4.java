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
import com.nd.android.note.atomoperation.OperCatalogVersionInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.adviseCom;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

public class MainPro {

	/**
	 * 获取新笔记
	 * 
	 * @param user_id
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownNewNote(long user_id, Handler messageHandler,
			StringBuilder receive) {
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();
		int ireturn = 0;
		int icurver = 0;
		int icount = 0;
		int isetsize = 0;
		HashMap<String,Integer> cataologVersionInfo = new HashMap<String,Integer>();
		NoteInfo serverNote = null;
		try {
			//获取最大值
            icurver = Integer.parseInt(PubFunction.readPreference(NoteApp.getAppContext(), String.format("AUTOSYNC_MAX_%d", user_id),String.valueOf(0)));
			do {
				ireturn = appHttpServer.getInstance().GetNoteList(notes, null, user_id, icurver, receive);
				if (ireturn != 0) {
					break;
				}
				// The total is read only from the first page and drives the progress ratio for all
				// later pages.
				if (icount == 0) {
					JSONObject json = new JSONObject(receive.toString());
					isetsize = json.getInt("total");
					if (isetsize == 0) {
						return R.string.none_note;
					}
				}

				if (GlobalVar.cancelProgress) {
					OperCatalogInfo.UpdateNoteCount(null);
					return R.string.user_cancel_oper;
				}
				
				for (int i = 0; i < notes.size(); i++) {
					serverNote = notes.get(i);
					// The high-water mark moves for every listed note, even ones skipped as
					// locally current, so they are not listed again next time.
					if (serverNote.curr_ver > icurver) {
						icurver = serverNote.curr_ver;
					}

					int locallyCurVersion = OperNoteInfo.GetCurrVer(serverNote.note_id);
					
					// A local version below zero is treated as absent, so the note is added rather
					// than updated.
					if (serverNote.curr_ver > locallyCurVersion) {
						ireturn = _UpdateNoteForDownLoad(serverNote,
								(locallyCurVersion >= 0));
						if (ireturn != 0) {
							return ireturn;
						}
						//存储内存, 笔记目录对应最大版本
						if(!cataologVersionInfo.containsKey(serverNote.catalog_id)){
							cataologVersionInfo.put(serverNote.catalog_id, serverNote.curr_ver);
						}
						else if(serverNote.curr_ver > cataologVersionInfo.get(serverNote.catalog_id)){
							cataologVersionInfo.put(serverNote.catalog_id, serverNote.curr_ver);
						}
					}
				}
				icount = icount + notes.size();
				_SetSyncProgress(messageHandler, isetsize, icount, 0);
			} while (notes.size() == 20 && ireturn == 0);
		} catch (Exception e) {
			Log.v("MainPro._DownLoadNewNoteList()", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_note_list_error;
		} finally {
			//保存最大版本
			PubFunction.writePreference(NoteApp.getAppContext(), String.format("AUTOSYNC_MAX_%d", user_id),String.valueOf(icurver));
			
			//保存笔记分组对应的最大版本
			if(cataologVersionInfo.keySet().size()>0){
				Iterator<String> iter = cataologVersionInfo.keySet().iterator();

				while (iter.hasNext()) {
					String key = (String) iter.next();// 获取key
					OperCatalogVersionInfo.SetNoteVersionInfo(user_id, key, cataologVersionInfo.get(key));
				}
			}
			
			// Note counts are refreshed only on full success; the cancel path refreshes them
			// itself before returning.
			if(ireturn == 0){
				OperCatalogInfo.UpdateNoteCount(null);
			}
		}

		return ireturn;
	}

	/**
	 * 下载新的笔记到本地
	 * 
	 * @param catalog_id
	 *            可以为空，表示同步所有目录
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadNoteList(String catalog_id,
			Handler messageHandler, StringBuilder receive) {
		int ireturn = 0;
		long userid = GlobalVar.getUserinfo().user_id;
		if (StrFun.StringIsNullOrEmpty(catalog_id)) {
			StringBuilder sb = new StringBuilder();
			sb.append("select catalog_id from tb_catalog_info t left join note_dict n on (n.val1=t.catalog_id and n.col_name='");
			sb.append(Const.COL_NAME.CATALOG_SYNC);
			sb.append("') ");
			sb.append(" where t.user_id=").append(userid);
			sb.append(" and t.delete_state=").append(Const.DELETE_STATE.NORMAL);
			// Catalogs with no sync setting row count as enabled, since a missing value defaults
			// to the same text it is compared with.
			sb.append(" and ifnull(n.val1_desc, '");
			sb.append(Boolean.toString(true));
			sb.append("') = '");
			sb.append(Boolean.toString(true));
			sb.append("'");
			// The all-zero id row is always added, so that catalog is synced even when the user
			// has no catalogs; union also drops duplicate ids.
			sb.append(" union select '");
			sb.append("00000000-0000-0000-0000-000000000000");
			sb.append("' as catalog_id ");
			Cursor cur = SqliteHelper.QuerySql(sb.toString());
			try {
				if (cur != null) {
					int icount = cur.getCount();
					if (icount > 0) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
						    //切换用户退出
					        if(userid != GlobalVar.getUserinfo().user_id){
					        	return R.string.user_switch_sync_stop;
					        }
						    
							if (GlobalVar.cancelProgress) {
								return R.string.user_cancel_oper;
							}
							catalog_id = cur.getString(0);
							ireturn = DownLoadCatalogNoteList(GlobalVar.getUserinfo().user_id,catalog_id, null, receive);
							if (ireturn != 0) {
								return ireturn;
							}
							cur.moveToNext();
							// Called after moveToNext, so position plus one reports one ahead; on
							// the last row the cursor is after the end and reports count plus one.
							_SetSyncProgress(messageHandler, icount,
									cur.getPosition() + 1, 0);
						}
					}
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		} else {
			ireturn = DownLoadCatalogNoteList(GlobalVar.getUserinfo().user_id, catalog_id, messageHandler, receive);
		}
		return ireturn;
	}
	
	//同步整个笔记以及笔记涉及的item信息
	private static int _DownLoadItemList(String note_id, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		String s = note_id.toLowerCase();
		
		boolean do_conflict = true;
		// xitem列表
		long user_id = OperNoteInfo.GetNoteUserId(s);
		ArrayList<NoteXItem> noteXitems = new ArrayList<NoteXItem>();
		int iCurVer = 0;
		// A forced redownload starts from version zero, fetching every link of the note instead of
		// only those newer than the local maximum.
		if(!forceRedown){
			iCurVer =  OperNoteXItem.GetNoteXItemMaxVer(user_id, s);
		}
		int ireturn = 0;
		do {
			ireturn = appHttpServer.getInstance().GetNoteXItemList(
					noteXitems, iCurVer, s, user_id, receive);
			if (ireturn == 0) {
				int isize = noteXitems.size();
				NoteXItem nXi = null;
				for (int i = 0; i < isize; i++) {
					if (GlobalVar.cancelProgress) {
						return R.string.user_cancel_oper;
					}

					if (task != null && task.isCancelled()) {
						return R.string.user_cancel_oper;
					}
					
					nXi = noteXitems.get(i);			
					if (nXi.curr_ver > iCurVer) {
						iCurVer = nXi.curr_ver;
					}
					
					NoteXItem local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
					boolean bItemExists = false;
					// The item record is checked only for links not deleted on the server; a
					// deleted link with a current local copy still needs writing to record the
					// deletion.
					if(local_nXi != null && nXi.delete_state == Const.DELETE_STATE.NORMAL){
						bItemExists = OperItemInfo.IsExists(local_nXi.item_id);
					}
					
					if(local_nXi != null && local_nXi.curr_ver >= nXi.curr_ver && bItemExists){
						nXi.need_download = Const.NEED_DOWNLOAD.NO_NEED;
					}
					else{
						
						nXi.need_download = Const.NEED_DOWNLOAD.NEED;
						if(local_nXi == null){
							//如果本地没有，则为新增加的
							nXi.edit_state = Const.EDIT_STATE.NORMAL;
						}
						else{
							//如果本地有，则置为已编辑
							nXi.edit_state = Const.EDIT_STATE.EDITED;
						}
						
						//未删除的Xitem
						if(nXi.delete_state == Const.DELETE_STATE.NORMAL){	
							ireturn = MainPro._DownLoadItemInfo(nXi.item_creator, nXi.item_id, nXi.note_id, do_conflict,forceRedown,needDownItemList,null, receive);
							if(ireturn == 230){
								//服务端返回230时先放过
								ireturn = 0;
							}
							else if(ireturn == R.string.do_conflict_copy){
								ireturn = 0;
								do_conflict = false;
							}
							else if(ireturn != 0){
								return ireturn;
							}
						}
					}	
				}
				
				// Links are written only after every item of the page was handled, so a failed
				// item leaves this page's links unwritten and the same page is fetched again next
				// time.
				for (int i = 0; i < isize; i++) {
					nXi = noteXitems.get(i);
					if (nXi.need_download == Const.NEED_DOWNLOAD.NEED) {
						nXi.Oper_Source =  Const.OPER_SOURCE.SYN_OPER;
						nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
						if(nXi.edit_state == Const.EDIT_STATE.EDITED){
							ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
						}
						else{
							ireturn = OperNoteXItem.InsertNoteXItem(nXi);
						}
						if (ireturn != 0) {
							return ireturn;
						}
					}
				}
			}
		} while (noteXitems.size() == 20 && ireturn == 0);
		
		// The note is marked as not needing download only when every page succeeded.
		if(ireturn == 0){
			ireturn = OperNoteInfo.UpdateNeedDownLoad(s, Const.NEED_DOWNLOAD.NO_NEED);
		}
		return ireturn;
	}
	
	private static int _DownLoadItemInfo(long createor_id, String item_id, String note_id ,boolean doconflict,ArrayList<ItemInfo> needDownItemList, StringBuilder receive){
		return _DownLoadItemInfo(createor_id, item_id, note_id ,doconflict,false,needDownItemList,null, receive);
	}
	
	//下载单个item信息，有冲突时复制原笔记
	private static int _DownLoadItemInfo(long createor_id, String item_id, String note_id ,boolean doconflict,boolean forceRedown,ArrayList<ItemInfo> needDownItemList,AsyncTask<?, ?, ?> task, StringBuilder receive){
		ItemInfo item = null;
		boolean bCopy = false;
		// A creator id of zero stands for the current user.
		if (createor_id == 0) {
			createor_id = GlobalVar.getUserinfo().user_id;
		}

		item = new ItemInfo();
		if (GlobalVar.cancelProgress) {
			return R.string.user_cancel_oper;
		}
		
		if (task != null && task.isCancelled()) {
			return R.string.user_cancel_oper;
		}

		int ireturn = 0;

		try {
			ItemInfo local_item = OperItemInfo.GetItemInfo(item_id);
			int iCurVer = 0;
			// The local version is sent only when the item file still exists, so a missing file
			// makes the server send the item in full.
			if (local_item != null) {
				if(OperItemInfo.fileExists(local_item)){
					iCurVer = local_item.curr_ver;
				}
			}
			int[] isize = PubFun.getScreenSize(NoteApp.getAppContext());
			ireturn = appHttpServer.getInstance().GetItemInfo(createor_id, item_id,iCurVer, isize[0], isize[1], item, receive);
			if (ireturn == 0) {

				if (doconflict && local_item != null && local_item.edit_state == Const.EDIT_STATE.EDITED) {
					//用于问题诊断
					try{
						if (local_item.curr_ver <= item.curr_ver && local_item.user_id == 911397) {
							String questno = PubFun.GetGUID();
							String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
							StringBuilder quest = new StringBuilder();
							quest.append("发生冲突复制:").append(local_item.item_id).append(" curr_ver").append(local_item.curr_ver);
							quest.append(receive.toString());
							StringBuilder receive2 = new StringBuilder();
							adviseCom.getInstance().AddNewAdvise("demo_user_0001", questno, receive.toString(),appver, receive2);
						}
					}
					catch(Exception e){
						
					}
					
					//如果有冲突，则复制原笔记
					NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
					// A deleted local note is not copied; the server item then overwrites the
					// local edits.
					if (note != null && note.delete_state == Const.DELETE_STATE.NORMAL) {
						ireturn = _CopyNoteInfo(note);
						if (ireturn != 0) {
							return ireturn;
						}
						bCopy = true;
					}
				}
				
				//是否下载文件
				if(needDownItemList == null){
					ireturn = appHttpServer.getInstance().DownItemFile(createor_id, item, task, receive);
					if (ireturn != 0) {
						return ireturn;
					}
				}
				else{
					//笔记的首个item放第一个，否则放最后一个
					NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
					// The first item of the note goes to the front so it is downloaded before the
					// rest.
					if(note.first_item.equals(item.item_id)){
						needDownItemList.add(0, item);
					}else{
						needDownItemList.add(item);
					}
				}

				if (!StrFun.StringIsNullOrEmpty(item.item_id)) {
					item.Oper_Source =  Const.OPER_SOURCE.SYN_OPER;
					item.conflict_state = Const.CONFLICT_STATE.NORMAL;
					if (local_item != null) {
						ireturn = OperItemInfo.UpdateItemInfo(item);
					} else {
						ireturn =  OperItemInfo.InsertItemInfo(item);
					}
					// The copy result is reported only after the item row was saved, so the caller
					// can treat it as success.
					if(ireturn == 0 && bCopy){
						ireturn = R.string.do_conflict_copy;
					}
				} else {
					Log.v("MainPro._DownLoadItemInfo", "未获取到itemInfo");
				}
			}
			else if((ireturn == 230) && forceRedown && (needDownItemList != null)){
				needDownItemList.add(local_item);
			}
		} catch (Exception e) {
			Log.v("MainPro._DownLoadItemInfo", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_item_error;
		}

		return ireturn;
	}
	
	
	/**
	 * 下载需要下载的笔记内容
	 * 
	 * @param catalog_id
	 *            可以为空，表示所有目录
	 * @param note_id
	 *            可以为空，表示目录下所有需要下载的笔记
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadItemList(String catalog_id,String note_id,
			Handler messageHandler, StringBuilder receive) {
		int ireturn = 0;
		if (StrFun.StringIsNullOrEmpty(note_id)) {
			StringBuilder sb = new StringBuilder();
			sb.append("select note_id from tb_note_info where user_id=")
					.append(GlobalVar.getUserinfo().user_id);
			sb.append(" and need_download=").append(Const.NEED_DOWNLOAD.NEED);
			sb.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);

			if (!StrFun.StringIsNullOrEmpty(catalog_id)) {
				// 转义单引号，防止SQL注入
				sb.append(" and catalog_id='").append(catalog_id.replace("'", "''")).append("' ");
			}
			Cursor cur = SqliteHelper.QuerySql(sb.toString());
			try {
				if (cur != null && cur.getCount() > 0) {
					int icount = cur.getCount();
					if (icount > 0) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							if (GlobalVar.cancelProgress) {
								return R.string.user_cancel_oper;
							}
							ireturn = DownLoadNoteFull(cur.getString(0), null,false,null, receive);
							// A failing note is skipped and the loop goes on, so this method
							// returns 0 even when some notes failed; progress is reported only for
							// notes that succeeded.
							if (ireturn != 0) {
								cur.moveToNext();
								ireturn = 0;
							}else{
								cur.moveToNext();
								_SetSyncProgress(messageHandler, icount,
										cur.getPosition() + 1, 0);
							}
						}
					}
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		} else {
			ireturn = _DownLoadItemList(note_id, null, false,null, receive);
		}
		return ireturn;
	}
	
	/**
	 * 同步某个笔记的所有的信息
	 * 
	 * @param note_id
	 * @param task
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadNote(String note_id, AsyncTask<?, ?, ?> task,
			StringBuilder receive) {
		// Looks up the note record and downloads it without forcing a redownload and without an
		// item queue.
		NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
		return DownLoadNote(note, task,false,null, receive);
	}

}
