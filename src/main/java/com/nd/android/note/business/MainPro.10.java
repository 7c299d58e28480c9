package com.nd.android.note.business;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperAdviseInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteDict;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.atomoperation.OperUserInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.adviseCom;
import com.nd.android.note.communication.uapServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.AdviseInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteDict;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainPro {

	/**
	 * 保存UserMasterKey(以十六进制字符串存入字典表)
	 */
	public static int setUserMasterKey(long user_id, byte[] masterKey)
	{
		boolean bNew = false;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY");
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.USER_MASTER_KEY;
			obj.VAL1           = "USER_MASTER_KEY";
		}
		obj.VAL1_DESC      = StrFun.byteToHexStr(masterKey);
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			ireturn = OperNoteDict.UpdateNoteDict(obj);
		}
		
		return ireturn;
	}
	
	/**
	 * 取UserMasterKey
	 */
	public static byte[] getUserMasterKey()
	{
		byte[] abyte = null;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY");
		if(   (obj == null) 
		   || (obj.VAL1_DESC.length()<=0)
		   )
		{
		}else
		{
			abyte = StrFun.hexStrToByte(obj.VAL1_DESC);
		}
		return abyte;
	}	
	
	public static byte[] getUserMasterKey(long userid)
	{
		byte[] abyte = null;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY",
				userid);
		if(   (obj == null) 
		   || (obj.VAL1_DESC.length()<=0)
		   )
		{
		}else
		{
			abyte = StrFun.hexStrToByte(obj.VAL1_DESC);
		}
		return abyte;
	}	

	
	/**
	 * 有条目加密
	 */
	public static int setNotePassWord(NoteInfo note)
	{
		int ireturn = 0;
		SqliteHelper.beginTransaction();
		try
		{
			//笔记大小清0后重新计算(注意：就算加密标志不改变，也要重新计算大小)
			note.note_size  = 0;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);

			if(note.encrypt_flag == 0)
			{
				
			}else
			{
				note.first_item = note.items.get(0).item_id;
				
				//原来的关联作废(不会把条目删除)
				ireturn = SqliteHelper.ExecSQL(
					"update tb_note_x_item "
						+ "set delete_state=?, "
						+ "edit_state=?, "
						+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
						+ "where note_id=? "
						+ "and delete_state=?"
					,
					new Object[]{
								Const.DELETE_STATE.DELETE,
								Const.EDIT_STATE.EDITED,
								note.note_id,
								Const.DELETE_STATE.NORMAL
								});
				
				if(ireturn == 0)
				{
					int ilen = note.items.size();
					for(int i=0; i<ilen; i++)
					{
						ItemInfo item =  note.items.get(i);
						item.user_id         = GlobalVar.getUserinfo().user_id;
						item.creator_id      = item.user_id;
						item.create_time     = note.modify_time;
						item.encrypt_flag    = note.encrypt_flag;
						item.modify_time     = note.modify_time;
						ireturn = OperItemInfo.InsertItemInfo(item);
						if(ireturn != 0)
							return ireturn;
							
						//条目和笔记的关联
						NoteXItem nXi = new NoteXItem();
						nXi.item_order       = i;
						nXi.user_id          = GlobalVar.getUserinfo().user_id;
						nXi.note_id          = note.note_id;
						nXi.item_id          = item.item_id;
						nXi.item_creator     = GlobalVar.getUserinfo().user_id;
						nXi.catalog_belong_to= note.catalog_id;
						nXi.create_time      = note.modify_time;
						nXi.modify_time      = note.modify_time;
						ireturn = OperNoteXItem.InsertNoteXItem(nXi);
						if(ireturn != 0)
							return ireturn;
						
						//重计大小
						note.note_size += item.item_size;
					}//for
				}//if
				
				ireturn = OperNoteInfo.UpdateNoteInfo(note);
			}//else

			return ireturn;
		}
		finally
		{
			SqliteHelper.endTransaction(ireturn);
		}
	}	
	
	
	/**
	 * 修改口令
	 */
	public static int changeNotePassWord(NoteInfo note)
	{
		int ireturn = 0;
		SqliteHelper.beginTransaction();
		try
		{
			//笔记大小清0后重新计算(注意：就算加密标志不改变，也要重新计算大小)
			note.note_size  = 0;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			
			//所有条目状态置为已修改
			ireturn = SqliteHelper.ExecSQL(
					"update tb_note_x_item "
						+ "set edit_state=?, "
						+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
						+ "where note_id=? "
						+ "and delete_state=?"
					,
					new Object[]{
								Const.EDIT_STATE.EDITED,
								note.note_id,
								Const.DELETE_STATE.NORMAL
								});
			if(ireturn == 0)
			{
				for(ItemInfo item: note.items)
				{
					ireturn = SqliteHelper.ExecSQL(
							"update tb_item_info "
								+ "set encrypt_flag=?, item_size=?, edit_state=?, "
								+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
								+ "where item_id=?"
							,
							new Object[]{
										note.encrypt_flag,
										item.item_size,
										Const.EDIT_STATE.EDITED,
										item.item_id
										});
					if(ireturn != 0)
						return ireturn;

					//重计大小
					note.note_size += item.item_size;
				}//for
			}//if			

			ireturn = OperNoteInfo.UpdateNoteInfo(note);
			
			return ireturn;
		}
		finally
		{
			SqliteHelper.endTransaction(ireturn);
		}
	}
	
	/**
	 * 根据加密类型 分发解密算法
	 */
	public static int decryptItem(ItemInfo itemInfo,String pwd,
			String decryptPath) {
		int ireturn = 0;
		StringBuilder filePath = new StringBuilder();
		ireturn = PubFunction.getNoteDocumentPath(GetUserName(itemInfo.user_id), filePath);
		filePath.append(itemInfo.item_id).append(".").append(itemInfo.item_ext);
		if (ireturn != 0) {
			return ireturn;
		}

		byte[] MasterKey = GlobalVar.getUserinfo().masterKey;

		// 未指定解密路径时使用条目的临时路径
		if (StrFun.StringIsNullOrEmpty(decryptPath)) {
			// 解密后的 全路径
			StringBuilder itemTempPath = new StringBuilder();
			ireturn = PubFunction.getItemTempPath(itemInfo, itemTempPath);
			decryptPath = itemTempPath.toString();
		}

		if (ireturn != 0) {
			return ireturn;
		}

		byte[] pszSrcBuf = FileFun.GetFileBytes(filePath.toString());
		switch (itemInfo.encrypt_flag) {
		case 1:
			ireturn = DecryptItemFileEx(pszSrcBuf, pwd, MasterKey, decryptPath);
			break;
		case 2:
			ireturn = DecryptItemFile(pszSrcBuf, pwd, MasterKey, decryptPath);
			break;
		}

		return ireturn;
	}
	
	public static String SoftPin = null;
	/**
	 * 取软PIN码
	 */
	public static String GetSoftPin()
	{
		if(!TextUtils.isEmpty(SoftPin)) return SoftPin;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.SOFT_PASSWORD, 
				Const.VAL1.SOFT_PASSWORD);
		if(obj != null)
		{
			SoftPin = obj.VAL1_DESC;
		}
		return SoftPin;
	}
	
	public static String GetSoftPinHint()
	{
		String ret = "";
		Cursor cur = null;
		NoteDict obj = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT * FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.SOFT_PASSWORD).append("'");
			strSql.append(" AND VAL2         ='").append(Const.VAL1.SOFT_PASSWORD_HINT).append("'");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString());
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					obj = new NoteDict();
					obj.LoadFormCursor(cur);
				}
			}
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		if(obj != null)
		{
			ret = obj.VAL2_DESC;
		}
		return ret;
	}	
	
	/**
	 * 设置软PIN码
	 * 这里不考虑不同用户记录软PIN
	 */
	public static int SetSoftPin(String pin,String hint)
	{
		boolean bNew = false;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.SOFT_PASSWORD, 
				Const.VAL1.SOFT_PASSWORD);
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = GlobalVar.getUserinfo().user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.SOFT_PASSWORD;
			obj.VAL1           = Const.VAL1.SOFT_PASSWORD;
			obj.VAL2           = Const.VAL1.SOFT_PASSWORD_HINT;
		}
		obj.VAL1_DESC      = pin;
		obj.VAL2_DESC	   = hint;
		
		SoftPin = pin;
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			ireturn = OperNoteDict.UpdateNoteDict(obj);
		}
		
		return ireturn;
	}	
	
	
	//置顶目录
	/**
	 * 设置目录为置顶目录(已置顶的目录则取消置顶)
	 */
	public static int SetCatalogTop(String catalog_id)
	{
		boolean bNew = false;
		Cursor cur = null;
		NoteDict obj = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT * FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1_DESC         = ?");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString(), new String[]{String.valueOf(catalog_id)});
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					obj = new NoteDict();
					obj.LoadFormCursor(cur);
				}
			}
		
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = GlobalVar.getUserinfo().user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.TOP_CATALOG;
			obj.VAL1           = Const.VAL1.TOP_CATALOG;
		}
		obj.VAL1_DESC      = catalog_id;
		
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			StringBuilder strSql2 = new StringBuilder();
			strSql2.append("DELETE FROM NOTE_DICT ");
			strSql2.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql2.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql2.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql2.append(" AND VAL1_DESC         = ?");
			strSql2.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			ireturn = SqliteHelper.ExecSQL(strSql2.toString(), new Object[]{String.valueOf(catalog_id)});
		}
		
		return ireturn;
	}	
	
	/**
	 * 取所有置顶目录ID
	 */
	private static int _GetTopCatalogList(ArrayList<String> idList)
	{
		int ireturn = 0;
		
		Cursor cur = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT VAL1_DESC FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString());
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					while(!cur.isAfterLast())
				    {
						String id = cur.getString(0);
						idList.add(id);
				        cur.moveToNext(); 
				    }
					
				}
			}
		
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * 判断一个目录是不是在置顶目录中
	 */
	public static boolean IsCatalogTop(String catalog_id)
	{
		ArrayList<String> idList = new ArrayList<String>();
		_GetTopCatalogList(idList);
		
		return idList.contains(catalog_id);
	}	
	
	
	/**
	 * 提交一个建议
	 */
	public static int AddNewAdvise(Context context, String advisetext)
	{
		int ireturn;
		String localid = PubFun.getDeviceId(context);
		String questno = PubFun.GetGUID();
		String appver = PubFunction.getAppVersionName(context);
		StringBuilder receive = new StringBuilder(); 

		ireturn = adviseCom.getInstance().AddNewAdvise(localid, 
						 questno, 
						 advisetext,
						 appver,
						 receive);
		if(ireturn == 0)
		{
			//更新本地咨询表
			AdviseInfo obj = new AdviseInfo();
			obj.UAP_UID      = GlobalVar.getUserinfo().uap_userid;
			obj.QUEST_NO     = questno;
			obj.QUEST        = advisetext;
			obj.ASK_TIME     = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.FLAG         = 0;
			ireturn = OperAdviseInfo.Insert(obj);
		}
		return ireturn;
	}
	
	/**
	 * 获取建议列表
	 */
	public static int GetAdviseList(Context context, ArrayList<AdviseInfo> adviseLst,boolean bDown)
	{
		int ireturn = 0;
		
		adviseLst.clear();
		
		//首先从网络上同步
		if(bDown == true)
		{
			Cursor cur = SqliteHelper.QuerySql( 
						 "select QUEST_NO as questno from ADVISE_INFO "
							  + "where UAP_UID=? and ifnull(FLAG,0)=0"
						 ,
					new String[]{
								Long.toString(GlobalVar.getUserinfo().uap_userid)
								});
			try{
				if(cur != null)
				{
					if(cur.getCount() > 0)
					{
						JSONArray questnos = new JSONArray();
						PubFun.CursorAddToJsonArray(cur, questnos, null);
						if(questnos.length() > 0)
						{
							String localid = PubFun.getDeviceId(context);
							JSONObject json;
							JSONArray ajson;
							StringBuilder receive = new StringBuilder(); 
							ireturn = adviseCom.getInstance().GetAnswer(localid,
									questnos,
									 receive);
							if(ireturn == 0)
							{
								//更新本地咨询表
								json = new JSONObject(receive.toString());
								
								ajson = json.getJSONArray("vecanswer");
								
								int ilen  = ajson.length();
								for(int i=0; i< ilen; i++)
								{
									json = ajson.getJSONObject(i);
									
									AdviseInfo obj = new AdviseInfo();
									obj.UAP_UID      = GlobalVar.getUserinfo().uap_userid;
									obj.QUEST_NO     = json.getString("questno");
									
									obj.ASK_TIME     = DateTimeFun.millisToDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss, Long.parseLong(json.getString("ask_time")) * 1000); 
									obj.FLAG         = Integer.parseInt(json.getString("flag"));
									if(obj.FLAG == 1)
									{
										obj.ANSWER       = json.getString("answer");
										obj.ANSWER_TIME  = DateTimeFun.millisToDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss, Long.parseLong(json.getString("answer_time")) * 1000); 
									}
	
									ireturn = OperAdviseInfo.Update(obj);
								}
								
							}//if(ireturn == 0)
							
						}//if(questnos.length() > 0)
						
						
					}//if(cur.getCount() > 0)					
				}//if(cur != null)
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				PubFun.CloseCursor(cur);
			}
		}
		
		//从本地取
		{
			Cursor cur = null;
			try{
				cur = SqliteHelper.QuerySql( 
					 "select * from ADVISE_INFO "
						 + "where UAP_UID=? order by ASK_TIME desc"
					 ,
					new String[]{ 
								Long.toString(GlobalVar.getUserinfo().uap_userid)});
		
				if(cur != null)
				{
					if(cur.getCount() > 0)
					{
						cur.moveToFirst();
						while(!cur.isAfterLast())
					    {
							AdviseInfo obj = new AdviseInfo();
							obj.LoadFormCursor(cur);
							adviseLst.add(obj);
					        cur.moveToNext(); 
					    }
					}
				}
			}finally
			{
				PubFun.CloseCursor(cur);
			}
		}
		
		return ireturn;
	}	
	
	
	/**
	 * 取消掉所有用户的自动登录设置
	 */
	public static int CancelAllUserAutoLogin()
	{
		int ret = 0;
		List<UserInfo> uList = NdLoginplatform.getInstance(0).getUserList(NoteApp.getAppContext());
		int size = uList.size();
		UserInfo u = null;
		for(int i=0 ;i < size ; i++)
		{
			u = uList.get(i);
			NdLoginplatform.getInstance(0).clearPassWord(NoteApp.getAppContext(), u.getUapUid());
		}
		
		GlobalVar.setUserinfo(LoginPro.GetLastUser(NoteApp.getAppContext()));
		
		return ret;
	}
	/**
	 * 
	* sid认证并取回uap uid
	* 如果失败 则返回0
	 */
	public static long CheckSessionId(String sessionid)
	{
		long ret = 0;
		StringBuilder sbdResult = new StringBuilder();
		int ireturn = 0;
		
		ireturn = uapServer.CheckSession(sessionid, sbdResult);
		if(ireturn == 0)
		{
			if(sbdResult.length()>0)
			{
				try {
					JSONObject json = new JSONObject(sbdResult.toString());
					ret = json.getLong("uid");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * 方法的作用：
	 * 1.根据sessionid去服务端验证，若失败直接返回
	 * 2.sessionid验证成功返回uap_userid
	 * 3.查询本地库中是否已经注册过，若没有注册过，则拿到用户名username进行注册
	 * 4.登录
	 */
	public static int LoginBySessionId(String username, String sessionid, StringBuilder fun_id_list)
	{
		int ret = R.string.user_auth_failed;
		
		Log.i("callFrom91U", String.valueOf(username));
		
		try
		{
			//查看本地库中是否已经注册过
			com.nd.android.note.entity.UserInfo u = OperUserInfo.GetUserInfo(username);
			
			//用sessionid去服务端验证获取当前的uap_userid
			long currenUapUserId = CheckSessionId(sessionid);
			if(currenUapUserId <= 0)
			{
				return ret;
			}
			
			if(u == null)
			{
				//若本地库中没有该用户,直接登录，进行初始化
				ret = _LoginApp(sessionid, username, currenUapUserId);
			}else
			{
				//已注册则用本地的用户名和uap_userid登录
				ret = _LoginApp(sessionid, u.user_name, u.uap_userid);
			}
		}catch(Exception e)
		{
			//登录异常
		}
		return ret;
	}
	
	/**
	 * 根据用户ID查出用户名
	 * @param userid
	 * @return
	 */
	public static String  GetUserName(long userid)
	{
		String ret = null;
		StringBuilder sbdSql = new StringBuilder(200);
		//首先找userinfo
		sbdSql.append("select user_name from tb_user_info ");
		sbdSql.append(" where user_id= " + userid);
		
		Cursor cur = SqliteHelper.QuerySql(sbdSql.toString()); 
		try
		{
			if(cur != null)
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					ret = cur.getString(0);
				}
		
		if(TextUtils.isEmpty(ret))
		{
			//如找不到，则到联系人表中找
			sbdSql.delete(0, sbdSql.length());
			sbdSql.append("select contact_user_name from tb_person_contact ");
			sbdSql.append(" where contact_id= " + userid);
			sbdSql.append(" limit 0,1");
			
			PubFun.CloseCursor(cur);
			cur = SqliteHelper.QuerySql(sbdSql.toString()); 
			if(cur != null)
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					ret = cur.getString(0);
				}			
		}
		}finally{
			PubFun.CloseCursor(cur);
		}
		
		return ret;
	}
}
