/*
 * Result of an image operation, holding an error code that is zero on success and the image path.
 */
package com.nd.android.note.entity;

import java.io.Serializable;

public class ImageInfo extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 5021108757456014691L;
	public int code;//错误代码 无错误为0
	public String res_name;//图片路径
}
