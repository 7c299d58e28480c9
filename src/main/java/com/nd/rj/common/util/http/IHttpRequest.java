package com.nd.rj.common.util.http;

import java.io.File;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * http网络请求接口
 */
public interface IHttpRequest {
	/**
	 * GET请求
	 * 
	 * @param strUrl
	 *            访问的地址(包括域名，路径和参数)
	 * @param response
	 *            请求返回结
	 * @return 网络请求的状态码
	 */
	public int doGet(String strUrl, StringBuilder response);

	/**
	 * POST请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param strRequest
	 *            请求内容
	 * @param response
	 *            请求返回结
	 * @return 网络请求的状态码
	 */
	public int doPost(String strUrl, String strRequest, StringBuilder response);

	/**
	 * POST请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param byRequest
	 *            请求内容字节流
	 * @param response
	 *            请求返回结
	 * @return 网络请求的状态码
	 */
	public int doPost(String strUrl, byte[] byRequest, StringBuilder response);

	/**
	 * POST请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param data
	 *            请求内容
	 * @param response
	 *            请求返回结
	 * @return 网络请求的状态码
	 */
	public int doPost(String strUrl, JSONObject data, StringBuilder response);

	/**
	 * POST请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param httpEntity
	 *            http请求实体
	 * @param response
	 *            请求返回结
	 * @return 网络请求的状态码
	 */
	public int doPost(String strUrl, HttpEntity httpEntity,
			StringBuilder response);

	/**
	 * PUT请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param strRequest
	 *            请求内容
	 * @param response
	 *            请求结果
	 * @return 网络请求的状态码
	 */
	public int doPut(String strUrl, String strRequest, StringBuilder response);

	/**
	 * PUT请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param data
	 *            请求内容
	 * @param response
	 *            请求结果
	 * @return 网络请求的状态码
	 */
	public int doPut(String strUrl, JSONObject data, StringBuilder response);

	/**
	 * DELETE请求
	 * 
	 * @param strUrl
	 *            请求访问的地址
	 * @param response
	 *            请求结果
	 * @return 网络请求的状态码
	 */
	public int doDelete(String strUrl, StringBuilder response);

	/**
	 * 下载文件
	 * 
	 * @param strUrl
	 *            下载文件地址
	 * @param fileOut
	 *            输出文件
	 * @return 网络请求的状态码
	 */
	public int doDownFile(String strUrl, File fileOut);

}
