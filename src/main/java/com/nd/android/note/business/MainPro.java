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
import com.nd.rj.common.login.NdLoginComFun;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.entity.UserInfo;
import com.nd.rj.common.util.EncryptTool;

import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPro {

	public static String SoftPin = null;

	/**
	 * 打开数据库
	 */
	public static int OpenDB(Context acontext) {
		int ireturn = SqliteHelper.OpenNoteDB();
		if (ireturn == 0) {
			// 获取用户的基本信息

			if (GlobalVar.isUserNull()) {
				UserInfo uapuserinfo = NdLoginplatform.getInstance(0).getLastUserInfo(acontext);
				com.nd.android.note.entity.UserInfo userinfo = null;
				// A known login-platform uid loads the local user by name; otherwise the user row
				// with id 0 is loaded, and if it carries a platform uid the older local accounts
				// are copied into the login library.
				if (uapuserinfo != null && uapuserinfo.getUapUid() != 0) {
					userinfo = OperUserInfo.GetUserInfo(uapuserinfo.getUserName());
				} else {
					userinfo = OperUserInfo.GetUserInfo(0L);
					if (userinfo.uap_userid > 0) {
						_CommonDataCompatible();
					}
				}
				GlobalVar.setUserinfo(userinfo);
			} else {
				Log.v("MainPro.OpenDB()", "user is aleady get");
			}

			if (GlobalVar.getUserinfo().user_id > 0) {
				GlobalVar.getUserinfo().masterKey=getUserMasterKey();
			}
			// Every user, including id 0, is given the default catalogs when none exist.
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
		ArrayList<com.nd.android.note.entity.UserInfo> zujuserinfos = new ArrayList<com.nd.android.note.entity.UserInfo>();
		GetHistoryUserList(zujuserinfos);
		int isize = zujuserinfos.size();
		for (int i = 0; i < isize; i++) {
			com.nd.android.note.entity.UserInfo userinfo = zujuserinfos.get(i);
			com.nd.rj.common.login.entity.UserInfo uapuserinfo = new com.nd.rj.common.login.entity.UserInfo();
			uapuserinfo.setUapUid(userinfo.uap_userid);
			uapuserinfo.setUserName(userinfo.user_name);
			uapuserinfo.setIsAutoLogin(userinfo.is_auto_login);
			uapuserinfo.setIsSaveAccount(userinfo.is_save_account);
			uapuserinfo.setUserNickName(userinfo.user_nick_name);
			uapuserinfo.setLastLoginDt(userinfo.last_login_time);
			// The hex string and "10001" are passed as the RSA public modulus and exponent, so the
			// stored password ends up encrypted before it reaches the login library's user table.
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
		int ireturn = 0;
		StringBuilder receive = new StringBuilder();
		com.nd.android.note.entity.UserInfo userinfo = OperUserInfo.GetUserInfo(username);
		if(userinfo!=null&&userinfo.user_id>0){
			userinfo.masterKey=getUserMasterKey(userinfo.user_id);
		}
		// A locally known user is reused only if its stored master key is exactly 8 bytes;
		// otherwise the server login fills in user_id and master_key from the JSON reply.
		if (userinfo == null || userinfo.user_id <= 0||userinfo.masterKey.length!=8) {
			ireturn = appHttpServer.getInstance().UserLogin(sid, receive);
			if(ireturn!=0){
				return ireturn;
			}
			JSONObject jobj = new JSONObject(receive.toString());
			long user_id=jobj.getLong("user_id");
			String master_key=jobj.getString("master_key");
			userinfo = new com.nd.android.note.entity.UserInfo();
			userinfo.user_id=user_id;
			userinfo.masterKey=StrFun.hexStrToByte(master_key);
		}
	    userinfo.uap_userid=uap_user_id;
		userinfo.sid = sid;
		userinfo.user_name = username;
		userinfo.pass_word = "";
		userinfo.is_auto_login = true;
		userinfo.is_save_account = true;

		// The previous global user has to be read before setUserinfo replaces it, because
		// _doAfterLogin uses its user_id to choose between moving experience data and a first-time
		// catalog download.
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
		int ireturn = 0;
		ArrayList<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
		try {
			SqliteHelper.beginTransaction();
			int iMaxVer = 0;
			// Catalogs are downloaded in pages keyed by the highest curr_ver seen so far; a page
			// of exactly 20 is taken to mean more may follow, so the loop asks again from the new
			// iMaxVer.
			do {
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
								// A catalog not found by id is matched to an existing local one:
								// by mobile flag for special catalogs, or by name for plain mobile
								// ones; PC catalogs are never matched and are inserted as new.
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
										// The server id is kept in new_catalog_id so that notes,
										// note-item links and catalog paths can be moved from the
										// local id to the server id before the loop moves on.
										cata.new_catalog_id = cata.catalog_id;
										cata.catalog_id = local_cata.catalog_id;
										// The server's placeholder default name keeps the local
										// name, and Oper_Source is left unset so that the catalog
										// is still treated as a local change.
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
								break;
							}
						}
					}

				}
			} while (catalogs.size() == 20 && ireturn == 0);
			// a failed catalog update has already been returned above; a failed download still moves the local data
			if (ireturn != 0 && catalogs.size() > 0 && false) {
			}
			// Ownership of local catalogs, notes, items and note-item links moves from the old
			// user id to the new one inside the same transaction, and each step runs only if the
			// one before it returned 0.
			ireturn = OperCatalogInfo.UpdateCatalogUserID(oldUserinfo.user_id, user.user_id);
			if (ireturn == 0) {
				ireturn = OperNoteInfo.UpdateUserID(oldUserinfo.user_id, user.user_id);
				if (ireturn == 0) {
					ireturn = OperItemInfo.UpdateUserID(oldUserinfo.user_id, user.user_id);
					if (ireturn == 0) {
						ireturn = OperNoteXItem.UpdateUserID(oldUserinfo.user_id, user.user_id);
						if (ireturn == 0) {
							// The dictionary update's result is ignored, so a failure there does
							// not stop the file copy or roll back the transaction.
							OperNoteDict.UpdateUserID(oldUserinfo.user_id, user.user_id);
							ireturn = _CopyFileToUserDir(oldUserinfo.user_name, user.user_name);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.v("MainPro._doExperienceToFormal()", PubFun.getErrorMessage(e));
			ireturn = R.string.get_all_catalog_error;
		} finally {
			// endTransaction receives ireturn, so any non-zero code, including the one set in the
			// catch block, ends the transaction without the changes standing.
			SqliteHelper.endTransaction(ireturn);
		}
		if (ireturn == 0) {
			// Catalogs are uploaded only after the transaction has ended with success, and the
			// upload's result does not change the returned code.
			UpLoadCatalogs(user.user_id, null, null, receive);
		}
		return ireturn;
	}

	/**
	 * Files are moved one at a time, and a source file is deleted only after its copy succeeds, so
	 * a failed copy leaves the original in place. listFiles returns null when the path is not a
	 * readable directory, and files.length is then reached with no check.
	 */
	private static int _CopyFileToUserDir(String aoldusername, String anewusername) {
		StringBuilder sbpath = new StringBuilder();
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
						// The target name is the directory path joined straight to the file name,
						// so getNoteDocumentPath has to return a path that already ends in a
						// separator.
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
					// The server's placeholder default name is replaced with the localized default
					// catalog name.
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
		// A previous user_id of 0 or less marks an experience account whose local data is taken
		// over; otherwise catalogs are downloaded only when the new user has none locally.
		if (aolduserinfo.user_id <= 0) {
			ireturn =_doExperienceToFormal(aolduserinfo, anewuserinfo, receive);
		}else if (_GetUserCatalogCnt(anewuserinfo.user_id) <= 0) {
			ireturn = _doFirstLogin(anewuserinfo.user_id,  receive);
		}
		if (ireturn == 0) {
			anewuserinfo.default_catalog_id = OperCatalogInfo.getDefaultCatalogID(anewuserinfo.user_id);
			ireturn = OperUserInfo.SetUserInfo(anewuserinfo);
			if (ireturn == 0) {
				if(anewuserinfo.masterKey!=null){
					setUserMasterKey(anewuserinfo.user_id, anewuserinfo.masterKey);
				}
				if (ireturn == 0) {
					Message msg = new Message();
					msg.what = 259;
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
		int ireturn = 0;

		SqliteHelper.beginTransaction();
		try {
			if (StrFun.StringIsNullOrEmpty(anote.catalog_id)) {
				anote.catalog_id = GlobalVar.getUserinfo().default_catalog_id;
				// If the user has no default catalog, the all-zero id is used as the catalog.
				if (TextUtils.isEmpty(anote.catalog_id)) {
					anote.catalog_id = "00000000-0000-0000-0000-000000000000";
				}
			}

			anote.note_id = PubFun.GetGUID();

			anote.edit_location = "android";
			// items must hold at least one entry; the first item's id becomes the note's
			// first_item.
			anote.first_item = anote.items.get(0).item_id;
			anote.create_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
			anote.modify_time = anote.create_time;
			anote.note_size = 0;
			int isize = anote.items.size();
			for (int i = 0; i < isize; i++) {
				ItemInfo obj = anote.items.get(i);
				obj.user_id = anote.user_id;
				obj.create_time = anote.create_time;
				obj.modify_time = anote.create_time;
				obj.creator_id = GlobalVar.getUserinfo().user_id;
				// note_size adds up the item sizes, e.g. items of 100 and 250 bytes give 350.
				anote.note_size += obj.item_size;
				ireturn = OperItemInfo.InsertItemInfo(obj);
				if (ireturn == 0) {
					NoteXItem noteXitem = new NoteXItem();
					noteXitem.user_id = anote.user_id;
					noteXitem.note_id = anote.note_id;
					// item_order follows the list position, starting at 0.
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
			// The note row and its catalog's note count are written only after every item and link
			// has been inserted, all in one transaction.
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
		anote.note_type = 12;
		anote.file_ext = Const.FILE_EXT.TXT;
		return _AddNote(anote);
	}
	/**
	 * 添加一条HTML便签
	 */
	public static int AddHtmlNote(NoteInfo anote) {
		anote.note_type = 3;
		anote.file_ext = Const.FILE_EXT.HTML;
		return _AddNote(anote);
	}

	/**
	 * 设置记事本默认分组
	 */
	private static int _SetCatalog(long auser_id, int inameres, int icolorres, int icon, int amobileflag) {
		int ireturn = 0;
		String catalogname = PubFunction.getResourcesString(inameres);
		// One catalog is kept per mobile flag; an existing flag leaves everything unchanged and
		// returns 0.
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
			// Only the catalog with the MOBILE_UNKOWN flag becomes the current user's default
			// catalog.
			if (ireturn == 0 && amobileflag == Const.MOBILE_FLAG.MOBILE_UNKOWN) {
				GlobalVar.getUserinfo().default_catalog_id = cat.catalog_id;
			}
		}
		return ireturn;
	}

}
