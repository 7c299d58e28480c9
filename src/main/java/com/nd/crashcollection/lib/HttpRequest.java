package com.nd.crashcollection.lib;

import android.content.Context;

import java.io.File;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * HTTP client of the crash upload, on top of the login module's client. A String body is sent as
 * ISO-8859-1 bytes, so text made of bytes (the deflated crash list) arrives unchanged.
 */
public class HttpRequest implements IHttpRequest {
	private static IHttpRequest mHttp;
	private com.nd.rj.common.util.http.HttpRequest mRequest;

	public HttpRequest(Context context) {
		mRequest = new com.nd.rj.common.util.http.HttpRequest(context.getApplicationContext());
	}

	public static IHttpRequest getInstance(Context context) {
		if (mHttp == null)
			mHttp = new HttpRequest(context);
		return mHttp;
	}

	@Override
	public int doGet(String url, StringBuilder str) {
		return mRequest.doGet(url, str);
	}

	@Override
	public int doDelete(String url, StringBuilder str) {
		return mRequest.doDelete(url, str);
	}

	@Override
	public int doPut(String url, String str, StringBuilder outStr) {
		return mRequest.doPut(url, str, outStr);
	}

	@Override
	public int doPut(String url, JSONObject object, StringBuilder outStr) {
		return mRequest.doPut(url, object, outStr);
	}

	@Override
	public int doPost(String url, String str, StringBuilder outStr) {
		try {
			return mRequest.doPost(url, new StringEntity(str), outStr);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int doPost(String url, JSONObject object, StringBuilder outStr) {
		return mRequest.doPost(url, object, outStr);
	}

	@Override
	public int doPost(String url, byte[] bytes, StringBuilder bytesOutStr) {
		return mRequest.doPost(url, bytes, bytesOutStr);
	}

	@Override
	public int doDownFile(String url, File outFile) {
		return mRequest.doDownFile(url, outFile);
	}
}
