/*
 * Sends requests to the OAP server for login, user details, department lists, user switching and
 * account binding. Every call joins getBaseUrl with a relative path and goes through the one
 * shared OapHttpRequest. A session id set there stays in effect for later calls, including login
 * calls that never set it themselves. A 200 reply becomes 0, with the body left in the caller's
 * buffer. Login calls map some failure codes to string resource ids and clear the buffer; any
 * other failure returns the raw HTTP status, with the buffer cut down to the server's msg text
 * when the body is JSON holding one.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.R;
import com.nd.rj.common.login.GlobalSetting;
import com.nd.rj.common.login.entity.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OapCom
{
	private static OapCom mCom;
	private OapHttpRequest mHttpRequest;
	
	/**
	 * Relative paths, appended to whichever base address getBaseUrl picks.
	 */
	final private String LOGIN_URL 		   	= "passport/login";              					//登陆
	final private String DEPT_URL      	   	= "unit/depts";	   		                     		//浏览组织结构信息
	final private String USERDETAIL_URL    	= "user/info";    	                 				//获取用户信息
	final private String BINDUSER_URL      	= "user/list";                 						//获取用户列表
	final private String CHANGEUSER_URL    	= "passport/changeuser";                      		//切换用户
	final private String USERBIND_URL      	= "org/userbind";                              		//绑定用户
	final private String USERBINDCANCEL_URL = "org/userbindcancel";	            				//取消绑定用户
	final private String LOGIN_URL_COOKIE	= "passport/cookielogin";
	final private String LOGIN_URL_TICKET	= "passport/loginticket";
	
	/**
	 * Static, so setOapUrl changes it for every user of the class.
	 */
	private static String OAP_URL_OUT = "http://oap.example/";
	private static String OAP_URL_IN  = "http://192.168.94.21/oap21/"; //内网地址

	private Context mContext;
	
	private String mAppid;
	
	private OapCom(Context _ctx)
	{
		mHttpRequest = OapHttpRequest.getInstance_2(_ctx);
		mContext = _ctx;
		mAppid = GlobalSetting.getInstance(_ctx).getAppid();
	}

	/**
	 * Lazy singleton without synchronization. The context, HTTP helper and appid come from the
	 * first caller only, and later contexts are ignored.
	 */
	public static OapCom getInstance(Context ctx)
	{
		if (mCom == null)
		{
			mCom = new OapCom(ctx);
		}
		return mCom;
	}
	
	public String getBaseUrl()
	{
		
		// Any environment other than NETWORK_IN, including unknown values, falls back to the outer
		// address.
		int nType = GlobalSetting.getInstance(mContext).getNetworkEnv();
		
		if( nType == GlobalSetting.NETWORK_IN )
		{
			return OAP_URL_IN;
		}
		else if( nType == GlobalSetting.NETWORK_OUT )
		{
			return OAP_URL_OUT;
		}
		
		return OAP_URL_OUT;
	}
	
	/**
	 * Replaces only the outer address; while the environment is NETWORK_IN, requests still go to
	 * the inner one.
	 */
	public void setOapUrl(String strUrl)
	{
	    OAP_URL_OUT = strUrl;
	}
	/**
	 * 登陆
	 * @param _account 用户名
	 * @param _pwd 密码（需要加密级别）
	 * @param _unitid 单位ID（可为 0，多组织登陆时    _selectedunitid＞0）
	 * @param _selectedunitid  指定单位ID （可为 0，多组织登陆时    ＞0）
	 * @param recieve
	 * @return
	 */
	public int userLogin(String _account,String _pwd,final long _unitid,final long _selectedunitid,final StringBuilder recieve){
		
		int ireturn = R.string.nd_oap_login_error;
		
		JSONObject send = new JSONObject();
		try {
			send.put("password", _pwd);
			send.put("account", _account);
			// The unit id and selected id are sent only for a positive unit id, and the selected
			// id travels under the key uid.
			if(_unitid > 0)
			{
				send.put("unitid", _unitid);
				send.put("uid", _selectedunitid);
			}
			
			//加入appid
    		if ( !TextUtils.isEmpty(mAppid) )
    		{
    			send.put("appid", mAppid); 
    		}
    		
    		//登陆使用RSA方式
			send.put("rsa", "1");
			
			send.put("platform", "30");
			
			String HttpUrl = getBaseUrl();
			HttpUrl += LOGIN_URL;

			ireturn = mHttpRequest.doPost(HttpUrl, send, recieve);
			// Statuses 403, 400 and 404 become resource ids and the buffer is emptied. For
			// example, a 500 reply returns 500 and leaves the server's msg in recieve.
			if( ireturn != 200)
			{
				switch( ireturn ){
				case 403:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_psw_error;
					break;
				case 400:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_limit;
					break;
				case 404:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_account_not_exists;
					break;
				default:
					_getResponseErrMsg(recieve);
				}
				return ireturn;
			}
			// Reached only on HTTP 200, where recieve still holds the response body.
			ireturn = 0;
		} catch (JSONException e) {
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
		
	}
	
	
	/**
	 * 
	 * @param oap_uid （oapid）
	 * @param sesionid
	 * @param recieve
	 * @return
	 */
	public int getUserDetail(final long oap_uid,final String sesionid,final StringBuilder recieve){
		// Starts at 0, which is what a 200 reply returns; any other status is returned unchanged.
		int ireturn = 0;
		try {

			String sHttpUrl = "";
			StringBuilder	 HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl()).append(USERDETAIL_URL);
			HttpUrl.append("?uid=").append(oap_uid);
			sHttpUrl = HttpUrl.toString();
			// Stores the session id on the shared request object, where it stays for later
			// requests until replaced.
			mHttpRequest.setSessionId(sesionid);
			ireturn = mHttpRequest.doGet(sHttpUrl,recieve);
			if (ireturn != 200) {		
				_getResponseErrMsg(recieve);
			}
			else
			{
				ireturn = 0;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	
	/**
	 * 获取当前用户可见的单位列表以及组织列表
	 * @param recieve
	 * @param _unitid      单位ID，（可为 0,如果 unitid>0，即返回指定单位的最高组织）
	 * @param _deptid		组织ID,（可为 0，如果 deptid>0,即返回指定组织的子组织）
	 * @param _issub		是否返回所有单位（0 为否，1 为是）
	 * @param sesionid
	 * @return
	 */
	public int getDepts(final StringBuilder recieve,final long _unitid,final long _deptid,final int _issub,String sesionid)
	{
		int ireturn = 0;
		try {
			
			String sHttpUrl = "";
			StringBuilder	 HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl()).append(DEPT_URL);
			// Example: unitid 0, deptid 7 and issub 1 give unit/depts?deptid=7&issub=1. A positive
			// unitid replaces the deptid parameter entirely.
			if(_unitid > 0)
			{
				HttpUrl.append("?unitid=").append(_unitid);
			}
			else
			{
				HttpUrl.append("?deptid=").append(_deptid);
			}
			HttpUrl.append("&issub=").append(_issub);
			sHttpUrl = HttpUrl.toString();
			mHttpRequest.setSessionId(sesionid);
			ireturn = mHttpRequest.doGet(sHttpUrl,recieve);
			if (ireturn != 200)
			{		
				_getResponseErrMsg(recieve);
			}
			else
			{
				ireturn = 0;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 切换用户
	 * @param _unitid 切换的单位id
	 * @param _uid oap的uid
	 * @param _sessionid
	 * @param recieve
	 * @return
	 */
	public int changeUser(final long _unitid,final long _uid,String _sessionid ,final StringBuilder recieve)
	{
		int ireturn = 0;
		JSONObject send = new JSONObject();
		try {
			send.put("unitid", _unitid);
			send.put("uid", _uid);
			StringBuilder	 HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl()).append(CHANGEUSER_URL);  
			mHttpRequest.setSessionId(_sessionid);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), send, recieve);
			if(ireturn != 200)
			{		
				_getResponseErrMsg(recieve);
			}
			else
			{
				ireturn = 0;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 获取可绑定用户，（传了_sessionid，返回可绑定的用户列表，如果没传_sessionid只有用户名或者uid）
	 * @param _sessionid
	 * @param recive
	 * @return
	 */
	public int getBindUser(String _sessionid,StringBuilder recive)
	{
		int ireturn = 0;
		try 
		{
			String sHttpUrl = "";
			StringBuilder HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl());
			HttpUrl.append(BINDUSER_URL);
			// The unit id in this query is fixed at 0.
			HttpUrl.append("?unitid=").append(0);
			sHttpUrl = HttpUrl.toString();
			mHttpRequest.setSessionId(_sessionid);
			ireturn = mHttpRequest.doGet(sHttpUrl,recive);
			if(ireturn != 200)
			{		
				_getResponseErrMsg(recive);
			}
			else
			{
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}
	
	
	/**
	 * 绑定用户
	 * @param authcode 绑定用户的认证token
	 * @param _sessionid
	 * @param receive
	 * @return
	 */
	
	public int userBind(final String authcode,String _sessionid,final StringBuilder receive)
	{
		int ireturn = 0;
		JSONObject send = new JSONObject();
		try {
			send.put("authcode", authcode);
			StringBuilder	 HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl()).append(USERBIND_URL);  
			mHttpRequest.setSessionId(_sessionid);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), send, receive);
			if(ireturn != 200)
			{		
				_getResponseErrMsg(receive);
			}
			else
			{
				ireturn = 0;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	
	
	/**
	 * 取消绑定用户
	 * @param _unitid
	 * @param _uid  oap  id
	 * @param _sessionid
	 * @param receive
	 * @return
	 */
	public int userBindCancel(final long _unitid,final long _uid,String _sessionid,final StringBuilder receive){
		
		int ireturn = 0;
		JSONObject send = new JSONObject();
		try {
			send.put("unitid", _unitid);
			send.put("uid", _uid);
			StringBuilder	 HttpUrl = new StringBuilder();
			HttpUrl.append(getBaseUrl()).append(USERBINDCANCEL_URL);  
			mHttpRequest.setSessionId(_sessionid);
			ireturn = mHttpRequest.doPost(HttpUrl.toString(), send, receive);
			if(ireturn != 200){		
				_getResponseErrMsg(receive);
			}
			else{
				ireturn = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ireturn;
	}
	
	/**
	 * Rewrites the buffer in place. A body like {"msg":"bad","code":1} becomes bad. A non-JSON
	 * body, JSON without msg, or the exact text java.lang.NullPointerException is left unchanged.
	 */
	private void _getResponseErrMsg(StringBuilder recv) 
	{
		if (recv.length() > 0) 
		{
			if (recv != null && !recv.toString().equals("java.lang.NullPointerException")) 
			{
				try
				{
					JSONObject resJson = new JSONObject(recv.toString());
					if (resJson.has("msg"))
					{
						recv.delete(0, recv.length());
						recv.append(resJson.getString("msg"));
					}
				}
				catch(Exception ex)
				{
					//代表 接受的数据不是json
				}
			}
		}
	}
	
	/**
	 * 通过cookie自动登录
	 * @param _pwd cookie
	 * @param blowfish
	 * @param _unitid       单位ID（可为 0，多组织登陆时    _selectedunidid＞0）
	 * @param _selectedunidid       单位ID（可为 0，多组织登陆时    _selectedunidid＞0）
	 * @param clientinfo
	 * @param recieve
	 * @return
	 */
	public int userLoginCookie(String _pwd,String blowfish,final long _unitid,final long _selectedunidid,final ClientInfo clientinfo,final StringBuilder recieve)
	{
		// Delegates to the full overload with isedu set to 0.
		return userLoginCookie(_pwd, blowfish, _unitid, _selectedunidid, 0, clientinfo, recieve);
	}
	
	public int userLoginCookie(String _pwd,String blowfish,final long _unitid,final long _selectedunidid ,int isedu,final ClientInfo clientinfo,final StringBuilder recieve)
	{
		int ireturn = R.string.nd_oap_login_error;
		
		JSONObject send = new JSONObject();
		try {
			
			send.put("cookie", _pwd);
			
			//加入appid
			send.put("appid", mAppid);
    		
    		send.put("blowfish", blowfish);
    		
    		if(_unitid > 0)
			{
				send.put("unitid", _unitid);
				send.put("uid", _selectedunidid);
			}
    		
    		send.put("isedu", isedu);
    		
    		// Client details are nested as a JSON object, and only when given.
    		if( clientinfo != null )
    		{
    			send.put("clientinfo", clientinfo.toJsonObject());
    		}
			
			String HttpUrl = getBaseUrl();
			HttpUrl += LOGIN_URL_COOKIE;

			ireturn = mHttpRequest.doPost(HttpUrl,send,recieve);
			if( ireturn != 200)
			{
				// Statuses 430, 403 and 405 map to cookie-specific messages; any other status
				// keeps its raw code and the server's msg.
				switch( ireturn ){
				case 430:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_cookie_430;
					break;
				case 403:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_cookie_403;
					break;
				case 405:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_cookie_405_OAP;
					break;
				default:
					_getResponseErrMsg(recieve);
				}
				return ireturn;
			}
			ireturn = 0;
		} catch (JSONException e) {
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
		
	}


	/**
	 * 通过ticket自动登录
	 * @param _pwd ticket
	 * @param blowfish
	 * @param _unitid       单位ID（可为 0，多组织登陆时    _selectedunidid＞0）
	 * @param _selectedunidid       单位ID（可为 0，多组织登陆时    _selectedunidid＞0）
	 * @param clientinfo
	 * @param recieve
	 * @return
	 */
	public int userLoginTicket(String _pwd,String blowfish,final long _unitid,final long _selectedunidid ,final ClientInfo clientinfo,final StringBuilder recieve)
	{
		int ireturn = R.string.nd_oap_login_error;
		
		JSONObject send = new JSONObject();
		try {
			
			// Same request body as userLoginCookie, except the credential goes under ticket and no
			// isedu field is sent.
			send.put("ticket", _pwd);
			
			//加入appid
			send.put("appid", mAppid);
    		
    		send.put("blowfish", blowfish);
    		
    		if(_unitid > 0)
			{
				send.put("unitid", _unitid);
				send.put("uid", _selectedunidid);
			}
    		
    		if( clientinfo != null )
    		{
    			send.put("clientinfo", clientinfo.toJsonObject());
    		}
			
			String HttpUrl = getBaseUrl();
			HttpUrl += LOGIN_URL_TICKET;

			ireturn = mHttpRequest.doPost(HttpUrl,send,recieve);
			if( ireturn != 200)
			{
				// The 430 message is shared with cookie login, while 403 and 404 map to
				// ticket-specific messages.
				switch( ireturn ){
				case 430:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_cookie_430;
					break;
				case 403:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_ticket_403;
					break;
				case 404:
					recieve.delete(0, recieve.length());
					ireturn = R.string.nd_login_ticket_404;
					break;
				default:
					_getResponseErrMsg(recieve);
				}
				return ireturn;
			}
			ireturn = 0;
		} catch (JSONException e) {
			ireturn = R.string.nd_json_error;
		}
		return ireturn;
		
	}
	
}
