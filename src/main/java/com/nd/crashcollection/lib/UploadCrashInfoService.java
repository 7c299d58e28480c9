/*
 * Background worker that drains the local crash table to a remote collector. A run returns at once
 * when offline. Otherwise it reads a batch of records, wraps each with device details as JSON,
 * deflates the array and posts it. It then deletes the rows whose crash times the server sends
 * back as a JSON array. It keeps going only while Wi-Fi stays connected and records remain, and
 * stops on an empty or unparsable reply.
 */
package com.nd.crashcollection.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nd.android.common.ServerSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadCrashInfoService extends IntentService {

	private static final String SERVER_URI = "http://api.crashcollect.example/";
	private static final String IMEI = "imei";
	private static final String APP_VERSION = "app_version";
	private static final String APP_CODE = "app_code";
	private static final String CRASH_TYPE = "crash_type";
	private static final String CRASH_TIME = "crash_time";
	private static final String CRASH_INFO = "crash_info";
	private static final String ANDROID_SDK = "android_sdk";
	private static final String ANDROID_RELEASE = "android_release";
	private static final String BRAND = "brand";
	private static final String MANUFACTURER = "manufacturer";
	private static final String LANGUAGE = "language";
	private static final String MODEL = "model";
	private static final String NETWORK_TYPE = "network_type";

	/**
	 * Sent as app_code with every record; it stays 0 until setAppCode is called, and being static
	 * it applies to every later run in the process.
	 */
	private static int CRASH_APP_CODE = 0;

	public static void setAppCode(int appCode) {
		CRASH_APP_CODE = appCode;
	}

	public UploadCrashInfoService() {
		super("UploadCrashInfoService");
	}

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		JSONArray crashJsonArray;
		JSONObject crashJsonObject;

		if (!isOnline(UploadCrashInfoService.this)) {
			return;
		}
		boolean isWifiConn = isWifiConn(this);
		// Batch size: one record per request unless Wi-Fi is connected at the start of the run,
		// then five.
		int crashItemCountPerTime = 1;

		if (isWifiConn) {
			crashItemCountPerTime = 5;
		}

		CrashInfoSQLiteHelper crashInfoSqlHelper = new CrashInfoSQLiteHelper(
				UploadCrashInfoService.this);

		List<CrashInfo> crashItems = crashInfoSqlHelper
				.getCrashInfo(crashItemCountPerTime);
		while (!crashItems.isEmpty()) {
			String rtnStr = null;
			crashJsonArray = new JSONArray();

			// Looked up on each pass; after the first call anywhere it comes from shared
			// preferences.
			String imei = getDeviceId(UploadCrashInfoService.this);

			for (CrashInfo crashInfo : crashItems) {
				crashJsonObject = crashItem2Json(imei, crashInfo);
				// A record whose JSON could not be built is left out of the request but stays in
				// the table, because only times the server echoes back are deleted.
				if (crashJsonObject != null) {
					crashJsonArray.put(crashJsonObject);
				}
			}

			rtnStr = doPost(crashJsonArray.toString(), ServerSetting.rewrite(SERVER_URI
					+ "CrashCollection/collect"));

			// The reply is read as a JSON array of crash times; for example [12, 15] deletes the
			// rows keyed 12 and 15. Any unparsable reply or entry ends the run with nothing
			// deleted for this batch.
			if (!TextUtils.isEmpty(rtnStr)) {
				List<Long> crashTimeList = new ArrayList<Long>();
				JSONArray timeArray;
				try {
					timeArray = new JSONArray(rtnStr);
				} catch (JSONException e) {
					return;
				}
				int len = timeArray.length();
				for (int i = 0; i < len; i++) {
					try {
						crashTimeList.add(timeArray.getLong(i));
					} catch (JSONException e) {
						return;
					}
				}
				if (!crashTimeList.isEmpty()) {
					(new CrashInfoSQLiteHelper(UploadCrashInfoService.this))
							.deleteCrashInfo(crashTimeList);
				} else {
					// An empty array confirms nothing, so the same rows would be read again;
					// breaking stops that repeat.
					break;
				}
			} else {
				break;
			}

			// Off Wi-Fi only one batch is sent per run, and checking again here stops a run that
			// began on Wi-Fi once Wi-Fi drops.
			if (!isWifiConn(this)) {
				break;
			}
			crashItems = crashInfoSqlHelper.getCrashInfo(crashItemCountPerTime);
		}
	}

	private boolean isOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private boolean isWifiConn(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Returns a stable id: the cached value first, else the telephony device id, else a random
	 * UUID with its dashes removed (32 hex characters). Whatever is chosen is saved, so later
	 * calls return the same value. Any exception from the telephony lookup, such as a missing
	 * permission, falls through to the UUID.
	 */
	public static String getDeviceId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("deviceId",
				Context.MODE_PRIVATE);
		String deviceId = settings.getString("deviceId", null);
		if (TextUtils.isEmpty(deviceId)) {
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch (Exception e) {

			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = UUID.randomUUID().toString().replace("-", "");
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("deviceId", deviceId);
			editor.commit();
		}

		return deviceId;
	}

	/**
	 * Mixes device fields read at upload time (id, manufacturer, brand, model, app code) with the
	 * fields stored for the crash; returns null on JSONException.
	 */
	private JSONObject crashItem2Json(String imei, CrashInfo item) {
		JSONObject object;
		try {
			object = new JSONObject();
			object.put(IMEI, imei);
			object.put(MANUFACTURER, android.os.Build.MANUFACTURER);
			object.put(BRAND, android.os.Build.BRAND);
			object.put(MODEL, android.os.Build.MODEL);
			object.put(APP_CODE, CRASH_APP_CODE);
			object.put(ANDROID_SDK, item.getAndroidSdk());
			object.put(ANDROID_RELEASE, item.getAndroidRelease());
			object.put(LANGUAGE, item.getLanguage());
			object.put(APP_VERSION, item.getAppVersion());
			object.put(NETWORK_TYPE, item.getNetworkType());
			object.put(CRASH_TYPE, item.getCrashType());
			object.put(CRASH_INFO, item.getCrashInfo());
			object.put(CRASH_TIME, item.getCrashTime());
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	/**
	 * The int result of doPost is ignored; the caller judges success only by whether the response
	 * text is empty.
	 */
	private String doPost(String datas, String uri) {

		String datas1 = compress(datas);
		IHttpRequest req = HttpRequest.getInstance(this);
		StringBuilder receive = new StringBuilder();
		req.doPost(uri, datas1, receive);

		return receive.toString();
	}

	private String compress(String str) {
		// 判断输入的字符串是否为空
		if (str == null || str.length() == 0) {
			return str;
		}
		// ISO-8859-1 maps each byte to exactly one char, so the deflated bytes come out as a
		// string of the same length.
		String encoding = "ISO-8859-1";
		try {
			// 字节数组输出流，用来接收压缩处理之后的字节
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// 压缩的类
			DeflaterOutputStream dos = new DeflaterOutputStream(out);
			dos.write(str.getBytes("UTF-8"));
			dos.close();
			// 返回字符串
			return out.toString(encoding);
		} catch (Exception e) {
			// On any failure the body becomes empty and an empty string is posted.
			return "";
		}
	}
}
