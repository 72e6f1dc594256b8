/*
 * Lists the download history with each row's state and progress. onViewCreated restarts loader 0;
 * onCreateLoader shows the spinner and returns a HistoryLoader; onLoadFinished hides it and wraps
 * the serialized "result" list in a new ResultAdapter. The adapter registers itself with the
 * activity's DownloadService, so progress reports replace the matching item by _id and refresh the
 * list on the main looper. Each row can delete its item, open a detail dialog, or open a popup
 * menu to play or retry, or to search by album or artist.
 */
package com.dalvolia.musicgetter.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.loader.HistoryLoader;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.service.DownloadService;
import com.dalvolia.widgets.DownLoadDialog;
import com.dalvolia.widgets.popup.PopupMenuAdapter;
import com.dalvolia.widgets.popup.PopupMenuItem;

import java.util.ArrayList;

/**
 * Music download history fragment
 */
public class DownloadHistoryFragment extends MGFragment implements LoaderManager.LoaderCallbacks<Bundle>{
	//Views
	private ListView mListView;
	private ProgressBar mProgressBar;

	
	//DataSource Adapter
	private ResultAdapter mResultAdapter;

	
	public static DownloadHistoryFragment newInstance(){
		DownloadHistoryFragment f = new DownloadHistoryFragment();
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_download, null);
		mListView = (ListView) v.findViewById(R.id.lv_download);
		mProgressBar = (ProgressBar) v.findViewById(R.id.pb_download);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// restartLoader rather than initLoader, so every new view reloads the history; the super
		// call first reports title and hint to any OnFragmentChangeListener.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle request) {
		// restartLoader calls this right away from onViewCreated, after onCreateView has already
		// set mProgressBar.
		mProgressBar.setVisibility(View.VISIBLE);
		return new HistoryLoader(getActivity(), request);
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
		mProgressBar.setVisibility(View.GONE);
		// Each load builds a fresh adapter, which registers itself again as the download listener.
		mResultAdapter = new ResultAdapter((ArrayList<MusicItem>) result.getSerializable("result"));
		mListView.setAdapter(mResultAdapter);
	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
	}

	@Override
	public String getTitle() {
		return getString(R.string.mv_management_download_title);
	}

	@Override
	public String getHint() {
		return null;
	}
	
	/**
	 * ArrayAdapter of Download history
	 */
	public class ResultAdapter extends BaseAdapter implements DownloadService.OnDownloadServiceListener{
		
		//DataSource
		private ArrayList<MusicItem> mArMusicItems;
		/**
		 * Captured once when the adapter is built; the click handlers, image loading and service
		 * calls below all use it.
		 */
		private MainActivity mMainActivity = (MainActivity) getActivity();

		
		public ResultAdapter(ArrayList<MusicItem> arMusics){
			mArMusicItems = arMusics;
			
			//set listeners
			if(mMainActivity != null && mMainActivity.mDownloadService != null){
				// Skipped when the activity or its service is missing; this adapter then gets no
				// progress updates.
				mMainActivity.mDownloadService.setOnDownloadServiceListener(this);
			}
		}

		@Override
		public int getCount() {
			return mArMusicItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mArMusicItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the id, so ids shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated once and their children cached in a ViewHolder tag; recycled
			// rows reuse them.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.li_download, null);
				holder = new ViewHolder();
				holder.ivTumbnail = (ImageView) convertView.findViewById(R.id.iv_download);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_download_title);
				holder.tvAlbum = (TextView) convertView.findViewById(R.id.tv_download_album);
				holder.tvArtist = (TextView) convertView.findViewById(R.id.tv_download_artist);
				holder.ibDelete = (ImageButton) convertView.findViewById(R.id.ib_download_delete);
				holder.ibMenu = (ImageButton) convertView.findViewById(R.id.ib_download_menu);
				holder.tvState = (TextView) convertView.findViewById(R.id.tv_download_state);
				holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pb_download);
			
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			MusicItem item = mArMusicItems.get(position);
			
			//Default
			holder.pbDownload.setVisibility(View.GONE);
			holder.tvState.setVisibility(View.GONE);
			
			// Listeners are bound again on each bind so a recycled row acts on its current item.
			registerOnClickLister(item, holder.ibDelete);
			registerPopupMenu(item, holder.ibMenu);
			
			holder.tvTitle.setText(item.getString(MusicItem.COL_TITLE));
			holder.tvAlbum.setText(item.getString(MusicItem.COL_ALBUM));
			holder.tvArtist.setText(item.getString(MusicItem.COL_ARTIST));
			mMainActivity.mImageFetcher.loadImage(item.getString(MusicItem.COL_COVER_URL), holder.ivTumbnail);
			
			//download & error state
			switch (item.getInt(MusicItem.COL_STATE)) {
			case MusicItem.STATE_ERROR:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("Download fail");
				break;
				
			case MusicItem.STATE_ERROR_FILE_NOT_FOUND:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("MP3 File Not Found");
				break;
				
			case MusicItem.STATE_ERROR_WRITE_FAILED:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("File writing error");
				break;
				
			case MusicItem.STATE_READY:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("Ready...");
				break;
				
			case MusicItem.STATE_DOWNLOADING:
				holder.pbDownload.setVisibility(View.VISIBLE);
				break;
				
			case MusicItem.STATE_TAG_SETTING:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("Tag Setting...");
				break;
				
			case MusicItem.STATE_COMPLETE:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("Download Complete");
				break;
				
			default:
				break;
			}
			
			//Progress bar
			holder.pbDownload.setMax(item.getInt(MusicItem.COL_FILE_SIZE));
			holder.pbDownload.setProgress(item.getCurrentSize());
			
			clickListView(convertView, item);
			return convertView;
		}
		
		/**
		 * Song explanation dialog
		 * @param v ListItemView
		 * @param item Target MusicItem
		 */
		private void clickListView(View v, final MusicItem item){
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens DownLoadDialog for this item with false as its second argument.
					DownLoadDialog.newInstance(item, false).show(getFragmentManager(), "tag");
				}
			});
		}
		
		/**
		 * Set listener clcik event on each view
		 * @param item from Target item
		 * @param v view
		 */
		private void registerOnClickLister(final MusicItem item, View v) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the delete button gets this listener, so its id is the only case.
					switch (v.getId()) {
					case R.id.ib_download_delete:
						// Deletes the row from the database first, then drops it from the list and
						// redraws through the fragment's current adapter.
						item.deleteFromDB(mMainActivity);
						mArMusicItems.remove(item);
						
						mResultAdapter.notifyDataSetChanged();
						break;
					}
				}
			});
		}
		
		/**
		 * Register Popup menu
		 * @param item Target MusicItem
		 * @param v Anchor view that opens the menu
		 */
		private void registerPopupMenu(final MusicItem item, View v){
			// Rebuilt on every bind. The first entry depends on state (play when COMPLETE, else
			// retry), and the two search entries follow.
			final ArrayList<PopupMenuItem> menu = new ArrayList<>();
			
			//If state is COMPLETE
			if(item.getInt(MusicItem.COL_STATE) == MusicItem.STATE_COMPLETE){
				menu.add(new PopupMenuItem(R.drawable.playback_play, R.string.pm_download_play));
			}else{
				menu.add(new PopupMenuItem(R.drawable.download, R.string.pm_download_retry));
			}
			menu.add(new PopupMenuItem(R.drawable.music, R.string.pm_download_search_by_album));
			menu.add(new PopupMenuItem(R.drawable.user, R.string.pm_download_search_by_artist));
			
			PopupMenuItem[] data = menu.toArray(new PopupMenuItem[menu.size()]);
			
			PopupMenuAdapter adapter = new PopupMenuAdapter(mMainActivity, android.R.layout.simple_list_item_1, data);
			
			final IcsListPopupWindow popupMenu = new IcsListPopupWindow(mMainActivity);
			popupMenu.setAdapter(adapter);
			popupMenu.setModal(true);
			popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//detect id
					PopupMenuItem pmi = menu.get(position);
					
					// Dispatches on the string resource rather than the position because the first
					// entry varies with state.
					switch (pmi.textResId) {
					case R.string.pm_download_retry:
						//Redownload
						mMainActivity.mDownloadService.download(item);
						break;
						
					case R.string.pm_download_play:
						//Play song
						mMainActivity.mMGPlayer.play(item);
						break;
						
					case R.string.pm_download_search_by_album:
						// Both search entries run a SONG search, using the album or the artist
						// name as the query.
						mMainActivity.search(item.getString(MusicItem.COL_ALBUM), MusicParser.SearchOptions.Type.SONG, true);
						break;
						
					case R.string.pm_download_search_by_artist:
						mMainActivity.search(item.getString(MusicItem.COL_ARTIST), MusicParser.SearchOptions.Type.SONG, true);
						break;
						
					default:
						break;
					}
					popupMenu.dismiss();
				}
			});
			// Popup width is two-thirds of the display width, e.g. 1080 px gives 720 px.
			popupMenu.setContentWidth(mMainActivity.getWindowManager().getDefaultDisplay().getWidth()*2/3);
			popupMenu.setAnchorView(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}

		@Override
		public void onDownloadProcess(MusicItem song) {
			// Ignores reports while the fragment isn't visible.
			if(!isVisible()) return;
			for(int i=0; i<mArMusicItems.size(); i++){
				if(mArMusicItems.get(i).getLong("_id") == song.getLong("_id")){
					
					// Swaps in the reported object, which carries the latest state and current
					// size, matched by _id.
					mArMusicItems.set(i, song);
					// The refresh is posted to the main looper so it runs on the UI thread
					// whatever thread reports the progress.
					final Handler handler = new Handler(getActivity().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							mResultAdapter.notifyDataSetChanged();
						}
					});
					// Stops at the first match, relying on _id being unique in the list.
					break;
				}
			}
		}
	}
	
	/**
	 * Caches the child views of one inflated row so getView looks each one up only once.
	 */
	static class ViewHolder {
		ImageView ivTumbnail;
		TextView tvTitle;
		TextView tvAlbum;
		TextView tvArtist;
		
		ProgressBar pbDownload;
		TextView tvState;
		
		ImageButton ibDelete;
		ImageButton ibMenu;
	}
}
