/*
 * Builds a song dialog from the item and flag that newInstance stores in fields. A button press
 * then goes to the hosting MainActivity's player or download service.
 */
package com.dalvolia.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;

/**
 * Shows a song's title, artist and album, and lets the user play it or, when downloadable, queue
 * its download.
 */
public class DownLoadDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private MusicItem mMusicItem;
	private boolean mIsDownloadable;

	/**
	 * Use this to create the dialog, because onCreateDialog reads both fields.
	 */
	public static DownLoadDialog newInstance(MusicItem item, boolean isDownloadable) {
		DownLoadDialog f = new DownLoadDialog();
		f.mMusicItem = item;
		f.mIsDownloadable = isDownloadable;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(mMusicItem.getString(MusicItem.COL_TITLE))
				.setMessage(mMusicItem.getString(MusicItem.COL_ARTIST) + "\n" + mMusicItem.getString(MusicItem.COL_ALBUM))
				.setPositiveButton(R.string.pm_result_play, this);
		// When the song is not downloadable, the dialog offers only Play.
		if (mIsDownloadable) {
			builder.setNeutralButton(R.string.pm_result_down, this);
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cast means the dialog must be shown from MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			activity.mMGPlayer.play(mMusicItem);
		} else {
			activity.mDownloadService.download(mMusicItem);
		}
	}
}
