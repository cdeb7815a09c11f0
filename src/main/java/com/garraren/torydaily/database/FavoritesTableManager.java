/*
 * Keeps the set of favorited post ids in the favorites table, one row per id. Callers add, remove,
 * test or list ids. Nothing here reads the content table, so stored ids need not match a saved
 * post.
 */
package com.garraren.torydaily.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class FavoritesTableManager extends DBTableManager {

	//create table statement
	public static final String TABLE_NAME			= "favorites";
	public static final String COLUMN_ID			= "id";
  public static final String COLUMN_POST_ID = "post_id";

  public static final String  TABLE_CREATE = "CREATE TABLE "    + TABLE_NAME
    + " (" + COLUMN_ID        + " INTEGER PRIMARY KEY "
    + " AUTOINCREMENT  NOT NULL, "      + COLUMN_POST_ID            + " VARCHAR NOT NULL UNIQUE"
    + ");";

	private static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_POST_ID };

	public FavoritesTableManager(Context context) {
		super(context);
	}

  private void populateContentValues(ContentValues values, String postId ){
    values.put(COLUMN_POST_ID, postId);
  }

	// Methods that Provide CRUD functions
	public long insertNew(String story_id){
		ContentValues values = new ContentValues();
		populateContentValues(values, story_id);
		long rowId = database.insert(TABLE_NAME, null, values);
		return rowId;
	}

	/**
	 * Removing an id that is not stored deletes nothing and is not reported.
	 */
	public void remove(String postId) {
    database.delete(TABLE_NAME, COLUMN_POST_ID + "=?", new String[]{postId});
  }

	public void deleteAll() {
		database.delete(TABLE_NAME, null, null);
	}

	/**
	 * Ids come back in no requested order; an empty table gives an empty list.
	 */
	public ArrayList<String> getAllFavorites() {
		Cursor cursor = database.query(TABLE_NAME,ALL_COLUMNS, null,null, null, null, null);
    ArrayList<String> arr = new ArrayList<String>();
    while (cursor.moveToNext()) {
      String storyID = cursor.getString(cursor.getColumnIndex(COLUMN_POST_ID));
      arr.add(storyID);
    }
    cursor.close();
    return arr;
	}

  /**
   * Only whether a row exists matters; the row's columns are never read.
   */
  public boolean isExists(String story_id) {
    Cursor cursor = database.query(TABLE_NAME,ALL_COLUMNS, COLUMN_POST_ID + " = ?", new String[]{String.valueOf(story_id)}, null, null, null);
    boolean exists = false;
    if (cursor.moveToFirst()) {
      exists = true;
    }
    cursor.close();
    return exists;
  }
}
