/*
 * Central login service: each login, registration and account method talks to the UAP server
 * through uapCom or the OAP server through OapCom, picked by a type constant, parses the JSON
 * reply into the caller's UserInfo and saves the user through OperUserInfo. Results follow one
 * convention: 0 is success, -1 means no branch ran, codes from the communication layer pass
 * through, and local failures such as unparsable JSON return a string resource id. Error text goes
 * into a caller-supplied StringBuilder, which most methods clear first. One instance is shared;
 * its constructor opens the config database that getUserList queries.
 */
package com.nd.rj.common.login;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.atomoperation.OperUserInfo;
import com.nd.rj.common.login.communication.OapCom;
import com.nd.rj.common.login.communication.uapCom;
import com.nd.rj.common.login.dbreposit.CfgDBHelper;
import com.nd.rj.common.login.entity.ClientInfo;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于登录的 管理，处理一些业务逻辑
 */
public class LoginPro {

	private static final String tag = "debug";
	
	private Context ctx;
	
	/**
	 * Shared config database helper; the constructor opens it before any query runs.
	 */
	private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();
	
	private static LoginPro mLoginPro = null;

	
	private LoginPro(Context context){
		mDBHelper.open(context.getApplicationContext(), null);
		ctx = context.getApplicationContext();
	}
	
	/**
	 * The first caller's context creates the instance; contexts passed later are ignored.
	 */
	public static LoginPro getInstance(Context context){
		if(mLoginPro == null)
			mLoginPro = new LoginPro(context);
		return mLoginPro;
	}
	
	/**
	 * 使用ticket登录
	 * @param type 0:UAP, 1:OAP
	 * @param user 需要传入ticket、blowfish、uapuid(或用户名)
	 * @param errmsg
	 * @return
	 */
	public int userLoginByTicket(int type,UserInfo user,ClientInfo clientInfo, StringBuilder errmsg){
		int ireturn = -1;

		// Type LOGIN_TYPE_OAP logs in through OAP and type LOGIN_TYPE_UAP through UAP. Any other value returns -1 without
		// any network call.
		switch(type){
			case NdLoginConst.LOGIN_TYPE_OAP:
				Log.d(tag,"userLoginByTicket:OAP");
				// Unit id and OAP uid are taken from the user itself here.
				ireturn = loginOapByTicket(user,user.getOapUnitId(),user.getOapUid(),clientInfo,errmsg);
				break;
			case NdLoginConst.LOGIN_TYPE_UAP:
				Log.d(tag,"userLoginByTicket:UAP");
				ireturn = loginUapByTicket(user, errmsg);
				break;
		}
		return ireturn ;	
	}
	/**
	 * 使用ticket登录
	 * @param type 0:UAP, 1:OAP
	 * @param user 需要传入ticket、blowfish、uapuid(或用户名)
	 * @param errmsg
	 * @return
	 */
	public int userLoginByTicket(int type,UserInfo user,int unitid,long oap_uid,ClientInfo clientInfo, StringBuilder errmsg){
		// Same dispatch as the overload above, except that the OAP unit id and uid come from the
		// arguments instead of the user.
		int ireturn = -1;
		switch(type){
			case NdLoginConst.LOGIN_TYPE_OAP:
				Log.d(tag,"userLoginByTicket:OAP");
				ireturn = loginOapByTicket(user,unitid,oap_uid,clientInfo,errmsg);
				break;
			case NdLoginConst.LOGIN_TYPE_UAP:
				Log.d(tag,"userLoginByTicket:UAP");
				ireturn = loginUapByTicket(user, errmsg);
				break;
		}
		return ireturn ;	
	}
	/**
	 * 使用ticket登录
	 * @param type 0:UAP, 1:OAP
	 * @param user 需要传入ticket、blowfish、uapuid(或用户名)
	 * @param errmsg
	 * @return
	 */
	public int userLoginByTicket(int type,UserInfo user, StringBuilder errmsg){
		// Resolves to the four-argument overload with a null ClientInfo, so OAP login reads the
		// unit id and OAP uid from user.
		return userLoginByTicket(type,user,null,errmsg);	
	}
	/**
	 * 使用ticket登录
	 * @param type 0:UAP, 1:OAP
	 * @param user 需要传入ticket、blowfish、uapuid(或用户名)
	 * @param errmsg
	 * @return
	 */
	public int userLoginByTicket(int type,UserInfo user,int unitid,long oap_uid, StringBuilder errmsg){
		
		// Forwards a null ClientInfo to the full overload.
		return userLoginByTicket(type,user,unitid,oap_uid,null,errmsg);	
	}
	
