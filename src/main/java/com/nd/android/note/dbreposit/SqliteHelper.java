/*
 * Keeps one shared static SQLiteDatabase for the note app and wraps raw queries, statements,
 * inserts, updates and transactions on it. OpenNoteDB copies a bundled asset to the database path
 * when no file exists. It then opens that file through DataBaseHelper at DB_VERSION, and the
 * upgrade callback applies every schema step from the stored version onward. A non-zero int result
 * is a string resource id naming the error, and the query methods return null when they cannot
 * run. Each access method calls _CheckIsOpen first so that a closed connection is reopened, and
 * beginTransaction/endTransaction bracket work on that same connection.
 */
package com.nd.android.note.dbreposit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.android.common.PubFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;

import java.io.File;
import java.util.ArrayList;

public class SqliteHelper {
	private static String TAG="dbreposit";
	/**
	 * Raising this makes SQLiteOpenHelper call the upgrade callback with the stored version, so
	 * each bump needs a matching case in the switch below.
	 */
	private final static int DB_VERSION=6;
	/**
	 * Set only by OpenNoteDB and shared by every static method; it keeps its reference after
	 * close() so a later call can reopen.
	 */
	private static SQLiteDatabase mDB = null;
	private static DataBaseHelper mDBHelper=null;
	private static final String    mNotedb = "note.db";
	/**
	 * Asset path copied to create the database file when it does not exist yet.
	 */
	private static final String    mNoteDat= "dat/note.dat";
	/**
	 * Returns 0 at once when mDB is already open; otherwise it creates the file if needed and
	 * opens it, returning CreateNoteDB's error id if the copy fails.
	 */
	public static int OpenNoteDB(){
		int ireturn=0;
		if ((mDB==null)||(!mDB.isOpen()))
		{
			File Afile=NoteApp.getAppContext().getDatabasePath(mNotedb);
			if (!Afile.exists())
				ireturn=CreateNoteDB(mNotedb);
			if (ireturn==0)
			{
				// Releases the previous helper's connection before a new helper replaces it.
				close();
				mDBHelper= new DataBaseHelper(NoteApp.getAppContext(),mNotedb, null, DB_VERSION, new DataBaseHelper.IUpgrade() {
					
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion,
							int newVersion) {
						// Any failing step is rethrown, so the database is not stamped
						// with the new version and the upgrade runs again on the next open.
						try{
							StringBuilder sb=new StringBuilder();
							// The cases have no break, so execution starts at the stored version
							// and falls through every later case; e.g. oldVersion 3 runs the four
							// CREATE TABLE statements, then the NOTE_DICT insert of case 4, then
							// the is_top column of case 5.
							switch (oldVersion)//可以跳版本更新
							{
							case 1://oldVersion=1,更新版本到6
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH1] On [tb_catalog_info] ([catalog_path1] );");
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH2] On [tb_catalog_info] ([catalog_path2] );");
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH3] On [tb_catalog_info] ([catalog_path3] );");
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH4] On [tb_catalog_info] ([catalog_path4] );");
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH5] On [tb_catalog_info] ([catalog_path5] );");
								db.execSQL("CREATE INDEX [IDX_CATALOG_PATH6] On [tb_catalog_info] ([catalog_path6] );");
							case 2://oldVersion=2,更新版本到6
								// Clearing the builder before each statement keeps text from an
								// earlier case out of this one when cases fall through.
								sb.delete(0, sb.length());
								sb.append("Create  TABLE ADVISE_INFO(          ");
								sb.append("[UAP_UID] bigint NOT NULL           ");
								sb.append(",[QUEST_NO] VARCHAR(40) PRIMARY KEY ");
								sb.append(",[QUEST] text                       ");
								sb.append(",[ASK_TIME] datetime                ");
								sb.append(",[ANSWER] text                      ");
								sb.append(",[ANSWER_TIME] datetime             ");
								sb.append(",[FLAG] int                         ");
								sb.append("                                    ");
								sb.append(");                                  ");
								db.execSQL(sb.toString());
							case 3://oldVersion=3,更新版本到6
								// 联系人表
								sb.delete(0, sb.length());
								sb.append("CREATE TABLE tb_person_contact      (");
								sb.append("[user_id]  int NOT NULL              ");
								sb.append(",[uin]  int NOT NULL                 ");
								sb.append(",[user_name] varchar(128)            ");
								sb.append(",[contact_name] varchar(128) NOT NULL");
								sb.append(",[contact_id] int                    ");
								sb.append(",[contact_uin] int                   ");
								sb.append(",[contact_user_name] varchar(128)    ");
								sb.append(",[contact_nick_name] varchar(128)    ");
								sb.append(",[contact_oap_id] int                ");
								sb.append(",[contact_uint_id] int               ");
								sb.append(",[curr_ver] int                      ");
								sb.append(",[create_ver] int                    ");
								sb.append(",[create_time] datetime              ");
								sb.append(",[modify_time] datetime              ");
								sb.append(",[delete_state] tinyint              ");
								sb.append(",[sync_state] tinyint                ");
								sb.append(",[edit_state] tinyint                ");
								sb.append(",[conflict_state] tinyint            ");
								sb.append(",[need_upload] tinyint,              ");
								// Composite key: one contact row per user and contact name, so
								// inserting the same pair twice fails.
								sb.append("PRIMARY KEY ([user_id] , [contact_name])");
								sb.append(");                                   ");
								db.execSQL(sb.toString());
								// 临时分享表
								sb.delete(0, sb.length());
								sb.append("CREATE TABLE tb_temp_share          (");
								sb.append("[user_id]  int NOT NULL             ");
								sb.append(",[contact_name]  int NOT NULL        ");
								sb.append(",[share_type] tinyint                ");
								sb.append(",[catalog_id] varchar(36)            ");
								sb.append(",[curr_ver] int                      ");
								sb.append(",[create_ver] int                    ");
								sb.append(",[create_time] datetime              ");
								sb.append(",[modify_time] datetime              ");
								sb.append(",[delete_state] tinyint              ");
								sb.append(",[sync_state] tinyint                ");
								sb.append(",[edit_state] tinyint                ");
								sb.append(",[conflict_state] tinyint            ");
								sb.append(",[need_upload] tinyint,               ");
								// A share row is unique per user, contact, share type and catalog
								// together.
								sb.append("PRIMARY KEY ([user_id], [contact_name], [share_type], [catalog_id])");
								sb.append(");                                   ");
								db.execSQL(sb.toString());
								// 协作笔记本表
								sb.delete(0, sb.length());
								sb.append("CREATE TABLE tb_coproject_info      (");
								sb.append("[user_id]  int NOT NULL              ");
								sb.append(",[catalog_id]  varchar(36) NOT NULL  ");
								sb.append(",[share_type] tinyint                ");
								sb.append(",[share_to]  int NOT NULL            ");
								sb.append(",[share_rights] tinyint              ");
								sb.append(",[sns_new_shared] tinyint            ");
								sb.append(",[curr_ver] int                      ");
								sb.append(",[create_ver] int                    ");
								sb.append(",[create_time] datetime              ");
								sb.append(",[modify_time] datetime              ");
								sb.append(",[delete_state] tinyint              ");
								sb.append(",[sync_state] tinyint                ");
								sb.append(",[edit_state] tinyint                ");
								sb.append(",[conflict_state] tinyint            ");
								sb.append(",[need_upload] tinyint,              ");
								// tb_coproject_info and tb_catalog_share below have the same
								// columns and the same key of user, target and catalog.
								sb.append("PRIMARY KEY ([user_id], [share_to], [catalog_id])");
								sb.append(");                                   ");
								db.execSQL(sb.toString());
								// 被分享笔记本
								sb.delete(0, sb.length());
								sb.append("CREATE TABLE tb_catalog_share       (");
								sb.append("[user_id]  int NOT NULL              ");
								sb.append(",[catalog_id]  varchar(36) NOT NULL  ");
								sb.append(",[share_type] tinyint                ");
								sb.append(",[share_to]  int NOT NULL            ");
								sb.append(",[share_rights] tinyint              ");
								sb.append(",[sns_new_shared] tinyint            ");
								sb.append(",[curr_ver] int                      ");
								sb.append(",[create_ver] int                    ");
								sb.append(",[create_time] datetime              ");
								sb.append(",[modify_time] datetime              ");
								sb.append(",[delete_state] tinyint              ");
								sb.append(",[sync_state] tinyint                ");
								sb.append(",[edit_state] tinyint                ");
								sb.append(",[conflict_state] tinyint            ");
								sb.append(",[need_upload] tinyint,              ");
								sb.append("PRIMARY KEY ([user_id], [share_to], [catalog_id])");
								sb.append(");                                   ");
								db.execSQL(sb.toString());
							case 4://oldVersion=4,更新版本到6
								//添加未知客户端图标
								sb.delete(0, sb.length());
								// No case creates NOTE_DICT, so this insert relies on the table
								// already being present in the copied database file.
								sb.append("INSERT INTO NOTE_DICT    (");
								sb.append("TABLE_NAME,              ");
								sb.append("COL_NAME,                ");
								sb.append("VAL1,                    ");
								sb.append("VAL1_DESC)               ");
								sb.append("VALUES(                  ");
								sb.append("'SYS',                   ");
								sb.append("'CATALOG_ICON',          ");
								sb.append("0,                   ");
								sb.append("'catalog_ico_unknown_pc' );");
								db.execSQL(sb.toString());
							case 5://oldVersion=5,更新版本到6
								// SQLite needs a non-null default to add a NOT NULL column, so
								// existing notes get is_top 0.
								db.execSQL("alter table tb_note_info add is_top tinyint default 0 not null");
							case 6://oldVersion=6,不需更新
							}
						}catch(Exception e){
							throw new RuntimeException(e);
						}
					}
				});
				// This is where the upgrade callback actually runs; an exception from it
				// propagates out of OpenNoteDB instead of becoming a return code.
				mDB=mDBHelper.getWritableDatabase();
			}
		}
		else
			ireturn=0;
		return ireturn;
	}
	/**
	 * Only the immediate parent directory is created, since mkdir does not create missing
	 * ancestors.
	 */
	private static void CreateDataBaseDir(File file){
		File parFile=file.getParentFile();
		if (!parFile.exists())
			parFile.mkdir();
	}
	/**
	 * Returns 0 only when the file was missing and the asset copy succeeded; if the file already
	 * exists the initial createdb_error is returned unchanged.
	 */
	public static int CreateNoteDB(String mdbname)
	{
		int ireturn=R.string.createdb_error;
		File Afile=NoteApp.getAppContext().getDatabasePath(mdbname);
		if (!Afile.exists())
		{
			CreateDataBaseDir(Afile);
			if (PubFunction.SaveAssetsToFile(mNoteDat,Afile)==true)
				ireturn=0;
			else
				ireturn=R.string.createdb_error;
		}
		return ireturn;
	}	
	/**
	 * Returns null when reopening fails or rawQuery throws; otherwise the caller owns the cursor
	 * and must close it.
	 */
	public static Cursor QuerySql(String sqlcmd) 
	{
		Cursor cr=null;
		int ireturn=_CheckIsOpen();
		if (ireturn!=0)
			cr=null;
		else{
			try
			{
				cr=mDB.rawQuery(sqlcmd, null);
			}
			catch (Exception ex)
			{
				Log.v(TAG, PubFun.getErrorMessage(ex)+" sqlcmd="+sqlcmd );
				ex.printStackTrace();
			}			
		}
		return cr;
	}
	/**
	 * selectionArgs bind in order to the ? placeholders in strSql; a failure is logged without a
	 * stack trace.
	 */
	public static Cursor QuerySql(String strSql,String[] selectionArgs) 
	{
		Cursor cr=null;
		int ireturn=_CheckIsOpen();
		if (ireturn!=0)
			cr=null;
		else{
			try
			{
				cr=mDB.rawQuery(strSql, selectionArgs);
			}
			catch (Exception e)
			{
				//写日志
				Log.v(TAG, e.getMessage()+" sqlcmd="+strSql);
			}			
		}
		return cr;
	}
	/**
	 * A failure code from _CheckIsOpen is replaced by exec_sql_error, so callers see one code
	 * whether opening or the statement went wrong.
	 */
	public static int ExecSQL(String sqlcmd) {
		int ireturn=R.string.exec_sql_error;
		try
		{
			ireturn=_CheckIsOpen();
			if (ireturn!=0)
			{
				ireturn=R.string.exec_sql_error;
			}
			else{
				mDB.execSQL(sqlcmd);
				ireturn=0;
			}
		}
		catch(SQLException e)
		{
			//写日志
			Log.v(TAG, PubFun.getErrorMessage(e)+" sqlcmd="+sqlcmd );
			e.printStackTrace();
		}
		return ireturn;
	}
	/**
	 * bindArgs fill the ? placeholders in strSql in order.
	 */
	public static int ExecSQL(String strSql,Object[] bindArgs) {
		int ireturn=R.string.exec_sql_error;
		try
		{
			ireturn=_CheckIsOpen();
			if (ireturn!=0)
			{
				ireturn=R.string.exec_sql_error;
			}
			else{
				mDB.execSQL(strSql,bindArgs);
				ireturn=0;
			}
		}
		catch(SQLException e)
		{
			//写日志
			Log.v(TAG, PubFun.getErrorMessage(e)+" sqlcmd="+strSql );
			e.printStackTrace();
		}
		return ireturn;
	}
	/**
	 * Statements run in list order and the first SQLException stops the rest; earlier ones stay
	 * applied unless the caller wrapped the call in beginTransaction/endTransaction. An empty list
	 * runs nothing and returns 0.
	 */
	public static int ExecSQLList(ArrayList<String> sqlList) {
		int ireturn=R.string.exec_sql_error;
		try
		{
			ireturn=_CheckIsOpen();
			if (ireturn!=0)
			{
				ireturn=R.string.exec_sql_error;
			}
			else{
				int isize=sqlList.size();
				for (int i=0;i<isize;i++)				
					mDB.execSQL(sqlList.get(i));
				ireturn=0;
			}
		}
		catch(SQLException e)
		{
			//写日志
			Log.v(TAG, PubFun.getErrorMessage(e));
			e.printStackTrace();
		}
		return ireturn;
	}
	/**
	 * Starts a transaction only when none is active, so repeated calls share one transaction that
	 * a single endTransaction finishes.
	 */
	public static void beginTransaction()
	{
		if (!mDB.inTransaction())
			mDB.beginTransaction();
	}
	/**
	 * Passing 0 marks the work successful so it commits; any other value rolls it back. With no
	 * active transaction the call does nothing.
	 */
	public static void endTransaction(int ireturn)
	{
		if (mDB.inTransaction())
		{
			if (ireturn==0)
				mDB.setTransactionSuccessful();
			mDB.endTransaction();
		}
	}
	/**
	 * Closing the helper closes its database, and mDB then refers to a closed connection that
	 * _CheckIsOpen will reopen.
	 */
	public static void close(){
		if (mDBHelper!=null)
			mDBHelper.close();
	}
	/**
	 * Reopens only when a database object exists but is closed; in every other state it reports 0
	 * without opening anything.
	 */
	private static int _CheckIsOpen() {
		if ((mDB!=null)&&(!mDB.isOpen()))
			return OpenNoteDB();//如果未打开就进行打开
		else
			return(0);
	}
	public static int InsertTable(String table ,ContentValues values)
	{
		int ireturn;
		ireturn=R.string.exec_sql_error;
		if (_CheckIsOpen()==0)
		{
			// SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, so only a
			// real row id yields 0.
			if (mDB.insert(table, null, values)!=-1)
				ireturn=0;
		}
		return ireturn;

	}
	public static int UpdateTable(String table,ContentValues values, String whereClause, String[] whereArgs){
		int ireturn=R.string.exec_sql_error;	
		try
		{
			ireturn=_CheckIsOpen();
			if (ireturn!=0)
			{
				ireturn=R.string.exec_sql_error;
			}
			else{
				// The count of changed rows is discarded, so 0 is also returned when whereClause
				// matches no row.
				mDB.update(table, values, whereClause, whereArgs);
				ireturn=0;
			}
		}
		catch(Exception e)
		{
			//写日志
			Log.v(TAG,   e.getMessage());
			e.printStackTrace();
		}
		return(ireturn);
	}
}
