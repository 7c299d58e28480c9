/*
 * Sends HTTP DELETE, GET, PUT and POST requests and downloads files with Apache HttpClient, and
 * returns either the HTTP status code or an Android string resource id when the request could not
 * complete. Each request method builds a fresh client with a 20-second connect timeout, a
 * 60-second read timeout and redirects enabled. It routes the client through the system default
 * proxy when checkProxy finds a WAP mobile APN, and adds the gzip Accept-Encoding header. It then
 * reads the response, unzipping it when the server marks it gzip, into the caller's StringBuilder
 * or into a file. The only shared state is the Context and the lazily created static instance from
 * getInstance.
 */
package com.nd.android.note.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.util.Log;

import com.nd.android.note.R;
import com.nd.android.note.common.UserCancelException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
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

public class HttpRequest implements IHttpRequest
{
	/**
	 * Log tag used by every method below; protected so subclasses can log under their own tag.
	 */
	protected String TAG = "HttpRequest";

	/**
	 * Kept only so needToProxy can look up the connectivity service before each request.
	 */
	protected Context mContext;
	/**
	 * Single cached instance returned by getInstance; it keeps the Context it was first built
	 * with.
	 */
	private static IHttpRequest mHttp;

	private final String GZIP = "gzip";
	private final String ACCEPT_ENCODEING = "Accept-Encoding";
	/**
	 * Timeouts are in milliseconds: 20000 ms to connect and 60000 ms of socket inactivity while
	 * reading.
	 */
	private final int mConnectTimeOut = 1000 * 20;
	private final int mReadTimeOut = 1000 * 60;

	public HttpRequest(Context ctx)
	{
		mContext = ctx;
	}

	/**
	 * Creates the instance on the first call only; the Context passed on any later call is ignored
	 * and the first one stays in use.
	 */
	public static IHttpRequest getInstance(Context ctx)
	{
		if (mHttp == null)
		{
			mHttp = new HttpRequest(ctx);
		}
		return mHttp;
	}

	/**
	 * Called on every request before execute; the gzip request here is what the Content-Encoding
	 * checks in each method later undo. Subclasses can override it to add headers.
	 */
	protected void setHttpHeader(HttpRequestBase httpRequest)
	{
		httpRequest.addHeader(ACCEPT_ENCODEING, GZIP);
	}

	/**
	 * Returns true only when the active network's type name is MOBILE, its APN extra info contains
	 * "wap" in any case, and Proxy.getDefaultHost is non-empty. For example, Wi-Fi gives false,
	 * while a mobile APN named like "xxwap" gives true if a default host is set.
	 */
	private boolean needToProxy(Context context)
	{
		boolean result = false;

		@SuppressWarnings("static-access")
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);

