/*
 * Plays one MusicItem at a time through a MediaPlayer, posts a notification with its title and
 * artist, and reports playback progress to one registered listener from a background Timer.
 * Clients reach the instance through LocalBinder. Each play() first tears everything down through
 * onDestroy, then builds a new player that prepares asynchronously. onPrepared starts playback
 * and, if a listener is already set, starts the 100 ms seek timer; resume() restarts that timer.
 * The player, timer and current task are shared between the caller's thread and the timer thread,
 * and are guarded by the service's lock in onDestroy and in the timer task.
 */
package com.dalvolia.musicgetter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.utils.PreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PlayBackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Returned from onBind; getService hands the client this very instance, so clients call its
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Holds a single listener, so setting a new one replaces the old. The seek timer only starts
     * if this is non-null when onPrepared or resume runs.
     */
    private OnPlayBackListener mOnPlaySeekListener;
    private Timer mTimer;
    /**
     * The task currently scheduled. run() compares itself with this field, so a task replaced by
     * runSeekTimer or cleared by onDestroy cancels itself on its next tick.
     */
    private TimerTask mTimerTask;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Last item given to play. onDestroy does not clear it, so getCurrentMusic still returns it
     * after stop().
     */
    private MusicItem mMusicItem;

    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;

    public interface OnPlayBackListener {
        void onSeek(int current, int max);

        void onCompletion();
    }

    public class LocalBinder extends Binder {
        public PlayBackService getService() {
            return PlayBackService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // playback is driven only through the binder.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized void onDestroy() {
        // Also reached from play() and stop() without the service ending, so it must stay safe to
        // call repeatedly: the null checks and nulling the field make a second call a no-op. The
        // seek timer goes with the player; runSeekTimer makes a new one when it is needed again.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimerTask = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mNotifyManager != null){
            // Id 1 matches the id used in registerNotification.
            mNotifyManager.cancel(1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached once prepareAsync finishes; playback starts from position 0.
        mp.start();
        if (mOnPlaySeekListener != null) {
            runSeekTimer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewind to the start once the track has played to its end
        if (mp.getCurrentPosition() != 0 && mp.getCurrentPosition() >= mp.getDuration()) {
            // Seeking to 0 and then pausing leaves the player ready, so a later resume() replays
            // from the start. The listener gets a final tick of 0/duration so its seek bar resets.
            mp.seekTo(0);
            mp.pause();
            if (mOnPlaySeekListener != null) {
                mOnPlaySeekListener.onSeek(mp.getCurrentPosition(), mp.getDuration());
                mOnPlaySeekListener.onCompletion();
            }
        }
    }

    public void play(MusicItem song) {
        try {
            // Releases any previous player, timer and notification, so only one player exists at a
            // time.
            onDestroy();
            mMusicItem = song;
            // A completed download is played from its local file
            String url = song.getInt("state") == MusicItem.STATE_COMPLETE ? song.getString("file_path") : song.getString("url");
            registerNotification(song.getString("title"), song.getString("artist"));
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(url);
            // Returns at once; playback begins later in onPrepared.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            // The loop flag is read once per track; toggleLoop in the UI also sets it on the live
            // player.
            mMediaPlayer.setLooping(PreferenceUtil.getBoolean(getApplicationContext(), "loop"));
        } catch (Exception e) {
            // Any failure here, such as a bad data source, is logged, and the unprepared player
            // and its notification are released.
            e.printStackTrace();
            onDestroy();
        }
    }

    public MusicItem getCurrentMusic(){
        return mMusicItem;
    }

    /**
     * Posts under id 1, so each call replaces the previous notification. Tapping it opens
     * MainActivity with request_code 1001.
     */
    private void registerNotification(String title, String artist){
        mNotifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setClass(getApplicationContext(), MainActivity.class);
        intent.putExtra("request_code", 1001);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        mBuilder.setContentTitle(title).setContentText(artist).setSmallIcon(R.drawable.icon).setContentIntent(pendingIntent);
        mNotifyManager.notify(1,  mBuilder.build() );
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            if (mOnPlaySeekListener != null) {
                runSeekTimer();
            }
        }
    }

    public void stop() {
        onDestroy();
    }

    public boolean isPlaying() {
        // False when no player exists, for example after stop() or after play() failed.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void seekTo(int position) {
        if(mMediaPlayer != null){
            mMediaPlayer.seekTo(position);
        }
    }

    private void runSeekTimer() {
        // Cancelling the old task keeps just one task ticking. The timer itself is reused unless
        // onDestroy has cleared it.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Removes cancelled tasks from the timer's queue.
        mTimer.purge();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Holding the service's lock, the player can't be released or replaced while it is
                // read.
                synchronized (PlayBackService.this) {
                    if (mOnPlaySeekListener != null) {
                        if (mMediaPlayer != null && mTimerTask == this) {
                            try {
                                mOnPlaySeekListener.onSeek(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The task stops itself once its player has been released.
                            cancel();
                        }
                    }
                }
            }
        };
        // First tick runs immediately and then every 100 ms on the timer's thread, so listeners
        // receive onSeek off the main thread.
        mTimer.schedule(mTimerTask, 0, 100);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mp) {
        // Stored as given; onDestroy later releases whatever player is held here.
        mMediaPlayer = mp;
    }

    public void setOnPlaySeekListener(OnPlayBackListener listener) {
        mOnPlaySeekListener = listener;
    }
}
