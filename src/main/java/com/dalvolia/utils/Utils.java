/*
 * Holds static helpers with no shared state. They convert byte units, filter characters out of
 * strings, and render a drawable or a downsampled URL image to a Bitmap. They also format dates,
 * total file counts and sizes under a directory, and configure a WebView. Downloading saves a URL
 * to a file, and a canonical-path check keeps the target inside the given directory.
 */
package com.dalvolia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ユーティリティクラス
 *
 */
public class Utils {

	//バイト数のコンバート
	public static enum ConvertType{
		/**
		 * The order matters: each constant's ordinal is used as the power of 1024 in
		 * convertByteSize.
		 */
		BYTE, KILO_BYTE, MEGA_BYTE, GIGA_BYTE
	};
	private static final int BYTE = 1024;

	public static double convertByteSize(ConvertType type, double convertByte) {
		double byteUnit = BYTE;
		// Example: MEGA_BYTE has ordinal 2, so the divisor is 1024^2 = 1048576, and 3145728 bytes
		// converts to 3.0.
		double divUnit = Math.pow(byteUnit, type.ordinal());

		return convertByte/divUnit;
	}

	public static String removeSpecialCharaters(String str) {
        // Characters outside the listed class are removed. The second replaceAll then strips all
        // whitespace, so the result contains no spaces.
        Pattern p = Pattern.compile("[^\u3040-\ud7a3xfe0-9a-zA-Z\\s]");
        Matcher m = p.matcher(str);
        return m.replaceAll("").replaceAll("\\p{Space}","");
	}

	public static Bitmap getBitmapFromDrawable(Drawable icon) {
	    // The bitmap is always 72x72, whatever the drawable's intrinsic size, and the drawable is
	    // stretched to fit.
	    int iconWidth = 72;
	    int iconHeight = 72;
	    Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    icon.setBounds(0,0,iconWidth,iconHeight);
	    icon.draw(canvas);
	    return bitmap;
	}

    /**
     * URLから画像を読み込むメソッド
     *
     * @param str URL
     * @param size 画像の最大幅
     * @return 画像のBitmap
     */
	public static Bitmap getBitmap(String str, int size) {
        Bitmap bmp = null;
        try {
            URL imageUrl = new URL(str);
            int scale = 1;
            BitmapFactory.Options preOptions = new BitmapFactory.Options();
            preOptions.inJustDecodeBounds = true;
            // This first pass reads only the image bounds. Because the stream is consumed, the URL
            // is opened a second time for the real decode. Each stream is closed after its pass.
            InputStream is = imageUrl.openStream();
            BitmapFactory.decodeStream(is, null, preOptions);
            is.close();
            // The sample size doubles until the halved width fits. Example: outWidth 1000 with
            // size 300 goes 1000 to 500 (scale 2), then to 250 (scale 4), so the image decodes at
            // about 250 px wide. If the bounds pass fails, outWidth is -1, the loop is skipped and
            // scale stays 1.
            int sc = preOptions.outWidth;
            while(sc > size) {
                scale *= 2;
                sc /= 2;
            }
            // デバイスに実際に読み込む処理
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = true;
            options.inSampleSize = scale;
            is = imageUrl.openStream();
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the URL is malformed, a read fails, or the data cannot be decoded.
        return bmp;
    }

    public static String convertDateFormat(long date) {
        // The date is in milliseconds since the epoch. It is shown on a 12-hour clock with an
        // AM/PM marker, e.g. 2-digit hour, minutes and seconds after the day.
        String result = DateFormat.format("yyyy-MM-dd aa hh:mm:ss", date).toString();
        return result;
    }

    /**
     * 配下にあるファイルの情報を再帰的に集計するメソッド
     * @param destDir 親ファイルのディレクトリ
     * @return 再帰的に集計した情報
     * index:0 ファイル数
     * index:1 ファイルの合計サイズ
     */
    public static long[] calcSubFileInfo(File destDir) {
        // Index 0 counts regular files and index 1 sums their lengths in bytes. Subdirectory
        // totals come from the recursive call and are added in.
        long[] result = new long[2];
        // list() returns null for a path that is not a readable directory, which counts as empty.
        String[] names = destDir.list();
        if (names == null) {
            return result;
        }
        for (String temp : names) {
            File f = new File(destDir.getPath() + "/" + temp);
            if (f.isFile()) {
                result[0]++;
                result[1] += f.length();
            } else if(f.isDirectory()){
                long[] tmpResult = calcSubFileInfo(f);
                result[0] += tmpResult[0];
                result[1] += tmpResult[1];
            }
        }
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void setDefulatWebviewSetting(WebView webview) {
        // The annotation only silences the lint warning about enabling JavaScript. Zoom and
        // scrollbars are turned off, and form data is saved but passwords are not.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setPluginsEnabled(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setSavePassword(false);

        webview.getSettings().setDomStorageEnabled(true);
        webview.setNetworkAvailable(true);

        webview.setHapticFeedbackEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setHorizontalScrollbarOverlay(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setVerticalScrollbarOverlay(false);
    }

    public static File downloadFile(Context context, String url, String path) {
        // The file name is the last non-empty segment after "/", because split drops trailing
        // empty strings. It is URL-decoded as UTF-8, e.g. ".../My%20Song.mp3" becomes "My
        // Song.mp3".
        String[] temp = url.split("/");
        String fileName = null;
        try {
            fileName = URLDecoder.decode(temp[temp.length-1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return downloadFile(context, url, path, fileName);
    }

    public static File downloadFile(Context context, String url, String path, String fileName) {
        InputStream is = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        File file = null;

        try {
            File dir = new File (path);
            File target = new File(path, fileName);
            // Names such as "../x" that resolve outside path are rejected before any directory or
            // file is created.
            if (!isInsideDir(new File(path, ""), target)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            file = target;

            dir.mkdirs();
            file.createNewFile();

            is = new URL (url).openStream();
            bis = new BufferedInputStream(is);
            os = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len = 0;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((len = bis.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            os.flush();

        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
            // A partly written file is removed, and null tells the caller that nothing was saved.
            if (os != null) {
                file.delete();
            }
            file = null;
        } finally {
            // Errors while closing are ignored, so the file is still returned once the copy has
            // succeeded.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
        return file;
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        // Canonical paths resolve ".." and symlinks. The trailing separator keeps "/data/music2/a"
        // from counting as inside "/data/music".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }
}
