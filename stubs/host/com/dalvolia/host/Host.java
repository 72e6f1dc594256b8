package com.dalvolia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.service.DownloadService;
import com.dalvolia.musicgetter.service.PlayBackService;
import com.dalvolia.stubs.StubServer;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host program: the part of the Android system that Robolectric leaves to its
 * caller, and what a user's hands do. It starts the stand-in servers, creates and starts both
 * services and registers them for binding, gives the MediaPlayer each source's real length, runs
 * the main looper while background work arrives, and finds and presses what the screen shows.
 */
public class Host {

	public static MainActivity launch() throws Exception {
		StubServer.start();
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		Application app = RuntimeEnvironment.getApplication();
		bind(app, DownloadService.class);
		bind(app, PlayBackService.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(300);
		return activity;
	}

	private static void bind(Application app, Class<? extends Service> serviceClass) {
		Intent intent = new Intent(app, serviceClass);
		// Unlike Android, which creates a bound service only at its first binding and never calls
		// onStartCommand for a binding, this creates and starts each service once, before the
		// activity exists.
		Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
				service.onBind(intent));
	}

	/**
	 * A source plays for the length of its MP3, read from the file or from the downloaded URL.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		try {
			File file = new File(path);
			if (path.startsWith("http")) {
				file = File.createTempFile("source", ".mp3");
				file.deleteOnExit();
				try (InputStream in = new URL(path).openStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return new ShadowMediaPlayer.MediaInfo((int) new Mp3File(file.getPath()).getLengthInMilliseconds(), 0);
		} catch (Exception e) {
			throw new IllegalStateException("Can't play " + path, e);
		}
	}

	/**
	 * Runs the main looper for about ms milliseconds, so that work posted from other threads
	 * arrives; the host's clock moves with the real time that passes meanwhile.
	 */
	public static void settle(long ms) {
		long last = System.currentTimeMillis();
		long end = last + ms;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (now >= end) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at the most.
	 */
	public static boolean settleUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(50);
		}
		return condition.getAsBoolean();
	}

	public static MenuDrawer drawer(MainActivity activity) {
		return find(activity.getWindow().getDecorView(), MenuDrawer.class);
	}

	public static Fragment screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
	}

	/**
	 * The list of the screen in the container, or null.
	 */
	public static ListView list(MainActivity activity) {
		Fragment f = screen(activity);
		return f == null || f.getView() == null ? null : find(f.getView(), ListView.class);
	}

	/**
	 * Row n (from 0) of a list as it is shown, or as its adapter makes it when it is off the
	 * screen.
	 */
	public static View row(ListView list, int n) {
		View v = list.getChildAt(n - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(n, null, list);
	}

	public static void tapRow(ListView list, int n) {
		row(list, n).performClick();
		settle(300);
	}

	/**
	 * Taps a view, found by its id, inside row n of the list.
	 */
	public static void tapInRow(ListView list, int n, int id) {
		row(list, n).findViewById(id).performClick();
		settle(100);
	}

	/**
	 * Taps row n (from 0) of the drawer.
	 */
	public static void tapDrawerRow(MainActivity activity, int n) {
		row((ListView) drawer(activity).getMenuView(), n).performClick();
		settle(300);
	}

	/**
	 * Presses the action bar's home button.
	 */
	public static void pressHome(MainActivity activity) {
		activity.onMenuItemSelected(0, new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, ""));
		settle(300);
	}

	/**
	 * Drags the seek bar to the given progress, as a user's finger does.
	 */
	public static void drag(SeekBar bar, int progress) {
		// Unlike a real drag, this reaches the listener only through onProgressChanged with
		// fromUser true, never through onStartTrackingTouch or onStopTrackingTouch.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal", ClassParameter.from(int.class, progress),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		settle(100);
	}

	/**
	 * The list of the popup menu shown last, or null.
	 */
	public static ListView menu() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup == null || !popup.isShowing() ? null : find(popup.getContentView(), ListView.class);
	}

	/**
	 * Chooses item n (from 0) of the popup menu on the screen.
	 */
	public static void pick(int n) {
		ListView list = menu();
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
		settle(300);
	}

	/**
	 * Presses the button of the dialog on the screen whose text is given, ignoring case.
	 */
	public static void pressDialogButton(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			throw new IllegalStateException("No dialog is open");
		}
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(text)) {
				b.performClick();
				settle(300);
				return;
			}
		}
		throw new IllegalArgumentException("The dialog has no button " + text);
	}

	/**
	 * What a view shows to the user: the texts of its visible text views, and its visible
	 * progress bars, in order.
	 */
	public static List<String> shown(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText().toString());
		} else if (v instanceof ProgressBar) {
			ProgressBar pb = (ProgressBar) v;
			out.add(pb.isIndeterminate() ? "(loading)" : "(" + pb.getProgress() + "/" + pb.getMax() + ")");
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(shown(group.getChildAt(i)));
			}
		}
		return out;
	}

	/**
	 * Each row of a list, as shown.
	 */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.join(" | ", shown(row(list, i))));
		}
		return out;
	}

	public static String latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : String.join(" | ", shown(d.getWindow().getDecorView()));
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
