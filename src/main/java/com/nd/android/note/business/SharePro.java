/*
 * Keeps the local SQLite copies of catalog shares, coproject rows, temporary shares and person
 * contacts in step with the server, and answers the screens' queries over them. Download methods
 * page through server results starting from the highest locally known version. They write each
 * newer row with a sync source and, for shares, fetch the shared catalog or note first. Upload
 * methods send rows whose edit_state is EDITED and store the version the server returns. Flows
 * such as UploadCatalogShare and SetTempSync chain these steps and stop at the first non-zero
 * result code, which is either passed up from lower layers or a string resource id.
 */
package com.nd.android.note.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperCatalogVersionInfo;
import com.nd.android.note.atomoperation.OperCoproject;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperPersonContact;
import com.nd.android.note.atomoperation.OperShareInfo;
import com.nd.android.note.atomoperation.OperTempShare;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.contactutil.ContactComparator;
import com.nd.android.note.common.contactutil.PinyinHelper;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.BaseShareInfo;
import com.nd.android.note.entity.CatalogShareInfo;
import com.nd.android.note.entity.ContactInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.PageInfo;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.entity.TempShare;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so all shared state lives in GlobalVar (current user,
 * cancel flag) and in the database tables.
 */
@SuppressLint("NewApi")
public class SharePro {

