/*
 * Drives downloads end to end through a launched MainActivity. It covers the search dialog, the
 * download service's queue, the files and ID3 tags it writes, the order of cover lookups, and the
 * history screen with its row menus. The other test classes also use songs() and fetch() to get
 * parsed search results and raw bytes from StubServer.
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.dalvolia.host.Host;
import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.api.ApiProcessor;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.fragment.DownloadHistoryFragment;
import com.dalvolia.musicgetter.parser.CoverImageParser;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions.Type;
import com.dalvolia.stubs.StubServer;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class DownloadTest {

	private MainActivity a;

	/** The stand-in's songs that match query, as the app parses them. */
	static List<MusicItem> songs(String query) throws Exception {
		// Starting StubServer here lets every caller search without starting it first.
		StubServer.start();
		SearchOptions o = new SearchOptions();
		o.setQuery(query);
		o.setmType(Type.SONG);
		return MusicParser.parse(RuntimeEnvironment.getApplication(), o);
	}

	static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Returns the whole body, so downloaded or embedded bytes can be compared with what
			// the server sends.
			return in.readAllBytes();
		}
	}

	private void downloadAll(MusicItem... items) {
		for (MusicItem item : items) {
			a.mDownloadService.download(item);
		}
		// Waits until no item is in state 1, 2 or 3, where 1 is the state a freshly queued row
		// holds; the extra settle then lets work still pending after the last state change run.
		assertTrue(Host.settleUntil(() -> Arrays.stream(items).allMatch(i -> i.getInt("state") != 1 && i.getInt("state") != 2 && i.getInt("state") != 3)));
		Host.settle(200);
	}

	private void openHistory() {
		// Drawer row 3 opens the download history, and the wait also requires its adapter so that
		// rows can be read.
		Host.tapDrawerRow(a, 3);
		assertTrue(Host.settleUntil(() -> Host.screen(a) instanceof DownloadHistoryFragment && Host.list(a).getAdapter() != null));
	}

	@Test
	public void songDialogOffersDownloadAndPlayFromResultsAndOnlyPlayFromHistory() throws Exception {
		a = Host.launch();
		a.mSearchView.setQuery("ferry", true);
		// The [More] row shows that the results list has loaded.
		assertTrue(Host.settleUntil(() -> Host.list(a) != null && Host.rows(Host.list(a)).contains("[More]")));
		Host.tapRow(Host.list(a), 0);
		// A search result's dialog shows title, artist and album and offers both Download and
		// Play.
		assertEquals("Midnight Ferry | Blue Harbor\nNight Lights | [Download] | [Play]", Host.latestDialog());
		Host.pressDialogButton("Download");
		// The download adds one history row, and that row settles at state 4.
		assertTrue(Host.settleUntil(() -> new MusicItem().getList(a).size() == 1 && new MusicItem().getList(a).get(0).getInt("state") == 4));

		openHistory();
		Host.tapRow(Host.list(a), 0);
		// Opened from history, the same song offers only Play.
		assertEquals("Midnight Ferry | Blue Harbor\nNight Lights | [Play]", Host.latestDialog());
		Host.pressDialogButton("Play");
		assertEquals(View.VISIBLE, a.findViewById(R.id.csd_player).getVisibility());
	}

	@Test
	public void downloadTagsTheMp3IntoTheAppFolderAndCompletesTheRow() throws Exception {
		a = Host.launch();
		MusicItem song = songs("harbor lights").get(0);
		a.mDownloadService.download(song);
		// The row is stored in state 1 before the queued download runs.
		assertEquals(1, new MusicItem().getList(a).get(0).getInt("state"));
		downloadAll(song);

		// The file name joins artist and title with their spaces removed, so Blue Harbor and
		// Harbor Lights give BlueHarbor_HarborLights.mp3.
		File file = new File(Environment.getExternalStorageDirectory(), "MusicGetter/BlueHarbor_HarborLights.mp3");
		assertEquals(file.getPath(), song.getString("file_path"));
		ID3v2 tag = new Mp3File(file.getPath()).getId3v2Tag();
		assertEquals(Arrays.asList("Harbor Lights", "Blue Harbor", "Night Lights"), Arrays.asList(tag.getTitle(), tag.getArtist(), tag.getAlbum()));
		// The embedded cover has exactly the bytes of the image StubServer lists for album 101.
		assertArrayEquals(fetch(StubServer.albumImages.get(101)), tag.getAlbumImage());
		// The file is not also copied into the public Music directory.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), file.getName()).exists());

		MusicItem row = new MusicItem().getList(a).get(0);
		assertEquals(Arrays.asList(4, file.getPath()), Arrays.asList(row.getInt("state"), row.getString("file_path")));
		// Notification id 0 carries the download result, while the player test reads id 1 for
		// playback.
		Notification note = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Download complete", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Download finished.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingMp3AndUnwritableFileEndInErrorStatesAndTheQueueGoesOn() throws Exception {
		a = Host.launch();
		MusicItem missing = songs("paper boats").get(0);
		MusicItem notMp3 = songs("salt wind").get(0);
		// Pointing the URL at the cover image makes the downloaded content something other than an
		// MP3.
		notMp3.put("url", notMp3.getString("cover_url"));
		MusicItem blocked = songs("midnight ferry").get(0);
		// A directory sitting at the exact target path stops the file from being written.
		new File(Environment.getExternalStorageDirectory(), "MusicGetter/BlueHarbor_MidnightFerry.mp3").mkdirs();
		MusicItem good = songs("low tide").get(0);
		downloadAll(missing, notMp3, blocked, good);
		// A missing MP3 ends in -1 and both write failures end in -2. The good song, queued after
		// them, still completes at 4.
		assertEquals(Arrays.asList(-1, -2, -2, 4),
				Arrays.asList(missing.getInt("state"), notMp3.getInt("state"), blocked.getInt("state"), good.getInt("state")));
		// Failed downloads record no file path.
		assertNull(missing.getString("file_path"));
		assertNull(blocked.getString("file_path"));

		openHistory();
		// Each row reads title, album, artist and status, newest first, so the song queued last is
		// on top.
		assertEquals(Arrays.asList("Low Tide | Tide & Time | Blue Harbor | Download Complete",
				"Midnight Ferry | Night Lights | Blue Harbor | File writing error",
				"Salt Wind | Night Lights | Blue Harbor | File writing error",
				"Paper Boats | Tide & Time | Blue Harbor | MP3 File Not Found"), Host.rows(Host.list(a)));
	}

	@Test
	public void coverComesFromTheFileThenTheApiThenTheImageSearch() throws Exception {
		a = Host.launch();
		MusicItem song = songs("open doors").get(1);
		// Removing the album's image from StubServer leaves the API with no answer for album 201,
		// which forces the image search.
		StubServer.albumImages.remove(201);
		int requests = StubServer.requests.size();
		byte[] searched = CoverImageParser.getCoverImage(song);
		assertArrayEquals(fetch("http://www.xiami.com/img/found/201.png"), searched);
		// The URL the search finds is registered back with the API.
		assertEquals("http://www.xiami.com/img/found/201.png", StubServer.albumImages.get(201));
		assertTrue(StubServer.requests.subList(requests, StubServer.requests.size()).contains("www.google.com /search"));

		// Once a URL is registered, the API supplies it and no image search is made.
		ApiProcessor.registAlbumImageURL(song, "http://www.xiami.com/img/registered.png", "query");
		requests = StubServer.requests.size();
		assertArrayEquals(fetch("http://www.xiami.com/img/registered.png"), CoverImageParser.getCoverImage(song));
		assertFalse(StubServer.requests.subList(requests, StubServer.requests.size()).contains("www.google.com /search"));

		downloadAll(song);
		StubServer.albumImages.remove(201);
		requests = StubServer.requests.size();
		// After the song is downloaded, its cover comes from the MP3's own tag, with no request at
		// all, even though the API entry was removed again.
		assertArrayEquals(new Mp3File(song.getString("file_path")).getId3v2Tag().getAlbumImage(), CoverImageParser.getCoverImage(song));
		assertEquals(requests, StubServer.requests.size());
	}

	@Test
	public void historyListsNewestFirstUpdatesLiveDeletesAndOffersPlayOrRetry() throws Exception {
		a = Host.launch();
		MusicItem done = songs("sunline").get(0);
		// Rows are inserted with their final states, so the history has content without any
		// download.
		done.put("state", MusicItem.STATE_COMPLETE);
		done.insertToDB(a);
		MusicItem failed = songs("blue morning").get(0);
		failed.put("state", MusicItem.STATE_ERROR_FILE_NOT_FOUND);
		failed.insertToDB(a);
		openHistory();
		ListView list = Host.list(a);
		// The failed row was inserted last, so it is listed first.
		assertEquals(Arrays.asList("Blue Morning | Sunline | Mira Sol | MP3 File Not Found", "Sunline | Sunline | Mira Sol | Download Complete"),
				Host.rows(list));

		Host.tapInRow(list, 1, R.id.ib_download_menu);
		assertEquals("Play", Host.rows(Host.menu()).get(0));
		Host.tapInRow(list, 0, R.id.ib_download_menu);
		// A failed row's menu offers Retry and the two searches, while a complete row's menu
		// starts with Play.
		assertEquals(Arrays.asList("Retry", "Search by album", "Search by artist"),
				Host.rows(Host.menu()));
		// Retry downloads the failed song again until its row shows Download Complete.
		Host.pick(0);
		assertTrue(Host.settleUntil(() -> Host.rows(list).get(0).endsWith("Download Complete")));

		// Deleting removes the row from both the list and the database.
		Host.tapInRow(list, 1, R.id.ib_download_delete);
		assertEquals(Arrays.asList("Blue Morning | Sunline | Mira Sol | Download Complete"), Host.rows(list));
		assertEquals(1, new MusicItem().getList(a).size());

		Host.tapInRow(list, 0, R.id.ib_download_menu);
		// On the remaining row, now complete, entry 1 searches by its album, Sunline, and opens
		// the results screen.
		Host.pick(1);
		assertTrue(Host.settleUntil(() -> Host.list(a) != null && Host.rows(Host.list(a)).contains("[More]")));
		assertEquals("Sunline", ((com.dalvolia.musicgetter.fragment.ResultFragment) Host.screen(a)).getSearchOptions().getQuery());
	}
}
