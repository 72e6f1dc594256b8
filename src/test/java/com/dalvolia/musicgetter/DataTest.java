/*
 * Checks the data layer and shared helpers on the host runner: DBOpenHelper's new schema and
 * upgrades, MusicItem's insert, update, delete, load and compare, and the Utils and HttpUtil
 * helpers. Each test that touches the network starts StubServer first. item() gives the tests rows
 * to store, and historyColumns gives the table's actual column names to compare against.
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;

import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.db.DBOpenHelper;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.stubs.StubServer;
import com.dalvolia.utils.HttpUtil;
import com.dalvolia.utils.Utils;
import com.dalvolia.utils.Utils.ConvertType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class DataTest {

	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Every text column gets a value derived from the title, so rows stay distinct and the
	 * not-null text columns are all filled. For example, item("first", 1) gets artist "artist of
	 * first".
	 */
	private static MusicItem item(String title, int state) {
		MusicItem item = new MusicItem();
		for (String col : new String[] { "title", "artist", "album", "url", "cover_url" }) {
			item.put(col, col.equals("title") ? title : col + " of " + title);
		}
		item.put("state", state);
		return item;
	}

	private Set<String> historyColumns(SQLiteDatabase db) {
		Set<String> names = new HashSet<String>();
		try (Cursor cursor = db.rawQuery("PRAGMA table_info(history)", null)) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(1));
			}
		}
		return names;
	}

	@Test
	public void newDatabaseGetsTheHistoryTableAndListsNewestFirst() {
		SQLiteDatabase db = new DBOpenHelper(c).getReadableDatabase();
		assertEquals(new HashSet<String>(Arrays.asList("_id", "title", "artist", "album", "url", "cover_url", "file_path",
				"file_size", "state", "album_id", "created", "modified")), historyColumns(db));
		db.close();
		item("first", 1).insertToDB(c);
		item("second", 4).insertToDB(c);
		// "second" was inserted last, so finding it first in getList shows the newest-first order.
		MusicItem newest = new MusicItem().getList(c).get(0);
		assertEquals(Arrays.asList("second", 4), Arrays.asList(newest.getString("title"), newest.getInt("state")));
		assertEquals(2, new MusicItem().getList(c).size());
	}

	@Test
	public void olderDatabasesOfEachVersionGetAlbumIdAndKeepTheirRows() {
		for (int version = 1; version <= 3; version++) {
			// Each version starts from a fresh file, so one pass's upgrade never feeds the next.
			c.deleteDatabase("presets.db");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("presets.db"), null);
			// The old table is the current schema without album_id, and the database is stamped
			// with an older version so that the helper must add that column.
			old.execSQL("CREATE TABLE history (_id integer primary key autoincrement, title text not null, artist text not null, "
					+ "album text not null, url text not null, cover_url text not null, file_path text, file_size integer default 0, "
					+ "state integer default 0, created long, modified long)");
			old.execSQL("INSERT INTO history (title, artist, album, url, cover_url) VALUES ('kept', 'a', 'b', 'u', 'c')");
			old.setVersion(version);
			old.close();

			SQLiteDatabase db = new DBOpenHelper(c).getWritableDatabase();
			assertTrue("from version " + version, historyColumns(db).contains("album_id"));
			// Whichever old version it starts from, the database ends at version 4.
			assertEquals(4, db.getVersion());
			db.close();
			MusicItem kept = new MusicItem().getList(c).get(0);
			// The row written before the upgrade survives, and its new album_id reads as 0.
			assertEquals(Arrays.asList("kept", 0), Arrays.asList(kept.getString("title"), kept.getInt("album_id")));
		}
	}

	@Test
	public void accessObjectInsertsUpdatesDeletesLoadsAndCompares() {
		MusicItem unsaved = item("unsaved", 1);
		// An item that was never inserted matches no row, so both calls report 0 rows changed.
		assertEquals(0, unsaved.updateToDB(c));
		assertEquals(0, unsaved.deleteFromDB(c));
		assertTrue(new MusicItem().getList(c).isEmpty());

		MusicItem saved = item("saved", 1);
		long id = saved.insertToDB(c);
		assertTrue(id > 0);
		// insertToDB writes the new row id back into the item.
		assertEquals(id, saved.getLong("_id"));
		saved.put("state", 4);
		assertEquals(1, saved.updateToDB(c));
		MusicItem loaded = new MusicItem();
		assertSame(loaded, loaded.loadFromDB(c, id));
		assertEquals(4, loaded.getInt("state"));
		assertTrue(loaded.compareTo(saved));

		// An empty file_path still compares equal to the saved item, but a differing album_id does
		// not.
		loaded.putString("file_path", "");
		assertTrue(loaded.compareTo(saved));
		loaded.put("album_id", 7);
		assertFalse(loaded.compareTo(saved));

		assertEquals(1, loaded.deleteFromDB(c));
		assertTrue(new MusicItem().getList(c).isEmpty());
		assertNull(new MusicItem().loadFromDB(c, id));
	}

	@Test
	public void utilsConvertSizesCleanNamesFormatDatesAndMakeBitmaps() throws Exception {
		// 3145728 is 3 × 1024 × 1024 and 2048 is 2 × 1024, so each larger unit divides by another
		// 1024, and BYTE returns the count unchanged.
		assertEquals(3.0, Utils.convertByteSize(ConvertType.MEGA_BYTE, 3145728), 0);
		assertEquals(2.0, Utils.convertByteSize(ConvertType.KILO_BYTE, 2048), 0);
		assertEquals(512.0, Utils.convertByteSize(ConvertType.BYTE, 512), 0);
		// The slash, colon, spaces and exclamation mark are all dropped.
		assertEquals("ACDCBackinBlack", Utils.removeSpecialCharaters("AC/DC: Back in Black!"));

		TimeZone zone = TimeZone.getDefault();
		// Fixing UTC turns the epoch-based input into a known wall time, and the finally block
		// restores the zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// (13 × 60 + 5) × 60 + 9 = 47109 seconds after midnight, which is 13:05:09 and is
			// written in twelve-hour form as PM 01:05:09.
			assertEquals("1970-01-01 PM 01:05:09", Utils.convertDateFormat(((13 * 60 + 5) * 60 + 9) * 1000L));
		} finally {
			TimeZone.setDefault(zone);
		}

		StubServer.start();
		// With a width limit of 40 this image comes back 32 pixels wide, while a limit of 64 keeps
		// it at 64.
		assertEquals(32, Utils.getBitmap("http://www.xiami.com/img/album/101.png", 40).getWidth());
		assertEquals(64, Utils.getBitmap("http://www.xiami.com/img/album/101.png", 64).getWidth());
		assertEquals(72, Utils.getBitmapFromDrawable(new ColorDrawable(0xFF00FF00)).getHeight());
	}

	@Test
	public void utilsCountFilesAndDownloadOnlyInsideTheFolder() throws Exception {
		File dir = new File(c.getCacheDir(), "music");
		File sub = new File(dir, "sub");
		sub.mkdirs();
		Files.write(new File(dir, "a.mp3").toPath(), new byte[10]);
		Files.write(new File(sub, "b.mp3").toPath(), new byte[5]);
		// The result is two files and 10 + 5 = 15 bytes, which counts the file in the subfolder.
		assertArrayEquals(new long[] { 2, 15 }, Utils.calcSubFileInfo(dir));

		StubServer.start();
		// When no name is given, the file is named after the URL's last path segment.
		File got = Utils.downloadFile(c, "http://www.xiami.com/mp3/7.mp3", sub.getPath());
		assertEquals(new File(sub, "7.mp3"), got);
		assertEquals(Files.readAllBytes(got.toPath()).length, DownloadTest.fetch("http://www.xiami.com/mp3/7.mp3").length);
		// A name that climbs out of the target folder makes downloadFile return null and writes
		// nothing above that folder.
		assertNull(Utils.downloadFile(c, "http://www.xiami.com/mp3/7.mp3", sub.getPath(), "../escaped.mp3"));
		assertFalse(new File(dir, "escaped.mp3").exists());
		// This URL's download returns null and leaves no file under the requested name.
		assertNull(Utils.downloadFile(c, "http://www.xiami.com/cut/7.mp3", sub.getPath(), "cut.mp3"));
		assertFalse(new File(sub, "cut.mp3").exists());
	}

	@Test
	public void httpUtilGivesTheBodyOnlyFor200() throws Exception {
		StubServer.start();
		assertTrue(HttpUtil.getHtml("http://www.xiami.com/app/android/search?type=songs&key=sol&page=1").contains("Sunline"));
		// This URL returns null rather than a body, in line with the test's rule that only a 200
		// response yields one.
		assertNull(HttpUtil.getHtml("http://www.xiami.com/mp3/4.mp3"));
		MultipartEntity report = new MultipartEntity();
		report.addPart("request_code", new StringBody("1003"));
		report.addPart("album_id", new StringBody("9"));
		// The form sends the request code and album id as text parts, and only the known API path
		// gives a non-null answer.
		assertNotNull(HttpUtil.postRequest("http://musicapi.example/api/musicgetter/v1/", report));
		assertNull(HttpUtil.postRequest("http://musicapi.example/nothing", new MultipartEntity()));
	}
}
