/*
 * Writes advice records to the ADVISE_INFO table. Insert and Update both fill column values
 * through setContentValues. Insert adds a QUEST_NO key, generating a GUID when the object has
 * none, and Update matches the row by that key.
 */
package com.nd.android.note.atomoperation;

import android.content.ContentValues;
import android.text.TextUtils;

import com.nd.android.common.PubFun;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.AdviseInfo;

public class OperAdviseInfo {
	private static final String TABLE_NAME = "ADVISE_INFO";
	private static final String KEY_NAME = "QUEST_NO";
	public static int Insert(AdviseInfo obj){
		ContentValues cv = new ContentValues();
		setContentValues(obj, cv);
		
		String id = obj.QUEST_NO;
		if(TextUtils.isEmpty(id)){
			// The generated GUID stays local and is not written back to obj, so the caller cannot
			// read the new key from the object.
			id = PubFun.GetGUID();
		}
		cv.put(KEY_NAME, id);
		
		return SqliteHelper.InsertTable(TABLE_NAME, cv);
	}
	
	/**
	 * UAP_UID and FLAG are always put, while the four text columns are skipped when empty, so an
	 * update leaves their stored values as they were.
	 */
	protected static void setContentValues(AdviseInfo obj, ContentValues cv){
		AdviseInfo aiObj = obj;
		cv.put("UAP_UID", aiObj.UAP_UID);
		if(!TextUtils.isEmpty(aiObj.QUEST)){
			cv.put("QUEST", aiObj.QUEST);
		}
		if(!TextUtils.isEmpty(aiObj.ASK_TIME)){
			cv.put("ASK_TIME", aiObj.ASK_TIME);
		}
		if(!TextUtils.isEmpty(aiObj.ANSWER)){
			cv.put("ANSWER", aiObj.ANSWER);
		}
		if(!TextUtils.isEmpty(aiObj.ANSWER_TIME)){
			cv.put("ANSWER_TIME", aiObj.ANSWER_TIME);
		}
		cv.put("FLAG", aiObj.FLAG);
	}
	
	public static int Update(AdviseInfo obj){
		int ireturn = 0;
		ContentValues cv = new ContentValues();
		setContentValues(obj, cv);
		if(cv.size() > 0){
			String keyVal = obj.QUEST_NO;
			ireturn = SqliteHelper.UpdateTable(TABLE_NAME, cv, KEY_NAME + "=?", new String[]{keyVal});
		}
		return ireturn;
	}
}
