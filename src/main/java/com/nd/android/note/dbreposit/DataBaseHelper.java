/*
 * Passes schema upgrades to a callback given by the caller, so the migration steps live with the
 * code that owns the database file. onCreate creates no tables, so every table must already exist
 * in the file or be added by that callback.
 */
package com.nd.android.note.dbreposit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper
{
	public interface IUpgrade{
		abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
	private IUpgrade mIUpgrade=null;
	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version,IUpgrade iupgrade)
	{
		super(context,name,factory,version);
		mIUpgrade=iupgrade;
	}
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// mIUpgrade must be non-null whenever the stored version is below the requested one,
		// because it is called here without a check.
		mIUpgrade.onUpgrade(db, oldVersion, newVersion);
	}
}
