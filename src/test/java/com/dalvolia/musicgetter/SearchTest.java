/*
 * Tests that search results reach the screen, and that MusicParser builds its items from server
 * answers. The interface tests start MainActivity with Host.launch, drive it through the search
 * box, row taps, popup menus and the back key, and then read each list row as its visible texts
 * joined by " | ", with button texts in brackets. The parser tests call MusicParser.parse
 * directly, after StubServer.start, with SearchOptions made by options().
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dalvolia.host.Host;
import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.fragment.ResultFragment;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions.Type;
import com.dalvolia.stubs.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class SearchTest {

	/**
	 * Set by Host.launch at the start of each interface test; rowsWhen and shownSearch both read
	 * it.
	 */
	private MainActivity a;

	/**
	 * Polls for up to ten seconds until the list exists, has exactly count rows, and none of them
	 * is "(loading)", which Host shows for an indeterminate progress bar. The assertion makes the
	 * test fail here instead of reading a list that is only half filled.
	 */
	private List<String> rowsWhen(int count) {
		assertTrue(Host.settleUntil(() -> Host.list(a) != null && Host.rows(Host.list(a)).size() == count
				&& !Host.rows(Host.list(a)).contains("(loading)")));
		return Host.rows(Host.list(a));
	}

	/**
	 * Fails with a ClassCastException if the container holds a screen other than ResultFragment.
	 */
	private SearchOptions shownSearch() {
		return ((ResultFragment) Host.screen(a)).getSearchOptions();
	}

	@Test
	public void songSearchShowsRowsWithCoversPagesOnAndEndsWithToast() throws Exception {
		a = Host.launch();
		// Passing true submits the query, as pressing enter does.
		a.mSearchView.setQuery("blue", true);
		// Three song rows come back, and the fourth row, "[More]", is the button that loads the
		// next page.
		assertEquals(Arrays.asList("Harbor Lights | Night Lights | Blue Harbor", "Midnight Ferry | Night Lights | Blue Harbor",
				"Salt Wind | Night Lights | Blue Harbor", "[More]"), rowsWhen(4));
		ImageView cover = (ImageView) Host.row(Host.list(a), 0).findViewById(R.id.iv_result);
		// The cover arrives after the rows do, so its width is polled instead of checked once.
		assertTrue(Host.settleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64));

		a.findViewById(R.id.bt_moreload).performClick();
		// After one More the list has 7 rows, and row 5 comes from the second page.
		assertEquals("Blue Morning | Sunline | Mira Sol", rowsWhen(7).get(5));
		a.findViewById(R.id.bt_moreload).performClick();
		// A second More finds nothing: a toast reports it, the button is hidden, and the row count
		// stays at 7.
		assertTrue(Host.settleUntil(() -> "Result not exist.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, a.findViewById(R.id.bt_moreload).getVisibility());
		assertEquals(7, Host.rows(Host.list(a)).size());
	}

	@Test
	public void emptyQueryOnlyOpensTheSearchBox() throws Exception {
		a = Host.launch();
		// Snapshot of the server's request count: an empty query must send no request at all.
		int requests = StubServer.requests.size();
		a.search("", null, false);
		// Gives any background request time to reach the server before the count is compared.
		Host.settle(300);
		assertFalse(a.mSearchView.isIconified());
		assertNull(shownSearch().getQuery());
		assertEquals(requests, StubServer.requests.size());
	}

	@Test
	public void artistRowRunsItsSongSearchOnTheBackStack() throws Exception {
		a = Host.launch();
		a.search("blue", Type.ARTIST, false);
		assertEquals(Arrays.asList("Blue Harbor", "[More]"), rowsWhen(2));
		assertEquals("Artist name", a.getSupportActionBar().getSubtitle());
		assertEquals("Artist name", a.mSearchView.getQueryHint());
		// Artist rows hide their menu button.
		assertEquals(View.GONE, Host.row(Host.list(a), 0).findViewById(R.id.ib_result_menu).getVisibility());

		Host.tapRow(Host.list(a), 0);
		assertEquals("Salt Wind | Night Lights | Blue Harbor", rowsWhen(4).get(2));
		assertEquals("Blue Harbor", shownSearch().getQuery());
		assertEquals(Type.SONG, shownSearch().getType());
		assertEquals("Song, album or artist", a.mSearchView.getQueryHint());

		a.onBackPressed();
		assertEquals(Arrays.asList("Blue Harbor", "[More]"), rowsWhen(2));
		assertEquals(Type.ARTIST, shownSearch().getType());
	}

	@Test
	public void rowMenuSearchesByAlbumAndByArtist() throws Exception {
		a = Host.launch();
		a.mSearchView.setQuery("quiet", true);
		// Waits for the first results before a row's menu is opened.
		rowsWhen(3);
		Host.tapInRow(Host.list(a), 0, R.id.ib_result_menu);
		// Menu item 0 searches the row's album, and item 1 searches its artist. The back stack
		// count of 2 at the end matches these two menu searches.
		Host.pick(0);
		assertEquals("Hallway Song | Open Doors | The Quiet Rooms", rowsWhen(3).get(0));
		assertEquals("Open Doors", shownSearch().getQuery());

		Host.tapInRow(Host.list(a), 0, R.id.ib_result_menu);
		Host.pick(1);
		rowsWhen(3);
		assertEquals("The Quiet Rooms", shownSearch().getQuery());
		assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Sets only the query and the type; every other field, such as the current page, keeps its
	 * default.
	 */
	private static SearchOptions options(String query, Type type) {
		SearchOptions o = new SearchOptions();
		o.setQuery(query);
		o.setmType(type);
		return o;
	}

	@Test
	public void parserFillsTheFieldsOfEachTypeWithEntitiesDecoded() throws Exception {
		// No activity is launched here, so the stub server has to be started directly.
		StubServer.start();
		MusicItem song = MusicParser.parse(RuntimeEnvironment.getApplication(), options("tide", Type.SONG)).get(0);
		// The album is expected with a plain ampersand, so entities in the answer have to be
		// decoded. album_id is read as an int.
		assertEquals(Arrays.asList("Low Tide", "Tide & Time", "Blue Harbor", "http://www.xiami.com/mp3/3.mp3", 102,
				"http://www.xiami.com/img/album/102.png"), Arrays.asList(song.getString("title"), song.getString("album"),
				song.getString("artist"), song.getString("url"), song.getInt("album_id"), song.getString("cover_url")));

		MusicItem album = MusicParser.parse(RuntimeEnvironment.getApplication(), options("tide", Type.ALBUM)).get(0);
		// An album item has no album or url field, so getString gives null for both.
		assertEquals(Arrays.asList("Tide & Time", "Blue Harbor", "http://www.xiami.com/img/album/102.png", null, null),
				Arrays.asList(album.getString("title"), album.getString("artist"), album.getString("cover_url"),
						album.getString("album"), album.getString("url")));

		MusicItem artist = MusicParser.parse(RuntimeEnvironment.getApplication(), options("sol", Type.ARTIST)).get(0);
		assertEquals(Arrays.asList("Mira Sol", "http://www.xiami.com/img/artist/Mira+Sol.png", null),
				Arrays.asList(artist.getString("title"), artist.getString("cover_url"), artist.getString("artist")));
	}

	@Test
	public void parserGivesAnEmptyListForAnAnswerThatIsNot200OrNotJson() throws Exception {
		StubServer.start();
		SearchOptions badPage = options("blue", Type.SONG);
		// Page 0 makes the stub server give an answer that parse turns into an empty list.
		badPage.setCurrentPage(0);
		assertTrue(MusicParser.parse(RuntimeEnvironment.getApplication(), badPage).isEmpty());
		// maintenance is static and shared with later tests, so the finally block resets it even
		// when the assertion fails.
		StubServer.maintenance = true;
		try {
			assertTrue(MusicParser.parse(RuntimeEnvironment.getApplication(), options("blue", Type.SONG)).isEmpty());
		} finally {
			StubServer.maintenance = false;
		}
	}
}
