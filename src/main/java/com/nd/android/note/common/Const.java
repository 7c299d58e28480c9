package com.nd.android.note.common;

/**
 * Constants shared by the data layer, the sync and the screens. Codes marked as server values are
 * exchanged with the note server; NOTE_DICT codes must match the rows of the shipped database.
 */
public class Const {

	/** delete_state: 0->正常 1->已删除 */
	public static class DELETE_STATE {
		public static final int NORMAL = 0;
		public static final int DELETE = 1;
	}

	/** edit_state: 0->新建状态 1->编辑状态 2->无编辑状态; rows with EDITED are uploaded */
	public static class EDIT_STATE {
		public static final int EDITED = 1;
		public static final int NORMAL = 2;
	}

	/** conflict_state: 0->存在冲突 1->不存在冲突 */
	public static class CONFLICT_STATE {
		public static final int NORMAL = 1;
	}

	/** need_download: whether a note's items still have to be fetched from the server */
	public static class NEED_DOWNLOAD {
		public static final int NO_NEED = 0;
		public static final int NEED = 1;
	}

	/** Who changed a record: the user on this device, or the sync writing server data */
	public enum OPER_SOURCE {
		USER_OPER, SYN_OPER
	}

	/** NOTE_DICT.TABLE_NAME */
	public static class TABLE_NAME {
		public static final String SYS = "SYS";
	}

	/** NOTE_DICT.COL_NAME */
	public static class COL_NAME {
		public static final String CATALOG_ICON = "CATALOG_ICON";
		public static final String CATALOG_COLOR = "CATALOG_COLOR";
		public static final String CATALOG_ENCRYPT = "CATALOG_ENCRYPT";
		public static final String CATALOG_SYNC = "CATALOG_SYNC";
		public static final String USER_MASTER_KEY = "USER_MASTER_KEY";
		public static final String SOFT_PASSWORD = "SOFT_PASSWORD";
		public static final String TOP_CATALOG = "TOP_CATALOG";
		public static final String PASSWORD = "PASSWORD";
		public static final String IMAGE_QUALITY = "IMAGE_QUALITY";
		public static final String FONT_SIZE = "FONT_SIZE";
		public static final String TXT_MERGE = "TXT_MERGE";
		public static final String AUTO_SYNC = "AUTO_SYNC";
	}

	/** NOTE_DICT.VAL1 */
	public static class VAL1 {
		public static final String AUTO_SYNC = "AUTO_SYNC";
		public static final String SOFT_PASSWORD = "SOFT_PASSWORD";
		public static final String SOFT_PASSWORD_HINT = "SOFT_PASSWORD_HINT";
		public static final String TOP_CATALOG = "TOP_CATALOG";
	}

	/** Date-time text as stored in the database and sent to the server */
	public static class DATETIME_FORMAT {
		public static final String YYYYMMDDhhmmss = "yyyy-MM-dd HH:mm:ss";
	}

	/** File extensions, lower case, without the dot */
	public static class FILE_EXT {
		public static final String TXT = "txt";
		public static final String HTML = "html";
		public static final String JPG = "jpg";
		public static final String PNG = "png";
		public static final String GIF = "gif";
		public static final String AMR = "amr";
	}

	/** Catalog mobile_flag (server value): PC catalogs, user catalogs and the default catalogs */
	public static class MOBILE_FLAG {
		public static final int PC = 0;
		public static final int MOBILE = 1;
		public static final int MOBILE_UNKOWN = 2;
		public static final int MOBILE_WORK = 3;
		public static final int MOBILE_TO_DO_LIST = 4;
		public static final int MOBILE_IDEA = 5;
		public static final int MOBILE_LOG = 6;
	}

	/** Catalog icon_id (server value) = NOTE_DICT VAL1 of the CATALOG_ICON rows */
	public static class CATALOG_ICON {
		public static final int DEFAULT = 1;
		public static final int WORK = 2;
		public static final int TODOLIST = 3;
		public static final int AFFLATUS = 4;
		public static final int PERSONAL = 5;
	}

	/** Catalog color (server value) = NOTE_DICT VAL1 of the CATALOG_COLOR rows */
	public static class CATALOG_COLOR {
		public static final int COLOR1 = 1;
		public static final int COLOR2 = 2;
		public static final int COLOR3 = 3;
		public static final int COLOR4 = 4;
		public static final int COLOR5 = 5;
	}
}
