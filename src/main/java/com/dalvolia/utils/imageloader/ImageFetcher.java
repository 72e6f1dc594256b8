package com.dalvolia.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dalvolia.utils.Utils;

/**
 * Loads images from URLs into ImageViews off the UI thread, scaled down to the screen width.
 */
public class ImageFetcher {

	private int mMaxWidth;

	public ImageFetcher(Context context) {
		// The screen width in pixels caps the decoded width, so large images are scaled down
		// before they reach memory.
		mMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The view keeps its current image until the new one arrives, and a view that was rebound to
	 * another URL in the meantime is left alone. A null URL or a failed load changes nothing.
	 */
	public void loadImage(final String url, final ImageView imageView) {
		// The tag is set before the null check so that a null URL still disowns any load already
		// in flight for this view.
		imageView.setTag(url);
		if (url == null) {
			return;
		}
		// Each call starts its own task and nothing cancels earlier ones; only the tag check keeps
		// a stale result off the view.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return Utils.getBitmap(url, mMaxWidth);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			}
		}.execute();
	}
}
