/*
 * Static calls to the user service: registration, login, user info, avatar check and session
 * check. Each URL is ServerParam.getUapHost() plus a path. Every call but IsAvaterAvailable maps
 * its success status to 0. On any other status it returns that status, while _getResponseErrMsg
 * replaces receive with the server's msg text. If building a JSON body throws, the preset error
 * resource id is returned.
 */
package com.nd.android.note.communication;

import android.util.Log;

import com.nd.android.common.HttpCom;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 作用相当于aspx写的http服务的uap
 ***********************************************************************/
public class uapServer {
	private static final String USER_URL = "user";
	private static final String LOGIN_URL = "login";
	/**
	 * CheckSession fills %s with the session id through String.format.
	 */
	private static final String CHECKSESSION_URL = "checksession?sid=%s";

	public static int UserRegister(String username, String password,
			String nickname, StringBuilder receive) {
		int ireturn = R.string.user_register_error;
		JSONObject send = new JSONObject();

		try {
			send.put("appid", "APP_ID_PLACEHOLDER");
			send.put("username", username);
			send.put("password", password);
			send.put("nickname", nickname);
			send.put("realname", "");

			String m_strURL = ServerParam.getUapHost() + USER_URL;

			ireturn = HttpCom.DoPost(m_strURL, send, receive);
			// Registration succeeds only on 201; a 200 is treated as failure here.
			if (ireturn != 201) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			Log.v("uapServer.UserRegister()", PubFun.getErrorMessage(e));
			e.printStackTrace();
		}
		return ireturn;
	}

	public static int UserLogin(String username, String password,
			StringBuilder receive) {
		int ireturn = R.string.uap_login_error;
		JSONObject send = new JSONObject();

		try {
			send.put("appid", "APP_ID_PLACEHOLDER");
			send.put("username", username);
			send.put("password", password);

			String m_strURL = ServerParam.getUapHost() + LOGIN_URL;

			ireturn = HttpCom.DoPost(m_strURL, send, receive);
			if (ireturn != 200) {
				_getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		} catch (JSONException e) {
			Log.v("uapServer.UserLogin()", PubFun.getErrorMessage(e));
			e.printStackTrace();
		}
		return ireturn;
	}

	public static int GetUserInfo(String sessionid, long uap_user_id,
			StringBuilder receive) {
		// For user 42 and session "s1", the path is "user/42?sid=s1".
		String m_strURL = ServerParam.getUapHost() + USER_URL + "/"
				+ uap_user_id + "?sid=" + sessionid;

		int ireturn = HttpCom.DoGet(m_strURL, receive);
		if (ireturn != 200) {
			_getResponseErrMsg(receive);
		} else {
			ireturn = 0;
		}
		return ireturn;
	}

	/**
	 * 从receive中的json取出msg值，改写receive
	 */
	private static void _getResponseErrMsg(StringBuilder receive) {
		// An empty receive is left alone. If the text is not JSON or has no "msg", it stays as
		// received and the exception is only printed.
		if (receive.length() > 0) {
			JSONObject json;
			try {
				json = new JSONObject(receive.toString());
				if (json.has("msg")) {
					// Cleared first so that receive holds only the message.
					receive.delete(0, receive.length());
					receive.append(StrFun.UnicodeToString(json.getString("msg")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static int IsAvaterAvailable(long user_id, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getUapHost()).append("avatar/update/")
				.append(user_id);
		int ireturn = HttpCom.DoGet(url.toString(), receive);

		// Unlike the other calls, failure codes are returned without rewriting receive.
		if (ireturn == 200) {
			ireturn = 0;
		}
		return ireturn;
	}

	/**
	 * 判断sessionid是否正确
	 */
	public static int CheckSession(String sessionid, StringBuilder receive) {
		String m_strURL = ServerParam.getUapHost()
				+ String.format(CHECKSESSION_URL, sessionid);

		int ireturn = HttpCom.DoGet(m_strURL, receive);
		if (ireturn != 200) {
			// { "msg" : "session_string 参数错误" , "status" : 400}
			_getResponseErrMsg(receive);
		} else {
			ireturn = 0;
		}

		return ireturn;
	}
}
