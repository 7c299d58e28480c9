/*
 * Wraps the note server's HTTP sync endpoints as calls that return an int: 0 on success, otherwise
 * a non-200 code from the request layer or an R.string resource id. Each public method builds a
 * URL from ServerParam's host and an OPER_URL template, then sends it through doRequest. doRequest
 * fills in the session id, logs in again on 401, and hands off to dispatchRequest. JSON replies
 * are parsed into entity objects or lists, and the caller-supplied receive buffer holds the raw
 * body or the server's msg text. Attachment uploads must run in order: item info, then the byte
 * chunks, then the completion notice. Chunk progress is kept per item in the UPLOAD_PREF shared
 * preferences so an interrupted upload can resume.
 */
package com.nd.android.note.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.BaseShareInfo;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteBaseClass;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import com.nd.android.note.entity.PersonContact;
import com.nd.android.note.entity.TempShare;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method takes the caller's receive builder and leaves the reply text or error message in
 * it, so callers read results from that builder after checking the returned int.
 */
public class appHttpServer {

	/**
	 * Endpoint paths relative to ServerParam.getHttpHost(). Each holds one %s for the session id,
	 * which doRequest fills with String.format just before sending, so any literal % later
	 * appended to a URL must be doubled.
	 */
	private class OPER_URL {
		public static final String LOGIN_URL = "common/log/login?sid=%s";
		public static final String LOGOUT_URL = "common/log/logout?sid=%s";
		public static final String GET_USER_INFO = "sync/user/getUserInfo?sid=%s"; // 获取用户信息
		public static final String DOWN_CONTACT = "sync/user/downContact?sid=%s"; // 下载联系人
		public static final String UPLOAD_CONTACT = "sync/user/upContact?sid=%s"; // 上传联系人
		public static final String GET_CATALOG = "sync/dir/downDir?sid=%s";// 获取所有的文件夹
		public static final String GET_CATALOGINFO = "sync/dir/getDir?sid=%s";

		public static final String UPLOAD_CATALOG = "sync/dir/upDir?sid=%s"; // 上传文件夹

		public static final String GET_NOTE_LIST = "sync/note/downNote?sid=%s";
		public static final String GET_NOTE_ALL = "sync/noteall/getNoteAll?sid=%s";
		public static final String GET_NOTE = "sync/note/getNote?sid=%s"; // 获取日记信息
		public static final String UPLOAD_NOTE = "sync/note/upNote?sid=%s"; // 上传日记

		public static final String GET_NOTE_X_ITEM = "sync/noteItem/getNoteXItemsInNote?sid=%s";
		public static final String UPLOAD_NOTE_X_ITEM = "sync/noteItem/upNoteXItem?sid=%s";

		public static final String GET_ITEM_INFO = "sync/item/getItem?sid=%s";
		public static final String UPLOAD_ITEM_INFO = "sync/item/upItem?sid=%s";
		public static final String DOWN_ITEM_FILE = "sync/item/downItemFile?sid=%s";
		public static final String UPLOAD_ITEM_FILE = "sync/item/upItemFile?sid=%s";
		public static final String UPLOAD_COMPLETE = "sync/item/upItemOk?sid=%s"; // 文件上传结束

		public static final String GET_NEW_NOTE = "web/noteSelect/getLatestNotes?sid=%s";
		public static final String SEARCH_NOTE = "web/noteSelect/searchNotesByTitle?sid=%s";

		public static final String DOWN_SHARE = "sync/share/downShare?sid=%s";
		public static final String UPLOAD_SHARE = "sync/share/upShare?sid=%s"; // 上传分享信息
		public static final String DOWN_COPROJECT = "sync/commonBuild/downCoproject?sid=%s";
		public static final String UPLOAD_COPROJECT = "sync/commonBuild/upCoproject?sid=%s"; // 上传共建信息

		public static final String DOWN_TEMP_SHARE = "sync/tempshare/downTempShare?sid=%s";
		public static final String UPLOAD_TEMP_SHARE = "sync/tempshare/upTempShare?sid=%s";

		public static final String GET_MOBILE_CATALOG = "sync/dir/downDefaultDir?sid=%s";
	}

