package com.nd.android.note.entity;

//项目信息数据对象
public class CoprojectInfo extends BaseShareInfo {
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 7900975747885883332L;
}
