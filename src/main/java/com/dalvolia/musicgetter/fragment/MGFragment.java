package com.dalvolia.musicgetter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * MusicGetter Fragment class
 */
public abstract class MGFragment extends Fragment {

	/**
	 * Optional; when it is null, onViewCreated does not report the title and hint.
	 */
	protected OnFragmentChangeListener mOnFragmentChangeListener;
	
	/**
	 * Return Fragment's title that should be set into ActionBar<br>
	 * this method is called from <code>onViewCreated</code> and passed to <code>onFragmentChanged</code>
	 * @return Fragment's title
	 */
	public abstract String getTitle();
	
	/**
	 * Return Fragment's hint String that should be set into SearchView<br>
	 * this method is called from <code>onViewCreated</code> and passed to <code>onFragmentChanged</code>
	 * @return Fragment's search hint
	 */
	public abstract String getHint();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(mOnFragmentChangeListener != null){
			mOnFragmentChangeListener.onFragmentChanged(getTitle(), getHint());
		}
	}
	


	/**
	 * Get a OnFragmentChangeListener instance
	 * @return the current listener
	 */
	public OnFragmentChangeListener getOnFragmentChangeListener() {
		return mOnFragmentChangeListener;
	}

	/**
	 * Set a OnFragmentChangeListener instance 
	 * @param mOnFragmentChangeListener the listener to notify
	 */
	public void setOnFragmentChangeListener(OnFragmentChangeListener mOnFragmentChangeListener) {
		this.mOnFragmentChangeListener = mOnFragmentChangeListener;
	}

	
}
