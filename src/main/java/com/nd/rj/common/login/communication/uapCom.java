/*
 * Wraps the UAP account HTTP service as a lazily created singleton: password login, account
 * registration, SMS code sending, phone registration, logout, session and user-info queries, and
 * cookie or ticket login. Each call builds a JSON body or a query path, prefixes the base URL
 * picked by getBaseHttpUrl, adds the UAP app id through appendUapAppid, and sends it through the
 * shared IHttpRequest. The HTTP status is then mapped to 0 on success, or to a string resource id
 * or the raw status on failure. The caller's StringBuilder receives the response body, and on
 * failure it is cleared or replaced by the server's "msg" text. Both app ids are read from
 * GlobalSetting once, in the constructor.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;

import com.nd.android.common.ServerSetting;
import com.nd.rj.common.R;
import com.nd.rj.common.login.GlobalSetting;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class uapCom {
    /**
     * Shared instance, built on the first getInstance call with that call's context.
     */
    private static uapCom mCom=null;
    private Context mContext = null;
	
	private IHttpRequest mHttpRequest = null;
	
	/**
	 * mAppid is sent in JSON bodies, while mUapAppid is sent as the "appid" query parameter.
	 */
	private String mAppid="";
	private String mUapAppid="";
	/**
	 * Base URLs chosen by network environment; either one passes through ServerSetting.rewrite
	 * before use.
	 */
	private static final String BASE_URL_OUT =  "http://login.vendor.example/";
	private static final String BASE_URL_IN="http://192.168.94.19/uaps/";
	private final String USER_URL = "user";
	
	private final String SEND_CODE = "ndsoap/sendcode";
	
	private final String REG_PHONE = "ndsoap/regphone";
	
	/**
	 * Paths below are appended to the base URL; those with %s or %d are filled by String.format
	 * with the session id or uid.
	 */
	private final String CHARGE_URL = "login/charge?sid=%s";
	private static final String LOGIN_URL = "login";
	private final String GET_USER_URL = "user/%d?sid=%s";
	
	private final String CHECKSESSION_URL = "checksession?sid=%s";
	
    private final String GET_TICKET_BY_COOKIE_URL = "login/cookie";
    
    private final String TICKET_URL="login/ticket";
    
    
	private uapCom(Context context) {
		mHttpRequest = HttpRequest.getInstance(context);
		mContext = context;
		mAppid=GlobalSetting.getInstance(context).getAppid();
		mUapAppid=GlobalSetting.getInstance(context).getUapAppid();
	}
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static uapCom getInstance(Context context) {
		if(mCom == null) {
			mCom = new uapCom(context);
		}
		return mCom;
	}
	/**
	 * NETWORK_IN selects the internal base URL; NETWORK_OUT and any other value fall back to the
	 * external one.
	 */
	private String getBaseHttpUrl(){
		GlobalSetting setting = GlobalSetting.getInstance(mContext);
		switch (setting.getNetworkEnv()) {
		case GlobalSetting.NETWORK_IN:
			return ServerSetting.rewrite(BASE_URL_IN);
		
		case GlobalSetting.NETWORK_OUT:
			return ServerSetting.rewrite(BASE_URL_OUT);
		default:
			return ServerSetting.rewrite(BASE_URL_OUT);
		}
	}
	/**
	 * A '?' after position 0 means a query already exists, so the appid is joined to it; e.g.
	 * "checksession?sid=S" becomes "checksession?sid=S&&appid=X", while "login" becomes
	 * "login?appid=X".
	 */
	private String appendUapAppid(String url)
	{
	    if (url.indexOf("?")>0)
	    {
	        return url+"&&appid="+mUapAppid;
	    }else{
	        return url+"?appid="+mUapAppid;
	    }
	}
	/**
	 * 用户登陆
	 * @param username																		用户名称
	 * @param password 用户密码
	 * @param receive 接收字符处理
	 * @return 服务器处理结果
	 */
	public int userLogin(String username,String password,StringBuilder receive)
	{
		// Default result; it is overwritten by doPost's status unless building the JSON throws
		// first.
		int nRet=R.string.nd_uap_login_error;
		JSONObject jsonObject = new JSONObject();			
		try{
			jsonObject.put("appid",mAppid);
			jsonObject.put("password", password);
			jsonObject.put("username", username);
			jsonObject.put("rsa", "1");
   			// The do/while(false) lets a failure break out before nRet is reset to 0.
   			do
			{
				String m_strURL=getBaseHttpUrl()+LOGIN_URL;
				m_strURL=appendUapAppid(m_strURL);
				// doPost returns the HTTP status and writes the response body into receive.
				nRet = mHttpRequest.doPost(m_strURL, jsonObject, receive);
				if(HttpURLConnection.HTTP_OK != nRet)
				{
					switch(nRet)
					{
					case HttpURLConnection.HTTP_FORBIDDEN:
						// The body is cleared so the caller shows only the mapped resource string.
						receive.delete(0, receive.length());
						nRet = R.string.nd_login_psw_error;//密码错误
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						receive.delete(0, receive.length());
						nRet = R.string.nd_login_account_not_exists;
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						receive.delete(0, receive.length());
						nRet = R.string.nd_login_limit;
						break;
					default:
						// Unmapped statuses stay as the raw HTTP code, e.g. 500 is returned as
						// 500, with receive holding the server's "msg" if it sent one.
						_getResponseErrMsg(receive);
						break;
					}
					break;
				}
				nRet=0;
			}while(false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			nRet = R.string.nd_json_error;
			
		}finally
		{
			jsonObject=null;
		}	
		return nRet;
	}
	/**
	 * 用户注册
	 * @param username		用户名称
	 * @param password		用户密码
	 * @param nickname		昵称
	 * @param receive 接收字符处理
	 * @return 服务器处理结果
	 */
	public int userRegister(String username,String password,String nickname,String blowfish ,StringBuilder receive)
	{
		int nRet=R.string.nd_user_register_error;
		JSONObject jsonObject = new JSONObject();			
		try{
			jsonObject.put("appid",mAppid);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			jsonObject.put("nickname", nickname);
			jsonObject.put("blowfish", blowfish);
			jsonObject.put("rsa", "1");
			do
			{
				String  m_strURL = getBaseHttpUrl() + USER_URL;
				m_strURL=appendUapAppid(m_strURL);
				nRet = mHttpRequest.doPost(m_strURL, jsonObject, receive);
				// Registration succeeds only on 201 Created; any other status, including 200, goes
				// to the error path.
				if(HttpURLConnection.HTTP_CREATED != nRet)
				{
					_getResponseErrMsg(receive);
					break;
				}
				nRet=0;
			}while(false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			nRet = R.string.nd_json_error;
			
		}finally
		{
			jsonObject=null;
		}	
		return nRet;
	}
	/**
	 * 向手机发送验证码
	 * @param phone		手机
	 * @param type		操作类型:reg注册,回收登陆,reset重置密码
	 * @param receive 接收字符处理
	 * @return 服务器处理结果
	 */
	public int sendCode(String phone,String type,StringBuilder receive)
	{
		int nRet=R.string.nd_send_code_error;
		JSONObject jsonObject = new JSONObject();			
		try{
			jsonObject.put("appid",mAppid);
			// uid is always sent as an empty string here.
			jsonObject.put("uid", "");
			jsonObject.put("phone", phone);
			jsonObject.put("type", type);
			jsonObject.put("rsa", "0");
			do
			{
				String  m_strURL = getBaseHttpUrl() + SEND_CODE;
				m_strURL=appendUapAppid(m_strURL);
				nRet = mHttpRequest.doPost(m_strURL, jsonObject, receive);
				//200:成功
				if(HttpURLConnection.HTTP_OK != nRet)
				{
					_getResponseErrMsg(receive);
					break;
				}
				nRet=0;
			}while(false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			nRet = R.string.nd_json_error;
			
		}finally
		{
			jsonObject=null;
		}	
		return nRet;
	}
	/**
	 * 手机注册
	 * @param phone		手机号
	 * @param password		密码
	 * @param nickname		昵称
	 * @param verifycode		验证码
	 * @param receive 接收字符处理
	 * @return 服务器处理结果 (0:创建成功, 1:手机号重复注册)
	 */
	public int regPhone(String phone,String password,String nickname,String verifycode,String blowfish,StringBuilder receive)
	{
		int nRet=R.string.nd_reg_phone_error;
		JSONObject jsonObject = new JSONObject();			
		try{
			jsonObject.put("appid",mAppid);
			jsonObject.put("phone", phone);
			jsonObject.put("password", password);
			jsonObject.put("nickname", nickname);
			jsonObject.put("verifycode", verifycode);
			jsonObject.put("blowfish", blowfish);
			jsonObject.put("rsa", "0");
			do
			{
				String  m_strURL = getBaseHttpUrl() + REG_PHONE;
				m_strURL=appendUapAppid(m_strURL);
				// 201 maps to 0 and 409 Conflict maps to 1 (number already registered); any other
				// status leaves the raw code and extracts the server message.
				nRet = mHttpRequest.doPost(m_strURL, jsonObject, receive);
				//创建成功
				if(HttpURLConnection.HTTP_CREATED == nRet)
				{
					nRet=0;
				}else if(nRet==HttpURLConnection.HTTP_CONFLICT){
					nRet=1;
				}
				else
				{
					_getResponseErrMsg(receive);
					break;
				}
			}while(false);
			
		} catch (JSONException e) {
			e.printStackTrace();
			nRet = R.string.nd_json_error;
			
		}finally
		{
			jsonObject=null;
		}	
		return nRet;
	}
	/**
	 * 退出
	 * @param uid 用户UID
	 * @param sid uap 会话ID
	 */
	public void logOut(long uid,String sid){
		// Sent without a JSON body; the reply goes into a throwaway builder and no status is
		// returned to the caller.
		String m_strURL=String.format("%s/logout/%d?sid=%s",getBaseHttpUrl(),uid,sid);
		m_strURL=appendUapAppid(m_strURL);
		mHttpRequest.doPost(m_strURL, "", new StringBuilder());
	}
	/**
	 * 获取无忧会话ID
	 * @param uid	用户UID
	 * @param siteid	系统siteid
	 * @param sid	uap 会话ID
	 * @return      错误，返回非0
	 */
	public int getWlSid(long uid, int siteid,String sid,StringBuilder receive){
		int nRet=R.string.nd_get_wlsid_error;
		JSONObject jsonObject = new JSONObject();			
		try{
			// uid and siteid are sent as JSON strings, not numbers.
			jsonObject.put("uid",  Long.toString(uid));
			jsonObject.put("siteid", Integer.toString(siteid));
			String  m_strURL =getBaseHttpUrl() + String.format(CHARGE_URL,sid);
			m_strURL=appendUapAppid(m_strURL);
			nRet = mHttpRequest.doPost(m_strURL, jsonObject, receive);
			// Unlike the methods above, no status is mapped to a resource id here; any non-200
			// code is returned as is.
			if(HttpURLConnection.HTTP_OK != nRet)
			{
				_getResponseErrMsg(receive);
			}else{
				nRet=0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			nRet = R.string.nd_json_error;
			
		}finally
		{
			jsonObject=null;
		}	
		return nRet;
	}
	
	/**
	 * 获取用户信息
	 * @param uid		用户UID
	 * @param sid		uap 会话ID
	 * @param receive	用户信息
	 * @return			错误 返回非0
	 */
	public int getUserInfo(long uid,String sid,StringBuilder receive) {
		int nRet=R.string.nd_get_user_profile_error;
		String  m_strURL =getBaseHttpUrl()+ String.format(GET_USER_URL,uid,sid);
		m_strURL=appendUapAppid(m_strURL);
		nRet = mHttpRequest.doGet(m_strURL, receive);
		// 404 is also reported as 0, so a caller getting 0 may find receive holding a 404 body
		// rather than user data.
		if (HttpURLConnection.HTTP_OK == nRet ||HttpURLConnection.HTTP_NOT_FOUND == nRet)
		{
			//404 也视为成功
			nRet=0;
		}else{
			_getResponseErrMsg(receive);
		}
		return nRet;
		
	}
	/**
	 * 检查sessionID是否可用
	 * @param sid		uap 会话ID
	 * @param receive	用户信息
	 * @return 0:有效，否则为错误码
	 */
	public int checkSession(String sid,StringBuilder receive)
	{
	    String  m_strURL =getBaseHttpUrl()+ String.format(CHECKSESSION_URL,sid);
	    m_strURL=appendUapAppid(m_strURL);
	    int nRet = mHttpRequest.doGet(m_strURL, receive);
	    if(HttpURLConnection.HTTP_OK != nRet)
	    {
	        
	        _getResponseErrMsg(receive);
	    }else
	    {
	        nRet=0;
	    }
	    return nRet;
	}
	/**
	 * Replaces the body with its "msg" field when the body is a JSON object that has one; an empty
	 * body, non-JSON text or a missing field leaves receive unchanged, and parse errors are only
	 * printed.
	 */
	private void _getResponseErrMsg(StringBuilder receive)
	{
		if (receive.length()>0)
		{
			JSONObject obj;
			try {
				obj = new JSONObject(receive.toString());
				if(obj.has("msg"))
				{
					receive.delete(0, receive.length());
					receive.append(obj.getString("msg"));
				}
			}catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
	//COOKIE获取票据
	public int getTicketByCookie(String coookie,String blowfish, UserInfo userInfo,StringBuilder receive)
	{
	    // The catch block does not reassign nRet, so a JSON build failure returns this initial
	    // nd_json_error.
	    int nRet=R.string.nd_json_error;
	    String m_strURL =getBaseHttpUrl() + GET_TICKET_BY_COOKIE_URL;
        m_strURL=appendUapAppid(m_strURL);
        JSONObject object = new JSONObject();
        try {
            object.put("appid", mAppid);
            object.put("blowfish", blowfish);
            object.put("cookie", coookie);
             
            nRet = mHttpRequest.doPost(m_strURL, object, receive);
            if(nRet!=HttpURLConnection.HTTP_OK)
            {
                switch(nRet){
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    receive.delete(0, receive.length());
                    nRet = R.string.nd_login_cookie_400;//参数错误
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    receive.delete(0, receive.length());
                    nRet = R.string.nd_login_cookie_404;//无相关联用户
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    receive.delete(0, receive.length());
                    nRet = R.string.nd_login_cookie_403;
                    break;
                // Unlike userLoginTicket, 503 gets its own message here.
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    //服务器繁忙
                    receive.delete(0, receive.length());
                    nRet = R.string.nd_login_cookie_503;
                    break;
                default:
                    _getResponseErrMsg(receive);
                    break;
                }
            }else{
                nRet=0;
            }
            
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
	    return nRet;
        
	}
	/**
	 * 用票据登陆
	 * @param ticket
	 * @param blowfish
	 * @param receive
	 * @return
	 */
	public int userLoginTicket(String ticket,String blowfish,StringBuilder receive)
	{
	    // As in getTicketByCookie, a JSONException returns this initial value.
	    int nRet=R.string.nd_json_error;
        String m_strURL =getBaseHttpUrl() + TICKET_URL;
        m_strURL=appendUapAppid(m_strURL);
        JSONObject object = new JSONObject();
        try {
            object.put("appid", mAppid);
            object.put("blowfish", blowfish);
            object.put("ticket", ticket);
    	    // 400, 404 and 403 map to resource ids; any other non-200 status is returned raw with
    	    // the server message in receive.
    	    nRet = mHttpRequest.doPost(m_strURL, object, receive);
    	    if(nRet!=HttpURLConnection.HTTP_OK)
    	    {
    	        switch(nRet){
    	        case HttpURLConnection.HTTP_BAD_REQUEST:
    	            receive.delete(0, receive.length());
    	            nRet = R.string.nd_login_process_error;//参数错误
    	            break;
    	        case HttpURLConnection.HTTP_NOT_FOUND:
    	            receive.delete(0, receive.length());
    	            nRet = R.string.nd_login_ticket_404;//无相关联用户
    	            break;
    	        case HttpURLConnection.HTTP_FORBIDDEN:
    	            receive.delete(0, receive.length());
    	            nRet = R.string.nd_login_ticket_403;
    	            break;
    	        default:
    	            _getResponseErrMsg(receive);
    	            break;
    	        }
    	    }else{
    	        nRet=0;
    	    }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	    
	    return nRet;
	    
	    
	}
}