	/**
	 * Codes callers can compare with the non-zero results; dispatchRequest maps only 200 to 0, so
	 * a 230 reply would be passed through unchanged as a non-zero result.
	 */
	public static class HTTP_RET_CODE {
		public final static int SAME_VER = 230; // 已经存在相同版本数据
		public final static int NOT_FOUND = 404; // 文件或目录未找到
		public final static int VER_LOW = 409; // 当前版本上传版本偏低, 冲突
		public final static int FILE_LOCK = 423; // 文件锁定中
		public final static int NO_AUTH = 403;
	}

	/**
	 * Created lazily by getInstance and then shared by all callers.
	 */
	private static appHttpServer mInstance = null;
	/**
	 * Performs the actual transfers; dispatchRequest picks which of its methods to call.
	 */
	private IHttpRequest mHttpRequest = null;

	/**
	 * The first call builds the instance from the NoteApp application context, so every later call
	 * shares one HttpRequest.
	 */
	public static appHttpServer getInstance() {
		if (mInstance == null)
			mInstance = new appHttpServer(NoteApp.getAppContext());
		return mInstance;
	}

	private appHttpServer(Context ctx) {
		mHttpRequest = HttpRequest.getInstance(ctx);
	}

	public int GetMobileCatalogs(ArrayList<CatalogInfo> catalogs) {
		return 0;
	}

	/**
	 * @param catalogs
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int GetAllCatalogs(ArrayList<CatalogInfo> catalogs, int iCurVer, StringBuilder receive) {
		// Delegates with belong_to null and user_id -1; the full overload leaves both out of the
		// URL.
		return GetAllCatalogs(catalogs, null, -1, iCurVer, receive);
	}

	/**
	 * @param catalogs
	 * @param belong_to
	 * @param user_id
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int GetAllCatalogs(ArrayList<CatalogInfo> catalogs, String belong_to, long user_id, int iCurVer,
			StringBuilder receive) {
		// The list is emptied before the request, so on failure the caller gets an empty list, or
		// a partly filled one if an entry fails to load.
		catalogs.clear();

		int ireturn = 0;
		StringBuilder url = new StringBuilder();

		// 获取所有记事本目录接口
		url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_CATALOG);

		url.append("&from=").append(iCurVer);

		// belong_to is sent only when non-empty and user_id only when positive. Example: belong_to
		// null, user_id 7, iCurVer 3 gives downDir?sid=%s&from=3&user_id=7 before the sid is
		// filled in.
		if (!TextUtils.isEmpty(belong_to))
			url.append("&belong_to=").append(belong_to);
		if (user_id > 0)
			url.append("&user_id=").append(user_id);

		// A non-zero code from doGet is returned as is, and the body is not parsed.
		ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			// The reply must be an object with an items array; a missing key throws JSONException,
			// which becomes json_error.
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			CatalogInfo c;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				c = new CatalogInfo();
				// One entry that fails to load ends the parse, and the catalogs already added stay
				// in the list.
				if (c.loadFromJson(o) == false)
					return R.string.get_all_catalog_error;
				catalogs.add(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}

		return ireturn;
	}

	/**
	 * @param notes
	 * @param catalogid
	 * @param user_id
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int GetNoteList(ArrayList<NoteInfo> notes, String catalogid, long user_id, int iCurVer, StringBuilder receive) {
		// user_id and from are always sent, belong_to only for a non-empty catalogid; clearing and
		// parsing happen in _doGetNoteList.
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_NOTE_LIST);
		url.append("&user_id=").append(user_id);
		if (!TextUtils.isEmpty(catalogid))
			url.append("&belong_to=").append(catalogid);

		url.append("&from=").append(iCurVer);

		return _doGetNoteList(notes, url.toString(), receive);
	}

	/**
	 * @param noteXitems
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int GetNoteXItemList(ArrayList<NoteXItem> noteXitems, int iCurVer, String noteid, long user_id,
			StringBuilder receive) {
		// Cleared before the request, like the catalog list; entries are parsed from the items
		// array as NoteXItem.
		noteXitems.clear();

		int ireturn = 0;

		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_NOTE_X_ITEM);
		url.append("&user_id=").append(user_id);
		url.append("&id=").append(noteid);
		url.append("&from=").append(iCurVer);

		ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			NoteXItem x;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				x = new NoteXItem();
				if (x.loadFromJson(o) == false)
					return R.string.get_all_catalog_error;
				noteXitems.add(x);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}

		return ireturn;
	}

	/**
	 * Calls mHttpRequest directly instead of doRequest, with the caller's sid formatted in here.
	 * There is no 401 re-login and no msg extraction, so on failure receive keeps the raw body.
	 * Only 200 maps to 0.
	 */
	public int UserLogin(String sid, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(String.format(OPER_URL.LOGIN_URL, sid));

		int ireturn = mHttpRequest.doGet(url.toString(), receive);
		if (ireturn == 200)
			ireturn = 0;
		return ireturn;
	}

