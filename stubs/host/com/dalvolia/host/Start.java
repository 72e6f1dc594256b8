package com.dalvolia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;

import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.parser.MusicParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device's screen and hands: starts MainActivity under Robolectric with
 * Host.launch(), prints what the screen shows, then takes commands from standard input, one a
 * line (HELP lists them), and prints the screen after each.
 */
@RunWith(HostRunner.class)
public class Start {

	private static final String HELP = String.join("\n",
			"Commands:",
			"  search TEXT      type TEXT into the search box and submit it",
			"  artists TEXT     search artists (MainActivity.search with the ARTIST type)",
			"  more             press More under the results",
			"  tap N            tap row N of the list on the screen",
			"  delete N         press row N's delete button (download history)",
			"  rowmenu N        open row N's menu, then: pick N",
			"  pick N           choose item N of the open menu",
			"  press TEXT       press the dialog's button TEXT (Play, Download, Send, Cancel, Yes, No)",
			"  home             the home button: toggles the drawer",
			"  row N            tap row N of the drawer",
			"  player open|close|play|pause|loop|download|menu|seek SECONDS",
			"  back             the back key",
			"  wait SECONDS     let time pass (downloads, playback)",
			"  quit");

	private MainActivity mActivity;
	private String mLastToast;

	@Test
	public void run() throws Exception {
		mActivity = Host.launch();
		System.out.println(HELP);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			try {
				command(line.trim().split("\\s+", 2));
			} catch (RuntimeException e) {
				System.out.println("Can't do that: " + e);
			}
			Host.settle(1500);
			print();
		}
	}

	private void command(String[] c) {
		String arg = c.length > 1 ? c[1] : "";
		int n = arg.matches("\\d+") ? Integer.parseInt(arg) - 1 : -1;
		ListView list = Host.list(mActivity);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && !c[0].equals("pick")) {
			// A touch anywhere else closes an open menu.
			popup.dismiss();
		}
		switch (c[0]) {
		case "search":
			mActivity.mSearchView.setQuery(arg, true);
			break;
		case "artists":
			mActivity.search(arg, MusicParser.SearchOptions.Type.ARTIST, false);
			break;
		case "more":
			mActivity.findViewById(R.id.bt_moreload).performClick();
			break;
		case "tap":
			Host.tapRow(list, n);
			break;
		case "delete":
			Host.tapInRow(list, n, R.id.ib_download_delete);
			break;
		case "rowmenu":
			Host.tapInRow(list, n, Host.row(list, n).findViewById(R.id.ib_result_menu) != null ? R.id.ib_result_menu : R.id.ib_download_menu);
			break;
		case "pick":
			Host.pick(n);
			break;
		case "press":
			Host.pressDialogButton(arg);
			break;
		case "home":
			Host.pressHome(mActivity);
			break;
		case "row":
			Host.tapDrawerRow(mActivity, n);
			break;
		case "back":
			mActivity.onBackPressed();
			break;
		case "wait":
			Host.settle((long) (Double.parseDouble(arg) * 1000));
			break;
		case "player":
			player(arg.split("\\s+"));
			break;
		default:
			System.out.println(HELP);
		}
	}

	private void player(String[] a) {
		SlidingDrawer player = (SlidingDrawer) mActivity.findViewById(R.id.csd_player);
		if (player.getVisibility() != View.VISIBLE) {
			System.out.println("The player is hidden: play a song first.");
			return;
		}
		switch (a[0]) {
		case "open":
			player.open();
			break;
		case "close":
			player.close();
			break;
		case "play":
			mActivity.findViewById(player.isOpened() ? R.id.ib_player_bottom_play : R.id.ib_handle_player_play).performClick();
			break;
		case "pause":
			mActivity.findViewById(player.isOpened() ? R.id.ib_player_bottom_pause : R.id.ib_handle_player_pause).performClick();
			break;
		case "loop":
			mActivity.findViewById(R.id.ib_player_bottom_loop).performClick();
			break;
		case "download":
			mActivity.findViewById(R.id.ib_player_bottom_download).performClick();
			break;
		case "menu":
			player.open();
			mActivity.findViewById(R.id.ib_handle_player_submenu).performClick();
			break;
		case "seek":
			Host.drag((SeekBar) mActivity.findViewById(R.id.sb_player), (int) (Double.parseDouble(a[1]) * 1000));
			break;
		default:
			System.out.println(HELP);
		}
	}

	private void print() {
		StringBuilder sb = new StringBuilder("==== The screen\n");
		if (mActivity.isFinishing()) {
			System.out.println(sb.append("The app has ended.\n"));
			return;
		}
		sb.append("Action bar: ").append(mActivity.getSupportActionBar().getTitle());
		sb.append(" / ").append(mActivity.getSupportActionBar().getSubtitle());
		sb.append("   search box: \"").append(mActivity.mSearchView.getQuery()).append("\" hint: ")
				.append(mActivity.mSearchView.getQueryHint()).append(mActivity.mSearchView.isIconified() ? " (closed)" : " (open)")
				.append('\n');
		MenuDrawer drawer = Host.drawer(mActivity);
		boolean open = drawer.getDrawerState() == MenuDrawer.STATE_OPEN || drawer.getDrawerState() == MenuDrawer.STATE_OPENING;
		sb.append("Drawer: ").append(open ? "open" : "closed").append('\n');
		if (open) {
			ListView rows = (ListView) drawer.getMenuView();
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				sb.append(rows.getAdapter().isEnabled(i) ? "  " + (i + 1) + ". " : "  -- ")
						.append(String.join(" - ", Host.shown(Host.row(rows, i)))).append('\n');
			}
		}
		if (Host.screen(mActivity) != null) {
			sb.append("Screen: ").append(Host.screen(mActivity).getClass().getSimpleName()).append('\n');
			ListView list = Host.list(mActivity);
			if (list != null && list.getAdapter() != null) {
				int i = 0;
				for (String row : Host.rows(list)) {
					i++;
					sb.append(row.isEmpty() ? "" : "  " + i + ". " + row + "\n");
				}
			}
		}
		SlidingDrawer player = (SlidingDrawer) mActivity.findViewById(R.id.csd_player);
		if (player.getVisibility() == View.VISIBLE) {
			SeekBar bar = (SeekBar) mActivity.findViewById(R.id.sb_player);
			sb.append("Player (").append(player.isOpened() ? "open" : "closed").append("): ")
					.append(String.join(" | ", Host.shown(player.getHandle())))
					.append(mActivity.findViewById(R.id.ib_handle_player_pause).getVisibility() == View.VISIBLE ? " [Pause]" : " [Play]");
			if (player.isOpened()) {
				sb.append("  ").append(String.join(" ", Host.shown(player.getContent())))
						.append(" seek ").append(bar.getProgress()).append('/').append(bar.getMax());
			}
			sb.append('\n');
		}
		if (Host.menu() != null) {
			sb.append("Menu: ").append(String.join(" | ", Host.rows(Host.menu()))).append('\n');
		}
		String dialog = Host.latestDialog();
		if (dialog != null) {
			sb.append("Dialog: ").append(dialog).append('\n');
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(mLastToast)) {
			sb.append("Toast: ").append(toast).append('\n');
			mLastToast = toast;
		}
		NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification note : shadowOf(nm).getAllNotifications()) {
			sb.append("Notification: ").append(note.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
					.append(note.extras.getCharSequence(Notification.EXTRA_TEXT));
			int max = note.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			sb.append(max > 0 ? " (" + note.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : "").append('\n');
		}
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (started != null) {
			sb.append("Started: ").append(started.getAction()).append(' ')
					.append(started.getData() != null ? started.getData() : started.getExtras()).append('\n');
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		System.out.print(sb);
	}
}
