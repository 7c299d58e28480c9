/*
 * Stores and reads user records in tb_user_info, keeping a non-empty password DES-encrypted with
 * the key from PubFunction.getLocalDesKey and decrypting it again on each read. SetUserInfo writes
 * through INSERT OR REPLACE and stamps last_login_time. The id-based GetUserInfo orders by that
 * time to find the latest login when no id is given.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.UserInfo;

import org.bouncycastle.crypto.CryptoException;

/**
 * 用户资料业务类
 *
 */
public class OperUserInfo {

	private static String sqlText(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	/**
	 * 设置用户信息
	 * @param userinfo 用户信息
	 * @return 业务操作结果
	 */
	public static int SetUserInfo(UserInfo userinfo)
	{
		// Returned as it is when building or running the statement throws.
		int returnValue = R.string.set_user_info_error;
		try
		{
			StringBuilder sb = new StringBuilder(300);
			sb.append("INSERT OR REPLACE INTO tb_user_info(");
			sb.append("user_id, user_name, pass_word, is_save_account, is_auto_login, default_catalog_id, last_login_time, uap_userid)");
			// Placeholders are filled by String.format below: %s slots get sqlText-quoted values,
			// '%b' writes each flag as quoted text such as 'true', and the login time comes from
			// SQLite's clock in local time.
			sb.append("VALUES(%d, %s, %s, '%b', '%b', %s, datetime(CURRENT_TIMESTAMP,'localtime'), %d)");
			
			String password = userinfo.pass_word;
			try {
				// Empty or null passwords are stored without encryption.
				if (!TextUtils.isEmpty(password))
					password = PubFun.encryptKeyDES(PubFunction.getLocalDesKey(), password );
			}catch (CryptoException e) {
				e.printStackTrace();
			}
			// Arguments follow the template's column order: user_id, name, password, both flags,
			// default catalog id, uap_userid.
			String sqlcmd = String.format(sb.toString(), userinfo.user_id,
					sqlText(userinfo.user_name), sqlText(password),
					userinfo.is_save_account, userinfo.is_auto_login,
					sqlText(userinfo.default_catalog_id), userinfo.uap_userid);
			
			returnValue = SqliteHelper.ExecSQL(sqlcmd);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return returnValue;
	}
	
	/**
	 * 获取用户资料
	 * @param user_name 用户名
	 * @return 用户基本资料
	 */
	public static UserInfo GetUserInfo(String user_name)
	{
		// Returned even when no row is found, so callers get an empty UserInfo rather than null.
		UserInfo user = new UserInfo();
		StringBuilder sb = new StringBuilder(200);
		sb.append("select user_id, user_name, pass_word, is_save_account, is_auto_login, default_catalog_id,uap_userid ");
		sb.append(" from tb_user_info ");
		sb.append(" where user_name= ").append(sqlText(user_name));
		
		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if(cur==null) return user;
			if(cur.getCount()>0)
			{
				cur.moveToFirst();
				// The password is decrypted only when LoadFormCursor reports success and the
				// stored value is non-empty.
				if(user.LoadFormCursor(cur))
				{
					try {
						if (!TextUtils.isEmpty(user.pass_word))
							user.pass_word = PubFun.decryptKeyDES(PubFunction.getLocalDesKey(), user.pass_word);
					}catch (CryptoException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return user;
	}	

	/**
	 * 获取用户资料，用户id不大于0时取最近登录的用户
	 * @param user_id 用户id
	 * @return 用户基本资料
	 */
	public static UserInfo GetUserInfo(long user_id) {
		UserInfo user = new UserInfo();
		StringBuilder sb = new StringBuilder(200);
		sb.append("select user_id, user_name, pass_word, is_save_account, is_auto_login, default_catalog_id,uap_userid ");
		sb.append(" from tb_user_info ");

		// A user_id of 0 or below, e.g. -1, selects the row with the latest last_login_time
		// instead of a specific id.
		if (user_id > 0)
			sb.append(" where user_id= " + user_id);
		else
			sb.append(" order by last_login_time desc limit 1");

		Cursor cur = SqliteHelper.QuerySql(sb.toString());
		try {
			if (cur == null)
				return user;
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				if (user.LoadFormCursor(cur)) {
					try {
						if (!TextUtils.isEmpty(user.pass_word))
							user.pass_word = PubFun.decryptKeyDES(
									PubFunction.getLocalDesKey(),
									user.pass_word);
					} catch (CryptoException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return user;
	}
	
	/**
	 * 删除用户资料
	 * @param user_id uap用户id
	 * @return 业务操作结果
	 */
	public static int DeleteUserInfo(long user_id)
	{
		StringBuilder sqlcmd = new StringBuilder();
		// Matches on the uap_userid column, not user_id, so the argument must be the uap id.
		sqlcmd.append("delete from tb_user_info where uap_userid=").append(user_id);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}	
}
