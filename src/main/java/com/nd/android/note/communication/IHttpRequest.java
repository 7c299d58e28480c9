/*
 * HTTP client contract: GET, POST with a string, JSON object or byte array, PUT and DELETE each
 * return an int and take receive. The two file downloads save to a File, and one also takes an
 * AsyncTask. adviseCom treats 200 from doPost as success.
 */
package com.nd.android.note.communication;

import android.os.AsyncTask;

import java.io.File;

import org.json.JSONObject;

public interface IHttpRequest {
	int doGet(String url, StringBuilder receive);

	int doPost(String url, String reqcontent, StringBuilder receive);

	/**
	 * 发送post请求，并通过json对象传递
	 */
	int doPost(String url, JSONObject reqJson, StringBuilder receive);

	int doPost(String url, byte[] data, StringBuilder receive);

	int doPut(String url, JSONObject reqJson, StringBuilder receive);

	int doPut(String url, String reqcontent, StringBuilder receive);

	int doDelete(String url, StringBuilder receive);

	int doDownFile(String url, File saveFile, AsyncTask<?, ?, ?> task);

	int doDownFile(String url, File saveFile);


}