		// A missing connectivity service or no active network leaves result false, so the request
		// goes out directly.
		if (connectivityManager != null)
		{
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
			{
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("MOBILE"))
				{
					String apn = networkInfo.getExtraInfo();
					if (apn != null && apn.toLowerCase().contains("wap"))
					{
						String host = Proxy.getDefaultHost();
						if (host != null && !host.equals(""))
						{
							result = true;
						}
					}
				}
			}
		}

		return result;

	}

	/**
	 * Sends a DELETE to the URL, fills strRecive with the response text or an error text, and
	 * returns the status code or a resource id.
	 */
	@Override
	public int doDelete(String mstrURL, StringBuilder strRecive)
	{
		InputStream inStream = null;
		// This value is returned unchanged if a generic exception fires before the status line is
		// read, for example when execute fails with an error outside the network catches.
		int nRet = R.string.please_enable_network;

		// Clears the buffer so that after the call it holds only this request's body, reason
		// phrase or error message.
		strRecive.delete(0, strRecive.length());
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			// A new client is built on every call, so no connection or cookie state carries over
			// between requests.
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			// Must run before execute, because it writes the proxy route into this client's
			// parameters.
			checkProxy(httpClient);

			HttpDelete httpRequest = new HttpDelete(mstrURL);
			setHttpHeader(httpRequest);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// A response without a body returns its status; a failure while reading the body
			// returns please_enable_network from the generic catch.
			nRet = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() == null)
				return nRet;
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			// Only a response that declares Content-Encoding gzip is unwrapped; any other encoding
			// is read as raw text.
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}

			// InputStreamReader with no charset decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			String NL = System.getProperty("line.separator");
			// Every line, including the last, gets the system line separator appended, so "a\nb"
			// is stored as "a\nb\n".
			while ((line = reader.readLine()) != null)
				strRecive.append(line + NL);
			// Any status other than 200 or 201 counts as failure; an empty failure body is
			// replaced with the reason phrase, so a bodiless 404 yields "Not Found".
			if (nRet != 200 && nRet != 201)
			{
				if (strRecive.length() <= 0)
				{
					strRecive.append(httpResponse.getStatusLine().getReasonPhrase());
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			// Timeouts, socket errors and unknown hosts all map to the please_enable_network
			// resource id, so the caller shows one network message for each of them.
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (Exception e)
		{
			// Other exceptions return please_enable_network, also after a status was received, and
			// put the message in strRecive for the caller to show.
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			strRecive.append(getErrMsg(e));
		}
		finally
		{
			// Closing inStream also closes the stream it wraps when it is a GZIPInputStream; the
			// BufferedReader reads the same stream and is not closed separately.
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		return nRet;
	}

	/**
	 * Works like doDelete, but parses the URL with java.net.URI first. A malformed URL throws
	 * URISyntaxException, which the generic catch turns into please_enable_network plus the parse
	 * message in strRecive.
	 */
	@Override
	public int doGet(String m_strURL, StringBuilder strRecive)
	{
		InputStream inStream = null;
		int nRet = R.string.please_enable_network;

		strRecive.delete(0, strRecive.length());
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			checkProxy(httpClient);

			HttpGet httpRequest = new HttpGet();
			URI uri = new URI(m_strURL);
			httpRequest.setURI(uri);
			setHttpHeader(httpRequest);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			nRet = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() == null)
				return nRet;
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
				strRecive.append(line + NL);

			if (nRet != 200 && nRet != 201)
			{
				if (strRecive.length() <= 0)
				{
					strRecive.append(httpResponse.getStatusLine().getReasonPhrase());
				}
				// On failure the body and status are logged at verbose level together with the
				// URL.
				if (strRecive.length() > 0)
				{
					Log.v(TAG, strRecive.toString());
				}
				Log.v(TAG, "nRet=" + nRet + ", url = " + m_strURL);
			}
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (Exception e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			strRecive.append(getErrMsg(e));
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		return nRet;
	}

	/**
	 * Serialises the JSON with toString and delegates to the String overload; a null object throws
	 * NullPointerException here, outside any catch.
	 */
	@Override
	public int doPut(String mstrURL, JSONObject object, StringBuilder strRecive)
	{
		return doPut(mstrURL, object.toString(), strRecive);
	}

	@Override
	public int doPost(String mstrURL, JSONObject object, StringBuilder strRecive)
	{
		return doPost(mstrURL, object.toString(), strRecive);
	}

	/**
	 * Sets the client's DEFAULT_PROXY to the system default host and port when needToProxy
	 * approves; otherwise the client connects directly.
	 */
	private void checkProxy(HttpClient httpClient)
	{
		if (needToProxy(mContext) && Proxy.getDefaultHost() != null)
		{
			HttpHost httpHost = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
			if (httpHost != null)
			{
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
			}
		}
	}

	/**
	 * Sends sendString as the PUT body and handles the response, errors and return value the same
	 * way as doGet.
	 */
	@Override
	public int doPut(String mstrURL, String sendString, StringBuilder strRecive)
	{
		InputStream inStream = null;
		int nRet = R.string.please_enable_network;

		strRecive.delete(0, strRecive.length());
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			checkProxy(httpClient);

			HttpPut httpRequest = new HttpPut(mstrURL);
			setHttpHeader(httpRequest);
			HttpEntity entity;
			// The body is encoded as UTF-8 bytes and labelled application/json, so callers must
			// pass JSON text.
			StringEntity s = new StringEntity(sendString, HTTP.UTF_8);
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));
			entity = s;
			httpRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			nRet = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() == null)
				return nRet;
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
				strRecive.append(line + NL);
			if (nRet != 200 && nRet != 201)
			{
				if (strRecive.length() <= 0)
				{
					strRecive.append(httpResponse.getStatusLine().getReasonPhrase());
				}
				if (strRecive.length() > 0)
				{
					Log.v(TAG, strRecive.toString());
				}
				// The failure log includes the full request body as well as the URL.
				Log.v(TAG, "nRet=" + nRet + ", url = " + mstrURL + ", send=" + sendString);
			}
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (Exception e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			strRecive.append(getErrMsg(e));
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		return nRet;
	}

	/**
	 * Same flow as the String doPut, differing only in sending a POST.
	 */
	@Override
	public int doPost(String mstrURL, String sendString, StringBuilder strRecive)
	{
		InputStream inStream = null;
		int nRet = R.string.please_enable_network;

		strRecive.delete(0, strRecive.length());
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			checkProxy(httpClient);

			HttpPost httpRequest = new HttpPost(mstrURL);
			setHttpHeader(httpRequest);
			HttpEntity entity;
			StringEntity s = new StringEntity(sendString, HTTP.UTF_8);
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING, HTTP.UTF_8));
			entity = s;
			httpRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			nRet = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() == null)
				return nRet;
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
				strRecive.append(line + NL);
			if (nRet != 200 && nRet != 201)
			{
				if (strRecive.length() <= 0)
				{
					strRecive.append(httpResponse.getStatusLine().getReasonPhrase());
				}
				if (strRecive.length() > 0)
				{
					Log.v(TAG, strRecive.toString());
				}
				Log.v(TAG, "nRet=" + nRet + ", url = " + mstrURL + ", send=" + sendString);
			}
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (Exception e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			strRecive.append(getErrMsg(e));
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		return nRet;
	}

	/**
	 * Streams the response body into saveFile in 1024-byte chunks and returns the status code,
	 * please_enable_network, or task_cancel_oper when the task was cancelled.
	 */
	@Override
	public int doDownFile(String m_strURL, File saveFile, AsyncTask<?, ?, ?> task)
	{
		InputStream inStream = null;
		OutputStream fileOut = null;
		int nRet = R.string.please_enable_network;
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			checkProxy(httpClient);

			HttpGet httpRequest = new HttpGet();
			URI uri = new URI(m_strURL);
			httpRequest.setURI(uri);
			setHttpHeader(httpRequest);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			nRet = httpResponse.getStatusLine().getStatusCode();
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}
			// Any existing file is deleted first, so a failed download never leaves old content in
			// the file under the same name.
			if (saveFile.exists())
			{
				saveFile.delete();
			}
			fileOut = new FileOutputStream(saveFile);
			byte[] buf = new byte[1024];
			int byteread;
			// The body is written whatever the status code, so a non-2xx response still leaves its
			// body in saveFile; callers must check the returned code.
			while ((byteread = inStream.read(buf)) != -1)
			{
				fileOut.write(buf, 0, byteread);
				// Cancellation is checked after each chunk is written, so up to 1024 bytes may be
				// written after cancel is requested.
				if (task != null && task.isCancelled())
				{
					httpRequest.abort();
					throw new UserCancelException();
				}
			}
			if (nRet != 200 && nRet != 201)
			{
				Log.v(TAG, "nRet=" + nRet + ", url = " + m_strURL);
			}
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UserCancelException e)
		{
			// A cancelled download is not logged and its partial file is left on disk, unlike the
			// generic catch below.
			nRet = R.string.task_cancel_oper;
		}
		catch (Exception e)
		{
			// Only unexpected exceptions remove the partial file; the network failures above
			// return please_enable_network and leave whatever was written.
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			if (saveFile.exists())
			{
				saveFile.delete();
			}
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}

			// The output file is closed in finally, so it is released on success, cancellation and
			// every failure path.
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return nRet;
	}

	/**
	 * Posts raw bytes; unlike the String overloads, no content type or charset header is set on
	 * this body here.
	 */
	@Override
	public int doPost(String mstrURL, byte[] sendString, StringBuilder strRecive)
	{
		InputStream inStream = null;
		int nRet = R.string.please_enable_network;

		strRecive.delete(0, strRecive.length());
		try
		{
			HttpParams httpParamshttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParamshttpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParamshttpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParamshttpParams, true);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParamshttpParams);
			httpClient.setReuseStrategy(new NoConnectionReuseStrategy());

			checkProxy(httpClient);

			HttpPost httpRequest = new HttpPost(mstrURL);
			setHttpHeader(httpRequest);

			HttpEntity entity;
			ByteArrayEntity s = new ByteArrayEntity(sendString);
			entity = s;
			httpRequest.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			nRet = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getEntity() == null)
				return nRet;
			inStream = httpResponse.getEntity().getContent();
			Header header = httpResponse.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				inStream = new GZIPInputStream(inStream);
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null)
				strRecive.append(line + NL);
			if (nRet != 200 && nRet != 201)
			{
				if (strRecive.length() <= 0)
				{
					strRecive.append(httpResponse.getStatusLine().getReasonPhrase());
				}
				if (strRecive.length() > 0)
				{
					Log.v(TAG, strRecive.toString());
				}
				Log.v(TAG, "nRet=" + nRet + ", url = " + mstrURL);
			}
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (SocketException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (UnknownHostException e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
		}
		catch (Exception e)
		{
			Log.e(TAG, getErrMsg(e));
			nRet = R.string.please_enable_network;
			strRecive.append(getErrMsg(e));
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, e.toString());
				}
			}
		}

		return nRet;
	}

	/**
	 * Falls back to toString when an exception has no message, so a message-less exception still
	 * logs and reports at least its class name.
	 */
	private String getErrMsg(Exception e)
	{
		String msg = e.getMessage();
		if (msg == null)
		{
			msg = e.toString();
		}
		return msg;
	}

	/**
	 * Passes no task, so this download cannot be cancelled and only ends on completion or an
	 * error.
	 */
	@Override
	public int doDownFile(String m_strURL, File saveFile)
	{

		return doDownFile(m_strURL, saveFile, null);
	}


}