	/**
	 * 获取附件信息
	 * 
	 * @param creator_id
	 * @param item_id
	 * @param iCurVer
	 * @param iScreenX
	 * @param iScreenY
	 * @param item
	 * @param receive
	 * @return
	 */
	public int GetItemInfo(long creator_id, String item_id, int iCurVer, int iScreenX, int iScreenY, ItemInfo item,
			StringBuilder receive) {
		// The JSON reply fills item in place only when the request returns 0. A load failure gives
		// get_item_error and unparsable JSON gives json_error.
		int ireturn = 0;
		try {

			StringBuilder url = new StringBuilder();
			url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_ITEM_INFO);
			url.append("&id=").append(item_id);
			url.append("&user_id=").append(creator_id);
			url.append("&curr_ver=").append(iCurVer);

			ireturn = doGet(url.toString(), receive);
			if (ireturn == 0) {
				JSONObject json = new JSONObject(receive.toString());
				if (item.loadFromJson(json) == false)
					return R.string.get_item_error;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}
		return ireturn;
	}

	/**
	 * 下载文件
	 * 
	 * @param creator_id
	 * @param item
	 * @param task
	 * @param receive
	 * @return
	 */
	public int DownItemFile(long creator_id, ItemInfo item, AsyncTask<?, ?, ?> task, StringBuilder receive) {
		// creator_id goes into the URL, while item.user_id picks the local folder the file is
		// moved into.
		return DownItemFile(creator_id, item.user_id, item.item_id, item.item_ext, task, receive);
	}

	/**
	 * 下载文件
	 * 
	 * @param creator_id
	 * @param user_id
	 * @param item_id
	 * @param item_ext
	 * @param task
	 * @param receive
	 * @return
	 */
	public int DownItemFile(long creator_id, long user_id, String item_id, String item_ext, AsyncTask<?, ?, ?> task,
			StringBuilder receive) {
		// Downloads to a temp path first and moves the file into the user's note folder only after
		// the transfer returns 0. The first non-zero step stops the chain and its code is
		// returned.
		int ireturn = 0;
		File file;
		StringBuilder sbPath;

		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.DOWN_ITEM_FILE);
		// The id parameter is item_id.item_ext; for example, item_id abc with ext jpg gives
		// id=abc.jpg.
		url.append("&id=").append(item_id).append(".").append(item_ext);
		url.append("&user_id=").append(creator_id);

		// 下载到临时目录
		sbPath = new StringBuilder();
		ireturn = PubFunction.getItemTempPath(item_id, item_ext, sbPath);
		if (ireturn == 0) {
			file = new File(sbPath.toString());
			ireturn = doDownFile(url.toString(), file, task, receive);
			if (ireturn == 0) {
				// 拷贝到记事本目录
				sbPath = new StringBuilder();
				ireturn = PubFunction.getItemDocPath(MainPro.GetUserName(user_id), item_id, item_ext, sbPath);
				if (ireturn == 0) {
					File file2 = new File(sbPath.toString());
					// A move failure after a successful download is reported as down_item_failed.
					if (FileFun.moveFile(file, file2) == false) {
						ireturn = R.string.down_item_failed;
					}
				}
			}
		}

