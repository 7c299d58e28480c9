/*
 * Declares the database wrapper contract that BaseDBHelper implements and SqliteHelper calls back
 * into. It covers open and close, table writes that return a status code, raw SQL and queries,
 * transactions, and schema checks.
 */
package com.nd.rj.common.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface IDataBaseRef {

  public int InsertTable(String tableName, ContentValues initialValues);
  
  public int UpdateTable(String tablename, ContentValues values,
      String whereClause, String[] whereArgs);
  
  public void beginTransaction();
  
  public void close();
  /**
   * In BaseDBHelper, 0 commits the transaction and any other value rolls it back.
   */
  public void endTransaction(final int ireturn);
  
  /**
   * SqliteHelper calls this from onOpen, so it runs on every open, not only when the file is first
   * created.
   */
  public void onCreate(SQLiteDatabase db);
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

  public int execSql(final String strSql);
  public int execSql(final String strSql, final Object[] bindArgs);
  public int open(Context context, String dbName);

  public Cursor querySql(final String strSql);

  public Cursor querySql(final String strSql, final String[] selectionArgs);
  
  /**
   * 判断table是否存在
   * @param db
   * @param strTbl
   * @return
   */
  public boolean tableExists(final SQLiteDatabase db, final String strTbl);
  /**
   * 判断table中columnName是否存在
   * @param db
   * @param strTbl
   * @param strCol
   * @return
   */
  public boolean columnExists(final SQLiteDatabase db, final String strTbl, final String strCol);
}
