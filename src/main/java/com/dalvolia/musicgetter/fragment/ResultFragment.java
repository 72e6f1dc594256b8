/*
 * Shows music search results as a paged list with a "load more" footer and lets the user act on
 * each row. newInstance packs a SearchOptions into the fragment arguments, onCreate reads it back,
 * and onViewCreated starts the first doSearch. The footer button raises the page count on that
 * same SearchOptions and calls doSearch again. Each search runs MusicParser.parse on an AsyncTask
 * and then grows mArrayList, which ResultAdapter reads directly to draw rows. The search type
 * picks the row style: song rows open a download dialog and an album/artist popup, while artist
 * rows start a new song search.
 */
package com.dalvolia.musicgetter.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.activity.MainActivity;
import com.dalvolia.musicgetter.db.dao.MusicItem;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions;
import com.dalvolia.musicgetter.parser.MusicParser.SearchOptions.Type;
import com.dalvolia.widgets.DownLoadDialog;
import com.dalvolia.widgets.popup.PopupMenuAdapter;
import com.dalvolia.widgets.popup.PopupMenuItem;

import java.util.ArrayList;

public class ResultFragment extends MGFragment
{
    /**
     * Key under which newInstance stores the SearchOptions and onCreate reads it back, so both
     * must use the same constant.
     */
    private static final String BUNDLE_KEY = "search_option";

    private Button mBtMore;
    private ListView mListView;
    private ResultAdapter mResultAdapter;
    /**
     * Stays null until the first non-empty result arrives, and onViewCreated tests it to tell a
     * first load from a rebuilt view. The task and the adapter both use this one list.
     */
    private ArrayList<MusicItem> mArrayList;
    private SearchOptions mSearchOption;
    private ProgressBar mPbMore;
    private MainActivity mMainActivity;