		return ireturn;
	}

	public int UpLoadCatalog(CatalogInfo catalog, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_CATALOG);
		return doUpload(url.toString(), catalog, receive);
	}

	/**
	 * Serialized and posted through doUpload like the other single-record uploads.
	 */
	public int UpLoadNotes(NoteInfo note, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_NOTE);

		// 判断是否合并上传
		if (MainPro.GetMergeSetting() && note.note_type == 12 && note.encrypt_flag == 0) {
			note.note_type = 3;
			note.file_ext = Const.FILE_EXT.HTML;
		}
		return doUpload(url.toString(), note, receive);

	}

	public int UpLoadNoteXItems(NoteXItem noteXitem, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_NOTE_X_ITEM);
		return doUpload(url.toString(), noteXitem, receive);
	}

	/**
	 * Sends an attachment as item info, then chunked bytes, then a completion notice. The
	 * UPLOAD_PREF entry keyed by item_id decides the start. With no entry (-1), the upload starts
	 * with the info step. Otherwise chunks resume from the stored index, and if that fails the
	 * info is re-sent and the chunks tried once more.
	 */
	public int UpLoadItem(ItemInfo item, boolean isTxtItem, StringBuilder receive) {

		int ireturn;
		StringBuilder sbPath;

		// 获取当前文件路径
		sbPath = new StringBuilder();
		// The payload path is the owner's document folder plus item_id.item_ext, and it is also
		// stored in item.file_path.
		ireturn = PubFunction.getNoteDocumentPath(MainPro.GetUserName(item.user_id), sbPath);
		if (ireturn != 0)
			return ireturn;

		sbPath.append(item.item_id).append(".").append(item.item_ext);
		item.file_path = sbPath.toString();

		byte[] m_pData;
		// Text items are rebuilt rather than read raw. With merge on, the item becomes type 51
		// with an HTML extension and its HTML conversion is sent. Otherwise it becomes type 61
		// with a TXT extension, and the stored file, read from the path built before this switch,
		// is reduced to plain text. getBytes uses the platform default charset.
		if (isTxtItem) {
			if (MainPro.GetMergeSetting()) {
				item.item_type = 51;
				item.item_ext = Const.FILE_EXT.HTML;
				m_pData = MainPro.ConvertToHTML(item).getBytes();
			} else {
				item.item_type = 61;
				item.item_ext = Const.FILE_EXT.TXT;
				String txtContent = FileFun.readStrFromFile(sbPath.toString());
				m_pData = StrFun.repalce10To1013(Html.fromHtml(txtContent).toString()).getBytes();
			}
		} else {
			m_pData = FileFun.GetFileBytes(sbPath.toString());
		}

		// The replacement also means item_size becomes 1 for empty content, and there is always at
		// least one chunk to send.
		if (m_pData.length == 0)
			m_pData = new byte[] { ' ' }; // 空内容以一个空格代替

		item.item_size = m_pData.length;

		// Only this read decides between a fresh and a resumed upload; UpLoadItemFile reads and
		// writes the same entry.
		SharedPreferences sp = NoteApp.getAppContext().getSharedPreferences("UPLOAD_PREF", Context.MODE_PRIVATE);

		// 判断是否新建上传
		if (sp.getInt(item.item_id, -1) == -1) {
			ireturn = UploadItemInfo(item, m_pData, receive);
			if (ireturn != 0)
				return ireturn;
			ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, isTxtItem, receive);
			if (ireturn != 0)
				return ireturn;
		} else {
			// 上传文件
			ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, isTxtItem, receive);
			// When resuming fails, UpLoadItemFile has already stored the failing index, so after
			// the info is re-sent the second chunk run starts there rather than at 0.
			if (ireturn != 0) {
				ireturn = UploadItemInfo(item, m_pData, receive);
				if (ireturn != 0)
					return ireturn;
				ireturn = UpLoadItemFile(item.item_id, item.item_ext, m_pData, isTxtItem, receive);
				if (ireturn != 0)
					return ireturn;
			}
		}
		// 通知服务器上传结束
		ireturn = _UploadItemOK(item, receive);

		return ireturn;
	}

	/**
	 * Clears receive, then posts the item's JSON plus an md5 of the exact bytes that will be
	 * chunked, including the one-space replacement for empty content.
	 */
	private int UploadItemInfo(ItemInfo item, byte[] m_pData, StringBuilder receive) {
		int ireturn = 0;
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_ITEM_INFO);
		try {
			receive.delete(0, receive.length());

			// 上传文件信息
			JSONObject json = new JSONObject();
			item.loadToJson(json);
			json.put("md5", PubFun.Md5Digest(m_pData, false)); // 字段md5
			ireturn = doPost(url.toString(), json, receive);

		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}

		return ireturn;
	}

	/**
	 * Posts the payload in 20480-byte chunks, each with rs and re giving its inclusive byte range.
	 * It starts at the chunk index stored under item_id. On failure or cancel it stores the index
	 * of the chunk not yet sent, so the next call resumes there.
	 */
	private int UpLoadItemFile(String item_id, String item_ext, byte[] m_pData, boolean isTxtItem, StringBuilder receive) {

		int ireturn = 0;

		int iUploadSize = 1024 * 20; // 每次上传byte数
		int ilen = m_pData.length;
		SharedPreferences sp = NoteApp.getAppContext().getSharedPreferences("UPLOAD_PREF", Context.MODE_PRIVATE);

		StringBuilder baseUrl = new StringBuilder();
		baseUrl.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_ITEM_FILE);
		baseUrl.append("&id=").append(item_id).append(".").append(item_ext);

		// Ceiling division: 50000 bytes gives (50000+20479)/20480 = 3 chunks, covering 0-20479,
		// 20480-40959 and 40960-49999.
		int iDivCount = (ilen + (iUploadSize - 1)) / iUploadSize;

		// Zero chunks occur only for an empty array, which UpLoadItem replaces with a space before
		// calling. This branch posts once with rs=0 and re=0 and stores 0 on failure.
		if (iDivCount == 0) {
			StringBuilder url = new StringBuilder(baseUrl);
			url.append("&rs=").append(0);
			url.append("&re=").append(0);

			ireturn = doPost(url.toString(), m_pData, receive);
			if (ireturn != 0) {
				sp.edit().putInt(item_id, 0).commit();
				return ireturn;
			}

		} else {
			int istartDiv = sp.getInt(item_id, 0);
			for (int i = istartDiv; i < iDivCount; i++) {
				// The shared cancel flag is checked before each chunk, so chunks already
				// acknowledged are not sent again on resume.
				if (GlobalVar.cancelProgress) {
					ireturn = R.string.user_cancel_oper;
					sp.edit().putInt(item_id, i).commit();
					return ireturn;
				}
				int istartPos = i * iUploadSize;
				// Only the last chunk can be shorter: idataLen is the remaining bytes, capped at
				// 20480.
				int idataLen = ilen - istartPos;
				if (idataLen >= iUploadSize) {
					idataLen = iUploadSize;
				}

				// 实际需要发送的数据
				byte[] data = new byte[idataLen];
				System.arraycopy(m_pData, istartPos, data, 0, data.length);

				StringBuilder url = new StringBuilder(baseUrl);
				url.append("&rs=").append(istartPos);
				// re is inclusive, hence the -1; a 9040-byte chunk at 40960 gives re=49999.
				url.append("&re=").append(istartPos + idataLen - 1);

				ireturn = doPost(url.toString(), data, receive);
				if (ireturn != 0) {
					sp.edit().putInt(item_id, i).commit();
					return ireturn;
				}
			}
		}
		return ireturn;
	}

	/**
	 * Posts the item to the completion endpoint. On success it clears the whole UPLOAD_PREF file,
	 * not just this item's entry, and copies curr_ver from the reply into item. A reply without
	 * curr_ver turns the result into upload_items_error even though progress was already cleared.
	 * Any other exception is ignored and the result stays 0.
	 */
	private int _UploadItemOK(ItemInfo item, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_COMPLETE);
		int ireturn = doUpload(url.toString(), item, receive);
		if (ireturn == 0) {

			SharedPreferences sp = NoteApp.getAppContext().getSharedPreferences(
					"UPLOAD_PREF", Context.MODE_PRIVATE);
			sp.edit().clear().commit();//清除上传进度记录

			try {
				long lngVer = new JSONObject(receive.toString())
						.getInt("curr_ver");
				item.curr_ver = (int) lngVer;
				// For this one user_id, a zero version, or a reply without curr_ver, sends the raw
				// reply text through adviseCom.AddNewAdvise with a fresh GUID and the app version
				// name.
				if(item.curr_ver == 0 && item.user_id == 911397L){
					String questno = PubFun.GetGUID();
					String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
					StringBuilder receive2 = new StringBuilder();
					adviseCom.getInstance().AddNewAdvise("ADVISE_APP_ID", questno, receive.toString(), appver, receive2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ireturn = R.string.upload_items_error;
				if(item.user_id == 911397L){
					String questno = PubFun.GetGUID();
					String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
					StringBuilder receive2 = new StringBuilder();
					adviseCom.getInstance().AddNewAdvise("ADVISE_APP_ID", questno, receive.toString(), appver, receive2);
				}
			}catch(Exception e){
				
			}
		}

		
		return ireturn;
	}

	public int SearchServerNotes(String sKeyWord, int iVerFrom, int mCount, ArrayList<NoteInfo> notes,
			StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.SEARCH_NOTE);
		// The keyword is URL-encoded and each % is doubled, so the later String.format that
		// inserts the sid turns it back into one %. Example: a b encodes to a%20b, is stored as
		// a%%20b, and is sent as a%20b. Without the doubling, the encoded text would break the
		// format call.
		url.append("&title=").append(Uri.encode(sKeyWord).replace("%", "%%"));
		url.append("&from=").append(iVerFrom);
		url.append("&size=").append(mCount);

		return _doGetNoteList(notes, url.toString(), receive);
	}

	/**
	 * Pages with from and size; clearing and parsing are shared through _doGetNoteList.
	 */
	public int GetNewNoteList(ArrayList<NoteInfo> notes, int iVerFrom, int iCount, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_NEW_NOTE);
		url.append("&from=").append(iVerFrom);
		url.append("&size=").append(iCount);

		return _doGetNoteList(notes, url.toString(), receive);
	}

	/**
	 * Shared by the three note-list calls. It clears the list, sends a GET and parses the items
	 * array into NoteInfo; a bad entry and malformed JSON both give get_note_list_error.
	 */
	private int _doGetNoteList(ArrayList<NoteInfo> notes, String url, StringBuilder receive) {
		notes.clear();
		int ireturn = 0;
		ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			NoteInfo n;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				n = new NoteInfo();
				if (n.loadFromJson(o) == false)
					return R.string.get_note_list_error;
				notes.add(n);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.get_note_list_error;
		}

		return ireturn;
	}

	/**
	 * doGet, the two doPost overloads and doDownFile differ only in which of jData, bData or file
	 * is non-null, and that choice decides the request kind in dispatchRequest.
	 */
	private int doGet(String strUrl, StringBuilder receive) {
		return doRequest(strUrl, null, null, null, null, receive);
	}

	private int doPost(String strUrl, JSONObject jData, StringBuilder receive) {
		return doRequest(strUrl, jData, null, null, null, receive);
	}

	private int doPost(String strUrl, byte[] bData, StringBuilder receive) {
		return doRequest(strUrl, null, bData, null, null, receive);
	}

	// 下载文件
	private int doDownFile(String strUrl, File file, AsyncTask<?, ?, ?> task, StringBuilder receive) {
		return doRequest(strUrl, null, null, file, task, receive);
	}

	/**
	 * Fills the URL's %s with the current session id. With no sid it skips the network and treats
	 * the state as 401, so a missing session also triggers the re-login below.
	 */
	private int doRequest(String strUrl, JSONObject jData, byte[] bData, File file, AsyncTask<?, ?, ?> task,
			StringBuilder receive) {
		int ireturn = 0;

		if (GlobalVar.getUserinfo().sid != null) {

			String reqUrl = String.format(strUrl, GlobalVar.getUserinfo().sid);
			ireturn = dispatchRequest(reqUrl, jData, bData, file, task, receive);

		} else {
			ireturn = 401;
		}

		// On 401 the last user is logged in again and the request is repeated with the new session
		// id. A further 401 is returned as it is.
		if (ireturn == 401) {
			// 重新登录
			if (LoginPro.loginSyncForLastUser(NoteApp.getAppContext(), receive) == 0) {
				// The template is formatted again because a successful re-login replaces the sid
				// held in GlobalVar.
				ireturn = dispatchRequest(String.format(strUrl, GlobalVar.getUserinfo().sid), jData, bData, file, task,
						receive); // 登录成功后重新请求
			} else {
				// A failed re-login replaces the 401 with user_login_error; receive holds whatever
				// loginSyncForLastUser wrote into it.
				ireturn = R.string.user_login_error;
			}
		}
		return ireturn;
	}

	/**
	 * Chooses the call by which payload is set, checked in the order bytes, JSON, file; with none
	 * set it is a GET. Only 200 maps to 0. Any other code is returned unchanged after receive is
	 * rewritten to the server's msg where possible.
	 */
	private int dispatchRequest(String strUrl, JSONObject jData, byte[] bData, File file, AsyncTask<?, ?, ?> task,
			StringBuilder receive) {
		int ireturn = 0;

		if (jData == null && bData == null && file == null) {
			ireturn = mHttpRequest.doGet(strUrl, receive);
		} else if (bData != null) {
			ireturn = mHttpRequest.doPost(strUrl, bData, receive);
		} else if (jData != null) {
			ireturn = mHttpRequest.doPost(strUrl, jData, receive);
		} else if (file != null) {
			// The download call is not given receive, so on failure the msg extraction works on
			// whatever receive already held.
			ireturn = mHttpRequest.doDownFile(strUrl, file, task);
		}

		if (ireturn == 200)
			ireturn = 0;
		else
			_getResponseErrMsg(receive);

		return ireturn;
	}

	/**
	 * Serializes any NoteBaseClass with loadToJson and posts it. receive is emptied first, so
	 * earlier text is dropped before this request's reply is written.
	 */
	private int doUpload(String url, NoteBaseClass obj, StringBuilder receive) {
		int ireturn = 0;
		try {
			receive.delete(0, receive.length());
			JSONObject json = new JSONObject();
			obj.loadToJson(json);
			ireturn = doPost(url, json, receive);
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}
		return ireturn;
	}

	/**
	 * parent_catalog_id is sent as the id of the catalog to fetch. The reply fills catalog in
	 * place, and a load failure gives download_cataloginfo_error.
	 */
	public int GetCatalogInfo(CatalogInfo catalog, String parent_catalog_id, long user_id, int iCurVer,
			StringBuilder receive) {
		int ireturn = 0;
		try {
			StringBuilder url = new StringBuilder();

			url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_CATALOGINFO);
			url.append("&id=").append(parent_catalog_id);
			url.append("&user_id=").append(user_id);
			url.append("&curr_ver=").append(iCurVer);

			ireturn = doGet(url.toString(), receive);
			if (ireturn == 0) {
				JSONObject json = new JSONObject(receive.toString());
				if (catalog.loadFromJson(json) == false)
					ireturn = R.string.download_cataloginfo_error;
			}
		} catch (JSONException e) {
			ireturn = R.string.json_error;
			e.printStackTrace();
		}

		return ireturn;
	}

	/**
	 * Same pattern as GetCatalogInfo for a single note; a load failure reports get_item_error.
	 */
	public int GetNoteInfo(NoteInfo note, String note_id, long user_id, int iCurVer, StringBuilder receive) {

		int ireturn = 0;
		try {

			StringBuilder url = new StringBuilder();

			url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_NOTE);
			url.append("&id=").append(note_id);
			url.append("&user_id=").append(user_id);
			url.append("&curr_ver=").append(iCurVer);

			ireturn = doGet(url.toString(), receive);
			if (ireturn == 0) {
				JSONObject json = new JSONObject(receive.toString());
				if (note.loadFromJson(json) == false)
					ireturn = R.string.get_item_error;
			}
		} catch (JSONException e) {
			ireturn = R.string.json_error;
			e.printStackTrace();
		}

		return ireturn;
	}

	/**
	 * Unlike the other getters, this POSTs a JSON body and leaves parsing to the caller, who reads
	 * receive. size is fixed at 20 and need_note is sent as 1 or 0.
	 */
	public int GetNoteWithFullInfo(String note_id, long user_id, int iCurVer, int iCurNoteXitemVer, boolean needNote,
			StringBuilder receive) {
		int ireturn = 0;

		try {

			StringBuilder url = new StringBuilder();

			url.append(ServerParam.getHttpHost()).append(OPER_URL.GET_NOTE_ALL);

			JSONObject param = new JSONObject();
			param.put("user_id", user_id);
			param.put("note_id", note_id);
			param.put("note_curr_ver", iCurVer);
			param.put("from", iCurNoteXitemVer);
			param.put("size", 20);
			param.put("need_note", needNote ? 1 : 0);

			ireturn = doPost(url.toString(), param, receive);

		} catch (JSONException e) {
			ireturn = R.string.json_error;
			e.printStackTrace();
		}

		return ireturn;

	}

	/**
	 * Replaces receive with the msg field when the body is a JSON object that has one. Non-JSON
	 * bodies and the exact text java.lang.NullPointerException are kept as they are.
	 */
	private void _getResponseErrMsg(StringBuilder receive) {
		if (receive.length() > 0 && receive != null && !receive.toString().equals("java.lang.NullPointerException")) {
			try {
				JSONObject json = new JSONObject(receive.toString());
				if (json.has("msg")) {
					receive.delete(0, receive.length());
					receive.append(json.getString("msg"));
				}
			} catch (Exception e) {
				// 非JSON内容时保留原返回内容
			}
		}
	}

	/**
	 * Share and co-project lists share _DownShare and differ only in endpoint.
	 */
	public int DownCoproject(ArrayList<BaseShareInfo> shareList, int toby, int iCurVer, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.DOWN_COPROJECT);
		return _DownShare(shareList, toby, iCurVer, url, receive);
	}

	public int DownShare(ArrayList<BaseShareInfo> shareList, int toby, int iCurVer, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.DOWN_SHARE);
		return _DownShare(shareList, toby, iCurVer, url, receive);
	}

	/**
	 * toby and from are appended to the caller's builder, so that builder is changed by the call.
	 */
	public int _DownShare(ArrayList<BaseShareInfo> shareList, int toby, int iCurVer, StringBuilder url,
			StringBuilder receive) {

		url.append("&toby=").append(toby);
		url.append("&from=").append(iCurVer);

		doGet(url.toString(), receive);

		shareList.clear();

		int ireturn = 0;

		// This request's result decides the outcome. Its body in receive is parsed into
		// BaseShareInfo entries, and a bad entry or malformed JSON gives get_share_list_error.
		ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			BaseShareInfo s;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				s = new BaseShareInfo();
				if (s.loadFromJson(o) == false) {
					return R.string.get_share_list_error;
				}
				shareList.add(s);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.get_share_list_error;
		}

		return ireturn;
	}

	/**
	 * Share and co-project records go through the same doUpload serialization; only the endpoint
	 * differs.
	 */
	public int UploadShare(BaseShareInfo shareInfo, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_SHARE);
		return doUpload(url.toString(), shareInfo, receive);
	}

	public int UploadCoproject(BaseShareInfo shareInfo, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_COPROJECT);
		return doUpload(url.toString(), shareInfo, receive);
	}

	/**
	 * 获取联系人列表
	 * 
	 * @param pcList
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int DownPersonContact(ArrayList<PersonContact> pcList, int iCurVer, StringBuilder receive) {
		// Unlike most list calls here, the list is cleared only after a successful request, so on
		// a network failure it keeps its previous contents. A bad entry or malformed JSON gives
		// get_note_list_error.
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.DOWN_CONTACT);
		url.append("&from=").append(iCurVer);

		int ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			pcList.clear();
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			PersonContact pc;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				pc = new PersonContact();
				if (pc.loadFromJson(o) == false)
					return R.string.get_note_list_error;
				pcList.add(pc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.get_note_list_error;
		}

		return ireturn;
	}

	/**
	 * 上传联系人
	 * 
	 * @param contact
	 * @param receive
	 * @return
	 */
	public int UploadPersonContact(PersonContact contact, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_CONTACT);
		return doUpload(url.toString(), contact, receive);
	}

	/**
	 * 获取Tempshare临时链接列表
	 * 
	 * @param tsList
	 * @param iCurVer
	 * @param receive
	 * @return
	 */
	public int DownTempShare(ArrayList<TempShare> tsList, int iCurVer, StringBuilder receive) {
		// The list is cleared only after the request succeeds, as in DownPersonContact. Parse
		// failures give get_tempshare_list_error.
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.DOWN_TEMP_SHARE);
		url.append("&from=").append(iCurVer);

		int ireturn = doGet(url.toString(), receive);
		if (ireturn != 0)
			return ireturn;

		try {
			tsList.clear();
			JSONObject json = new JSONObject(receive.toString());
			JSONArray ajson = json.getJSONArray("items");
			JSONObject o;
			TempShare ts;
			int total = ajson.length();
			for (int i = 0; i < total; i++) {
				o = ajson.getJSONObject(i);
				ts = new TempShare();
				if (ts.loadFromJson(o) == false)
					return R.string.get_tempshare_list_error;
				tsList.add(ts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.get_tempshare_list_error;
		}

		return ireturn;
	}

	/**
	 * 上传临时分享信息
	 * 
	 * @param tempShare
	 * @param receive
	 * @return
	 */
	public int UploadTempShare(TempShare tempShare, StringBuilder receive) {
		StringBuilder url = new StringBuilder();
		url.append(ServerParam.getHttpHost()).append(OPER_URL.UPLOAD_TEMP_SHARE);
		return doUpload(url.toString(), tempShare, receive);
	}

}
