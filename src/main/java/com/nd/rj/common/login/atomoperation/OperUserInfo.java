/*
 * Reads and writes user rows of the USERINFO table through the shared CfgDBHelper, building each
 * SQL statement as text. SetUserInfo stamps LAST_LOGIN_DT one above the table's current maximum.
 * GetLastUserInfo and UpdateLastUserInfo pick the row with the highest stamp, so the most recently
 * saved user counts as the last login. Text values go inside single quotes with each quote
 * doubled, and numbers are appended unquoted. Results come straight from execSql, and
 * UpdateLastUserInfo treats 0 as success.
 */
package com.nd.rj.common.login.atomoperation;

import android.database.Cursor;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperUserInfo {
	private static OperUserInfo mAtom;
	private IDataBaseRef mDBHelper;
	
	/**
	 * Created lazily without synchronization; every caller shares this one instance and its
	 * database helper.
	 */
	public static OperUserInfo getInstance()
	{
		if( mAtom == null )
		{
			mAtom = new OperUserInfo();
		}
		
		return mAtom;
	}
	
	public OperUserInfo()
	{
		mDBHelper = CfgDBHelper.getInstance();
	}
	
	public int SetUserInfo(UserInfo userinfo)
	{	
	   int ireturn = R.string.nd_set_user_info_error;
	   
		String password = userinfo.getUserPass();
		
		StringBuilder sb = new StringBuilder();
		// INSERT OR REPLACE makes SQLite drop any row that clashes on a unique key and write this
		// one in its place, so saving an existing user refreshes it instead of failing.
		sb.append("INSERT OR REPLACE INTO USERINFO([UAP_UID],[USER_NAME],[USER_NICK_NAME],[USER_PASS],");
		sb.append("[USER_PASS_MD5],[USER_PASS_MIXED_MD5],[BLOWFISH],[TICKET],[ISADMIN],[OAP_UNIT_ID],[OAP_UID],[ISSAVEACCOUNT],[ISAUTOLOGIN],[LAST_LOGIN_DT],[VAR_EXT],[ISPHONE])");
		sb.append(" VALUES(");
		sb.append("").append(userinfo.getUapUid()).append(",");
		// String.valueOf turns a null name into the text null. Doubling quotes turns O'Neil into
		// 'O''Neil' inside the statement.
		sb.append("'").append(String.valueOf(userinfo.getUserName()).replace("'", "''")).append("',");
		sb.append("'").append(CfgDBHelper.quotedString(userinfo.getUserNickName())).append("',");
		sb.append("'").append(CfgDBHelper.quotedString(password)).append("',");
		sb.append("'").append(String.valueOf(userinfo.getUserPassMd5()).replace("'", "''")).append("',");
		sb.append("'").append(String.valueOf(userinfo.getUserPassMixedMd5()).replace("'", "''")).append("',");
		sb.append("'").append(String.valueOf(userinfo.getBlowfish()).replace("'", "''")).append("',");
		sb.append("'").append(String.valueOf(userinfo.getTicket()).replace("'", "''")).append("',");
		sb.append("'").append(userinfo.getIsAdmin()).append("',");
		sb.append("").append(userinfo.getOapUnitId()).append(",");
		sb.append("").append(userinfo.getOapUid()).append(",");
		// Booleans are stored as the text true or false, the same form clearUserPassWord writes.
		sb.append("'").append(String.format("%b",userinfo.getIsSaveAccount())).append("',");
		sb.append("'").append(String.format("%b", userinfo.getIsAutoLogin())).append("',");
		// julianday reads a plain number as a Julian day number, so this works as a counter. On an
		// empty table it yields 0 + 1 = 1, and with a current maximum of 5 the new row gets 6.
		sb.append("(select julianday(ifnull(max(LAST_LOGIN_DT), 0)) + 1 from userinfo),");
		sb.append("'").append(String.valueOf(userinfo.getmVar_ext()).replace("'", "''")).append("',");
		sb.append("").append(userinfo.getIs_phone()).append(")");
		

		ireturn  = mDBHelper.execSql(sb.toString());
		return ireturn;
	}
	
	/**
	 * 
	 * 函数名称: setExtInfo  
	 * 函数描述: 保存扩展信息
	 * 输入参数: @param uap_uid
	 * 输入参数: @param var_ext
	 * 输入参数: @return  
	 * 返回类型: int
	 */
	public int setExtInfo(long uap_uid, String var_ext) {

		int ireturn = R.string.nd_set_user_info_error;

		String sql = "";

		sql += " update USERINFO set VAR_EXT = '" + String.valueOf(var_ext).replace("'", "''") + "' ";
		sql += " where uap_uid = " + uap_uid;
		ireturn = mDBHelper.execSql(sql);
		return ireturn;
	}
	
	public UserInfo GetUserInfo( long user_id )
	{
		// Returned even when nothing matches, so callers get an empty UserInfo and never null.
		// GetUserByUserName returns null instead.
		UserInfo user = new UserInfo();
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM USERINFO");
		// A positive id filters on USER_ID, not UAP_UID. An id of 0 or below selects the newest
		// row by LAST_LOGIN_DT.
		if( user_id > 0 ){
			sb.append(String.format(" WHERE USER_ID=%d ", user_id ));
		}else{
			sb.append(" order by LAST_LOGIN_DT desc limit 1;");
		}
		Cursor cur = mDBHelper.querySql(sb.toString());
		
		if( cur != null ){
			try
			{
				if( cur.getCount() > 0 )
				{
					cur.moveToFirst();
					user.LoadFormCursor(cur);
				}
			}
			finally
			{
				// Closed in finally so the cursor is released even if loading the row throws.
				CfgDBHelper.closeCursor( cur );
			}
		}
		
		return user;
	}
	
	public UserInfo GetLastUserInfo()
	{
	    return GetUserInfo(0);
	}
	
	public void UpdateLastUserInfo(long unitid, long oap_uid) 
	{
		UserInfo user = new UserInfo();

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM USERINFO");
		sb.append(" order by LAST_LOGIN_DT desc limit 1;");
		
		Cursor cur = mDBHelper.querySql(sb.toString());

		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					user.LoadFormCursor(cur);
				}
			} finally {
				CfgDBHelper.closeCursor(cur);
			}
		}
		// 如果有变化，则更新本地oap的unitid，uid
		if(user.getOapUid() != oap_uid || user.getOapUnitId() != unitid){
			String sql = "";
			sql += " update USERINFO set OAP_UNIT_ID=" + unitid+", OAP_UID="+oap_uid;
			sql += " where uap_uid = " + user.getUapUid();
		
			int ret= mDBHelper.execSql(sql); 
			if(ret != 0){
				// Failure is only logged; the caller receives no result.
				Log.e("NdCommonLibs", "UpdateLastUserInfo error");
			}
		}
	}
	
	public UserInfo GetUserByUserName(String userName)
	{
		UserInfo user = null;
		
		String Sql =" WHERE USER_NAME='" + String.valueOf(userName).replace("'", "''") + "' ";
		String DetailSql=  "SELECT * FROM USERINFO" + Sql;
		
		
		Cursor cur = mDBHelper.querySql(DetailSql);
		
		if( cur != null ){
			try
			{
				if( cur.getCount() > 0 )
				{
					user = new UserInfo();
					cur.moveToFirst();
					user.LoadFormCursor(cur);
				}
			}
			finally
			{
				CfgDBHelper.closeCursor( cur );
			}
		}
		
		return user;
	}
	
	public int DeleteUserInfo( long uap_uid )
	{
		StringBuilder sb = new StringBuilder();
		sb.append("delete from USERINFO where UAP_UID=").append(uap_uid);
		return mDBHelper.execSql(sb.toString());
	}
	
	public int deleteAllUsers() {
		StringBuilder sb = new StringBuilder();
		sb.append("delete from USERINFO");
		return mDBHelper.execSql(sb.toString());
	}
	
	public int clearUserPassWord( long uap_uid )
	{
		StringBuilder sb = new StringBuilder();
		// Keeps the row but turns off account saving and empties the stored password.
		sb.append("update USERINFO set ISSAVEACCOUNT = '").append(String.format("%b",false)).append("', ");
		sb.append(" USER_PASS = '' where UAP_UID=").append(uap_uid);
		return mDBHelper.execSql(sb.toString());
	}
	
}
