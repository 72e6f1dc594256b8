/*
 * Defines the download-history record. init sets the table name to history and registers nine
 * typed columns in COLUMN_MAP, and createTable runs the SQL built from them. getList reads every
 * row, largest _id first, into new MusicItem objects, copying each mapped column with the getter
 * that matches its type. Each item also carries an in-memory byte count, mCurrentSize, which is
 * never stored and is shown as progress against COL_FILE_SIZE. Items are Serializable so a list of
 * them can be carried in a Bundle.
 */
package com.dalvolia.musicgetter.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvolia.musicgetter.db.DBAccessObject;
import com.dalvolia.musicgetter.db.DBOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DAO(Data Access Object) of History
 */
public class MusicItem extends DBAccessObject<MusicItem> implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String TABLE = "history";
	
	public static final String COL_TITLE = "title";
	public static final String COL_ARTIST = "artist";
	public static final String COL_ALBUM = "album";
	public static final String COL_URL = "url";
	public static final String COL_COVER_URL = "cover_url";
	public static final String COL_FILE_PATH = "file_path";
	public static final String COL_FILE_SIZE = "file_size";
	public static final String COL_STATE = "state";
	public static final String COL_ALBUM_ID = "album_id";
	
	//download state
	public static final int STATE_ERROR = 0;
	/**
	 * Error states are zero or negative; the positive states run in order from READY (1) to
	 * COMPLETE (4).
	 */
	public static final int STATE_ERROR_FILE_NOT_FOUND = -1;
	public static final int STATE_ERROR_WRITE_FAILED = -2;
	public static final int STATE_READY = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_TAG_SETTING = 3;
	public static final int STATE_COMPLETE = 4;
	
	//ProgressBar
	private int mCurrentSize;

	
	public MusicItem(){
		init();
	}
	
	@Override
	protected void init() {
		TABLE_NAME = TABLE;
		
		// COLUMN_MAP is replaced rather than cleared, so calling init again still leaves exactly
		// these nine columns.
		COLUMN_MAP = new HashMap<String, Column>();
		
		addColumn(new Column(COL_TITLE, Column.Type.TEXT, "not null"));
		addColumn(new Column(COL_ARTIST, Column.Type.TEXT, "not null"));
		addColumn(new Column(COL_ALBUM, Column.Type.TEXT, "not null"));
		addColumn(new Column(COL_URL, Column.Type.TEXT, "not null"));
		addColumn(new Column(COL_COVER_URL, Column.Type.TEXT, "not null"));
		// file_path alone has no constraint and may be null.
		addColumn(new Column(COL_FILE_PATH, Column.Type.TEXT, null));
		addColumn(new Column(COL_FILE_SIZE, Column.Type.INT, "default 0"));
		addColumn(new Column(COL_STATE, Column.Type.INT, "default 0"));
		addColumn(new Column(COL_ALBUM_ID, Column.Type.INT, "default 0"));
	}
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(getCreateTableSQL());
	}
	
	@Override
	public String toString() {
		return getString(COL_TITLE);
	}
	
	/**
	 * Get history list
	 * @param context A Context
	 * @return An array list of all history items, newest first
	 */
	public ArrayList<MusicItem> getList(Context context){
		// Rebuilds COLUMN_MAP on this instance before its keys decide which columns are copied for
		// each row.
		init();
		ArrayList<MusicItem> list = new ArrayList<MusicItem>();
		String[] columns = COLUMN_MAP.keySet().toArray(new String[COLUMN_MAP.size()]);
		SQLiteDatabase db = new DBOpenHelper(context).getReadableDatabase();
		// A null column list selects every column; the columns array only decides which values are
		// copied into each item.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, "_id DESC");
		if(cursor.moveToFirst()){
			do{
				MusicItem history = new MusicItem();
				// _id, created and modified are read by name here because they are not in
				// COLUMN_MAP.
				history.putLong("_id", cursor.getLong(cursor.getColumnIndex("_id")));
				history.putLong("created", cursor.getLong(cursor.getColumnIndex("created")));
				history.putLong("modified", cursor.getLong(cursor.getColumnIndex("modified")));
				for(String col : columns){
					Column column = COLUMN_MAP.get(col);
					// A failed read is printed and skips only that column, so the row is still
					// added with that field unset.
					try {
						switch (column.type) {
						case TEXT:
							history.putString(col, cursor.getString(cursor.getColumnIndex(col)));
							break;
						case INT:
							history.putInt(col, cursor.getInt(cursor.getColumnIndex(col)));
							break;
						case LONG:
							history.putLong(col, cursor.getLong(cursor.getColumnIndex(col)));
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				list.add(history);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return list;
	}

	public int getCurrentSize() {
		return mCurrentSize;
	}

	public void setCurrentSize(int count) {
		this.mCurrentSize = count;
	}
}
