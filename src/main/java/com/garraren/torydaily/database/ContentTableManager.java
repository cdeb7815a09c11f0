/*
 * Stores ToryDailyContent items in the content table, one row per item keyed by post_id. Scalar
 * fields map to text columns and the boolean to an integer column. The image arrays, video and
 * audio playlist are turned into byte blobs with Java object serialization. populateContentValues
 * and serialize feed inserts and updates, while getContentFromCurser and deserialize rebuild
 * objects for the single-post lookup, the list loader and ContentCursor. The table name and create
 * statement are read by the database open helper.
 */
package com.garraren.torydaily.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.garraren.torydaily.model.ToryDailyContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ContentTableManager extends DBTableManager {

	// create table statement
	public static final String TABLE_NAME				= "content";
	public static final String COLUMN_ID					= "id";
	public static final String COLUMN_POST_ID			= "post_id";
	public static final String COLUMN_TITLE				= "title";
	public static final String COLUMN_DATE				= "date";
	public static final String COLUMN_THUMB_URL			= "thumb_url";
	public static final String COLUMN_CATEGORY			= "category";
	public static final String COLUMN_SHARING_URL		= "sharing_url";
	public static final String COLUMN_TEMPLATE			= "template";
	public static final String COLUMN_BODY				= "body";
	public static final String COLUMN_SHOP_URL			= "shop_url";
	public static final String COLUMN_CONTENT_IMAGES	= "content_images";
	public static final String COLUMN_IMAGE_ALIGN		= "image_align";
	public static final String COLUMN_SHOULD_STYLE_IMAGE= "style_image";
	public static final String COLUMN_FULL_IMAGES		= "full_images";
	public static final String COLUMN_VIDEO				= "video";
	public static final String COLUMN_PLAY_LIST			= "playlist";

	/**
	 * post_id is required but not unique, so the same post can be inserted twice; lookups then see
	 * the first match, and updates hit every match.
	 */
	public static final String	TABLE_CREATE = "CREATE TABLE "		+ TABLE_NAME
		+ " (" + COLUMN_ID								+ " INTEGER PRIMARY KEY "
		+ " AUTOINCREMENT  NOT NULL, "					+ COLUMN_POST_ID		    + " VARCHAR NOT NULL, "
		+ COLUMN_TITLE									+ " VARCHAR, "
		+ COLUMN_DATE									+ " VARCHAR, "
		+ COLUMN_THUMB_URL								+ " VARCHAR, "
		+ COLUMN_CATEGORY								+ " VARCHAR, "
		+ COLUMN_SHARING_URL							+ " VARCHAR, "
		+ COLUMN_TEMPLATE								+ " VARCHAR, "
		+ COLUMN_BODY									+ " VARCHAR, "
		+ COLUMN_SHOP_URL								+ " VARCHAR, "
		+ COLUMN_CONTENT_IMAGES							+ " BLOB, "
		+ COLUMN_IMAGE_ALIGN							+ " VARCHAR, "
		+ COLUMN_SHOULD_STYLE_IMAGE						+ " BOOL, "
		+ COLUMN_FULL_IMAGES							+ " BLOB, "
		+ COLUMN_VIDEO									+ " BLOB, "
		+ COLUMN_PLAY_LIST								+ " BLOB"
		+ ");";

	private static final String[] ALL_COLUMNS = {
      COLUMN_ID,
      COLUMN_POST_ID,
      COLUMN_DATE,
      COLUMN_TITLE,
      COLUMN_THUMB_URL,
      COLUMN_CATEGORY,
      COLUMN_SHARING_URL,
      COLUMN_TEMPLATE,
      COLUMN_BODY,
      COLUMN_SHOP_URL,
      COLUMN_CONTENT_IMAGES,
      COLUMN_IMAGE_ALIGN,
      COLUMN_SHOULD_STYLE_IMAGE,
      COLUMN_SHOULD_STYLE_IMAGE,
      COLUMN_FULL_IMAGES,
      COLUMN_VIDEO,
      COLUMN_PLAY_LIST
    };

	public ContentTableManager(Context context){
		super(context);
	}

	//helper methods
	private void populateContentValues(ContentValues values, ToryDailyContent content ){
		values.put(COLUMN_POST_ID, content.postId);
		values.put(COLUMN_TITLE, content.title);
		values.put(COLUMN_DATE, content.date);
		values.put(COLUMN_THUMB_URL, content.thumbnailURL);
		values.put(COLUMN_CATEGORY, content.category);
		values.put(COLUMN_SHARING_URL, content.sharingURL);
		values.put(COLUMN_TEMPLATE, content.template);
		values.put(COLUMN_BODY, content.body);
		values.put(COLUMN_SHOP_URL, content.shopURL);

		// If writing fails, serialize returns null, which stores SQL NULL. A null field is written
		// as a serialized null reference, which reads back as null.
		byte[] serializedObject = serialize(content.contentImages);
		values.put(COLUMN_CONTENT_IMAGES, serializedObject);

		values.put(COLUMN_IMAGE_ALIGN, content.imageAlign);
		// The Boolean is stored as 1 or 0, which getContentFromCurser turns back into true when
		// the stored integer is above zero.
		values.put(COLUMN_SHOULD_STYLE_IMAGE, content.shouldStyleImage);

		serializedObject = serialize(content.fullImages);
		values.put(COLUMN_FULL_IMAGES, serializedObject);

		serializedObject = serialize(content.video);
		values.put(COLUMN_VIDEO, serializedObject);

		serializedObject = serialize(content.audioPlayList);
		values.put(COLUMN_PLAY_LIST, serializedObject);
	}

	// Methods that Provide CRUD functions
	public long insertNew(ToryDailyContent content){
		ContentValues values = new ContentValues();
		populateContentValues(values, content);
		long rowId = database.insert(TABLE_NAME, null, values);
		return rowId;
	}

	/**
	 * Each item gets its own insert call, with no enclosing transaction and no result returned, so
	 * rows inserted before a failing item stay stored.
	 */
	public void insertNew(ToryDailyContent[] content){
		for(ToryDailyContent c : content){
			ContentValues values = new ContentValues();
			populateContentValues(values, c);
			database.insert(TABLE_NAME, null, values);
		}
	}

	public boolean updateContent(ToryDailyContent content){
		ContentValues values = new ContentValues();
		populateContentValues(values, content);
		// The whole row, blobs included, is rewritten for each row whose post_id matches; false
		// means no stored item has that post_id.
		int rows = database.update(TABLE_NAME, values, COLUMN_POST_ID + "=?", new String[]{content.postId});
		return rows > 0;
	}

	public void deleteAll() {
		database.delete(TABLE_NAME, null, null);
	}

	public ToryDailyContent getContentWithId(String postID) {
		Cursor cursor = database.query(TABLE_NAME, ALL_COLUMNS, COLUMN_POST_ID + " = ?", new String[]{String.valueOf(postID)}, null, null, null);
		ToryDailyContent newContent = null;
		// Only the first matching row is read; an unknown postID returns null.
		if(cursor.moveToFirst())
			newContent = getContentFromCurser(cursor);
		cursor.close();
		return newContent;
	}

	/**
	 * moveToNext from the cursor's start position visits every row once, so an empty table gives
	 * an empty list; the cursor is closed before returning.
	 */
	public ArrayList<ToryDailyContent> getAllSavedContents() {
    ArrayList<ToryDailyContent> arr = new ArrayList<ToryDailyContent>();
    ContentCursor c = getCurserOverToryDailyContent();
    while (c.moveToNext()) {
      ToryDailyContent content = c.getToryDailyContent();
      arr.add(content);
    }
    c.close();
    return arr;
	}

  public ContentCursor getCurserOverToryDailyContent() {
    Cursor cursor = database.query(TABLE_NAME,ALL_COLUMNS, null,null, null, null, null);
    ContentCursor c = new ContentCursor(cursor);
    return c;
	}

	/**
	 * Columns are found by name, so the order of ALL_COLUMNS does not matter, but every column
	 * read here must be in the projection the cursor was queried with.
	 */
	public ToryDailyContent getContentFromCurser(Cursor cursor){
		ToryDailyContent content = new ToryDailyContent();
		content.postId			= cursor.getString(cursor.getColumnIndex(COLUMN_POST_ID));
		content.title			= cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
		content.date			= cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
		content.thumbnailURL	= cursor.getString(cursor.getColumnIndex(COLUMN_THUMB_URL));
		content.category		= cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY));
		content.sharingURL		= cursor.getString(cursor.getColumnIndex(COLUMN_SHARING_URL));
		content.template		= cursor.getString(cursor.getColumnIndex(COLUMN_TEMPLATE));
		content.body			= cursor.getString(cursor.getColumnIndex(COLUMN_BODY));
		content.shopURL			= cursor.getString(cursor.getColumnIndex(COLUMN_SHOP_URL));

		byte[] blob				= cursor.getBlob(cursor.getColumnIndex(COLUMN_CONTENT_IMAGES));
		// Each blob must have been written by serialize from the same field type, because the cast
		// fails at runtime if the stored object's class differs.
		content.contentImages	= (String[])deserialize(blob);

		content.imageAlign			= cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_ALIGN));
		content.shouldStyleImage	= cursor.getInt(cursor.getColumnIndex(COLUMN_SHOULD_STYLE_IMAGE)) > 0 ? true : false;

		blob					= cursor.getBlob(cursor.getColumnIndex(COLUMN_FULL_IMAGES));
		content.fullImages		= (ToryDailyContent.FullImage[])deserialize(blob);

		blob					= cursor.getBlob(cursor.getColumnIndex(COLUMN_VIDEO));
		content.video			= (ToryDailyContent.Video)deserialize(blob);

		blob					= cursor.getBlob(cursor.getColumnIndex(COLUMN_PLAY_LIST));
		content.audioPlayList	= (ToryDailyContent.Audio[])deserialize(blob);
		return content;
	}

  /**
   * Wraps cursor to give a method to return a ToryDailyContent object directly instead of having
   * to grab data from cursor every time.
   */
  public class ContentCursor extends CursorWrapper {

    /**
     * Kept so getContentFromCurser reads the row the wrapper is on; moving the wrapper moves this
     * same cursor, since CursorWrapper passes moves through.
     */
    private Cursor _curser;

    public ContentCursor (Cursor curser) {
      super(curser);
      _curser = curser;
    }

    /**
     * Returns a ToryDailyContent object configured for the current row.
     */
    public ToryDailyContent getToryDailyContent() {
      return getContentFromCurser(_curser);
    }
  }

	/**
	 * Converts an object to bytes with ObjectOutputStream. On an IOException, such as a field
	 * whose class is not Serializable, it prints the trace and returns null.
	 */
	private byte[] serialize(Object obj)  {
    byte[] blob = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream os = new ObjectOutputStream(bos);
      os.writeObject(obj);
      os.close();
      blob = bos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return blob;
    }

    /**
     * Reverses serialize by reading one object back from the bytes; an IOException or
     * ClassNotFoundException is printed and yields null.
     */
    private Object deserialize(byte[] blob) {
      Object obj = null;
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(blob);
        ObjectInputStream is = new ObjectInputStream(bis);
        obj = is.readObject();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
      return (obj);
    }

}
