/*
 * Encrypts, re-keys or decrypts a note's item files through MainPro, then saves the note's
 * password state through setNotePassWord or changeNotePassWord. encryptItem reads an item's
 * current document, gives the item a fresh GUID as item_id, writes the encrypted bytes under the
 * path derived for that new id and points file_path at it. The note's first item is handled after
 * all the others. doEncryptTextNote turns its HTML into plain text first, and doEncryptNote
 * rewrites the old item ids in its HTML to the new ones. Any nonzero code is returned at once,
 * leaving items already processed with their new ids and files.
 */
package com.nd.android.note.business;

import android.text.Html;

import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

import java.io.File;

public class EncryptManager {
	/**
	 * 对文本笔记加密
	 * @param option 加密方式选择
	 * @param psw 密码
	 * @param mNoteInfo 笔记实体
	 * @return 业务操作结果
	 */
	public static int doEncryptTextNote(int option, String psw, NoteInfo mNoteInfo) {
		// Remains -1 when no item's id equals first_item; in that case only the other items are
		// encrypted.
		int first_item_pos = -1;
		int itemListSize = mNoteInfo.items.size();
		ItemInfo item;
		for(int i = 0; i < itemListSize; i++)
		{
			item = mNoteInfo.items.get(i);
			// The id is compared before encryptItem replaces it with a new GUID.
			if(mNoteInfo.first_item.equals(item.item_id))
			{
				first_item_pos = i;
			}
			else
			{
				int recode = encryptItem(item, option, psw, i);
				if(recode != 0)
					return recode;
			}
		}
		int recode = 0;
		if(first_item_pos != -1)
		{
			item = mNoteInfo.items.get(first_item_pos);
			// Html.fromHtml(...).toString() drops the markup, so the first item is encrypted as
			// plain text written to its document path.
			String htmlContent = FileFun.readStrFromFile(item.file_path);
			htmlContent = Html.fromHtml(htmlContent).toString();
			StringBuilder tempDocFile = new StringBuilder();
			if ((recode = PubFunction.getItemDocPath(item, tempDocFile)) != 0)
				return recode;
			FileFun.string2File(htmlContent, tempDocFile.toString());
			item.file_path = tempDocFile.toString();
			// getItemDocPath is called again for the unchanged item_id, so encryptItem reads the
			// text file just written.
			if ((recode = encryptItem(item, option, psw, first_item_pos)) != 0)
				return recode;
		}
		// Set only after every item succeeded; doChangePsw later reads this flag to pick the same
		// routine.
		mNoteInfo.encrypt_flag = option;
		return  MainPro.setNotePassWord(mNoteInfo);
	}
	
	/**
	 * 对其他类型笔记加密
	 * @param option 加密方式选择
	 * @param psw 密码
	 * @param mNoteInfo 笔记实体
	 * @return 业务操作结果
	 */
	public static int doEncryptOtherNote(int option, String psw, NoteInfo mNoteInfo)
	{
		int itemListSize = mNoteInfo.items.size();
		ItemInfo item;
		for(int i = 0; i < itemListSize; i++)
		{
			item = mNoteInfo.items.get(i);
			int recode = encryptItem(item, option, psw, i);
			if(recode != 0)
				return recode;
		}
		mNoteInfo.encrypt_flag = option;
		return  MainPro.setNotePassWord(mNoteInfo);
	}
	
	/**
	 * 加密笔记文件，加密后的文件以新的内容ID保存
	 *
	 * @param item 笔记内容实体
	 * @param position 笔记内容位置
	 * @return 业务操作结果
	 */
	private static int encryptItem(ItemInfo item, int option, String psw, int position)
	{
		StringBuilder docFile = new StringBuilder();
		StringBuilder tempDocFile = new StringBuilder();
		int recode = 0;
		// The source path comes from the old item_id, so it must be taken before item_id is
		// replaced below.
		if((recode = PubFunction.getItemDocPath(item, docFile)) != 0)
			return recode;
		byte[] pszSrcBuf = FileFun.GetFileBytes(docFile.toString());
		// The new GUID makes the encrypted file land at a different path from the source document.
		item.item_id = PubFun.GetGUID();
		if((recode = PubFunction.getItemDocPath(item, tempDocFile)) != 0)
			return recode;
		// Option 1 uses EncryptItemFileEx and option 2 uses EncryptItemFile, both given the
		// password and the current user's masterKey.
		switch (option) {
		case 1:
			recode =  MainPro.EncryptItemFileEx(pszSrcBuf, psw, GlobalVar.getUserinfo().masterKey, tempDocFile.toString());
			break;
		case 2:
			recode = MainPro.EncryptItemFile(pszSrcBuf, psw, GlobalVar.getUserinfo().masterKey, tempDocFile.toString());
			break;
		}
		// file_path and item_size move to the new file only when encryption returns 0.
		if(recode == 0)
		{
			item.file_path = tempDocFile.toString();
			item.item_size = FileFun.GetFileSize(new File(item.file_path));
		}
		return recode;
	}
	
