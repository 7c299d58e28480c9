/*
 * Wraps an SQLiteDatabase with status-returning helpers for inserts, updates, raw SQL, queries,
 * transactions and schema checks. A subclass implements openDB, which must set mSQLiteDatabase
 * before any other call. It also implements onCreate, which SqliteHelper invokes on every open.
 * Write methods return 0 on success or R.string.nd_exec_sql_error, a code that ProgressTask can
 * show as a toast. close releases the helper and clears the handle, so open must run again before
 * further use.
 */
package com.nd.rj.common.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.rj.common.R;

import java.io.File;

public abstract class  BaseDBHelper implements IDataBaseRef {
  
  protected String TAG = BaseDBHelper.class.getSimpleName();
  protected SqliteHelper mSqliteHelper;
  protected SQLiteDatabase mSQLiteDatabase;
  protected String mDBName;

  public BaseDBHelper() {
    mSqliteHelper = null;
    mSQLiteDatabase = null;
    mDBName = null;
  }
  
  /**
   * Implementations create the SqliteHelper, then store the opened database in mSQLiteDatabase and
   * the name in mDBName; open simply delegates here.
   */
  protected abstract int openDB(Context context, String dbName);
  

  /**
   * 创建数据库路径
   * @param dbfile
   */
  protected void createDataBasePath(File dbfile) {
    // Only the immediate parent directory is created, not any missing levels above it.
    File pfile = dbfile.getParentFile();
    if (!pfile.exists()) {
      pfile.mkdir();
    }
  }

  /**
   * 插入一条数据库
   * @param strTbl 表名
   * @param values KEY-VALUE
   * @return 是否插入成功
   */
  public int InsertTable(String strTbl, ContentValues values) {
    // SQLiteDatabase.insert reports failure as -1 rather than throwing, hence the comparison.
    return this.mSQLiteDatabase.insert(strTbl, null, values) == -1 ? 
        R.string.nd_exec_sql_error : 
          0; 
  }
  
  /**
   * 更新表
   * @param strTbl
   * @param values
   * @param whereClause
   * @param whereArgs
   * @return
   */
  public int UpdateTable(String strTbl,
      ContentValues values, String whereClause, String[] whereArgs) 
  {
    int ireturn = R.string.nd_exec_sql_error;
    try {
      // The affected row count is not used, so an update matching no rows still returns 0.
      this.mSQLiteDatabase.update(strTbl, values, whereClause, whereArgs);
      ireturn = 0;
    } catch (Exception e) {
      Log.v(TAG, e.getMessage());
      e.printStackTrace();
    }
    return ireturn;
  }
  
  /**
   * 开始一个事务
   */
  public void beginTransaction() {
    // Begin is skipped when a transaction is already open, so nested begin calls don't stack and
    // the first endTransaction closes it.
    if (!this.mSQLiteDatabase.inTransaction()) {
      this.mSQLiteDatabase.beginTransaction();
    }
  }
  
  /**
   * 关闭数据库
   */
  public void close() {
    if (this.mSqliteHelper != null) {
      this.mSqliteHelper.close();
    }
    this.mDBName = null;
    this.mSQLiteDatabase = null;
  }
  
  /**
   * 结束一个事务
   * @param ireturn 返回0为成功, 否则失败
   */
  public void endTransaction(int ireturn) {
    if (this.mSQLiteDatabase.inTransaction()) {
      // Any non-zero status, such as nd_exec_sql_error from an earlier step, leaves the
      // transaction unmarked, so endTransaction rolls it back.
      if (ireturn == 0) {
        /* 必须在endTransaction之前调用setTransactionSuccessful()方法，
         * 否则当前的修改会在mSQLiteDatabase.endTransaction()被强制回滚。*/
        this.mSQLiteDatabase.setTransactionSuccessful();
      }
      this.mSQLiteDatabase.endTransaction();
    }
  }

