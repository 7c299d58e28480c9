/*
 * Sends a raw byte array as an HTTP POST through Apache HttpClient and hands back the response
 * body stream. The short DoPost picks the endpoint from the network environment in GlobalSetting,
 * then delegates to the URL form. That form builds a client with 60-second timeouts and redirects
 * on, posts the bytes as form-urlencoded, and maps the outcome to CONNECT_SUCCESS, the raw HTTP
 * status, or a string resource id for the kind of error. Callers supply a StringBuffer that
 * receives error text and a list that receives the response stream. The proxy helpers check the
 * active mobile APN to build a proxy from the system default host and port.
 */
package com.nd.rj.common.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.login.GlobalSetting;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpTool4Byte {
	private static final String URL_OUT = "https://regapi.example/Packet/Default.ashx";
	private static final String URL_IN = "http://testreg.example/Simple/Interface/Packet/Default.ashx";
	/**
	 * Returned for HTTP 200; any other status code is returned unchanged, so a caller can tell 0
	 * apart from, say, 404.
	 */
	public static final int CONNECT_SUCCESS = 0;

	private Context mContext;

	public HttpTool4Byte(Context context) {
		this.mContext = context;
	}

	private String getUrl() {
		int env = GlobalSetting.getInstance(mContext).getNetworkEnv();
		// Environment NETWORK_IN selects the plain-http test endpoint; NETWORK_OUT and any other value fall back to
		// the https endpoint.
		if (env == GlobalSetting.NETWORK_IN) {
			return URL_IN;
		} else if (env == GlobalSetting.NETWORK_OUT) {
			return URL_OUT;
		} else {
			return URL_OUT;
		}
	}

	public int DoPost(byte[] byRequest, StringBuffer strError,
			ArrayList<InputStream> lResponse) {
		String url = getUrl();

		return DoPost(url, byRequest, strError, lResponse);
	}

	/**
	 * Returns 0 on HTTP 200, the raw status for other replies, or an R.string id naming the
	 * failure. strError is emptied first, so it only holds text from this call. For a 500 reply
	 * the method returns 500 and still adds the body stream to lResponse.
	 */
	public int DoPost(String url, byte[] byRequest, StringBuffer strError,
			ArrayList<InputStream> lResponse) {
		int nRet = R.string.nd_unknow_error;
		strError.delete(0, strError.length());
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParameters,
					TIMEOUT_MILLISEC);
			HttpClientParams.setRedirecting(httpParameters, true);
			HttpClient httpclient = getNewHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			ByteArrayEntity postEntity = new ByteArrayEntity(byRequest);
			postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/x-www-form-urlencoded"));
			postEntity.setContentEncoding(new BasicHeader(
					HTTP.CONTENT_ENCODING, "UTF-8"));
			httppost.setEntity(postEntity);
			HttpResponse response = httpclient.execute(httppost);
			nRet = response.getStatusLine().getStatusCode();
			if (nRet == 200) {
				nRet = CONNECT_SUCCESS;
			}
			// 如果服务器返回错误码，则返回错误码。
			InputStream is = response.getEntity().getContent();
			lResponse.add(is);
		} catch (SocketTimeoutException e) {
			nRet = R.string.nd_socket_timeout_error;
			strError.append(e.getMessage());
		} catch (SocketException e) {
			nRet = R.string.nd_socket_error;
			strError.append(e.getMessage());
		} catch (ConnectTimeoutException e) {
			nRet = R.string.nd_connect_timeout_error;
			strError.append(e.getMessage());
		} catch (UnknownHostException e) {
			nRet = R.string.nd_unknown_host_error;
			strError.append(e.getMessage());
		} catch (Exception e) {
			strError.append(e.getMessage());
		}

		return nRet;
	}

	private static final String COOKIE = "Cookie";
	/**
	 * Used for both the connect and the read timeout, so a stalled request can wait up to 60
	 * seconds in each phase.
	 */
	private static final int TIMEOUT_MILLISEC = 60000;

	/**
	 * Returns null unless needToProxy approves; otherwise returns an HTTP proxy at the system
	 * default host and port.
	 */
	private Proxy getProxy(Context c) {
		Proxy p = null;
		if (needToProxy(c)) {
			Log.d("debug", android.net.Proxy.getDefaultHost());
			Log.d("debug", Integer.toString(android.net.Proxy.getDefaultPort()));
			p = new Proxy(
					Proxy.Type.HTTP,
					new InetSocketAddress(android.net.Proxy.getDefaultHost(),
							android.net.Proxy.getDefaultPort()));
		}
		return p;
	}

	/**
	 * True only when the active network is mobile, its APN name contains "wap" in any letter case,
	 * and a non-empty system default proxy host exists. A missing connectivity service or no
	 * active network gives false.
	 */
	private static boolean needToProxy(Context c) {
		boolean ret = false;
		ConnectivityManager conn = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return ret;
		}
		NetworkInfo ni = conn.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				String apn = ni.getExtraInfo();
				if (apn != null) {
					if (apn.toLowerCase()
							.contains("wap")) {
						String h = android.net.Proxy.getDefaultHost();
						if (h != null && !h.equals("")) {
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Registers http on port 80 and https on port 443 with a thread-safe connection manager. The
	 * params passed in are also set to HTTP/1.1 and UTF-8.
	 */
	private HttpClient getNewHttpClient(HttpParams paras) {
		HttpClient hc;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(paras, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(paras, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					paras, registry);
			hc = new DefaultHttpClient(ccm, paras);
		} catch (Exception e) {
			// If setup throws, a plain default client is returned, which does not carry the
			// timeout and redirect settings in paras.
			hc = new DefaultHttpClient();
		}
		return hc;
	}
}
