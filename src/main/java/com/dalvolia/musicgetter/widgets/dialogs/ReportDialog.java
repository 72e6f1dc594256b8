/*
 * Shows a report dialog for one music item. The item must be given through show(fm, item) before
 * the dialog appears. Pressing Send reports the item through ApiProcessor on a new thread and then
 * shows a thank-you toast, while Cancel only dismisses.
 */
package com.dalvolia.musicgetter.widgets.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.api.ApiProcessor;
import com.dalvolia.musicgetter.db.dao.MusicItem;

public class ReportDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Set by show(FragmentManager, MusicItem) and read later by onClick when the report is sent.
	 */
	MusicItem mMusicItem = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setStyle(STYLE_NO_TITLE, R.style.AppTheme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(getActivity())
				.setTitle("Report")
				.setMessage("This album cover is wrong!")
				.setPositiveButton("Send", this)
				.setNegativeButton("Cancel", null)
				.create();
	}

	public void show(FragmentManager fm, MusicItem musicItem) {
		mMusicItem = musicItem;
		super.show(fm, "");
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The network call runs off the UI thread, so the toast appears at once rather than after
		// the request has finished.
		new Thread(new Runnable() {

			@Override
			public void run() {
				ApiProcessor.reportAlbumImage(mMusicItem);
			}
		}).start();

		Toast.makeText(getActivity(), "Thank you. I will fix as soon as possible.",
				Toast.LENGTH_SHORT).show();
	}

}
