/*
 * Opens presets.db and creates MusicItem's table on first use. On upgrade it adds MusicItem's
 * album_id column to the history table. The schema version is the index of the last DBVersion
 * entry, so appending an entry raises it.
 */
package com.dalvolia.musicgetter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvolia.musicgetter.db.dao.MusicItem;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "presets.db";
	
	private static enum DBVersion {
		Ver20130626_000,
		Ver20130717_000,
		Ver20130718_000,
		Ver20130718_001,
		Ver20130719_000
	}	

	public DBOpenHelper(Context context) {
		// Five entries give version 4.
		super(context, DATABASE_NAME, null, DBVersion.values().length - 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MusicItem mi = new MusicItem();
		mi.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < newVersion) {
			// Every case falls through to one block, so whatever the old version, the upgrade runs
			// that single ALTER TABLE once. A failing statement is printed and swallowed.
			DBVersion dstVer = DBVersion.values()[oldVersion + 1];
			
			switch(dstVer) {
			
			//FALL THROUGH
			case Ver20130626_000:
			case Ver20130717_000:
			case Ver20130718_000:
			case Ver20130718_001:
			case Ver20130719_000:
				try {
					MusicItem mi = new MusicItem();
					DBAccessObject.Column column = mi.getColumns().get("album_id");
					StringBuilder sb = new StringBuilder();
					sb.append(column.name + " ");
					sb.append(column.type.name + " ");
					sb.append(column.option + ", ");
					
					// Deleting the last two characters strips the trailing ", " added after the
					// option.
					String sql = String.format("ALTER TABLE %s ADD COLUMN %s", "history", sb.delete(sb.length() - 2, sb.length()).toString());
					db.execSQL(sql);
				} catch(Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	}

}
