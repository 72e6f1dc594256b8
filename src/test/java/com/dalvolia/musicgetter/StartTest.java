/*
 * Launches MainActivity once and checks its state at the start: an open drawer with its section
 * headers and items, a song search screen with no query, and the player hidden. Host.launch
 * registers both services for binding, so non-null service fields show that the activity has bound
 * them.
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.ListView;

import com.dalvolia.host.Host;
import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.fragment.ResultFragment;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions.Type;

import java.util.Arrays;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest {

	@Test
	public void startsWithOpenDrawerSearchItemFirstSongScreenAndBoundServices() throws Exception {
		MainActivity a = Host.launch();

		MenuDrawer drawer = Host.drawer(a);
		assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
		ListView rows = (ListView) drawer.getMenuView();
		// Section headers show a single text; each item row shows its title and subtitle joined by
		// " | ".
		assertEquals(Arrays.asList("Search", "MP3 search | Find songs to play and download", "Management",
				"Download | Your download history", "More", "Share | Tell your friends about this app",
				"Recommend apps | Apps we recommend", "Rate | Rate this app on the market"), Host.rows(rows));

		assertNotNull(a.mSearchView);
		assertEquals("Song, album or artist", a.mSearchView.getQueryHint());
		ResultFragment screen = (ResultFragment) Host.screen(a);
		assertEquals(Type.SONG, screen.getSearchOptions().getType());
		assertNull(screen.getSearchOptions().getQuery());
		assertEquals("Song, album or artist", a.getSupportActionBar().getSubtitle());

		assertNotNull(a.mDownloadService);
		assertNotNull(a.mPlayBackService);
		assertEquals(View.GONE, a.findViewById(R.id.csd_player).getVisibility());

		// Runs onDestroy. The activity itself is the ServiceConnection, so finding it among the
		// unbound connections shows that it unbinds on destroy.
		new Instrumentation().callActivityOnDestroy(a);
		assertTrue(shadowOf(a.getApplication()).getUnboundServiceConnections().contains(a));
	}
}
