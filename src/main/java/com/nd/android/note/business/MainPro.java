/*
 * Static business layer for a notes app that ties local SQLite tables to remote HTTP services. It
 * opens the database and logs users in. It migrates guest data to a real account, and it creates,
 * edits, moves and deletes notes and catalogs. Sync works in both directions: downloads page
 * through server lists 20 rows at a time using version high-water marks, and uploads push edited
 * items, then notes, then note-item links. It also turns note HTML into an editable form and back,
 * encrypts and decrypts item files, and keeps per-user settings as rows in the note dictionary
 * table. State shared across calls lives in GlobalVar (current user, cancelProgress flag) and in
 * the SoftPin cache, so OpenDB or a login must run before the other methods.
 */
package com.nd.android.note.business;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteDict;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.atomoperation.OperUserInfo;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import android.database.DatabaseUtils;
import com.nd.android.note.common.CatalogComparator;
import com.nd.android.note.entity.PageInfo;
import java.util.Arrays;
import org.bouncycastle.crypto.CryptoException;
import android.os.Handler;
import com.nd.android.note.atomoperation.OperCatalogVersionInfo;
import android.os.AsyncTask;
import com.nd.android.note.communication.adviseCom;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import com.nd.android.note.common.backtask.UploadNoteController;
import com.nd.android.note.communication.uapServer;
import com.nd.android.note.common.NoteInfoComparator;
import com.nd.android.note.entity.ImageInfo;
import com.nd.android.note.entity.NoteDict;
import java.util.Collections;
import java.util.HashSet;
import com.nd.android.note.communication.phpServer;
import com.nd.android.common.DES_Short;
import com.nd.android.common.Tea;
import com.nd.android.note.entity.EncryptResult;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import com.nd.android.note.atomoperation.OperAdviseInfo;
import com.nd.android.note.entity.AdviseInfo;
import java.util.List;

public class MainPro {

	/**
	 * Cached soft PIN. GetSoftPin fills it lazily from the dictionary table, SetSoftPin overwrites
	 * it, and _doAfterLogin resets it to null so the next read reloads the value after a user
	 * change.
	 */
	public static String SoftPin = null;

