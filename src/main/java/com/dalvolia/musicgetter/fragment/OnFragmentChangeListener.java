/*
 * Callback that receives a fragment's title and search hint.
 */
package com.dalvolia.musicgetter.fragment;

public interface OnFragmentChangeListener {
	public void onFragmentChanged(String title, String hint);
}
