/*
 * Declares integer constants for other classes to compare against, most with their own value from
 * 1001 upward. Some names share one value: SELCET_DRAW and SELECT_FILE are both 1005, NOTE_SEND
 * and DOWNLOAD_ITEMS_LOGIN are both 1023, and ADD_DRAW and EDIT_HTML are both 1024. A comparison
 * cannot tell these pairs apart, and one switch cannot hold a case for both names of a pair, since
 * Java rejects duplicate case labels. Give any new constant a value no other constant uses.
 */
package com.nd.android.note.common;

public class RequestCode {
	public static final int SELCET_USER = 1001;
	public static final int SELCET_IMAGE = 1002;
	public static final int SELCET_AUDIO = 1003;
	public static final int SELCET_CAMERA = 1004;
	public static final int SELCET_DRAW = 1005;
	/**
	 * Same value as SELCET_DRAW just above.
	 */
	public static final int SELECT_FILE = 1005;
	public static final int SET_RATING = 1006;
	public static final int CATALOG_MANAGER = 1007;
	public static final int LOGIN = 1008;
	public static final int SETTING = 1009;
	public static final int REGIST = 1010;
	public static final int CATALOG_EDIT = 1011;
	public static final int SELECT_CATALOG_ICON = 1012;
	public static final int SELECT_CATALOG_COLOR = 1013;
	public static final int DOWNLOAD_CATALOGS_LOGIN = 1014;
	public static final int DOWNLOAD_NOTES_LOGIN = 1015;
	public static final int UPLOAD_NOTES_LOGIN = 1016;
	public static final int EDIT_NOTE = 1017;
	public static final int ADD_NOTE = 1018;
	public static final int NOTE_LIST = 1019;
	public static final int SELECT_CATALOG = 1020;
	public static final int SEARCH_NOTE = 1021;
	public static final int SEARCH_LOGIN = 1022;
	public static final int NOTE_SEND = 1023;
	public static final int DOWNLOAD_ITEMS_LOGIN = 1023;
	public static final int ADD_DRAW = 1024;
	public static final int EDIT_HTML = 1024;
	public static final int ADD_CAMERA = 1025;
	public static final int ADD_RECORD = 1026;
	public static final int GET_MASTER_KEY_LOGIN = 1027;
	public static final int SHARE_NOTE = 1028;
	public static final int CHECK_PSW = 1029;
	public static final int SUB_CATALOG_EDIT = 1030;
	public static final int EDIT_CONTACT = 1031;
	public static final int SYNC = 1032;
	public static final int SHARE = 1033;
	public static final int ADD_CONTACT = 1034;
	public static final int VIEW_SHARE = 1035;
	public static final int GET_MASTER_KEY_LOGIN_DECRYPT = 1036;
	public static final int NEED_COPY = 1037;
}
