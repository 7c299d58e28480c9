/*
 * Supplies server and base URL settings chosen by the constant nettype. Each getter picks the
 * Intranet or Extranet value from one nested class, and because nettype is fixed to ntIntranet,
 * every getter returns the Intranet value. The three URL getters also pass the chosen URL through
 * ServerSetting.rewrite. Host, port, server type and lbs name are returned as they are.
 */
package com.nd.android.note.communication;

import com.nd.android.common.ServerSetting;

/**
 * @Description:
 *  服务器和http url 参数配置
 ***********************************************************************/
public class ServerParam {
	
	public enum NetType {      //分 内网和外网
	  	ntIntranet,
	  	ntExtranet}

	/**
	 * Changing this one constant to ntExtranet switches all seven getters at once.
	 */
	private static final NetType nettype = NetType.ntIntranet;
	
	//服务器
	private final class Extranet { //外网 
		public static final String host = "192.168.94.17";
		public static final int port = 10043;
		public static final String lbs_svrname = "appsvr";
		public static final int serverType = 6;
	}
	
	private final class Intranet {//内网 
		public static final String host = "mbsrv.example";
		public static final int port = 81;
		public static final String lbs_svrname = "appsvr";
		public static final int serverType = 6;
	}
	
	public static String getHost() {
		return nettype == NetType.ntIntranet ? Intranet.host : Extranet.host;
	}

	public static int getPort() {
		return nettype == NetType.ntIntranet ? Intranet.port : Extranet.port;
	}
	
	public static int getserverType() {
		return nettype == NetType.ntIntranet ? Intranet.serverType
				: Extranet.serverType;
	}

	public static String getlbsSvrname() {
		return nettype == NetType.ntIntranet ? Intranet.lbs_svrname
				: Extranet.lbs_svrname;
	}
	
	
	// http及php url 地址常量类
	//uap
	private static final class UAP_URL {
		public static final String EXTRANET = "http://192.168.94.19/uaps/";
		public static final String INTRANET = "http://uap.example/";
	}

	/**
	 * The base ends in "/", so callers such as uapServer append a path like "login" directly.
	 */
	public static String getUapHost() {
		return ServerSetting.rewrite(nettype == NetType.ntIntranet ? UAP_URL.INTRANET
				: UAP_URL.EXTRANET);
	}

	private static final class PHP_URL {
		public static final String EXTRANET = "http://192.168.94.17:11000/money_root/index.php/money/moneyappserver/";
		public static final String INTRANET = "http://api.money.example:80/money_root/index.php/money/moneyappserver/";
	}

	/**
	 * phpServer appends an action name such as GET_NEW_VERSION to this base.
	 */
	public static String getPhpHost() {
		return ServerSetting.rewrite(nettype == NetType.ntIntranet ? PHP_URL.INTRANET
				: PHP_URL.EXTRANET);
	}
	
	
	
	
	private static final class HTTP_URL {
		public static final String EXTRANET = "http://inner.note.example/";
		public static final String INTRANET = "http://api1.note.example/";
	}

	public static String getHttpHost() {
		return ServerSetting.rewrite(nettype == NetType.ntIntranet ? HTTP_URL.INTRANET
				: HTTP_URL.EXTRANET);
	}
}
