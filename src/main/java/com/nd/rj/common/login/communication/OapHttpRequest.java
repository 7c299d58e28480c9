/*
 * Extends the shared HttpRequest with one process-wide instance that adds OAP headers to requests.
 * The session id and OAP user id stored here remain on the singleton and are added each time
 * setHttpHeader runs, until replaced. As a result, every OapCom call shares them.
 */
package com.nd.rj.common.login.communication;

import android.content.Context;
import android.text.TextUtils;

import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class OapHttpRequest extends HttpRequest{
	
	private static OapHttpRequest mHttp;
	
	private String mSessionId;
	
	
	/**
	 * Returns the same singleton, typed as the interface.
	 */
	public static IHttpRequest getInstance(final Context context)
	{
		return getInstance_2(context);
	}
	
	public static OapHttpRequest getInstance_2(final Context context)
	{
		if(mHttp == null)
		{
			mHttp = new OapHttpRequest(context);
		}
		return mHttp;
	}
	
	protected OapHttpRequest(final Context context)
	{
		super(context);
		TAG = "OapHttpRequest";
	}
	private String oap_id;
	
	public void setOapId(String oap_id)
	{
		this.oap_id = oap_id;
	}

	// 附加会话cookie与oap用户id请求头
	@Override
	public void setHttpHeader(HttpRequestBase httpBase) {
		super.setHttpHeader(httpBase);
		// Null or empty values skip the header. A session id abc is sent as COOKIE: PHPSESSID=abc,
		// after the headers the parent class adds.
		if(!TextUtils.isEmpty(mSessionId))
			httpBase.addHeader(
					new BasicHeader(
							"COOKIE",
							"PHPSESSID="
									+ mSessionId));
		if(!TextUtils.isEmpty(oap_id))
		{
			httpBase.addHeader(new BasicHeader("UID", String.valueOf(oap_id)));
		}
	}
	
	public	void setSessionId(String sid)
	{
		mSessionId = sid;
	}
	
}