	/**
	 * 修改笔记加密密码，新密码为空时取消加密
	 * @param curPsw 原密码
	 * @param psw 新密码
	 * @param mNoteInfo 笔记实体
	 * @return 业务操作结果
	 */
	public static int doChangePsw(String curPsw, String psw, NoteInfo mNoteInfo )
	{
		
		// The first item is decrypted with the current password and a null output path before
		// anything else; a nonzero code stops the change before any file is rewritten.
		int recode = MainPro.decryptItem(mNoteInfo.items.get(0), curPsw,null);
		if(recode != 0)
			return recode;
		if(StrFun.StringIsNullOrEmpty(psw))
		{
			if((recode = cancelPsw(curPsw, mNoteInfo)) != 0)
				return recode;
		}
		else
		{
			int itemListSize = mNoteInfo.items.size();
			ItemInfo item;
			for(int i = 0; i < itemListSize; i++)
			{
				item = mNoteInfo.items.get(i);
				StringBuilder docPath = new StringBuilder();
				StringBuilder tempPath = new StringBuilder();
				if((recode = PubFunction.getItemDocPath(item, docPath)) != 0)
					return recode;
				if((recode = PubFunction.getItemTempPath(item, tempPath)) != 0)
					return recode;
				
				// Bytes are read from the item's temp path and encrypted with the new password
				// over its document path, using the note's existing encrypt_flag.
				byte[] pszSrcBuf = FileFun.GetFileBytes(tempPath.toString());
				switch (mNoteInfo.encrypt_flag) {
				case 1:
					recode =  MainPro.EncryptItemFileEx(pszSrcBuf, psw, GlobalVar.getUserinfo().masterKey, docPath.toString());
					break;
				case 2:
					recode = MainPro.EncryptItemFile(pszSrcBuf, psw, GlobalVar.getUserinfo().masterKey, docPath.toString());
					break;
				}
				if(recode != 0)
					return recode;
			}
		}
		return MainPro.changeNotePassWord(mNoteInfo);
	}
	
	/**
	 * 取消加密
	 *
	 * @param psw 原密码
	 * @param mNoteInfo 笔记实体
	 * @return 业务操作结果
	 */
	private static int cancelPsw(String psw, NoteInfo mNoteInfo)
	{
		int itemListSize = mNoteInfo.items.size();
		int recode = 0;
		ItemInfo item;
		for(int i = 0; i < itemListSize; i++)
		{
			item = mNoteInfo.items.get(i);
			StringBuilder docPath = new StringBuilder();
			if((recode = PubFunction.getItemDocPath(item, docPath)) != 0)
				return recode;
			// Each item is decrypted with its own document path as output.
			recode = MainPro.decryptItem(item, psw, docPath.toString());
			if(recode != 0)
				return recode;
		}
		// Cleared only after all items decrypt; with no items this still happens and 0 is
		// returned.
		mNoteInfo.encrypt_flag = 0;
		return recode;
	}
	
	/**
	 * 对笔记进行加密
	 *
	 * @param option 加密方式选择
	 * @param psw 密码
	 * @param mNoteInfo 笔记实体
	 * @return 业务操作结果
	 */
	public static int doEncryptNote(int option, String psw, NoteInfo mNoteInfo ) {
		
		int i = 0;
		int first_item_pos = -1;
		for(i = 0; i < mNoteInfo.items.size(); i++ )
		{
			ItemInfo item = mNoteInfo.items.get(i);
			if(mNoteInfo.first_item.equals(item.item_id))
			{
				first_item_pos = i;
			}
			else
			{
				int recode = encryptItem(item, option, psw, i);
				if(recode != 0)
					return recode;
			}
		}
		if(first_item_pos != -1)
		{
			ItemInfo item = mNoteInfo.items.get(first_item_pos);
			// Only an HTML first item has its body rewritten; other extensions are encrypted
			// unchanged.
			if(item.item_ext.toLowerCase().equals(Const.FILE_EXT.HTML))
			{
				// 将正文中引用的原内容ID替换为加密后的新ID
				String htmlContent = FileFun.readStrFromFile(item.file_path);
				int compareLen = mNoteInfo.original_items.size();
				ItemInfo objOriItem;
				ItemInfo objNewItem;
				// Pairs original_items and items by index, so both lists must share the same order
				// and items must hold at least as many entries. Upper- and lower-case forms of an
				// old id both become the upper-case new id, e.g. ab12 and AB12 both turn into
				// CD34.
				for(i = 0; i < compareLen; i++)
				{
					objOriItem = mNoteInfo.original_items.get(i);
					objNewItem = mNoteInfo.items.get(i);
					htmlContent = htmlContent.replace(objOriItem.item_id.toUpperCase(), objNewItem.item_id.toUpperCase());
					htmlContent = htmlContent.replace(objOriItem.item_id.toLowerCase(), objNewItem.item_id.toUpperCase());
				}
				
				// Written back to file_path, after which encryptItem reads from the document path
				// computed for the item.
				FileFun.string2File(htmlContent, item.file_path);
			}
			int recode = encryptItem(item, option, psw, first_item_pos);
			if(recode != 0)
				return recode;
		}
		mNoteInfo.encrypt_flag = option;
		return  MainPro.setNotePassWord(mNoteInfo);
	}
}
