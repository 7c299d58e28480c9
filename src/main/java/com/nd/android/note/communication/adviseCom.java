/*
 * Sends user feedback and fetches replies to it. A lazily created singleton holds the HttpRequest.
 * Both calls build a JSON body with PRODUCT_ID and the caller's localid, then POST it to the
 * nested feedback base URL (after ServerSetting.rewrite) plus a path, leaving the reply in
 * receive. Status 200 becomes 0, other codes are returned as they are, and a JSONException returns
 * R.string.json_error.
 */
package com.nd.android.note.communication;

import android.content.Context;
import android.os.Build;

import com.nd.android.common.ServerSetting;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class adviseCom {
	private static adviseCom mCom;

	private IHttpRequest mHttpRequest;

	private adviseCom(Context ctx) {
		// Created with the application context passed in by getInstance.
		mHttpRequest = HttpRequest.getInstance(ctx);
	}

	public static adviseCom getInstance() {
		if (mCom == null) {
			mCom = new adviseCom(NoteApp.getAppContext());
		}
		return mCom;
	}

	private final String PRODUCT_ID = "PRODUCT_ID_PLACEHOLDER";
	private final String PRODUCT_NAME = "剪报(Android)";
	private final String SENDSUGGEST_URL = "sendsuggest";
	private final String GETANSWER_URL = "getanswer";

	public int AddNewAdvise(String localid, String questno, String quest,
			String appver, StringBuilder receive) {
		JSONObject json = new JSONObject();
		int ireturn = 0;

		try {
			json.put("productid", PRODUCT_ID);
			json.put("product", PRODUCT_NAME);
			json.put("localid", localid);
			json.put("questno", questno);
			json.put("quest", quest);
			json.put("app_version", appver);
			// The device model and OS release are sent with every suggestion.
			json.put("type", android.os.Build.MODEL);
			json.put("os", "Android");
			json.put("os_version", android.os.Build.VERSION.RELEASE);

			StringBuilder url=new StringBuilder();
			url.append(ServerSetting.rewrite(HTTP_URL.SERVER)).append(SENDSUGGEST_URL);
			ireturn = mHttpRequest.doPost(url.toString(), json, receive);
			if (ireturn == 200) {
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}
		return ireturn;
	}

	public int GetAnswer(String localid, JSONArray questnos,
			StringBuilder receive) {
		JSONObject json = new JSONObject();
		int ireturn = 0;

		try {
			json.put("productid", PRODUCT_ID);
			json.put("localid", localid);

			// The question numbers go as a JSON array under "vecquestno".
			json.put("vecquestno", questnos);

			StringBuilder url=new StringBuilder();
			url.append(ServerSetting.rewrite(HTTP_URL.SERVER)).append(GETANSWER_URL);
			ireturn = mHttpRequest.doPost(url.toString(), json, receive);
			if (ireturn == 200) {
				ireturn = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}
		return ireturn;
	}

	/**
	 * This base is fixed and separate from ServerParam, so nettype does not change it.
	 */
	private static final class HTTP_URL {
		private static final String SERVER = "http://feedback.example/apps/index.php/xs/";
	}
}
