/*
 * Fetches one page of xiami search results and turns each entry of the JSON "songs" array into a
 * MusicItem. SearchOptions holds the search type, query text and page number that make up the
 * request URL. The type also decides which JSON fields are copied into each item. Any network or
 * JSON error is printed, and the items built before it are still returned.
 */
package com.dalvolia.musicgetter.parser;

import android.content.Context;
import android.text.Html;

import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.utils.HttpUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicParser {

	public static String USER_AGENT = "xiami mobile";

	public static ArrayList<MusicItem> parse(Context context, SearchOptions searchOption) {
		ArrayList<MusicItem> result = new ArrayList<MusicItem>();

		try {
			// For type SONG, query "a b" and page 2, the URL ends with type=songs&key=a+b&page=2,
			// since URLEncoder turns spaces into "+".
			String html = HttpUtil.getHtml("http://www.xiami.com/app/android/search?_xiamitoken=YOUR_XIAMI_TOKEN&type=" + searchOption.getType().getValue()
					+ "&key=" + URLEncoder.encode(searchOption.getQuery(), "UTF-8") + "&page=" + searchOption.getCurrentPage(), USER_AGENT);

			if (html != null) {
				JSONObject job = new JSONObject(html);

				JSONArray songs = job.getJSONArray("songs");

				for (int i = 0; i < songs.length(); i++) {
					MusicItem downloadSong = new MusicItem();
					JSONObject json = songs.getJSONObject(i);

					// Fields filled depend on the search type; cases fall through on purpose
					switch (searchOption.getType()) {
					// Because the cases fall through, SONG fills album, url, album_id, artist,
					// title and cover_url; ALBUM fills artist, title and cover_url; ARTIST fills
					// only title and cover_url.
					case SONG:
						// The JSON "title" goes into "album" and "name" later into "title";
						// Html.fromHtml turns entities and tags in the text into plain characters.
						downloadSong.put("album", Html.fromHtml(json.getString("title")).toString());
						downloadSong.put("url", json.getString("location"));
						downloadSong.put("album_id", json.getInt("album_id"));

					case ALBUM:
						downloadSong.put("artist", Html.fromHtml(json.getString("artist_name")).toString());

					case ARTIST:
						downloadSong.put("title", Html.fromHtml(json.getString("name")).toString());
						downloadSong.put("cover_url", json.getString("album_logo"));
						break;
					}

					result.add(downloadSong);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static class SearchOptions implements Serializable {
		public static enum Type {
			SONG("songs"), ARTIST("artists"), ALBUM("albums");

			String value;

			private Type(String value) {
				this.value = value;
			}

			public String getValue() {
				return this.value;
			}
		}

		private static final long serialVersionUID = -8304090591575442941L;

		private Type mType;

		private String mQuery;

		private int mCurrentPage;

		/**
		 * No type is set here, so setmType must be called before parse: a switch on a null enum
		 * throws NullPointerException, which parse's catch turns into an empty list.
		 */
		public SearchOptions() {
			this.mQuery = "";
			this.mCurrentPage = 1;
		}

		public String getQuery() {
			return mQuery;
		}

		public void setQuery(String mQuery) {
			this.mQuery = mQuery;
		}

		public int getCurrentPage() {
			return mCurrentPage;
		}

		public void setCurrentPage(int mCurrentPage) {
			this.mCurrentPage = mCurrentPage;
		}

		/**
		 * Calling parse again with the same options then fetches the following page.
		 */
		public void increasePageCount() {
			this.mCurrentPage++;
		}
		

		public Type getType() {
			return mType;
		}

		public void setmType(Type mType) {
			this.mType = mType;
		}
	}
}
