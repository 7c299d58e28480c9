/*
 * Maps a file extension to a MIME type through Android's MimeTypeMap, lower-casing it first and
 * falling back to a generic binary type.
 */
package com.nd.android.common;

import android.webkit.MimeTypeMap;

public class MIMEFun {
	/**
	 * 由扩展名(不含点)取MIME类型，未知时返回"application/octet-stream"
	 */
	public static String getMIMEType(String ext) {
		String type = ext == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return type != null ? type : "application/octet-stream";
	}
}
