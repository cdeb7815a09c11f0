/*
 * Base for the table managers: stores the context and takes the shared writable database handle
 * once, at construction.
 */
package com.garraren.torydaily.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBTableManager {

	protected SQLiteDatabase database;
	protected Context context;

	public DBTableManager(Context context){
		this.context = context;
		database = ToryDailyDbOpenHelper.getSharedInstance(context).getOpenDatabase();
	}
}
