/*
 * Static calls to the PHP server. Each builds a JSON body, POSTs it through HttpCom.DoPost to
 * ServerParam.getPhpHost() plus an action name, and turns status 200 into 0. Other status codes
 * are returned unchanged, with the reply left in recive.
 */
package com.nd.android.note.communication;

import android.os.Build;
import android.util.Log;

import com.nd.android.common.HttpCom;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 用php写的http服务器对应的方法
 ***********************************************************************/
public class phpServer {
	private static final String GET_NEW_VERSION = "do_9026";// 取得最新版本
	private static final String ADD_NEW_RESPONSE = "do_9030"; // 加入新的应答
	public static final String PhpResult = "SUCCESS";


	/**
	 * 取得最新版本
	 */
	public static int GetNewVersion(StringBuilder recive) {
		// This stays the result only if building the JSON throws; the exception is logged.
		int ireturn = R.string.get_new_version_error;
		JSONObject json = new JSONObject();
		try {
			json.put("PLATFORM", "91NOTE_ANDROID");

			String httpurl = ServerParam.getPhpHost();
			ireturn = HttpCom.DoPost(httpurl + GET_NEW_VERSION, json, recive);

			if (ireturn == 200) {// 正常返回
				ireturn = 0;
			}
		} catch (JSONException e) {
			Log.v("phpServer.GetNewVersion()", PubFun.getErrorMessage(e));
			e.printStackTrace();
		}

		return ireturn;
	}

	/**
	 * 加入新的应答
	 */
	public static int AddNewResponse(int subjectid, long uap_user_id,
			String content, String contractinfo, StringBuilder recive) {
		int ireturn = R.string.add_new_response_error;
		JSONObject json = new JSONObject();
		try {
			// Both ids are sent as decimal strings, not as numbers.
			json.put("SUBJECT_ID", Integer.toString(subjectid));
			json.put("USER_ID", Long.toString(uap_user_id));
			json.put("CONTENT", content);
			// The device model and OS release are appended: contact "x" on model M with release 9
			// becomes "x M_9".
			json.put("CONTACT_INFO", contractinfo + " " + Build.MODEL + "_"
					+ Build.VERSION.RELEASE);

			String httpurl = ServerParam.getPhpHost();
			ireturn = HttpCom.DoPost(httpurl + ADD_NEW_RESPONSE, json, recive);

			if (ireturn == 200) {// 正常返回
				ireturn = 0;
			}
		} catch (JSONException e) {
			Log.v("phpServer.AddNewResponse()", PubFun.getErrorMessage(e));
			e.printStackTrace();
		}

		return ireturn;
	}
}
