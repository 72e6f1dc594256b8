/*
 * Holds shared constants: a preference key, two request codes and the key for passing a request
 * code.
 */
package com.dalvolia.musicgetter.constants;

public class Constants {
	
	public static final String PREF_KEY_LOOP = "loop";
	
	public static final int RC_MAIN = 1000;
	public static final int RC_DOWNLOAD_LIST = 1001;
	
	public static final String KEY_REQUEST_CODE = "request_code";

}
