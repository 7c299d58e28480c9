package com.nd.android.note.business;
import android.database.Cursor;
import android.util.Log;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteDict;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.phpServer;
import com.nd.android.note.communication.uapServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteDict;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPro {

		public static String GetCatalogPath(String catalog_id) {
			StringBuilder result = new StringBuilder();
			CatalogInfo c = OperCatalogInfo.GetCatalogInfo(catalog_id);
			if (c != null && !c.catalog_id.equals("00000000-0000-0000-0000-000000000000")) {
				result.append(c.catalog_name);
				if (!c.catalog_path1.equals("00000000-0000-0000-0000-000000000000")) {
					result.append(GlobalVar.separatorChar);
					result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path1).catalog_name);
					if (!c.catalog_path2.equals("00000000-0000-0000-0000-000000000000")) {
						result.append(GlobalVar.separatorChar);
						result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path2).catalog_name);
						if (!c.catalog_path3.equals("00000000-0000-0000-0000-000000000000")) {
							result.append(GlobalVar.separatorChar);
							result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path3).catalog_name);
							if (!c.catalog_path4.equals("00000000-0000-0000-0000-000000000000")) {
								result.append(GlobalVar.separatorChar);
								result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path4).catalog_name);
								if (!c.catalog_path5.equals("00000000-0000-0000-0000-000000000000")) {
									result.append(GlobalVar.separatorChar);
									result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path5).catalog_name);
									if (!c.catalog_path6.equals("00000000-0000-0000-0000-000000000000")) {
										result.append(GlobalVar.separatorChar);
										result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path6).catalog_name);
									}
								}

							}

						}

					}

				}

				return result.toString();
			}
			return PubFunction.getResourcesString(R.string.pc_default_catalog);
		}


		public static int SetCatalogEncrypt(String catalog_id,boolean bEncrypt)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_ENCRYPT,catalog_id);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.CATALOG_ENCRYPT;
				dict.VAL1=catalog_id;
			}
			dict.VAL1_DESC=Boolean.toString(bEncrypt);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static boolean GetCatalogSync(String catalog_id)
		{
			boolean breturn=true;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_SYNC,catalog_id);
			if(dict!=null)
			{
				breturn=Boolean.parseBoolean(dict.VAL1_DESC);
			}
			return breturn;
		}
		
		public static int SetCatalogSync(String catalog_id,boolean bSync)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_SYNC,catalog_id);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.CATALOG_SYNC;
				dict.VAL1=catalog_id;
			}
			dict.VAL1_DESC=Boolean.toString(bSync);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}

		public static int SetNoteInfo(NoteInfo note)
		{
			int ireturn =OperNoteInfo.UpdateNoteInfo(note);
			return ireturn;
		}
		
		public static int SetNoteStarLevel(NoteInfo note)
		{
			int ireturn = OperNoteInfo.UpdateNoteInfo(note);
			if(ireturn == 0){
				ireturn = MainPro.GetNoteInfo(note);
				if(ireturn != 0) return ireturn;
			
				int ilen = note.items.size();
				for(int i=0;i<ilen;i++){
					ItemInfo item = note.items.get(i);
					item.Oper_Source = Const.OPER_SOURCE.USER_OPER;
					ireturn = OperItemInfo.UpdateItemInfo(item);
					if(ireturn != 0) return ireturn;
				}
			}
			return ireturn;
		}

		private static int _SetNoteCatalogID(NoteInfo note, String catalog_id)
		{
		  int ireturn = 0;
		  if (note.need_download == Const.NEED_DOWNLOAD.NEED)
		    ireturn = R.string.can_not_remove_need_down;
		  else
		  {
		    note.curr_ver = OperNoteInfo.GetCurrVer(note.note_id);
		    NoteInfo copyNote = new NoteInfo();
		    note.CloneTo(copyNote);
		    copyNote.catalog_id = catalog_id;
		    copyNote.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		    ireturn = _CopyNoteInfo(copyNote,false);
		    if (ireturn == 0)
		    {
		      ireturn = _DeleteNote(note);
		      if (ireturn == 0)
		      {
		        ireturn = OperCatalogInfo.UpdateNoteCount(catalog_id, note.user_id);
		        if (ireturn == 0)
		        {
		          ireturn = OperCatalogInfo.UpdateNoteCount(note.catalog_id, note.user_id);
		        }
		      }
		    }
		  }
		  return ireturn;

		}

		public static int SetNoteCatalogID(NoteInfo note, String catalog_id)
		{
		  int ireturn = 0;
		  SqliteHelper.beginTransaction();
		  try
		  {
		    ireturn = _SetNoteCatalogID(note, catalog_id);
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		}

		public static int SetNotesCatalogID(HashSet<NoteInfo> notes, String catalog_id)
		{
		  int ireturn = 0;
		  SqliteHelper.beginTransaction();
		  try
		  {
		    for (NoteInfo note : notes)
		    {
		      ireturn = _SetNoteCatalogID(note, catalog_id);
		      if (ireturn != 0)
		        break;
		    }
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		}

		public static int SetCatalogPassWord(String password)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.PASSWORD,"CATALOG_PASSWORD");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.PASSWORD;
				dict.VAL1="CATALOG_PASSWORD";
			}
			dict.VAL1_DESC=password;
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static String GetCatalogPassWord()
		{
			String password="";
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.PASSWORD,"CATALOG_PASSWORD");
			if(dict!=null)
			{
				password=dict.VAL1_DESC;
			}
			return password;
		}
		
		public static int SetImageQuality(int quality)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.IMAGE_QUALITY,"IMAGE_QUALITY");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.IMAGE_QUALITY;
				dict.VAL1="IMAGE_QUALITY";
			}
			dict.VAL1_DESC=String.valueOf(quality);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		public static int GetImageQuality()
		{
			int quality= 1;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.IMAGE_QUALITY,"IMAGE_QUALITY");
			if(dict!=null)
			{
				quality=Integer.parseInt(dict.VAL1_DESC);
			}
			return quality;
		}
		
		public static int SetFontSize(int size)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.FONT_SIZE,"FONT_SIZE");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.FONT_SIZE;
				dict.VAL1="FONT_SIZE";
			}
			dict.VAL1_DESC=String.valueOf(size);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		public static int GetFontSize()
		{
			int quality= 16;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.FONT_SIZE,"FONT_SIZE");
			if(dict!=null)
			{
				quality=Integer.parseInt(dict.VAL1_DESC);
			}
			return quality;
		}
		public static int SetMergeSetting(boolean bMerge)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.TXT_MERGE,"TXT_MERGE");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.TXT_MERGE;
				dict.VAL1="TXT_MERGE";
			}
			dict.VAL1_DESC=Boolean.toString(bMerge);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static int SetAutoSyncSetting(boolean bAutoSync)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.AUTO_SYNC,Const.VAL1.AUTO_SYNC);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.AUTO_SYNC;
				dict.VAL1=Const.VAL1.AUTO_SYNC;
			}
			dict.VAL1_DESC=Boolean.toString(bAutoSync);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}


		public static boolean GetMergeSetting()
		{
			boolean bMerge=false;
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.TXT_MERGE,"TXT_MERGE");
			if(dict!=null)
				bMerge=Boolean.parseBoolean(dict.VAL1_DESC);
			return bMerge;
		}
		
		public static boolean GetAutoSyncSetting()
		{
			boolean bAuto=true;
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.AUTO_SYNC,Const.VAL1.AUTO_SYNC);
			if(dict!=null)
				bAuto=Boolean.parseBoolean(dict.VAL1_DESC);
			return bAuto;
		}
		
		private static ArrayList<ItemInfo> _GetItemsByNoteID(String note_id)
		{
		    ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		    StringBuilder sb = new StringBuilder();
		    sb.append("select n.first_item = i.item_id as is_first,i.* from tb_item_info i left join tb_note_x_item x on i.item_id=x.item_id ,");
		    sb.append("tb_note_info n ");
		    // quotes in the id are doubled so it stays inside the SQL literal
		    sb.append(" where n.note_id = x.note_id and x.note_id = '").append(String.valueOf(note_id).replace("'", "''")).append("' ");
		    sb.append(" and x.delete_state = ").append(Const.DELETE_STATE.NORMAL);
		    sb.append(" order by is_first desc , x.item_order asc ");

		    Cursor cur = SqliteHelper.QuerySql(sb.toString());
		    try{
		      if (cur != null && cur.getCount() > 0)
		      {
		        cur.moveToFirst();
		        while (!cur.isAfterLast())
		        {
		          ItemInfo item = new ItemInfo();
		          item.LoadFormCursor(cur);
		          items.add(item);
		          cur.moveToNext();
		        }
		      }
		    }
		    finally{
		      PubFun.CloseCursor(cur);
		    }
		    return items;
		}

		
		private static int _CopyNoteInfo(NoteInfo note){
			return _CopyNoteInfo(note,true);
		}

		// copyTag: mark the title as a conflict copy; without it the share info is moved to the new note id
		private static int _CopyNoteInfo(NoteInfo note,boolean copyTag)
		{
			Log.v("_CopyNoteInfo","copy noteinfo note_id=" + note.note_id);
		    int ireturn=0;
		    String old_note_id = note.note_id;
		    if(copyTag) note.note_title =PubFunction.getResourcesString(R.string.confict_copy)+ note.note_title; 
		    note.note_id = PubFun.GetGUID();
		    note.create_ver = 0;
		    note.curr_ver = 0;
		    note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
		    note.first_item = PubFun.GetGUID();
		    note.delete_state = Const.DELETE_STATE.NORMAL;
		    ireturn = OperNoteInfo.InsertNoteInfo(note);
		    if (ireturn == 0) 
		    {
		      if(!copyTag && SharePro.IsNoteShare(old_note_id, true)){
		    	  ireturn = SharePro.SetShareInfoNewId(old_note_id, note.note_id);
		    	  if(ireturn != 0){
		    		  return ireturn;
		    	  }
		      }
		      if(ireturn == 0){
		    	  ArrayList<ItemInfo> items = _GetItemsByNoteID(old_note_id);
			      for(int i=0;i< items.size();i++ )
			      {
			        ItemInfo item = items.get(i);
			        String old_item_id = item.item_id;
			        if (i == 0)
			          item.item_id = note.first_item;
			        item.create_ver = 0;
			        item.curr_ver = 0;
			        StringBuilder srcPath = new StringBuilder();
					ireturn = PubFunction.getNoteDocumentPath(GetUserName(note.user_id), srcPath);
					if(ireturn != 0)
					{
						break;
					}
			        StringBuilder destPath = new StringBuilder();
					destPath.append(srcPath.toString());
					
					srcPath.append(old_item_id).append(".").append(item.item_ext);
					destPath.append(item.item_id).append(".").append(item.item_ext);

					if (i == 0 && FileFun.CopyFile(new File(srcPath.toString()), new File(destPath.toString())))
			            ireturn = OperItemInfo.InsertItemInfo(item);
			        if (ireturn != 0)
			          break;
			        NoteXItem noteXitem = new NoteXItem();
			        noteXitem.user_id = note.user_id;
			        noteXitem.note_id = note.note_id;
			        noteXitem.item_order = i;
			        noteXitem.item_id = item.item_id;
			        noteXitem.item_creator = GlobalVar.getUserinfo().user_id;
			        noteXitem.catalog_belong_to = note.catalog_id;
			        noteXitem.create_time = note.create_time;
			        noteXitem.modify_time = note.create_time;
			        ireturn = OperNoteXItem.InsertNoteXItem(noteXitem);
		      	}
		      }
		      if(ireturn == 0) OperCatalogInfo.UpdateNoteCount(note.catalog_id,note.user_id);
		    }
		    return ireturn;
		    
		}

		public static int SetCatalogsOrder(ArrayList<Object> catalogs)
		{
		  int ireturn = 0;
		  SqliteHelper.beginTransaction();
		  try
		  {
		    int isize = catalogs.size();
		    for(int i=0;i<isize;i++)
		    {
		        CatalogInfo obj = (CatalogInfo)catalogs.get(i);
		        obj.catalog_order = i;
		        ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
		        if(ireturn!=0)
		          return ireturn;
		    }
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		  
		}
		/**
		 * 根据sid及用户名获取昵称
		 * @param user
		 * @return
		 */
		public static int GetUserNickName(com.nd.android.note.entity.UserInfo user){
			int ireturn = 0;
			StringBuilder receive = new StringBuilder();
			try{
				ireturn = uapServer.GetUserInfo(user.sid, user.uap_userid, receive);
				if(ireturn == 0){
					user.user_nick_name = new JSONObject(receive.toString()).getString("nickname");
				}
			}
			catch(Exception e){
				Log.v("MainPro.GetUserNickName()", PubFun.getErrorMessage(e));
				e.printStackTrace();
			}
			if(StrFun.StringIsNullOrEmpty(user.user_nick_name)){
				user.user_nick_name = PubFunction.readPreference(NoteApp.getAppContext(), GlobalVar.getUserinfo().user_name, user.user_name);
			}
			return ireturn;
		}

		public static int GetNewVersion(StringBuilder newVersion, StringBuilder downUrl) {
			downUrl.delete(0, downUrl.length());
			newVersion.delete(0, newVersion.length());
			StringBuilder recive = new StringBuilder();
			int ireturn = phpServer.GetNewVersion(recive);
			if (ireturn == 0) {

				if(ireturn == 0){
					try{
						JSONObject json = new JSONObject(recive.toString());
						if(json.getString("RESULT").equals("SUCCESS")){
							JSONArray data = json.getJSONArray("DATA");
							if(data.length()>0){
								JSONObject jdata = data.getJSONObject(0);
								newVersion.append(jdata.getString("VER"));
								downUrl.append(jdata.getString("DOWN_URL"));
							}
						}
						else{
							ireturn = R.string.newest_version;
						}
					}
					catch(JSONException e) {
						Log.v("MainPro.GetNewVersion()", PubFun.getErrorMessage(e));
					}	
				}
			}
			return ireturn;
		}

}
