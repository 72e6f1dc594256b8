/*
 * Shows a WebView that loads a remote app recommendation list, passing this app's package name as
 * its id parameter, and applies shared default WebView settings.
 */
package com.dalvolia.musicgetter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvolia.utils.Utils;

/**
 * Recommendation apps
 */
public class RecoAppListFragment extends Fragment{
	public static RecoAppListFragment newInstance(){
		RecoAppListFragment f = new RecoAppListFragment();
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The WebView itself is the fragment's whole view; no layout is inflated and the container
		// is not used.
		WebView wv = new WebView(getActivity());
		
		//Load recommendation site
		String recoUrl = "http://apps.example/webad/?type=list&ostype=1&id="+getActivity().getPackageName();
		wv.loadUrl(recoUrl);
		Utils.setDefulatWebviewSetting(wv);
		return wv;
	}
}
