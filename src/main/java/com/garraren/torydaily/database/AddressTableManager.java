/*
 * Maps AddressEntity objects to rows of the address table, where each address string is unique and
 * carries a latitude and longitude. Writes go through populateContentValues, which puts the same
 * three columns for both insert and update. Reads go through getContentFromCurser, used both by
 * the single-address lookup and by EntityCursor for row-by-row iteration. The SQLite handle comes
 * from the DBTableManager base, so the open helper must be able to open the database before any
 * manager is built.
 */
package com.garraren.torydaily.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.garraren.torydaily.model.AddressEntity;

public class AddressTableManager extends DBTableManager {

	//create table statement
	public static final String TABLE_NAME								= "address";
	public static final String COLUMN_ID									= "id";
	public static final String COLUMN_ADDRESS							= "address";
	public static final String COLUMN_LATITUDE						= "latitude";
	public static final String COLUMN_LONGITUDE						= "longitude";

	/**
	 * The UNIQUE constraint on address makes it the lookup key: inserting an address already
	 * stored fails, and insert returns -1 instead of a row id.
	 */
	public static final String	TABLE_CREATE = "CREATE TABLE "		+ TABLE_NAME
		+ " (" + COLUMN_ID					+ " INTEGER PRIMARY KEY "
		+ " AUTOINCREMENT  NOT NULL, "			+ COLUMN_ADDRESS					+ " VARCHAR NOT NULL UNIQUE, "
		+ COLUMN_LATITUDE						+ " DOUBLE, "
		+ COLUMN_LONGITUDE					+ " DOUBLE"
		+ ");";

	/**
	 * The id column is left out because getContentFromCurser looks up only these three names.
	 */
	private static final String[] ALL_COLUMNS = { COLUMN_ADDRESS, COLUMN_LATITUDE, COLUMN_LONGITUDE };

	public AddressTableManager(Context context){
		super(context);
	}

	//helper methods
	private void populateContentValues(ContentValues values, AddressEntity entity ){
		values.put(COLUMN_ADDRESS, entity.address);
		values.put(COLUMN_LATITUDE, entity.latitude);
		values.put(COLUMN_LONGITUDE, entity.longitude);
	}

	// Methods that Provide CRUD functions
	public long insertNew(AddressEntity entity){
		ContentValues values = new ContentValues();
		populateContentValues(values, entity);
		long rowId = database.insert(TABLE_NAME, null, values);
		return rowId;
	}

	public boolean updateContent(AddressEntity entity){
		ContentValues values = new ContentValues();
		populateContentValues(values, entity);
		// Rows are matched on the entity's own address, so only latitude and longitude can change;
		// false means no row holds that address.
		int rows = database.update(TABLE_NAME, values, "address=?", new String[]{entity.address});
		return rows > 0;
	}

	public void deleteAll() {
		database.delete(TABLE_NAME, null, null);
	}

	public AddressEntity getAddressEntityWithAddress(String address) {
		Cursor cursor = database.query(TABLE_NAME, ALL_COLUMNS, COLUMN_ADDRESS + " = ?", new String[]{String.valueOf(address)}, null, null, null);
		AddressEntity newContent = null;
		// An unknown address leaves the cursor empty, and the method returns null.
		if(cursor.moveToFirst()){
			newContent = getContentFromCurser(cursor);
		}
		cursor.close();
		return newContent;
	}

	/**
	 * The returned cursor is unpositioned and still open; the caller moves it and must close it.
	 */
	public EntityCursor getCurserOverAddressEntities() {
    Cursor cursor = database.query(TABLE_NAME,ALL_COLUMNS, null,null, null, null, null);
    EntityCursor c = new EntityCursor(cursor);
    return c;
	}

	public AddressEntity getContentFromCurser(Cursor cursor){
		AddressEntity content = new AddressEntity();
		content.address				= cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
		content.latitude			= cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE));
		content.longitude			= cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE));
		return content;
	}

	/**
	 * Wraps cursor to give a method to return an AddressEntity object directly instead of having
	 * to grab data from cursor every time.
	 */
	public class EntityCursor extends CursorWrapper {

    private Cursor _curser;

    public EntityCursor(Cursor curser) {
      super(curser);
      _curser = curser;
    }

    /**
     * Returns an AddressEntity object configured for the current row.
     */
    public AddressEntity getToryDailyContent() {
      return getContentFromCurser(_curser);
    }
  }
}
