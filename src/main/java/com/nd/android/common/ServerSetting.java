package com.nd.android.common;

/**
 * 服务器地址设置: with the system property note.server (e.g. http://127.0.0.1:8765) set, every base
 * URL keeps its path but goes to that scheme, host and port; unset, URLs stay as they are.
 */
public class ServerSetting {
	public static String rewrite(String url) {
		String server = System.getProperty("note.server");
		if (server == null || server.length() == 0)
			return url;
		if (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "/" : url.substring(path));
	}
}