    /**
     * A null type falls back to SONG, so newInstance("abc", null) searches songs. The query is not
     * checked here: a null query makes doSearch return without loading anything.
     */
    public static ResultFragment newInstance(final String query, Type type)
    {
        SearchOptions options = new SearchOptions();
        options.setQuery(query);
        options.setmType(type == null ? Type.SONG : type);

        ResultFragment f = new ResultFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY, options);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, mSearchOption stays null and doSearch returns at once.
        if (getArguments() != null)
        {
            mSearchOption = (SearchOptions) getArguments().getSerializable(
                    BUNDLE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The footer holds both the "more" button and its progress bar, which doSearch swaps while
        // a page loads.
        View footer = inflater.inflate(R.layout.li_moreload, null);
        mBtMore = (Button) footer.findViewById(R.id.bt_moreload);
        mPbMore = (ProgressBar) footer.findViewById(R.id.pb_moreload);
        mBtMore.setOnClickListener(mOnClickListener);

        View v = inflater.inflate(R.layout.fragment_result, null);
        mListView = (ListView) v.findViewById(R.id.lv_result);
        // The footer is added before setAdapter because older Android releases reject
        // addFooterView once an adapter is set.
        mListView.addFooterView(footer);
        mResultAdapter = new ResultAdapter();
        mListView.setAdapter(mResultAdapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be a MainActivity. Rows use it for image loading,
        // searching and the popup menu.
        mMainActivity = (MainActivity) getActivity();
        // The first page is loaded as soon as the view exists. Later pages come only from the
        // "more" button. A view recreated on back shows the rows already loaded.
        if (mArrayList == null)
        {
            doSearch();
        } else
        {
            // The recreated view has a new footer, so its button is shown here to let paging go on
            // from the rows already held.
            mBtMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 현재 검색 옵션 반환
     */
    public SearchOptions getSearchOptions()
    {
        return mSearchOption;
    }

    private OnClickListener mOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bt_moreload:
                    // The page count goes up before the search, so parse reads the next page. With
                    // the button hidden until the task ends, each click adds exactly one page.
                    mSearchOption.increasePageCount();
                    doSearch();
                    break;
                default:
                    break;
            }
        }
    };

    public void doSearch()
    {
        // Without options or a query, nothing is loaded and the footer stays as inflated.
        if (mSearchOption == null || mSearchOption.getQuery() == null)
        {
            return;
        }

        // The Integer argument 0 is passed to execute but doInBackground never reads it.
        new AsyncTask<Integer, String, ArrayList<MusicItem>>()
        {
            @Override
            protected void onPreExecute()
            {
                // Hiding the button while a request runs keeps a second click from starting a
                // parallel search on the same options.
                mPbMore.setVisibility(View.VISIBLE);
                mBtMore.setVisibility(View.GONE);
            }

            @Override
            protected ArrayList<MusicItem> doInBackground(Integer... params)
            {
                // Runs off the UI thread and reads the shared mSearchOption, including the page
                // count raised by the button.
                return MusicParser.parse(getActivity(), mSearchOption);
            }

            @Override
            protected void onPostExecute(ArrayList<MusicItem> result)
            {
                mPbMore.setVisibility(View.GONE);
                mBtMore.setVisibility(View.VISIBLE);
                // A null or empty result is treated as the end of results. For example, if page 3
                // returns 0 items, the existing rows stay, a toast appears and the button is
                // hidden, so paging stops.
                if (result != null && result.size() > 0)
                {
                    if (mArrayList != null)
                    {
                        // Later pages are appended to the rows already shown, while the first page
                        // adopts the returned list itself.
                        mArrayList.addAll(result);
                    } else
                    {
                        mArrayList = result;
                    }
                    mResultAdapter.notifyDataSetChanged();
                } else
                {
                    // getActivity() is null if the fragment was detached while the task ran, and
                    // the toast is skipped in that case.
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "Result not exist.",
                                Toast.LENGTH_SHORT).show();
                    }
                    mBtMore.setVisibility(View.GONE);
                }
            }
        }.execute(0);
    }

    @Override
    public String getTitle()
    {
        // The title and the hint map the type to the same hint strings. Any type other than SONG
        // or ARTIST yields null.
        switch (mSearchOption.getType())
        {
            case SONG:
                return getString(R.string.ab_main_search_hint_song);
            case ARTIST:
                return getString(R.string.ab_main_search_hint_artist);
        }
        return null;
    }

    @Override
    public String getHint()
    {
        switch (mSearchOption.getType())
        {
            case SONG:
                return getString(R.string.ab_main_search_hint_song);
            case ARTIST:
                return getString(R.string.ab_main_search_hint_artist);
        }
        return null;
    }

    /**
     * Reads mArrayList and mSearchOption straight from the fragment, so notifyDataSetChanged is
     * enough to show appended pages.
     */
    public class ResultAdapter extends BaseAdapter
    {
        public ResultAdapter()
        {
            // The adapter is built in onCreateView, before onViewCreated sets mMainActivity, so it
            // is assigned here as well.
            mMainActivity = (MainActivity) getActivity();
        }

        @Override
        public int getCount()
        {
            // Reports zero rows until the first page arrives, and the list shows only the footer
            // meanwhile.
            return mArrayList != null ? mArrayList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are list positions, since the items carry no id this adapter uses.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent)
        {
            MusicItem item = mArrayList.get(position);
            // The row style follows the current search type. Both styles inflate li_result with a
            // ViewHolder tag, so a recycled view from either branch can be reused.
            switch (mSearchOption.getType())
            {
                case SONG:
                    convertView = getSongResultView(position, item, convertView);
                    break;
                case ARTIST:
                    convertView = getArtistResultView(item, convertView);
                    break;
            }
            return convertView;
        }

        private View getSongResultView(int position, final MusicItem item,
                View v)
        {
            // The holder caches the row's child views, so findViewById runs only when a row is
            // first inflated.
            ViewHolder holder;
            if (v == null)
            {
                v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.li_result, null);
                holder = new ViewHolder();
                holder.ivTumbnail = (ImageView) v.findViewById(R.id.iv_result);
                holder.tvTitle = (TextView) v
                        .findViewById(R.id.tv_result_title);
                holder.tvAlbum = (TextView) v
                        .findViewById(R.id.tv_result_album);
                holder.tvArtist = (TextView) v
                        .findViewById(R.id.tv_result_artist);
                holder.btMenu = (ImageButton) v.findViewById(R.id.ib_result_menu);
                v.setTag(holder);
            } else
            {
                holder = (ViewHolder) v.getTag();
            }

            // set View data
            mMainActivity.mImageFetcher.loadImage(item.getString("cover_url"),
                    holder.ivTumbnail);
            // Item fields are read by string key from the MusicItem.
            holder.tvTitle.setText(item.getString("title"));
            holder.tvAlbum.setText(item.getString("album"));
            holder.tvArtist.setText(item.getString("artist"));

            // A new popup is built on every bind, because a recycled row's button must now act on
            // this item rather than the one it showed before.
            registerPopupMenu(item, holder.btMenu);
            // Tapping anywhere else on a song row opens the download dialog for this item.
            clickListView(v, item);
            return v;
        }

        private void clickListView(View v, final MusicItem item)
        {
            v.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DownLoadDialog.newInstance(item, true).show(
                            getFragmentManager(), "tag");
                }
            });
        }

        private View getArtistResultView(final MusicItem item, View v)
        {
            ViewHolder holder;
            if (v == null)
            {
                v = LayoutInflater.from(getActivity()).inflate(
                        R.layout.li_result, null);
                holder = new ViewHolder();
                holder.ivTumbnail = (ImageView) v.findViewById(R.id.iv_result);
                holder.tvTitle = (TextView) v
                        .findViewById(R.id.tv_result_title);
                holder.tvAlbum = (TextView) v
                        .findViewById(R.id.tv_result_album);
                holder.tvArtist = (TextView) v
                        .findViewById(R.id.tv_result_artist);
                holder.btMenu = (ImageButton) v
                        .findViewById(R.id.ib_result_menu);
                v.setTag(holder);
            } else
            {
                holder = (ViewHolder) v.getTag();
            }
            // 팝업 안보임
            holder.btMenu.setVisibility(View.GONE);

            // set View data
            mMainActivity.mImageFetcher.loadImage(item.getString("cover_url"),
                    holder.ivTumbnail);
            holder.tvTitle.setText(item.getString("title"));

            // 가수명 클릭시 해당 가수의 곡 다시 검색
            v.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The artist name is held in the item's "title" field, so the new song search
                    // runs on that value.
                    mMainActivity.search(item.getString("title"), Type.SONG,
                            true);
                }
            });
            return v;
        }

        /**
         * 메뉴 버튼에 앨범/가수 검색 팝업 메뉴 등록
         */
        private void registerPopupMenu(final MusicItem item, View v)
        {
            // The popup lists two entries, album search and artist search.
            final ArrayList<PopupMenuItem> menu = new ArrayList<PopupMenuItem>();
            menu.add(new PopupMenuItem(R.drawable.music, R.string.pm_download_search_by_album));
            menu.add(new PopupMenuItem(R.drawable.user, R.string.pm_download_search_by_artist));
            
            PopupMenuItem[] data = menu.toArray(new PopupMenuItem[menu.size()]);
            
            // The adapter is built from the same list the click handler indexes, so position
            // matches the entry tapped.
            PopupMenuAdapter adapter = new PopupMenuAdapter(mMainActivity, android.R.layout.simple_list_item_1, data);
            final IcsListPopupWindow popupMenu = new IcsListPopupWindow(
                    mMainActivity);
            popupMenu.setAdapter(adapter);
            popupMenu.setModal(true);
            popupMenu.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    // Maps the tapped position back to its entry. The switch then dispatches on
                    // that entry's text resource id.
                    PopupMenuItem pmi = menu.get(position);
                    switch (pmi.textResId)
                    {
                        case R.string.pm_result_play:
                            mMainActivity.mMGPlayer.play(item);
                            break;
                        case R.string.pm_result_down:
                            mMainActivity.mDownloadService.download(item);
                            break;
                        case R.string.pm_download_search_by_album:
                            mMainActivity.search(item.getString("album"), Type.SONG,
                                    true);
                            break;
                        case R.string.pm_download_search_by_artist:
                            mMainActivity.search(item.getString("artist"), Type.SONG,
                                    true);
                            break;
                    }
                    // Dismissed after every choice, including one that matches no case.
                    popupMenu.dismiss();
                }
            });
            // The popup is two thirds of the screen width: on a 720-pixel-wide display it is 480
            // pixels wide.
            popupMenu.setContentWidth(mMainActivity.getWindowManager()
                    .getDefaultDisplay().getWidth() * 2 / 3);
            // Anchored to the row's menu button, so it opens next to the button that was tapped.
            popupMenu.setAnchorView(v);
            v.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Holds the views of one li_result row and is stored as that row's tag.
     */
    static class ViewHolder
    {
        ImageView ivTumbnail;
        TextView tvTitle;
        TextView tvAlbum;
        TextView tvArtist;
        ImageButton btMenu;
    }
}
