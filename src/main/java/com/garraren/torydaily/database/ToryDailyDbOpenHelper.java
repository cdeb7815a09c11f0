package com.garraren.torydaily.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Single shared helper for tory_daily.db. The first context passed to getSharedInstance is the one
 * it keeps.
 */
public class ToryDailyDbOpenHelper extends SQLiteOpenHelper {

	// Database Name
	private static final String		DATABASE_NAME		= "tory_daily.db";
	// Database Version
	private static final int		DATABASE_VERSION	= 6;
	private SQLiteDatabase			dataBase = null;
	private static ToryDailyDbOpenHelper dbHelper = null;

	private ToryDailyDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Gets a singular instance of this class for any repeated invoking.
	 */
	public static final ToryDailyDbOpenHelper getSharedInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new ToryDailyDbOpenHelper(context);
		}
		return dbHelper;
	}

	/**
	 * Returns an editable database and creates one if none exist.
	 * 
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getOpenDatabase() {
		// The first call opens the database, which runs onCreate or onUpgrade as needed. Later
		// calls return the same handle until closeDatabase, after which the next call opens it again.
		if (dataBase == null) {
			dataBase = getWritableDatabase();
		}
		return dataBase;
	}

	/**
	 * Closes database.
	 */
	public void closeDatabase() {
		if (dataBase != null) {
			dataBase.close();
			dataBase = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ContentTableManager.TABLE_CREATE);
		db.execSQL(AddressTableManager.TABLE_CREATE);
		db.execSQL(FavoritesTableManager.TABLE_CREATE);
		db.execSQL(StoreTableManager.TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + ContentTableManager.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + AddressTableManager.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + FavoritesTableManager.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + StoreTableManager.TABLE_NAME);
		onCreate(db);
	}
}
