package com.nd.rj.common.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * sqlite 数据库实现
 * 
 */
public class SqliteHelper extends SQLiteOpenHelper
{
  private IDataBaseRef mDataBaseRef;

  /**
   * Create a helper object to create, open, and/or manage a database.
   *
   * @param context to use to open or create the database
   * @param strDbName of the database file
   * @param factory to use for creating cursor objects, or null for the default
   * @param version number of the database (starting at 1)
   */
    public SqliteHelper(Context context, String strDbName, 
      SQLiteDatabase.CursorFactory factory, int version, IDataBaseRef dbRef) 
    {
      super(context, strDbName, factory, version);
      mDataBaseRef = dbRef;
    }

  
  /**
   * Called when the database needs to be upgraded. The implementation
   * should use this method to drop tables, add tables, or do anything else it
   * needs to upgrade to the new schema version.
   *
   * <p>The SQLite ALTER TABLE documentation can be found
   * <a href="http://sqlite.org/lang_altertable.html">here</a>. If you add new columns
   * you can use ALTER TABLE to insert them into a live table. If you rename or remove columns
   * you can use ALTER TABLE to rename the old table, then create the new table and then
   * populate the new table with the contents of the old table.
   *
   * @param db The database.
   * @param oldVersion The old database version.
   * @param newVersion The new database version.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrade logic lives entirely in the IDataBaseRef implementation.
    mDataBaseRef.onUpgrade(db, oldVersion, newVersion);
  }
  

  /**
   *
   * Called when the database is created for the first time.
   *
   * @param db The database.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    
  }
  
  /**
   *<p>
   *Called when the database has been opened. The implementation
   *should check {@link SQLiteDatabase#isReadOnly} before updating the
   *database.
   *<p/>
   */
  @Override
  public void onOpen(SQLiteDatabase db)
  {
    super.onOpen(db);
    // Runs on every open, so the schema setup must be idempotent, for example by using tableExists
    // or CREATE TABLE IF NOT EXISTS.
    mDataBaseRef.onCreate(db);
  }
}