	/**
	 * 打开数据库
	 */
	public static int OpenDB(Context acontext) {
		// Every setup step below depends on OpenNoteDB returning 0; any other code is returned
		// unchanged and leaves GlobalVar untouched.
		int ireturn = SqliteHelper.OpenNoteDB();
		if (ireturn == 0) {
			// 获取用户的基本信息

			if (GlobalVar.isUserNull()) {
				// With no cached user, the last account from the login platform is used when it
				// has a nonzero uid; otherwise the local record looked up by 0L is loaded instead.
				UserInfo uapuserinfo = NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).getLastUserInfo(acontext);
				com.nd.android.note.entity.UserInfo userinfo = null;
				if (uapuserinfo != null && uapuserinfo.getUapUid() != 0) {
					userinfo = OperUserInfo.GetUserInfo(uapuserinfo.getUserName());
				} else {
					userinfo = OperUserInfo.GetUserInfo(0L);
					// A local record that still carries a positive uap_userid has its history
					// users copied into the login platform's own user store before it becomes the
					// current user.
					if (userinfo.uap_userid > 0) {
						_CommonDataCompatible();
					}
				}
				GlobalVar.setUserinfo(userinfo);
			} else {
				Log.v("MainPro.OpenDB()", "user is aleady get");
			}

			// The master key is read only for a positive user id. This overload looks the key row
			// up without a user filter.
			if (GlobalVar.getUserinfo().user_id > 0) {
				GlobalVar.getUserinfo().masterKey=getUserMasterKey();
			}
			// A user with no catalog rows at all (deleted rows count too) gets the five preset
			// catalogs. An empty default_catalog_id is then filled from the stored default
			// catalog.
			if (_GetUserCatalogCnt(GlobalVar.getUserinfo().user_id) <= 0) {
				_SetDefaultCatalog(GlobalVar.getUserinfo().user_id);
			}
			if (StrFun.StringIsNullOrEmpty(GlobalVar.getUserinfo().default_catalog_id)) {
				GlobalVar.getUserinfo().default_catalog_id = OperCatalogInfo.getDefaultCatalogID(GlobalVar.getUserinfo().user_id);
			}
		}
		return ireturn;
	}

	private static void _CommonDataCompatible() {
		// Each history user loaded by GetHistoryUserList, with its password already decrypted, is
		// rebuilt as a login-platform UserInfo and saved there. The password is stored three ways:
		// RSA-encrypted with the fixed key parameters shown, as an MD5 digest, and as the
		// lowercased MD5 of its GB2312 bytes.
		ArrayList<com.nd.android.note.entity.UserInfo> historyUsers = new ArrayList<com.nd.android.note.entity.UserInfo>();
		GetHistoryUserList(historyUsers);
		int isize = historyUsers.size();
		for (int i = 0; i < isize; i++) {
			com.nd.android.note.entity.UserInfo userinfo = historyUsers.get(i);
			com.nd.rj.common.login.entity.UserInfo uapuserinfo = new com.nd.rj.common.login.entity.UserInfo();
			uapuserinfo.setUapUid(userinfo.uap_userid);
			uapuserinfo.setUserName(userinfo.user_name);
			uapuserinfo.setIsAutoLogin(userinfo.is_auto_login);
			uapuserinfo.setIsSaveAccount(userinfo.is_save_account);
			uapuserinfo.setUserNickName(userinfo.user_nick_name);
			uapuserinfo.setLastLoginDt(userinfo.last_login_time);
			uapuserinfo.setUserPass(NdLoginComFun.RSAEncrypt(userinfo.pass_word, 
					"ECBC644F598318E42CA7ED92497BFB8019D4C166B62A60D0E83E73321FC6CE8596421F981545CAF93EE8231CA4D544BEBF0A6AEA3F9305A6ED675C96A4CA87A9",
					"10001"));
			uapuserinfo.setUserPassMd5(NdLoginComFun.Md5Digest(userinfo.pass_word));
			uapuserinfo.setUserPassMixedMd5(EncryptTool.getMD5str(userinfo.pass_word, "GB2312").toLowerCase());
			com.nd.rj.common.login.atomoperation.OperUserInfo.getInstance().SetUserInfo(uapuserinfo);
		}
	}

	public static void CloseDB() {
		SqliteHelper.close();
	}

	/**
	 * 登陆应用程序
	 * 
	 * @throws JSONException 
	 */
	public static int _LoginApp(String sid, String username,long uap_user_id) throws JSONException {
		// A server login is skipped when a local user exists with a positive id and a stored
		// 8-byte master key. In every other case appHttpServer.UserLogin is called, and its
		// nonzero code is returned straight away. A JSONException from parsing the reply
		// propagates to the caller.
		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		com.nd.android.note.entity.UserInfo userinfo = OperUserInfo.GetUserInfo(username);
		if(userinfo!=null&&userinfo.user_id>0){
			userinfo.masterKey=getUserMasterKey(userinfo.user_id);
		}
		// Example: a local user whose stored key decodes to anything but exactly 8 bytes, or to
		// null, is treated like an unknown user and goes to the server.
		if (userinfo == null || userinfo.user_id <= 0||userinfo.masterKey==null||userinfo.masterKey.length!=8) {
			ireturn = appHttpServer.getInstance().UserLogin(sid, receive);
			if(ireturn!=0){
				return ireturn;
			}
			// On a server login, receive holds JSON with user_id and master_key (a hex string). A
			// fresh UserInfo is built from these two fields.
			JSONObject jobj = new JSONObject(receive.toString());
			long user_id=jobj.getLong("user_id");
			String master_key=jobj.getString("master_key");
			userinfo = new com.nd.android.note.entity.UserInfo();
			userinfo.user_id=user_id;
			userinfo.masterKey=StrFun.hexStrToByte(master_key);
		}
	    // These fields are overwritten whichever path produced userinfo. The password is cleared
	    // here; UserLogin stores it again afterwards if the account is to be remembered.
	    userinfo.uap_userid=uap_user_id;
		userinfo.sid = sid;
		userinfo.user_name = username;
		userinfo.pass_word = "";
		userinfo.is_auto_login = true;
		userinfo.is_save_account = true;

		// The previous GlobalVar user is captured before the swap so that _doAfterLogin can tell a
		// guest (id <= 0) from an earlier real account.
		com.nd.android.note.entity.UserInfo olduserinfo = GlobalVar.getUserinfo();
		PubFunction.writePreference(NoteApp.getAppContext(), "SID", sid);
		GlobalVar.setUserinfo(userinfo);
		ireturn = _doAfterLogin(olduserinfo, userinfo, receive);
		return ireturn;
	}

	/**
	 * 体验版直接登陆为正式版帐号
	 */
	private static int _doExperienceToFormal(com.nd.android.note.entity.UserInfo oldUserinfo,
			com.nd.android.note.entity.UserInfo user, StringBuilder receive) {
		// Moves a guest's local data to a newly logged-in account inside one transaction. Server
		// catalogs are paged in; each one in normal state is matched to a local row and saved.
		// Then every local table's user_id is switched from old to new and the document files are
		// moved. Catalogs are uploaded only after the transaction has ended with success.
		int ireturn = 0;
		ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
		try {
			SqliteHelper.beginTransaction();
			int iMaxVer = 0;
			do {
				// Paging contract: the request passes the highest curr_ver seen so far, and the
				// loop repeats only while a page holds exactly 20 rows. Example: 45 server
				// catalogs arrive as pages of 20, 20 and 5.
				ireturn = appHttpServer.getInstance().GetAllCatalogs(catalogs, iMaxVer, receive);
				if (ireturn == 0) {
					int ilen = catalogs.size();
					for (int i = 0; i < ilen; i++) {
						CatalogInfo cata = catalogs.get(i);
						if (iMaxVer < cata.curr_ver) {
							iMaxVer = cata.curr_ver;
						}
						if (cata.delete_state == Const.DELETE_STATE.NORMAL) {
							boolean bExists = false;
							CatalogInfo local_cata = OperCatalogInfo.GetCatalogInfo(cata.catalog_id);
							if (local_cata == null) {
								// PC-flag catalogs are never matched to a guest row; they fall
								// through to the plain insert or update below. Preset flags match
								// by mobile flag, and MOBILE-flag catalogs match by name.
								if (cata.moblie_flag != Const.MOBILE_FLAG.PC) {
									if (cata.moblie_flag != Const.MOBILE_FLAG.MOBILE) {
										local_cata = OperCatalogInfo.GetCatalogInfoByMobileFlag(oldUserinfo.user_id,
												cata.moblie_flag);
									} else {
										local_cata = OperCatalogInfo.GetCatalogInfoByName(oldUserinfo.user_id,
												cata.catalog_name);
									}
									if (local_cata != null) {
										cata.user_id = user.user_id;
										// The server id goes to new_catalog_id while catalog_id
										// becomes the local id. The calls below receive both, so
										// notes, note-item links and catalog paths that point at
										// the local id are moved to the server id.
										cata.new_catalog_id = cata.catalog_id;
										cata.catalog_id = local_cata.catalog_id;
										// For the server's default catalog the local display name
										// is kept. Any other matched catalog is marked as coming
										// from sync.
										if (cata.catalog_name.equals("Mobile Default Catalog")) {
											cata.catalog_name = local_cata.catalog_name;
										} else {
											cata.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
										}
										
										ireturn = OperCatalogInfo.UpdateCatalogInfo(cata);
										if (ireturn != 0) {
											break;
										} else {
											ireturn = OperNoteInfo.UpdateCatalogID(cata.catalog_id, cata.new_catalog_id);
											if (ireturn != 0) {
												break;
											}
											ireturn = OperNoteXItem.UpdateCatalogID(cata.catalog_id, cata.new_catalog_id);
											if (ireturn != 0) {
												break;
											}
											ireturn = OperCatalogInfo.UpdateCatalogPath(cata.catalog_id, cata.new_catalog_id);
											if (ireturn != 0) {
												break;
											}
										}
										// A matched catalog has already been saved through the
										// remap, so the generic insert or update below is skipped
										// for it.
										continue;
									}
								}
							} else {
								bExists = true;
							}
							cata.user_id = user.user_id;
							cata.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
							if (bExists == false) {
								ireturn = OperCatalogInfo.InsertCatalogInfo(cata);
							} else {
								ireturn = OperCatalogInfo.UpdateCatalogInfo(cata);
							}
							if (ireturn != 0) {
								// This break leaves only the for loop; the do-while condition then
								// stops paging because ireturn is nonzero.
								break;
							}
						}
					}

				}
			} while (catalogs.size() == 20 && ireturn == 0);
			// a failed catalog update returns here; a failed download still moves the local data
			if (ireturn != 0 && catalogs.size() > 0) {
				// A failed catalog save ends here, yet the finally block still passes the code to
				// endTransaction.
				return ireturn;
			}
			// The user_id switch runs table by table and stops at the first failure. The
			// dictionary update's result is not checked, and the file move runs last.
			ireturn = OperCatalogInfo.UpdateCatalogUserID(oldUserinfo.user_id, user.user_id);
			if (ireturn == 0) {
				ireturn = OperNoteInfo.UpdateUserID(oldUserinfo.user_id, user.user_id);
				if (ireturn == 0) {
					ireturn = OperItemInfo.UpdateUserID(oldUserinfo.user_id, user.user_id);
					if (ireturn == 0) {
						ireturn = OperNoteXItem.UpdateUserID(oldUserinfo.user_id, user.user_id);
						if (ireturn == 0) {
							OperNoteDict.UpdateUserID(oldUserinfo.user_id, user.user_id);
							ireturn = _CopyFileToUserDir(oldUserinfo.user_name, user.user_name);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the migration becomes get_all_catalog_error, and that code
			// reaches endTransaction in the finally block.
			Log.v("MainPro._doExperienceToFormal()", PubFun.getErrorMessage(e));
			ireturn = R.string.get_all_catalog_error;
		} finally {
			SqliteHelper.endTransaction(ireturn);
		}
		if (ireturn == 0) {
			// The catalog upload runs outside the transaction and only after success; its return
			// code does not affect the result.
			UpLoadCatalogs(user.user_id, null, null, receive);
		}
		return ireturn;
	}

	private static int _CopyFileToUserDir(String aoldusername, String anewusername) {
		StringBuilder sbpath = new StringBuilder();
		// Each file in the old user's document folder is copied into the new user's folder. The
		// source is deleted only when its copy succeeded. The file name is appended directly to
		// the path string from getNoteDocumentPath.
		int ireturn = PubFunction.getNoteDocumentPath(aoldusername, sbpath);
		if (ireturn == 0) {
			File f = new File(sbpath.toString());
			File[] files = f.listFiles();
			int ilen = files.length;
			if (ilen > 0) {
				sbpath.delete(0, sbpath.length());
				ireturn = PubFunction.getNoteDocumentPath(anewusername, sbpath);
				if (ireturn == 0) {
					File file;
					for (int i = 0; i < ilen; i++) {
						file = new File(sbpath.toString() + files[i].getName());
						if (FileFun.CopyFile(files[i], file)) {
							FileFun.DeleteFile(files[i]);
						}
					}
				}
			}
		}
		return ireturn;
	}

	private static int _GetUserCatalogCnt(long auserid) {
		int icount = 0;
		StringBuilder sqlcmd = new StringBuilder();
		// The count has no delete_state filter, so soft-deleted catalogs count too. A null or
		// empty cursor gives 0.
		sqlcmd.append("select count(*) from tb_catalog_info where user_id=").append(auserid);
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		if (cur != null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					icount = cur.getInt(0);
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		}
		return icount;
	}
	
	private static int _doFirstLogin(long auserid, StringBuilder receive) {
		// First login on a device for an account: all server catalogs are paged in (20 per page)
		// and upserted by id. The preset catalogs whose mobile flag is still missing are then
		// added, and local catalogs are uploaded. The first failure stops the sequence.
		ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
		int iMaxVer = 0;
		int ireturn=0;
		do {
			ireturn = appHttpServer.getInstance().GetAllCatalogs(catalogs,
					iMaxVer, receive);
			if (ireturn == 0) {
				int isize=catalogs.size();
				for(int i=0;i<isize;i++){
					CatalogInfo obj=catalogs.get(i);
					if (iMaxVer < obj.curr_ver) {
						iMaxVer = obj.curr_ver;
					}
					// Unlike the guest migration, the server's default catalog is renamed here to
					// the localized default name rather than taking a local name.
					if (obj.catalog_name
							.equals("Mobile Default Catalog")) {
						obj.catalog_name = PubFunction
								.getResourcesString(R.string.default_catalog);
					} else {
						obj.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					}
					if (!OperCatalogInfo.IsExists(obj.catalog_id)) {
						ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
					} else {
						ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
					}
					if (ireturn != 0) {
						break;
					}
				}
			}
		} while (catalogs.size() == 20 && ireturn == 0);
		if (ireturn == 0) {
			ireturn = _SetDefaultCatalog(auserid);
			if (ireturn == 0) {
				UpLoadCatalogs(auserid, null, null, receive);
			}
		}
		return ireturn;
	}

	private static int _doAfterLogin(com.nd.android.note.entity.UserInfo aolduserinfo,
			com.nd.android.note.entity.UserInfo anewuserinfo, StringBuilder receive) {
		// receive not null
		int ireturn = 0;
		// Choosing the path: an old user with id <= 0 means guest data must move to the new
		// account. A real old user combined with a new user who has no local catalogs means a
		// first login. Otherwise nothing is downloaded.
		if (aolduserinfo.user_id <= 0) {
			ireturn =_doExperienceToFormal(aolduserinfo, anewuserinfo, receive);
		}else if (_GetUserCatalogCnt(anewuserinfo.user_id) <= 0) {
			ireturn = _doFirstLogin(anewuserinfo.user_id,  receive);
		}
		if (ireturn == 0) {
			// The default catalog id is looked up after the downloads so that a catalog just
			// created or remapped is found. The user row is then saved and the master key stored.
			anewuserinfo.default_catalog_id = OperCatalogInfo.getDefaultCatalogID(anewuserinfo.user_id);
			ireturn = OperUserInfo.SetUserInfo(anewuserinfo);
			if (ireturn == 0) {
				if(anewuserinfo.masterKey!=null){
					setUserMasterKey(anewuserinfo.user_id, anewuserinfo.masterKey);
				}
				if (ireturn == 0) {
					Message msg = new Message();
					msg.what = 259;
					// Clearing the cache makes the next GetSoftPin read the dictionary again for
					// the account just logged in.
					SoftPin = null;
				}
			}
		}
		return ireturn;
	}

	/**
	 * 取消自动登陆设置
	 */
	public static int CancelAutoLogin() {
		GlobalVar.getUserinfo().is_auto_login = false;
		return OperUserInfo.SetUserInfo(GlobalVar.getUserinfo());
	}

	/**
	 * 添加一条便签记录
	 */
	private static int _AddNote(NoteInfo anote) {
		// The note, its items, its link rows and the catalog count are written in one transaction.
		// An exception, including one from an empty item list at items.get(0), becomes
		// add_note_error and is passed to endTransaction.
		int ireturn = 0;

		SqliteHelper.beginTransaction();
		try {
			if (StrFun.StringIsNullOrEmpty(anote.catalog_id)) {
				// An empty catalog falls back to the user's default catalog, and then to the
				// all-zero id, which GetCatalogList shows as the PC default entry.
				anote.catalog_id = GlobalVar.getUserinfo().default_catalog_id;
				if (TextUtils.isEmpty(anote.catalog_id)) {
					anote.catalog_id = "00000000-0000-0000-0000-000000000000";
				}
			}

			// A new GUID always replaces whatever note_id the caller set.
			anote.note_id = PubFun.GetGUID();

			anote.edit_location = "android";
			// first_item records the first item's id; GetNoteInfo and _GetItemsByNoteID use it to
			// put that item at the front.
			anote.first_item = anote.items.get(0).item_id;
			anote.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			anote.modify_time = anote.create_time;
			anote.note_size = 0;
			int isize = anote.items.size();
			// Each item is stamped, inserted and linked with item_order equal to its position, and
			// its size is added to note_size. Example: items of size 10, 20 and 5 give note_size
			// 35 and orders 0, 1 and 2.
			for (int i = 0; i < isize; i++) {
				ItemInfo obj = anote.items.get(i);
				obj.user_id = anote.user_id;
				obj.create_time = anote.create_time;
				obj.modify_time = anote.create_time;
				obj.creator_id = GlobalVar.getUserinfo().user_id;
				anote.note_size += obj.item_size;
				ireturn = OperItemInfo.InsertItemInfo(obj);
				if (ireturn == 0) {
					NoteXItem noteXitem = new NoteXItem();
					noteXitem.user_id = anote.user_id;
					noteXitem.note_id = anote.note_id;
					noteXitem.item_order = i;
					noteXitem.item_id = obj.item_id;
					noteXitem.item_creator = GlobalVar.getUserinfo().user_id;
					noteXitem.catalog_belong_to = anote.catalog_id;
					noteXitem.create_time = anote.create_time;
					noteXitem.modify_time = anote.create_time;
					ireturn = OperNoteXItem.InsertNoteXItem(noteXitem);
				}
				if (ireturn != 0) {
					break;
				}
			}
			// The note row is inserted only after every item and link succeeded; then the
			// catalog's note count is refreshed.
			if (ireturn == 0) {
				ireturn = OperNoteInfo.InsertNoteInfo(anote);
				if (ireturn == 0) {
					ireturn = OperCatalogInfo.UpdateNoteCount(anote.catalog_id, anote.user_id);
				}
			}
		} catch (Exception e) {
			ireturn = R.string.add_note_error;
			e.printStackTrace();
		} finally {
			SqliteHelper.endTransaction(ireturn);
		}
		return ireturn;
	}

	/**
	 * 添加一条文本便签
	 */
	public static int AddTextNote(NoteInfo anote) {
		// Text notes use note_type 12 and the TXT extension. _UpLoadItems checks for this same
		// type value when it uploads a note's first item.
		anote.note_type = 12;
		anote.file_ext = Const.FILE_EXT.TXT;
		return _AddNote(anote);
	}
	/**
	 * 添加一条HTML便签
	 */
	public static int AddHtmlNote(NoteInfo anote) {
		// HTML notes use note_type 3 with the HTML extension; ConvertTxtToHtml sets the same pair.
		anote.note_type = 3;
		anote.file_ext = Const.FILE_EXT.HTML;
		return _AddNote(anote);
	}

	/**
	 * 设置记事本默认分组
	 */
	private static int _SetCatalog(long auser_id, int inameres, int icolorres, int icon, int amobileflag) {
		int ireturn = 0;
		// A preset catalog is inserted only when the user has no catalog with this mobile flag, so
		// calling it again for the same flag does nothing and returns 0. The new row sits at the
		// top level, with its parent and all six path levels set to the all-zero id.
		String catalogname = PubFunction.getResourcesString(inameres);
		if (!OperCatalogInfo.MobileFlagIsExists(auser_id, amobileflag)) {
			CatalogInfo cat = new CatalogInfo();
			cat.user_id = auser_id;
			cat.catalog_name = catalogname;
			cat.catalog_color = icolorres;
			cat.catalog_icon = icon;
			cat.catalog_belong_to = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path1 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path2 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path3 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path4 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path5 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_path6 = "00000000-0000-0000-0000-000000000000";
			cat.catalog_order = 0;
			cat.moblie_flag = amobileflag;
			cat.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			cat.modify_time = cat.create_time;
			ireturn = OperCatalogInfo.InsertCatalogInfo(cat);
			// catalog_id is read from cat after the insert. Only the MOBILE_UNKOWN preset becomes
			// the user's default catalog.
			if (ireturn == 0 && amobileflag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
				GlobalVar.getUserinfo().default_catalog_id = cat.catalog_id;
			}
		}
		return ireturn;
	}



	private static int _GetCatalogList(ArrayList<Object> catalogList, String par_id, String catalog_id,
			boolean bmobile, String exIncludeid) {
		// Uses the current GlobalVar user's id.
		return _GetCatalogList(catalogList, par_id, catalog_id,
				bmobile, exIncludeid, GlobalVar.getUserinfo().user_id);
	}

	private static int _GetCatalogList(ArrayList<Object> catalogList, long user_id, String par_id, String catalog_id,
			boolean bmobile, String exIncludeid) {
		// Same as the six-argument form; here the user id comes second and is moved to the end.
		return _GetCatalogList(catalogList, par_id, catalog_id,
				bmobile, exIncludeid, user_id);
	}

	/**
	 * 获取目录列表，如果bmobile为true,则获取手机预设目录
	 * @param catalogList
	 * @param par_id
	 * @param catalog_id
	 * @param bmobile
	 * @param user_id
	 * @return
	 */
	private static int _GetCatalogList(ArrayList<Object> catalogList,
			String par_id, String catalog_id, boolean bmobile,
			String exIncludeid, long user_id) {
		// One SELECT returns each catalog row plus its icon and color file names, today's count of
		// normal notes modified on the local date, the encrypt flag, and the sync flag (treated as
		// 'true' when no dictionary row exists). It also returns catalog_path, the first path
		// column still holding the all-zero id. Example: a top-level catalog gives
		// 'catalog_path1', and its direct child gives 'catalog_path2'. _CursorToCatalogs passes
		// that column name on to the note-count lookup.
		int ireturn = 0;
		StringBuilder comm = new StringBuilder();
		//顺便把icon文件和color文件查出来
		comm.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		//统计今日新增数目
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = " + Const.DELETE_STATE.NORMAL);
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");

		//显示目录是否加密
		comm.append(" (select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_ENCRYPT
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");

		//显示目录是否可同步
		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_SYNC
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");
		
		comm.append(" case when catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path1'");
		comm.append(" when catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path2'");
		comm.append(" when catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path3'");
		comm.append(" when catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path4'");
		comm.append(" when catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path5'");
		comm.append(" when catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path6'");
		comm.append(" end as catalog_path ");
		
		comm.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		comm.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		// Empty filters are left out; supplied ids are quoted with sqlEscapeString.
		if (!StrFun.StringIsNullOrEmpty(par_id))
		{
			comm.append(" and c.catalog_belong_to=" + DatabaseUtils.sqlEscapeString(par_id)
					+ " ");
		}
		comm.append(" and c.user_id=" + user_id);
		if (!StrFun.StringIsNullOrEmpty(catalog_id))
		{
			comm.append(" and c.catalog_id =" + DatabaseUtils.sqlEscapeString(catalog_id) + " ");
		}

		if (!StrFun.StringIsNullOrEmpty(exIncludeid))
		{
			comm.append(" and c.catalog_id !=" + DatabaseUtils.sqlEscapeString(exIncludeid) + " ");
		}
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append(comm.toString());
		try {
			_CursorToCatalogs(sqlcmd.toString(), catalogList);
			// The synthetic PC default entry is put first only when all of these hold: bmobile is
			// false, the GlobalVar user id is positive, the all-zero id is not excluded, and
			// catalog_id and par_id are each empty or the all-zero id. Example:
			// GetCatalogList(list, false) excludes the zero id, so that entry is left out.
			if ((!bmobile)
					&& GlobalVar.getUserinfo().user_id > 0
					&& (StrFun.StringIsNullOrEmpty(exIncludeid) || !exIncludeid
							.equals("00000000-0000-0000-0000-000000000000"))
					&& (StrFun.StringIsNullOrEmpty(catalog_id) || catalog_id
							.equals("00000000-0000-0000-0000-000000000000"))
					&& (StrFun.StringIsNullOrEmpty(par_id) || par_id
							.equals("00000000-0000-0000-0000-000000000000"))) {
				CatalogInfo PCC = _getPCDefaultCatalog();
				catalogList.add(0, PCC);
			}
		} catch (Exception e) {
			// A failure leaves catalogList with whatever was added before the exception.
			ireturn = R.string.get_cataloglist_error;
		}

		return ireturn;
	}

	/**
	 * 获取目录树形列表(用户目录)，目录数据为二级索引结构
	 * 
	 * @param catalogList
	 * @param includeNull
	 *            是否包括未分类
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			boolean includeNull) {
		// Lists the top-level catalogs; includeNull false excludes the all-zero id, which also
		// keeps the PC default entry out. Catalogs pinned through SetCatalogTop are then moved to
		// the front.
		int ireturn = _GetCatalogList(catalogList, "00000000-0000-0000-0000-000000000000", null,
				false, includeNull ? null : "00000000-0000-0000-0000-000000000000");
		if (ireturn == 0) {
			ArrayList<String> topIdList = new ArrayList<String>();
			ireturn = _GetTopCatalogList(topIdList);
			// With no pinned catalogs the list keeps the order built by _CursorToCatalogs.
			if (topIdList.size() == 0) {
				return ireturn;
			}

			int catalogSize = catalogList.size();
			// 第一步，将置顶目录放到一个list里面
			ArrayList<CatalogInfo> topCatalogList = new ArrayList<CatalogInfo>();
			int l = 0;
			for (l = 0; l < catalogSize; l++) {
				CatalogInfo c = (CatalogInfo) catalogList.get(l);
				if (topIdList.contains(c.catalog_id)) {
					topCatalogList.add(c);
				}
			}
			// 第二步，对置顶list做一个排序
			int topListSize = topCatalogList.size();
			CatalogInfo[] topCatalogArray = new CatalogInfo[topListSize];
			for (l = 0; l < topListSize; l++) {
				CatalogInfo c = topCatalogList.get(l);
				topCatalogArray[l] = c;
			}
			// Pinned catalogs are sorted among themselves with the same comparator used for the
			// full list.
			Arrays.sort(topCatalogArray, new CatalogComparator());

			// 第三步，按照排序逆序把置顶目录移动到catalogList的首位 add(0)
			for (int m = topCatalogArray.length - 1; m >= 0; m--) {
				catalogList.remove(topCatalogArray[m]);
				catalogList.add(0, topCatalogArray[m]);
			}
		}
		return ireturn;
	}

	/**
	 * 获取目录列表(用户目录)，不包括上级目录已删除的目录
	 * 
	 * @param catalogList
	 * @param exIncludeid
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			String exIncludeid) {
		// Lists catalogs at every level for the current user rather than only the top level. It
		// adds no PC default entry.
		int ireturn = 0;
		StringBuilder comm = new StringBuilder();

		comm.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file, ");
		comm.append(" (select count(*) from tb_note_info where catalog_id=c.catalog_id ");
		comm.append(" and delete_state = " + Const.DELETE_STATE.NORMAL);
		comm.append(" and strftime('%Y-%m-%d', modify_time)=strftime('%Y-%m-%d','now','localtime')) as today_note, ");

		comm.append(" (select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_ENCRYPT
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1) as is_encrypt,");

		comm.append(" ifnull((select val1_desc from NOTE_DICT where col_name='" + Const.COL_NAME.CATALOG_SYNC
				+ "' ");
		comm.append(" and val1=c.catalog_id limit 1), 'true') as can_sync, ");

		comm.append(" case when catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path1'");
		comm.append(" when catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path2'");
		comm.append(" when catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path3'");
		comm.append(" when catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path4'");
		comm.append(" when catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path5'");
		comm.append(" when catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "' then 'catalog_path6'");
		comm.append(" end as catalog_path ");

		comm.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		comm.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		comm.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		comm.append(" and c.user_id=" + GlobalVar.getUserinfo().user_id);

		if (!StrFun.StringIsNullOrEmpty(exIncludeid)) {
			comm.append(" and c.catalog_id !=" + DatabaseUtils.sqlEscapeString(exIncludeid) + " ");
		}

		// Each path level must be either empty (all-zero) or point to an existing catalog with
		// delete_state 0. A catalog is therefore dropped when any of its ancestors is deleted or
		// missing.
		comm.append(" and (c.catalog_path1='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path1 and delete_state =0)))");
		comm.append(" and (c.catalog_path2='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path2 and delete_state =0)))");
		comm.append(" and (c.catalog_path3='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path3 and delete_state =0)))");
		comm.append(" and (c.catalog_path4='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path4 and delete_state =0)))");
		comm.append(" and (c.catalog_path5='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path5 and delete_state =0)))");
		comm.append(" and (c.catalog_path6='" + "00000000-0000-0000-0000-000000000000" + "'" + " or (exists(select 1 from tb_catalog_info where catalog_id=c.catalog_path6 and delete_state =0)))");

		try {
			_CursorToCatalogs(comm.toString(), catalogList);
		} catch (Exception e) {
			ireturn = R.string.get_cataloglist_error;
		}

		return ireturn;
	}

	/**
	 * 获取目录下的子目录列表
	 * 
	 * @param catalogList
	 * @param parentC
	 * @return
	 */
	public static int GetCatalogList(ArrayList<Object> catalogList,
			CatalogInfo parentC) {
		// Direct children of parentC; the PC default entry can appear only when parentC is the
		// all-zero id.
		return _GetCatalogList(catalogList, parentC.catalog_id, null, false,
				null);
	}

	public static int GetMobileCatalogList(ArrayList<Object> CatalogList) {
		// bmobile true keeps the synthetic PC default entry out of the list.
		return _GetCatalogList(CatalogList, "00000000-0000-0000-0000-000000000000", null, true, null);
	}

	public static int GetMobileCatalogList(ArrayList<Object> CatalogList,
			CatalogInfo parentC) {
		return _GetCatalogList(CatalogList, parentC.catalog_id, null, true,
				null);
	}

	/**
	 * 获取单个的目录对象
	 * 
	 * @param catalogid
	 * @return
	 */
	public static CatalogInfo GetCatalogInfo(String catalogid) {
		ArrayList<Object> CatalogList = new ArrayList<Object>();
		// Returns the first match or null. For the all-zero id the synthetic PC default entry is
		// added at index 0 and becomes the result.
		_GetCatalogList(CatalogList, null, catalogid, false, null);
		return CatalogList.size() > 0 ? (CatalogInfo) CatalogList.get(0) : null;
	}

	public static CatalogInfo GetCatalogInfo(String catalogid, long user_id) {
		ArrayList<Object> CatalogList = new ArrayList<Object>();
		// Queries rows for the given user id, while the PC default condition still checks the
		// GlobalVar user.
		_GetCatalogList(CatalogList, user_id, null, catalogid, false, null);
		return CatalogList.size() > 0 ? (CatalogInfo) CatalogList.get(0) : null;
	}

	
	
	/**
	 * 获取基本目录
	 * 
	 * @param CatalogList
	 * @param c
	 *            为空表示获取根目录下的目录列表
	 * @return
	 */
	public static int GetBaseCatalogList(ArrayList<Object> CatalogList,
			CatalogInfo c) {
		// Lists direct children of c, or the top-level catalogs when c is null. Only the base
		// columns and the icon and color names are selected, with none of the computed columns. It
		// always returns 0, and exceptions propagate.
		int ireturn = 0;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select c.*,d.val1_desc as catalog_icon_file, d1.val1_desc as catalog_color_file ");
		sqlcmd.append(" from tb_catalog_info c left join note_dict d on (c.catalog_icon=d.val1 and d.col_name='"
				+ Const.COL_NAME.CATALOG_ICON + "')");
		sqlcmd.append(" left join note_dict d1 on (c.catalog_color=d1.val1 and d1.col_name='"
				+ Const.COL_NAME.CATALOG_COLOR + "')");
		sqlcmd.append(" where c.delete_state=" + Const.DELETE_STATE.NORMAL);
		sqlcmd.append(" and c.user_id=" + GlobalVar.getUserinfo().user_id);
		if (c != null)
			sqlcmd.append(" and c.catalog_belong_to = " + DatabaseUtils.sqlEscapeString(String.valueOf(c.catalog_id)));
		else
			sqlcmd.append(" and c.catalog_belong_to = '" + "00000000-0000-0000-0000-000000000000"
					+ "'");

		_CursorToCatalogs(sqlcmd.toString(), CatalogList);
		return ireturn;

	}

	/**
	 * 判断该目录是否已经删除
	 * 
	 * @param catalog_id
	 * @return false没有删除 true已经删除
	 */
	public static boolean IsCatalogDel(String catalog_id) {
		boolean bDel = false;
		Cursor cur = null;
		try {
			// The result is true whenever no row with this id and delete_state 0 is found, so
			// unknown ids and a null cursor also count as deleted.
			String sqlcmd = String
					.format("select catalog_id from tb_catalog_info where catalog_id=%s and delete_state = 0",
							DatabaseUtils.sqlEscapeString(String.valueOf(catalog_id)));
			cur = SqliteHelper.QuerySql(sqlcmd);
			if ((cur != null) && (cur.getCount() > 0)) {
				bDel = false;
			} else {
				bDel = true;
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return bDel;
	}

	//获取PC版的默认目录(收件箱)
	private static CatalogInfo _getPCDefaultCatalog() {
		// Builds the entry for the all-zero catalog without any database row. Its note counts come
		// from notes whose catalog_id is the all-zero id, and its sync and encrypt flags from the
		// dictionary.
		CatalogInfo cata = new CatalogInfo();
		cata.user_id = GlobalVar.getUserinfo().user_id;
		cata.catalog_name = PubFunction.getResourcesString(R.string.pc_default_catalog);
		cata.catalog_id = "00000000-0000-0000-0000-000000000000";
		cata.catalog_belong_to = "00000000-0000-0000-0000-000000000000";
		cata.catalog_color_file = "catalog_bg1";
		cata.catalog_icon_file = "catalog_ico_unknow";
		cata.moblie_flag = Const.MOBILE_FLAG.PC;
		cata.note_count = OperNoteInfo.GetNoteCnt(
				GlobalVar.getUserinfo().user_id, "00000000-0000-0000-0000-000000000000");
		cata.today_note = OperNoteInfo.GetTodayNoteCnt(
				GlobalVar.getUserinfo().user_id, "00000000-0000-0000-0000-000000000000");
		cata.can_sync = GetCatalogSync(cata.catalog_id);
		cata.is_encrypt = GetCatalogEncrypt(cata.catalog_id);
		return cata;
	}

	//执行sqlcmd并把结果排序后加到目录列表末尾
	private static void _getPCCatalogList(String sqlcmd,
			ArrayList<Object> catalogList) {
		// Loads, counts and sorts catalogs the same way as _CursorToCatalogs, but appends them all
		// in sorted order without moving the default catalog to the front.
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				int icount = cur.getCount();
				CatalogInfo[] pc_catas = new CatalogInfo[icount];
				CatalogInfo obj;
				cur.moveToFirst();
				int iPosition = 0;
				while (!cur.isAfterLast()) {
					obj = new CatalogInfo();
					obj.LoadFormCursor(cur);
					obj.note_count += OperCatalogInfo.getCatalogNoteCount(
							obj.catalog_path, obj.catalog_id);
					
					if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
						obj.catalog_icon_file = "catalog_ico_unknow";
					if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
						obj.catalog_color_file = "catalog_bg1";
					pc_catas[iPosition] = obj;
					cur.moveToNext();
					iPosition++;
				}
				//排序
				Arrays.sort(pc_catas, new CatalogComparator());
				for (int i=0; i<icount; i++) {
					catalogList.add(pc_catas[i]);
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
	}

	
	/**
	 * 保存默认目录
	 * 
	 * @param user_id
	 * @return
	 */
	private static int _SetDefaultCatalog(long user_id) {
		// The five presets are created in a fixed order and the chain stops at the first failure.
		// Presets whose flag already exists are skipped, so the call can be repeated safely.
		int ireturn = _SetCatalog(user_id, R.string.default_catalog,
				Const.CATALOG_COLOR.COLOR1, Const.CATALOG_ICON.DEFAULT,	
				Const.MOBILE_FLAG.MOBILE_UNKOWN);
		if (ireturn == 0) {
			ireturn = _SetCatalog(user_id, R.string.work_catalog,
					Const.CATALOG_COLOR.COLOR2, Const.CATALOG_ICON.WORK,
					Const.MOBILE_FLAG.MOBILE_WORK);
			if (ireturn == 0) {
				ireturn = _SetCatalog(user_id, R.string.to_do_list_catalog,
						Const.CATALOG_COLOR.COLOR3,
						Const.CATALOG_ICON.TODOLIST,
						Const.MOBILE_FLAG.MOBILE_TO_DO_LIST);
				if (ireturn == 0) {
					ireturn = _SetCatalog(user_id, R.string.afflatus_catalog,
							Const.CATALOG_COLOR.COLOR4,
							Const.CATALOG_ICON.AFFLATUS,
							Const.MOBILE_FLAG.MOBILE_IDEA);
					if (ireturn == 0) {
						ireturn = _SetCatalog(user_id,
								R.string.personal_catalog,
								Const.CATALOG_COLOR.COLOR5,
								Const.CATALOG_ICON.PERSONAL,
								Const.MOBILE_FLAG.MOBILE_LOG);
					}
				}
			}
		}

		return ireturn;

	}

	/**
	 * 历史登陆过的用户列表
	 * 
	 * @param users
	 * @return
	 */
	public static int GetHistoryUserList(ArrayList<com.nd.android.note.entity.UserInfo> users) {
		int ireturn = 0;
		Cursor cur = null;
		// Rows are ordered newest login first, and stored passwords are decrypted with the local
		// DES key. A failed decryption keeps the user in the list with its password as stored, and
		// the method then returns get_userlist_error.
		String sqlcmd = "select * from tb_user_info order by last_login_time desc";
		cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					com.nd.android.note.entity.UserInfo user = new com.nd.android.note.entity.UserInfo();
					user.LoadFormCursor(cur);
					try {
						if (!TextUtils.isEmpty(user.pass_word))
							user.pass_word = PubFun.decryptKeyDES(PubFunction.getLocalDesKey(), user.pass_word);
					} catch (CryptoException e) {
						e.printStackTrace();
						ireturn = R.string.get_userlist_error;
					}
					users.add(user);
					cur.moveToNext();
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * 执行sqlcmd并把结果转换为排序后的目录列表
	 * 
	 * @return
	 */
	private static void _CursorToCatalogs(String sqlcmd,
			ArrayList<Object> catalogList) {
		// Each row is loaded, its note_count raised by the notes of its subcatalogs, and empty
		// icon or color names replaced by defaults. The array is then sorted. catalogList is not
		// cleared first.
		Cursor cur = SqliteHelper.QuerySql(sqlcmd);
		try {
			if ((cur != null) && (cur.getCount() > 0)) {
				int icount = cur.getCount();
				CatalogInfo[] catas = new CatalogInfo[icount];
				CatalogInfo obj;
				cur.moveToFirst();
				int iPosition = 0;
				while (!cur.isAfterLast()) {
					obj = new CatalogInfo();
					obj.LoadFormCursor(cur);
					// The nested count is added to the loaded note_count, using the catalog_path
					// column name computed in the query.
					obj.note_count += OperCatalogInfo.getCatalogNoteCount(
							obj.catalog_path, obj.catalog_id);
					if (StrFun.StringIsNullOrEmpty(obj.catalog_icon_file))
						obj.catalog_icon_file = "catalog_ico_unknow";
					if (StrFun.StringIsNullOrEmpty(obj.catalog_color_file))
						obj.catalog_color_file = "catalog_bg1";
					catas[iPosition] = obj;
					cur.moveToNext();
					iPosition++;
				}
				// 排序
				Arrays.sort(catas, new CatalogComparator());
				// 最后，将MOBILE_UNKOWN的目录放到首位
				for (int i = 0; i < icount; i++) {
					// A MOBILE_UNKOWN catalog is inserted at index 0, ahead of anything the list
					// already held; all other catalogs are appended in sorted order.
					if (catas[i].moblie_flag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
						catalogList.add(0, catas[i]);
					} else {
						catalogList.add(catas[i]);
					}
				}
			}
		} finally {
			PubFun.CloseCursor(cur);
		}
	}

	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, String sort_by, String order, long user_id) {
		// Returns every note of the catalog with subcatalogs included, sorted by sort_by in the
		// given order.
		PageInfo pi = new PageInfo(sort_by, order, 0, -1);
		return GetNoteList(datalist, catalog, pi, true, user_id);
	}

	/**
	 * 获取目录下的笔记列表
	 * 
	 * @param datalist
	 * @param catalog
	 * @param pi
	 * @param user_id
	 * @return
	 */
	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, PageInfo pi, long user_id) {
		return GetNoteList(datalist, catalog, pi, true, user_id);
	}



	// //////////////////////////////////////////////////////////////////////////////////////
	// 笔记的相关操作
	// //////////////////////////////////////////////////////////////////////////////////////
	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, PageInfo pi, boolean bCatalog, long user_id) {
		return GetNoteList(datalist, catalog, null, pi, bCatalog, user_id);
	}

	public static int GetNoteList(ArrayList<Object> datalist,
			CatalogInfo catalog, String keyWord, PageInfo pi, boolean bCatalog,
			long user_id) {
		// datalist is cleared first. A null catalog becomes an empty catalog_id for the current
		// user, which drops the catalog filter and lists notes from all catalogs.
		int ireturn = 0;
		datalist.clear();
		if (catalog == null) {
			catalog = new CatalogInfo();
			catalog.catalog_id = "";
			catalog.user_id = GlobalVar.getUserinfo().user_id;
		}

		// 插入子账本
		// 分页在子账本上无效
		if (bCatalog
				&& !catalog.catalog_id
						.equals("00000000-0000-0000-0000-000000000000")
				&& pi.offset == 0)
			ireturn = _GetCatalogList(datalist, catalog.catalog_id, null, false,
					null, user_id);

		if (ireturn == 0) {
			StringBuilder sqlcmd = new StringBuilder();

			sqlcmd.append("select * from tb_note_info where ");

			// 搜索范围为全部账本时，不加入账本选择
			if (!TextUtils.isEmpty(catalog.catalog_id))
				sqlcmd.append("catalog_id='").append(
						catalog.catalog_id.replace("'", "''")).append("' and ");

			sqlcmd.append(" user_id = ").append(catalog.user_id);
			sqlcmd.append(" and delete_state=").append(
					Const.DELETE_STATE.NORMAL);

			// 关键字中的单引号需转义
			if (!TextUtils.isEmpty(keyWord))
				sqlcmd.append(" and note_title like '%").append(
						keyWord.replace("'", "''")).append("%'");

			// Order: pinned notes first (a null is_top counts as 0), then by month of modify_time,
			// then by sort_by, both in pi.order. Both values are inserted into the SQL as raw
			// text, so they must be a column name and asc or desc.
			sqlcmd.append(" order by ifnull(is_top,0) desc , strftime(\"%Y-%m\","
					+ "modify_time"
					+ ") "
					+ pi.order
					+ ",");
			sqlcmd.append(pi.sort_by).append(" ").append(pi.order);
			sqlcmd.append(" limit ").append(pi.limit).append(" offset ").append(
					pi.offset);

			Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
			try {
				if (cur != null && cur.getCount() > 0) {
					for (cur.moveToFirst(); !cur.isAfterLast(); cur
							.moveToNext()) {
						NoteInfo obj = new NoteInfo();
						obj.LoadFormCursor(cur);
						datalist.add(obj);
					}
				}
			} catch (Exception err) {
				ireturn = R.string.get_notelist_error;
			} finally {
				PubFun.CloseCursor(cur);
			}
		}

		return ireturn;
	}

	public static int GetNoteListCount(String catalog_id) {
		return GetNoteListCount(catalog_id, null);
	}

	public static int GetNoteListCount(String catalog_id, String keyWord) {
		return OperNoteInfo.GetNoteListCount(
				GlobalVar.getUserinfo().user_id, catalog_id, keyWord);
	}

	// 获取笔记内容
	public static int GetNoteInfo(NoteInfo note) {
		// The note header is loaded first; if that fails, the item lists are left as they were.
		int ireturn = OperNoteInfo.GetNoteInfo(note.note_id, note);
		if (ireturn == 0) {
			if (note.items == null)
				note.items = new ArrayList<ItemInfo>();
			else
				note.items.clear();

			if (note.original_items == null)
				note.original_items = new ArrayList<ItemInfo>();
			else
				note.original_items.clear();

			StringBuilder sqlcmd = new StringBuilder();

			// Items come through the link table, without deleted links, in item_order.
			// original_items receives clones, which _ModifyNote later compares against to find
			// added, changed and removed items.
			sqlcmd
					.append("select i.* from tb_item_info i left join tb_note_x_item x on i.item_id=x.item_id ");
			sqlcmd.append("where x.note_id='").append(
					note.note_id.replace("'", "''")).append("' ");
			sqlcmd.append(" and x.delete_state = ").append(
					Const.DELETE_STATE.NORMAL);

			sqlcmd.append(" order by x.item_order asc ");

			Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
			try {
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					ItemInfo firstItem = new ItemInfo();
					while (!cur.isAfterLast()) {
						ItemInfo obj = new ItemInfo();
						obj.LoadFormCursor(cur);
						obj.edit_state = Const.EDIT_STATE.NORMAL;
						if (obj.item_id.equals(note.first_item))
							obj.CloneTo(firstItem);
						else {
							note.items.add(obj);

							ItemInfo orgObj = new ItemInfo();
							obj.CloneTo(orgObj);
							note.original_items.add(orgObj);
						}
						cur.moveToNext();
					}
					// The item matching first_item is put at index 0 of both lists; it is the same
					// object in both, while every other item is cloned. If no row matched, an
					// empty ItemInfo is put there instead.
					note.items.add(0, firstItem);
					note.original_items.add(0, firstItem);
				}
			} catch (Exception err) {
				ireturn = R.string.get_noteinfo_error;
			} finally {
				PubFun.CloseCursor(cur);
			}
		}

		return ireturn;
	}

	public static int DeleteHistoryUser(long uap_user_id) {
		return OperUserInfo.DeleteUserInfo(uap_user_id);
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// 以下为同步过程中的子过程
	// //////////////////////////////////////////////////////////////////////////////////////
	private static void _SetSyncProgress(Handler messageHandler, int iMax,
			int iProgress, int ires) {
		// Sends message 258 with arg1 holding the percent, truncated. Example: 3 of 8 gives 37. A
		// null handler sends nothing.
		if (messageHandler == null)
			return;
		Message m = new Message();
		if (ires > 0)
			m.obj = PubFunction.getResourcesString(ires);
		m.what = 258;
		// With iMax 0 the float division gives infinity or NaN, which Java casts to
		// Integer.MAX_VALUE or 0.
		m.arg1 = (int) (((float) iProgress / (float) iMax) * 100);
		messageHandler.sendMessage(m);
	}

	private static void _SetSyncSecondProgress(Handler messageHandler,
			int iMax, int iProgress, int ires) {
		// Same message code 258, but the percent goes into arg2, so the receiver tells the two
		// progress bars apart by field.
		if (messageHandler == null)
			return;
		Message m = new Message();
		if (ires > 0)
			m.obj = PubFunction.getResourcesString(ires);
		m.what = 258;
		m.arg2 = (int) (((float) iProgress / (float) iMax) * 100);
		messageHandler.sendMessage(m);
	}

	// 下载子笔记本列表
	public static int DownloadSubCatalogs(String parent_catalog_id, long user_id,
			StringBuilder errMsg) {
		// The GlobalVar user at the start is remembered; when the current user changes, paging
		// stops before the next request and user_cancel_oper is returned.
		ArrayList<CatalogInfo> userinfoCatalogs = new ArrayList<CatalogInfo>();
		long userid = GlobalVar.getUserinfo().user_id;
		// Paging starts at version 0, so the whole subcatalog list of the parent is fetched each
		// time.
		int iCurVer = 0;
		int ireturn;
		// 用户切换时停止下载
		while (userid == GlobalVar.getUserinfo().user_id) {
			ireturn = appHttpServer.getInstance().GetAllCatalogs(
					userinfoCatalogs, parent_catalog_id, user_id, iCurVer, errMsg);
			if (ireturn == 0) {
				int isize = userinfoCatalogs.size();
				for (int i = 0; i < isize; i++) {
					CatalogInfo obj = userinfoCatalogs.get(i);

					if (iCurVer < obj.curr_ver)
						iCurVer = obj.curr_ver;

					// Downloaded catalogs are marked as coming from sync with no conflict before
					// they are upserted by id.
					obj.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					obj.conflict_state = Const.CONFLICT_STATE.NORMAL;

					boolean bExists = OperCatalogInfo
							.IsExists(obj.catalog_id);

					// 根据下载的笔记本信息更新或新建保存
					if (bExists)
						ireturn = OperCatalogInfo.UpdateCatalogInfo(obj,
								false);
					else
						ireturn = OperCatalogInfo.InsertCatalogInfo(obj,
								false);
					if (ireturn != 0)
						return ireturn;
				}
			}

			// 每次最多返回20条，满20条时继续下载
			if (userinfoCatalogs.size() != 20 || ireturn != 0)
				return ireturn;
		}

		return R.string.user_cancel_oper;
	}

	public static int DownloadCatalogInfo(String catalog_id, long user_id,
			StringBuilder errMsg) {
		int ireturn = 0;
		try {
			// The local curr_ver is sent so the server can reply with the newer state only when
			// there is one.
			int iCurVer = OperCatalogInfo.GetCurrVer(catalog_id);

			CatalogInfo grouprec = new CatalogInfo();

			ireturn = appHttpServer.getInstance().GetCatalogInfo(grouprec,
					catalog_id, user_id, iCurVer, errMsg);
			if (ireturn == 0) {
				// The cancel flag is checked after the request, so a cancelled download still
				// costs one round trip.
				if (GlobalVar.cancelProgress)
					ireturn = R.string.user_cancel_oper;
				else if (grouprec.curr_ver > iCurVer) {
					grouprec.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					grouprec.conflict_state = Const.CONFLICT_STATE.NORMAL;
					grouprec.curr_ver = iCurVer;
					boolean bExists = OperCatalogInfo
							.IsExists(grouprec.catalog_id);

					if (bExists)
						ireturn = OperCatalogInfo
								.UpdateCatalogInfo(grouprec);
					else
						ireturn = OperCatalogInfo
								.InsertCatalogInfo(grouprec);
					if (ireturn != 0)
						return ireturn;
				}
			}
		} catch (Exception err) {
			Log.v("MainPro._DownLoadCatalogInfo()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.download_cataloginfo_error;
		}

		return ireturn;
	}

	public static int DownLoadCatalogs(Handler messageHandler,
			StringBuilder errMsg) {
		ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
		long userid = GlobalVar.getUserinfo().user_id;
		// Starts at the user's highest local catalog version, so only catalogs changed since the
		// last download are returned.
		int iCurVer = OperCatalogInfo.GetMaxVersion(userid);

		// 下载用户的所有笔记本
		int ireturn;
		while (userid == GlobalVar.getUserinfo().user_id) {
			ireturn = appHttpServer.getInstance().GetAllCatalogs(catalogs,
					iCurVer, errMsg);
			if (ireturn == 0) {
				int isize = catalogs.size();
				for (int i = 0; i < isize; i++) {
					// Progress counts positions inside the current page and starts again with
					// every page. Example: a page of 20 reports 5% up to 100%.
					_SetSyncProgress(messageHandler, isize, i + 1, 0);
					CatalogInfo obj = catalogs.get(i);

					if (iCurVer < obj.curr_ver)
						iCurVer = obj.curr_ver;

					obj.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
					obj.conflict_state = Const.CONFLICT_STATE.NORMAL;

					boolean bExists = OperCatalogInfo
							.IsExists(obj.catalog_id);

					// 根据下载的笔记本信息更新或新建保存
					if (bExists)
						ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
					else
						ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
					if (ireturn != 0)
						return ireturn;
				}
			}

			if (catalogs.size() != 20 || ireturn != 0)
				return ireturn;
		}

		return R.string.user_cancel_oper;
	}

	private static int _UpdateNoteForDownLoad(NoteInfo serverNote, boolean bExists) {
		// Only the note header is stored, marked NEED. The item content follows later through
		// DownLoadItemList or DownLoadNoteFull. bExists selects update over insert.
		serverNote.need_download = Const.NEED_DOWNLOAD.NEED;
		serverNote.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
		serverNote.conflict_state = Const.CONFLICT_STATE.NORMAL;

		int ireturn;
		if (bExists)
			ireturn = OperNoteInfo.UpdateNoteInfo(serverNote, true);
		else
			ireturn = OperNoteInfo.InsertNoteInfo(serverNote);

		return ireturn;
	}

	public static int DownLoadNoteInfo(long user_id, String note_id,
			StringBuilder receive) {
		int ireturn;
		try {
			// A negative local version (see the iCurVer >= 0 test below) is treated as no local
			// row.
			int iCurVer = OperNoteInfo.GetCurrVer(note_id);

			NoteInfo grouprec = new NoteInfo();

			ireturn = appHttpServer.getInstance().GetNoteInfo(grouprec,
					note_id, user_id, iCurVer, receive);
			if (ireturn == 0) {
				if (GlobalVar.cancelProgress)
					ireturn = R.string.user_cancel_oper;
				else {
					if (grouprec.curr_ver > iCurVer) {
						ireturn = _UpdateNoteForDownLoad(grouprec, iCurVer >= 0);
						if (ireturn != 0)
							return ireturn;
					}

					// The catalog count is refreshed even when the server copy was not newer.
					ireturn = OperCatalogInfo.UpdateNoteCount(grouprec.catalog_id,
							grouprec.user_id);
				}
			}
		} catch (Exception err) {
			Log.v("MainPro._DownLoadNoteInfo()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.get_noteinfo_error;
		}

		return ireturn;
	}

	// 下载笔记列表
	public static int DownLoadCatalogNoteList(long user_id, String catalog_id,
			Handler messageHandler, StringBuilder receive) {
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();

		// iCurVer is the request cursor and moves with every note seen. iLastVer is the version of
		// the last note actually saved, in page order.
		int iCurVer, iLastVer = 0;// 本次下载结束时需要更新的版本信息
		int ireturn;

		try {
			// The per-catalog version stored by earlier runs marks where the download resumes.
			iCurVer = OperCatalogVersionInfo.GetMaxVersion(user_id, catalog_id);

			do {
				ireturn = appHttpServer.getInstance().GetNoteList(notes,
						catalog_id, user_id, iCurVer, receive);
				if (ireturn == 0) {
					// On cancel the catalog count is refreshed and the method returns; the finally
					// block still records the progress reached.
					if (GlobalVar.cancelProgress) {
						OperCatalogInfo.UpdateNoteCount(catalog_id, user_id);
						return R.string.user_cancel_oper;
					}

					for (int i = 0; i < notes.size(); i++) {
						NoteInfo obj = notes.get(i);

						if (obj.curr_ver > iCurVer)
							iCurVer = obj.curr_ver;

						// 服务器版本较新时保存到本地
						int iVer = OperNoteInfo.GetCurrVer(obj.note_id);
						// A note is saved only when the server version is newer than the local
						// one; a negative local version means it is inserted.
						if (obj.curr_ver > iVer) {
							ireturn = _UpdateNoteForDownLoad(obj, iVer >= 0);
							if (ireturn != 0)
								return ireturn;

							iLastVer = obj.curr_ver;
						}
					}
				}
			} while (notes.size() == 20 && ireturn == 0);
		} catch (Exception err) {
			Log.v("MainPro._DownLoadCatalogNoteList()", PubFun
					.getErrorMessage(err));
			err.printStackTrace();

			ireturn = R.string.get_note_list_error;
		}finally{
			// Runs on every exit, including the returns above, so the notes already saved are not
			// requested again next time.
			if (iLastVer > 0)
				OperCatalogVersionInfo.SetNoteVersionInfo(user_id, catalog_id, iLastVer);
		}

		if (ireturn == 0)
			// 更新笔记本中的笔记数量
			OperCatalogInfo.UpdateNoteCount(catalog_id, user_id);

		return ireturn;
	}



	/**
	 * 获取新笔记
	 * 
	 * @param user_id
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownNewNote(long user_id, Handler messageHandler,
			StringBuilder receive) {
		// Downloads changed notes of all catalogs for a user. A single high-water mark kept in
		// preferences under AUTOSYNC_MAX_<user_id> drives the paging. The highest saved version
		// per catalog is also tracked and written to the catalog version table at the end.
		// Example: saved notes (A, v12), (B, v15) and (A, v18) store A:18 and B:15, and the
		// preference becomes 18.
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();
		int ireturn = 0;
		int icurver = 0;
		int icount = 0;
		int isetsize = 0;
		HashMap<String,Integer> cataologVersionInfo = new HashMap<String,Integer>();
		NoteInfo serverNote = null;
		try {
			//获取最大值
            icurver = Integer.parseInt(PubFunction.readPreference(NoteApp.getAppContext(), String.format("AUTOSYNC_MAX_%d", user_id),String.valueOf(0)));
			do {
				ireturn = appHttpServer.getInstance().GetNoteList(notes, null, user_id, icurver, receive);
				if (ireturn != 0) {
					break;
				}
				// The total is read only from the first page's JSON; a total of 0 returns
				// none_note, and the finally block still runs.
				if (icount == 0) {
					JSONObject json = new JSONObject(receive.toString());
					isetsize = json.getInt("total");
					if (isetsize == 0) {
						return R.string.none_note;
					}
				}

				// On cancel the counts of all catalogs are refreshed before returning.
				if (GlobalVar.cancelProgress) {
					OperCatalogInfo.UpdateNoteCount(null);
					return R.string.user_cancel_oper;
				}
				
				for (int i = 0; i < notes.size(); i++) {
					serverNote = notes.get(i);

					int locallyCurVersion = OperNoteInfo.GetCurrVer(serverNote.note_id);
					
					if (serverNote.curr_ver > locallyCurVersion) {
						ireturn = _UpdateNoteForDownLoad(serverNote,
								(locallyCurVersion >= 0));
						if (ireturn != 0) {
							return ireturn;
						}
						//存储内存, 笔记目录对应最大版本
						if(!cataologVersionInfo.containsKey(serverNote.catalog_id)){
							cataologVersionInfo.put(serverNote.catalog_id, serverNote.curr_ver);
						}
						else if(serverNote.curr_ver > cataologVersionInfo.get(serverNote.catalog_id)){
							cataologVersionInfo.put(serverNote.catalog_id, serverNote.curr_ver);
						}
					}
					// The high-water mark moves for every handled note, even ones skipped as
					// locally current, so they are not listed again next time.
					if (serverNote.curr_ver > icurver) {
						icurver = serverNote.curr_ver;
					}
				}
				icount = icount + notes.size();
				// Progress is cumulative over the total. Example: a total of 45 reports 44%, 88%
				// and 100% after pages of 20, 20 and 5.
				_SetSyncProgress(messageHandler, isetsize, icount, 0);
			} while (notes.size() == 20 && ireturn == 0);
		} catch (Exception e) {
			Log.v("MainPro._DownLoadNewNoteList()", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_note_list_error;
		} finally {
			//保存最大版本
			PubFunction.writePreference(NoteApp.getAppContext(), String.format("AUTOSYNC_MAX_%d", user_id),String.valueOf(icurver));
			
			//保存笔记分组对应的最大版本
			if(cataologVersionInfo.keySet().size()>0){
				Iterator<String> iter = cataologVersionInfo.keySet().iterator();

				while (iter.hasNext()) {
					String key = iter.next();// 获取key
					OperCatalogVersionInfo.SetNoteVersionInfo(user_id, key, cataologVersionInfo.get(key));
				}
			}
			
			// Catalog note counts are refreshed at the end only when the run succeeded.
			if(ireturn == 0){
				OperCatalogInfo.UpdateNoteCount(null);
			}
		}

		return ireturn;
	}

	/**
	 * 下载新的笔记到本地
	 * 
	 * @param catalog_id
	 *            可以为空，表示同步所有目录
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadNoteList(String catalog_id,
			Handler messageHandler, StringBuilder receive) {
		int ireturn = 0;
		long userid = GlobalVar.getUserinfo().user_id;
		// With no catalog_id, every normal catalog of the user whose sync setting is not 'false'
		// is downloaded (a missing setting counts as true), plus the all-zero catalog through the
		// UNION.
		if (StrFun.StringIsNullOrEmpty(catalog_id)) {
			StringBuilder sb = new StringBuilder();
			sb.append("select catalog_id from tb_catalog_info t left join note_dict n on (n.val1=t.catalog_id and n.col_name='");
			sb.append(Const.COL_NAME.CATALOG_SYNC);
			sb.append("') ");
			sb.append(" where t.user_id=").append(userid);
			sb.append(" and t.delete_state=").append(Const.DELETE_STATE.NORMAL);
			sb.append(" and ifnull(n.val1_desc, '");
			sb.append(Boolean.toString(true));
			sb.append("') = '");
			sb.append(Boolean.toString(true));
			sb.append("'");
			sb.append(" union select '");
			sb.append("00000000-0000-0000-0000-000000000000");
			sb.append("' as catalog_id ");
			Cursor cur = SqliteHelper.QuerySql(sb.toString());
			try {
				if (cur != null) {
					int icount = cur.getCount();
					if (icount > 0) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
						    //切换用户退出
					        if(userid != GlobalVar.getUserinfo().user_id){
					        	return R.string.user_switch_sync_stop;
					        }
						    
							if (GlobalVar.cancelProgress) {
								return R.string.user_cancel_oper;
							}
							catalog_id = cur.getString(0);
							// Each catalog is downloaded without the handler, so only this loop's
							// per-catalog progress reaches the caller. The first failure ends the
							// whole run.
							ireturn = DownLoadCatalogNoteList(GlobalVar.getUserinfo().user_id,catalog_id, null, receive);
							if (ireturn != 0) {
								return ireturn;
							}
							cur.moveToNext();
							_SetSyncProgress(messageHandler, icount,
									cur.getPosition() + 1, 0);
						}
					}
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		} else {
			ireturn = DownLoadCatalogNoteList(GlobalVar.getUserinfo().user_id, catalog_id, messageHandler, receive);
		}
		return ireturn;
	}
	
	//同步整个笔记以及笔记涉及的item信息
	private static int _DownLoadItemList(String note_id, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		// The note id is lowercased before any lookup or request. Unless forceRedown is set, the
		// link cursor starts at the local maximum link version.
		String s = note_id.toLowerCase();
		
		boolean do_conflict = true;
		// xitem列表
		long user_id = OperNoteInfo.GetNoteUserId(s);
		ArrayList<NoteXItem> noteXitems = new ArrayList<NoteXItem>();
		int iCurVer = 0;
		if(!forceRedown){
			iCurVer =  OperNoteXItem.GetNoteXItemMaxVer(user_id, s);
		}
		int ireturn = 0;
		// Each page is handled in two passes: the first decides which links need saving and
		// fetches their items, the second writes those links. Paging continues while a page holds
		// 20 links.
		do {
			ireturn = appHttpServer.getInstance().GetNoteXItemList(
					noteXitems, iCurVer, s, user_id, receive);
			if (ireturn == 0) {
				int isize = noteXitems.size();
				NoteXItem nXi = null;
				for (int i = 0; i < isize; i++) {
					if (GlobalVar.cancelProgress) {
						return R.string.user_cancel_oper;
					}

					if (task != null && task.isCancelled()) {
						return R.string.user_cancel_oper;
					}
					
					nXi = noteXitems.get(i);			
					if (nXi.curr_ver > iCurVer) {
						iCurVer = nXi.curr_ver;
					}
					
					NoteXItem local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
					boolean bItemExists = false;
					// An item row is checked only for a local link that the server still shows as
					// normal.
					if(local_nXi != null && nXi.delete_state == Const.DELETE_STATE.NORMAL){
						bItemExists = OperItemInfo.IsExists(local_nXi.item_id);
					}
					
					// A link is skipped only when the local copy exists, is at least as new, and
					// its item row exists. A link the server marks deleted is therefore always
					// written.
					if(local_nXi != null && local_nXi.curr_ver >= nXi.curr_ver && bItemExists){
						nXi.need_download = Const.NEED_DOWNLOAD.NO_NEED;
					}
					else{
						
						nXi.need_download = Const.NEED_DOWNLOAD.NEED;
						// A missing local link is inserted later; an existing one is updated
						// later. The edit_state set here selects the operation in the second pass.
						if(local_nXi == null){
							//如果本地没有，则为新增加的
							nXi.edit_state = Const.EDIT_STATE.NORMAL;
						}
						else{
							//如果本地有，则置为已编辑
							nXi.edit_state = Const.EDIT_STATE.EDITED;
						}
						
						//未删除的Xitem
						if(nXi.delete_state == Const.DELETE_STATE.NORMAL){	
							ireturn = MainPro._DownLoadItemInfo(nXi.item_creator, nXi.item_id, nXi.note_id, do_conflict,forceRedown,needDownItemList,null, receive);
							// A conflict copy is made at most once per note: after the first copy,
							// do_conflict turns false for the rest of this note's items.
							if(ireturn == 230){
								//服务端返回230时先放过
								ireturn = 0;
							}
							else if(ireturn == R.string.do_conflict_copy){
								ireturn = 0;
								do_conflict = false;
							}
							else if(ireturn != 0){
								return ireturn;
							}
						}
					}	
				}
				
				// Links are written only after every item of the page was fetched, so a failed
				// item fetch leaves this page's links unsaved.
				for (int i = 0; i < isize; i++) {
					nXi = noteXitems.get(i);
					if (nXi.need_download == Const.NEED_DOWNLOAD.NEED) {
						nXi.Oper_Source =  Const.OPER_SOURCE.SYN_OPER;
						nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
						if(nXi.edit_state == Const.EDIT_STATE.EDITED){
							ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
						}
						else{
							ireturn = OperNoteXItem.InsertNoteXItem(nXi);
						}
						if (ireturn != 0) {
							return ireturn;
						}
					}
				}
			}
		} while (noteXitems.size() == 20 && ireturn == 0);
		
		if(ireturn == 0){
			// The note's need_download flag is cleared only after all pages succeeded.
			ireturn = OperNoteInfo.UpdateNeedDownLoad(s, Const.NEED_DOWNLOAD.NO_NEED);
		}
		return ireturn;
	}
	
	private static int _DownLoadItemInfo(long createor_id, String item_id, String note_id ,boolean doconflict,ArrayList<ItemInfo> needDownItemList, StringBuilder receive){
		// Shorthand without forced download and without a task to cancel through.
		return _DownLoadItemInfo(createor_id, item_id, note_id ,doconflict,false,needDownItemList,null, receive);
	}
	
	//下载单个item信息，有冲突时复制原笔记
	private static int _DownLoadItemInfo(long createor_id, String item_id, String note_id ,boolean doconflict,boolean forceRedown,ArrayList<ItemInfo> needDownItemList,AsyncTask<?, ?, ?> task, StringBuilder receive){
		ItemInfo item = null;
		boolean bCopy = false;
		// A creator id of 0 is replaced by the current user.
		if (createor_id == 0) {
			createor_id = GlobalVar.getUserinfo().user_id;
		}

		item = new ItemInfo();
		// Both the global cancel flag and the AsyncTask are checked before the request.
		if (GlobalVar.cancelProgress) {
			return R.string.user_cancel_oper;
		}
		
		if (task != null && task.isCancelled()) {
			return R.string.user_cancel_oper;
		}

		int ireturn = 0;

		try {
			ItemInfo local_item = OperItemInfo.GetItemInfo(item_id);
			int iCurVer = 0;
			if (local_item != null) {
				// The local version is sent only when the item file is present; a missing file
				// sends 0, so the full item comes back.
				if(OperItemInfo.fileExists(local_item)){
					iCurVer = local_item.curr_ver;
				}
			}
			// The screen size goes with the request.
			int[] isize = PubFun.getScreenSize(NoteApp.getAppContext());
			ireturn = appHttpServer.getInstance().GetItemInfo(createor_id, item_id,iCurVer, isize[0], isize[1], item, receive);
			if (ireturn == 0) {

				// A locally edited item that the server also returns counts as a conflict. The
				// local note, if still normal, is first copied through _CopyNoteInfo so the local
				// edits survive, and bCopy is set.
				if (doconflict && local_item != null && local_item.edit_state == Const.EDIT_STATE.EDITED) {
					//用于问题诊断
					try{
						// The diagnostic report to the advise service is sent only for one fixed
						// user id and only when the local version is not newer; any failure inside
						// it is ignored.
						if (local_item.curr_ver <= item.curr_ver && local_item.user_id == 911397) {
							String questno = PubFun.GetGUID();
							String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
							StringBuilder quest = new StringBuilder();
							quest.append("发生冲突复制:").append(local_item.item_id).append(" curr_ver").append(local_item.curr_ver);
							quest.append(receive.toString());
							StringBuilder receive2 = new StringBuilder();
							adviseCom.getInstance().AddNewAdvise("demo_user_0001", questno, receive.toString(),appver, receive2);
						}
					}
					catch(Exception e){
						
					}
					
					//如果有冲突，则复制原笔记
					NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
					if (note != null && note.delete_state == Const.DELETE_STATE.NORMAL) {
						ireturn = _CopyNoteInfo(note);
						if (ireturn != 0) {
							return ireturn;
						}
						bCopy = true;
					}
				}
				
				//是否下载文件
				if(needDownItemList == null){
					ireturn = appHttpServer.getInstance().DownItemFile(createor_id, item, task, receive);
					if (ireturn != 0) {
						return ireturn;
					}
				}
				else{
					//笔记的首个item放第一个，否则放最后一个
					NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
					if(note.first_item.equals(item.item_id)){
						needDownItemList.add(0, item);
					}else{
						needDownItemList.add(item);
					}
				}

				// An empty item_id in the reply is only logged and nothing is saved.
				if (!StrFun.StringIsNullOrEmpty(item.item_id)) {
					item.Oper_Source =  Const.OPER_SOURCE.SYN_OPER;
					item.conflict_state = Const.CONFLICT_STATE.NORMAL;
					if (local_item != null) {
						ireturn = OperItemInfo.UpdateItemInfo(item);
					} else {
						ireturn =  OperItemInfo.InsertItemInfo(item);
					}
					// A save that followed a conflict copy returns do_conflict_copy instead of 0,
					// so callers can stop copying further items of this note.
					if(ireturn == 0 && bCopy){
						ireturn = R.string.do_conflict_copy;
					}
				} else {
					Log.v("MainPro._DownLoadItemInfo", "未获取到itemInfo");
				}
			}
			else if((ireturn == 230) && forceRedown && (needDownItemList != null)){
				needDownItemList.add(local_item);
			}
		} catch (Exception e) {
			Log.v("MainPro._DownLoadItemInfo", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_item_error;
		}

		return ireturn;
	}
	
	
	/**
	 * 下载需要下载的笔记内容
	 * 
	 * @param catalog_id
	 *            可以为空，表示所有目录
	 * @param note_id
	 *            可以为空，表示目录下所有需要下载的笔记
	 * @param messageHandler
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadItemList(String catalog_id,String note_id,
			Handler messageHandler, StringBuilder receive) {
		int ireturn = 0;
		// With no note_id, every normal note of the current user still marked NEED (optionally
		// only in one catalog) is fully downloaded. With a note_id, only that note's links and
		// items are downloaded.
		if (StrFun.StringIsNullOrEmpty(note_id)) {
			StringBuilder sb = new StringBuilder();
			sb.append("select note_id from tb_note_info where user_id=")
					.append(GlobalVar.getUserinfo().user_id);
			sb.append(" and need_download=").append(Const.NEED_DOWNLOAD.NEED);
			sb.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);

			if (!StrFun.StringIsNullOrEmpty(catalog_id)) {
				// 转义单引号，防止SQL注入
				sb.append(" and catalog_id='").append(catalog_id.replace("'", "''")).append("' ");
			}
			Cursor cur = SqliteHelper.QuerySql(sb.toString());
			try {
				if (cur != null && cur.getCount() > 0) {
					int icount = cur.getCount();
					if (icount > 0) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							if (GlobalVar.cancelProgress) {
								return R.string.user_cancel_oper;
							}
							// A failed note is skipped and its error discarded, so one bad note
							// does not stop the rest; progress is reported only after successful
							// notes.
							ireturn = DownLoadNoteFull(cur.getString(0), null,false,null, receive);
							if (ireturn != 0) {
								cur.moveToNext();
								ireturn = 0;
							}else{
								cur.moveToNext();
								_SetSyncProgress(messageHandler, icount,
										cur.getPosition() + 1, 0);
							}
						}
					}
				}
			} finally {
				PubFun.CloseCursor(cur);
			}
		} else {
			ireturn = _DownLoadItemList(note_id, null, false,null, receive);
		}
		return ireturn;
	}
	
	/**
	 * 同步某个笔记的所有的信息
	 * 
	 * @param note_id
	 * @param task
	 * @param receive
	 * @return 0 成功，否则为错误码
	 */
	public static int DownLoadNote(String note_id, AsyncTask<?, ?, ?> task,
			StringBuilder receive) {
		// Loads the local note and downloads it without forcing and without a queue list.
		NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
		return DownLoadNote(note, task,false,null, receive);
	}


	//下载单个note
	public static int DownLoadNote(NoteInfo local_note, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		// The server is asked for the header using the local version. 230 is treated like success
		// but sets sameVer.
		NoteInfo note = new NoteInfo();
		boolean sameVer = false;
		int ireturn = appHttpServer.getInstance().GetNoteInfo( note, 		//下载单个NoteInfo形成内存中的实体
				local_note.note_id, local_note.user_id, local_note.curr_ver,
				receive);
		if(ireturn == 0 || ireturn == 230 ){ 	//下载成功
			if (ireturn == 230){
				sameVer = true;
			}
			ireturn = 0;
			// A full download runs when the server is newer, when the local note still needs
			// content, or when forceRedown is set. A note the server marks deleted only has its
			// header saved.
			if (local_note.curr_ver < note.curr_ver || local_note.need_download == Const.NEED_DOWNLOAD.NEED || forceRedown ) {
				//本地版本小于服务器的版本或者是本地数据需要下载或者是强制下载//需要下载完整信息
				if (task!=null && task.isCancelled() ){
					return R.string.user_cancel_oper;
				}
				if (note.delete_state == Const.DELETE_STATE.NORMAL) {
					ireturn = DownLoadNoteFull(local_note.note_id, task, forceRedown, needDownItemList, receive );
					// After a full download, the header is saved only when the reply was not 230.
					if (ireturn == 0 && !sameVer ){
						note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
						note.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
						note.conflict_state = Const.CONFLICT_STATE.NORMAL;
						ireturn = OperNoteInfo.UpdateNoteInfo(note,true);
					}
				} else {
					ireturn = OperNoteInfo.UpdateNoteInfo(note,true);
				}
			} 
		}
		// A successful call that started with 230 returns 230, so callers must treat 230 as a
		// non-error result.
		if (sameVer && ireturn == 0){
			ireturn = 230;
		}
		return ireturn;
	}
	
	//下载完整笔记(包含详细信息)
	public static int DownLoadNoteFull(String note_id, AsyncTask<?, ?, ?> task, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, StringBuilder receive) {
		// One request returns the note header, a page of note-item links and the item data. The
		// first request is flagged by dataCount == 0. The loop repeats while the link page reports
		// a total of 20. JSON errors become get_noteinfo_error.
		int ireturn = 0;
		try {
			NoteInfo note = new NoteInfo();
			note_id = note_id.toLowerCase();
			NoteInfo local_note = OperNoteInfo.GetNoteInfo(note_id); //NoteInfo实体类转换,根据note_id获得本地NoteInfo对象
			long user_id = OperNoteInfo.GetNoteUserId(note_id);		 //根据note_id获得本地比较的user_id
			int dataCount = 0;
			int total = 0;
			int iNoteXItemVer = 0;
			if ( forceRedown ){
				iNoteXItemVer = 0;
			}else{
				iNoteXItemVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
			}
			do {
				// 230 is accepted like 0, and the reply body is parsed in both cases.
				ireturn = appHttpServer.getInstance().GetNoteWithFullInfo( note_id, user_id, local_note.curr_ver, iNoteXItemVer, (dataCount==0) , receive);
				if (ireturn == 0 || ireturn == 230){
					ireturn = 0 ;
					JSONObject json = new JSONObject(receive.toString());//json解析接收的数据
					if (!json.isNull("note")) {	//判断json对象是否为空
						JSONObject njson = json.getJSONObject("note");
						if (!note.loadFromJson(njson))//把得到的JSONObject的值传入note中
							return R.string.get_noteinfo_error;
						// 本地已编辑且版本不低于服务器时保留本地置顶状态
						if (local_note.curr_ver >= note.curr_ver  && local_note.edit_state == Const.EDIT_STATE.EDITED)
							note.is_top = local_note.is_top;
					}
					//服务器版本比本地版本大，下载//需要下载完整信息
					if ( local_note.curr_ver < note.curr_ver || local_note.need_download == Const.NEED_DOWNLOAD.NEED|| forceRedown) {
						// The full content is handled under the same three conditions as in
						// DownLoadNote.
						if (GlobalVar.cancelProgress){
							return R.string.user_cancel_oper;
						}
						if (task!=null && task.isCancelled() ){
							return R.string.user_cancel_oper;
						}
						if (note.delete_state == Const.DELETE_STATE.NORMAL) {
							//处理片段信息
							JSONObject xjson = json.getJSONObject("notexitem");
							total = xjson.getInt("total");
							JSONArray ajson = xjson.getJSONArray("items");
							dataCount = dataCount + ajson.length();
							// The loop runs to the reported total rather than to the array length;
							// a shorter array makes getJSONObject throw, which ends in
							// get_noteinfo_error.
							for (int i = 0 ; i < total; i++){
								JSONObject o = ajson.getJSONObject(i);
								NoteXItem nXi = new NoteXItem() ;
								if (nXi.loadFromJson(o))
									{
									if (nXi.curr_ver > iNoteXItemVer)
										iNoteXItemVer = nXi.curr_ver;
	
									NoteXItem local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
									// A link is written only when it is missing locally or older
									// than the server copy.
									if (local_nXi == null || local_nXi.curr_ver < nXi.curr_ver  ) {
										nXi.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
										nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
										if (local_nXi == null)
											ireturn = OperNoteXItem.InsertNoteXItem(nXi);
										else
											ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
									}
									else 
										ireturn = 0;
									if (ireturn != 0)
										return ireturn;
								}
								else
									return R.string.get_note_x_item_error;
							}
							if (ireturn != 0)
								return ireturn;
							// Items are handled only after every link of the page was saved, and a
							// failure there returns at once.
							ireturn = _HandleItemInfoOfFullNote(user_id, task, note_id, forceRedown, needDownItemList, json, receive);
							if (ireturn !=0)
								return ireturn;
							//更新noteinfo的下载标志
							note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
							note.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
							note.conflict_state = Const.CONFLICT_STATE.NORMAL;
							ireturn = OperNoteInfo.UpdateNoteInfo(note, true);
						} else {
							ireturn = OperNoteInfo.UpdateNoteInfo(note, true);
						}
					}
				}
				// For the next page the cursor is reloaded from the link versions now stored
				// locally.
				if (total == 20)
					iNoteXItemVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
			} while( total == 20 && ireturn == 0 );
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.get_noteinfo_error;
		}
		return ireturn;
	}
	
	private static int _HandleItemInfoOfFullNote(long creater_id, AsyncTask<?, ?, ?> task, final String note_id, boolean forceRedown, ArrayList<ItemInfo> needDownItemList, final JSONObject json, StringBuilder receive ) {
		int ireturn = 0;
		try {
			boolean bCopy = false;
			boolean doconflict = true;
			// Handles the items array of a full-note reply. A locally edited item triggers one
			// conflict copy of the note. Each item is then downloaded or queued, and upserted.
			// Unlike _DownLoadItemInfo, queued items are always appended at the end.
			JSONArray ajson = json.getJSONObject("item").getJSONArray("items");
			int total = ajson.length();
			for (int i = 0 ; i < total; i++){
				JSONObject o = ajson.getJSONObject(i);
				ItemInfo item = new ItemInfo();
				if ( item.loadFromJson(o)){
					ItemInfo local_item = OperItemInfo.GetItemInfo(item.item_id);
					if (doconflict && local_item != null && local_item.edit_state == Const.EDIT_STATE.EDITED){
						// 指定用户发生冲突时上报冲突信息
						try{
							// A diagnostic report goes to the advise service only for one fixed
							// user id; any error inside it is ignored.
							if ( local_item.curr_ver <=item.curr_ver && local_item.user_id == 911397){
								String questno = PubFun.GetGUID();
								String appver =PubFunction.getAppVersionName(NoteApp.getAppContext());
								StringBuilder quest = new StringBuilder();
								quest.append( "发生冲突复制:")
									.append(local_item.item_id)
									.append(" curr_ver")
									.append(local_item.curr_ver);
								
								quest.append(receive.toString());
								StringBuilder receive2 = new StringBuilder();
								adviseCom.getInstance().AddNewAdvise("sample_user01", questno, quest.toString(), appver, receive2);
							}
						}catch (Exception ex){}
						//冲突时复制笔记
						{	
							NoteInfo note = OperNoteInfo.GetNoteInfo(note_id);
							if (note != null){
								if (note.delete_state == Const.DELETE_STATE.NORMAL ){
									ireturn = _CopyNoteInfo( note );
									if (ireturn != 0)
										return ireturn;
									bCopy = true;
								}
							}
						}
					}
					if ( needDownItemList == null )
					{
						ireturn = appHttpServer.getInstance().DownItemFile(creater_id, item,
								task, receive);
						if (ireturn != 0)
							return ireturn;
					}
					else
					{
						needDownItemList.add(item);
					}
					if (!StrFun.StringIsNullOrEmpty(item.item_id)){
						item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
						item.conflict_state = Const.CONFLICT_STATE.NORMAL;
						if (local_item != null){
							ireturn = OperItemInfo.UpdateItemInfo(item);
						}else
							ireturn = OperItemInfo.InsertItemInfo(item);
						// doconflict turns false only after a copy was made and the item saved, so
						// further edited items of the same note do not make another copy.
						if (ireturn == 0 && bCopy)
							doconflict = false;
					}
					if (ireturn != 0)
						return ireturn;
				}
				else
					return R.string.get_item_error;
			}
		}catch(Exception e){
			Log.v("MainPro._DownLoadItemInfo", PubFun.getErrorMessage(e));
			e.printStackTrace();
			ireturn = R.string.get_item_error;
		}
		return ireturn;
	}
	
	//上传所有修改的笔记本
	public static int UpLoadCatalogs(String catalog_id, Handler messageHandler, StringBuilder receive){
		// A user id of -1 leaves out the user filter.
		return UpLoadCatalogs(-1,catalog_id,messageHandler,receive);
	}
	
	//上传所有修改的笔记本
	public static int UpLoadCatalogs(long user_id,String catalog_id, Handler messageHandler, StringBuilder receive){
		int ireturn = 0;
		// Progress starts at 0 of 4 steps.
		_SetSyncProgress(messageHandler,
				4, 0,
				R.string.uploading_notes);
		// 获取所有创建的修改的笔记本实体，并放到List对象中
		StringBuilder sb = new StringBuilder();
		// Selects edited catalogs whose sync setting is not 'false' (a missing row counts as
		// true), for one user when user_id > 0, and for one catalog when given.
		sb.append("select c.* ");
		sb.append("from tb_catalog_info c ");
		sb.append("left join ")
		.append("note_dict")
		.append(" n ");
		sb.append("on");
		sb.append(" (n.");
		sb.append( "val1"	).append("=c.").append("catalog_id"	).append(" and n.col_name='").append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sb.append(" where c.");
		sb.append("edit_state").append("=" ).append(Const.EDIT_STATE.EDITED);
		if ( user_id > 0 ){
			sb.append(" and c.").append("user_id"	).append(" = ").append(user_id);
		}
		sb.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc")
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sb.append(" and c.").append("catalog_id"	).append("='").append(catalog_id.replace("'", "''")).append("'");
		}
		Cursor cur = SqliteHelper.QuerySql(sb.toString());// 获取编辑状态修改的笔记本集合
		// A null cursor returns 0 with nothing uploaded.
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return ireturn;
		}
		try {

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				ArrayList<CatalogInfo> tagetCatalogs = new ArrayList<CatalogInfo>();
				CatalogInfo cata;
				while (!cur.isAfterLast()) {
					cata = new CatalogInfo();
					cata.LoadFormCursor(cur);
					tagetCatalogs.add(cata); 
					cur.moveToNext();
				}
				// A failed upload moves on to the next catalog; only a failed version update stops
				// the loop. The result is the last catalog's outcome.
				for (int i = 0; i < tagetCatalogs.size(); i++) {
					cata = tagetCatalogs.get(i);
					ireturn = appHttpServer.getInstance().UpLoadCatalog(cata,receive);
					if (ireturn == 0) {

						JSONObject json;
						json = new JSONObject(receive.toString());
						// The version the server assigned is stored locally so the row is no
						// longer seen as pending.
						int curr_ver = json.getInt("curr_ver");
						ireturn = OperCatalogInfo.UpdateCurrVer(cata.catalog_id, curr_ver);
						if (ireturn != 0)
							break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ireturn = R.string.json_error;
		}finally{
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	private static ArrayList<NoteInfo> _getEditedNotes(String catalog_id, long user_id){
		// Collects edited notes in catalogs not disabled for sync, for one user when user_id >= 0.
		// Notes deleted before they were ever uploaded (curr_ver <= 0) are left out, since the
		// server has no copy to delete.
		ArrayList<NoteInfo> notes = new ArrayList<NoteInfo>();
		//1、获取所有修改过的笔记实体
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("select t.* ");
		sqlcmd.append("from ").append(	"tb_note_info"	).append(" t ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1"	)
			.append("=t.")
			.append("catalog_id"	)
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append(" where t.").append(	"edit_state"	).append("=").append(Const.EDIT_STATE.EDITED);
		if (user_id >= 0 )
			sqlcmd.append(" and t.").append( "user_id"	).append("=").append(user_id);
		sqlcmd.append(" and ifnull(")
				.append("n.")
				.append( "val1_desc"	)
				.append(", '")
				.append(Boolean.toString(true))
				.append("') = '")
				.append(Boolean.toString(true))
				.append("'");
		sqlcmd.append(" and not (")
				.append("t.")
				.append(	"delete_state"	)
				.append("=")
				.append(Const.DELETE_STATE.DELETE)
				.append(" and t.")
				.append(	"curr_ver"	).append(" <=0)");
		if (!StrFun.StringIsNullOrEmpty(catalog_id))
			sqlcmd.append(" and t.").append("catalog_id"	).append(" = '").append(catalog_id.replace("'", "''")).append("'");
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString() );
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return notes;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				NoteInfo note;
				while (!cur.isAfterLast()) {
					note = new NoteInfo();
					note.LoadFormCursor(cur);
					notes.add(note);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return notes;
	}
	private static ArrayList<NoteXItem> _getEditedNoteXitems(String catalog_id,String note_id, long user_id){
		// Collects edited link rows whose item already has a server version (i.curr_ver > 0), so
		// links go up only after their items. Deleted links that were never uploaded are left out.
		// DISTINCT removes duplicates caused by the joins.
		ArrayList<NoteXItem> nXis = new ArrayList<NoteXItem>();
		StringBuilder sqlcmd = new StringBuilder() ;
		sqlcmd.append("select distinct x.* ");
		sqlcmd.append( "from ").append("tb_note_x_item").append( " x ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "t.").append( "note_id"	).append("=x.").append( "note_id"	).append(" ");
		sqlcmd.append( "left join ").append( "tb_item_info").append( " i on ");
		sqlcmd.append( "i.").append( "item_id"	).append("=x.").append( "item_id"	).append(" ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append( "where " ).append( "x.").append( 	"edit_state").append("=" ).append( Const.EDIT_STATE.EDITED);
		sqlcmd.append( " and " ).append( "i.").append( 	"curr_ver"	).append(" >0 ");
		if (user_id >= 0 )
			sqlcmd.append(" and x.").append( 	"user_id"	).append("=").append( user_id);
		sqlcmd.append(" and ifnull(")
				.append("n.")
				.append( "val1_desc"	)
				.append(", '")
				.append(Boolean.toString(true))
				.append("') = '")
				.append(Boolean.toString(true))
				.append("'");
		sqlcmd.append(" and not (")
				.append("x.")
				.append(	"delete_state"	)
				.append("=")
				.append(Const.DELETE_STATE.DELETE)
				.append(" and x.")
				.append(	"curr_ver"	).append(" <=0)");
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t. " ).append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t. " ).append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString() );
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return nXis;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				NoteXItem nXi;
				while (!cur.isAfterLast()) {
					nXi = new NoteXItem();
					nXi.LoadFormCursor(cur);
					nXis.add(nXi);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return nXis;
	}
	
	private static ArrayList<ItemInfo> _getEditedItems(String catalog_id,String note_id, long user_id){
		// Collects edited items joined to their normal link rows, with the link's note_id as an
		// extra column. Deleted items that were never uploaded are left out.
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		StringBuilder sqlcmd = new StringBuilder();
		
		sqlcmd.append("select i.* , x.");
		sqlcmd.append( "note_id");	
		sqlcmd.append( " from ").append( "tb_item_info").append( " i ");
		sqlcmd.append( "left join ").append( "tb_note_x_item").append( " x on ");
		sqlcmd.append( "x.").append( "item_id"	).append( "=i.").append("item_id"	).append( " ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "x.").append( "note_id"	).append( "=t.").append( "note_id").append( " ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")	
			.append("(n.")
			.append( 	"val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append("where " ).append( "i.").append("edit_state"	).append("=" ).append( Const.EDIT_STATE.EDITED);
		
		if (user_id >= 0 )
		{
			sqlcmd.append(" and x.").append( "user_id"	).append("=").append( user_id);
		}
		sqlcmd.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc"	)
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		
		sqlcmd.append(" and not (i.").append("delete_state"	).append("=").append(Const.DELETE_STATE.DELETE);
		sqlcmd.append(" and i.").append( "curr_ver"	).append( " <=0)");
		sqlcmd.append( " and x.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t.").append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t.").append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return items;
		}
		
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				ItemInfo item;
				while (!cur.isAfterLast()) {
					item = new ItemInfo();
					item.LoadFormCursor(cur);
					items.add(item);
					cur.moveToNext();
				}
			}	
		}finally{
			PubFun.CloseCursor(cur);
		}
		return items;
	}	
	
	private static ItemInfo _getEditedItem(String catalog_id,String note_id, long user_id){
		// Returns at most one edited item that is linked through a normal link to a normal note in
		// a sync-enabled catalog; a negative user id falls back to the current user. _UpLoadItems
		// loops until this returns null, so every pass must drop the chosen item from this result.
		ItemInfo item = null;
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append( "select i.* , x.");
		sqlcmd.append( "note_id").append( " from ");
		sqlcmd.append( "tb_item_info").append( " i ");
		sqlcmd.append( "left join ").append( "tb_note_x_item").append( " x on ");
		sqlcmd.append( "x.").append("item_id"	).append( "=i.").append( "item_id"	).append( " ");
		sqlcmd.append( "left join ").append( "tb_note_info").append( " t on ");
		sqlcmd.append( "x.").append("note_id"	).append( "=t.").append( "note_id"	).append(" ");
		sqlcmd.append("left join ").append("note_dict").append(" n on ")
			.append("(n.")
			.append( "val1")
			.append("=t.")
			.append("catalog_id")
			.append(" and n.col_name='")
			.append(Const.COL_NAME.CATALOG_SYNC).append("') ");
		sqlcmd.append("where " ).append( "i.").append( "edit_state"	).append("=" ).append( Const.EDIT_STATE.EDITED);
		if (user_id >= 0 )
			sqlcmd.append(" and x.").append("user_id"	).append("=").append( user_id);
		else{
			sqlcmd.append(" and x.").append( "user_id"	).append("=").append(GlobalVar.getUserinfo().user_id) ;
		}
		sqlcmd.append(" and ifnull(")
			.append("n.")
			.append( "val1_desc"	)
			.append(", '")
			.append(Boolean.toString(true))
			.append("') = '")
			.append(Boolean.toString(true))
			.append("'");
		sqlcmd.append(" and not (i.").append( 	"delete_state"	)
		.append("=").append( Const.DELETE_STATE.DELETE	)
		.append(" and i.").append(	"curr_ver"	).append( " <=0)" );
		sqlcmd.append( " and x.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		sqlcmd.append( " and t.").append( "delete_state").append( " = ").append( Const.DELETE_STATE.NORMAL);
		if (!StrFun.StringIsNullOrEmpty(catalog_id)){
			sqlcmd.append( " and t.").append( "catalog_id"	).append( " = '" ).append( catalog_id.replace("'", "''")).append( "' ");
		}
		if (!StrFun.StringIsNullOrEmpty(note_id)){
			sqlcmd.append( " and t.").append( "note_id"	).append( " = '" ).append( note_id.replace("'", "''")).append( "' ");
		}
		sqlcmd.append( " limit 0,1");
		Cursor cur = SqliteHelper.QuerySql(	sqlcmd.toString());
		if (cur == null)
		{
			PubFun.CloseCursor(cur);
			return item;
		}
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					item = new ItemInfo();
					item.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		}finally{
			PubFun.CloseCursor(cur);
		}
		return item;
		
	}



    private static int _UpLoadItems(String catalog_id, String note_id, long user_id, Handler messageHandler, boolean skipUploading, StringBuilder receive) {
        // Uploads edited items one at a time until _getEditedItem finds none. A missing file is
        // resaved and skipped. An item already on the server is first reconciled with the server
        // copy. The item is then uploaded and its new version stored. Most failures return at
        // once.
        int ireturn = 0;

        ArrayList<String> conflictnotes = new ArrayList<String>();
        ItemInfo item;

        while (true) {
            item = _getEditedItem(catalog_id, note_id, user_id);
            if (item == null)
                return ireturn;
            // Items whose note already has a queued upload task are left to that task when
            // skipUploading is set, and the pass ends there since the same item would come back.
            if (UploadNoteController.getInstance().containsTask(item.note_id, true) && skipUploading)
                return ireturn;

            // A missing local file cannot be uploaded; the row is resaved with sync as its source
            // and the loop moves on.
            if (!OperItemInfo.fileExists(item)) {
                item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                ireturn = OperItemInfo.UpdateItemInfo(item);

                try {
                    // A diagnostic report goes to the advise service only for one fixed user id;
                    // any error inside it is ignored.
                    if (item.user_id == 911397L) {
                        String questno = PubFun.GetGUID();
                        String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
                        StringBuilder receive2 = new StringBuilder();
                        StringBuilder sbPath = new StringBuilder();
                        PubFunction.getNoteDocumentPath(MainPro.GetUserName(item.user_id), sbPath);
                        sbPath.append(item.item_id).append(".").append(item.item_ext);

                        adviseCom
                                .getInstance()
                                .AddNewAdvise("demo_user01", questno, "文件未找到" + sbPath.toString(), appver,
                                        receive2);
                    }
                } catch (Exception e) {

                }

                continue;
            }

            if (item.curr_ver > 0) {
                // conflictnotes holds notes that were already copied in this run, so later items
                // of the same note skip the conflict check.
                boolean doconflict = (conflictnotes.indexOf(item.note_id) < 0);
                ireturn = _DownLoadItemInfo(item.creator_id, item.item_id, item.note_id, doconflict, null, receive);
                // 230 and 404 from the reconcile step count as success. 403 resaves the row with
                // sync as its source and skips the upload.
                if (ireturn == 230 || ireturn == 404)
                    ireturn = 0;
                if (ireturn == 403) {
                    item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                    ireturn = OperItemInfo.UpdateItemInfo(item);
                    continue;
                }
            }
            if (ireturn == 0) {
                // The true flag is used only for an unencrypted first item of a type-12 (text)
                // note. Example: encrypt_flag 0, first_item equal to this item, and note_type 12
                // select UpLoadItem(..., true).
                if (item.encrypt_flag == 0 && OperNoteInfo.GetNoteFirstItem(item.note_id).equals(item.item_id)
                        && OperNoteInfo.GetNoteType(item.note_id) == 12) {
                    ireturn = appHttpServer.getInstance().UpLoadItem(item, true, receive);
                } else
                    ireturn = appHttpServer.getInstance().UpLoadItem(item, false, receive);

                if (ireturn == 0) {
                    boolean IsUpdateNoteEditState = false;
                    // The note's edit state is updated only when no upload task is queued for the
                    // note, so a queued task still finds it pending.
                    if (!UploadNoteController.getInstance().containsTask(item.note_id))
                        IsUpdateNoteEditState = true;

                    ireturn = OperItemInfo.UpdateCurrVer(item.item_id, item.curr_ver, IsUpdateNoteEditState);
                    // This break is the only way past the loop; it is then reached with a non-null
                    // item.
                    if (ireturn != 0)
                        break;
                } else {
                    Log.v("MainPro.UpLoadItemInfo()", " item_id = " + item.item_id + " iRetCode = " + ireturn
                            + " json = " + receive);
                    return ireturn;
                }
            } else if (ireturn == R.string.do_conflict_copy) {
                conflictnotes.add(item.note_id);
                ireturn = 0;
                continue;
            } else
                return ireturn;
        }
        if (item.user_id == 911397L) {
            String questno = PubFun.GetGUID();
            String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
            StringBuilder receive2 = new StringBuilder();
            adviseCom.getInstance().AddNewAdvise("demo_user01", questno,
                    receive.append(" DATA:id ").append(item.item_id).append(" currver ").append(item.curr_ver)
                            .toString(), appver, receive2);
        }

        return ireturn;
    }

    /**
     * 上传笔记,包括跟笔记相关的条目信息都一起上传
     */
    private static int _UpLoadNotes(String catalog_id, Handler messageHandler, StringBuilder receive, long user_id) {
        // Uploads in dependency order: items, then note headers, then links, reporting steps 1 to
        // 3 of 4. Notes with a queued upload task are skipped at every stage.
        int i, ireturn = 0;
        NoteInfo note;
        NoteXItem nXi;
        try {
            _SetSyncProgress(messageHandler, 4, 1, R.string.uploading_items);

            ireturn = _UpLoadItems(catalog_id, null, user_id, messageHandler, true, receive);

            if (ireturn == 0) {
                ArrayList<NoteInfo> notes = _getEditedNotes(catalog_id, user_id);
                _SetSyncProgress(messageHandler, 4, 2, R.string.uploading_notes);

                if (notes.size() > 0) {
                    for (i = 0; i < notes.size(); i++) {
                        note = notes.get(i);
                        if (UploadNoteController.getInstance().containsTask(note.note_id, true)) {
                            continue;
                        }
                        // A failed note upload is logged. On 409 the server header is fetched and
                        // any error from that is dropped. Other codes stay in ireturn until the
                        // next note overwrites them, so only the last note's result decides
                        // whether the link stage runs.
                        ireturn = appHttpServer.getInstance().UpLoadNotes(note, receive);
                        if (ireturn != 0) {
                            Log.v("MainPro.UpLoadNotes()", "note_id = " + note.note_id + " errMsg = "
                                    + receive.toString());
                            if (ireturn == 409) {
                                ireturn = DownLoadNoteInfo(note.user_id, note.note_id, receive);
                                if (ireturn != 0)
                                    ireturn = 0;
                            }
                        } else {
                            // After a successful upload the new version is stored, then the note's
                            // links are refreshed from the server.
                            JSONObject json = new JSONObject(receive.toString());
                            int curr_ver = json.getInt("curr_ver");
                            ireturn = OperNoteInfo.UpdateCurrVer(note.note_id, curr_ver);
                            if (ireturn != 0)
                                return ireturn;

                            ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                        }
                    }
                }
                if (ireturn == 0) {
                    _SetSyncProgress(messageHandler, 4, 3, R.string.uploading_note_x_items);

                    ArrayList<NoteXItem> nXis = _getEditedNoteXitems(catalog_id, null, user_id);
                    if (nXis.size() > 0) {
                        for (i = 0; i < nXis.size(); i++) {
                            nXi = nXis.get(i);
                            if (UploadNoteController.getInstance().containsTask(nXi.note_id, true)) {
                                continue;
                            }
                            ireturn = appHttpServer.getInstance().UpLoadNoteXItems(nXi, receive);
                            if (ireturn == 0) {
                                JSONObject json = new JSONObject(receive.toString());
                                int curr_ver = json.getInt("curr_ver");
                                ireturn = OperNoteXItem.UpdateCurrVer(nXi.note_id, nXi.item_id, curr_ver);
                                if (ireturn != 0)
                                    return ireturn;
                            } else {
                                Log.v("MainPro.UpLoadNoteXItems()", "note_id = " + nXi.note_id + " item_id = "
                                        + nXi.item_id + " errMsg = " + receive.toString());
                                // A 409 on a link refreshes the note's links from the server; any
                                // other failure is logged and reset to 0.
                                if (ireturn == 409) {
                                    ireturn = _DownNoteXItems(nXi.user_id, nXi.note_id, receive);
                                    if (ireturn != 0)
                                        return ireturn;
                                }
                                ireturn = 0;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }

        return ireturn;
    }

    /**
     * 上传某条笔记及其条目
     */
    public static int UploadNote(String note_id, StringBuilder receive) {
        // Uploads one note's items, its header when the note is edited, and then its edited links.
        // Unlike the batch upload it does not skip notes with a queued task. A missing note
        // returns 0 and does nothing.
        int i, ireturn = 0;
        NoteInfo note;
        NoteXItem nXi;

        try {
            note = OperNoteInfo.GetNoteInfo(note_id);
            if (note == null) {
                ireturn = 0;
            } else {
                ireturn = _UpLoadItems(null, note_id, note.user_id, null, false, receive);
                if (ireturn == 0 && note != null && note.edit_state == Const.EDIT_STATE.EDITED) {
                    ireturn = appHttpServer.getInstance().UpLoadNotes(note, receive);
                    if (ireturn != 0) {
                        Log.v("MainPro.UpLoadNotes()", "note_id = " + note.note_id + " errMsg = " + receive.toString());
                        // A 409 fetches the server header, and that call's result becomes the
                        // return code.
                        if (ireturn == 409) {
                            ireturn = DownLoadNoteInfo(note.user_id, note.note_id, receive);
                        }
                    } else {
                        JSONObject json = new JSONObject(receive.toString());
                        int curr_ver = json.getInt("curr_ver");
                        boolean needUpdateEditState;
                        // The note's edit state is cleared only when no upload task is queued for
                        // it.
                        if (UploadNoteController.getInstance().containsTask(note.note_id))
                            needUpdateEditState = false;
                        else
                            needUpdateEditState = true;
                        ireturn = OperNoteInfo.UpdateCurrVer(note_id, curr_ver, needUpdateEditState);
                        if (ireturn != 0)
                            return ireturn;

                        ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                    }
                }
                // Links are selected for this note with no user filter (-1).
                ArrayList<NoteXItem> nXis = _getEditedNoteXitems(null, note_id, -1);
                if (ireturn == 0 && nXis.size() > 0) {
                    for (i = 0; i < nXis.size(); i++) {
                        nXi = nXis.get(i);
                        ireturn = appHttpServer.getInstance().UpLoadNoteXItems(nXi, receive);
                        if (ireturn == 0) {
                            JSONObject json = new JSONObject(receive.toString());
                            int curr_ver = json.getInt("curr_ver");
                            boolean IsUpdateNoteEditState = false;
                            if (!UploadNoteController.getInstance().containsTask(note_id))
                                IsUpdateNoteEditState = true;
                            ireturn = OperNoteXItem.UpdateCurrVer(note_id, nXi.item_id, curr_ver, IsUpdateNoteEditState);
                            if (ireturn != 0)
                                return ireturn;
                        } else {
                            Log.v("MainPro.UpLoadNoteXItems()", "note_id = " + nXi.note_id + " item_id = " + nXi.item_id
                                    + " errMsg = " + receive.toString());
                            if (ireturn == 409) {
                                ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                                if (ireturn != 0)
                                    return ireturn;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            ireturn = R.string.json_error;
        }

        return ireturn;
    }

    /**
     * 上传笔记
     *
     * @param catalog_id
     * @param messageHandler
     * @param receive
     * @return
     */
    public static int UpLoadNotes(String catalog_id, Handler messageHandler, StringBuilder receive) {

        return _UpLoadNotes(catalog_id, messageHandler, receive, -1);
    }

    /**
     * 上传笔记
     *
     * @param catalog_id
     * @param messageHandler
     * @param receive
     * @param user_id
     * @return
     */
    public static int UpLoadNotes(String catalog_id, Handler messageHandler, long user_id, StringBuilder receive) {
        return _UpLoadNotes(catalog_id, messageHandler, receive, user_id);
    }

    /**
     * Pulls links newer than the local maximum for the note and updates only local links that
     * exist, are normal on the server, and are older locally. It does not insert new links or
     * apply deletions.
     */
    private static int _DownNoteXItems(long user_id, String note_id, StringBuilder receive) {
        ArrayList<NoteXItem> noteXitems = new ArrayList<NoteXItem>();
        int i, isize;
        int ireturn;
        int iCurVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
        NoteXItem nXi, local_nXi;

        do {
            ireturn = appHttpServer.getInstance().GetNoteXItemList(noteXitems, iCurVer, note_id, user_id, receive);
            if (ireturn == 0) {
                isize = noteXitems.size();
                for (i = 0; i < isize; i++) {
                    nXi = noteXitems.get(i);
                    if (nXi.curr_ver > iCurVer)
                        iCurVer = nXi.curr_ver;
                    local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
                    if (nXi.delete_state == Const.DELETE_STATE.NORMAL && local_nXi != null
                            && local_nXi.curr_ver < nXi.curr_ver) {
                        nXi.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                        nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
                        ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                    }
                }
            }
        } while (noteXitems.size() == 20 && ireturn == 0);

        return ireturn;
    }

    /**
     * 注册用户,注册后没有处理数据库
     *
     * @param username
     * @param password
     * @param nickname
     * @param errMsg
     * @return
     */
    public static int UserRegister(String username, String password, String nickname, StringBuilder errMsg) {
        // errMsg is cleared and, on failure, filled with the server's reply; nothing is written to
        // the database.
        errMsg.delete(0, errMsg.length());
        StringBuilder receive = new StringBuilder();
        int iret = uapServer.UserRegister(username, password, nickname, receive);
        if (iret != 0) {
            errMsg.append(receive);
        }
        return iret;
    }

    /**
     * 用户名密码登录: 通行证登录后登录便签服务器，并保存是否记住帐号、自动登录
     */
    public static int UserLogin(String username, String password, boolean is_save_account, boolean is_auto_login, StringBuilder errMsg) {
        errMsg.delete(0, errMsg.length());
        StringBuilder receive = new StringBuilder();
        // Passport login first; its sid and uid feed _LoginApp, which sets the current user.
        int iret = uapServer.UserLogin(username, password, receive);
        if (iret != 0) {
            errMsg.append(receive);
            return iret;
        }
        try {
            JSONObject jobj = new JSONObject(receive.toString());
            iret = _LoginApp(jobj.getString("sid"), username, jobj.getLong("uid"));
        } catch (JSONException e) {
            iret = R.string.json_error;
        }
        if (iret == 0) {
            com.nd.android.note.entity.UserInfo userinfo = GlobalVar.getUserinfo();
            userinfo.is_save_account = is_save_account;
            userinfo.is_auto_login = is_auto_login;
            // The save and auto-login choices are applied to the user now in GlobalVar. The
            // password is kept only when the account is to be remembered.
            userinfo.pass_word = is_save_account ? password : "";
            iret = OperUserInfo.SetUserInfo(userinfo);
        }
        return iret;
    }

    /**
     * 修改纯文本笔记
     *
     * @param note
     * @return
     */
    public static int ModifyTextNote(NoteInfo note) {
        // Forces the text type and extension before saving, like AddTextNote.
        note.note_type = 12;
        note.file_ext = Const.FILE_EXT.TXT;

        return _ModifyNote(note);
    }

    /**
     * 修改HTML、混排笔记
     *
     * @param note
     * @return
     */
    public static int ModifyHtmlNote(NoteInfo note) {
        return _ModifyNote(note);
    }

    /**
     * Linear search by item_id; returns null when absent.
     */
    private static ItemInfo _getItem(ArrayList<ItemInfo> items, String item_id) {
        ItemInfo it = null;
        int i;
        ItemInfo item;
        int isize;
        isize = items.size();

        for (i = 0; i < isize; i++) {
            item = items.get(i);
            if (item.item_id.equals(item_id)) {
                it = item;
                break;
            }
        }

        return it;
    }

    /**
     * Applies an edited note inside one transaction by comparing items with original_items (the
     * clones from GetNoteInfo). Example: originals [A, B, C], items [A', C, D] with A' edited and
     * D new. A is updated and D inserted; B's link is deleted; the link orders become A 0, C 1, D
     * 2.
     */
    private static int _ModifyNote(NoteInfo note) {
        int ireturn = 0;
        int i, ilen;
        ItemInfo item, oitem;
        NoteXItem nXi, nXi1;
        ArrayList<ItemInfo> items;
        ArrayList<ItemInfo> oitems;
        SqliteHelper.beginTransaction();
        try {
            // items must not be empty; an empty list ends in modify_note_error through the catch.
            note.first_item = note.items.get(0).item_id;
            note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            note.note_size = 0;

            items = note.items;
            oitems = note.original_items;
            ilen = items.size();
            for (i = 0; i < ilen; i++) {
                item = items.get(i);
                note.note_size += item.item_size;
                oitem = _getItem(oitems, item.item_id);
                // Every current item is removed from oitems, edited or not, so whatever is left
                // afterwards was removed by the user. An unedited item missing from oitems removes
                // nothing.
                if (item.edit_state == Const.EDIT_STATE.EDITED) {
                    item.modify_time = note.modify_time;
                    if (oitem == null) {
                        item.user_id = note.user_id;
                        item.creator_id = GlobalVar.getUserinfo().user_id;
                        item.create_time = note.modify_time;
                        item.encrypt_flag = note.encrypt_flag;
                        ireturn = OperItemInfo.InsertItemInfo(item);
                    } else {
                        oitems.remove(oitem);
                        item.user_id = note.user_id;
                        ireturn = OperItemInfo.UpdateItemInfo(item);
                    }
                    if (ireturn != 0)
                        return ireturn;
                } else {
                    oitems.remove(oitem);
                }
            }
            ilen = oitems.size();
            for (i = 0; i < ilen; i++) {
                item = oitems.get(i);
                nXi = OperNoteXItem.GetNoteXItem(note.note_id, item.item_id);
                if (nXi != null) {
                    // A link already on the server (curr_ver > 0) is soft-deleted so the deletion
                    // can be uploaded; a link never uploaded is removed outright.
                    if (nXi.curr_ver > 0) {
                        nXi.delete_state = Const.DELETE_STATE.DELETE;
                        nXi.modify_time = note.modify_time;
                        ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                    } else
                        ireturn = OperNoteXItem.DeletenXi(nXi.note_id, nXi.item_id);
                    if (ireturn != 0)
                        return ireturn;
                }
            }
            ilen = items.size();

            for (i = 0; i < ilen; i++) {
                item = items.get(i);
                nXi = OperNoteXItem.GetNoteXItem(note.note_id, item.item_id);
                // Links whose order changed are updated to their new position, and items without a
                // link get a new one.
                if (nXi != null && nXi.item_order != i) {
                    nXi.item_order = i;

                    nXi.modify_time = note.modify_time;
                    ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                } else if (nXi == null) {
                    nXi1 = new NoteXItem();
                    nXi1.item_order = i;
                    nXi1.user_id = note.user_id;
                    nXi1.note_id = note.note_id;
                    nXi1.item_id = item.item_id;
                    nXi1.item_creator = GlobalVar.getUserinfo().user_id;
                    nXi1.catalog_belong_to = note.catalog_id;
                    nXi1.create_time = note.modify_time;
                    nXi1.modify_time = note.modify_time;
                    ireturn = OperNoteXItem.InsertNoteXItem(nXi1);
                }
                if (ireturn != 0)
                    return ireturn;

            }
            // The early returns above still pass through the finally block with their nonzero
            // code.
            ireturn = OperNoteInfo.UpdateNoteInfo(note);
            if (ireturn == 0)
                ireturn = OperCatalogInfo.UpdateNoteCount(note.catalog_id, note.user_id);
        } catch (Exception e) {
            e.printStackTrace();
            ireturn = R.string.modify_note_error;
        } finally {
            SqliteHelper.endTransaction(ireturn);
        }

        return ireturn;

    }

    public static int GetUnSyncCount(String catalog_id) {
        // Counts edited notes of the current user in catalogs not disabled for sync, without
        // deleted notes that were never uploaded, optionally in one catalog.
        int icount = 0;
        StringBuilder sqlcmd = new StringBuilder();
        StringBuilder con = new StringBuilder();
        Cursor cur;
        con.append(" where c.user_id = ").append(GlobalVar.getUserinfo().user_id);
        con.append(" and c.edit_state=").append(Const.EDIT_STATE.EDITED);
        con.append(" and ifnull(n.val1_desc, '").append(Boolean.toString(true)).append("')='")
                .append(Boolean.toString(true)).append("' ");
        con.append(" and not (c.delete_state=").append(Const.DELETE_STATE.DELETE).append(" and c.curr_ver <=0)");
        if (!StrFun.StringIsNullOrEmpty(catalog_id))
            // quotes are doubled so the id stays inside its SQL string literal
            con.append(" and c.catalog_id='").append(catalog_id.replace("'", "''")).append("' ");

        sqlcmd
                .append("select count(*) as cnt from tb_note_info c left join note_dict n on (c.catalog_id=n.val1 and n.col_name='")
                .append(Const.COL_NAME.CATALOG_SYNC).append("') ");
        sqlcmd.append(con.toString());
        cur = SqliteHelper.QuerySql(sqlcmd.toString());
        try {
            if (cur != null) {
                // count(*) always yields one row, so reading the first row is enough.
                cur.moveToFirst();
                icount = cur.getInt(0);
            }
        } finally {
            PubFun.CloseCursor(cur);
        }

        return icount;
    }

    /**
     * 获取新增笔记列表
     *
     * @param notes
     * @param offset
     * @param receive
     * @return
     */
    public static int GetNewNoteList(ArrayList<Object> notes, int offset, StringBuilder receive) {
        // Same as the four-argument form with onlyDown false.
        return GetNewNoteList(notes, offset, receive, false);
    }




	/**
	 * 从服务器获取最新笔记并更新到本地,不足 offset+20 条时用本地笔记补足
	 * 
	 * @param notes 返回的笔记列表
	 * @param offset 已有的笔记数,本次共取 offset+20 条
	 * @param receive
	 * @param onlyDown 为 true 时只下载,不填充 notes
	 * @return
	 */
	public static int GetNewNoteList(ArrayList<Object> notes, int offset, StringBuilder receive, boolean onlyDown) {
		// Requests offset + 20 of the newest server notes and saves any that are newer locally.
		// Visible ids are collected; local notes fill any shortfall, and the final list is read
		// back from the database. Example: offset 20 requests 40; if 30 are visible, the 10 newest
		// other local notes are added.
		int rCount = offset + 20;
		ArrayList<NoteInfo> notelist = new ArrayList<NoteInfo>();
		int ireturn = appHttpServer.getInstance().GetNewNoteList(notelist, 0, rCount, receive);
		if (ireturn == 0) {
			NoteInfo obj = null;
			NoteInfo localNote = null;
			StringBuilder exInclude = new StringBuilder();
			int isize = notelist.size();
			int iCount = 0;
			for (int i = 0; i < isize; i++) {
				if (GlobalVar.cancelProgress)
					return R.string.user_cancel_oper;
				obj = notelist.get(i);
				localNote = OperNoteInfo.GetNoteInfo(obj.note_id);
				if ((localNote == null) || (obj.curr_ver > localNote.curr_ver)) {
					if (localNote != null) {
						// The local delete state takes the server's value before the check below,
						// so a note deleted on the server drops out of the list.
						localNote.delete_state = obj.delete_state;
					}
					ireturn = _UpdateNoteForDownLoad(obj, (localNote == null) ? false : true);
					if (ireturn != 0) {
						break;
					}
				}
				if (((localNote == null) || (localNote.delete_state == Const.DELETE_STATE.NORMAL)) && (obj.delete_state == Const.DELETE_STATE.NORMAL)) {
					iCount++;
					// 单引号转义,防止拼接 SQL 时被注入
					String noteId = String.valueOf(obj.note_id).replace("'", "''");
					if (exInclude.length() == 0) {
						exInclude.append("'").append(noteId).append("'");
					} else {
						exInclude.append(",'").append(noteId).append("'");
					}
				}
			}
			if (isize > 0) {
				OperCatalogInfo.UpdateNoteCount();
			}
			// With onlyDown the method returns after saving and counting, and notes is left
			// unchanged.
			if(onlyDown){
				return ireturn;
			}
			notelist.clear();
			if (iCount < offset + 20) {
				StringBuilder sqlcmd = new StringBuilder();
				sqlcmd.append("select note_id from tb_note_info ");
				sqlcmd.append(" where user_id = ").append(GlobalVar.getUserinfo().user_id);
				sqlcmd.append(" and delete_state=").append(Const.DELETE_STATE.NORMAL);
				// Notes already chosen are excluded, and only as many local notes as still missing
				// are added.
				sqlcmd.append(" and note_id not in(").append(exInclude.toString()).append(") ");
				sqlcmd.append(" order by modify_time desc ");
				sqlcmd.append(" limit ").append(offset + 20 - iCount);
				Cursor cur = SqliteHelper.QuerySql(sqlcmd.toString());
				try {
					if ((cur != null) && (cur.getCount() > 0)) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							String noteId = String.valueOf(cur.getString(0)).replace("'", "''");
							if (exInclude.length() <= 0) {
								exInclude.append("'").append(noteId).append("'");
							} else {
								exInclude.append(",'").append(noteId).append("'");
							}
							cur.moveToNext();
						}
					}
				} catch (Exception e) {
					ireturn = R.string.get_new_notes_error;
				}
				finally {
					PubFun.CloseCursor(cur);
				}
			}

			notes.clear();
			if (exInclude.length() > 0) {
				StringBuilder sqlcmd = new StringBuilder();
				sqlcmd.append("select * from tb_note_info ");
				// The final list comes from local rows, ordered by modify_time newest first.
				sqlcmd.append(" where note_id in(").append(exInclude.toString()).append(") ");
				sqlcmd.append(" order by modify_time desc ");
				Cursor cur = null;
				try {
					cur = SqliteHelper.QuerySql(sqlcmd.toString());
					if ((cur != null) && (cur.getCount() > 0)) {
						cur.moveToFirst();
						while (!cur.isAfterLast()) {
							obj = new NoteInfo();
							obj.LoadFormCursor(cur);
							notes.add(obj);
							cur.moveToNext();
						}
					}
				}
				finally {
					PubFun.CloseCursor(cur);
				}
			}
		}
		return ireturn;
	}

	/**
	 * 搜索服务器符合条件的笔记列表
	 * 
	 * @param notes
	 * @param keyWord
	 * @param modifyTime
	 * @param rows
	 * @param progressCurr
	 * @return
	 */
	public static int SearchServerNotes(ArrayList<Object> notes, String keyWord, String modifyTime, int rows, StringBuilder progressCurr) {
		// Returns offline_can_not_use when LoginPro reports no login.
		int ireturn = R.string.offline_can_not_use;
		if (!LoginPro.isLogin()) {
			return ireturn;
		}
		ArrayList<NoteInfo> notelist = new ArrayList<NoteInfo>();
		ireturn = appHttpServer.getInstance().SearchServerNotes(keyWord, 0, rows, notelist, progressCurr);
		if (ireturn == 0) {
			// Server results are sorted with NoteInfoComparator before they are saved and
			// returned.
			Collections.sort(notelist, new NoteInfoComparator());
			NoteInfo obj = null;
			NoteInfo localNote = null;
			int isize = notelist.size();
			for (int i = 0; i < isize; i++) {
				if (GlobalVar.cancelProgress)
					return R.string.user_cancel_oper;
				obj = notelist.get(i);
				localNote = OperNoteInfo.GetNoteInfo(obj.note_id);
				if ((localNote == null) || (obj.curr_ver > localNote.curr_ver)) {
					if (localNote != null) {
						localNote.delete_state = obj.delete_state;
					}
					ireturn = _UpdateNoteForDownLoad(obj, (localNote == null) ? false : true);
					if (ireturn != 0) {
						break;
					}
				} else {
					obj.need_download = localNote.need_download;
				}
				// Only notes normal on both sides are added, and notes is not cleared first.
				if (((localNote == null) || (localNote.delete_state == Const.DELETE_STATE.NORMAL)) && (obj.delete_state == Const.DELETE_STATE.NORMAL))
					notes.add(obj);
			}
			notelist.clear();
			if (isize > 0) {
				OperCatalogInfo.UpdateNoteCount();
			}
		}
		return ireturn;
	}

	/**
	 * 添加子分类
	 * 
	 * @param obj
	 * @param parent
	 * @return
	 */
	public static int AddCatalogInfo(CatalogInfo obj, CatalogInfo parent) {
		// The name must be unique among the parent's children. The child's path copies the
		// parent's path and puts the parent's id into the first empty (all-zero) level. Example: a
		// top-level parent gives path1 = parent; a parent at depth 2 (path1 X, path2 empty) gives
		// path1 X, path2 parent.
		int ireturn = 0;
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, null, parent.catalog_id)) {
			obj.user_id = GlobalVar.getUserinfo().user_id;
			obj.moblie_flag = Const.MOBILE_FLAG.MOBILE;
			obj.catalog_belong_to = parent.catalog_id;
			if (parent.catalog_path1.endsWith("00000000-0000-0000-0000-000000000000")) {
				obj.catalog_path1 = parent.catalog_id;
				obj.catalog_path2 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
				obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
			} else {
				obj.catalog_path1 = parent.catalog_path1;
				if (parent.catalog_path2.endsWith("00000000-0000-0000-0000-000000000000")) {
					obj.catalog_path2 = parent.catalog_id;
					obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
					obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
				} else {
					obj.catalog_path2 = parent.catalog_path2;
					if (parent.catalog_path3.endsWith("00000000-0000-0000-0000-000000000000")) {
						obj.catalog_path3 = parent.catalog_id;
						obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
						obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
						obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
					} else {
						obj.catalog_path3 = parent.catalog_path3;
						if (parent.catalog_path4.endsWith("00000000-0000-0000-0000-000000000000")) {
							obj.catalog_path4 = parent.catalog_id;
							obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
							obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
						} else {
							obj.catalog_path4 = parent.catalog_path4;
							if (parent.catalog_path5.endsWith("00000000-0000-0000-0000-000000000000")) {
								obj.catalog_path5 = parent.catalog_id;
								obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
							} else {
								obj.catalog_path5 = parent.catalog_path5;
								// When the parent already fills all six levels, path6 keeps
								// whatever value obj had.
								if (parent.catalog_path6.endsWith("00000000-0000-0000-0000-000000000000")) {
									obj.catalog_path6 = parent.catalog_id;
								}
							}
						}
					}
				}
			}
			obj.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.modify_time = obj.create_time;
			obj.catalog_order = 0;
			ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
			if(ireturn==0){
				//加密及同步设置
				MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
				MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 添加分类
	 * 
	 * @param obj
	 * @return
	 */
	public static int AddCatalogInfo(CatalogInfo obj) {
		int ireturn = 0;
		// Adds a top-level catalog: unique name among top-level catalogs, with parent and all path
		// levels set to the all-zero id.
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, null, "00000000-0000-0000-0000-000000000000")) {
			obj.user_id = GlobalVar.getUserinfo().user_id;
			obj.moblie_flag = Const.MOBILE_FLAG.MOBILE;
			obj.catalog_belong_to = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path1 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path2 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path3 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path4 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path5 = "00000000-0000-0000-0000-000000000000";
			obj.catalog_path6 = "00000000-0000-0000-0000-000000000000";
			obj.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.modify_time = obj.create_time;
			obj.catalog_order = 0;
			ireturn = OperCatalogInfo.InsertCatalogInfo(obj);
			if(ireturn==0){
				//加密及同步设置
				MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
				MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 修改分类
	 * 
	 * @param obj
	 * @return
	 */
	public static int ModifyCatalogInfo(CatalogInfo obj) {
		int ireturn = 0;
		obj.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		// The uniqueness check leaves out the catalog's own id and compares only within its
		// current parent.
		if (!OperCatalogInfo.CatalogIsExists(GlobalVar.getUserinfo().user_id, obj.catalog_name, obj.catalog_id, obj.catalog_belong_to)) {
			ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
			if(ireturn==0){
				if (ireturn == 0) {
					//加密及同步设置
					MainPro.SetCatalogEncrypt(obj.catalog_id, obj.is_encrypt);
					MainPro.SetCatalogSync(obj.catalog_id, obj.can_sync);
				}
			}
		} else {
			ireturn = R.string.catalog_is_exists;
		}
		return ireturn;
	}

	/**
	 * 获取分类的图标列表
	 * 
	 * @return
	 */
	public static ArrayList<ImageInfo> GetCatalogIcons() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		Cursor cur = null;
		StringBuilder sqlcmd = new StringBuilder();
		// The columns are aliased to code and res_name to match what ImageInfo.LoadFormCursor
		// reads.
		sqlcmd.append("select VAL1 as code, VAL1_DESC as res_name from note_dict ");
		sqlcmd.append(" where COL_NAME = '").append(Const.COL_NAME.CATALOG_ICON).append("' ");
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ImageInfo obj = new ImageInfo();
					obj.LoadFormCursor(cur);
					images.add(obj);
					cur.moveToNext();
				}
			}
		}
		finally {
			PubFun.CloseCursor(cur);
		}
		return images;
	}

	/**
	 * 获取分类的颜色列表
	 * 
	 * @return
	 */
	public static ArrayList<ImageInfo> GetCatalogColors() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		Cursor cur = null;
		StringBuilder sqlcmd = new StringBuilder();
		// Same as GetCatalogIcons but for the color rows.
		sqlcmd.append("select VAL1 as code, VAL1_DESC as res_name from note_dict ");
		sqlcmd.append(" where COL_NAME = '").append(Const.COL_NAME.CATALOG_COLOR).append("' ");
		try {
			cur = SqliteHelper.QuerySql(sqlcmd.toString());
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ImageInfo obj = new ImageInfo();
					obj.LoadFormCursor(cur);
					images.add(obj);
					cur.moveToNext();
				}
			}
		}
		finally {
			PubFun.CloseCursor(cur);
		}
		return images;
	}

	/**
	 * 删除分类
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static int DeleteCatalog(String catalog_id) {
		CatalogInfo cat = OperCatalogInfo.GetCatalogInfo(catalog_id);
		int ireturn = 0;
		if (cat != null) {
			// The default catalog (MOBILE_UNKOWN) cannot be deleted.
			if (cat.moblie_flag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
				return R.string.default_catalog_can_not_delete;
			}
			SqliteHelper.beginTransaction();
			try {
				// A catalog already on the server is soft-deleted so the deletion can be uploaded;
				// one never uploaded is removed. The catalog's notes are deleted in the same
				// transaction.
				if (cat.curr_ver > 0) {
					cat.delete_state = Const.DELETE_STATE.DELETE;
					ireturn = OperCatalogInfo.UpdateCatalogInfo(cat);
				} else {
					ireturn = OperCatalogInfo.DeleteCatalog(catalog_id);
				}
				if (ireturn == 0) {
					ireturn = OperNoteInfo.DeleteNoteByCatalogID(catalog_id);
				}
			}
			finally {
				SqliteHelper.endTransaction(ireturn);
			}
			// Share info is removed only after the transaction ended with success. An unknown
			// catalog id returns 0.
			if (ireturn == 0) {
				ireturn = SharePro.DelShareInfo(cat.catalog_id);
			}
		}
		return ireturn;
	}

	private static int _DeleteNote(NoteInfo obj) {
		int ireturn = 0;
		// An uploaded note is soft-deleted with a new modify time and its share info removed; a
		// note never uploaded is deleted outright. The catalog count is refreshed in both cases.
		if (obj.curr_ver > 0) {
			obj.delete_state = Const.DELETE_STATE.DELETE;
			obj.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			ireturn = OperNoteInfo.UpdateNoteInfo(obj);
			if (ireturn != 0) {
				return ireturn;
			}
			ireturn = SharePro.DelShareInfo(obj.note_id);
		} else {
			ireturn = OperNoteInfo.DeleteNote(obj.note_id);
		}
		if (ireturn == 0) {
			ireturn = OperCatalogInfo.UpdateNoteCount(obj.catalog_id);
		}
		return ireturn;
	}

	/**
	 * 删除笔记
	 * 
	 * @param obj
	 * @return
	 */
	public static int DeleteNote(NoteInfo obj) {
		return _DeleteNote(obj);
	}

	/**
	 * 删除不同分类中的笔记
	 * 
	 * @param keyList
	 * @return
	 */
	public static int DeleteNoteList(HashSet<NoteInfo> keyList) {
		int ireturn = 0;
		// Notes are deleted one by one without a transaction; the first failure stops the loop and
		// earlier deletions stay.
		Iterator<NoteInfo> it = keyList.iterator();
		NoteInfo obj = null;
		while (it.hasNext()) {
			obj = it.next();
			ireturn = _DeleteNote(obj);
			if (ireturn != 0)
				break;
		}
		return ireturn;
	}

	/**
	 * 获取分类的加密设置
	 * 
	 * @param catalog_id
	 * @return
	 */
	public static boolean GetCatalogEncrypt(String catalog_id) {
		boolean b = false;
		// No dictionary row means not encrypted; Boolean.parseBoolean returns true only for
		// "true", ignoring case.
		NoteDict obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, catalog_id);
		if (obj != null) {
			b = Boolean.parseBoolean(obj.VAL1_DESC);
		}
		return b;
	}

	/**
	 * 获取笔记所在分类/父分类的加密设置
	 * 
	 * @param n
	 * @return
	 */
	public static boolean GetCatalogEncrypt(NoteInfo n) {
		// The note's own catalog is checked first, then its ancestors from path1 down, returning
		// true at the first encrypted one. The walk stops at the first empty level. A missing
		// catalog is treated as the all-zero catalog.
		CatalogInfo c = OperCatalogInfo.GetCatalogInfo(n.catalog_id);
		if (c == null) {
			c = new CatalogInfo();
			c.catalog_id = "00000000-0000-0000-0000-000000000000";
			c.catalog_path1 = "00000000-0000-0000-0000-000000000000";
		}
		boolean b = false;
		NoteDict obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_id);
		if (obj != null) {
			b = Boolean.parseBoolean(obj.VAL1_DESC);
			if (b)
				return b;
		}
		if (!c.catalog_path1.endsWith("00000000-0000-0000-0000-000000000000")) {
			obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path1);
			if (obj != null) {
				b = Boolean.parseBoolean(obj.VAL1_DESC);
				if (b)
					return b;
			}
			if (!c.catalog_path2.endsWith("00000000-0000-0000-0000-000000000000")) {
				obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path2);
				if (obj != null) {
					b = Boolean.parseBoolean(obj.VAL1_DESC);
					if (b)
						return b;
				}
				if (!c.catalog_path3.endsWith("00000000-0000-0000-0000-000000000000")) {
					obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path3);
					if (obj != null) {
						b = Boolean.parseBoolean(obj.VAL1_DESC);
						if (b)
							return b;
					}
					if (!c.catalog_path4.endsWith("00000000-0000-0000-0000-000000000000")) {
						obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path4);
						if (obj != null) {
							b = Boolean.parseBoolean(obj.VAL1_DESC);
							if (b)
								return b;
						}
						if (!c.catalog_path5.endsWith("00000000-0000-0000-0000-000000000000")) {
							obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path5);
							if (obj != null) {
								b = Boolean.parseBoolean(obj.VAL1_DESC);
								if (b)
									return b;
							}
							if (!c.catalog_path6.endsWith("00000000-0000-0000-0000-000000000000")) {
								obj = OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS, Const.COL_NAME.CATALOG_ENCRYPT, c.catalog_path6);
								if (obj != null) {
									b = Boolean.parseBoolean(obj.VAL1_DESC);
								}
							}
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * 获取笔记的全路径
	 * 
	 * @param note_id
	 * @return
	 */
	public static String GetNotePath(String note_id) {
		// Resolves the note's catalog and returns its display path.
		NoteInfo obj = OperNoteInfo.GetNoteInfo(note_id);
		String paths = GetCatalogPath(obj.catalog_id);
		return paths;
	}



		public static String GetCatalogPath(String catalog_id) {
			// Builds the catalog's own name followed by its ancestors from top level down, joined
			// by GlobalVar.separatorChar. Example: C with path1 A and path2 B gives "C" sep "A"
			// sep "B". The all-zero id or an unknown id gives the PC default name.
			StringBuilder result = new StringBuilder();
			CatalogInfo c = OperCatalogInfo.GetCatalogInfo(catalog_id);
			if (c != null && !c.catalog_id.equals("00000000-0000-0000-0000-000000000000")) {
				result.append(c.catalog_name);
				if (!c.catalog_path1.equals("00000000-0000-0000-0000-000000000000")) {
					result.append(GlobalVar.separatorChar);
					result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path1).catalog_name);
					if (!c.catalog_path2.equals("00000000-0000-0000-0000-000000000000")) {
						result.append(GlobalVar.separatorChar);
						result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path2).catalog_name);
						if (!c.catalog_path3.equals("00000000-0000-0000-0000-000000000000")) {
							result.append(GlobalVar.separatorChar);
							result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path3).catalog_name);
							if (!c.catalog_path4.equals("00000000-0000-0000-0000-000000000000")) {
								result.append(GlobalVar.separatorChar);
								result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path4).catalog_name);
								if (!c.catalog_path5.equals("00000000-0000-0000-0000-000000000000")) {
									result.append(GlobalVar.separatorChar);
									result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path5).catalog_name);
									if (!c.catalog_path6.equals("00000000-0000-0000-0000-000000000000")) {
										result.append(GlobalVar.separatorChar);
										result.append(OperCatalogInfo.GetCatalogInfo(c.catalog_path6).catalog_name);
									}
								}

							}

						}

					}

				}

				return result.toString();
			}
			return PubFunction.getResourcesString(R.string.pc_default_catalog);
		}


		public static int SetCatalogEncrypt(String catalog_id,boolean bEncrypt)
		{
			// Upserts the dictionary row keyed by the SYS table, the encrypt column and the
			// catalog id; a new row is stamped with the current user.
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_ENCRYPT,catalog_id);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.CATALOG_ENCRYPT;
				dict.VAL1=catalog_id;
			}
			dict.VAL1_DESC=Boolean.toString(bEncrypt);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static boolean GetCatalogSync(String catalog_id)
		{
			// No dictionary row means syncing is on, which matches the ifnull(..., 'true') used in
			// the sync queries.
			boolean breturn=true;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_SYNC,catalog_id);
			if(dict!=null)
			{
				breturn=Boolean.parseBoolean(dict.VAL1_DESC);
			}
			return breturn;
		}
		
		public static int SetCatalogSync(String catalog_id,boolean bSync)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.CATALOG_SYNC,catalog_id);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.CATALOG_SYNC;
				dict.VAL1=catalog_id;
			}
			dict.VAL1_DESC=Boolean.toString(bSync);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}

		public static int SetNoteInfo(NoteInfo note)
		{
			// Saves the header only; items and links are untouched.
			int ireturn =OperNoteInfo.UpdateNoteInfo(note);
			return ireturn;
		}
		
		public static int SetNoteStarLevel(NoteInfo note)
		{
			// After the header is saved, the items are reloaded and each one is resaved with
			// Oper_Source USER_OPER; the first failure returns.
			int ireturn = OperNoteInfo.UpdateNoteInfo(note);
			if(ireturn == 0){
				ireturn = MainPro.GetNoteInfo(note);
				if(ireturn != 0) return ireturn;
			
				int ilen = note.items.size();
				for(int i=0;i<ilen;i++){
					ItemInfo item = note.items.get(i);
					item.Oper_Source = Const.OPER_SOURCE.USER_OPER;
					ireturn = OperItemInfo.UpdateItemInfo(item);
					if(ireturn != 0) return ireturn;
				}
			}
			return ireturn;
		}

		private static int _SetNoteCatalogID(NoteInfo note, String catalog_id)
		{
		  // Moving a note copies it into the target catalog and then deletes the original. It is
		  // refused while the note's content still needs downloading. curr_ver is reloaded first
		  // so _DeleteNote chooses soft or hard delete from the stored version. Both catalogs'
		  // counts are refreshed.
		  int ireturn = 0;
		  if (note.need_download == Const.NEED_DOWNLOAD.NEED)
		    ireturn = R.string.can_not_remove_need_down;
		  else
		  {
		    note.curr_ver = OperNoteInfo.GetCurrVer(note.note_id);
		    NoteInfo copyNote = new NoteInfo();
		    note.CloneTo(copyNote);
		    copyNote.catalog_id = catalog_id;
		    copyNote.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		    // copyTag false keeps the title unchanged and moves the share info to the copy's new
		    // id.
		    ireturn = _CopyNoteInfo(copyNote,false);
		    if (ireturn == 0)
		    {
		      ireturn = _DeleteNote(note);
		      if (ireturn == 0)
		      {
		        ireturn = OperCatalogInfo.UpdateNoteCount(catalog_id, note.user_id);
		        if (ireturn == 0)
		        {
		          ireturn = OperCatalogInfo.UpdateNoteCount(note.catalog_id, note.user_id);
		        }
		      }
		    }
		  }
		  return ireturn;

		}

		public static int SetNoteCatalogID(NoteInfo note, String catalog_id)
		{
		  int ireturn = 0;
		  // A single move inside its own transaction.
		  SqliteHelper.beginTransaction();
		  try
		  {
		    ireturn = _SetNoteCatalogID(note, catalog_id);
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		}

		public static int SetNotesCatalogID(HashSet<NoteInfo> notes, String catalog_id)
		{
		  int ireturn = 0;
		  // All moves share one transaction and the first failure stops the loop.
		  SqliteHelper.beginTransaction();
		  try
		  {
		    for (NoteInfo note : notes)
		    {
		      ireturn = _SetNoteCatalogID(note, catalog_id);
		      if (ireturn != 0)
		        break;
		    }
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		}

		public static int SetCatalogPassWord(String password)
		{
			// The value is stored as given under the fixed key CATALOG_PASSWORD.
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.PASSWORD,"CATALOG_PASSWORD");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.PASSWORD;
				dict.VAL1="CATALOG_PASSWORD";
			}
			dict.VAL1_DESC=password;
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static String GetCatalogPassWord()
		{
			// Returns an empty string when no password row exists.
			String password="";
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.PASSWORD,"CATALOG_PASSWORD");
			if(dict!=null)
			{
				password=dict.VAL1_DESC;
			}
			return password;
		}
		
		public static int SetImageQuality(int quality)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.IMAGE_QUALITY,"IMAGE_QUALITY");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.IMAGE_QUALITY;
				dict.VAL1="IMAGE_QUALITY";
			}
			// The quality is stored as text. GetImageQuality parses it back, defaults to 1, and
			// throws on non-numeric text.
			dict.VAL1_DESC=String.valueOf(quality);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		public static int GetImageQuality()
		{
			int quality= 1;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.IMAGE_QUALITY,"IMAGE_QUALITY");
			if(dict!=null)
			{
				quality=Integer.parseInt(dict.VAL1_DESC);
			}
			return quality;
		}
		
		public static int SetFontSize(int size)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.FONT_SIZE,"FONT_SIZE");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.FONT_SIZE;
				dict.VAL1="FONT_SIZE";
			}
			// Stored as text; GetFontSize defaults to 16 when no row exists.
			dict.VAL1_DESC=String.valueOf(size);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		public static int GetFontSize()
		{
			int quality= 16;
			
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.FONT_SIZE,"FONT_SIZE");
			if(dict!=null)
			{
				quality=Integer.parseInt(dict.VAL1_DESC);
			}
			return quality;
		}
		public static int SetMergeSetting(boolean bMerge)
		{
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.TXT_MERGE,"TXT_MERGE");
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.TXT_MERGE;
				dict.VAL1="TXT_MERGE";
			}
			// Stored as "true" or "false"; GetMergeSetting defaults to false.
			dict.VAL1_DESC=Boolean.toString(bMerge);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}
		
		public static int SetAutoSyncSetting(boolean bAutoSync)
		{
			// The same upsert pattern as the other settings, keyed by the AUTO_SYNC constants;
			// GetAutoSyncSetting defaults to true.
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.AUTO_SYNC,Const.VAL1.AUTO_SYNC);
			boolean bNew=false;
			if(dict==null)
			{
				bNew=true;
				dict=new NoteDict();
				dict.USER_ID=GlobalVar.getUserinfo().user_id;
				dict.TABLE_NAME=Const.TABLE_NAME.SYS;
				dict.COL_NAME=Const.COL_NAME.AUTO_SYNC;
				dict.VAL1=Const.VAL1.AUTO_SYNC;
			}
			dict.VAL1_DESC=Boolean.toString(bAutoSync);
			int ireturn=0;
			if(bNew)
				ireturn=OperNoteDict.InsertNoteDict(dict);
			else
				ireturn=OperNoteDict.UpdateNoteDict(dict);
			return ireturn;
		}


		public static boolean GetMergeSetting()
		{
			boolean bMerge=false;
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.TXT_MERGE,"TXT_MERGE");
			if(dict!=null)
				bMerge=Boolean.parseBoolean(dict.VAL1_DESC);
			return bMerge;
		}
		
		public static boolean GetAutoSyncSetting()
		{
			boolean bAuto=true;
			NoteDict dict=OperNoteDict.GetNoteDict(Const.TABLE_NAME.SYS,Const.COL_NAME.AUTO_SYNC,Const.VAL1.AUTO_SYNC);
			if(dict!=null)
				bAuto=Boolean.parseBoolean(dict.VAL1_DESC);
			return bAuto;
		}
		
		private static ArrayList<ItemInfo> _GetItemsByNoteID(String note_id)
		{
		    ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		    StringBuilder sb = new StringBuilder();
		    // is_first is 1 for the note's first_item, so ordering by it descending puts that item
		    // ahead of the rest, which keep their item_order. Example: first_item Z with orders X
		    // 0, Z 1, Y 2 gives Z, X, Y. Only normal links count.
		    sb.append("select n.first_item = i.item_id as is_first,i.* from tb_item_info i left join tb_note_x_item x on i.item_id=x.item_id ,");
		    sb.append("tb_note_info n ");
		    // quotes in the id are doubled so it stays inside the SQL literal
		    sb.append(" where n.note_id = x.note_id and x.note_id = '").append(String.valueOf(note_id).replace("'", "''")).append("' ");
		    sb.append(" and x.delete_state = ").append(Const.DELETE_STATE.NORMAL);
		    sb.append(" order by is_first desc , x.item_order asc ");

		    Cursor cur = SqliteHelper.QuerySql(sb.toString());
		    try{
		      if (cur != null && cur.getCount() > 0)
		      {
		        cur.moveToFirst();
		        while (!cur.isAfterLast())
		        {
		          ItemInfo item = new ItemInfo();
		          item.LoadFormCursor(cur);
		          items.add(item);
		          cur.moveToNext();
		        }
		      }
		    }
		    finally{
		      PubFun.CloseCursor(cur);
		    }
		    return items;
		}

		
		private static int _CopyNoteInfo(NoteInfo note){
			// Conflict copy: the title gets the conflict prefix.
			return _CopyNoteInfo(note,true);
		}

		// copyTag: mark the title as a conflict copy; without it the share info is moved to the new note id
		private static int _CopyNoteInfo(NoteInfo note,boolean copyTag)
		{
			// The passed note object is changed in place into the copy: a new note id and
			// first_item, versions 0, normal state, no download needed. Only the first item gets a
			// new id and a copied file. The other items keep their ids and are shared by the new
			// note through new link rows.
			Log.v("_CopyNoteInfo","copy noteinfo note_id=" + note.note_id);
		    int ireturn=0;
		    String old_note_id = note.note_id;
		    if(copyTag) note.note_title =PubFunction.getResourcesString(R.string.confict_copy)+ note.note_title; 
		    note.note_id = PubFun.GetGUID();
		    note.create_ver = 0;
		    note.curr_ver = 0;
		    note.need_download = Const.NEED_DOWNLOAD.NO_NEED;
		    note.first_item = PubFun.GetGUID();
		    note.delete_state = Const.DELETE_STATE.NORMAL;
		    ireturn = OperNoteInfo.InsertNoteInfo(note);
		    if (ireturn == 0) 
		    {
		      // For a move (copyTag false), share info on the old note is moved to the new id.
		      if(!copyTag && SharePro.IsNoteShare(old_note_id, true)){
		    	  ireturn = SharePro.SetShareInfoNewId(old_note_id, note.note_id);
		    	  if(ireturn != 0){
		    		  return ireturn;
		    	  }
		      }
		      if(ireturn == 0){
		    	  ArrayList<ItemInfo> items = _GetItemsByNoteID(old_note_id);
			      for(int i=0;i< items.size();i++ )
			      {
			        ItemInfo item = items.get(i);
			        String old_item_id = item.item_id;
			        if (i == 0)
			          item.item_id = note.first_item;
			        item.create_ver = 0;
			        item.curr_ver = 0;
			        StringBuilder srcPath = new StringBuilder();
					ireturn = PubFunction.getNoteDocumentPath(GetUserName(note.user_id), srcPath);
					if(ireturn != 0)
					{
						break;
					}
			        StringBuilder destPath = new StringBuilder();
					destPath.append(srcPath.toString());
					
					srcPath.append(old_item_id).append(".").append(item.item_ext);
					destPath.append(item.item_id).append(".").append(item.item_ext);

					// Example: items [F, X, Y] give the copy links to [F', X, Y], where F' is a
					// new row whose file is a copy of F's.
					if (i == 0) {
						if (FileFun.CopyFile(new File(srcPath.toString()), new File(destPath.toString())))
							ireturn = OperItemInfo.InsertItemInfo(item);
						else {
							// When the file copy fails, the copy falls back to the original first
							// item id and the note row is updated to match.
							item.item_id = old_item_id;
							note.first_item = old_item_id;
							ireturn = OperNoteInfo.UpdateNoteInfo(note);
						}
					}
			        if (ireturn != 0)
			          break;
			        NoteXItem noteXitem = new NoteXItem();
			        noteXitem.user_id = note.user_id;
			        noteXitem.note_id = note.note_id;
			        noteXitem.item_order = i;
			        noteXitem.item_id = item.item_id;
			        noteXitem.item_creator = GlobalVar.getUserinfo().user_id;
			        noteXitem.catalog_belong_to = note.catalog_id;
			        noteXitem.create_time = note.create_time;
			        noteXitem.modify_time = note.create_time;
			        ireturn = OperNoteXItem.InsertNoteXItem(noteXitem);
		      	}
		      }
		      if(ireturn == 0) OperCatalogInfo.UpdateNoteCount(note.catalog_id,note.user_id);
		    }
		    return ireturn;
		    
		}

		/**
		 * Sets catalog_order to each catalog's list index inside one transaction. The first
		 * failure returns, and finally still passes its code to endTransaction.
		 */
		public static int SetCatalogsOrder(ArrayList<Object> catalogs)
		{
		  int ireturn = 0;
		  SqliteHelper.beginTransaction();
		  try
		  {
		    int isize = catalogs.size();
		    for(int i=0;i<isize;i++)
		    {
		        CatalogInfo obj = (CatalogInfo)catalogs.get(i);
		        obj.catalog_order = i;
		        ireturn = OperCatalogInfo.UpdateCatalogInfo(obj);
		        if(ireturn!=0)
		          return ireturn;
		    }
		  }
		  finally
		  {
		    SqliteHelper.endTransaction(ireturn);
		  }
		  return ireturn;
		  
		}
		/**
		 * 根据sid及用户名获取昵称
		 * @param user
		 * @return
		 */
		public static int GetUserNickName(com.nd.android.note.entity.UserInfo user){
			// The server nickname is tried first, with errors only logged. An empty result falls
			// back to a preference keyed by the current user's name, with the user's own name as
			// the default.
			int ireturn = 0;
			StringBuilder receive = new StringBuilder();
			try{
				ireturn = uapServer.GetUserInfo(user.sid, user.uap_userid, receive);
				if(ireturn == 0){
					user.user_nick_name = new JSONObject(receive.toString()).getString("nickname");
				}
			}
			catch(Exception e){
				Log.v("MainPro.GetUserNickName()", PubFun.getErrorMessage(e));
				e.printStackTrace();
			}
			if(StrFun.StringIsNullOrEmpty(user.user_nick_name)){
				user.user_nick_name = PubFunction.readPreference(NoteApp.getAppContext(), GlobalVar.getUserinfo().user_name, user.user_name);
			}
			return ireturn;
		}

		public static int GetNewVersion(StringBuilder newVersion, StringBuilder downUrl) {
			// Both outputs are cleared first. On RESULT SUCCESS the first DATA entry supplies VER
			// and DOWN_URL. Any other RESULT returns newest_version. A JSON error is only logged
			// and returns 0 with empty outputs.
			downUrl.delete(0, downUrl.length());
			newVersion.delete(0, newVersion.length());
			StringBuilder recive = new StringBuilder();
			int ireturn = phpServer.GetNewVersion(recive);
			if (ireturn == 0) {

				if(ireturn == 0){
					try{
						JSONObject json = new JSONObject(recive.toString());
						if(json.getString("RESULT").equals("SUCCESS")){
							JSONArray data = json.getJSONArray("DATA");
							if(data.length()>0){
								JSONObject jdata = data.getJSONObject(0);
								newVersion.append(jdata.getString("VER"));
								downUrl.append(jdata.getString("DOWN_URL"));
							}
						}
						else{
							ireturn = R.string.newest_version;
						}
					}
					catch(JSONException e) {
						Log.v("MainPro.GetNewVersion()", PubFun.getErrorMessage(e));
					}	
				}
			}
			return ireturn;
		}


	/*
	 * Convert HTML content to the format that can be edited.
	 */
	public static String ConverToEditFile(InputStream is) throws IOException
	{
		// The stream is decoded with the platform default charset. Content without a head tag is
		// wrapped in a head with a UTF-8 meta tag plus a body.
		StringBuilder fileContent = new StringBuilder(new String(FileFun.InputStreamToByte(is)));

		int headPosition = fileContent.indexOf("<HEAD");
		if (headPosition == -1)
		{
			headPosition = fileContent.indexOf("<head");
		}

		if (headPosition == -1)
		{
			fileContent
					.insert(
							0,
							"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
			fileContent.insert(fileContent.length(), "</body>");
			headPosition = 0;
		}

		// The two script tags go in six characters after the head tag's start, the length of
		// "<head>". They must match scriptStart exactly so that SaveEdit can remove them.
		fileContent
				.insert(
						headPosition + 6,
						"\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n");

		String rs = ConvertToEditHtml(fileContent);
		return rs;
	}

	// markers inserted into the HTML for editing and removed again on save.
	private static final String scriptStart = "\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n";
	/**
	 * These markers are found and removed by exact text in SaveEdit, so changing one changes both
	 * the conversion and the save.
	 */
	private static final String editableStart = "<span class=\"editable\">", editableEnd = "</span>",
			starFrom = "<div class=\"addbegin\" style=\"background-color:#FEC55E; font-size:16px;margin-bottom:10px;padding:3px\">插入文本...</div>",
			endFrom = "<div class=\"addlast\" style=\"background-color:#FEC55E; font-size:16px;margin-top:10px;padding:3px\">插入文本...</div>"; 

	// convert the content to html.template.
	public static String ConvertToEditHtml(StringBuilder htmlBuff)
	{
		// body start position.
		int indexBodyStart = htmlBuff.indexOf("<BODY") + "<BODY".length();

		// "<BODY" and "<body" have the same length, so subtracting it recovers indexOf's raw
		// result; -1 means not found. The fallbacks are <body, </HEAD and </head.
		if (indexBodyStart - "<body".length() == -1)
		{
			indexBodyStart = htmlBuff.indexOf("<body") + "<body".length();
			if (indexBodyStart - "<body".length() == -1)
			{
				indexBodyStart = htmlBuff.indexOf("</HEAD") + "</HEAD".length();
				if (indexBodyStart - "</HEAD".length() == -1)
				{
					indexBodyStart = htmlBuff.indexOf("</head") + "</head".length();
				}
			}
		}
		// The start marker goes right after the '>' that closes the found tag. Example: "<body
		// class=x>" at 100 gives '>' at 113 and an insert at 114.
		indexBodyStart = htmlBuff.indexOf(">", indexBodyStart) + 1;
		htmlBuff.insert(indexBodyStart, starFrom);

		// body end position.
		int indexBodyEnd = htmlBuff.indexOf("</BODY>");
		if (indexBodyEnd == -1)
		{
			indexBodyEnd = htmlBuff.indexOf("</body>");
			if (indexBodyEnd == -1)
			{
				indexBodyEnd = htmlBuff.indexOf("</HTML>");
				if (indexBodyEnd == -1)
				{
					indexBodyEnd = htmlBuff.indexOf("</html>");
				}
			}
		}

		// The end marker goes just before the first closing body tag, or before the closing html
		// tag when no body is found.
		htmlBuff.insert(indexBodyEnd, endFrom);

		// wrap every text run between the two markers into an editable span.
		int pos1 = htmlBuff.indexOf(starFrom) + starFrom.length() - 1;
		// Walks from the start marker's final '>'. Whenever a '>' is followed by text instead of
		// '<', that text run is wrapped in an editable span. The walk stops once it reaches the
		// end marker. Example: "<p>Hi</p>" becomes "<p><span class="editable">Hi</span></p>".
		while (pos1 < htmlBuff.length())
		{
			int tagEnd = htmlBuff.indexOf(">", pos1);
			if (tagEnd + 1 >= htmlBuff.indexOf(endFrom, pos1))
				break;
			if (htmlBuff.charAt(tagEnd + 1) != '<')
			{
				htmlBuff.insert(tagEnd + 1, editableStart);
				pos1 = htmlBuff.indexOf("<", tagEnd + editableStart.length()+1);
				htmlBuff.insert(pos1, editableEnd);
			}
			else
			{
				pos1 = htmlBuff.indexOf(">", pos1+1);
			}
		}

		return htmlBuff.toString();
	}

	/*
	 * Save the edited content to a temporary file.
	 * 
	 * @htmlFilePath, the filePath of HTML. @noteInfo, the note whose user's document path is removed from the content.
	 * 
	 * @noteFileContent ,the saved html.
	 */
	public static int SaveTemp(NoteInfo noteInfo, String htmlFilePath,
			StringBuilder noteFileContent)
	{
		StringBuilder strToDel = new StringBuilder();
		PubFunction.getNoteDocumentPath(
				GetUserName(noteInfo.user_id), strToDel);

		// because of the file path has no this info,so we add it here.
		strToDel.insert(0, "file://");
		int offset = 0;
		offset = noteFileContent.indexOf(strToDel.toString(), offset);
		// After each removal the search restarts at the same offset, because the following text
		// has moved left into that spot.
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(strToDel.toString(), offset);
			noteFileContent.replace(temp, temp+strToDel.length(), "");
			offset = noteFileContent.indexOf(strToDel.toString(), offset);
		}

		try
		{
			FileFun.writeFileData(htmlFilePath, noteFileContent.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return 0;
	}

	public static int SaveEdit(String htmlFilePath,
			StringBuilder noteFileContent, NoteInfo noteInfo,String pwd)
	{
		// delete the insert option.

		int ireturn = 0;

		// The insertion markers and the script tags are each removed once, by exact text.
		int offset = noteFileContent.indexOf(starFrom);
		noteFileContent.replace(offset, offset+starFrom.length(), "");
		
		offset = noteFileContent.indexOf(endFrom);
		noteFileContent.replace(offset, offset+endFrom.length(), "");
		
		offset = noteFileContent.indexOf(scriptStart);
		noteFileContent.replace(offset, offset+scriptStart.length(), "");
		
		int startLen = editableStart.length();
		int endLen = editableEnd.length();
		
		offset = noteFileContent.indexOf(editableStart, 0);
		
		// Each editable start tag is removed together with the next "</span>" after it. For spans
		// made by ConvertToEditHtml that is the matching close, since the wrapped text contains no
		// '<'.
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(editableStart, offset);
			noteFileContent.replace(temp, temp+startLen, "");
			
			temp= noteFileContent.indexOf(editableEnd, offset);
			if(temp!=-1)
				noteFileContent.replace(temp, temp+endLen, "");
			
			offset = noteFileContent.indexOf(editableStart, offset);
		}
		
		StringBuilder strToDel = new StringBuilder();
		PubFunction.getNoteDocumentPath(
				GetUserName(noteInfo.user_id), strToDel);

		// because of the file path has no this info,so we add it here.
		strToDel.insert(0, "file://");
		// offset is -1 when the loop above ends; StringBuilder.indexOf treats a negative start as
		// 0, so this search covers the whole content.
		offset = noteFileContent.indexOf(strToDel.toString(), offset);
		while (offset < noteFileContent.length()&&offset!= -1)
		{
			int temp = noteFileContent.indexOf(strToDel.toString(), offset);
			noteFileContent.replace(temp, temp+strToDel.length(), "");
			offset = noteFileContent.indexOf(strToDel.toString(), offset);
		}

		try
		{
			// save the html, if it is not encrypted note, we just save it;
			if (noteInfo.encrypt_flag != 0)
			{
				// Encrypted notes are written to the path with "temp" replaced by "document": flag
				// 1 uses the Ex format and flag 2 the check-block format. Unencrypted notes are
				// written to htmlFilePath itself. Any other flag writes nothing and returns 0.
				if (noteInfo.encrypt_flag == 1)
					ireturn = EncryptItemFileEx(noteFileContent.toString().getBytes(), pwd,
							GlobalVar.getUserinfo().masterKey, htmlFilePath.replace("temp", "document"));
				else if(noteInfo.encrypt_flag == 2)
				{
					ireturn = EncryptItemFile(noteFileContent.toString().getBytes(), pwd,
							GlobalVar.getUserinfo().masterKey, htmlFilePath.replace("temp", "document"));
				}
			}
			else
			{
				FileFun.writeFileData(htmlFilePath, noteFileContent.toString());
			}
		} catch (IOException e)
		{
			Log.v("HTMLSave", htmlFilePath + "save error");
			ireturn = R.string.modify_note_error;
		}

		return ireturn;
	}
	
	static public String ConvertToHTML(ItemInfo iItem)
	{
		
		// Builds the HTML with the note's own attachments and the content read from the item's
		// file.
		return ConvertToHTML(iItem,null, null);
	}
	
	static public String ConvertToHTML(ItemInfo iItem,ArrayList<ItemInfo> olstAttachList )
	{

		// Uses the content read from the item's file.
		return ConvertToHTML(iItem, olstAttachList,null);
	}
	
	/*
	 * convert to html file,
	 * param:iItem,noteInfo; olstAttachList, the list of attaches,if null it is loaded by the note id; strContent, the content to be converted.
	 * return: convered string
	 */
	static public String ConvertToHTML(ItemInfo iItem,ArrayList<ItemInfo> olstAttachList,String strContent)
	{
		// Fills the asset template by swapping its two placeholder tokens: one for the body text
		// (the given string, or the item file when null) and one for the attachment markup.
		String strHtmlOfText = PubFunction.getStringFromAssets("htmledit/note_model.html", NoteApp.getAppContext());
		strHtmlOfText = strHtmlOfText.replace("note_content_3154118989863779869",
				strContent == null?FileFun.readStrFromFile(iItem.file_path):strContent);
		ArrayList<ItemInfo> lstAttach = olstAttachList; 
		if ( olstAttachList == null ){
		   lstAttach = _GetItemsByNoteID(iItem.note_id);
		}
		
		StringBuilder strAttach = new StringBuilder();
		strAttach.append(" ");
		int iSize = lstAttach.size();
		int iAttachIndex = 1;
		// Index 0 is skipped because it is the body item itself; _GetItemsByNoteID puts the first
		// item there.
		for (int iAttachCount = 1; iAttachCount < iSize; iAttachCount++)
		{
			ItemInfo iInner = lstAttach.get(iAttachCount);
			// A missing user id is set to the current user before the file check.
			if (iInner.user_id<=0)
				iInner.user_id = GlobalVar.getUserinfo().user_id;
			if(OperItemInfo.fileExists(iInner))
			{
			   String strExt = iInner.item_ext.toLowerCase();
			   // JPG, PNG and GIF files are shown inline, each followed by a divider line.
			   if (strExt.equals(Const.FILE_EXT.JPG.toLowerCase()) ||
				   strExt.equals(Const.FILE_EXT.PNG.toLowerCase()) ||
				   strExt.equals(Const.FILE_EXT.GIF.toLowerCase()))
			   {
				 // images are shown inline
				 strAttach.append("<DIV>");
				 strAttach.append("<a href=\"").append(iInner.item_id).append(".").append(iInner.item_ext).append("\" >");
				 strAttach.append("<IMG style=\"max-width:100%\" src=\"").append(iInner.item_id.toUpperCase()).append(".").append(iInner.item_ext).append("\" />");
				 strAttach.append("</a>");
				 strAttach.append("</DIV>").append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");
			   }
			   else
			   {    
				  // Other files become numbered links. Missing files are skipped without taking a
				  // number, so numbering stays continuous.
				  strAttach.append("<a href=\"").append(iInner.item_id).append(".").append(iInner.item_ext).append("\" >");
				  strAttach.append("附件").append(iAttachIndex++).append(".").append(iInner.item_ext).append("</a>").
				            append("<hr style=\"margin-bottom:3px;margin-top:3px;border:0px solid #000000;border-top:1px solid #F7E2A7;\" class=\"hr_split_line\">");
			   }
			}
		}
		strHtmlOfText = strHtmlOfText.replace("note_attach_3154118989863779869", strAttach.toString());
		
		return strHtmlOfText;
	}
	/**
	 * 将文本笔记转换为HTML笔记
	 * @param iNote   笔记信息
	 * @return 笔记信息的更新结果
	 */
	public static int ConvertTxtToHtml(NoteInfo iNote)
	{
		// Only the note header's type and extension change; item files stay as they are.
		iNote.note_type = 3;
		iNote.file_ext = Const.FILE_EXT.HTML;
		
		return OperNoteInfo.UpdateNoteInfo(iNote);
	}
	
	/**
	 * 加密
	 * @param pszSrcBuf 未加密的数据
	 * @param strPWD 加密密码
	 * @param MasterKey 主控密钥
	 * @param filePath 加密文件的保存路径
	 * @return 返回值为0表示成功，其他为失败
	 */
	public static int EncryptItemFile(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		// The password becomes a zero-terminated byte array with one byte per character: "abc"
		// gives [a, b, c, 0].
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return EncryptItemFile(pszSrcBuf,bPwd, MasterKey, filePath);
	}

	public static int EncryptItemFile(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		// File format: an 8-byte check block followed by the data, TEA-encrypted with the work key
		// derived from the password and master key. The result stays encrypt_err_process unless
		// both encryption and the file save succeed.
		int ireturn = R.string.encrypt_err_process;
		
		File descryptFile = new File(filePath);

		// Empty input is replaced by a single space byte (32); DecryptItemFile treats that single
		// byte as a special case.
		if (pszSrcBuf.length == 0)
		{
			pszSrcBuf = new byte[1];
			pszSrcBuf[0] = 32;
		}

		 byte[] pucWorkKey = TranslateWorkKey(strPWD, MasterKey);

		if (pucWorkKey != null)
		{
			// Example: 100 data bytes give a 108-byte buffer before encryption.
			int nLen = pszSrcBuf.length + 8;
			byte[] byTemp = new byte[nLen];

			try
			{
				byTemp = CreateCheckBlock(byTemp);
				if (byTemp == null)
				{
					return R.string.encrypt_err_invalid_param;
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}

			System.arraycopy(pszSrcBuf, 0, byTemp, 8, pszSrcBuf.length);

			EncryptResult result = Tea.encrypt(byTemp, pucWorkKey);
			
			byTemp = result.byteReslut;

			if (result.result&&FileFun.bytesSaveToFile(byTemp, descryptFile))
			{
				ireturn = 0;
			}
		}
		
		return ireturn;
	}
	
	private static byte[] CreateCheckBlock(byte[] byteData) throws NoSuchAlgorithmException
	{
		// Writes a random int into bytes 0 to 3, lowest byte first, then the first four bytes of
		// the MD5 text of those bytes into 4 to 7. VerifyCheckBlock recomputes the same digest
		// after decryption to detect a wrong key. Buffers shorter than 8 give null.
		if (byteData.length < 8)
		{
			byteData = null;
		}
		else
		{

			Random ro = new Random();
			int nRand = ro.nextInt();

			byteData[0] = (byte) nRand;
			byteData[1] = (byte) (nRand >> 8);
			byteData[2] = (byte) (nRand >> 16);
			byteData[3] = (byte) (nRand >> 24);

			String md5Mi = "";

			md5Mi = PubFun.Md5Digest(byteData, 0, 4, false);
			byte[] byTemp = md5Mi.getBytes();
			byteData[4] = byTemp[0];
			byteData[5] = byTemp[1];
			byteData[6] = byTemp[2];
			byteData[7] = byTemp[3];

		}
		return byteData;
	}

	/**
	 * 根据密码生成真正的密钥
	 * @param strPwd 用户输入的密码串
	 * @param MasterKey 主控密钥
	 * @return 真正生成的密钥
	 */
	public static byte[] TranslateWorkKey(byte[] strPwd, byte[] MasterKey)
	{

		// An empty password gives null, which callers report as a process error.
		if (strPwd.length == 0)
		{
			return null;
		}

		byte[] pucWorkKey = null;
		byte[] byPwd = new byte[32];

		if (strPwd.length < 32)
		{
			System.arraycopy(strPwd, 0, byPwd, 0, strPwd.length);
		}
		else
		{
			System.arraycopy(strPwd, 0, byPwd, 0, 32);
		}

		String md5Mi = "";
		// The last byte is left out of the digest; the String overloads append a zero byte there.
		md5Mi = PubFun.Md5Digest(strPwd, 0, strPwd.length - 1, false);

		if (md5Mi != null)
		{
			// The first 16 bytes of the digest text are encrypted with DES_Short under the master
			// key to form the work key. Any exception is printed and gives null.
			byte[] byTemp = md5Mi.toString().getBytes();
			byte[] byIn = new byte[16];
			System.arraycopy(byTemp, 0, byIn, 0, 16);

			try
			{
				pucWorkKey = DES_Short.encrypt(byIn, MasterKey);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return pucWorkKey;
	}
	/**
	 * 解密笔记
	 * @param pszSrcBuf 加密的数据
	 * @param strPWD 解密密码
	 * @param MasterKey 主控密钥
	 * @param filePath 解密文件的保存路径
	 * @return 返回值为0表示操作完成，否则有出错信息
	 */
	public static int DecryptItemFile(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		// Same zero-terminated conversion as EncryptItemFile.
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return DecryptItemFile(pszSrcBuf,bPwd, MasterKey, filePath);
		
	}

	
	public static int DecryptItemFile(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		// Empty input writes an empty file and returns 0. A single space byte returns 0 without
		// writing anything.
		int ireturn = 0;

		File descryptFile = new File(filePath);

		if (pszSrcBuf.length == 0)
		{
			FileFun.bytesSaveToFile(pszSrcBuf, descryptFile);
		}
		else
		{
			byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

			if (byKey == null)
			{
				return R.string.decrypt_err_process;
			}
			else if ((pszSrcBuf.length == 1 && pszSrcBuf[0] == 32))
			{
				return ireturn;
			}
			else
			{
				byte[] byTemp;

				EncryptResult result = Tea.decrypt(pszSrcBuf, byKey);

				byTemp = result.byteReslut;

				// When decryption fails, a bad check block is reported as a wrong password and a
				// good one as a process error.
				if (!result.result)
				{
					if (!VerifyCheckBlock(byTemp))
					{
						ireturn = R.string.encrypt_err_password;
					}
					else
					{
						ireturn = R.string.decrypt_err_process;
					}
				}
				else
				{
					// validate the check code.
					if (!VerifyCheckBlock(byTemp))
					{
						// A good check block with at most 8 bytes has no data and is a process
						// error; otherwise the 8-byte block is stripped and the rest saved.
						ireturn = R.string.encrypt_err_password;
					}
					else if (byTemp.length <= 8)
					{
						ireturn = R.string.decrypt_err_process;
					}
					else
					{
						byte[] pszDesBuf = new byte[byTemp.length - 8];

						System.arraycopy(byTemp, 8, pszDesBuf, 0, byTemp.length - 8);
						FileFun.bytesSaveToFile(pszDesBuf, descryptFile);
					}
				}
			}
		}
		return ireturn;
	}
	
	/**
	 * 验证校验码是否正确
	 * @param pCheckBuf 解密出来的数据流
	 * @return true  - 表示校验通过， false表示校验未通过
	 */
	private static boolean VerifyCheckBlock(byte[] pCheckBuf)
	{
		// Needs at least 8 bytes; compares bytes 4 to 7 with the first four bytes of the MD5 text
		// of bytes 0 to 3.
		boolean brt = false;

		if (pCheckBuf == null || pCheckBuf.length < 8)
		{
			return brt;
		}

		String md5Mi = PubFun.Md5Digest(pCheckBuf, 0, 4, false);
		byte[] byTemp = md5Mi.getBytes();
		if (byTemp[0] == pCheckBuf[4] && byTemp[1] == pCheckBuf[5] && byTemp[2] == pCheckBuf[6] && byTemp[3] == pCheckBuf[7])
		{
			brt = true;
		}
		return brt;
	}
	
	public static int EncryptItemFileEx(byte[] pszSrcBuf, String strPWD,byte[] MasterKey,String filePath)
	{
		// Same zero-terminated conversion as EncryptItemFile.
		byte[] bPwd = new byte[strPWD.length()+1];
		System.arraycopy(strPWD.getBytes(), 0, bPwd , 0, strPWD.length());
		bPwd[strPWD.length()] = 0;
		return EncryptItemFileEx(pszSrcBuf,bPwd, MasterKey, filePath);
		
	}

	
	public static int EncryptItemFileEx(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey, String filePath)
	{
		
		// Layout before encryption: the password-derived key, a length byte of 2 and a 0 at
		// offsets 16 and 17, the data from offset 18, then a 16-byte MD5 of everything before it.
		// It is encrypted with TEA under the MD5 of a fixed 32-byte padded string. Example: 100
		// data bytes give 134 bytes.
		File descryptFile = new File(filePath);

		if (pszSrcBuf.length == 0)
		{
			pszSrcBuf = new byte[1];
			pszSrcBuf[0] = 32;
		}

		byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

		if (byKey == null)
		{
			return R.string.encrypt_err_process;
		}
		else
		{
			String StrWorkKey = "WORK_KEY_PLACEHOLDER";
			byte[] byPwd = new byte[32];
			byte[] byWorkKey1 = StrWorkKey.getBytes();
			System.arraycopy(byWorkKey1, 0, byPwd, 0, byWorkKey1.length);

			try
			{
				byte[] byWorkKey = PubFun.Md5Digest(byPwd, 0, 16);

				// layout: 16 bytes key check, 2 bytes header, data, 16 bytes md5 check
				int nPrinterLen = 1 + 1;
				int nTotalLen = pszSrcBuf.length + nPrinterLen + 16 + 16;

				byte[] byTemp = new byte[nTotalLen];

				System.arraycopy(byKey, 0, byTemp, 0, byKey.length);

				byTemp[16] = (byte) (nPrinterLen);
				byTemp[17] = (byte) (0);

				System.arraycopy(pszSrcBuf, 0, byTemp, 18, pszSrcBuf.length);

				byte[] byCheck = PubFun.Md5Digest(byTemp, 0, nTotalLen - 16);

				System.arraycopy(byCheck, 0, byTemp, nTotalLen - 16, 16);

				EncryptResult encryptResult = Tea.encrypt(byTemp, byWorkKey);
				
				
				if (!encryptResult.result)
				{
					return R.string.encrypt_err_process;
				}
				else
				{
					// save the encrypted file.
					FileFun.bytesSaveToFile(encryptResult.byteReslut, descryptFile);
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
		}

		// The return is 0 even when the save result is not checked or a NoSuchAlgorithmException
		// was printed.
		return 0;
	}
	
	public static int DecryptItemFileEx(byte[] pszSrcBuf, String szPWD,byte[] MasterKey,String filePath)
	{
		byte[] bPwd = new byte[szPWD.length()+1];
		System.arraycopy(szPWD.getBytes(), 0, bPwd , 0, szPWD.length());
		bPwd[szPWD.length()] = 0;
		return DecryptItemFileEx(pszSrcBuf,bPwd, MasterKey, filePath);
	}

	
	public static int DecryptItemFileEx(byte[] pszSrcBuf, byte[] strPWD, byte[] MasterKey,String filePath)
	{
		// Decrypts with the fixed key. The first 16 bytes must equal the key derived from the
		// password, or encrypt_err_password is returned. The trailing MD5 must match, or it is a
		// process error. The 18-byte header and 16-byte trailer are stripped: 134 bytes give 100.
		// Empty input writes an empty file.
		File descryptFile = new File(filePath);
		if (pszSrcBuf.length == 0)
		{
			FileFun.bytesSaveToFile(pszSrcBuf, descryptFile);
			return 0;
		}
		else
		{
			byte[] byKey = TranslateWorkKey(strPWD, MasterKey);

			if (byKey == null)
			{
				return R.string.decrypt_err_process;
			}
			else
			{

				String StrWorkKey = "WORK_KEY_PLACEHOLDER";
				byte[] byPwd = new byte[32];
				byte[] byWorkKey1 = StrWorkKey.getBytes();
				System.arraycopy(byWorkKey1, 0, byPwd, 0, byWorkKey1.length);

				byte[] byWorkKey;
				try
				{
					byWorkKey = PubFun.Md5Digest(byPwd, 0, 16);

					byte[] byTemp;

					EncryptResult result = Tea.decrypt(pszSrcBuf, byWorkKey);
					

					byTemp = result.byteReslut;

					if (!result.result)
					{
						return R.string.decrypt_err_process;
					}
					else
					{
						for (int iIndex = 0; iIndex < 16; iIndex++)
						{
							if (byTemp[iIndex] != byKey[iIndex])
							{
								return R.string.encrypt_err_password;
							}
						}

						byte[] byCheck = PubFun.Md5Digest(byTemp, 0, byTemp.length - 16);

						for (int iIndex = 0; iIndex < 16; iIndex++)
						{
							if (byTemp[byTemp.length - 16 + iIndex] != byCheck[iIndex])
							{
								return R.string.decrypt_err_process;
							}
						}

						byte[] pszDesBuf = new byte[byTemp.length - 16 - 1 - 1 - 16];

						System.arraycopy(byTemp, 18, pszDesBuf, 0, byTemp.length - 16 - 1 - 1 - 16);
						
						FileFun.bytesSaveToFile(pszDesBuf, descryptFile);
					}
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					return R.string.decrypt_err_process;
				}

			}
		}
		return 0;
	}



	/**
	 * 保存UserMasterKey(以十六进制字符串存入字典表)
	 */
	public static int setUserMasterKey(long user_id, byte[] masterKey)
	{
		// The key is stored as hex text under the fixed key USER_MASTER_KEY. The lookup takes no
		// user id; a new row is stamped with user_id.
		boolean bNew = false;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY");
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.USER_MASTER_KEY;
			obj.VAL1           = "USER_MASTER_KEY";
		}
		obj.VAL1_DESC      = StrFun.byteToHexStr(masterKey);
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			ireturn = OperNoteDict.UpdateNoteDict(obj);
		}
		
		return ireturn;
	}
	
	/**
	 * 取UserMasterKey
	 */
	public static byte[] getUserMasterKey()
	{
		// A missing row or empty text gives null, which _LoginApp treats as needing a server
		// login.
		byte[] abyte = null;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY");
		if(   (obj == null) 
		   || (obj.VAL1_DESC.length()<=0)
		   )
		{
		}else
		{
			abyte = StrFun.hexStrToByte(obj.VAL1_DESC);
		}
		return abyte;
	}	
	
	public static byte[] getUserMasterKey(long userid)
	{
		// Same as the no-argument form but limited to the given user's row.
		byte[] abyte = null;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.USER_MASTER_KEY, 
				"USER_MASTER_KEY",
				userid);
		if(   (obj == null) 
		   || (obj.VAL1_DESC.length()<=0)
		   )
		{
		}else
		{
			abyte = StrFun.hexStrToByte(obj.VAL1_DESC);
		}
		return abyte;
	}	

	
	/**
	 * 有条目加密
	 */
	public static int setNotePassWord(NoteInfo note)
	{
		// Only flag 0 leaves the database unchanged and returns 0. For any other flag, every
		// normal link of the note is soft-deleted and marked edited. Each item is then inserted as
		// a new row with a new link in list order, and the note is saved with its recomputed size,
		// all in one transaction.
		int ireturn = 0;
		SqliteHelper.beginTransaction();
		try
		{
			//笔记大小清0后重新计算(注意：就算加密标志不改变，也要重新计算大小)
			note.note_size  = 0;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);

			if(note.encrypt_flag == 0)
			{
				
			}else
			{
				note.first_item = note.items.get(0).item_id;
				
				//原来的关联作废(不会把条目删除)
				ireturn = SqliteHelper.ExecSQL(
					"update tb_note_x_item "
						+ "set delete_state=?, "
						+ "edit_state=?, "
						+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
						+ "where note_id=? "
						+ "and delete_state=?"
					,
					new Object[]{
								Const.DELETE_STATE.DELETE,
								Const.EDIT_STATE.EDITED,
								note.note_id,
								Const.DELETE_STATE.NORMAL
								});
				
				if(ireturn == 0)
				{
					int ilen = note.items.size();
					for(int i=0; i<ilen; i++)
					{
						ItemInfo item =  note.items.get(i);
						item.user_id         = GlobalVar.getUserinfo().user_id;
						item.creator_id      = item.user_id;
						item.create_time     = note.modify_time;
						item.encrypt_flag    = note.encrypt_flag;
						item.modify_time     = note.modify_time;
						ireturn = OperItemInfo.InsertItemInfo(item);
						if(ireturn != 0)
							return ireturn;
							
						//条目和笔记的关联
						NoteXItem nXi = new NoteXItem();
						nXi.item_order       = i;
						nXi.user_id          = GlobalVar.getUserinfo().user_id;
						nXi.note_id          = note.note_id;
						nXi.item_id          = item.item_id;
						nXi.item_creator     = GlobalVar.getUserinfo().user_id;
						nXi.catalog_belong_to= note.catalog_id;
						nXi.create_time      = note.modify_time;
						nXi.modify_time      = note.modify_time;
						ireturn = OperNoteXItem.InsertNoteXItem(nXi);
						if(ireturn != 0)
							return ireturn;
						
						//重计大小
						note.note_size += item.item_size;
					}//for
				}//if
				
				ireturn = OperNoteInfo.UpdateNoteInfo(note);
			}//else

			return ireturn;
		}
		finally
		{
			SqliteHelper.endTransaction(ireturn);
		}
	}	
	
	
	/**
	 * 修改口令
	 */
	public static int changeNotePassWord(NoteInfo note)
	{
		// Marks every normal link edited, rewrites each item's encrypt flag, size and edit state,
		// recomputes note_size, and saves the note, all in one transaction. The first failing item
		// update returns.
		int ireturn = 0;
		SqliteHelper.beginTransaction();
		try
		{
			//笔记大小清0后重新计算(注意：就算加密标志不改变，也要重新计算大小)
			note.note_size  = 0;
			note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			
			//所有条目状态置为已修改
			ireturn = SqliteHelper.ExecSQL(
					"update tb_note_x_item "
						+ "set edit_state=?, "
						+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
						+ "where note_id=? "
						+ "and delete_state=?"
					,
					new Object[]{
								Const.EDIT_STATE.EDITED,
								note.note_id,
								Const.DELETE_STATE.NORMAL
								});
			if(ireturn == 0)
			{
				for(ItemInfo item: note.items)
				{
					ireturn = SqliteHelper.ExecSQL(
							"update tb_item_info "
								+ "set encrypt_flag=?, item_size=?, edit_state=?, "
								+ "modify_time=datetime(CURRENT_TIMESTAMP,'localtime') "
								+ "where item_id=?"
							,
							new Object[]{
										note.encrypt_flag,
										item.item_size,
										Const.EDIT_STATE.EDITED,
										item.item_id
										});
					if(ireturn != 0)
						return ireturn;

					//重计大小
					note.note_size += item.item_size;
				}//for
			}//if			

			ireturn = OperNoteInfo.UpdateNoteInfo(note);
			
			return ireturn;
		}
		finally
		{
			SqliteHelper.endTransaction(ireturn);
		}
	}
	
	/**
	 * 根据加密类型 分发解密算法
	 */
	public static int decryptItem(ItemInfo itemInfo,String pwd,
			String decryptPath) {
		// Source is the document path plus item_id.item_ext. With no decryptPath the item's temp
		// path is used. Flag 1 uses the Ex format, flag 2 the check-block format, and any other
		// flag returns 0 without writing.
		int ireturn = 0;
		StringBuilder filePath = new StringBuilder();
		ireturn = PubFunction.getNoteDocumentPath(GetUserName(itemInfo.user_id), filePath);
		filePath.append(itemInfo.item_id).append(".").append(itemInfo.item_ext);
		if (ireturn != 0) {
			return ireturn;
		}

		// The current user's master key is used even when the item belongs to someone else.
		byte[] MasterKey = GlobalVar.getUserinfo().masterKey;

		// 未指定解密路径时使用条目的临时路径
		if (StrFun.StringIsNullOrEmpty(decryptPath)) {
			// 解密后的 全路径
			StringBuilder itemTempPath = new StringBuilder();
			ireturn = PubFunction.getItemTempPath(itemInfo, itemTempPath);
			decryptPath = itemTempPath.toString();
		}

		if (ireturn != 0) {
			return ireturn;
		}

		byte[] pszSrcBuf = FileFun.GetFileBytes(filePath.toString());
		switch (itemInfo.encrypt_flag) {
		case 1:
			ireturn = DecryptItemFileEx(pszSrcBuf, pwd, MasterKey, decryptPath);
			break;
		case 2:
			ireturn = DecryptItemFile(pszSrcBuf, pwd, MasterKey, decryptPath);
			break;
		}

		return ireturn;
	}
	
	/**
	 * 取软PIN码
	 */
	public static String GetSoftPin()
	{
		// A non-empty cached value is returned without touching the database; otherwise the stored
		// PIN, if any, is cached.
		if(!TextUtils.isEmpty(SoftPin)) return SoftPin;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.SOFT_PASSWORD, 
				Const.VAL1.SOFT_PASSWORD);
		if(obj != null)
		{
			SoftPin = obj.VAL1_DESC;
		}
		return SoftPin;
	}
	
	public static String GetSoftPinHint()
	{
		// Finds the row by the hint marker in VAL2 for the current user and returns its VAL2_DESC,
		// or an empty string.
		String ret = "";
		Cursor cur = null;
		NoteDict obj = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT * FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.SOFT_PASSWORD).append("'");
			strSql.append(" AND VAL2         ='").append(Const.VAL1.SOFT_PASSWORD_HINT).append("'");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString());
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					obj = new NoteDict();
					obj.LoadFormCursor(cur);
				}
			}
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		if(obj != null)
		{
			ret = obj.VAL2_DESC;
		}
		return ret;
	}	
	
	/**
	 * 设置软PIN码
	 * 这里不考虑不同用户记录软PIN
	 */
	public static int SetSoftPin(String pin,String hint)
	{
		// The PIN and hint share one row keyed by the SOFT_PASSWORD constants. The cache is
		// updated before the write, even if the write fails.
		boolean bNew = false;
		NoteDict obj = OperNoteDict.GetNoteDict(
				Const.TABLE_NAME.SYS,
				Const.COL_NAME.SOFT_PASSWORD, 
				Const.VAL1.SOFT_PASSWORD);
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = GlobalVar.getUserinfo().user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.SOFT_PASSWORD;
			obj.VAL1           = Const.VAL1.SOFT_PASSWORD;
			obj.VAL2           = Const.VAL1.SOFT_PASSWORD_HINT;
		}
		obj.VAL1_DESC      = pin;
		obj.VAL2_DESC	   = hint;
		
		SoftPin = pin;
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			ireturn = OperNoteDict.UpdateNoteDict(obj);
		}
		
		return ireturn;
	}	
	
	
	//置顶目录
	/**
	 * 设置目录为置顶目录(已置顶的目录则取消置顶)
	 */
	public static int SetCatalogTop(String catalog_id)
	{
		// Toggles pinning: an existing pin row for this catalog is deleted, otherwise one is
		// inserted. Example: calling it twice on the same id pins the catalog and then unpins it.
		boolean bNew = false;
		Cursor cur = null;
		NoteDict obj = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT * FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1_DESC         = ?");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString(), new String[]{String.valueOf(catalog_id)});
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					obj = new NoteDict();
					obj.LoadFormCursor(cur);
				}
			}
		
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		if(obj == null)
		{
			bNew = true;
			obj = new NoteDict();
			obj.USER_ID        = GlobalVar.getUserinfo().user_id;
			obj.TABLE_NAME     = Const.TABLE_NAME.SYS;
			obj.COL_NAME       = Const.COL_NAME.TOP_CATALOG;
			obj.VAL1           = Const.VAL1.TOP_CATALOG;
		}
		obj.VAL1_DESC      = catalog_id;
		
		
		int ireturn;
		if(bNew)
		{
			ireturn = OperNoteDict.InsertNoteDict(obj);
		}else
		{
			StringBuilder strSql2 = new StringBuilder();
			strSql2.append("DELETE FROM NOTE_DICT ");
			strSql2.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql2.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql2.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql2.append(" AND VAL1_DESC         = ?");
			strSql2.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			ireturn = SqliteHelper.ExecSQL(strSql2.toString(), new Object[]{String.valueOf(catalog_id)});
		}
		
		return ireturn;
	}	
	
	/**
	 * 取所有置顶目录ID
	 */
	private static int _GetTopCatalogList(ArrayList<String> idList)
	{
		// Appends the pinned catalog ids of the current user; the return value is always 0.
		int ireturn = 0;
		
		Cursor cur = null;
		StringBuilder strSql = new StringBuilder();
		try{
			strSql.append("SELECT VAL1_DESC FROM NOTE_DICT ");
			strSql.append(" WHERE TABLE_NAME ='").append(Const.TABLE_NAME.SYS).append("'");
			strSql.append(" AND COL_NAME     ='").append(Const.COL_NAME.TOP_CATALOG).append("'");
			strSql.append(" AND VAL1         ='").append(Const.VAL1.TOP_CATALOG).append("'");
			strSql.append(" AND USER_ID      = ").append(GlobalVar.getUserinfo().user_id);
			
			cur = SqliteHelper.QuerySql(strSql.toString());
			if(cur != null)
			{
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					while(!cur.isAfterLast())
				    {
						String id = cur.getString(0);
						idList.add(id);
				        cur.moveToNext(); 
				    }
					
				}
			}
		
		}
			finally
		{
			PubFun.CloseCursor(cur);
		}
		return ireturn;
	}

	/**
	 * 判断一个目录是不是在置顶目录中
	 */
	public static boolean IsCatalogTop(String catalog_id)
	{
		// True when the id is among the current user's pinned catalogs.
		ArrayList<String> idList = new ArrayList<String>();
		_GetTopCatalogList(idList);
		
		return idList.contains(catalog_id);
	}	
	
	
	/**
	 * 提交一个建议
	 */
	public static int AddNewAdvise(Context context, String advisetext)
	{
		// The device id is the sender and a new GUID the question number. The local row with FLAG
		// 0 is saved only after the server accepted the question.
		int ireturn;
		String localid = PubFun.getDeviceId(context);
		String questno = PubFun.GetGUID();
		String appver = PubFunction.getAppVersionName(context);
		StringBuilder receive = new StringBuilder(); 

		ireturn = adviseCom.getInstance().AddNewAdvise(localid, 
						 questno, 
						 advisetext,
						 appver,
						 receive);
		if(ireturn == 0)
		{
			//更新本地咨询表
			AdviseInfo obj = new AdviseInfo();
			obj.UAP_UID      = GlobalVar.getUserinfo().uap_userid;
			obj.QUEST_NO     = questno;
			obj.QUEST        = advisetext;
			obj.ASK_TIME     = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			obj.FLAG         = 0;
			ireturn = OperAdviseInfo.Insert(obj);
		}
		return ireturn;
	}
	
	/**
	 * 获取建议列表
	 */
	public static int GetAdviseList(Context context, ArrayList<AdviseInfo> adviseLst,boolean bDown)
	{
		// When bDown is set, unanswered local questions (FLAG null or 0) are sent to the server.
		// Each returned entry updates the local row, with server times in seconds converted to
		// milliseconds. FLAG 1 entries also carry the answer. Errors in this step are only
		// printed.
		int ireturn = 0;
		
		adviseLst.clear();
		
		//首先从网络上同步
		if(bDown == true)
		{
			Cursor cur = SqliteHelper.QuerySql( 
						 "select QUEST_NO as questno from ADVISE_INFO "
							  + "where UAP_UID=? and ifnull(FLAG,0)=0"
						 ,
					new String[]{
								Long.toString(GlobalVar.getUserinfo().uap_userid)
								});
			try{
				if(cur != null)
				{
					if(cur.getCount() > 0)
					{
						JSONArray questnos = new JSONArray();
						PubFun.CursorAddToJsonArray(cur, questnos, null);
						if(questnos.length() > 0)
						{
							String localid = PubFun.getDeviceId(context);
							JSONObject json;
							JSONArray ajson;
							StringBuilder receive = new StringBuilder(); 
							ireturn = adviseCom.getInstance().GetAnswer(localid,
									questnos,
									 receive);
							if(ireturn == 0)
							{
								//更新本地咨询表
								json = new JSONObject(receive.toString());
								
								ajson = json.getJSONArray("vecanswer");
								
								int ilen  = ajson.length();
								for(int i=0; i< ilen; i++)
								{
									json = ajson.getJSONObject(i);
									
									AdviseInfo obj = new AdviseInfo();
									obj.UAP_UID      = GlobalVar.getUserinfo().uap_userid;
									obj.QUEST_NO     = json.getString("questno");
									
									obj.ASK_TIME     = DateTimeFun.millisToDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss, Long.parseLong(json.getString("ask_time")) * 1000); 
									obj.FLAG         = Integer.parseInt(json.getString("flag"));
									if(obj.FLAG == 1)
									{
										obj.ANSWER       = json.getString("answer");
										obj.ANSWER_TIME  = DateTimeFun.millisToDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss, Long.parseLong(json.getString("answer_time")) * 1000); 
									}
	
									ireturn = OperAdviseInfo.Update(obj);
								}
								
							}//if(ireturn == 0)
							
						}//if(questnos.length() > 0)
						
						
					}//if(cur.getCount() > 0)					
				}//if(cur != null)
				
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				PubFun.CloseCursor(cur);
			}
		}
		
		//从本地取
		{
			// The list is always rebuilt from local rows, newest question first, whether or not
			// the refresh worked.
			Cursor cur = null;
			try{
				cur = SqliteHelper.QuerySql( 
					 "select * from ADVISE_INFO "
						 + "where UAP_UID=? order by ASK_TIME desc"
					 ,
					new String[]{ 
								Long.toString(GlobalVar.getUserinfo().uap_userid)});
		
				if(cur != null)
				{
					if(cur.getCount() > 0)
					{
						cur.moveToFirst();
						while(!cur.isAfterLast())
					    {
							AdviseInfo obj = new AdviseInfo();
							obj.LoadFormCursor(cur);
							adviseLst.add(obj);
					        cur.moveToNext(); 
					    }
					}
				}
			}finally
			{
				PubFun.CloseCursor(cur);
			}
		}
		
		return ireturn;
	}	
	
	
	/**
	 * 取消掉所有用户的自动登录设置
	 */
	public static int CancelAllUserAutoLogin()
	{
		// Clears the stored password of every login-platform user and then makes LoginPro's last
		// user current; the return value is always 0.
		int ret = 0;
		List<UserInfo> uList = NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).getUserList(NoteApp.getAppContext());
		int size = uList.size();
		UserInfo u = null;
		for(int i=0 ;i < size ; i++)
		{
			u = uList.get(i);
			NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).clearPassWord(NoteApp.getAppContext(), u.getUapUid());
		}
		
		GlobalVar.setUserinfo(LoginPro.GetLastUser(NoteApp.getAppContext()));
		
		return ret;
	}
	/**
	 * 
	* sid认证并取回uap uid
	* 如果失败 则返回0
	 */
	public static long CheckSessionId(String sessionid)
	{
		// Returns the uid from a valid session, or 0 when the check or parsing fails.
		long ret = 0;
		StringBuilder sbdResult = new StringBuilder();
		int ireturn = 0;
		
		ireturn = uapServer.CheckSession(sessionid, sbdResult);
		if(ireturn == 0)
		{
			if(sbdResult.length()>0)
			{
				try {
					JSONObject json = new JSONObject(sbdResult.toString());
					ret = json.getLong("uid");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * 方法的作用：
	 * 1.根据sessionid去服务端验证，若失败直接返回
	 * 2.sessionid验证成功返回uap_userid
	 * 3.查询本地库中是否已经注册过，若没有注册过，则拿到用户名username进行注册
	 * 4.登录
	 */
	public static int LoginBySessionId(String username, String sessionid, StringBuilder fun_id_list)
	{
		// The default result is user_auth_failed. A user already stored locally logs in with its
		// stored name and uap id instead of the session's. An exception from login leaves the
		// default result.
		int ret = R.string.user_auth_failed;
		
		Log.i("callFrom91U", String.valueOf(username));
		
		try
		{
			//查看本地库中是否已经注册过
			com.nd.android.note.entity.UserInfo u = OperUserInfo.GetUserInfo(username);
			
			//用sessionid去服务端验证获取当前的uap_userid
			long currenUapUserId = CheckSessionId(sessionid);
			if(currenUapUserId <= 0)
			{
				return ret;
			}
			
			if(u == null)
			{
				//若本地库中没有该用户,直接登录，进行初始化
				ret = _LoginApp(sessionid, username, currenUapUserId);
			}else
			{
				//已注册则用本地的用户名和uap_userid登录
				ret = _LoginApp(sessionid, u.user_name, u.uap_userid);
			}
		}catch(Exception e)
		{
			//登录异常
		}
		return ret;
	}
	
	/**
	 * 根据用户ID查出用户名
	 * @param userid
	 * @return
	 */
	public static String  GetUserName(long userid)
	{
		// Looks in tb_user_info first, then in tb_person_contact by contact_id. Returns null when
		// neither has the id.
		String ret = null;
		StringBuilder sbdSql = new StringBuilder(200);
		//首先找userinfo
		sbdSql.append("select user_name from tb_user_info ");
		sbdSql.append(" where user_id= " + userid);
		
		Cursor cur = SqliteHelper.QuerySql(sbdSql.toString()); 
		try
		{
			if(cur != null)
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					ret = cur.getString(0);
				}
		
		if(TextUtils.isEmpty(ret))
		{
			//如找不到，则到联系人表中找
			sbdSql.delete(0, sbdSql.length());
			sbdSql.append("select contact_user_name from tb_person_contact ");
			sbdSql.append(" where contact_id= " + userid);
			sbdSql.append(" limit 0,1");
			
			PubFun.CloseCursor(cur);
			cur = SqliteHelper.QuerySql(sbdSql.toString()); 
			if(cur != null)
				if(cur.getCount() > 0)
				{
					cur.moveToFirst();
					ret = cur.getString(0);
				}			
		}
		}finally{
			PubFun.CloseCursor(cur);
		}
		
		return ret;
	}
}
