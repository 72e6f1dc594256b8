package com.dalvolia.widgets.analytics;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Stand-in for the maker's analytics base activity: a plain SherlockFragmentActivity that sends
 * no analytics.
 */
public class ASherlockFragmentActivity extends SherlockFragmentActivity {
}
