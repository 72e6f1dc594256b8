/*
 * Loads the saved MusicItem list on a background thread and returns it in a Bundle under the key
 * "result", caching that Bundle in mBdResult. onStartLoading hands any cached Bundle over at once
 * and starts a new load only when content changed or nothing is cached. deliverResult drops the
 * cache after reset or abandonment and passes data on only while the loader is started.
 */
package com.dalvolia.musicgetter.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.dalvolia.musicgetter.db.dao.MusicItem;

import java.util.ArrayList;

public class HistoryLoader extends AsyncTaskLoader<Bundle> {

	private Bundle mBdRequest;
	private Bundle mBdResult;
	
	public HistoryLoader(Context context, Bundle bundle) {
		super(context);
		mBdRequest = bundle;
	}
	
	@Override
	protected void onStartLoading() {
		if (mBdResult != null) {
			deliverResult(mBdResult);
		}
		// A cached result is delivered first, then refreshed in the background if the content has
		// changed since.
		if (takeContentChanged() || mBdResult == null) {
			forceLoad();
		}
	}
	
	@Override protected void onStopLoading() { cancelLoad(); }
	
	@SuppressWarnings("unused")
	@Override
	public void deliverResult(Bundle data) {
		if (isReset() || isAbandoned()) {
			if (mBdResult != null) {
				mBdResult = null;
			}
			
			return;
		}
		
		if (isStarted()) {
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Bundle loadInBackground() {
		ArrayList<MusicItem> arList = new MusicItem().getList(getContext());
		
		mBdResult = new Bundle();
		mBdResult.putSerializable("result", arList);
		
		return mBdResult;
	}
}
