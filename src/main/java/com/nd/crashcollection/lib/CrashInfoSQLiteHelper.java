/*
 * Stores crash records in a local SQLite table keyed by crash time. It can insert one record, read
 * a bounded batch, or delete rows by their crash times. Each of these calls opens the database
 * through SQLiteOpenHelper and closes it before returning, so no connection is held between calls.
 * The upload service reads a batch, sends it, then deletes the times the server confirms.
 */
package com.nd.crashcollection.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class CrashInfoSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "crash_info";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade
	 * leaves the table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "crash_items";
	private static final String COLUMN_ANDROID_SDK = "android_sdk";
	private static final String COLUMN_ANDROID_RELEASE = "android_release";
	private static final String COLUMN_LANGUAGE = "language";
	private static final String COLUMN_APP_VERSION = "app_version";
	private static final String COLUMN_NETWORK_TYPE = "network_type";
	private static final String COLUMN_CRASH_TYPE = "crash_type";
	private static final String COLUMN_CRASH_INFO = "crash_info";
	private static final String COLUMN_CRASH_TIME = "crash_time";

	public CrashInfoSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// crash_time is the INTEGER PRIMARY KEY, so it aliases SQLite's rowid and two records with
		// the same time cannot both be stored. Every other column is NOT NULL, so each field must
		// be set before insert.
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
				.append(COLUMN_CRASH_TIME).append(" INTEGER PRIMARY KEY, ")
				.append(COLUMN_ANDROID_SDK).append(" INTEGER NOT NULL, ")
				.append(COLUMN_ANDROID_RELEASE).append(" TEXT NOT NULL, ")
				.append(COLUMN_LANGUAGE).append(" TEXT NOT NULL, ")
				.append(COLUMN_APP_VERSION).append(" INTEGER NOT NULL, ")
				.append(COLUMN_NETWORK_TYPE).append(" TEXT NOT NULL, ")
				.append(COLUMN_CRASH_TYPE).append(" TEXT NOT NULL, ")
				.append(COLUMN_CRASH_INFO).append(" TEXT NOT NULL);");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertCrashInfo(CrashInfo crashInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_CRASH_TIME, crashInfo.getCrashTime());
		values.put(COLUMN_ANDROID_SDK, crashInfo.getAndroidSdk());
		values.put(COLUMN_ANDROID_RELEASE, crashInfo.getAndroidRelease());
		values.put(COLUMN_LANGUAGE, crashInfo.getLanguage());
		values.put(COLUMN_APP_VERSION, crashInfo.getAppVersion());
		values.put(COLUMN_NETWORK_TYPE, crashInfo.getNetworkType());
		values.put(COLUMN_CRASH_TYPE, crashInfo.getCrashType());
		values.put(COLUMN_CRASH_INFO, crashInfo.getCrashInfo());

		// SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as a
		// null text field or a repeated crash time, and the return value is not checked here.
		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	public List<CrashInfo> getCrashInfo(int crashItemsNum) {
		List<CrashInfo> crashItems = new ArrayList<CrashInfo>();
		SQLiteDatabase db = this.getReadableDatabase();
		// The count is pasted into the SQL text and there is no ORDER BY, so SQLite picks which
		// rows come back. A limit of 5 gives at most five rows, 0 gives none, and a negative value
		// means no limit in SQLite.
		String sql = "SELECT * FROM " + TABLE_NAME + " LIMIT " + crashItemsNum;
		Cursor cursor = db.rawQuery(sql, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			crashItems.add(cursorToItem(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return crashItems;
	}

	private CrashInfo cursorToItem(Cursor cursor) {
		int n;
		CrashInfo item = new CrashInfo();

		// Each column is found by name, so the mapping does not depend on the column order in the
		// CREATE statement.
		n = cursor.getColumnIndex(COLUMN_CRASH_TIME);
		item.setCrashTime(cursor.getLong(n));
		n = cursor.getColumnIndex(COLUMN_ANDROID_SDK);
		item.setAndroidSdk(cursor.getInt(n));
		n = cursor.getColumnIndex(COLUMN_ANDROID_RELEASE);
		item.setAndroidRelease(cursor.getString(n));
		n = cursor.getColumnIndex(COLUMN_LANGUAGE);
		item.setLanguage(cursor.getString(n));
		n = cursor.getColumnIndex(COLUMN_APP_VERSION);
		item.setAppVersion(cursor.getInt(n));
		n = cursor.getColumnIndex(COLUMN_NETWORK_TYPE);
		item.setNetworkType(cursor.getString(n));
		n = cursor.getColumnIndex(COLUMN_CRASH_TYPE);
		item.setCrashType(cursor.getString(n));
		n = cursor.getColumnIndex(COLUMN_CRASH_INFO);
		item.setCrashInfo(cursor.getString(n));
		return item;
	}

	/**
	 * Deletes every row whose crash time appears in the list, all inside one transaction. Times
	 * with no matching row delete nothing, and an empty list commits an empty transaction.
	 */
	public void deleteCrashInfo(List<Long> crashTimeList) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.beginTransaction();
		try {
			for (long crashTime : crashTimeList) {
				db.delete(TABLE_NAME, COLUMN_CRASH_TIME + " = " + crashTime,
						null);
			}
			// Success is marked only after all deletes have run; if one throws, endTransaction
			// rolls every deletion back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
