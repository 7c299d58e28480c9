/*
 * Builds SQL text for the NOTE_DICT table and runs it through SqliteHelper. Updates and lookups
 * find a row by TABLE_NAME, COL_NAME, VAL1 and USER_ID. Deletes find it by its UPDATE_CHECK GUID.
 * InsertNoteDict creates that GUID when none is given and writes it back only when ExecSQL returns
 * 0. GetNoteDict returns the first matching row as a NoteDict, or null, and defaults to the
 * current user from GlobalVar.
 */
package com.nd.android.note.atomoperation;

import android.database.Cursor;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.NoteDict;

import java.util.UUID;

/**
 * 日志字典表
 */
public class OperNoteDict {
    
    /**
     * 插入一条字典数据
     */
    public static int InsertNoteDict(NoteDict moneydict) {
        // UPDATE_CHECK must not be null here, since equals is called on it; an empty value means a
        // new random UUID is used.
        String newGuid = moneydict.UPDATE_CHECK;
        if( newGuid.equals("") )
        {
            newGuid = UUID.randomUUID().toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO NOTE_DICT( ");	                           
        sb.append("USER_ID,    ");
        sb.append("TABLE_NAME,    ");
        sb.append("COL_NAME,    ");
        sb.append("COL_DESC,    ");
        sb.append("VAL1,        ");
        sb.append("VAL1_DESC,   ");
        sb.append("VAL2,        ");
        sb.append("VAL2_DESC,   ");
        sb.append("VAL3,        ");
        sb.append("VAL3_DESC,   ");
        sb.append("VAL4,        ");
        sb.append("VAL4_DESC,   ");
        sb.append("COMMON_TYPE, ");
        sb.append("IS_HIDE,     ");
        sb.append("ISSYSTEM,    ");
        sb.append("STATE,       ");
        sb.append("STATE_DATE,  ");
        sb.append("UPDATE_CHECK)");
        sb.append(" VALUES( ");
        // USER_ID and IS_HIDE go in unquoted; all other values are single-quoted, and only the
        // four VALn_DESC strings pass through StrFun.QuotedString.
        sb.append( " ").append(moneydict.USER_ID).append(",");
        sb.append("'").append(moneydict.TABLE_NAME).append("',");
        sb.append("'").append(moneydict.COL_NAME).append("',");
        sb.append("'").append(moneydict.COL_DESC).append("',");
        sb.append("'").append(moneydict.VAL1).append("',");
        sb.append("'").append(StrFun.QuotedString(moneydict.VAL1_DESC)).append("',");
        sb.append("'").append(moneydict.VAL2).append("',");
		sb.append("'").append(StrFun.QuotedString(moneydict.VAL2_DESC)).append("',");
        sb.append("'").append(moneydict.VAL3).append("',");
		sb.append("'").append(StrFun.QuotedString(moneydict.VAL3_DESC)).append("',");
        sb.append("'").append(moneydict.VAL4).append("',");
		sb.append("'").append(StrFun.QuotedString(moneydict.VAL4_DESC)).append("',");
        sb.append("'").append(moneydict.COMMON_TYPE).append("',");
        sb.append(" ").append(moneydict.IS_HIDE).append(" ,");
        sb.append("'").append(moneydict.ISSYSTEM).append("',");
        sb.append("'").append(moneydict.STATE).append("',");
        sb.append("'").append(moneydict.STATE_DATE).append("',");
        sb.append("'").append(newGuid).append("' ");
        sb.append(" ) ");
        int ireturn = SqliteHelper.ExecSQL(sb.toString());
        // The GUID is stored on the object only when ExecSQL returns 0, so after a failed insert
        // UPDATE_CHECK keeps its old value (empty, if a GUID had been generated).
        if( ireturn == 0 )
        {
            moneydict.UPDATE_CHECK = newGuid;
        }
        return ireturn;
    }
    
    /**
     * 更新已存在的字典
     */
    public static int UpdateNoteDict(NoteDict moneydict) {
        // The row is found by TABLE_NAME, COL_NAME, VAL1 and USER_ID; those four columns, ISSYSTEM
        // and UPDATE_CHECK are never changed by this update.
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE NOTE_DICT SET ");
        sb.append("COL_DESC          ='").append(moneydict.COL_DESC).append("',");
        sb.append("VAL1_DESC         ='").append(StrFun.QuotedString(moneydict.VAL1_DESC)).append("',");
        sb.append("VAL2              ='").append(moneydict.VAL2).append("',");
        sb.append("VAL2_DESC         ='").append(StrFun.QuotedString(moneydict.VAL2_DESC)).append("',");
        sb.append("VAL3              ='").append(moneydict.VAL3).append("',");
        sb.append("VAL3_DESC         ='").append(StrFun.QuotedString(moneydict.VAL3_DESC)).append("',");
        sb.append("VAL4              ='").append(moneydict.VAL4).append("',");
        sb.append("VAL4_DESC         ='").append(StrFun.QuotedString(moneydict.VAL4_DESC)).append("',");
        sb.append("COMMON_TYPE       ='").append(moneydict.COMMON_TYPE).append("',");
        sb.append("IS_HIDE           = ").append(moneydict.IS_HIDE).append(" ,");
        sb.append("STATE             ='").append(moneydict.STATE).append("',");
        sb.append("STATE_DATE        ='").append(moneydict.STATE_DATE).append("' ");
        // If no row has this four-part key, nothing is updated and no row is inserted.
        sb.append(" WHERE TABLE_NAME ='").append(moneydict.TABLE_NAME).append("'");
        sb.append(" AND COL_NAME     ='").append(moneydict.COL_NAME).append("'");
        sb.append(" AND VAL1         ='").append(moneydict.VAL1).append("'");
        sb.append(" AND USER_ID      =").append(moneydict.USER_ID);
        return SqliteHelper.ExecSQL(sb.toString());
    }
    
    /**
     * 根据UPDATE_CHECK删除一条记录
     */
    public static int DelNoteDict(String updatecheck) {
        // Deletes every row carrying this UPDATE_CHECK value and returns ExecSQL's result.
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM NOTE_DICT ");
        sb.append(" WHERE UPDATE_CHECK='").append(StrFun.QuotedString(updatecheck)).append("'");
        return SqliteHelper.ExecSQL(sb.toString());
    }
    
    /**
     * 获取当前用户一个字典项记录信息
     */
    public static NoteDict GetNoteDict(String tablename, String col_name, String val1) {
        // Looks up under the user id held by GlobalVar.getUserinfo().
        return GetNoteDict( tablename,  col_name,  val1, GlobalVar.getUserinfo().user_id);
    }
    /**
     * 获取指定用户一个字典项记录信息
     */
    public static NoteDict GetNoteDict(String tablename, String col_name, String val1, long user_id) {
    	// Unlike the insert and update, every text key here passes through StrFun.QuotedString
    	// before being quoted.
    	NoteDict s_NoteDict = null;
    	StringBuilder sb = new StringBuilder();
    	sb.append("SELECT * FROM NOTE_DICT ");
    	sb.append(" WHERE TABLE_NAME ='").append(StrFun.QuotedString(tablename)).append("'");
    	sb.append(" AND COL_NAME     ='").append(StrFun.QuotedString(col_name)).append("'");
    	sb.append(" AND VAL1         ='").append(StrFun.QuotedString(val1)).append("'");
    	sb.append(" AND USER_ID      = ").append(user_id);
    	Cursor cur = SqliteHelper.QuerySql(sb.toString());
    	try
    	{
    		// Returns null when the query gives no cursor or no rows; the cursor is closed in the
    		// finally block either way.
    		if(cur != null)
    		{
    			if(cur.getCount() > 0)
    			{
    				// If more than one row matched, only the first is loaded.
    				cur.moveToFirst();
    				s_NoteDict = new NoteDict();
    				s_NoteDict.LoadFormCursor(cur);
    			}
    		}
    	}
    	finally
    	{
    		PubFun.CloseCursor(cur);
    	}
		return s_NoteDict;
	}
    
    /**
     * 批量更改所属用户
     */
    public static int UpdateUserID(long oldUserid, long newUserid){
		// Moves every dictionary row of oldUserid to newUserid whatever its STATE, unlike
		// OperItemInfo.UpdateUserID, which only moves rows whose delete_state is NORMAL.
		StringBuilder sqlcmd = new StringBuilder();
		sqlcmd.append("update NOTE_DICT set USER_ID=").append(newUserid);
		sqlcmd.append(" where USER_ID=").append(oldUserid);
		return SqliteHelper.ExecSQL(sqlcmd.toString());
	}

}
