/*
 * Static helpers for text and byte conversion: doubling quotes for SQL, turning zero-padded byte
 * buffers into strings, encoding strings as UTF-16 bytes without a byte-order mark, rewriting line
 * breaks and HTML entities, hex conversion, email checking and decimal formatting. The methods
 * share no state. None calls another except two overloads that delegate to their fuller versions.
 * UniBytesToString and StringToUniBytes form a pair: one adds the FF FE mark and trims zero pairs,
 * the other strips the mark and appends zero padding.
 */
package com.nd.android.common;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrFun {
	/**
	 * 将字符串单引号变为两个单引号，用于SQL查询
	 *
	 * @param str 字符串
	 * @return 替换后的字符串
	 */
	public static String QuotedString(String str) {
		String strResult;

		/** 字符串中含有单引号时要全部替换成为两个引号 */
		if (str.indexOf("'") >= 0)
			strResult = str.replaceAll("'", "''");
		else
			strResult = str;

		return strResult;
	}

	/**
	 * 判断字符串是否为空
	 *
	 * @param str 字符串
	 * @return true-字符串为空；false-字符串不为空
	 */
	public static boolean StringIsNullOrEmpty(String str) {
		return str == null || str.equals("");
	}

	/**
	 * 将字节数组转换为字符串，自动处理填充0
	 *
	 * @param bytes 字节数组
	 * @return 字符串
	 */
	public static String BytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Every zero byte is dropped, not only trailing padding. Each remaining byte becomes
			// one char with no charset decoding, so {0x41,0,0x42} gives "AB", and bytes above 0x7F
			// sign-extend to chars from U+FF80 upward.
			if (bytes[i] != 0)
				sb.append((char) bytes[i]);
		}

		return sb.toString();
	}

	/**
	 * 将字节数组转换为字符串，输出Unicode编码，自动处理填充0
	 *
	 * @param bytes 字节数组
	 * @return 字符串
	 */
	public static String UniBytesToString(byte[] bytes) {
		String sReturn = null;

		// 统计两个字节都为0的字节对所占的字节数
		int idel = 0;
		// Bytes are taken as pairs (i-1, i) from the end, and each pair of two zeros adds 2 to
		// idel. With an odd length the first byte is left unpaired. For {0x41,0,0,0} only the last
		// pair is zero, so idel is 2.
		for (int i = bytes.length - 1; i >= 0; i--) {
			byte b1 = bytes[i];
			if (--i >= 0) {
				byte b2 = bytes[i];
				if (b1 == 0 && b2 == 0)
					idel += 2;
			} else
				break;
		}

		// 转换到字符串中，开头补上BOM
		byte[] dest = new byte[bytes.length - idel + 2];
		// The first length-idel bytes are kept behind an FF FE mark, which tells the UTF-16
		// decoder they are little-endian, so the example above decodes as "A".
		dest[0] = (byte) 0xFF;
		dest[1] = (byte) 0xFE;
		System.arraycopy(bytes, 0, dest, 2, bytes.length - idel);

		try {
			sReturn = new String(dest, "UNICODE");
		} catch (UnsupportedEncodingException e) {
			Log.v("StrFun.UniBytesToString()", PubFun.getErrorMessage(e));
			e.printStackTrace();
		}

		return sReturn;
	}

	/**
	 * 将字符串转换成Unicode编码的字节组
	 *
	 * @param s 字符串
	 * @param ilen 结果的最小长度，不足时补0
	 * @return Unicode编码的字节组
	 */
	public static byte[] StringToUniBytes(String s, int ilen) {
		byte[] breturn = null;

		try {
			// Only an FF FE mark at the start is stripped, leaving the little-endian code units
			// that UniBytesToString reads back.
			byte[] encoded = s.getBytes("UNICODE");
			// 头部是两个0XFF和0XFE需要去掉
			if (encoded.length > 0) {
				if ((encoded[0] == (byte) 0xFF) && (encoded[1] == (byte) 0xFE)) {
					breturn = new byte[encoded.length - 2];
					System.arraycopy(encoded, 2, breturn, 0, breturn.length);
				}
			} else {
				// An empty string yields an empty array here, which then receives its padding or
				// terminator.
				breturn = encoded;
			}

			// 补0至指定长度，否则补两个结束字节0
			int len = breturn.length;

			// With ilen above the encoded length, the result is zero-padded to exactly ilen.
			// Otherwise two zero bytes are added as a terminator, so the result can exceed ilen.
			// "A" is 41 00: ilen 8 yields 8 bytes, ilen 0 yields 41 00 00 00.
			if (ilen > 0 && len < ilen) {
				byte[] extend = new byte[ilen - len];
				breturn = PubFun.combinBytes(breturn, extend);
			} else
				breturn = PubFun.combinBytes(breturn, new byte[2]);

		} catch (UnsupportedEncodingException e) {
			Log.v("StrFun.StringToUniBytes()", PubFun.getErrorMessage(e));
			e.printStackTrace();
			breturn = null;
		}

		return breturn;
	}

	/**
	 * 把字符串转换成Unicode编码并添加结束符
	 *
	 * @param s 字符串
	 * @return 字节数组
	 */
	public static byte[] StringToUniBytes(String s) {
		return StringToUniBytes(s, 0);
	}

	/**
	 * 将Unicode字符转换成中文字符
	 *
	 * @param str Unicode字符串
	 * @return 中文字符串
	 */
	public static String UnicodeToString(String str) {
		// group(1) is the whole backslash-u escape and group(2) its four hex digits. The matcher
		// keeps scanning the original text while str is rewritten, and replaceAll swaps every copy
		// of that escape at once. The prepended backslash makes the regex match the literal
		// backslash, and quoteReplacement stops a resulting $ or backslash from being read as a
		// group reference.
		Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern.matcher(str);
		char ch;
		while (matcher.find()) {
			ch = (char) Integer.parseInt(matcher.group(2), 16);
			str = str.replaceAll("\\" + matcher.group(1),
					Matcher.quoteReplacement(ch + ""));
		}
		return str;
	}

	/**
	 * 将字符串中的0A换成0D0A
	 *
	 * @param scontent 字符串
	 * @return 返回替换后的字符串
	 */
	public static String repalce10To1013(String scontent) {
		final char LF = 0x0A; // 换行符0A	
		final char CR = 0x0D; // 回车符0D

		char[] lfChars = new char[] { LF };
		char[] crlfChars = new char[] { CR, LF };

		// Every LF becomes CR LF without checking what precedes it, so "a\r\nb" turns into
		// "a\r\r\nb".
		return scontent.replace(new String(lfChars), new String(crlfChars));
	}

	/**
	 * 把字符串中的0D全部去掉
	 *
	 * @param scontent 字符串
	 * @return 返回替换后的字符串
	 */
	public static String replace13To0(String scontent) {
		final char CR = 0x0D; // 回车符0D

		// Text already containing <br> is returned unchanged. Otherwise every CR is removed and LF
		// is kept.
		if (scontent.indexOf("<br>") < 0) { // 已含<br>时不做处理
			char[] chars = new char[scontent.length()];
			scontent.getChars(0, scontent.length(), chars, 0);

			StringBuilder sb = new StringBuilder(scontent.length());

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] != CR)
					sb.append(chars[i]);
			}
			scontent = sb.toString();

		}

		return scontent;

	}

	/**
	 * 把字符串中的0D全部去掉<br/>和0A换成<br>
	 *
	 * @param scontent 字符串
	 * @return 返回替换后的字符串
	 */
	public static String replace13To0And10ToBr(String scontent) {
		final char CR = 0x0D; // 回车符0D
		final char LF = 0x0A; // 换行符0A

		// Uses the same <br> guard as replace13To0. Here CR is dropped and LF becomes <br>, so
		// "a\r\nb" gives "a<br>b".
		if (scontent.indexOf("<br>") < 0) { // 已含<br>时不做处理
			char[] chars = new char[scontent.length()];
			scontent.getChars(0, scontent.length(), chars, 0);

			StringBuilder sb = new StringBuilder(scontent.length());

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == CR)
					continue;
				else if (chars[i] == LF)
					sb.append("<br>");
				else
					sb.append(chars[i]);
			}
			scontent = sb.toString();

		}

		return scontent;
	}

	/**
	 * Decodes a fixed set of entities in chained order. Because &amp; goes first, "&amp;lt;" ends
	 * as "<". Both &#160; and &nbsp; become an ordinary space.
	 */
	public static String translateHtml(String content){
		return content.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#160;", " ").replace("&nbsp;", " ")
				.replace("&copy;", "©").replace("&reg;", "®");
	}

	/**
	 * 检查Email的字符格式是否正确
	 *
	 * @param email
	 *            邮件地址
	 * @return 字符格式是否正确
	 */
	public static boolean checkEmailFormat(String email) {
		// Allows surrounding whitespace, word segments joined by optional dots or hyphens before
		// @, and a domain ending in a dot plus letters. "a.b@x-y.com" matches, "a@b" does not.
		String format = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		// "\\w" 匹配（字母或数字）
		// "?"表示0次或一次
		// "+"表示一次或多次
		// "*"表示0次或多次
		return email.matches(format);
	}

	/**
	 * 清理<p></p>标记
	 *
	 * @param text
	 *            HTML标记文本
	 */
	public static String clearHtmlPTag(String text) {
		// Whenever <p> occurs anywhere, 3 leading and 5 trailing characters are cut without
		// checking that they are tags, so "<p>hi</p>\n" gives "hi".
		if (text.indexOf("<p>") >= 0) {
			int count_p_left = 3;
			int count_p_right = 5;
			return text.substring(count_p_left, text.length() - count_p_right);
		} else {
			return text;
		}
	}

	/**
	 * 将byte[]转换成十六进制字符串
	 */
	public static String byteToHexStr(byte[] abyte) {
		StringBuilder sb = new StringBuilder();
		int ilen = abyte.length;

		for (int i = 0; i < ilen; i++) {
			// Masking with 0xff keeps negative bytes from sign-extending, so {-1, 10} gives
			// "ff0a".
			sb.append(String.format("%02x", abyte[i] & 0xff));
		}

		return sb.toString();
	}

	/**
	 * 将十六进制字符串转换成byte[]
	 */
	public static byte[] hexStrToByte(String hexStr) {
		int ilen = hexStr.length();

		// Each two hex digits make one byte. parseInt accepts either case, and the cast wraps 255
		// to -1, so "0aFF" gives {10, -1}.
		byte[] abyte = new byte[ilen / 2];
		String sHex = null;

		for (int i = 0; i < ilen; i += 2) {
			sHex = hexStr.substring(i, i + 2);
			if (!TextUtils.isEmpty(sHex))
				abyte[i / 2] = (byte) Integer.parseInt(sHex, 16);
		}

		return abyte;
	}

    /**
     * 保留n位小数格式化数值
     */
	public static String round(double num, int n) {
		String s = "";
		// The pattern is "0." plus n zeros, taken from the digits of 10^n after its leading 1: n=3
		// gives 1000, then "000", then "0.000". Zeros force fixed decimals, so round(1.5, 3) is
		// "1.500", while n of zero or less formats a whole number. DecimalFormat rounds half-even
		// and uses the default locale's separator.
		if (n > 0) {
			s = "0.";
			s = s + Long.toString(Math.round(Math.pow(10, n))).substring(1);
		} else {
			s = "0";
		}

		DecimalFormat df = new DecimalFormat(s);
		return df.format(num);
	}

    /**
     * 保留两位小数格式化数值
     */
	public static String round(double num) {
		return round(num, 2);
	}
}