	/**
	 * Runs two paging passes, first over catalog shares and then over coproject rows, with the
	 * same steps in each. It reads the version mark saved for the table and requests records above
	 * it. Each record newer than the stored copy has its catalog or note fetched, then its row is
	 * updated or inserted. A table's mark is saved only when its pass finishes with no failed item
	 * download. needDownShareItem forces the item to be fetched again even if it is present. A
	 * non-null messageHandler receives progress.
	 */
	public static int DownShare(boolean needDownShareItem, Handler messageHandler, StringBuilder receive)
	{
		int ireturn = 0;
		// iCurVer is the request cursor: each page asks for records above it, and it advances as
		// newer records are seen within the pass.
		int iCurVer = OperCatalogVersionInfo.GetShareMaxVersion(GlobalVar.getUserinfo().user_id, "tb_catalog_share");//分享的当前版本
		
		// incount and itotal serve only progress reporting; iLastver tracks the highest version
		// processed in this pass and is the value that gets saved as the mark.
		int incount = 0;
		int itotal = 0;
		int iLastver = 0;
		boolean bDownFailed = false;
		ArrayList<BaseShareInfo> sList = new ArrayList<BaseShareInfo>();

		try 
		{
			while(true)
			{
				// Cancel is checked once per page, so a page already being processed is finished
				// before user_cancel_oper is returned.
				if (GlobalVar.cancelProgress)
					return  R.string.user_cancel_oper;
				
				//下载分享列表
				ireturn = appHttpServer.getInstance().DownShare(sList, 0, iCurVer,receive);
				// A failed page request returns at once, so no version mark is saved for this
				// pass.
				if (ireturn != 0)
					return ireturn;
				//读取总条数
				if(incount == 0){
					// The total is read only from the first page's answer in receive. An answer
					// that is not JSON or lacks total throws and ends as get_share_list_error in
					// the catch below.
					JSONObject json = new JSONObject(receive.toString());
					itotal = json.getInt("total");
				}
				for (int i=0;i<sList.size();i++)
				{
					BaseShareInfo s = sList.get(i);
					// Records not above iCurVer are skipped entirely, so a version that does not
					// exceed one already seen in this pass is never written.
					if (s.curr_ver > iCurVer)
					{
						iCurVer = s.curr_ver;
						iLastver = s.curr_ver;
						
						//获取本地版本
						int iVer = OperShareInfo.getInstance().GetCurrVer(s.user_id, s.share_to, s.catalog_id);
						if (s.curr_ver > iVer)
						{
							s.need_download = Const.NEED_DOWNLOAD.NEED;
							s.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
							s.conflict_state = Const.CONFLICT_STATE.NORMAL;
							
							// 将分享者所有分享的目录信息下载到本地												
							ireturn = _HandleShareDown(s, needDownShareItem,receive);
							// A failed download of the shared catalog or note leaves the share row
							// unwritten and the version mark unsaved, so the record is fetched again
							// on the next run.
							if (ireturn!=0) {
								bDownFailed = true;
								continue;
							}
							// An iVer below 0 selects InsertShare; 0 or above selects UpdateShare
							// on the existing row.
							if (iVer >= 0)
								ireturn = OperShareInfo.getInstance().UpdateShare(s);
							else
								ireturn = OperShareInfo.getInstance().InsertShare(s);
							if (ireturn != 0)
								return ireturn;
						}
						if (ireturn != 0)
							return ireturn;
					}
				}

				// 更新进度
				incount+=sList.size();
				// Example: with itotal 45 and two full pages received, incount is 40 and the
				// handler gets 88 percent.
				_SetSyncProgress(messageHandler, itotal, incount, 0);

				// A page of exactly 20 records means more may follow, so the loop asks again from
				// the advanced iCurVer. Any other size ends the pass. ireturn can still be
				// non-zero here when the last failed item download took the continue path, and
				// that also ends the pass.
				if (sList.size()!=20 || ireturn != 0) {
					// 修改记住读取配置记录最大版本记录
					if(iLastver>0 && !bDownFailed)
					{
						// iLastver equals the highest version seen in this pass, so the next run
						// asks only for records above it.
						OperCatalogVersionInfo.SetShareVersionInfo(GlobalVar.getUserinfo().user_id,iLastver, "tb_catalog_share");
					}
					break;
				}
			}
			
			//Coproject列表
			incount = 0;
			itotal = 0;
			iLastver = 0;
			bDownFailed = false;
			iCurVer = OperCatalogVersionInfo.GetShareMaxVersion(GlobalVar.getUserinfo().user_id, 
					"tb_coproject_info");//Coproject列表的当前版本
			sList = new ArrayList<BaseShareInfo>();
			while(true)
			{
				if (GlobalVar.cancelProgress)
					return  R.string.user_cancel_oper;
				
				//下载协作列表
				ireturn = appHttpServer.getInstance().DownCoproject(sList, 0, iCurVer,receive);
				// An early return here keeps what the share pass already wrote, including its
				// saved mark.
				if (ireturn != 0)
					return ireturn;
				if(incount == 0){
					JSONObject json = new JSONObject(receive.toString());
					itotal = json.getInt("total");
				}
				for (int i=0;i<sList.size();i++)
				{
					BaseShareInfo s = sList.get(i);
					if (s.curr_ver > iCurVer)
					{
						iCurVer = s.curr_ver;
						iLastver = s.curr_ver;
						
						//获取更新版本
						int iVer = OperCoproject.getInstance().GetCurrVer(s.user_id, s.share_to, s.catalog_id);
						if (s.curr_ver > iVer)
						{
							s.need_download = Const.NEED_DOWNLOAD.NEED;
							s.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
							s.conflict_state = Const.CONFLICT_STATE.NORMAL;
							
							// 将分享者所有分享的目录信息下载到本地
							ireturn = _HandleShareDown(s, needDownShareItem,receive);
							if (ireturn!=0) {
								bDownFailed = true;
								continue;
							}
							if (iVer >= 0)
								ireturn = OperCoproject.getInstance().UpdateShare(s);
							else
								ireturn = OperCoproject.getInstance().InsertShare(s);
							if (ireturn != 0)
								return ireturn;
						}
						if (ireturn != 0)
							return ireturn;
					}
				}

				// 更新进度
				incount += sList.size();
				_SetSyncProgress(messageHandler, itotal, incount, 0);

				// Same end-of-paging rule as the share pass, but the mark is saved for
				// tb_coproject_info.
				if (sList.size() != 20 || ireturn != 0){
					//更新版本信息
					if(iLastver>0 && !bDownFailed)
					{
						OperCatalogVersionInfo.SetShareVersionInfo(GlobalVar.getUserinfo().user_id, iLastver, "tb_coproject_info");
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including JSON errors while reading total, is logged and reported as
			// get_share_list_error. No mark is saved for a pass that was still running.
			Log.v("DownSHare()", PubFun.getErrorMessage(e)); 
			e.printStackTrace();
			return R.string.get_share_list_error;
		}
		
		return ireturn;
	}
	
	/**
	 * Fetches the object behind a share record. share_type 0 or 6 names a catalog and any other
	 * type a note; in both cases s.catalog_id holds the id to fetch. The fetch is skipped when the
	 * object already exists locally, unless needDownShareItem is set. A result of 230 from either
	 * download is turned into 0, and the first other non-zero code is returned.
	 */
	private static int _HandleShareDown(BaseShareInfo s,boolean needDownShareItem,StringBuilder receive)
	{
		int ireturn=0;
		//查看是目录还是日程
		if (s.share_type == 0 || s.share_type == 6)
		{
			if (!OperCatalogInfo.IsExists(s.catalog_id) || needDownShareItem) //||需要下载所有分享目录项
			{
				ireturn = MainPro.DownloadCatalogInfo(s.catalog_id,s.user_id,receive);//下载文件夹信息
				if (ireturn == 230)
					ireturn = 0;
									
				if (ireturn == 0)
				{
					// Without a full item download only the catalog's note count is recomputed.
					// With it, the catalog's note list is fetched for the sharing user.
					if (!needDownShareItem) //如果没有更新笔记个数
						ireturn = OperCatalogInfo.UpdateNoteCount(s.catalog_id,s.user_id);
					else
						ireturn = MainPro.DownLoadCatalogNoteList(s.user_id, s.catalog_id,null, receive); //文件夹笔记下载
				}
			}
		}
		else
		{
			//下载日程
			if (!OperNoteInfo.IsExists(s.catalog_id) || needDownShareItem)
			{
				ireturn = MainPro.DownLoadNoteInfo(s.user_id, s.catalog_id,receive); //获取日程信息
				if (ireturn == 230)
					ireturn = 0;
			}
		}
		return ireturn;
	}
	
	/**
	 * Full download with item fetching chosen by the caller and no progress reporting.
	 */
	public static int DownShare(boolean needDownShareItem,StringBuilder receive)
	{
		return DownShare(needDownShareItem,null,receive);
	}
	
	public static int DownShare(Handler messageHandler, StringBuilder receive) {
		// Reports progress through the handler but does not force item downloads.
		return DownShare(false,messageHandler,receive);
	}
	
	/**
	 * 获取目录下载数据
	 */
	public static int DownShare(StringBuilder receive) {
		// Neither forces item downloads nor reports progress; the upload flows in this class call
		// this form before pushing data.
		return DownShare(false,null,receive);
	}
	
	/**
	 * Pages through temporary shares above the saved tb_temp_share mark. Each record newer than
	 * the local row for the same user, contact name, catalog id and share type is updated or
	 * inserted. There is no try block here, and any failure returns before the mark is saved.
	 */
	public static int DownTempShare(StringBuilder receive)
	{
		int iCurVer = OperCatalogVersionInfo.GetShareMaxVersion(GlobalVar.getUserinfo().user_id, "tb_temp_share");
		
		int iLastVer=0;
		ArrayList<TempShare> tsList;
		int ireturn;
		
		tsList = new ArrayList<TempShare>();
		while(true)
		{
			if (GlobalVar.cancelProgress)
				return  R.string.user_cancel_oper;
			
			ireturn = appHttpServer.getInstance().DownTempShare(tsList, iCurVer,receive);
			if (ireturn != 0)
				return ireturn;
			
			for (int i=0;i<tsList.size();i++)
			{
				TempShare ts = tsList.get(i);
				// Unlike DownShare, the request cursor advances past every record received,
				// including ones the local table already has.
				if (ts.curr_ver > iCurVer)
					iCurVer = ts.curr_ver;
				
				int iVer = OperTempShare.GetCurrVer(GlobalVar.getUserinfo().user_id, ts.contact_name, ts.catalog_id, ts.share_type);
				if (ts.curr_ver > iVer)
				{
					// iLastVer takes the version of the most recently written record, which is not
					// necessarily the highest version seen.
					iLastVer = ts.curr_ver;
					ts.need_download = Const.NEED_DOWNLOAD.NEED;
					ts.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					
					ts.conflict_state = Const.CONFLICT_STATE.NORMAL;
					
					if (iVer >= 0)
						ireturn = OperTempShare.UpdateTempShare(ts);
					else
						ireturn = OperTempShare.InsertTempShare(ts);
					if (ireturn != 0)
						return ireturn;
				}
				
				if (ireturn != 0)
					return ireturn;
			}
			
			// Same page-size rule as DownShare: exactly 20 records asks for another page.
			if (tsList.size()!=20 || ireturn != 0)
				break;
		}
		
		// When no record was newer than its local row, nothing is saved and the previous mark
		// stays in place.
		if(iLastVer>0)
			OperCatalogVersionInfo.SetShareVersionInfo(GlobalVar.getUserinfo().user_id, iLastVer, "tb_temp_share");
				
		return ireturn;
	}
	
	/**
	 * Uploads every edited row from tb_catalog_share, then from tb_coproject_info, then from
	 * tb_temp_share. After each successful upload it stores the curr_ver returned in receive. The
	 * first non-zero code returns at once, leaving later rows edited for the next call. An answer
	 * without curr_ver raises JSONException, which becomes json_error.
	 */
	public static int UploadShares(StringBuilder receive)
	{
		int ireturn =0;
		try
		{
			ArrayList<BaseShareInfo> sList = _getEditedShare("tb_catalog_share");
			for (int i=0;i<sList.size();i++)
			{
				BaseShareInfo s = sList.get(i);				
				
				//上传分享信息
				ireturn = appHttpServer.getInstance().UploadShare(s, receive);
				if (ireturn == 0)
				{
					// receive must now hold the JSON answer for this row; only curr_ver is read
					// from it.
					JSONObject json = new JSONObject(receive.toString());
					
					int curr_ver = json.getInt("curr_ver");
					
					ireturn = OperShareInfo.getInstance().UpdateCurrVer(s, curr_ver);
				}
				if (ireturn != 0)
					return ireturn;
			}
			
			sList = _getEditedShare("tb_coproject_info");
			for (int i=0;i<sList.size();i++)
			{
				BaseShareInfo s = sList.get(i);
				
				//上传协作信息
				ireturn = appHttpServer.getInstance().UploadCoproject(s, receive);
				if (ireturn == 0)
				{
					JSONObject json = new JSONObject(receive.toString());
					
					int curr_ver = json.getInt("curr_ver");
					
					ireturn = OperCoproject.getInstance().UpdateCurrVer(s, curr_ver);
				}
				if (ireturn != 0)
					return ireturn;
			}
			
			// Each share and coproject upload result is checked in its loop, so the first failure
			// is returned before later uploads run.
			if (ireturn != 0)
				return ireturn;
			
			ArrayList<TempShare> tsList = _getEditedTempShare();
			for (int i=0;i<tsList.size();i++)
			{
				TempShare ts = tsList.get(i);
				ireturn = appHttpServer.getInstance().UploadTempShare(ts, receive);
				if (ireturn == 0)
				{
					JSONObject json = new JSONObject(receive.toString());
					
					// Temporary shares also take delete_state from the answer, so the local row
					// follows the server's value.
					ts.curr_ver = json.getInt("curr_ver");
					ts.delete_state = json.getInt("delete_state");
					
					ireturn = OperTempShare.UpdateCurrVer(ts);
				}
				if (ireturn != 0)
					return ireturn;
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			ireturn = R.string.json_error;
		}		
		return ireturn;
	}
	
	/**
	 * Refreshes shares and temporary shares from the server, then pushes the catalog, its notes
	 * and finally all edited share rows. Each step runs only while every earlier one returned 0,
	 * and the first failure code is returned. UploadShares sends every edited share row, not only
	 * those for catalog_id.
	 */
	public static int UploadCatalogShare(String catalog_id, int share_type,StringBuilder receive)
	{
		int ireturn = DownShare(receive);
		if (ireturn == 0)
			ireturn = DownTempShare(receive);
		//上传目录目录信息
		if (ireturn == 0)
		{
			ireturn = MainPro.UpLoadCatalogs(catalog_id, null, receive);
		}
		
		//上传笔记
		if (ireturn == 0)
		{
			ireturn = MainPro.UpLoadNotes(catalog_id, null, receive);
		}
		
		//上传分享数据
		if (ireturn == 0)
		{
			ireturn = UploadShares(receive);
		}
		return ireturn;
	}
	
	/**
	 * Same order as UploadCatalogShare, with one UploadNote call, given catalog_id as its id, in
	 * place of the catalog and note uploads.
	 */
	public static int UploadNoteShare(String catalog_id,StringBuilder receive)
	{
		int ireturn = DownShare(receive);
		if (ireturn == 0)
			ireturn = DownTempShare(receive);
		//上传笔记
		if (ireturn == 0)
		{
			ireturn = MainPro.UploadNote(catalog_id, receive);
		}
		
		//上传分享数据
		if (ireturn == 0)
			ireturn = UploadShares(receive);
		return ireturn;
	}
	
	/**
	 * Loads every row of the given table whose edit_state is EDITED into BaseShareInfo objects.
	 * tableName is placed into the SQL as is; the callers shown pass fixed table names. A null or
	 * empty cursor gives an empty list, and the cursor is closed in every case.
	 */
	private static ArrayList<BaseShareInfo> _getEditedShare(String tableName)
	{
		ArrayList<BaseShareInfo> sList = new ArrayList<BaseShareInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select t.* from ").append(tableName);
		sqlcmd.append(" t where t.edit_state=").append(Const.EDIT_STATE.EDITED);
		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						BaseShareInfo obj = new BaseShareInfo();
						obj.LoadFormCursor(cur);
						sList.add(obj);
					}
				}
			}
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return sList;
	}
	
	/**
	 * Same as _getEditedShare, but fixed to tb_temp_share and loading TempShare objects.
	 */
	private static ArrayList<TempShare> _getEditedTempShare()
	{
		ArrayList<TempShare> sList = new ArrayList<TempShare>();
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select t.* from tb_temp_share");
		sqlcmd.append(" t where t.edit_state=").append(Const.EDIT_STATE.EDITED);
		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						TempShare obj = new TempShare();
						obj.LoadFormCursor(cur);
						sList.add(obj);
					}
				}
			}
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return sList;
	}
	
	/**
	 * Looks for live rows with this catalog_id in the share, coproject and temporary share tables.
	 * It returns the share_type of the first row of the combined result, or -1 when no table has
	 * one. The LIMIT applies to the whole UNION, so at most one value is read.
	 */
	public static int GetShareType(String catalog_id)
	{
		int type = -1;
		
		// Quotes are doubled so an id containing an apostrophe stays inside the SQL literal.
		String catalogIdText = escapeSqlText(catalog_id);
		String sqlcmd = String.format("select s.share_type from tb_catalog_share s where s.catalog_id = '%s' and s.delete_state = 0 union select c.share_type from tb_coproject_info c where c.catalog_id = '%s' and c.delete_state = 0 union select temp.share_type from tb_temp_share temp where temp.catalog_id = '%s' and temp.delete_state = 0 limit 0,1", catalogIdText,catalogIdText,catalogIdText);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();					
					type = cur.getInt(0);
				}
			}
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return type;
	}
	
	/*****************************************分享管理********************************************/
	public static int GetCatalogShareList(ArrayList<Object> catalogList,long contact_id)
	{		
		catalogList.clear();
		// The list is cleared first, then filled with catalog shares followed by coproject
		// catalogs. The coproject part is added only when the first query returns 0.
		int ireturn = _GetCalalogShareList(catalogList,contact_id);
		if (ireturn == 0)
		{
			ireturn = _GetCoprojectList(catalogList,contact_id);
		}
		return ireturn;
	}
	
	/**
	 * Appends one CatalogShareInfo per live catalog that another user shared to the current user
	 * with share_type 0 or 6, joined with its icon and color dictionary entries. A contact_id
	 * above 0 keeps only catalogs owned by that user; 0 or less keeps all. Entries are added to
	 * whatever the list already holds, and the result is 0.
	 */
	public static int _GetCalalogShareList(ArrayList<Object> catalogList,long contact_id)
	{
		int ireturn =0;
		StringBuilder comm = new StringBuilder();
		//获取符合条件的目录列表
		comm.append("select s.share_to,s.share_type,c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		// today_note counts live notes in the catalog whose modify_time falls on today's local
		// date, compared as YYYY-MM-DD strings.
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");
		comm.append(" (select val1_desc from NOTE_DICT where col_name='").append(Const.COL_NAME.CATALOG_ENCRYPT).append("' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");
		// can_sync falls back to the text 'true' when the dictionary has no sync entry for the
		// catalog, while is_encrypt stays null in that case.
		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='").append(Const.COL_NAME.CATALOG_SYNC).append("' ");
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");
		// The CASE yields the name of the first catalog_pathN column, checked from 1 to 6, that
		// holds the fixed id text, or null when none does. getCatalogNoteCount receives that name
		// below.
		comm.append(" case when catalog_path1='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path1'");
		comm.append(" when catalog_path2='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path2'");
		comm.append(" when catalog_path3='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path3'");
		comm.append(" when catalog_path4='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path4'");
		comm.append(" when catalog_path5='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path5'");
		comm.append(" when catalog_path6='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path6'");
		comm.append(" end as catalog_path ");
		// Share and catalog rows are paired by the catalog_id condition in the WHERE clause; the
		// left joins keep catalogs that have no icon or color entry.
		comm.append(" from tb_catalog_share s, tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='").append(Const.COL_NAME.CATALOG_ICON).append("')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='").append(Const.COL_NAME.CATALOG_COLOR).append("')");
		comm.append(" where c.delete_state=").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and s.delete_state=").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and c.catalog_id = s.catalog_id and s.share_to = ").append(GlobalVar.getUserinfo().user_id);
		comm.append(" and (s.share_type = ").append(0);
		comm.append(" or s.share_type = ").append(6).append(")");
		
		if(contact_id > 0){
			comm.append(" and s.user_id = ").append(contact_id);
		}
		Cursor cur = SqliteHelper.QuerySql(comm.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{					
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						CatalogShareInfo obj = new CatalogShareInfo();
						obj.LoadFormCursor(cur);
						// note_count becomes the value loaded from the row plus the count from
						// getCatalogNoteCount.
						obj.note_count += OperCatalogInfo.getCatalogNoteCount(obj.catalog_path, obj.catalog_id);
						
						// Missing icon or color names fall back to fixed resource names, so each
						// entry carries both.
						if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
							obj.catalog_icon_file = "catalog_ico_unknow";
						if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
							obj.catalog_color_file = "catalog_bg1";
						catalogList.add(obj);
					}
				}
			}		
		} finally{
			PubFun.CloseCursor(cur);
			cur = null;
		}		
		
		return ireturn;
	}
	
	/**
	 * Same query and mapping as _GetCalalogShareList, but the recipient rows come from
	 * tb_coproject_info instead of tb_catalog_share.
	 */
	public static int _GetCoprojectList(ArrayList<Object> catalogList,long contact_id)
	{
		int ireturn =0;
		StringBuilder comm = new StringBuilder();
		//获取符合条件的目录列表
		comm.append("select s.share_to,s.share_type,c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = ").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");
		comm.append(" (select val1_desc from NOTE_DICT where col_name='").append(Const.COL_NAME.CATALOG_ENCRYPT).append("' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");
		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='").append(Const.COL_NAME.CATALOG_SYNC).append("' ");
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");
		comm.append(" case when catalog_path1='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path1'");
		comm.append(" when catalog_path2='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path2'");
		comm.append(" when catalog_path3='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path3'");
		comm.append(" when catalog_path4='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path4'");
		comm.append(" when catalog_path5='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path5'");
		comm.append(" when catalog_path6='").append("00000000-0000-0000-0000-000000000000").append("' then 'catalog_path6'");
		comm.append(" end as catalog_path ");
		comm.append(" from tb_coproject_info s, tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='").append(Const.COL_NAME.CATALOG_ICON).append("')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='").append(Const.COL_NAME.CATALOG_COLOR).append("')");
		comm.append(" where c.delete_state=").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and s.delete_state=").append(Const.DELETE_STATE.NORMAL);
		comm.append(" and c.catalog_id = s.catalog_id and s.share_to = ").append(GlobalVar.getUserinfo().user_id);
		comm.append(" and (s.share_type = ").append(0);
		comm.append(" or s.share_type = ").append(6).append(")");
		
		// A contact_id above 0 keeps only catalogs owned by that contact.
		if(contact_id > 0){
			comm.append(" and s.user_id = ").append(contact_id);
		}
		Cursor cur = SqliteHelper.QuerySql(comm.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{					
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						CatalogShareInfo obj = new CatalogShareInfo();
						obj.LoadFormCursor(cur);
						obj.note_count += OperCatalogInfo.getCatalogNoteCount(obj.catalog_path, obj.catalog_id);
						
						if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
							obj.catalog_icon_file = "catalog_ico_unknow";
						if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
							obj.catalog_color_file = "catalog_bg1";
						catalogList.add(obj);
					}
				}
			}		
		} finally{
			PubFun.CloseCursor(cur);
			cur = null;
		}		
		
		return ireturn;
	}
	
	/**
	 * 读取手机通讯录中带电话或邮箱的联系人,按拼音排序
	 */
	public static int getLocalContact(Context context, ArrayList<ContactInfo> contacts)
	{
		// Reads raw contact data rows that are not deleted, sorted by contact_id, and builds one
		// ContactInfo per phone number or email. Consecutive rows with the same _id form a group,
		// and name rows supply the display name.
		Cursor cursor = context.getApplicationContext().getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI, null, "deleted = 0 ", null, "contact_id");
		int count = cursor.getCount();
		contacts.clear();
		// previousPhoneCid starts at -1111, so a first row with any other _id starts a new entry.
		int defaultPhoneCid = -1111;
		try
		{
			if (count > 0)
			{
				int previousPhoneCid = defaultPhoneCid;
				ContactInfo previousContact = new ContactInfo();
				int idIndex = cursor.getColumnIndex("_id");
				int mineTypeIndex = cursor.getColumnIndex("mimetype");
				while (cursor.moveToNext())
				{
					int phoneCid = cursor.getInt(idIndex);
					String mimeType = cursor.getString(mineTypeIndex);
					ContactInfo currentContact;
					// On a new _id, the previous entry is dropped when it never got a phone or
					// email.
					if (phoneCid != previousPhoneCid)
					{
						//上一个联系人没有联系方式则移除
						if (TextUtils.isEmpty(previousContact.contactMethod) && contacts.size() > 0)
							contacts.remove(contacts.size() - 1);
						currentContact = new ContactInfo();
						currentContact.phoneCid = phoneCid;
						contacts.add(currentContact);
					}
					else if (!TextUtils.isEmpty(previousContact.contactMethod) && !TextUtils.isEmpty(previousContact.name))
					{
						//同一联系人的多个联系方式各占一条
						currentContact = new ContactInfo();
						currentContact.phoneCid = phoneCid;
						currentContact.name = previousContact.name;
						currentContact.NAME_FULL_SPY = PinyinHelper.convertChineseToPinyinArray(currentContact.name);
						contacts.add(currentContact);
					}
					else
					{
						currentContact = previousContact;
					}
					
					// Rows with a null mimetype change nothing and leave the previous-row tracking
					// as it was.
					if (mimeType != null)
					{
						if (mimeType.endsWith("/name"))
						{
							int nameFieldColumnIndex = cursor.getColumnIndex("data1");
							String name = cursor.getString(nameFieldColumnIndex);
							// A name row without data1 gets the localized unknown text.
							if (name == null)
								name = context.getResources().getString(R.string.unknown);
							currentContact.name = name;
							currentContact.NAME_FULL_SPY = PinyinHelper.convertChineseToPinyinArray(name);
						}
						else if (mimeType.endsWith("/phone_v2"))
						{
							String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
							currentContact.contactMethod = phoneNumber;
						}
						else if (mimeType.endsWith("/email_v2"))
						{
							String email = cursor.getString(cursor.getColumnIndex("data1"));
							currentContact.contactMethod = email;
						}
						previousContact = currentContact;
						previousPhoneCid = phoneCid;
					}
				}
				
				// The last group has no following _id to trigger the removal, so its entry is
				// checked once more after the loop.
				if (contacts.size() > 0 && TextUtils.isEmpty(contacts.get(contacts.size() - 1).contactMethod))
					contacts.remove(contacts.size() - 1);
			}
		}
		catch (Exception e)
		{
			// Read errors are only logged. Entries built so far are still sorted and kept, and the
			// method returns 0 in every case.
			e.printStackTrace();
			Log.e("MainPro.getLocalContact()", e.toString());
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// Sorting goes through an array with ContactComparator, and the sorted order is copied
		// back into the list the caller passed in.
		int isize = contacts.size();
		if (contacts.size() > 0)
		{
			ContactInfo[] contactArray = new ContactInfo[isize];
			for (int i=0;i<isize;i++)
			{
				contactArray[i] = contacts.get(i);
			}
			Arrays.sort(contactArray, ContactComparator.getInstance());
			isize = contactArray.length;
			contacts.clear();
			for (int i=0;i<isize;i++)
			{
				contacts.add(contactArray[i]);
			}
		}
		return 0;
	}
	
	/**
	 * True when the current user owns a live row for this catalog_id in the share, coproject or
	 * temporary share table. Rows shared to the user by others do not count.
	 */
	public static boolean IsCatalogShare(String catalog_id)
	{
		boolean bExists = false;
		String catalogIdText = escapeSqlText(catalog_id);
		String sqlcmd = String.format("select s.catalog_id from tb_catalog_share s where s.delete_state = 0 and s.user_id=%d and s.catalog_id = '%s' union select c.catalog_id from tb_coproject_info c where c.delete_state = 0 and c.user_id=%d and c.catalog_id = '%s' union select t.catalog_id from tb_temp_share t where t.delete_state = 0 and t.user_id=%d and t.catalog_id = '%s' ", GlobalVar.getUserinfo().user_id,catalogIdText,GlobalVar.getUserinfo().user_id,catalogIdText,GlobalVar.getUserinfo().user_id,catalogIdText);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					bExists = true;
				}
			}
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return bExists;
	}
	
	/**
	 * Checks only tb_catalog_share for a row owned by the current user with this id. includeDel
	 * true also counts rows marked deleted.
	 */
	public static boolean IsNoteShare(String note_id,boolean includeDel)
	{
		boolean bExists = false;
		String sqlcmd = null;
		if(includeDel)
			sqlcmd = String.format("select s.catalog_id from tb_catalog_share s where s.user_id=%d and s.catalog_id = '%s'", GlobalVar.getUserinfo().user_id,escapeSqlText(note_id));
		else
			sqlcmd = String.format("select s.catalog_id from tb_catalog_share s where delete_state=0 and s.user_id=%d and s.catalog_id = '%s'", GlobalVar.getUserinfo().user_id,escapeSqlText(note_id));
			
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					bExists = true;
				}
			}
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return bExists;
	}
	
	/**
	 * Syncs contacts down, up and down again, then refreshes temporary shares. It then uploads
	 * each entry of tsList, stores the server's version and delete state locally, and finally
	 * downloads the share lists. A step runs only when all earlier ones returned 0, and the first
	 * failure code is returned.
	 */
	public static int SetTempSync(ArrayList<TempShare> tsList, int share_type, String catalog_id, StringBuilder receive)
	{
		int ireturn = DownContacts(receive);
				
		if (ireturn == 0) 
			ireturn = UploadContacts(receive);
		
		if (ireturn == 0)
			ireturn = DownContacts(receive);		
		
		if (ireturn == 0)
			ireturn = DownTempShare(receive);
		
		if (ireturn == 0)
		{
			int isize = tsList.size();
			for (int i=0;i<isize;i++)
			{
				TempShare ts = tsList.get(i);				
				
				// GetTempShare tells whether a matching local row exists. The create time is set
				// only for a new row, while modify_time is refreshed in both cases.
				boolean isExist = OperTempShare.GetTempShare(ts);
				// Each entry is sent as a live share, whatever state it carried in.
				ts.delete_state = Const.DELETE_STATE.NORMAL;
				if (isExist)
					ts.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				else
					ts.create_time = ts.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				
				ireturn = appHttpServer.getInstance().UploadTempShare(ts, receive);
				if (ireturn == 0)
				{
					try 
					{
						JSONObject json = new JSONObject(receive.toString());
						ts.curr_ver = json.getInt("curr_ver");
						ts.delete_state = json.getInt("delete_state");
						ts.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
						if (isExist)
							ireturn = OperTempShare.UpdateTempShare(ts);
						else
						{
							// A new entry is stored locally only when the server answers with a
							// normal delete_state; an existing row is updated either way.
							if (ts.delete_state == Const.DELETE_STATE.NORMAL)
								ireturn = OperTempShare.InsertTempShare(ts);
						}
					} 
					catch (JSONException e) 
					{
						// A JSON problem in the answer ends the loop with
						// get_tempshare_list_error.
						ireturn = R.string.get_tempshare_list_error;
						e.printStackTrace();
					}					
				}
				
				if (ireturn != 0)
					return ireturn;
			}
			
			if (ireturn != 0)
				return ireturn;
			
			// Shares are downloaded last, only after every temporary share upload succeeded.
			ireturn = DownShare(receive);
		}
		return ireturn;
	}
	
	/**
	 * Appends the current user's contacts whose contact_id owns a live share or coproject row
	 * addressed to the current user. Each contact gets a pinyin array built from its nickname. Any
	 * exception gives get_personcontactlist_error, and rows already added stay in pcList.
	 */
	public static int GetSharedContacts(ArrayList<PersonContact> pcList)
	{
		int ireturn = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_person_contact where ");
		sqlcmd.append(" user_id = ").append(GlobalVar.getUserinfo().user_id);
		sqlcmd.append(" and (contact_id in (select user_id from tb_catalog_share ");
		sqlcmd.append(" where delete_state = 0 and share_to = ").append(GlobalVar.getUserinfo().user_id);
		sqlcmd.append(" ) or contact_id in (select user_id from tb_coproject_info ");
		sqlcmd.append(" where delete_state = 0 and share_to = ").append(GlobalVar.getUserinfo().user_id).append("))");
		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						PersonContact obj = new PersonContact();
						obj.LoadFormCursor(cur);
						obj.setNAMEFULLSPY(PinyinHelper.convertChineseToPinyinArray(obj.contact_nick_name));
						pcList.add(obj);
					}
				}
			}
		}
		catch (Exception e)
		{
			ireturn = R.string.get_personcontactlist_error;
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return ireturn;
	}
	
	/**
	 * Appends the current user's live contacts that receive this catalog. A contact matches by
	 * contact_id through the share table chosen by share_type, or by contact_name through the
	 * catalog's live temporary shares. share_type 6 selects tb_coproject_info and any other value
	 * tb_catalog_share. DISTINCT keeps a contact matched both ways to one row.
	 */
	public static int GetShareContacts(ArrayList<PersonContact> pcList,String catalog_id, int share_type)
	{
		int ireturn = 0;
		String table_name;
		
		if(share_type == 6)
			table_name = "tb_coproject_info";
		else
			table_name = "tb_catalog_share";
		
		String catalogIdText = escapeSqlText(catalog_id);
		String sqlcmd = String.format("SELECT distinct p.* FROM tb_person_contact p where p.user_id = %d and p.delete_state = 0 and (p.contact_id in(select share_to from %s where delete_state = 0 AND catalog_id = '%s' AND user_id = %d) or p.contact_name in(select contact_name from tb_temp_share where delete_state = 0 AND catalog_id = '%s' AND user_id = %d))", GlobalVar.getUserinfo().user_id, table_name, catalogIdText, GlobalVar.getUserinfo().user_id, catalogIdText, GlobalVar.getUserinfo().user_id);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						PersonContact obj = new PersonContact();
						obj.LoadFormCursor(cur);
						pcList.add(obj);
					}
				}
			}
		}
		catch (Exception e)
		{
			ireturn = R.string.get_personcontactlist_error;
		}
		finally
		{
			PubFun.CloseCursor(cur);			
			cur = null;
		}
		return ireturn;
	}
	
	/**
	 * Clears datalist and fills it with notes shared to the current user through live share_type 2
	 * rows in tb_catalog_share. A contact_id above 0 limits the list to that owner.
	 */
	public static int GetNoteShareList(ArrayList<Object> datalist,PageInfo pi,long contact_id)
	{
		int ireturn = 0;
		datalist.clear();
		
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select n.* from tb_note_info n,tb_catalog_share s where ");
		sqlcmd.append(" n.note_id = s.catalog_id and s.share_to = ").append(GlobalVar.getUserinfo().user_id);
		sqlcmd.append(" and s.share_type = ").append(2);
		sqlcmd.append(" and s.delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		if(contact_id > 0){
			sqlcmd.append(" and s.user_id = ").append(contact_id);
		}
		// Rows are ordered by the YYYY-MM month of modify_time and then by pi.sort_by, both in
		// pi.order, which is inserted as text. Example: sort_by modify_time with order desc gives
		// order by strftime("%Y-%m",n.modify_time) desc,n.modify_time desc.
		sqlcmd.append(" order by strftime(\"%Y-%m\",n.").append("modify_time").append(") ").append(pi.order).append(",n.");
		sqlcmd.append(pi.sort_by).append(" ").append(pi.order);
		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						NoteInfo obj = new NoteInfo();
						obj.LoadFormCursor(cur);
						datalist.add(obj);
					}
				}
			}
		} 
		catch (Exception e)
		{
			ireturn = R.string.get_notelist_error;
		} 
		finally
		{
			PubFun.CloseCursor(cur);			
			cur = null;
		}
		
		return ireturn;
	}
	
	/**
	 * Applies the edited contacts in pList to the shares of one catalog. A contact with a
	 * contact_id first loses its temporary rows for this catalog, then any row in the other share
	 * table. It then gets a row in the table matching share_type (6 for coproject, otherwise
	 * catalog share) with the contact's delete_state. A contact without an id is handled only
	 * through tb_temp_share. Unedited contacts are skipped, and the first failure code is
	 * returned.
	 */
	public static int ManageShareInfo(ArrayList<PersonContact> pList,int share_type,String catalog_id)
	{
		int ireturn =0;
		for (int i=0;i<pList.size();i++)
		{
			PersonContact p = pList.get(i);
			if (p.edit_state == Const.EDIT_STATE.EDITED)
			{
				StringBuilder sqlcmd = new StringBuilder();
				if (p.contact_id != 0)
				{					
					sqlcmd.append("update tb_temp_share set ");
					sqlcmd.append("delete_state     = ").append(Const.DELETE_STATE.DELETE).append(" ,");
					sqlcmd.append("edit_state       = ").append(Const.EDIT_STATE.EDITED);
					sqlcmd.append(" where user_id= ").append(GlobalVar.getUserinfo().user_id).append("  and ");
					sqlcmd.append(" contact_name = '").append(escapeSqlText(p.contact_name)).append("' and ");
					sqlcmd.append(" catalog_id = '").append(escapeSqlText(catalog_id)).append("'");
					SqliteHelper.ExecSQL(sqlcmd.toString());
					sqlcmd.delete(0, sqlcmd.length());
					
					if(share_type == 6)
					{
						// For a coproject share, the contact's catalog share row for this catalog
						// is marked deleted before the coproject row is written.
						sqlcmd.append("update tb_catalog_share set ");
						sqlcmd.append(" delete_state = 1, ");
						sqlcmd.append(" edit_state = 1, ");
						sqlcmd.append(" modify_time = '").append(DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss)).append("'");
						sqlcmd.append(" where share_to = ").append(p.contact_id);
						sqlcmd.append(" and catalog_id='").append(escapeSqlText(catalog_id)).append("'");
						sqlcmd.append(" and user_id = ").append(GlobalVar.getUserinfo().user_id);
						
						ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
						if (ireturn != 0)
							return ireturn;
						sqlcmd.delete(0, sqlcmd.length());
						
						BaseShareInfo s = new BaseShareInfo();
						s.catalog_id = catalog_id;
						s.user_id = GlobalVar.getUserinfo().user_id;
						s.share_to = p.contact_id;
						s.share_type = share_type;
						// An existing coproject row is reloaded so its other fields are kept; only
						// delete_state, source and modify_time change.
						if (OperCoproject.getInstance().IsExists(s))
						{	
							s = OperCoproject.getInstance().GetShareInfo(catalog_id, p.contact_id,GlobalVar.getUserinfo().user_id);
							s.delete_state = p.delete_state;
							s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
							s.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
							ireturn = OperCoproject.getInstance().UpdateShare(s);
						}
						else
						{
							s.delete_state = p.delete_state;
							s.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
							s.modify_time = s.create_time;
							s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
							ireturn = OperCoproject.getInstance().InsertShare(s);
						}
					}
					else
					{
						// For a plain share, the contact's coproject row is marked deleted before
						// the catalog share row is written.
						sqlcmd.append("update tb_coproject_info set ");
						sqlcmd.append(" delete_state = 1, ");
						sqlcmd.append(" edit_state = 1, ");
						sqlcmd.append(" modify_time = '").append(DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss)).append("'");
						sqlcmd.append(" where share_to = ").append(p.contact_id);
						sqlcmd.append(" and catalog_id='").append(escapeSqlText(catalog_id)).append("'");
						sqlcmd.append(" and user_id = ").append(GlobalVar.getUserinfo().user_id);
						
						ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
						if (ireturn != 0)
							return ireturn;
						
						sqlcmd.delete(0, sqlcmd.length());
						
						BaseShareInfo s = new BaseShareInfo();
						s.catalog_id = catalog_id;
						s.user_id = GlobalVar.getUserinfo().user_id;
						s.share_to = p.contact_id;
						s.share_type = share_type;
						if (OperShareInfo.getInstance().IsExists(s))
						{	
							s = OperShareInfo.getInstance().GetShareInfo(catalog_id, p.contact_id,GlobalVar.getUserinfo().user_id);
							s.delete_state = p.delete_state;
							s.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
							s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
							ireturn = OperShareInfo.getInstance().UpdateShare(s);
						}
						else
						{
							s.delete_state = p.delete_state;
							s.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
							s.modify_time = s.create_time;
							s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
							ireturn = OperShareInfo.getInstance().InsertShare(s);
						}
					}
				}
				else
				{
					// For a contact without an id, temporary rows of other share types for this
					// catalog are marked deleted, leaving only the row with the chosen share_type
					// live.
					sqlcmd.append("update tb_temp_share set ");
					sqlcmd.append("delete_state     = ").append(Const.DELETE_STATE.DELETE).append(" ,");
					sqlcmd.append("edit_state       = ").append(Const.EDIT_STATE.EDITED);
					sqlcmd.append(" where user_id= ").append(GlobalVar.getUserinfo().user_id).append("  and ");
					sqlcmd.append(" contact_name = '").append(escapeSqlText(p.contact_name)).append("' and ");
					sqlcmd.append(" catalog_id = '").append(escapeSqlText(catalog_id)).append("'");
					sqlcmd.append(" and share_type <> ").append(share_type);
					ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
					if (ireturn != 0)
						return ireturn;
					
					TempShare ts = new TempShare();
					ts.user_id = GlobalVar.getUserinfo().user_id;
					ts.contact_name = p.contact_name;
					ts.catalog_id = catalog_id;
					ts.share_type = share_type;
					
					// When no matching row exists, one is inserted only for a contact that is not
					// being removed. When one exists, its delete_state is compared below.
					if(!OperTempShare.GetTempShare(ts))
					{
						if(p.delete_state == Const.DELETE_STATE.NORMAL)	
							ireturn = OperTempShare.InsertTempShare(ts);
					}
					else
					{
						sqlcmd.delete(0, sqlcmd.length());
						// Nothing is written when the stored delete_state already matches the
						// contact's, so an unchanged row is not marked edited again.
						if(ts.delete_state == p.delete_state)
							continue;
						sqlcmd.append("update tb_temp_share set ");
						sqlcmd.append("user_id= ").append(GlobalVar.getUserinfo().user_id).append(" ,");
						sqlcmd.append("share_type    = ").append(share_type).append(" ,");
						sqlcmd.append("catalog_id    ='").append(escapeSqlText(catalog_id)).append("',");
						sqlcmd.append("modify_time      = '").append(DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss)).append("' ,");
						sqlcmd.append("delete_state     = ").append(p.delete_state).append(" ,");
						sqlcmd.append("edit_state       = ").append(Const.EDIT_STATE.EDITED);
						sqlcmd.append(" where user_id= ").append(GlobalVar.getUserinfo().user_id).append("  and ");
						sqlcmd.append(" contact_name = '").append(escapeSqlText(p.contact_name)).append("' and ");
						sqlcmd.append(" catalog_id = '").append(escapeSqlText(catalog_id)).append("'");
						sqlcmd.append(" and share_type = ").append(share_type);
						
						ireturn = SqliteHelper.ExecSQL(sqlcmd.toString());
					}
				}
				if (ireturn != 0)
					return ireturn;
			}
		}
		
		return ireturn;
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSqlText(String value)
	{
		// Example: a'b becomes a''b. A null value stays null, and String.format then writes the
		// text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Marks every row with this catalog_id deleted and edited, first in tb_catalog_share and then
	 * in tb_coproject_info, whoever owns it. The second update runs only if the first returned 0.
	 * Temporary shares are left unchanged.
	 */
	public static int DelShareInfo(String catalog_id)
	{
		String sqlcmd = String.format("update tb_catalog_share set delete_state = 1 ,edit_state = 1 where catalog_id = '%s'", escapeSqlText(catalog_id));
		int ireturn = SqliteHelper.ExecSQL(sqlcmd);
		if(ireturn == 0)
		{
			sqlcmd = String.format("update tb_coproject_info set delete_state = 1 ,edit_state = 1 where catalog_id = '%s'", escapeSqlText(catalog_id));
			ireturn = SqliteHelper.ExecSQL(sqlcmd);
		}
		return ireturn;
	}
	
	public static int DelShareInfoByContact(PersonContact pc)
	{
		// Marks the current user's catalog share and coproject rows addressed to pc.contact_id
		// deleted and edited; temporary shares are left unchanged.
		String sqlcmd = String.format("update tb_catalog_share set delete_state = 1 ,edit_state = 1 where user_id = %d and share_to = %d", GlobalVar.getUserinfo().user_id, pc.contact_id);
		int ireturn = SqliteHelper.ExecSQL(sqlcmd);
		if(ireturn == 0)
		{
			sqlcmd = String.format("update tb_coproject_info set delete_state = 1 ,edit_state = 1 where user_id = %d and share_to = '%d'", GlobalVar.getUserinfo().user_id, pc.contact_id);
			ireturn = SqliteHelper.ExecSQL(sqlcmd);
		}
		return ireturn;
	}
	
	public static int SetShareInfoNewId(String old_note_id,String new_note_id)
	{
		// Moves shares from an old note id to a new one. Each live tb_catalog_share row, then each
		// tb_temp_share row, is copied under the new id, and every row with the old id is marked
		// deleted and edited. Copies are inserted before the old rows are marked, and an insert
		// failure returns at once, leaving the old rows as they were. Coproject rows are not
		// moved.
		int ireturn = 0;
		String sqlcmd = String.format("select * from tb_catalog_share where catalog_id = '%s' and delete_state = 0", escapeSqlText(old_note_id));
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try 
		{
			if(cur!=null)
			{
				if(cur.getCount() > 0)
				{
					for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						BaseShareInfo s = new BaseShareInfo();
						s.LoadFormCursor(cur);
						s.catalog_id = new_note_id;
						
						ireturn = OperShareInfo.getInstance().InsertShare(s);
						if(ireturn != 0)
							return ireturn;
					}
				}
			}
		} finally {
			// The finally block closes the cursor even on the early return inside the loop.
			PubFun.CloseCursor(cur);
		}
		
		if(ireturn == 0)
		{
			String sqlcmd1 = String.format("update tb_catalog_share set delete_state = 1,edit_state = 1 where catalog_id = '%s'", escapeSqlText(old_note_id));
			ireturn = SqliteHelper.ExecSQL(sqlcmd1);
			if(ireturn == 0)
			{
				sqlcmd = String.format("select * from tb_temp_share where catalog_id = '%s' and delete_state = 0", escapeSqlText(old_note_id));
				cur = SqliteHelper.QuerySql(sqlcmd.toString());
				try
				{
					if(cur!=null)
					{
						if(cur.getCount() > 0)
						{
							for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
							{
								TempShare s = new TempShare();
								s.LoadFormCursor(cur);
								s.catalog_id = new_note_id;
								
								ireturn = OperTempShare.InsertTempShare(s);
								if(ireturn != 0)
									return ireturn;
							}
						}
					} 
				} finally{
					PubFun.CloseCursor(cur);
				}
				if(ireturn == 0)
				{
					String sqlcmd2 = String.format("update tb_temp_share set delete_state = 1,edit_state = 1 where catalog_id = '%s'", escapeSqlText(old_note_id));
					ireturn = SqliteHelper.ExecSQL(sqlcmd2);
				}
			}
		}
		
		return ireturn;
	}
	
	public static int GetPersonContacts(ArrayList<PersonContact> pcList)
	{
		// Appends the current user's live contacts, each with a pinyin array of its nickname;
		// pcList is not cleared first.
		int ireturn = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select * from tb_person_contact where ");
		sqlcmd.append(" user_id = ").append(GlobalVar.getUserinfo().user_id);
		sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
		
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						PersonContact obj = new PersonContact();
						obj.LoadFormCursor(cur);
						obj.setNAMEFULLSPY(PinyinHelper.convertChineseToPinyinArray(obj.contact_nick_name));
						pcList.add(obj);
					}
				}
			}
		}
		catch (Exception e)
		{
			ireturn = R.string.get_personcontactlist_error;
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return ireturn;
	}
	
	public static int AddPersonContacts(ArrayList<PersonContact> pcList)
	{
		// Inserts each contact as a user operation of the current user and stops at the first
		// failure; contacts inserted before it stay in the table.
		int ireturn=0;
		for (int i=0;i<pcList.size();i++)
		{
			PersonContact pc = pcList.get(i);
			pc.user_id = GlobalVar.getUserinfo().user_id;
			pc.Oper_Source = Const.OPER_SOURCE.USER_OPER;
			ireturn = OperPersonContact.InsertPersonContact(pc);
			if (ireturn != 0)				
				break;
		}
		return ireturn;
	}
	
	public static int DownContacts(StringBuilder receive)
	{
		// Pages through server contacts above the highest local version and updates or inserts
		// each one newer than the local row with the same contact_name. No separate version mark
		// is kept: GetMaxVer is read again on the next call, so progress lives in the stored rows.
		int iCurVer=OperPersonContact.GetMaxVer(GlobalVar.getUserinfo().user_id);
		ArrayList<PersonContact> pcList = new ArrayList<PersonContact>();
		int ireturn = 0;
		
		while(true)
		{
			if (GlobalVar.cancelProgress)
				return  R.string.user_cancel_oper;
			
			//获取联系人列表
			ireturn = appHttpServer.getInstance().DownPersonContact(pcList, iCurVer,receive);
			if (ireturn != 0)
				return ireturn;
			
			for (int i=0;i<pcList.size();i++)
			{
				PersonContact pc = pcList.get(i);
				if (pc.curr_ver > iCurVer)
					iCurVer = pc.curr_ver;
				
				int iVer = OperPersonContact.GetCurrVer(GlobalVar.getUserinfo().user_id, pc.contact_name);
				if (pc.curr_ver > iVer)
				{
					pc.need_download = Const.NEED_DOWNLOAD.NEED;
					pc.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					pc.conflict_state = Const.CONFLICT_STATE.NORMAL;
					if (iVer >= 0)
						ireturn = OperPersonContact.UpdatePersonContact(pc);
					else
						ireturn = OperPersonContact.InsertPersonContact(pc);
					
					if (ireturn != 0)
						return ireturn;
				}
				
				if (ireturn != 0)
					return ireturn;
			}
			
			// Same page-size rule as the other downloads: exactly 20 contacts asks for another
			// page.
			if (pcList.size()!=20 || ireturn != 0)
				break;
		}
		return ireturn;
	}
	
	public static int UploadContacts(StringBuilder receive)
	{
		// Uploads every edited contact of the current user and writes back the version and contact
		// fields from the server's answer. The first failure stops the loop, and a bad answer
		// gives json_error.
		int ireturn = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from tb_person_contact ");
		sb.append(" where user_id=").append(GlobalVar.getUserinfo().user_id);
		sb.append(" and edit_state=").append(Const.EDIT_STATE.EDITED);
		
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					cur.moveToFirst();
					
					// All rows are read into a list before any upload, so no update runs while the
					// cursor is being walked.
					ArrayList<PersonContact> pcLists = new ArrayList<PersonContact>();
					while (!cur.isAfterLast())
					{
						PersonContact pc = new PersonContact();
						pc.LoadFormCursor(cur);
						pcLists.add(pc);
						cur.moveToNext();
					}
					
					for (int i=0;i<pcLists.size();i++)
					{
						PersonContact pc = pcLists.get(i);
						ireturn = appHttpServer.getInstance().UploadPersonContact(pc, receive);
						if (ireturn == 0)
						{
							JSONObject json = new JSONObject(receive.toString());
							
							//重新保存版本信息
							int curr_ver = json.getInt("curr_ver");
							// The server's answer supplies the contact id, names and contact uin,
							// replacing the local values.
							pc.contact_id = json.getLong("contact_id");
							
							//保存数据库
							pc.contact_user_name = json.getString("contact_user_name");
							pc.contact_nick_name = json.getString("contact_nick_name");
							pc.contact_uin = json.getLong("contact_uin");
							ireturn = OperPersonContact.UpdateCurrVer(pc, curr_ver);
						}
						if (ireturn != 0)
							break;
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			ireturn = R.string.json_error;
		}
		finally
		{
			PubFun.CloseCursor(cur);
			cur = null;
		}
		return ireturn;
	}
	
	private static void _SetSyncProgress(Handler messageHandler, int iMax, int iProgress, int ires)
	{
		if (messageHandler != null)
		{
			Message m = new Message();
			if (ires > 0)					
				m.obj = PubFunction.getResourcesString(ires);
			m.what = 258;
			m.arg1 = (int)(iProgress/(float)iMax*100);
			messageHandler.sendMessage(m);
		}
	}
	
	public static int SaveContacts(PersonContact pc)
	{
		// Stamps the contact with the current user and a user-operation source, then returns the
		// result of the row update.
		pc.user_id = GlobalVar.getUserinfo().user_id;
		pc.Oper_Source = Const.OPER_SOURCE.USER_OPER;
		return OperPersonContact.UpdatePersonContact(pc);
	}
	
	public static int SaveCoproject(ArrayList<BaseShareInfo> sList)
	{
		// Turns each entry into a coproject row of the current user. A matching catalog share row
		// is marked deleted first. The coproject row is then inserted with fresh times or, when it
		// exists, reloaded and given the new delete_state, share_type and modify_time. Stops at
		// the first failure.
		int ireturn = 0;
		for(int i=0;i<sList.size();i++)
		{
			BaseShareInfo s = sList.get(i);
			s.user_id = GlobalVar.getUserinfo().user_id;
			s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
			if (OperShareInfo.getInstance().IsExists(s))
			{
				ireturn = OperShareInfo.getInstance().SetShareInfoDel(s);
				if (ireturn != 0)
					return ireturn;
			}
			
			if (!OperCoproject.getInstance().IsExists(s))
			{
				s.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				s.modify_time = s.create_time;
				ireturn = OperCoproject.getInstance().InsertShare(s);
			}
			else
			{
				BaseShareInfo existShareInfo = OperCoproject.getInstance().GetShareInfo(s.catalog_id, s.share_to, s.user_id);
				existShareInfo.delete_state = s.delete_state;
				existShareInfo.share_type = s.share_type;
				existShareInfo.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				ireturn = OperCoproject.getInstance().UpdateShare(existShareInfo);
			}
			
			if (ireturn != 0)
				return ireturn;
		}
		return ireturn;
	}
	
	public static int SaveShares(ArrayList<BaseShareInfo> sList)
	{
		// Mirror of SaveCoproject: a matching coproject row is marked deleted first, and the entry
		// is written to the catalog share table.
		int ireturn = 0;
		for(int i=0;i<sList.size();i++)
		{
			BaseShareInfo s = sList.get(i);
			s.user_id = GlobalVar.getUserinfo().user_id;
			s.Oper_Source = Const.OPER_SOURCE.USER_OPER;
			if (OperCoproject.getInstance().IsExists(s))
			{
				ireturn = OperCoproject.getInstance().SetShareInfoDel(s);
				if (ireturn != 0)
					return ireturn;
			}
			
			if (!OperShareInfo.getInstance().IsExists(s))
			{
				s.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				s.modify_time = s.create_time;
				ireturn = OperShareInfo.getInstance().InsertShare(s);
			}
			else
			{
				BaseShareInfo existShareInfo = OperShareInfo.getInstance().GetShareInfo(s.catalog_id, s.share_to, s.user_id);
				existShareInfo.delete_state = s.delete_state;
				existShareInfo.share_type = s.share_type;
				existShareInfo.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
				ireturn = OperShareInfo.getInstance().UpdateShare(existShareInfo);
			}			
			
			if (ireturn != 0)
				return ireturn;
		}
		return ireturn;
	}
	
	public static int UploadCoprojectItem(StringBuilder receive)
	{
		// Uploads, one at a time, every edited live note in catalogs coprojected to the current
		// user through a live row. Notes are collected and the cursor closed before any upload
		// starts. Stops at the first failure, and returns 0 when there are no notes.
		String sqlcmd = String.format("select n.* from tb_note_info n where n.edit_state = %d and n.delete_state = %d and n.catalog_id in (select c.catalog_id from tb_coproject_info c where c.share_to = %d and c.delete_state = %d)", Const.EDIT_STATE.EDITED,Const.DELETE_STATE.NORMAL,GlobalVar.getUserinfo().user_id,Const.DELETE_STATE.NORMAL);
	
		ArrayList<NoteInfo> nList = new ArrayList<NoteInfo>();
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		try 
		{
			if (cur!=null)
			{
				if (cur.getCount()>0)
				{
					for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
					{
						NoteInfo obj = new NoteInfo();
						obj.LoadFormCursor(cur);
						nList.add(obj);
					}
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
			cur = null;
		}
		
		int ireturn = 0;
		int isize = nList.size();
		for(int i=0;i<isize;i++)
		{
			NoteInfo n = nList.get(i);
			ireturn = MainPro.UploadNote(n.note_id, receive);
			if(ireturn != 0)
				break;
		}		
		
		return ireturn;
	}
}
