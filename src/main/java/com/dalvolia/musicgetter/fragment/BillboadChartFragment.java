package com.dalvolia.musicgetter.fragment;

import com.dalvolia.musicgetter.R;

/**
 * An empty screen titled by its drawer row.
 */
public class BillboadChartFragment extends MGFragment {

	/**
	 * Takes no arguments, so a plain constructor call is enough and no Bundle is set.
	 */
	public static BillboadChartFragment newInstance() {
		return new BillboadChartFragment();
	}

	@Override
	public String getTitle() {
		return getString(R.string.mv_search_chart_title);
	}

	@Override
	public String getHint() {
		// Null means this screen supplies no hint.
		return null;
	}
}