	/**
	 * 用cookie登录
	 * @param type 0:UAP, 1:OAP
	 * @param cookie
	 * @param user 需要传入uapuid(或用户名),获取成功后会把uapuid、sessionid赋值到该参数里
	 * @param receive
	 * @return
	 */
	public int userLoginByCookie(int type, String cookie,UserInfo user,ClientInfo clientInfo,StringBuilder receive){
		int ireturn = -1;
		// As with ticket login, an unknown type returns -1 without a request.
		switch(type){
			case NdLoginConst.LOGIN_TYPE_OAP:
				Log.d(tag,"userLoginByCookie:OAP");
				ireturn = loginOapByCookie(cookie,user,clientInfo,receive);
				break;
			case NdLoginConst.LOGIN_TYPE_UAP:
				Log.d(tag,"userLoginByCookie:UAP");
				ireturn = loginUapByCookie(cookie,user,receive);
				break;
		}
		return ireturn;	
	}

	/**
	 * Returns null when the request fails or the reply cannot be parsed, so callers keep the
	 * nickname the user already has.
	 */
	private String getUserNickName(long uid,String sid){
		String nickname = null;
		//获取昵称
		StringBuilder receive_nickname = new StringBuilder();
		int iret = uapCom.getInstance(ctx).getUserInfo(uid, sid, receive_nickname);
		if(iret==0){
			try {
				JSONObject json_userInfo = new JSONObject(receive_nickname.toString());
				nickname = json_userInfo.getString("nickname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return nickname;
	}
	
	/**
	 * 注册
	 * @param type
	 * @param user 需要填写用户名、密码和昵称，注册uap成功后会把uid，sessionid填写到该参数
	 * @param errmsg
	 * @return
	 */
	public int userRegist(int type, UserInfo user,StringBuilder errmsg){
		int ireturn = -1;
		// errmsg is cleared so it only holds text from this call; on failure the raw server reply
		// is appended.
		errmsg.delete(0, errmsg.length());
		StringBuilder receive = new StringBuilder();
		ireturn = uapCom.getInstance(ctx).userRegister(user.getUserName(), user.getUserPass(), user.getUserNickName(),user.getBlowfish(), receive);
		if(ireturn==0){
			try {
				JSONObject json = new JSONObject(receive.toString());
				user.setSessionId(json.getString("sid"));
				user.setUapUid(json.getLong("uid"));
				user.setUserName(json.getString("username"));
				user.setTicket(json.getString("ticket"));
				// Registration returns a ticket, so OAP accounts can log in straight away by
				// ticket.
				ireturn = doAfterRegist(type, user,errmsg);
			} catch (JSONException e) {
				e.printStackTrace();
				ireturn = R.string.nd_json_error;
			}	
		}else{
			errmsg.append(receive);
		}
		return ireturn;
	}
	private int doAfterRegist(int type,UserInfo user,StringBuilder errmsg){
		int ireturn = -1;
		// Registered accounts are flagged to be saved before they are stored or logged in.
		user.setIsSaveAccount(true);
		if(type==NdLoginConst.LOGIN_TYPE_OAP){
			errmsg.delete(0, errmsg.length());
			// The OAP unit id and uid come from the user as the caller filled them; other types
			// are only stored locally.
			ireturn = loginOapByTicket(user,user.getOapUnitId(),user.getOapUid(),null,errmsg);
		}else{
			ireturn = OperUserInfo.getInstance().SetUserInfo(user);
		}
		return ireturn;
	}
	
	public int sendCode(String phone,String type,StringBuilder errmsg){
		int ireturn = -1;
		errmsg.delete(0, errmsg.length());
		StringBuilder receive = new StringBuilder();
		ireturn = uapCom.getInstance(ctx).sendCode(phone, type, receive);
		// The reply is appended on success as well as on failure.
		errmsg.append(receive);
		return ireturn;
	}
	
	/**
	 * 手机注册
	 * @param type
	 * @param user
	 * @param verifycode
	 * @param errmsg
	 * @return
	 */
	public int regPhone(int type,UserInfo user,String verifycode,StringBuilder errmsg){
		int ireturn = -1;
		errmsg.delete(0, errmsg.length());
		StringBuilder receive = new StringBuilder();
		ireturn = uapCom.getInstance(ctx).regPhone(user.getUserName(), user.getUserPass(), 
				user.getUserNickName(),verifycode,
				user.getBlowfish(), receive);
		// Code 1 is handled as a success: the nested msg object's binderr text goes to errmsg and
		// the result becomes 0, so the account data below is still read. Code 204 maps to the
		// wrong-code message; any other code appends the raw reply.
		if(ireturn==1){
			try {
				JSONObject json = new JSONObject(receive.toString());
				if(json!=null){
					json = new JSONObject( json.getString("msg"));
					errmsg.append(json.getString("binderr"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ireturn = R.string.nd_json_error;
			}	
			ireturn = 0;
		}else if(ireturn==204){
			errmsg.append(ctx.getString(R.string.nd_code_wrong));
		}else{
			errmsg.append(receive);
		}
		
		// On success the session id, uid and ticket from the reply are copied to user before the
		// password is transformed and doAfterRegist runs.
		if(ireturn==0){
			try {
				JSONObject json = new JSONObject(receive.toString());
				user.setSessionId(json.getString("sid"));
				user.setUapUid(json.getLong("uid"));
				user.setTicket(json.getString("ticket"));
				// The MD5 is computed from the plain password, which is then replaced by its
				// RSA-encrypted form.
				user.setUserPassMixedMd5(EncryptTool.getMD5str(user.getUserPass(), "GB2312").toLowerCase());
				user.setUserPass(NdLoginComFun.RSAEncrypt(user.getUserPass(),"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9", "10001"));
				ireturn = doAfterRegist(type, user,errmsg);
			} catch (JSONException e) {
				e.printStackTrace();
				ireturn = R.string.nd_json_error;
			}	
		}
		return ireturn;
	}
	
	/**
	 * 取得所有用户，按最后登录时间降序排列
	 * 
	 */
	public ArrayList<UserInfo> getUserList(){
		
		
		// The list is newest login first and empty when the query yields no rows or no cursor; the
		// cursor is closed in finally even if loading a row throws.
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		Cursor cur = null;
		try{
			cur = mDBHelper.querySql("select * from USERINFO order by LAST_LOGIN_DT desc");
			if(cur!=null){
				if(cur.getCount()>0){
					while(cur.moveToNext()){
						UserInfo user = new UserInfo();
						user.LoadFormCursor(cur);
						users.add(user);
					}
				}
			}
		}finally{
			CfgDBHelper.closeCursor(cur);
		}
		return users;
	}
	
	/**
	 * 取最后登录的用户
	 * @return
	 */
	public UserInfo getLastUserInfo(){
		return OperUserInfo.getInstance().GetLastUserInfo();
	}
		
	public void updateLastUserInfo(long unitid, long oap_uid){
		OperUserInfo.getInstance().UpdateLastUserInfo(unitid, oap_uid);
	}
		
	/**
	 * 登出
	 * @param uapUid
	 * @param sessionid
	 */
	public void logOut(long uapUid,String sessionid){
		// Ends the session on the UAP server only; stored user records are left as they are, and
		// deleteUser removes one.
		uapCom.getInstance(ctx).logOut(uapUid, sessionid);
	}
	
	/**
	 * 删除某个用户信息
	 * @param uapUid
	 */
	public void deleteUser(long uapUid){
		OperUserInfo.getInstance().DeleteUserInfo(uapUid);
	}
	
	public int getWlSid(long uid, int siteid, String sid, StringBuilder outSid, StringBuilder errmsg){
		int ireturn = -1 ;
		errmsg.delete(0, errmsg.length());
		// Both builders are cleared first. On 0 the session id nested under charge.SessionId goes
		// to outSid; a parse failure logs the reply, leaves outSid empty and returns
		// nd_json_error.
		outSid.delete(0, outSid.length());
		StringBuilder receive = new StringBuilder();
		
		Log.d(tag,"uid=" + uid + ",siteid=" + siteid);
		
		ireturn = uapCom.getInstance(ctx).getWlSid(uid, siteid, sid, receive);
		
		if(ireturn==0){
			try {
				JSONObject json = new JSONObject(receive.toString());
				JSONObject json_charge = json.getJSONObject("charge");
				String wlsid = json_charge.getString("SessionId");
				outSid.append(wlsid);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(tag,receive.toString());
				ireturn = R.string.nd_json_error;
			}	
		}else{
			errmsg.append(receive);
		}
		return ireturn;
	}

	public int setUserInfo(UserInfo user){
		return OperUserInfo.getInstance().SetUserInfo(user);
	}
	public UserInfo getUserByUserName(String user_name){
		return OperUserInfo.getInstance().GetUserByUserName(user_name);
	}
	
	public int deleteAllUsers(){
		return OperUserInfo.getInstance().deleteAllUsers();
	}
	
	public int clearPassWord(long uid){
		return OperUserInfo.getInstance().clearUserPassWord(uid);
	}
	
	public void setOapUrl(Context ctx,String url){
		// The ctx parameter hides the field, so OapCom is looked up with the caller's context;
		// checkSessionId does the same.
		OapCom.getInstance(ctx).setOapUrl(url);
	}
	
	public long checkSessionId(Context ctx,String sid){
		// Returns the uid bound to sid, or 0 when the check fails, the body is empty or the reply
		// cannot be parsed, since any exception is caught.
		long uid = 0;
		StringBuilder receive = new StringBuilder();
		int ireturn = uapCom.getInstance(ctx).checkSession(sid, receive);
		if(ireturn==0){
			if(receive.length()>0){
				try {
					JSONObject json = new JSONObject(receive.toString());
					uid = json.getLong("uid");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return uid;
	}
	
	public int setExtInfo(long oap_uid,String var_str){
		return OperUserInfo.getInstance().setExtInfo(oap_uid, var_str);
	}
	
	
	private int loginUapByCookie(String cookie,UserInfo user,StringBuilder receive){
		int ireturn = -1;
		receive.delete(0, receive.length());
		// A fresh random blowfish key is made for each cookie login and stored on user with the
		// returned ticket, which is what loginUapByTicket later needs.
		String blowfish = UUID.randomUUID().toString();
		ireturn = uapCom.getInstance(ctx).getTicketByCookie(cookie, blowfish, user, receive);
		// A 0 result with an empty body is returned as 0 without touching user or storage.
		if(ireturn==0&&receive.length()>0){
				try {
					JSONObject json = new JSONObject(receive.toString());
					long uapUid = json.getLong("uid");
					String sid = json.getString("sid");
					String ticket = json.getString("ticket");
					user.setUapUid(uapUid);
					user.setSessionId(sid);
					user.setBlowfish(blowfish);
					user.setTicket(ticket);
					// The nickname request uses the session id just received.
					String nickname = getUserNickName(user.getUapUid(),user.getSessionId());
					if(!TextUtils.isEmpty(nickname))
						user.setUserNickName(nickname);
					ireturn = OperUserInfo.getInstance().SetUserInfo(user);
				} catch (JSONException e) {
					ireturn = R.string.nd_json_error;
					e.printStackTrace();
				}
		}
		return ireturn;
	}
	
	private int loginUapByTicket(UserInfo user,StringBuilder receive){
		int ireturn = -1;
		receive.delete(0, receive.length());
		String ticket = user.getTicket();
		String blowfish = user.getBlowfish();

		// Both values must come from an earlier login; without either the method returns
		// nd_login_ticket_403 and sends nothing.
		if(!TextUtils.isEmpty(blowfish)&&!TextUtils.isEmpty(ticket)){
			ireturn = uapCom.getInstance(ctx).userLoginTicket(ticket, blowfish, receive);
			if(ireturn==0&&receive.length()>0){
				try {
					JSONObject json = new JSONObject(receive.toString());
					long uapUid = json.getLong("uid");
					String sid = json.getString("sid");
					user.setUapUid(uapUid);
					user.setSessionId(sid);
					ireturn = OperUserInfo.getInstance().SetUserInfo(user);
					Log.d(tag,"userLoginTicket:uid="+uapUid);
				} catch (JSONException e) {
					ireturn = R.string.nd_json_error;
					e.printStackTrace();
				}			
			}	
		}else{
			ireturn = R.string.nd_login_ticket_403;
		}
		return ireturn;
	}
	
	private int loginOapByTicket(UserInfo user,int unitid,long oap_uid,ClientInfo clientInfo,StringBuilder receive){
		int ireturn = -1;
		receive.delete(0, receive.length());
		String ticket = user.getTicket();
		String blowfish = user.getBlowfish();
		
		// A missing ticket or blowfish gives nd_uap_login_error without a request.
		if(user==null||TextUtils.isEmpty(blowfish)||TextUtils.isEmpty(ticket)){
			ireturn = R.string.nd_uap_login_error;
		}else{
			ireturn = OapCom.getInstance(ctx).userLoginTicket(ticket, blowfish, unitid, oap_uid, clientInfo, receive); 
			if(ireturn==0){		
				JSONObject json = null;
				try {
					// One reply carries both the UAP session and uid and the OAP uid and unit id,
					// so the saved record covers both servers.
					json = new JSONObject(receive.toString());
					user.setSessionId(json.getString("uap_sid"));
					user.setUapUid(json.getLong("uap_uid"));
					user.setOapUid(json.getLong("uid"));
					user.setOapUnitId(json.getInt("unitid"));
					ireturn = OperUserInfo.getInstance().SetUserInfo(user);
				} catch (JSONException e) {
					e.printStackTrace();
					ireturn = R.string.nd_json_error;
				}	
			}
		}
		return ireturn;
	}
	
	
	private int loginOapByCookie(String cookie,UserInfo user,ClientInfo clientInfo,StringBuilder receive){
		int ireturn = -1;
		// As in loginUapByCookie, a new blowfish is generated per call and kept with the returned
		// ticket for later ticket logins.
		String blowfish = UUID.randomUUID().toString();
		ireturn = OapCom.getInstance(ctx).userLoginCookie(cookie, blowfish, user.getOapUnitId(), user.getOapUid(), 
				clientInfo, receive);
		if(ireturn==0){
			try {
				JSONObject json = new JSONObject(receive.toString());
				user.setSessionId(json.getString("uap_sid"));
				user.setUapUid(json.getLong("uap_uid"));
				user.setOapUid(json.getLong("uid"));
				user.setOapUnitId(json.getInt("unitid"));
				// optInt gives 0 when isphone is absent, while isorgadmin is only set when
				// present, so an earlier value survives.
				user.setIs_phone(json.optInt("isphone"));
				String nickname = getUserNickName(user.getUapUid(),user.getSessionId());
				if(!TextUtils.isEmpty(nickname))
					user.setUserNickName(nickname);
				user.setTicket(json.getString("ticket"));
				user.setBlowfish(blowfish);
				if(json.has("isorgadmin"))
					user.setIsOrgAdmin(json.getInt("isorgadmin"));
				ireturn = OperUserInfo.getInstance().SetUserInfo(user);
			} catch (JSONException e) {
				e.printStackTrace();
				ireturn = R.string.nd_json_error;
			}
		}else{
			receive.append(receive);
		}
		return ireturn;
	}
	
}
