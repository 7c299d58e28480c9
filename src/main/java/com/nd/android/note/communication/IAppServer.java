/*
 * Declares the server calls for login, catalogs, notes, items, note-item links, uploads and note
 * search. Each returns an int code. Every method except GetMobileCatalogs also takes a
 * StringBuilder receive, and calls that fetch lists or records take the caller's ArrayList or info
 * object as a parameter.
 */
package com.nd.android.note.communication;

import com.nd.android.note.entity.CatalogInfo;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;

import java.util.ArrayList;

public interface IAppServer {
	/**
	 * This login takes only a username, unlike uapServer.UserLogin, which also sends a password.
	 */
	int UserLogin(String username, StringBuilder receive);

	int GetItemInfo(long user_id, String sessionid, int itemBiz, int item_id,
			int itemVer, ItemInfo itemInfo, StringBuilder receive);

	int GetNoteInfo(NoteInfo noteInfo, String sessionid, long user_id,
			int getNoteType, StringBuilder receive);

	int GetAllCatalogs(ArrayList<CatalogInfo> arrCatalogInfo, int user_id,
			StringBuilder receive);

	int GetNoteXItemList(ArrayList<NoteXItem> arrNoteXItems, int note_id,
			String sessionid, StringBuilder receive);

	int GetNoteList(ArrayList<NoteInfo> arrNoteInfo, String sessionid,
			int catalog_id, StringBuilder receive);

	int UpLoadCatalog(CatalogInfo catalogInfo, StringBuilder receive);

	int GetMobileCatalogs(ArrayList<CatalogInfo> arrCatalogInfo);

	int UpLoadNoteXItems(NoteXItem itemInfo, StringBuilder receive);

	int UpLoadNotes(NoteInfo noteInfo, StringBuilder receive);

	int UpLoadItem(ItemInfo itemInfo, boolean bhttppost, StringBuilder receive);

	int GetNewNoteList(ArrayList<NoteInfo> arrNoteInfo, int update_date,
			int user_id, StringBuilder receive);

	int SearchServerNotes(String keyName, int isSearchShare, int user_id,
			ArrayList<NoteInfo> arrNoteInfo, StringBuilder receive);
}
