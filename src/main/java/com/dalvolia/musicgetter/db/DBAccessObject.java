/*
 * Generic base for table-backed records. A subclass's init fills TABLE_NAME and COLUMN_MAP, which
 * drive SQL generation, typed puts and the copying between the Bundle mValues and database rows.
 * _ID, created and modified live in the same Bundle. insertToDB records the new row id, and
 * updateToDB and deleteFromDB act only once that id is non-zero, so a record must be inserted or
 * loaded first. Each Context-based method opens its own DBOpenHelper connection and closes it
 * before returning.
 */
package com.dalvolia.musicgetter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public abstract class DBAccessObject<T> implements BaseColumns {
	
	public static final String COL_CREATED = "created";
	public static final String COL_MODIFIED = "modified";
	
	public String TABLE_NAME;	
	/**
	 * Schema keyed by column name; adding a second Column with the same name replaces the first.
	 */
	public Map<String, Column> COLUMN_MAP = new HashMap<String, Column>();
	
	/**
	 * Current field values; Bundle getters return 0 or null for absent keys, and the methods below
	 * rely on that.
	 */
	protected Bundle mValues = new Bundle();
		
	/**
	 * One column: type.name is the SQL type keyword written into CREATE TABLE, and option is
	 * appended after it verbatim.
	 */
	public static class Column {
		
		public static enum Type {
			TEXT("text"),
			INT("integer"),
			LONG("long");
			
			String name;
			private Type(String name) {
				this.name = name;
			}
		}
		
		public String name;
		public Type type;
		public Object value;
		public String option;
		
		public Column(String name, Type type, String option) {
			this.name = name;
			this.type = type;
			this.option = option;
		}
		
	}
	
	/**
	 * Sets TABLE_NAME and registers the columns.
	 */
	protected abstract void init();
	
	public abstract void createTable(SQLiteDatabase db);
	
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	protected void setTableName(String tableName) {
		TABLE_NAME = tableName;
	}
	
	/**
	 * Builds CREATE TABLE from the _ID autoincrement key, then each registered column, then
	 * created and modified. HashMap iteration means the column order is not fixed. For table music
	 * with one column title, TEXT, option "not null", this yields CREATE TABLE music (_id integer
	 * primary key autoincrement, title text not null, created long ,modified long).
	 */
	protected String getCreateTableSQL() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(_ID + " " + "integer primary key autoincrement, ");
				
		for(Map.Entry<String, Column> entry : COLUMN_MAP.entrySet()) {
			
			Column column = entry.getValue();
			sb.append(column.name + " ");
			sb.append(column.type.name + " ");
			sb.append(column.option + ", ");
		}
		
		sb.append(COL_CREATED + " " + Column.Type.LONG.name + " ,");
		sb.append(COL_MODIFIED + " " + Column.Type.LONG.name);
		
		String sql = String.format("CREATE TABLE %s (%s)", TABLE_NAME, sb);
		return sql;
	}
	
	public void addColumn(Column column) {
		COLUMN_MAP.put(column.name, column);
	}
	
	public Map<String, Column> getColumns() {
		return COLUMN_MAP;
	}
	
	public void putString(String key, String value) {
		mValues.putString(key, value);
	}
	
	public String getString(String key) {
		return mValues.getString(key);
	}
	
	public Object get(String key) {
		return mValues.get(key);
	}
	
	/**
	 * key must be a registered column, else c is null and the switch throws NullPointerException.
	 * value must match the column's type, or the cast throws ClassCastException.
	 */
	public void put(String key, Object value) {
		
		Column c = COLUMN_MAP.get(key);
		
		switch(c.type) {
		
		case TEXT:
			putString(key, (String)value);			
			break;
		case INT:
			putInt(key, (Integer)value);
			break;
		case LONG:
			putLong(key, (Long)value);
			break;
		}
	}
	
	public void putInt(String key, int value) {
		mValues.putInt(key, value);
	}
	
	public int getInt(String key) {
		return mValues.getInt(key);
	}
	
	public void putLong(String key, long value) {
		mValues.putLong(key, value);
	}
	
	public long getLong(String key) {
		return mValues.getLong(key);
	}
	
	public long insertToDB(Context context) {
		DBOpenHelper helper = new DBOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		db.beginTransaction();
		
		long ret = insertToDB(db);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
		return ret;
	}
	
	/**
	 * Stamps created and modified with the current time on the outgoing values only, then inserts.
	 * The returned row id, which SQLiteDatabase.insert sets to -1 on failure, is stored as _ID.
	 */
	public long insertToDB(SQLiteDatabase db) {
		ContentValues ccv = getCurrentContentValues();
		
		ccv.put(COL_CREATED, System.currentTimeMillis());
		ccv.put(COL_MODIFIED, System.currentTimeMillis());
		
		long ret = db.insert(TABLE_NAME, null, ccv);
		
		mValues.putLong(_ID, ret);
		
		return ret;
	}
	
	public int updateToDB(Context context) {
		int ret = 0;
		
		// Bundle returns 0 when _ID was never set, so an object that was never inserted or loaded
		// is skipped and 0 rows are reported.
		long id = mValues.getLong(_ID);
		if(id != 0) {
			ContentValues ccv = getCurrentContentValues();
			
			long modified = System.currentTimeMillis();
			ccv.put(COL_MODIFIED, modified);
			mValues.putLong(COL_MODIFIED, modified);
			
			DBOpenHelper helper = new DBOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			
			ret = db.update(TABLE_NAME, ccv, _ID + " = ?", new String[] {String.valueOf(id)});			
			db.close();
		}
		
		return ret;
	}
	
	public int deleteFromDB(Context context) {
		int ret = 0;
		long id = mValues.getLong(_ID);
		if(id != 0) {
			
			DBOpenHelper helper = new DBOpenHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ret = db.delete(TABLE_NAME, _ID + " = ?", new String[] {String.valueOf(id)});
			
			db.close();
		}
		
		return ret;
	}
	
	/**
	 * Fills this object from the row with the given id, its _ID included, and returns it; null
	 * when there is no such row.
	 */
	@SuppressWarnings("unchecked")
	public T loadFromDB(Context context, long id) {		
		T ret = null;
		DBOpenHelper helper = new DBOpenHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		String[] columns = COLUMN_MAP.keySet().toArray(new String[COLUMN_MAP.size()]);
		
		// A null projection makes every column, including created and modified, available to the
		// cursor.
		Cursor cursor = db.query(TABLE_NAME, null, _ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
		
		if(cursor.moveToFirst()) {
			mValues.putLong(_ID, id);
			ret = (T) this;
			for(String columnName : columns) {
				Column column = COLUMN_MAP.get(columnName);

				// Both timestamps are rewritten on each pass; with an empty COLUMN_MAP the loop
				// body never runs and they stay unset.
				mValues.putLong(COL_CREATED, cursor.getLong(cursor.getColumnIndex(COL_CREATED)));
				mValues.putLong(COL_MODIFIED, cursor.getLong(cursor.getColumnIndex(COL_MODIFIED)));

		        switch(column.type) {

				case TEXT:
					putString(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
					break;
				case INT:
					putInt(columnName, cursor.getInt(cursor.getColumnIndex(columnName)));
					break;
				case LONG:
					putLong(columnName, cursor.getLong(cursor.getColumnIndex(columnName)));
					break;
		        }
				
			}
		}
		cursor.close();
		db.close();
		
		return ret;		
	}
	
	/**
	 * Copies each registered column's value out of mValues with its typed getter, so an unset INT
	 * or LONG column is written as 0 and an unset TEXT column as null. _ID, created and modified
	 * are not included.
	 */
	private ContentValues getCurrentContentValues() {
		ContentValues ccv = new ContentValues();
		
		String[] columns = COLUMN_MAP.keySet().toArray(new String[COLUMN_MAP.size()]);
		for(String columnName : columns) {	
			Column column = COLUMN_MAP.get(columnName);
			
			switch(column.type) {

			case TEXT:
				ccv.put(column.name, getString(column.name));
				break;
			case INT:
				ccv.put(column.name, getInt(column.name));
				break;
			case LONG:
				ccv.put(column.name, getLong(column.name));
				break;
			}
		}
		
		return ccv;		
	}
	
	/**
	 * Returns true when every registered column matches dbo's value, treating a null text as equal
	 * to an empty one and stopping at the first mismatch. _ID and the timestamps are ignored, and
	 * an empty COLUMN_MAP gives true.
	 */
	public boolean compareTo(DBAccessObject<T> dbo) {
		boolean result = true;
		
		String[] columns = COLUMN_MAP.keySet().toArray(new String[COLUMN_MAP.size()]);
		for(String columnName : columns) {	
			Column column = COLUMN_MAP.get(columnName);
			
			switch(column.type) {

			case TEXT:
				String s1 = mValues.getString(column.name) == null ? "" : mValues.getString(column.name);
				String s2 = dbo.getString(column.name) == null ? "" : dbo.getString(column.name);
				if(s1.equals(s2) && result) {
					result = true;
				} else {
					result = false;
				}
				break;
			case INT:
				if(mValues.getInt(column.name) == dbo.getInt(column.name) && result) {
					result = true;
				} else {
					result = false;
				}
				break;
			case LONG:
				if(mValues.getLong(column.name) == dbo.getLong(column.name) && result) {
					result = true;
				} else {
					result = false;
				}
				break;
			}
			
			if(result == false) {
				break;
			}
		}
		
		return result;
	}
}
