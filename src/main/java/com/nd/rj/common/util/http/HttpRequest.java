/*
 * Sends GET, POST, PUT and DELETE requests and file downloads, each through a fresh Apache
 * DefaultHttpClient that follows redirects and uses the system proxy on WAP mobile APNs. Each
 * public call builds its request in newRequest and hands it to send, which applies the timeouts,
 * the proxy and setHttpHeader. getContent then yields the body, unwrapping gzip when needed.
 * networkError sorts failures into network resource ids, and anything else becomes the
 * unknown-error id. getInstance shares one lazily made instance; calls share no client, so no
 * cookies or connections carry over between them.
 */
package com.nd.rj.common.util.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import com.nd.rj.common.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * HTTP client of the login module (Apache HttpClient). Every request returns the HTTP status, or a
 * string resource id when it could not complete; the response body (also of an error status, or
 * the reason phrase when it is empty, or the exception message) goes into the StringBuilder,
 * which is cleared first. Text bodies are sent as UTF-8 JSON. Subclasses add headers in
 * setHttpHeader.
 */
public class HttpRequest implements IHttpRequest {
	protected String TAG = "HttpRequest";
	protected Context mContext;
	private static IHttpRequest mHttp;

	private static final String GZIP = "gzip";
	/**
	 * 20 000 ms to connect; 60 000 ms is the longest wait for data on the open socket, after which
	 * a read throws SocketTimeoutException.
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 20;
	private static final int READ_TIMEOUT = 1000 * 60;

	public HttpRequest(Context context) {
		mContext = context;
	}

	/** The first Context given is kept; later ones are ignored. */
	public static IHttpRequest getInstance(Context context) {
		if (mHttp == null)
			mHttp = new HttpRequest(context);
		return mHttp;
	}

	/** Called on every request before it is sent. */
	protected void setHttpHeader(HttpRequestBase httpRequest) {
		// An override that skips super drops this header; getContent unwraps gzip only when the
		// reply's Content-Encoding says so, so plain replies still read.
		httpRequest.addHeader("Accept-Encoding", GZIP);
	}

	@Override
	public int doGet(String strUrl, StringBuilder response) {
		// No entity, so newRequest builds an HttpGet.
		return execute("GET", strUrl, null, response);
	}

	@Override
	public int doPost(String strUrl, String strRequest, StringBuilder response) {
		return execute("POST", strUrl, jsonEntity(strRequest), response);
	}

	@Override
	public int doPost(String strUrl, byte[] byRequest, StringBuilder response) {
		// The raw bytes are sent with no content type set here.
		return execute("POST", strUrl, new ByteArrayEntity(byRequest), response);
	}

	@Override
	public int doPost(String strUrl, JSONObject data, StringBuilder response) {
		return execute("POST", strUrl, jsonEntity(data.toString()), response);
	}

	@Override
	public int doPost(String strUrl, HttpEntity httpEntity, StringBuilder response) {
		// The caller's entity goes out unchanged, with whatever content type it carries.
		return execute("POST", strUrl, httpEntity, response);
	}

	@Override
	public int doPut(String strUrl, String strRequest, StringBuilder response) {
		return execute("PUT", strUrl, jsonEntity(strRequest), response);
	}

	@Override
	public int doPut(String strUrl, JSONObject data, StringBuilder response) {
		return execute("PUT", strUrl, jsonEntity(data.toString()), response);
	}

	@Override
	public int doDelete(String strUrl, StringBuilder response) {
		// A null entity together with DELETE is the only path to HttpDelete.
		return execute("DELETE", strUrl, null, response);
	}

	/**
	 * Writes the body into fileOut whatever the status (an old file is deleted first); an
	 * unexpected error deletes the partial file.
	 */
	@Override
	public int doDownFile(String strUrl, File fileOut) {
		int nRet = R.string.nd_unknow_error;
		InputStream inStream = null;
		OutputStream out = null;
		try {
			HttpResponse httpResponse = send(newRequest("GET", strUrl, null));
			// The status is kept before the body is read, so an error page such as a 404 is still
			// written to the file and 404 is returned.
			nRet = httpResponse.getStatusLine().getStatusCode();
			inStream = getContent(httpResponse);
			if (fileOut.exists())
				fileOut.delete();
			out = new FileOutputStream(fileOut);
			byte[] buf = new byte[1024];
			int n;
			while ((n = inStream.read(buf)) != -1)
				out.write(buf, 0, n);
		} catch (Exception e) {
			Log.e(TAG, getErrMsg(e));
			// Network failures keep the partly written file and return their resource id; any
			// other exception returns nd_unknow_error and deletes the file.
			int code = networkError(e);
			if (code != 0)
				nRet = code;
			else {
				nRet = R.string.nd_unknow_error;
				if (fileOut.exists())
					fileOut.delete();
			}
		} finally {
			close(inStream);
			close(out);
		}
		return nRet;
	}

