/*
 * Sends JSON bodies by POST or PUT, or issues GETs, through Apache HttpClient with a 20 second
 * connect timeout and a 30 second read timeout, following redirects, accepting gzip and never
 * reusing connections. Each call builds a fresh client, runs the request, and wraps the body in
 * GZIPInputStream when the response says its content is gzip. The static methods read the whole
 * body into the caller's StringBuilder and close the stream themselves. The instance DoPost
 * instead keeps the raw body stream in a field, which the caller reads through GetResponseSteam
 * and releases with close. Every method returns the HTTP status code once a response arrives, or a
 * string resource id such as connect_server_error when the request fails.
 */
package com.nd.android.common;

import android.util.Log;

import com.nd.android.note.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpCom {
	private static final String TAG = "HttpCom";
	/**
	 * Milliseconds allowed to open the connection: 20 * 1000 is 20 seconds.
	 */
	private static final int mConnectTimeOut = 20 * 1000;
	/**
	 * Socket read timeout of 30 seconds, which also covers a body that stalls while it is being
	 * read; that raises SocketTimeoutException and is mapped to connect_server_error.
	 */
	private static final int mReadTimeOut = 30 * 1000;
	private static final String ACCEPT_ENCODEING = "Accept-Encoding"; // 压缩方式
	private static final String GZIP = "gzip";
	/**
	 * Body stream of the last instance DoPost response, possibly wrapped for gzip. It is null
	 * before any call or when the response had no entity, and it is left as it was if the call
	 * fails before the body is reached.
	 */
	private InputStream m_inputStream = null;
	
	public HttpCom()
	{
		m_inputStream = null;
	}
	
	/**
	 * Returns the stream set by the instance DoPost; releasing it is left to close().
	 */
	public InputStream GetResponseSteam()
	{
		return m_inputStream;
	}
	
	/**
	 * Closes the held stream if there is one, and only logs an IOException. The field is not
	 * cleared, so GetResponseSteam still returns the closed stream afterwards.
	 */
	public void close()
	{
		if( m_inputStream != null  )
		{
			try
			{
				m_inputStream.close();
			}	
			catch(IOException e)
			{
				Log.e( TAG, e.toString());
			}
		}
	}
	
	/**
	 * Posts json as a UTF-8 application/json body and leaves the response body open in
	 * m_inputStream instead of reading it. nRet starts as http_error, becomes the status code once
	 * execute returns, and is replaced by connect_server_error on timeouts, socket errors and
	 * unknown hosts. Other exceptions keep whatever nRet already held, so a failure after execute
	 * still returns the status code.
	 */
	public int DoPost(String m_strURL, JSONObject json) {
		int nRet = R.string.http_error;
		try 
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			// A new client is made for each call and its connection is not kept, so each request
			// opens its own connection.
			client.setReuseStrategy(new NoConnectionReuseStrategy());
			HttpPost request = new HttpPost(m_strURL);
			// Asks the server for gzip; the Content-Encoding check below decides whether the body
			// is unwrapped.
			request.addHeader(ACCEPT_ENCODEING, GZIP);
			HttpEntity entity;
			StringEntity s = new StringEntity(json.toString(), "UTF-8");
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING,HTTP.UTF_8));
			entity = s;
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request);
			// From here on nRet holds the HTTP status, for example 200 or 404, rather than a
			// resource id.
			nRet = response.getStatusLine().getStatusCode();
			HttpEntity body = response.getEntity();
			if (body == null)
			{
				// A response without an entity has nothing to read, so the field is cleared and
				// only the status is returned.
				m_inputStream = null;
				return nRet;
			}
			m_inputStream = body.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			// The match ignores case, so "GZIP" also turns on decompression; any other encoding is
			// passed through as raw bytes.
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				m_inputStream = new GZIPInputStream(m_inputStream);
			}
		}
		catch( SocketTimeoutException e )
		{
			Log.e( TAG, e.toString());
			nRet = R.string.connect_server_error;
		}
		catch (SocketException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (org.apache.http.conn.ConnectTimeoutException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (UnknownHostException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return nRet;
	}

	/**
	 * Sends the same request as the instance DoPost but reads the body line by line into receive.
	 * receive is emptied first, so it holds only the text of this call. On a general exception,
	 * the message is appended after any partial body and http_error is returned. The finally block
	 * closes the stream on every path where it was opened.
	 */
	public static int DoPost( 
			String m_strURL, 
			JSONObject json, 
			StringBuilder receive ) {
		int nRet = R.string.http_error;
		receive.delete(0, receive.length());
		
		InputStream stream = null;
		try 
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			client.setReuseStrategy(new NoConnectionReuseStrategy());
			HttpPost request = new HttpPost(m_strURL);
			request.addHeader(ACCEPT_ENCODEING, GZIP);
			HttpEntity entity;
			StringEntity s = new StringEntity(json.toString(), "UTF-8");
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING,HTTP.UTF_8));
			entity = s;
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request);
			nRet = response.getStatusLine().getStatusCode();
			
			HttpEntity body = response.getEntity();
			if (body == null)
			{
				// Returns before any stream exists; the finally block then sees null and closes
				// nothing.
				return nRet;
			}
			stream = body.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				stream = new GZIPInputStream(stream);
			}
			
			// InputStreamReader with no charset decodes with the platform default. Each line ends
			// again with the system line separator, so a body "a\nb" becomes "a" NL "b" NL, with a
			// trailing separator.
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String Line = "";
			String NL = System.getProperty("line.separator");
			while ((Line = in.readLine()) != null) {
				receive.append(Line + NL);
			}
		}
		catch( SocketTimeoutException e )
		{
			Log.e( TAG, e.toString());
			nRet = R.string.connect_server_error;
		}
		catch (SocketException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (org.apache.http.conn.ConnectTimeoutException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (UnknownHostException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
			nRet = R.string.http_error;
			receive.append(e.toString());
		}
		finally 
		{
			if( stream != null )
			{
				try
				{
					stream.close();
				}
				catch( IOException e)
				{
					Log.e( TAG, e.toString());
				}
			}
		}

		return nRet;
	}
	
	/**
	 * Works like the static DoPost; the only difference is that the request uses PUT.
	 */
	public static int DoPut( 
			String m_strURL, 
			JSONObject json, 
			StringBuilder receive ) {
		int nRet = R.string.http_error;
		receive.delete(0, receive.length());
		
		InputStream stream = null;
		try 
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			client.setReuseStrategy(new NoConnectionReuseStrategy());
			HttpPut request = new HttpPut(m_strURL);
			request.addHeader(ACCEPT_ENCODEING, GZIP);
			HttpEntity entity;
			StringEntity s = new StringEntity(json.toString(), "UTF-8");
			s.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
			s.setContentEncoding(new BasicHeader(HTTP.CONTENT_ENCODING,HTTP.UTF_8));
			entity = s;
			request.setEntity(entity);
			
			HttpResponse response = client.execute(request);
			nRet = response.getStatusLine().getStatusCode();
			
			HttpEntity body = response.getEntity();
			if (body == null)
			{
				return nRet;
			}
			stream = body.getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP))
			{
				stream = new GZIPInputStream(stream);
			}
			
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String Line = "";
			String NL = System.getProperty("line.separator");
			while ((Line = in.readLine()) != null) {
				receive.append(Line + NL);
			}
		}
		catch( SocketTimeoutException e )
		{
			Log.e( TAG, e.toString());
			nRet = R.string.connect_server_error;
		}
		catch (SocketException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (org.apache.http.conn.ConnectTimeoutException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		} 
		catch (UnknownHostException e) {
			Log.e(TAG, e.toString());
			nRet = R.string.connect_server_error;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
			nRet = R.string.http_error;
			receive.append(e.toString());
		}
		finally 
		{
			if( stream != null )
			{
				try
				{
					stream.close();
				}
				catch( IOException e)
				{
					Log.e( TAG, e.toString());
				}
			}
		}

		return nRet;
	}
	
	/**
	 * GETs httpUrl and reads the body into receive, as the POST variant does. The address is
	 * parsed with java.net.URI, so a malformed URL throws URISyntaxException; the general handler
	 * catches it, returns http_error and appends the message to receive.
	 */
	public static int DoGet(String httpUrl, StringBuilder receive) {
		int nRet = R.string.http_error;
		receive.delete(0, receive.length());
		InputStream stream = null;
		try 
		{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,mConnectTimeOut);
			HttpConnectionParams.setSoTimeout(httpParams, mReadTimeOut);
			HttpClientParams.setRedirecting(httpParams, true);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			client.setReuseStrategy(new NoConnectionReuseStrategy());
			HttpGet request = new HttpGet();
			URI uri = new URI(httpUrl);
			request.setURI(uri);
			request.addHeader(ACCEPT_ENCODEING, GZIP);
			HttpResponse response = client.execute(request);
			nRet = response.getStatusLine().getStatusCode();
			stream = response.getEntity().getContent();
			Header header = response.getFirstHeader("Content-Encoding");
			if (header != null && header.getValue().equalsIgnoreCase(GZIP)) {
				stream = new GZIPInputStream(stream);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(stream));
			String Line = "";
			String NL = System.getProperty("line.separator");
			while ((Line = in.readLine()) != null) {
				receive.append(Line + NL);
			}

		}
		catch( SocketTimeoutException e )
		{
			// Network failures here set the code without logging, unlike the POST and PUT paths.
			nRet = R.string.connect_server_error;
		}
		catch (SocketException e) {
			nRet = R.string.connect_server_error;
		} 
		catch (org.apache.http.conn.ConnectTimeoutException e) {
			nRet = R.string.connect_server_error;
		} 
		catch (UnknownHostException e) {
			nRet = R.string.connect_server_error;
		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
			nRet = R.string.http_error;
			receive.append(e.toString());
		}
		finally {
			if( stream != null )
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					Log.e( TAG, e.toString());
				}
			}
		}

		return nRet;
	}
}
