/*
 * HTTP client contract used by the upload service: each method takes a URL plus an optional body
 * as text, JSON or bytes, writes the response into the given StringBuilder or file, and returns an
 * int.
 */
package com.nd.crashcollection.lib;

import java.io.File;

import org.json.JSONObject;

public interface IHttpRequest {
	public int doGet(String url, StringBuilder str);

	public int doDelete(String url, StringBuilder str);

	public int doPut(String url, String str, StringBuilder outStr);

	public int doPut(String url, JSONObject object, StringBuilder outStr);

	public int doPost(String url, String str, StringBuilder outStr);

	public int doPost(String url, JSONObject object, StringBuilder outStr);

	public int doPost(String url, byte [] bytes, StringBuilder bytesOutStr);

	public int doDownFile(String url, File outFile);

}
