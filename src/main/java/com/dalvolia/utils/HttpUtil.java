/*
 * Provides blocking HTTP helpers built on Apache HttpClient: postRequest sends a multipart POST,
 * and getHtml sends a GET with a user agent and a fixed Referer. Each call builds its own client
 * and shuts down that client's connection manager in finally, so calls share no connection state.
 * A body is returned only for status 200. Other statuses and IO failures print a stack trace and
 * give null.
 */
package com.dalvolia.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP通信用のユーティリティクラス
 *
 */
public class HttpUtil {

	/**
	 * Both timeouts are in milliseconds: 10 seconds to connect and 10 seconds of silence allowed
	 * while reading, applied through setSoTimeout.
	 */
	private static final int NETWORK_CONNECTION_TIMEOUT = 10000;
	private static final int NETWORK_READ_TIMEOUT = 10000;
	private static final String USER_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)" ;

	public static final String USER_AGENT_KEY = "User-Agent";

    /**
     * The client and request both take the same params, so the HTTP/1.1 version and the two
     * timeouts apply. The User-Agent header is set directly on the request.
     */
    public static String postRequest(String requestUrl, MultipartEntity entity) {
        HttpClient client = null;

        String result = null;

        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        HttpConnectionParams.setConnectionTimeout(httpParams, NETWORK_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, NETWORK_READ_TIMEOUT);

        HttpPost request = new HttpPost(requestUrl);
        request.setHeader(USER_AGENT_KEY, USER_AGENT);
        request.setParams(httpParams);
        client = new DefaultHttpClient(httpParams);

        request.setEntity(entity);

        try {
            // The handler's return value becomes the result: the body for 200, and null for 404 or
            // any other status.
            result = client.execute(request, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    String responseData = null;
                    switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        try {
                            // getResponseString yields "" when reading fails, so a 200 response
                            // can still return an empty string instead of null.
                            responseData = getResponseString(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        break;

                    default:
                        break;
                    }
                    return responseData;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

	/**
	 * 文字列を取得するメソッド
	 * @param requestUrl 接続先URL
	 * @return 取得したデータ
	 */
	public static String getHtml(String requestUrl) {
		// Delegates using the default desktop browser user agent.
		return getHtml(requestUrl, USER_AGENT);
	}

	/**
	 * 文字列を取得するメソッド
	 * @param requestUrl 接続先URL
	 * @param userAgent ユーザーエージェント
	 * @return 取得したデータ
	 */
	public static String getHtml(String requestUrl, String userAgent) {
		String result = null;
		DefaultHttpClient httpclient = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Here the user agent is passed as the "http.useragent" client parameter, not as a
			// request header as in postRequest.
			httpParams.setParameter("http.useragent", userAgent);
			HttpGet httpget = new HttpGet(requestUrl);
			httpget.addHeader("Referer", "https://www.google.co.jp/");
			httpclient = new DefaultHttpClient(httpParams);
			HttpResponse httpresponse = httpclient.execute(httpget);

			// For any status other than 200 the body is never read, and result stays null.
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(httpresponse.getEntity());
			}

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting the connection manager down releases the connection, whatever the status.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	//HttpResponseから取得した文字列を返却する。
	private static String getResponseString(HttpResponse response) {
	    String result = null;
	    HttpEntity entity = response.getEntity();

	    try {
	        result = EntityUtils.toString(entity);
	    } catch (IOException e) {
            result = "";
	    } catch (ParseException e) {
            result = "";
        }  finally {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                result = "";
            }

	    }
	    return result;
	}
}