  /**
   * Does nothing by default; SqliteHelper forwards version changes here, so subclasses override it
   * to migrate.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
  
  /**
   * 执行SQL
   * @param strSql
   * @return 返回执行状态
   */
  public int execSql(final String strSql) 
  {
    int ireturn = 0;
    try
    {
      mSQLiteDatabase.execSQL(strSql);
    } catch (SQLException e) {
      // A failure is logged together with the statement and reported through the return value
      // instead of being thrown.
      Log.v(TAG, e.getMessage() + " sqlcmd=" + strSql);
      ireturn = R.string.nd_exec_sql_error;
    }
    
    return ireturn;
  }
  
  /**
   * 执行SQL
   * @param strSql
   * @return 返回执行状态
   */
  public int execSql(final String strSql, final Object[] bindArgs)
  {
    int ireturn = 0;
    try
    {
      mSQLiteDatabase.execSQL(strSql, bindArgs);
    } catch (SQLException e) {
      Log.v(TAG, e.getMessage() + " sqlcmd=" + strSql);
      ireturn = R.string.nd_exec_sql_error;
    } 
    return ireturn;
  }
  
  /**
   * SQL语句中包含单引号时，将其转换成两个单引号，不然SQL中有无法转换的
   * 符号存在，由于引号类的缺陷有可能所整个SQL无法执行，导致修改无效果
   * 或查找时不正确
   * @param str
   * @return
   */  
  public static String quotedString(String str)
  {
    // For example, O'Neil becomes O''Neil, which SQLite reads as a literal quote inside a quoted
    // string.
    if( str.indexOf("'") >= 0 )
      str = str.replaceAll("'", "''");
    return str;
  }
  
  /**
   * 打开数据库
   * @param context
   * @param dbName
   */
  public int open(final Context context, final String dbName) {
    return openDB(context,  dbName);
  }
  
  /**
   * 运行SELECT语句
   * @param strSql
   * @return 
   */
  public Cursor querySql(final String strSql)
  {
    // Null selection args mean the statement must contain no ? placeholders.
    return querySql(strSql, null);
  }
  
  /**
   * 运行SELECT语句
   * @return 
   */
  public Cursor querySql(final String strSql, final String[] selectionArgs)
  {
    Cursor cur = null;
    try
    {
      cur = mSQLiteDatabase.rawQuery(strSql, selectionArgs);
    } catch (Exception e)
    {
      Log.v(TAG, e.getMessage() + " sqlcmd=" + strSql);
    } 
    
    // The result is null when rawQuery throws, and closeCursor tolerates that null.
    return cur;
  }
  
  /**
   * 从DB的sqlite_master表中找出是否有此strTbl表
   * @param db
   * @param strTbl
   * @return
   */
  public boolean tableExists(final SQLiteDatabase db, final String strTbl) 
  {
    /* Query for checking if a table exists */
    String sqlcmd =
      "select count(*) as number from sqlite_master where type='table' and name=?";
    
    /* 执行查询 */
    final Cursor cur = db.rawQuery(sqlcmd, new String[]{ strTbl });
    try
    {
      /* 判断有无，因为number是int类型，如果有返回tbl = 1,
       * 否则为0
       */
      if (cur == null || cur.getCount() <= 0) {
        return false;
      }
      
      cur.moveToFirst();
      // count(*) yields exactly one row: 1 when sqlite_master lists the table, 0 otherwise.
      final int tbl = cur.getInt(0);
      return tbl > 0;
    } finally
    {
      closeCursor(cur);
    }
  }
  
  /**
   * 从strTbl表中检查是否有此strCol字段
   * @param db
   * @param strTbl
   * @param strCol
   * @return
   */
  public boolean columnExists(final SQLiteDatabase db, 
      final String strTbl, final String strCol) 
  {
    /* Query for checking if a column exists */
    String sqlcmd = "select * from "+ strTbl + " where 1=2";
    
    /* 执行查询 */
    final Cursor cur = db.rawQuery(sqlcmd, null);
    try
    {
      // The where 1=2 query returns no rows but still carries the column names, so getColumnIndex
      // is negative only when the column is missing.
      return cur != null && cur.getColumnIndex(strCol) >= 0;
    } finally
    {
      closeCursor(cur);
    }
    
  }
  
  /**
   * 关闭cursor，避免太多的公用代码
   * @param cur
   */
  public static void closeCursor(final Cursor cur)
  {
    if (cur != null)
    {
      cur.close();
    }
  }
}
