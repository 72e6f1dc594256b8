/*
 * Drives the sliding-drawer music player in MainActivity and forwards user actions to the
 * activity's bound PlayBackService. The constructor looks up the handle and player views and wires
 * click, seek and drawer listeners. play, pause and stop call the service first and then
 * changeStatus, which swaps the play and pause buttons and shows or hides the drawer. As the
 * service's listener, the class receives progress ticks on the timer thread and posts them to the
 * main looper; on completion it switches to the paused look. The field mSong is the shared state:
 * play compares against it, and the popup menu and download button act on it.
 */
package com.dalvolia.musicgetter.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.parser.CoverImageParser;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.service.PlayBackService;
import com.dalvolia.musicgetter.widgets.dialogs.ReportDialog;
import com.dalvolia.utils.PreferenceUtil;
import com.dalvolia.widgets.ClickableSlidingDrawer;
import com.dalvolia.widgets.popup.PopupMenuAdapter;
import com.dalvolia.widgets.popup.PopupMenuItem;

import java.util.ArrayList;

public class MGPlayer implements PlayBackService.OnPlayBackListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

    /**
     * PLAY and STOP also show or hide the drawer; RESUME and PAUSE only swap the buttons.
     */
    public enum PlayStatus {
        PLAY, PAUSE, RESUME, STOP
    }

    private MainActivity mMainActivity;
    private ClickableSlidingDrawer mCsdMusicPlayer;
    /**
     * Current item: null before the first play and after stop. play() compares incoming items
     * against it to choose resume or restart.
     */
    private MusicItem mSong;
    /**
     * Shown and hidden together with the drawer in changeStatus.
     */
    private View mDummy;

    private TextView mTvHandleTitle;
    private TextView mTvHandleArtist;
    private ImageView mIvHandleIcon;

    /**
     * Only one of these two menus is visible at a time; the drawer open and close callbacks swap
     * them.
     */
    private FrameLayout mFlClosedRightMenu;
    private FrameLayout mFlOpendRightMenu;

    private ImageButton mIbHandleSubMenu;
    private ImageButton mIbHandlePlay;
    private ImageButton mIbHandlePause;

    private ImageView mIvPlayerImage;
    private ImageButton mIbPlay;
    private ImageButton mIbPause;
    private ImageButton mIbLoop;
    private ImageButton mIbDownload;
    private TextView mTvStart;
    private TextView mTvEnd;
    private SeekBar mSeekBar;

    /**
     * Only looks up views and wires listeners and does not touch the service, so the service must
     * be bound before play, pause, stop or sync are called.
     */
    public MGPlayer(MainActivity mainActivity) {
        mMainActivity = mainActivity;
        mDummy = mMainActivity.findViewById(R.id.dummy);
        mCsdMusicPlayer = (ClickableSlidingDrawer) mainActivity.findViewById(R.id.csd_player);
        mCsdMusicPlayer.setOnDrawerOpenListener(this);
        mCsdMusicPlayer.setOnDrawerCloseListener(this);
        initializeHandleArea(mCsdMusicPlayer);
        initializePlayerArea(mCsdMusicPlayer);
    }

    private void initializeHandleArea(View v) {
        mTvHandleTitle = (TextView) v.findViewById(R.id.tv_handle_title);
        mTvHandleArtist = (TextView) v.findViewById(R.id.tv_handle_artist);
        mIvHandleIcon = (ImageView) v.findViewById(R.id.iv_handle);
        mFlClosedRightMenu = (FrameLayout) v.findViewById(R.id.fl_handle_right_menu_closed);
        mFlOpendRightMenu = (FrameLayout) v.findViewById(R.id.fl_handle_right_menu_opend);
        mIbHandleSubMenu = (ImageButton) v.findViewById(R.id.ib_handle_player_submenu);
        mIbHandlePlay = (ImageButton) v.findViewById(R.id.ib_handle_player_play);
        mIbHandlePause = (ImageButton) v.findViewById(R.id.ib_handle_player_pause);
        mIbHandlePlay.setOnClickListener(mPlayerOnClickListener);
        mIbHandlePause.setOnClickListener(mPlayerOnClickListener);
        registerPopupMenu(mIbHandleSubMenu);
    }

    private void initializePlayerArea(View v) {
        mIvPlayerImage = (ImageView) v.findViewById(R.id.fl_player_tumbnail).findViewById(R.id.iv_player_tumbnail);
        mIbPlay = (ImageButton) v.findViewById(R.id.ib_player_bottom_play);
        mIbPause = (ImageButton) v.findViewById(R.id.ib_player_bottom_pause);
        mIbLoop = (ImageButton) v.findViewById(R.id.ib_player_bottom_loop);
        mIbDownload = (ImageButton) v.findViewById(R.id.ib_player_bottom_download);
        mTvStart = (TextView) v.findViewById(R.id.tv_player_start);
        mTvEnd = (TextView) v.findViewById(R.id.tv_player_end);
        mSeekBar = (SeekBar) v.findViewById(R.id.sb_player);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mIbPause.setOnClickListener(mPlayerOnClickListener);
        mIbPlay.setOnClickListener(mPlayerOnClickListener);
        mIbLoop.setOnClickListener(mPlayerOnClickListener);
        mIbDownload.setOnClickListener(mPlayerOnClickListener);
        // Consume touches so they don't reach the drawer beneath the cover image
        mIvPlayerImage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The loop button's starting opacity comes from the stored preference.
        changeLoopButton(PreferenceUtil.getBoolean(mMainActivity, "loop"));
    }

    private void registerPopupMenu(View v) {
        final ArrayList<PopupMenuItem> menu = new ArrayList<PopupMenuItem>();
        menu.add(new PopupMenuItem(R.drawable.music, R.string.pm_player_search_by_album));
        menu.add(new PopupMenuItem(R.drawable.user, R.string.pm_player_search_by_artist));
        menu.add(new PopupMenuItem(R.drawable.emotion_sad, R.string.pm_player_report));
        menu.add(new PopupMenuItem(R.drawable.playback_stop, R.string.pm_player_stop));
        // The adapter gets an array copy while clicks index back into the list. Both are in the
        // same order, so a clicked position maps to the right item.
        final PopupMenuItem[] data = new PopupMenuItem[menu.size()];
        menu.toArray(data);
        PopupMenuAdapter adapter = new PopupMenuAdapter(mMainActivity, android.R.layout.simple_list_item_1, data);
        final IcsListPopupWindow popupMenu = new IcsListPopupWindow(mMainActivity);
        popupMenu.setAdapter(adapter);
        popupMenu.setModal(true);
        popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopupMenuItem pmi = menu.get(position);
                // Dispatches on the item's text resource rather than its position, so reordering
                // the list keeps each action bound to its label.
                switch (pmi.textResId) {
                    case R.string.pm_player_search_by_album:
                        mMainActivity.search(mSong.getString("album"), MusicParser.SearchOptions.Type.SONG, true);
                        break;
                    case R.string.pm_player_search_by_artist:
                        mMainActivity.search(mSong.getString("artist"), MusicParser.SearchOptions.Type.SONG, true);
                        break;
                    case R.string.pm_player_stop:
                        stop();
                        break;
                    case R.string.pm_player_report:
                        new ReportDialog().show(mMainActivity.getSupportFragmentManager(), mSong);
                        break;
                }
                popupMenu.dismiss();
            }
        });
        // The popup is two thirds of the display width; for example, 720 px gives 480 px.
        popupMenu.setContentWidth(mMainActivity.getWindowManager().getDefaultDisplay().getWidth() * 2 / 3);
        adapter.notifyDataSetChanged();
        popupMenu.setAnchorView(v);
        // Clicking the anchor shows the popup, and choosing an item dismisses it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }

    public void play(MusicItem song) {
        if (song == null) return;
        // The same item resumes from the paused position without preparing again. After completion
        // the service has rewound to 0, so this resume replays the track from the start.
        if(mSong != null && mSong.equals(song)) {
            mMainActivity.mPlayBackService.resume();
            changeStatus(PlayStatus.RESUME);
        } else {
            mSong = song;
            // Shows a placeholder disc until the cover task delivers an image.
            mIvPlayerImage.setImageResource(R.drawable.cd);
            mMainActivity.mPlayBackService.play(mSong);
            // Registered right after service.play. onPrepared arrives later as a callback and
            // starts the seek timer only if a listener is set by then.
            mMainActivity.mPlayBackService.setOnPlaySeekListener(this);
            changeStatus(PlayStatus.PLAY);
        }
    }
    
    /**
     * Adopts whatever item the service holds, registers for progress and shows the playing state;
     * changeStatus(PLAY) reads fields of mSong, so the service needs a current item.
     */
    public void sync(){
        mSong = mMainActivity.mPlayBackService.getCurrentMusic();
        mMainActivity.mPlayBackService.setOnPlaySeekListener(this);
        changeStatus(PlayStatus.PLAY);
    }

    private void pause() {
        if(mSong != null){
            mMainActivity.mPlayBackService.pause();
            changeStatus(PlayStatus.PAUSE);
        }
    }

    /**
     * The drawer is closed only when a song is loaded, but the service is stopped and the STOP
     * state applied in every case.
     */
    private void stop() {
        if(mSong != null){
            mSong = null;
            mCsdMusicPlayer.close();
        }
        mMainActivity.mPlayBackService.stop();
        changeStatus(PlayStatus.STOP);
    }

    private void changeStatus(PlayStatus status) {
        switch (status) {
        case PLAY:
            // PLAY refreshes the handle text and icon and starts fetching the large cover.
            mTvHandleTitle.setText(mSong.getString("title"));
            mTvHandleArtist.setText(mSong.getString("artist"));
            mMainActivity.mImageFetcher.loadImage(mSong.getString("cover_url"), mIvHandleIcon);
            // The cover is fetched and decoded in the background; onPostExecute runs on the main
            // thread.
            new AsyncTask<MusicItem, Integer, Bitmap>() {
                private MusicItem mItem;

                @Override
                protected Bitmap doInBackground(MusicItem... params) {
                    mItem = params[0];
                    Bitmap bitmap = null;
                    try {
                        byte[] data = CoverImageParser.getCoverImage(params[0]);
                        // decodeByteArray returns null for undecodable data, and exceptions such
                        // as null data are caught. A null result leaves the placeholder disc in
                        // place.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // A cover that arrives after another song was started is dropped.
                    if (result != null && mItem == mSong) {
                        mIvPlayerImage.setImageBitmap(result);
                    }
                }
            }.execute(mSong);
            mCsdMusicPlayer.setVisibility(View.VISIBLE);
            mDummy.setVisibility(View.VISIBLE);
            // falls through to show the pause buttons
        case RESUME:
            mIbHandlePause.setVisibility(View.VISIBLE);
            mIbPause.setVisibility(View.VISIBLE);
            mIbHandlePlay.setVisibility(View.GONE);
            mIbPlay.setVisibility(View.GONE);
            break;
        case STOP:
            mCsdMusicPlayer.setVisibility(View.GONE);
            mDummy.setVisibility(View.GONE);
            // falls through to show the play buttons
        case PAUSE:
            mIbHandlePause.setVisibility(View.GONE);
            mIbPause.setVisibility(View.GONE);
            mIbHandlePlay.setVisibility(View.VISIBLE);
            mIbPlay.setVisibility(View.VISIBLE);
            break;
        }
    }

    public boolean isOpened() {
        return mCsdMusicPlayer.isOpened();
    }

    public void closePlayer() {
        if (isOpened()) {
            mCsdMusicPlayer.close();
        }
    }

    @Override
    public void onSeek(final int current, final int max) {
        // Ticks arrive on the service's Timer thread, so the view updates are posted to the main
        // looper. Each tick creates a new Handler.
        Handler handler = new Handler(mMainActivity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    // Setting max before progress keeps the progress from being clamped to an old,
                    // smaller max. These programmatic changes reach onProgressChanged with
                    // fromUser false, so they trigger no seek.
                    mSeekBar.setMax(max);
                    mSeekBar.setProgress(current);
                    // Milliseconds are formatted as minutes and seconds, e.g. 83000 becomes 01:23,
                    // whatever the time zone; the minutes wrap after an hour.
                    mTvStart.setText(String.format("%02d:%02d", current / 60000 % 60, current / 1000 % 60));
                    mTvEnd.setText(String.format("%02d:%02d", max / 60000 % 60, max / 1000 % 60));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private View.OnClickListener mPlayerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ib_handle_player_play:
            case R.id.ib_player_bottom_play:
                play(mSong);
                break;
            case R.id.ib_handle_player_pause:
            case R.id.ib_player_bottom_pause:
                pause();
                break;
            case R.id.ib_player_bottom_download:
                // Hands the current item to the activity's download service.
                mMainActivity.mDownloadService.download(mSong);
                break;
            case R.id.ib_player_bottom_loop:
                toggleLoop();
                break;
            }
        }
    };

    private void toggleLoop() {
        // The new value is the inverse of the stored preference. It is applied to the live player
        // if one exists, shown on the button and saved so the next play() picks it up.
        boolean isLoop = !PreferenceUtil.getBoolean(mMainActivity, "loop");
        MediaPlayer mp = mMainActivity.mPlayBackService.getMediaPlayer();
        if (mp != null) {
            mp.setLooping(isLoop);
        }
        String s = isLoop ? "Loop enable" : "Loop disable";
        Toast.makeText(mMainActivity, s, Toast.LENGTH_SHORT).show();
        changeLoopButton(isLoop);
        PreferenceUtil.putValue(mMainActivity, "loop", isLoop);
    }

    private void changeLoopButton(boolean isLoop) {
        Drawable d = mMainActivity.getResources().getDrawable(R.drawable.playback_reload);
        // Full opacity (255) when looping is on, dimmed to 100 of 255 when it is off.
        d.setAlpha(isLoop ? 255 : 100);
        mIbLoop.setImageDrawable(d);
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek; updates pushed from onSeek are ignored, otherwise every
            // tick would seek the player.
            if (fromUser) {
                mMainActivity.mPlayBackService.seekTo(progress);
            }
        }
    };

    @Override
    public void onDrawerClosed() {
        // With the drawer closed the handle shows its closed-state menu, and the open-state menu
        // shows only while the drawer is open.
        mFlClosedRightMenu.setVisibility(View.VISIBLE);
        mFlOpendRightMenu.setVisibility(View.GONE);
    }

    @Override
    public void onDrawerOpened() {
        mFlClosedRightMenu.setVisibility(View.GONE);
        mFlOpendRightMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompletion() {
        // The service has already rewound and paused, so showing the play button lets the next tap
        // resume from the start; invalidate redraws the drawer.
        changeStatus(PlayStatus.PAUSE);
        mCsdMusicPlayer.invalidate();
    }
}
