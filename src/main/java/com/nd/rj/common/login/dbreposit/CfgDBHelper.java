/*
 * Singleton helper for the "Config.cfg" database, whose USERINFO table stores saved account data
 * keyed by UAP uid. openDB closes any previous handle and builds a SqliteHelper with this object,
 * then opens it for writing. onCreate creates USERINFO when it is absent, then adds any of six
 * columns that an existing table lacks. onUpgrade is empty, so column additions are made through
 * those checks in onCreate rather than through version bumps.
 */
package com.nd.rj.common.login.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.util.db.BaseDBHelper;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.db.SqliteHelper;

public class CfgDBHelper extends BaseDBHelper {
	private static final String DB_NAME = "Config.cfg";
	private static final int DB_VERSION = 1;
	
	private CfgDBHelper()
	{
		// TAG is the inherited log tag used by openDB.
		TAG="CfgDBHelper";
	}
	
	//-----------------------------------------------------------------------------------------
	//	参数描述:	当前类的数据库访问对象
	//	返回数据:
	//-----------------------------------------------------------------------------------------
	private static IDataBaseRef m_Instance=null;

	//-----------------------------------------------------------------------------------------
	//	函数名称:	getInstance
	//	函数功能:	gets cfg DB instance
	//	参数描述:	(void)
	//	返回数据:	(IDataBaseRef):
	//				the CfgDBHelper implementation instance
	//				
	//	其它描述:	
	//-----------------------------------------------------------------------------------------
	public static synchronized IDataBaseRef getInstance()
	{
		// Synchronized so concurrent first calls share one instance.
		if (m_Instance==null)
		{
			m_Instance = new CfgDBHelper(); 
		}
		return m_Instance;
	}
	//-----------------------------------------------------------------------------------------
	//	函数名称:	onUpgrade
	//	函数功能:	
	//				
	//	参数描述:	(SQLiteDatabase db):the cfg db 
	//				[IN] int oldVersion, 
	//				[IN] int newVersion, 
	//	其它描述:	该方法中应实现数据库版本升级后的表格的修改
	//-----------------------------------------------------------------------------------------
	// Method is called during an upgrade of the database, e.g. if you increase the current database version number.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	//-----------------------------------------------------------------------------------------
	//	函数名称:	createTable
	//	函数功能:	creates the USERINFO table
	//				
	//	参数描述:	
	//				(SQLiteDatabase db): the cfg db
	//	返回数据:	(int):
	//                0
	//	其它描述:	
	//				
	//-----------------------------------------------------------------------------------------
	private int createTable(SQLiteDatabase      db)
	{
		// Always returns 0; a failing CREATE surfaces as an exception from execSQL, not as a
		// return code.
		int nRet=0;
		StringBuilder	strSQL = new StringBuilder(400);
		strSQL.append("Create  TABLE USERINFO(");
		strSQL.append("[UAP_UID] BIGINT NOT NULL,");
		strSQL.append("[USER_NAME] varchar(300),");
		strSQL.append("[USER_NICK_NAME] varchar(300),");
		strSQL.append("[USER_PASS] varchar(300),");
		strSQL.append("[USER_PASS_MD5] varchar(300),");
		strSQL.append("[USER_PASS_MIXED_MD5] varchar(300),");
		strSQL.append("[BLOWFISH] varchar(60),");
		strSQL.append("[TICKET] varchar(255),");
		strSQL.append("[ISADMIN] INT,");
		strSQL.append("[OAP_UNIT_ID] BIGINT,");
		strSQL.append("[OAP_UID] BIGINT,");
		strSQL.append("[ISSAVEACCOUNT] bit,");
		strSQL.append("[ISAUTOLOGIN] bit, ");
		strSQL.append("[LAST_LOGIN_DT] datetime, ");
		strSQL.append("[VAR_EXT] text, ");
		strSQL.append("[ISPHONE] INT,");
		// UAP_UID is the primary key, so each account has at most one row.
		strSQL.append("Primary Key(UAP_UID) ) ");
		db.execSQL(strSQL.toString());
        return nRet;
	}
	
	//-----------------------------------------------------------------------------------------
	//	函数名称:	openDB
	//	函数功能:	open cfg DB
	//	参数描述:	(String strUserID):not used
	//	返回数据:	(int):
	//				0: no error 
	//				otherwise: error string resource id
	//	其它描述:	
	//-----------------------------------------------------------------------------------------
	@Override
	protected synchronized int openDB(Context ctxAppContext,String strUserID)
	{
		int nRet= R.string.nd_open_db_error;
		if (mSQLiteDatabase!=null)
		{
			if (mSQLiteDatabase.isOpen())
			{
				Log.v(TAG, mDBName+" is already open !");
				return nRet;
			}
		}
		// The previous helper and database are closed before a new helper is created.
		close();
		mSqliteHelper = new SqliteHelper(ctxAppContext, DB_NAME, null, DB_VERSION, this);
		
		if (mSqliteHelper!=null)
		{
			mSQLiteDatabase=mSqliteHelper.getWritableDatabase();
			nRet=0;
			mDBName=DB_NAME;
			return nRet;
		}
		// The name is logged before mDBName is set to DB_NAME, so a first-time failure logs the
		// previous value of mDBName.
		Log.v(TAG, mDBName+DB_NAME+"open db error");
		mDBName=DB_NAME;
		return nRet;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is created only when absent, so this method also works on a database that
		// already holds USERINFO.
		if(!tableExists(db, "USERINFO"))
		{
			createTable(db);
		}
		
		// Goes through m_Instance, so getInstance must have run before the database is opened;
		// each check adds one column that an older table layout lacks.
		boolean isExist_VAR_EXT_Colmns=m_Instance.columnExists(db, "USERINFO", "VAR_EXT");
        if(!isExist_VAR_EXT_Colmns)
        {
            db.execSQL("ALTER TABLE USERINFO ADD VAR_EXT text;");
        }
		
        boolean isExist_ISPHONE_Colmns=m_Instance.columnExists(db, "USERINFO", "ISPHONE");
        if(!isExist_ISPHONE_Colmns)
        {
            db.execSQL("ALTER TABLE USERINFO ADD ISPHONE int;");
        }
        
        boolean isExist_Mixed_MD5_Colmns=m_Instance.columnExists(db, "USERINFO", "USER_PASS_MIXED_MD5");
		if(!isExist_Mixed_MD5_Colmns)
		{
			db.execSQL("ALTER TABLE USERINFO ADD USER_PASS_MIXED_MD5 text;");
		}
		
	    boolean isExist_BLOWFISH_Colmns=m_Instance.columnExists(db, "USERINFO", "BLOWFISH");
        if(!isExist_BLOWFISH_Colmns)
        {
            db.execSQL("ALTER TABLE USERINFO ADD BLOWFISH text;");
        }
 
        
      //字段添加
      boolean isExist_TICKET_Colmns=m_Instance.columnExists(db, "USERINFO", "TICKET");
	    // TICKET and ISADMIN are checked after the four columns above; each ALTER runs only when
	    // its column is missing, so repeated runs add nothing.
	    if(!isExist_TICKET_Colmns)
	    {
	        db.execSQL("ALTER TABLE USERINFO ADD TICKET text;");
	    }
	    
	  //字段添加
	    boolean isExist_ADMIN_Colmns=m_Instance.columnExists(db, "USERINFO", "ISADMIN");
	    if(!isExist_ADMIN_Colmns)
	    {
	        db.execSQL("ALTER TABLE USERINFO ADD ISADMIN int;");
	    }
	}
}
