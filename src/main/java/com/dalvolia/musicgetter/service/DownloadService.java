/*
 * Runs as a bound, sticky Android service that downloads queued MusicItems one after another on a
 * worker thread, tags them and reports progress. download() saves the item to the database as
 * ready, queues it and starts the worker if none is running. The worker streams each MP3 into the
 * public Music folder and writes album, artist, title and cover into a tagged copy under
 * MusicGetter on external storage. It then deletes the first file and asks the media scanner to
 * index the copy. The listener hears each state change on the worker thread, while the main thread
 * updates the notification from the queue and the map of finished items.
 */
package com.dalvolia.musicgetter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.constants.Constants;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.parser.CoverImageParser;
import com.dalvolia.utils.Utils;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends Service {
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Items waiting for the worker; both add and poll take this queue's lock.
	 */
	private Queue<MusicItem> mReadyQueue;
	/**
	 * Every finished attempt maps to its tagged file, or to null on failure; its size is the
	 * progress count.
	 */
	private Map<MusicItem, File> mDownloadMap;
	/**
	 * Volatile because the worker clears it while download() reads it on another thread.
	 */
	private volatile boolean mIsDownloading;

	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;

	private OnDownloadServiceListener mOnDownloadServiceListener;
	private BroadcastReceiver mReceiver;
	
	@Override
	public void onCreate() {
		super.onCreate();

		mReadyQueue = new ConcurrentLinkedQueue<MusicItem>();
		mDownloadMap = Collections.synchronizedMap(new HashMap<MusicItem, File>());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Registered once, however often the service is started.
		if (mReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(DownloadReceiver.INTENT_FILTER);
			mReceiver = new DownloadReceiver();

			registerReceiver(mReceiver, intentFilter);
		}

		// A recreated service starts with a new, empty queue, because onCreate builds a fresh one.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 곡을 다운로드 대기열에 추가하고 다운로드를 시작한다.
	 * 
	 * @param song
	 *            다운로드 대상 정보.
	 */

	public void download(MusicItem song) {
		if (song != null) {
			song.put("state", MusicItem.STATE_READY);

			// An _id of 0 means the item has no row yet, so it is inserted; otherwise its row is
			// updated to the ready state.
			if (song.getLong("_id") == 0) {
				song.insertToDB(getApplicationContext());
			} else {
				song.updateToDB(getApplicationContext());
			}

			synchronized (mReadyQueue) {
				mReadyQueue.add(song);
			}
			
			String msg = getString(R.string.toast_download_add, song.get("title"));
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

			// If a worker is already running, this only relies on that worker polling the item
			// just queued.
			this.startDownload();
		}
	}

	public void setOnDownloadServiceListener(OnDownloadServiceListener listener) {
		mOnDownloadServiceListener = listener;
	}

	private void startDownload() {
		// The notification and the thread are set up only when no worker is running.
		if (!mIsDownloading) {
			mIsDownloading = true;

			Toast.makeText(getApplicationContext(), R.string.toast_download_start, Toast.LENGTH_SHORT).show();

			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			mBuilder = new NotificationCompat.Builder(this);

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setClass(getApplicationContext(), MainActivity.class);

			intent.putExtra(Constants.KEY_REQUEST_CODE, Constants.RC_DOWNLOAD_LIST);

			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

			mBuilder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_download_progress))
					.setSmallIcon(R.drawable.icon).setProgress(0, 0, false).setAutoCancel(true).setContentIntent(pendingIntent);

			// updateNotification reuses id 0, so one notification tracks the whole batch.
			mNotifyManager.notify(0, mBuilder.build());

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared under the same lock download() holds to add. An item is
					// therefore either polled by this loop, or added afterwards, finds the flag
					// false and starts a new worker.
					while (true) {
						MusicItem song;

						synchronized (mReadyQueue) {
							song = mReadyQueue.poll();
							if (song == null) {
								mIsDownloading = false;
							}
						}

						if (song != null) {
							File result = null;
							File temp = null;
							
							song.put("state", MusicItem.STATE_DOWNLOADING);
							onDownloadProcess(song);
							
							// On either error temp stays null, so tagging is skipped and the error
							// state is what gets stored.
							try {
								temp = downloadMp3(DownloadService.this, song);
							} catch (Mp3NotFoundError e) {
								song.put("state", MusicItem.STATE_ERROR_FILE_NOT_FOUND);
							} catch (FileWritingError e) {
								song.put("state", MusicItem.STATE_ERROR_WRITE_FAILED);
							}
							
							onDownloadProcess(song);
							
							if (temp != null) {
								song.put("state", MusicItem.STATE_TAG_SETTING);
								onDownloadProcess(song);
								
								result = writeID3v2Tag(song, temp);

								// The untagged download is deleted whether or not tagging worked,
								// so only the tagged copy is kept.
								temp.delete();
								
								if (result != null) {
									// Asks the media scanner to index the tagged copy so other
									// apps can find it.
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result.getPath())));
									
									song.putInt("state", MusicItem.STATE_COMPLETE);
									song.put("file_path", result.getPath());
									
									onDownloadProcess(song);
								} else {
									song.put("state", MusicItem.STATE_ERROR_WRITE_FAILED);
									onDownloadProcess(song);
								}
							}
							
							// Stored even on failure, as null, so the map's size counts every
							// finished attempt.
							mDownloadMap.put(song, result);
							updateNotification();
							song.updateToDB(getApplicationContext());
						} else {
							break;
						}
					}
				}
			}).start();
		}
	}

	private void onDownloadProcess(MusicItem song) {
		if (mOnDownloadServiceListener != null) {
			mOnDownloadServiceListener.onDownloadProcess(song);
		}

	}

	private void updateNotification() {
		// Posted to the main looper so that mBuilder and the notification are changed on the main
		// thread rather than the worker.
		Handler h = new Handler(getMainLooper());
		
		h.post(new Runnable() {
			@Override
			public void run() {
				// With 2 items waiting and 3 finished, max is 5 and the bar shows 3 of 5; with
				// none waiting, the text changes to complete, the bar is cleared and the end
				// broadcast is sent.
				int max = mReadyQueue.size() + mDownloadMap.size();
				
				if (mReadyQueue.size() > 0) {
					mBuilder.setProgress(max, mDownloadMap.size(), false);
				} else {
					mBuilder.setContentText(getString(R.string.notification_download_complete));
					mBuilder.setProgress(0, 0, false);
					
					sendBroadcast(new Intent(DownloadReceiver.INTENT_FILTER));
				}
				
				mNotifyManager.notify(0, mBuilder.build());
			}
		});
	}

	/**
	 * A first connection reads the content length, and a second stream copies the body. Failure on
	 * the first connection becomes Mp3NotFoundError; later failures become FileWritingError unless
	 * the cause is FileNotFoundException.
	 */
	private File downloadMp3(Context context, MusicItem song) throws Mp3NotFoundError, FileWritingError {
		File result = null;

		InputStream is = null;
		BufferedInputStream bis = null;
		OutputStream os = null;

		URL u = null;

		byte[] buffer = new byte[4096];

		int total = 0;

		try {
			String songUrl = song.getString("url");
			songUrl = songUrl.replace(" ", "%20");

			u = new URL(songUrl);

			URLConnection conn = u.openConnection();
			conn.connect();

			// getContentLength gives -1 when the server sends no length.
			song.put("file_size", conn.getContentLength());
		} catch (IOException ex) {
			throw new Mp3NotFoundError();
		}

		try {
			StringBuilder sb = new StringBuilder();
		
			// The name is artist_title.mp3 after special characters are removed; FileOutputStream
			// truncates any existing file with that name.
			sb.append(Utils.removeSpecialCharaters(song.getString("artist")));
			sb.append("_");
			sb.append(Utils.removeSpecialCharaters(song.getString("title")));
			sb.append(".mp3");
			
			String fileName = sb.toString();
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

			if (!path.exists()) path.mkdirs();
			
			result = new File(path.getPath() + "/" + fileName);
			
			result.createNewFile();
			
			is = u.openStream();
			bis = new BufferedInputStream(is);

			os = new FileOutputStream(result);

			int n;
			long t = 0, t1 = 0;
			int delay = 1000;

			t = System.currentTimeMillis();

			while ((n = bis.read(buffer)) != -1) {
				total += n;
				os.write(buffer, 0, n);

				// Report progress at most once per delay
				if ((t + delay) <= (t1 = System.currentTimeMillis())) {
					song.setCurrentSize(total);
					onDownloadProcess(song);

					t = t1;
				}
			}
		} catch (IOException e) {
			// A partly written file is removed before the error is thrown.
			if (result != null && result.exists()) {
				result.delete();
			}
			
			// A URL that answers with no file behind it is a missing MP3; any other failure is a
			// write error.
			if (e instanceof FileNotFoundException) {
				throw new Mp3NotFoundError();
			}
			throw new FileWritingError();
		} finally {
			try {
				os.flush();
				bis.close();
				is.close();
				os.close();
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Carries no message; the worker maps it to STATE_ERROR_FILE_NOT_FOUND.
	 */
	static class Mp3NotFoundError extends Exception {
		private static final long serialVersionUID = -1104713055349616314L;

	}
	
	static class FileWritingError extends Exception {
		private static final long serialVersionUID = -1104713055349616314L;
	}
	
	/**
	 * Reuses the file's ID3v2 tag or adds a new ID3v2.4 one, then sets album, artist, title and a
	 * cover from CoverImageParser, which may go to the network. The result is saved under the same
	 * file name in MusicGetter on external storage; on any parse or write error, null is returned.
	 */
	private File writeID3v2Tag(MusicItem song, File mp3) {
		Mp3File mp3file;

		File result = null;

		try {
			mp3file = new Mp3File(mp3.getPath());

			ID3v2 id3v2Tag;

			if (mp3file.hasId3v2Tag()) {
				id3v2Tag = mp3file.getId3v2Tag();
			} else {
				id3v2Tag = new ID3v24Tag();

				mp3file.setId3v2Tag(id3v2Tag);
			}

			id3v2Tag.setAlbum(song.getString("album"));
			id3v2Tag.setArtist(song.getString("artist"));
			id3v2Tag.setTitle(song.getString("title"));

			// The MIME type is always given as image/jpg, whatever format the bytes come in.
			id3v2Tag.setAlbumImage(CoverImageParser.getCoverImage(song), "image/jpg");

			mp3file.setId3v2Tag(id3v2Tag);

			File path = new File(Environment.getExternalStorageDirectory() + "/MusicGetter/");
			path.mkdirs();

			File target = new File(path, mp3.getName());
			target.createNewFile();

			mp3file.save(target.getPath());
			result = target;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (NotSupportedException e) {
			e.printStackTrace();
		}

		return result;
	}

	static class DownloadReceiver extends BroadcastReceiver {
		/**
		 * The class's full name is the action used both to register this receiver and to send the
		 * completion broadcast.
		 */
		public static final String INTENT_FILTER = DownloadReceiver.class.getName();

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, R.string.toast_download_end, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets a client bound in the same process call download() and setOnDownloadServiceListener
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * Invoked on the worker thread, so an implementation that changes views must post that work to
	 * the main thread.
	 */
	public static interface OnDownloadServiceListener {
		public void onDownloadProcess(MusicItem song);
	}
}
