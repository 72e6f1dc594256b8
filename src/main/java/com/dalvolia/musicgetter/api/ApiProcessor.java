/*
 * Client for one remote JSON endpoint about album cover images. Each public method builds a
 * multipart form whose request_code field selects the operation, then hands it to request. request
 * posts the form to API_URL and unwraps the reply: on success the caller gets the nested result
 * object, otherwise the server's error code and message are logged and null comes back. Only the
 * lookup reads the reply; registration and reporting ignore it.
 */
package com.dalvolia.musicgetter.api;

import android.util.Log;

import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.utils.HttpUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class ApiProcessor {
	
	private static final String TAG_API_ERROR = "API_ERROR";
	private static final String API_URL = "http://musicapi.example/api/musicgetter/v1/";
	
	/**
	 * Values of the reply's result_code; only SC_SUCCESS makes request return the result object.
	 */
	public interface ResultStatus {
		static final int SC_FAILED = 0;
		static final int SC_SUCCESS = 1;
	}
	
	// JSON KEYS
	private static final String KEY_RESULT_CODE = "result_code";
	private static final String KEY_RESULT = "result";
	
	private static final String KEY_ERROR_CODE = "error_code";
	private static final String KEY_ERROR_MSG = "error_message";
	
	private static final String KEY_ALBUM_IMAGE_URL = "album_image_url";
	
	// PARAMETER KEYS
	private static final String KEY_REQUEST_CODE = "request_code";
	
	private static final String KEY_ALBUM_ID = "album_id";
	
	private static final String KEY_TITLE = "title";
	private static final String KEY_ALBUM = "album";
	private static final String KEY_ARTIST = "artist";
	
	private static final String KEY_SEARCH_URL = "search_url";
	
	
	// REQUEST CODE
	private static final int REQ_GETTING_ALBUM_IMAGE_URL = 1001;
	private static final int REQ_REGIST_ALBUM_IMAGE_URL = 1002;
	private static final int REQ_REPORT_ALBUM_IMAGE_URL = 1003;
	
	/**
	 * Returns the album_image_url field of the server's result for the song's album_id, or null
	 * when the server reports an error or the field is missing. When request returns null,
	 * jo.getString throws, and the catch below turns that into a null result.
	 */
	public static final String getAlbumImageURL(MusicItem song) {
		String ret = null;
		
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart(KEY_REQUEST_CODE, new StringBody(String.valueOf(REQ_GETTING_ALBUM_IMAGE_URL)));
			entity.addPart(KEY_ALBUM_ID, new StringBody(String.valueOf(song.getInt("album_id"))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		JSONObject jo = request(entity);
		try {
			ret = jo.getString(KEY_ALBUM_IMAGE_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static void registAlbumImageURL(MusicItem song, String imageUrl, String searchUrl) {
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart(KEY_REQUEST_CODE, new StringBody(String.valueOf(REQ_REGIST_ALBUM_IMAGE_URL)));
			entity.addPart(KEY_ALBUM_ID, new StringBody(String.valueOf(song.getInt("album_id"))));
			// A null image URL is sent as an empty string.
			entity.addPart(KEY_ALBUM_IMAGE_URL, new StringBody(imageUrl == null ? "" : imageUrl));
			entity.addPart(KEY_TITLE, new StringBody(song.getString("title")));
			entity.addPart(KEY_ALBUM, new StringBody(song.getString("album")));
			entity.addPart(KEY_ARTIST, new StringBody(song.getString("artist")));
			entity.addPart(KEY_SEARCH_URL, new StringBody(searchUrl));
			
			request(entity);
			
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	
	public static void reportAlbumImage(MusicItem song) {
		MultipartEntity entity = new MultipartEntity();
		try {
			entity.addPart(KEY_REQUEST_CODE, new StringBody(String.valueOf(REQ_REPORT_ALBUM_IMAGE_URL)));
			entity.addPart(KEY_ALBUM_ID, new StringBody(String.valueOf(song.getInt("album_id"))));
			
			request(entity);
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the form and parses the body as JSON. Any exception while parsing or reading keys is
	 * printed and leads to a null return. A result_code other than 1 also returns null; in that
	 * case the result object is expected to hold error_code and error_message.
	 */
	private static JSONObject request(MultipartEntity entity) {
		String ret = HttpUtil.postRequest(API_URL, entity);
		
		JSONObject jo = null;
		try {
			JSONObject joRet = new JSONObject(ret);
			if(joRet.getInt(KEY_RESULT_CODE) == ResultStatus.SC_SUCCESS) {
				jo = joRet.getJSONObject(KEY_RESULT);
			} else {
				JSONObject errorJo = joRet.getJSONObject(KEY_RESULT);
				int errCode = errorJo.getInt(KEY_ERROR_CODE);
				String errMsg = errorJo.getString(KEY_ERROR_MSG);
				Log.e(TAG_API_ERROR, "Error Code : " + errCode + "\n Error Message : " + errMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jo;
	}

}