	private int execute(String method, String strUrl, HttpEntity entity, StringBuilder response) {
		int nRet = R.string.nd_unknow_error;
		InputStream inStream = null;
		// Cleared before sending, so whatever the outcome the builder holds only this call's text.
		response.delete(0, response.length());
		try {
			HttpResponse httpResponse = send(newRequest(method, strUrl, entity));
			nRet = httpResponse.getStatusLine().getStatusCode();
			inStream = getContent(httpResponse);
			// Without a charset, InputStreamReader decodes with the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line;
			String NL = System.getProperty("line.separator");
			// Every line gets the separator appended, so a body "ok" comes back as "ok" plus one
			// separator even if it had no trailing newline.
			while ((line = reader.readLine()) != null)
				response.append(line + NL);
			// Only 200 and 201 skip this; a 404 with an empty body leaves its reason phrase, such
			// as "Not Found", in the builder.
			if (nRet != 200 && nRet != 201) {
				if (response.length() <= 0)
					response.append(httpResponse.getStatusLine().getReasonPhrase());
				Log.v(TAG, "nRet=" + nRet + ", url = " + strUrl + ", " + response);
			}
		} catch (Exception e) {
			Log.e(TAG, getErrMsg(e));
			int code = networkError(e);
			// A network failure keeps any lines read before it and adds no message; other
			// exceptions append their message.
			if (code != 0)
				nRet = code;
			else {
				nRet = R.string.nd_unknow_error;
				response.append(getErrMsg(e));
			}
		} finally {
			close(inStream);
		}
		return nRet;
	}

	/** A new client per request, through the WAP proxy when the mobile APN needs one. */
	private HttpResponse send(HttpRequestBase httpRequest) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		// The client follows redirects itself, so the status returned is that of the final
		// response.
		HttpClientParams.setRedirecting(params, true);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);
		// The client is used once, so its connection is closed with the body rather than kept
		// alive in a pool that nothing reuses.
		httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
		// Checked per request, so a network change between calls changes the route.
		if (needToProxy())
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
		setHttpHeader(httpRequest);
		return httpClient.execute(httpRequest);
	}

	private boolean needToProxy() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Wi-Fi and other non-mobile types never use a proxy.
		if (info == null || !"MOBILE".equalsIgnoreCase(info.getTypeName()))
			return false;
		String apn = info.getExtraInfo();
		String host = Proxy.getDefaultHost();
		// True only for an APN name containing "wap" in any case, such as "MyWAP", together with a
		// non-empty system proxy host.
		return apn != null && apn.toLowerCase().contains("wap") && host != null && !host.equals("");
	}

	private static InputStream getContent(HttpResponse httpResponse) throws IOException {
		// A reply without an entity, such as a 204, reads as an empty stream, so callers get no
		// lines instead of a null.
		if (httpResponse.getEntity() == null)
			return new ByteArrayInputStream(new byte[0]);
		InputStream inStream = httpResponse.getEntity().getContent();
		Header header = httpResponse.getFirstHeader("Content-Encoding");
		// Only the first Content-Encoding header is checked, matching gzip in any case; other
		// encodings reach the caller undecoded.
		if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			inStream = new GZIPInputStream(inStream);
		return inStream;
	}

	/** GET or DELETE without a body, POST or PUT with one. */
	private static HttpRequestBase newRequest(String method, String strUrl, HttpEntity entity) {
		// The entity, not the method name, decides the request type: any method but DELETE without
		// an entity becomes a GET, and any method but PUT with one becomes a POST.
		if (entity == null)
			return "DELETE".equals(method) ? new HttpDelete(strUrl) : new HttpGet(strUrl);
		HttpEntityEnclosingRequestBase httpRequest = "PUT".equals(method) ? new HttpPut(strUrl)
				: new HttpPost(strUrl);
		httpRequest.setEntity(entity);
		return httpRequest;
	}

	private static HttpEntity jsonEntity(String body) {
		try {
			StringEntity s = new StringEntity(body, HTTP.UTF_8);
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			// UTF-8 is passed to StringEntity as the charset and is also set as the entity's
			// Content-Encoding value.
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));
			return s;
		} catch (IOException e) {
			// StringEntity reports an unknown charset as UnsupportedEncodingException, an
			// IOException; it is rethrown unchecked, so callers declare nothing.
			throw new IllegalArgumentException(e);
		}
	}

	/** The resource id of a network failure, 0 for any other error. */
	private static int networkError(Exception e) {
		if (e instanceof SocketTimeoutException)
			return R.string.nd_socket_timeout_error;
		if (e instanceof ConnectTimeoutException)
			return R.string.nd_connect_timeout_error;
		// A refused connection (ConnectException, a SocketException) also lands here.
		if (e instanceof SocketException)
			return R.string.nd_socket_error;
		if (e instanceof UnknownHostException)
			return R.string.nd_unknown_host_error;
		// 0 works as the marker because Android never issues 0 as a resource id.
		return 0;
	}

	private static String getErrMsg(Exception e) {
		// Some exceptions carry no message; toString then gives at least the class name.
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// Close errors are logged and swallowed, so a failed close in finally never
				// replaces the status being returned.
				c.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}
}
