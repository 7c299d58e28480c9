package com.nd.rj.common.util;

import com.nd.android.common.StrFun;

import java.security.MessageDigest;

public class EncryptTool {

	/**
	 * MD5 of the text encoded in the given charset, as hex. An unknown charset gives "".
	 */
	public static String getMD5str(String text, String charsetName) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return StrFun.byteToHexStr(md.digest(text.getBytes(charsetName)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
