/*
 * Maps StoreEntity objects to rows of the store table, whose nine text columns mirror the entity's
 * string fields. populateStoreEntityValues builds the values for each insert.
 * getStoreEntityFromCurser rebuilds an entity from the current row of a cursor, either directly or
 * through StoreEntityCursor. SQLite assigns the integer store_id on insert, and these methods do
 * not copy it into or out of StoreEntity.
 */
package com.garraren.torydaily.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.garraren.torydaily.model.StoreEntity;

public class StoreTableManager extends DBTableManager {

	//create table statement
	public static final String TABLE_NAME	= "store";
	public static final String COLUMN_ID	= "store_id";
  public static final String COLUMN_ADDRESS = "address";
  public static final String COLUMN_CITY = "city";
  public static final String COLUMN_COUNTRY = "country";
  public static final String COLUMN_PHONE = "phone";
  public static final String COLUMN_HOURS = "hours";
  public static final String COLUMN_ZIP = "zip";
  public static final String COLUMN_COMPLEX = "complex";
  public static final String COLUMN_NAME = "name";
	public static final String COLUMN_STATE = "state";

  /**
   * Every column but store_id accepts NULL, so an entity with unset fields inserts without error
   * and reads back with those fields null.
   */
  public static final String  TABLE_CREATE = "CREATE TABLE "    + TABLE_NAME
    + " (" + COLUMN_ID              + " INTEGER PRIMARY KEY "
    + " AUTOINCREMENT  NOT NULL, "  + COLUMN_ADDRESS            + " VARCHAR, "
    + COLUMN_CITY             + " VARCHAR, "
    + COLUMN_COUNTRY          + " VARCHAR, "
    + COLUMN_PHONE            + " VARCHAR, "
    + COLUMN_HOURS            + " VARCHAR, "
    + COLUMN_ZIP              + " VARCHAR, "
    + COLUMN_COMPLEX          + " VARCHAR, "
    + COLUMN_NAME             + " VARCHAR, "
    + COLUMN_STATE            + " VARCHAR"
    + ");";

  /**
   * Public, so code outside this class can query the store table with the same projection, id
   * column included.
   */
  public static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_ADDRESS,
    COLUMN_CITY, COLUMN_COUNTRY, COLUMN_PHONE, COLUMN_HOURS, COLUMN_ZIP,
    COLUMN_COMPLEX, COLUMN_NAME, COLUMN_STATE };

  public StoreTableManager(Context context) {
    super(context);
  }

  //helper methods
  private void populateStoreEntityValues(ContentValues values, StoreEntity store ){
    values.put(COLUMN_ADDRESS, store.address);
    values.put(COLUMN_CITY, store.city);
    values.put(COLUMN_COUNTRY, store.country);
    values.put(COLUMN_PHONE, store.phone);
    values.put(COLUMN_HOURS, store.hours);
    values.put(COLUMN_ZIP, store.zip);
    values.put(COLUMN_COMPLEX, store.complex);
    values.put(COLUMN_NAME, store.name);
    values.put(COLUMN_STATE, store.state);
  }

  // Methods that Provide CRUD functions
  public long insertNew(StoreEntity store){
    ContentValues values = new ContentValues();
    populateStoreEntityValues(values, store);
    // Returns the new store_id, or -1 if SQLite rejects the row.
    long rowId = database.insert(TABLE_NAME, null, values);
    return rowId;
  }

  /**
   * Passes each store to the single insert in array order and drops the returned row ids.
   */
  public void insertNew(StoreEntity[] stores){
    for(StoreEntity store:stores) {
      insertNew(store);
    }
  }

  public boolean updateContent(StoreEntity store){
    return (true);
  }

  /**
   * Clears every store row; the AUTOINCREMENT counter is not reset, so later inserts keep getting
   * higher store_id values.
   */
  public void deleteAll() {
    database.delete(TABLE_NAME, null, null);
  }

  /**
   * The cursor must be on a valid row and must include every column read here, for example from a
   * query using ALL_COLUMNS; getColumnIndex gives -1 for a missing column.
   */
  public StoreEntity getStoreEntityFromCurser(Cursor cursor){
    StoreEntity store = new StoreEntity();
    store.address       = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
    store.city          = cursor.getString(cursor.getColumnIndex(COLUMN_CITY));
    store.country       = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY));
    store.phone         = cursor.getString(cursor.getColumnIndex(COLUMN_PHONE));
    store.hours         = cursor.getString(cursor.getColumnIndex(COLUMN_HOURS));
    store.zip           = cursor.getString(cursor.getColumnIndex(COLUMN_ZIP));
    store.complex       = cursor.getString(cursor.getColumnIndex(COLUMN_COMPLEX));
    store.name          = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
    store.state         = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));

    return store;
  }

  /**
   * Wraps cursor to give a method to return a StoreEntity object directly instead of having
   * to grab data from cursor every time.
   */
  public class StoreEntityCursor extends CursorWrapper {

    /**
     * Kept so getStoreEntityFromCurser can read the row the wrapper is currently positioned on.
     */
    private Cursor _curser;

    public StoreEntityCursor(Cursor curser) {
      super(curser);
      _curser = curser;
    }

    /**
     * Returns a StoreEntity object configured for the current row.
     */
    public StoreEntity getToryDailyContent() {
      return getStoreEntityFromCurser(_curser);
    }
  }
}
