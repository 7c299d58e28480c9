/*
 * File helpers over java.io: they read whole files as UTF-8 text or bytes, overwrite files, copy,
 * move and delete them, and extract the visible text of an HTML note through Android's Html. Most
 * catch IOException, print the stack trace and report failure through the return value (an empty
 * result or false). writeFileData and InputStreamToByte throw instead. Streams are closed through
 * close, which skips null and swallows close errors.
 */
package com.nd.android.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import android.text.Html;

public class FileFun {
	/**
	 * 读取整个文件(UTF-8)，出错时返回""
	 */
	public static String readStrFromFile(String path) {
		StringBuilder sb = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(path), "UTF-8");
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, count);
			}
		} catch (IOException e) {
			// If reading fails partway, the text read so far is returned.
			e.printStackTrace();
		} finally {
			close(reader);
		}
		return sb.toString();
	}

	/**
	 * 笔记文件(HTML)如编辑器所示的文字的前n个字符：去掉head和图片的占位符，出错时返回""
	 */
	public static String readStrFromFileEx(String path, int n) {
		// The head element is cut first so its title and style text stay out of the result; the
		// greedy pattern spans from the first <head> to the last </head>. fromHtml turns each img
		// into U+FFFC, which the second replaceAll removes before truncating.
		String text = Html.fromHtml(readStrFromFile(path).replaceAll("<head>[\\s\\S]*</head>", "")).toString()
				.replaceAll("\ufffc", "");
		return text.length() > n ? text.substring(0, n) : text;
	}

	/**
	 * 把字符串(UTF-8)写入文件，覆盖原有内容
	 *
	 * @return 是否成功
	 */
	public static boolean string2File(String content, String path) {
		try {
			writeFileData(path, content);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void writeFileData(String path, String content) throws IOException {
		// FileOutputStream truncates an existing file, and the finally closes it even when write
		// throws.
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * 读取整个文件，出错时返回空数组
	 */
	public static byte[] GetFileBytes(String path) {
		return GetFileBytes(new File(path));
	}

	public static byte[] GetFileBytes(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return InputStreamToByte(in);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			close(in);
		}
	}

	public static int GetFileSize(File file) {
		return (int) file.length();
	}

	/**
	 * Reads to the end of the stream without closing it, so the caller owns the stream.
	 */
	public static byte[] InputStreamToByte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * 复制文件，覆盖目标文件
	 *
	 * @return 是否成功
	 */
	public static boolean CopyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Closing inside try makes a failed close of the destination count as a failure;
			// setting out to null keeps the finally from closing it again.
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * 把字节写入文件，覆盖原有内容
	 *
	 * @return 是否成功
	 */
	public static boolean bytesSaveToFile(byte[] data, File file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * 删除存在的文件
	 */
	public static boolean DeleteFile(File file) {
		// Returns false both when the file is missing and when delete fails.
		return file.exists() && file.delete();
	}

	public static boolean DeleteFile(String path) {
		return DeleteFile(new File(path));
	}

	/**
	 * 移动文件，不能改名时先复制再删除
	 */
	public static boolean moveFile(File src, File dest) {
		if (src.renameTo(dest))
			return true;
		// renameTo fails across file systems, among other cases. If the copy succeeds but deleting
		// the source fails, both files remain and false is returned.
		return CopyFile(src, dest) && src.delete();
	}

	/**
	 * 取文件扩展名(不含点)，没有时返回""
	 */
	public static String getFileExt(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		// The last dot counts: "a.tar.gz" gives "gz" and ".profile" gives "profile".
		return pos >= 0 ? name.substring(pos + 1) : "";
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
