/*
 * Finds cover-art bytes for a MusicItem by trying three sources in order, each only when the one
 * before produced null. The first is the album image embedded in the ID3v2 tag of the file at
 * "file_path". The second is the image URL that ApiProcessor gives for the song. The third is the
 * first image result scraped from a Google image search for the album and artist. The search step
 * also passes whatever URL it found, possibly null, together with its query to
 * ApiProcessor.registAlbumImageURL.
 */
package com.dalvolia.musicgetter.parser;

import android.util.Log;

import com.dalvolia.musicgetter.api.ApiProcessor;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.utils.HttpUtil;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoverImageParser {

	public static byte[] getCoverImage(MusicItem song) {
		byte[] result = null;
		
		// Get ID3v2 Tag
		try {
			// Any exception while opening the file or reading its tag is printed and leaves result
			// null, so the next source is tried.
			result = getCoverImageFromID3v2Tag(song.getString("file_path"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Try to get image from the album image URL known to the API
		if (result == null) {
			// A null URL makes new URL throw MalformedURLException, an IOException, so download
			// returns null and the search step runs.
			result = download(ApiProcessor.getAlbumImageURL(song));
		}
		
		// try to get image from google image search.
		if (result == null) {
			result = download(getCoverImageURL(song)); // get image url through google
		}
		
		return result;
	}
	
	private static String getCoverImageURL(MusicItem song) {	
		String result = null;
		
		StringBuilder imageRequest = new StringBuilder();
		imageRequest.append("https://www.google.com/search?hl=en&tbm=isch&q=");
		
		// For album Abbey Road and artist The Beatles, the query is "Abbey Road" "The Beatles"
		// followed by two spaces and album cover, with each part quoted so the search matches it
		// as a phrase.
		String query = "\"" + song.getString("album") + "\" \"" + song.getString("artist") + "\"  album cover";
		
		Log.d("COVER", query);
		
		try {
			imageRequest.append(URLEncoder.encode(query, "UTF-8"));
			
			String html = HttpUtil.getHtml(imageRequest.toString());
			
			if (html != null) {
				Pattern patternImage = Pattern.compile("(imgres?(.+?)<a href)", Pattern.CASE_INSENSITIVE);
				Matcher matcherImage = patternImage.matcher(html);
				
				if (matcherImage.find()) {
					result = getMatchingString(matcherImage.group(2), "(imgurl=(.+?)&amp;)");
					if (result != null) {
						result = URLDecoder.decode(result, "UTF-8");
					}
				}
			}
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		
		// Called even when nothing was found, in which case result is null.
		ApiProcessor.registAlbumImageURL(song, result, query);
		
		return result;
	}
	
	/**
	 * Reads the whole response body into memory in 1 KB chunks and returns null when opening or
	 * reading fails.
	 */
	private static byte[] download(String url) {
		byte[] result = null;
		
		InputStream is = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		
		try {
			is = new URL(url).openStream();
			bis = new BufferedInputStream(is);
			bos = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			
			while (true) {
				int read = bis.read(buffer);
				
				if (read == -1) {
					break;
				} else {
					bos.write(buffer, 0, read);
				}
			}
			
			result = bos.toByteArray();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				bos.flush();
				bis.close();
				is.close();
				bos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Any exception thrown here is printed by getCoverImage, which then moves on to the URL
	 * sources.
	 */
	private static byte[] getCoverImageFromID3v2Tag(String path) throws UnsupportedTagException, InvalidDataException, IOException {
		byte[] result = null;
		
		Mp3File mp3 = new Mp3File(path);
		result = mp3.getId3v2Tag().getAlbumImage();
		
		return result;
	}
	
    /**
     * Returns capture group 2 of the first case-insensitive match, so callers must pass an
     * expression with at least two groups; the result is null when nothing matches or the pattern
     * fails.
     */
    private static String getMatchingString(String dstString, String regularExpression) {
    	try {
	        Pattern p = Pattern.compile(regularExpression, Pattern.CASE_INSENSITIVE);
	        Matcher m = p.matcher(dstString);
	        
	        if (m.find()) {
	            return m.group(2);
	        }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
        
        return null;
                   
    }
}
