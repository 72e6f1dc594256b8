/*
 * Checks MainActivity's navigation. It covers the drawer rows that start the share, recommend and
 * rate intents, the order in which Back unwinds the player, drawer, back stack and exit prompt,
 * switching screens from the drawer and Home, and the recommendations web page.
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.SlidingDrawer;

import com.dalvolia.host.Host;
import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.fragment.DownloadHistoryFragment;
import com.dalvolia.musicgetter.fragment.RecoAppListFragment;
import com.dalvolia.musicgetter.fragment.ResultFragment;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions.Type;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class NavigationTest {

	private MainActivity a;

	private boolean drawerOpen() {
		int state = Host.drawer(a).getDrawerState();
		// A drawer still opening counts as open, so a drawer partway through moving to open
		// passes.
		return state == MenuDrawer.STATE_OPEN || state == MenuDrawer.STATE_OPENING;
	}

	private Intent started() {
		// Each call takes the next recorded started intent, so calls must follow the order of the
		// taps.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shareRecommendAndRateStartTheirIntentsAndKeepTheDrawer() throws Exception {
		a = Host.launch();
		Fragment screen = Host.screen(a);
		Host.tapDrawerRow(a, 5);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent arrives wrapped inside the chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Search, play and download music with MusicGetter: market://details?id=com.dalvolia.musicgetter",
				send.getStringExtra(Intent.EXTRA_TEXT));
		Host.tapDrawerRow(a, 6);
		assertEquals("http://recommend.example/webad/?type=list&ostype=1&id=com.dalvolia.musicgetter", started().getDataString());
		Host.tapDrawerRow(a, 7);
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.dalvolia.musicgetter", rate.getDataString());
		// None of these rows closes the drawer or replaces the current screen.
		assertTrue(drawerOpen());
		assertSame(screen, Host.screen(a));
	}

	@Test
	public void backClosesThePlayerThenTheDrawerThenPopsThenAsksToExit() throws Exception {
		a = Host.launch();
		a.mMGPlayer.play(DownloadTest.songs("salt wind").get(0));
		Host.settle(300);
		SlidingDrawer player = (SlidingDrawer) a.findViewById(R.id.csd_player);
		// With the player drawer open, the first Back closes only the player and leaves the menu
		// drawer open.
		player.open();
		a.onBackPressed();
		assertFalse(player.isOpened());
		assertTrue(drawerOpen());
		a.onBackPressed();
		Host.settle(500);
		assertFalse(drawerOpen());

		a.search("harbor", Type.SONG, true);
		Host.settle(300);
		// Back pops the search that was pushed onto the back stack, returning to the first results
		// screen with no query and no exit prompt.
		a.onBackPressed();
		Host.settle(300);
		assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
		assertNull(((ResultFragment) Host.screen(a)).getSearchOptions().getQuery());
		assertNull(Host.latestDialog());

		a.onBackPressed();
		Host.settle(300);
		// Answering No to the exit prompt keeps the activity; the next Back asks again, and Yes
		// finishes it.
		Host.pressDialogButton("No");
		assertFalse(a.isFinishing());
		a.onBackPressed();
		Host.settle(300);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.pressDialogButton("Yes");
		assertTrue(a.isFinishing());
	}

	@Test
	public void drawerRowsSwitchScreensAndCloseAndHomeTogglesTheDrawer() throws Exception {
		a = Host.launch();
		Host.tapDrawerRow(a, 3);
		assertTrue(Host.screen(a) instanceof DownloadHistoryFragment);
		assertEquals("Download", a.getSupportActionBar().getSubtitle());
		assertFalse(drawerOpen());
		// Rebuilding the options menu must not swap the current screen.
		a.supportInvalidateOptionsMenu();
		Host.settle(300);
		assertTrue(Host.screen(a) instanceof DownloadHistoryFragment);

		Host.pressHome(a);
		assertTrue(drawerOpen());
		Host.tapDrawerRow(a, 1);
		ResultFragment search = (ResultFragment) Host.screen(a);
		assertNull(search.getSearchOptions().getQuery());
		// Opening search expands the search view so the user can type at once.
		assertFalse(a.mSearchView.isIconified());
		assertEquals("Song, album or artist", a.getSupportActionBar().getSubtitle());
		assertFalse(drawerOpen());

		Host.pressHome(a);
		Host.tapDrawerRow(a, 1);
		// Choosing the search row while already on it keeps the same fragment instance.
		assertSame(search, Host.screen(a));
	}

	@Test
	public void recommendationsScreenLoadsItsPageInAWebView() throws Exception {
		a = Host.launch();
		// The screen is placed straight into the fragment container, without a drawer row.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, RecoAppListFragment.newInstance()).commit();
		Host.settle(300);
		WebView web = Host.find(Host.screen(a).getView(), WebView.class);
		assertEquals("http://apps.example/webad/?type=list&ostype=1&id=com.dalvolia.musicgetter", shadowOf(web).getLastLoadedUrl());
		// JavaScript is on for the page, while password saving is off.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertFalse(web.getSettings().getSavePassword());
	}
}
