/*
 * Checks playback through MainActivity's player, its PlayBackService and the sliding player
 * drawer. It covers what playing shows, the handle and bottom buttons, and the submenu's searches,
 * report and stop. It also covers the MediaPlayer's rules for resuming, completing, looping, local
 * files and a newly created screen. Tests change the default time zone and the loop preference;
 * the zone is saved when the test object is created and restored after each test.
 */
package com.dalvolia.musicgetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dalvolia.host.Host;
import com.dalvolia.host.HostRunner;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.fragment.ResultFragment;
import com.dalvolia.stubs.StubServer;
import com.dalvolia.utils.PreferenceUtil;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(HostRunner.class)
public class PlayerTest {

	private MainActivity a;
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	private MusicItem play(String query) throws Exception {
		// Plays the first search result and returns only once the service reports playing, so
		// callers start from a running player.
		MusicItem song = DownloadTest.songs(query).get(0);
		a.mMGPlayer.play(song);
		assertTrue(Host.settleUntil(() -> a.mPlayBackService.isPlaying()));
		return song;
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		// The short settle lets the click's handlers and UI updates run before the assertions.
		Host.settle(100);
	}

	/** A finger's tap on the view, through the window, as the player drawer sees it. */
	private void touch(int id) {
		View view = a.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// Sending the events through the decor view, rather than calling performClick, runs the
		// player drawer's touch interception, so a button on the handle must take the tap itself.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Host.settle(100);
	}

	private boolean shows(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Notification playingNotification() {
		// Notification id 1 is the playback notification, while the download test reads id 0.
		return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void playShowsTheSongItsCoverNotificationAndTimer() throws Exception {
		// The times read the same in a zone whose offset is not whole hours.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		a = Host.launch();
		play("midnight ferry");
		assertTrue(shows(R.id.csd_player));
		assertEquals("Midnight Ferry", ((TextView) a.findViewById(R.id.tv_handle_title)).getText().toString());
		assertEquals("Blue Harbor", ((TextView) a.findViewById(R.id.tv_handle_artist)).getText().toString());
		assertEquals("Midnight Ferry", playingNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		ImageView cover = (ImageView) a.findViewById(R.id.iv_player_tumbnail);
		ImageView icon = (ImageView) a.findViewById(R.id.iv_handle);
		// The cover and the handle icon load asynchronously, so the test waits until each holds
		// the 64-pixel-wide image.
		assertTrue(Host.settleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 64
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 64));

		SeekBar bar = (SeekBar) a.findViewById(R.id.sb_player);
		// The bar's maximum is the track's duration in milliseconds, and its progress moves once
		// playback runs.
		assertTrue(Host.settleUntil(() -> bar.getMax() == a.mPlayBackService.getMediaPlayer().getDuration() && bar.getProgress() > 0));
		// The end label gives the duration as minutes and seconds, 00:04 here, and the shifted
		// zone does not change it.
		assertEquals("00:04", ((TextView) a.findViewById(R.id.tv_player_end)).getText().toString());
		Host.drag(bar, 3000);
		// Dragging the bar to 3000 seeks the player to at least 3000 ms.
		assertTrue(a.mPlayBackService.getMediaPlayer().getCurrentPosition() >= 3000);
	}

	@Test
	public void buttonsPauseResumeLoopAndDownloadTheSong() throws Exception {
		a = Host.launch();
		MusicItem song = play("salt wind");
		// Closing the menu drawer without animation uncovers the player handle before the touch.
		Host.drawer(a).closeMenu(false);
		Host.settle(100);
		touch(R.id.ib_handle_player_pause);
		assertFalse(a.mPlayBackService.isPlaying());
		// The tap paused playback without opening the player drawer.
		assertFalse(((SlidingDrawer) a.findViewById(R.id.csd_player)).isOpened());
		assertTrue(shows(R.id.ib_player_bottom_play) && !shows(R.id.ib_player_bottom_pause));
		click(R.id.ib_player_bottom_play);
		assertTrue(a.mPlayBackService.isPlaying());
		assertTrue(shows(R.id.ib_handle_player_pause) && !shows(R.id.ib_handle_player_play));

		click(R.id.ib_player_bottom_loop);
		// The loop button flips the stored preference and the live player's looping together, and
		// a fully opaque icon marks it on.
		assertTrue(PreferenceUtil.getBoolean(a, "loop"));
		assertTrue(a.mPlayBackService.getMediaPlayer().isLooping());
		assertEquals(255, ((ImageButton) a.findViewById(R.id.ib_player_bottom_loop)).getDrawable().getAlpha());
		click(R.id.ib_player_bottom_loop);
		assertFalse(PreferenceUtil.getBoolean(a, "loop"));
		assertFalse(a.mPlayBackService.getMediaPlayer().isLooping());
		// Turning looping off is announced with a toast.
		assertEquals("Loop disable", ShadowToast.getTextOfLatestToast());

		click(R.id.ib_player_bottom_download);
		// The bottom download button queues the playing song, and the song's state reaches
		// complete.
		assertTrue(Host.settleUntil(() -> song.getInt("state") == MusicItem.STATE_COMPLETE));
		assertEquals("Salt Wind", new MusicItem().getList(a).get(0).getString("title"));
	}

	@Test
	public void menuSearchesByAlbumAndArtistAndStopHidesThePlayer() throws Exception {
		a = Host.launch();
		// Looping, the song still plays after the searches however long they take: the clock runs.
		PreferenceUtil.putValue(a, "loop", true);
		play("low tide");
		click(R.id.ib_handle_player_submenu);
		// Menu entry 0 searches by the song's album and entry 1 by its artist, and playback
		// continues through both searches.
		Host.pick(0);
		assertTrue(Host.settleUntil(() -> "Tide & Time".equals(((ResultFragment) Host.screen(a)).getSearchOptions().getQuery())));
		click(R.id.ib_handle_player_submenu);
		Host.pick(1);
		assertTrue(Host.settleUntil(() -> "Blue Harbor".equals(((ResultFragment) Host.screen(a)).getSearchOptions().getQuery())));
		assertTrue(a.mPlayBackService.isPlaying());

		click(R.id.ib_handle_player_submenu);
		// Entry 3 stops playback: the player hides, the service drops its MediaPlayer and the
		// playing notification is cancelled.
		Host.pick(3);
		assertFalse(shows(R.id.csd_player));
		assertNull(a.mPlayBackService.getMediaPlayer());
		assertNull(playingNotification());
	}

	@Test
	public void reportSendsTheAlbumToTheApiAndCancelSendsNothing() throws Exception {
		a = Host.launch();
		MusicItem song = play("hallway");
		// This is the count for album 201 before any report, taken as 0 if none was sent; 201 is
		// the same key the final check reaches through the song's album_id.
		int reports = StubServer.reports.getOrDefault(201, 0);
		click(R.id.ib_handle_player_submenu);
		// Entry 2 opens the report dialog.
		Host.pick(2);
		Host.pressDialogButton("Cancel");
		Host.settle(300);
		assertEquals(reports, (int) StubServer.reports.getOrDefault(201, 0));

		click(R.id.ib_handle_player_submenu);
		Host.pick(2);
		Host.pressDialogButton("Send");
		assertEquals("Thank you. I will fix as soon as possible.", ShadowToast.getTextOfLatestToast());
		// The toast appears at once, but the report reaches StubServer in the background, so the
		// test waits for the count.
		assertTrue(Host.settleUntil(() -> StubServer.reports.getOrDefault(song.getInt("album_id"), 0) == reports + 1));
	}

	@Test
	public void playerRulesSourceLoopCompletionResumeAndSync() throws Exception {
		a = Host.launch();
		MusicItem song = play("sunline");
		MediaPlayer mp = a.mPlayBackService.getMediaPlayer();
		// A song that is not downloaded streams from its URL.
		assertEquals(DataSource.toDataSource(song.getString("url")), shadowOf(mp).getDataSource());

		// Play on the current song resumes it.
		click(R.id.ib_handle_player_pause);
		int position = mp.getCurrentPosition();
		a.mMGPlayer.play(song);
		// The same MediaPlayer is kept, and its position does not go back.
		assertSame(mp, a.mPlayBackService.getMediaPlayer());
		assertTrue(mp.isPlaying() && mp.getCurrentPosition() >= position);

		// Completion rewinds, pauses and shows the play buttons.
		mp.seekTo(mp.getDuration() - 200);
		// Idling the main looper for a second lets the last 200 ms play out and the completion
		// handling run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle(200);
		assertEquals(0, mp.getCurrentPosition());
		assertFalse(mp.isPlaying());
		assertTrue(shows(R.id.ib_handle_player_play));

		// A new song reads the loop setting; a complete one plays from its file. The last song's
		// timer leaves the new player alone while it prepares, so no call puts it in error.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		PreferenceUtil.putValue(a, "loop", true);
		MusicItem local = DownloadTest.songs("blue morning").get(0);
		local.put("state", MusicItem.STATE_COMPLETE);
		// A complete song that has a file path plays from that file, which holds the same bytes
		// its URL serves.
		local.put("file_path", new java.io.File(a.getCacheDir(), "local.mp3").getPath());
		java.nio.file.Files.write(new java.io.File(local.getString("file_path")).toPath(), DownloadTest.fetch(local.getString("url")));
		a.mMGPlayer.play(local);
		Thread.sleep(300);
		assertTrue(Host.settleUntil(() -> a.mPlayBackService.isPlaying()));
		// The loop preference set before playing is applied to the new player.
		assertTrue(a.mPlayBackService.getMediaPlayer().isLooping());
		assertEquals(DataSource.toDataSource(local.getString("file_path")), shadowOf(a.mPlayBackService.getMediaPlayer()).getDataSource());

		// Binding while it plays brings a new screen's player in line.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(200);
		// The second activity shows its own player drawer with the song now playing.
		assertTrue(again.findViewById(R.id.csd_player).getVisibility() == View.VISIBLE);
		assertEquals("Blue Morning", ((TextView) again.findViewById(R.id.tv_handle_title)).getText().toString());
	}
}
