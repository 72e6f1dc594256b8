/*
 * Main screen that hosts a left slide-out menu, a search box in the action bar, a player widget
 * and a single fragment container. onCreate builds the drawer and then starts and binds the
 * download and playback services, with this activity as the one connection for both.
 * onCreateOptionsMenu then creates the search item and attaches the first song results screen.
 * Searches typed into the box or picked from the drawer go through search() into attachFragment,
 * which swaps the container's fragment and shows the search item only for result screens.
 */
package com.dalvolia.musicgetter.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalvolia.musicgetter.R;
import com.dalvolia.musicgetter.fragment.BillboadChartFragment;
import com.dalvolia.musicgetter.fragment.DownloadHistoryFragment;
import com.dalvolia.musicgetter.fragment.LibraryFragment;
import com.dalvolia.musicgetter.fragment.MGFragment;
import com.dalvolia.musicgetter.fragment.OnFragmentChangeListener;
import com.dalvolia.musicgetter.fragment.ResultFragment;
import com.dalvolia.musicgetter.parser.MusicParser;
import com.dalvolia.musicgetter.service.DownloadService;
import com.dalvolia.musicgetter.service.PlayBackService;
import com.dalvolia.musicgetter.widgets.MGPlayer;
import com.dalvolia.utils.imageloader.ImageFetcher;
import com.dalvolia.widgets.ad.ExitAdDialog;
import com.dalvolia.widgets.analytics.ASherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Acts as the ServiceConnection for both services and as the listener through which attached
 * fragments report their subtitle and search hint.
 */
public class MainActivity extends ASherlockFragmentActivity implements ServiceConnection, OnFragmentChangeListener {

    /**
     * Set only in onCreateOptionsMenu, so search() and changeActionBarMenu rely on the menu
     * already existing.
     */
    private MenuItem mSearchMenuItem;
    /**
     * Added hidden in onCreateOptionsMenu; its item id is the same string resource as its title.
     */
    private MenuItem mDownloadMenuItem;

    /**
     * Null until onServiceConnected runs for that service and again after onServiceDisconnected,
     * so users must check for null.
     */
    public DownloadService mDownloadService;
    public PlayBackService mPlayBackService;
    /**
     * Closed whenever a new screen is attached, and closed first on a back press.
     */
    public MGPlayer mMGPlayer;
    /**
     * Its tag under R.id.abs__action_bar holds the last search type passed to search(), which is
     * reused when a later search gives no type.
     */
    public SearchView mSearchView;

    /**
     * Created once per activity instance in onCreate.
     */
    public ImageFetcher mImageFetcher;

    private MenuDrawer mMenuDrawer;

    /**
     * Reassigned in every onCreate, so it refers to the most recently created instance.
     */
    public static LocalBinder sLocalBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLocalBinder = new LocalBinder();

        // The drawer replaces setContentView, and it starts open so the menu is shown at launch.
        mMenuDrawer = initializeMenuView();
        mMenuDrawer.openMenu();

        mMGPlayer = new MGPlayer(this);
        mImageFetcher = new ImageFetcher(this);

        initializeService();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
    }

    @Override
    protected void onDestroy() {
        // Both services were bound to this one connection, and one unbind releases both.
        unbindService(this);
        // A recreated activity's onCreate may already have replaced the binder before this
        // instance is destroyed, so it is cleared only while it still points here.
        if (sLocalBinder != null && sLocalBinder.getActivity() == this) {
            sLocalBinder = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built from the action bar's themed context so the view matches the bar's styling.
        mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        mSearchView.setQueryHint(getString(R.string.ab_main_search_hint_song));
        mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        mSearchMenuItem = menu.add(R.string.ab_main_search);
        mSearchMenuItem.setIcon(R.drawable.zoom);
        mSearchMenuItem.setActionView(mSearchView);
        // The collapse flag lets search() shrink the box to its icon after a query, or expand it
        // for typing.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mSearchMenuItem.setVisible(true);

        mDownloadMenuItem = menu.add(Menu.NONE, R.string.ab_main_download, Menu.NONE, R.string.ab_main_download);
        mDownloadMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
        mDownloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        mDownloadMenuItem.setVisible(false);

        // The first results screen is attached once the search item exists, because attachFragment
        // touches it. A menu made again while a screen is shown keeps that screen.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_fragment) == null) {
            attachFragment(ResultFragment.newInstance(null, MusicParser.SearchOptions.Type.SONG), false);
        }

        return true;
    }

    /**
     * The home (up) button toggles the drawer, and the event is still passed to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mMenuDrawer.toggleMenu();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {

        // Back closes things in order: the player first, then an open or opening drawer, then the
        // fragment back stack, and only when that stack is empty the exit dialog.
        if (mMGPlayer.isOpened()) {
            mMGPlayer.closePlayer();
        } else {

            int drawerState = mMenuDrawer.getDrawerState();

            // An opening drawer counts as open, so a back press during the slide-in closes it
            // instead of leaving the screen.
            if ((drawerState != MenuDrawer.STATE_OPEN && drawerState != MenuDrawer.STATE_OPENING)) {

                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                } else {
                    ExitAdDialog ead = new ExitAdDialog();
                    ead.show(getSupportFragmentManager(), "ExitAd");
                }
            } else {
                mMenuDrawer.closeMenu();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Both services report to this same callback, so the component class name decides which
        // binder type to cast and which field to fill.
        if (name.getClassName().equals(DownloadService.class.getName())) {
            mDownloadService = ((DownloadService.LocalBinder) binder).getService();
        } else if (name.getClassName().equals(PlayBackService.class.getName())) {
            mPlayBackService = ((PlayBackService.LocalBinder) binder).getService();
            // If playback is already running when the binding completes, the player widget is
            // synced to it.
            if (mPlayBackService != null && mPlayBackService.isPlaying()) {
                mMGPlayer.sync();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The service's onDestroy is called directly before the reference is dropped.
        if (name.getClassName().equals(DownloadService.class.getName())) {
            mDownloadService.onDestroy();
            mDownloadService = null;
        } else if (name.getClassName().equals(PlayBackService.class.getName())) {
            mPlayBackService.onDestroy();
            mPlayBackService = null;
        }
    }

    /**
     * Null arguments leave the current subtitle or hint unchanged.
     */
    @Override
    public void onFragmentChanged(String title, String hint) {
        if (title != null) {
            getSupportActionBar().setSubtitle(title);
        }
        if (hint != null) {
            mSearchView.setQueryHint(hint);
        }
    }

    /**
     * Non-empty text is trimmed and the box collapsed. Null or empty text becomes null and the box
     * is expanded and focused so the user can type. For example, "  abc " becomes "abc", but "   "
     * has length 3 and so is trimmed to "" rather than turned into null.
     */
    public void search(String text, MusicParser.SearchOptions.Type type, boolean useBackStack) {

        if (text != null && text.length() > 0) {
            text = text.trim();
            mSearchView.clearFocus();
            mSearchMenuItem.collapseActionView();
        } else {
            text = null;
            mSearchMenuItem.expandActionView();
            mSearchView.requestFocus();
        }

        // A null type falls back to the stored tag. Query-box submits pass null and so keep the
        // type last chosen from the drawer. The tag is set only here, so before any typed search
        // the fallback is null.
        if (type != null) {
            mSearchView.setTag(R.id.abs__action_bar, type);
        } else {
            type = (MusicParser.SearchOptions.Type) mSearchView.getTag(R.id.abs__action_bar);
        }

        // The drawer and player are closed after the swap is queued.
        attachFragment(ResultFragment.newInstance(text, type), useBackStack);
        mMenuDrawer.closeMenu();
        mMGPlayer.closePlayer();
    }

    /**
     * With useBackStack the transaction is added to the back stack so Back returns to the previous
     * screen. Otherwise the top back-stack entry is popped, so the new screen replaces it instead
     * of stacking on it.
     */
    private void attachFragment(MGFragment fragment, boolean useBackStack) {
        changeActionBarMenu(fragment);
        mMGPlayer.closePlayer();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (useBackStack) {
            transaction.addToBackStack(null);
        } else {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Custom animations apply to operations added after them, so they are set before replace.
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // The listener is set before commit so the fragment can report its title once attached.
        fragment.setOnFragmentChangeListener(this);
        transaction.replace(R.id.fl_fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * The text to share is the share_text string followed by the store link built from the
     * market_scheme format and this package name, offered through a chooser.
     */
    private void doShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Clears the chosen sharing activity from this task when the task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        String text = getString(R.string.market_scheme, this.getPackageName());
        text = getString(R.string.share_text) + " " + text;

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "How do you want to share?"));
    }

    /**
     * Opens the same store link as doShare so the user can rate the app.
     */
    private void doRate() {
        String text = getString(R.string.market_scheme, this.getPackageName());
        Uri uri = Uri.parse(text);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens a recommendation page in a browser, passing this package name as the id parameter.
     */
    private void showRecoApps() {
        String url = "http://recommend.example/webad/?type=list&ostype=1&id=" + getPackageName();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * The search item is hidden first and shown again only for result screens. Before the menu
     * exists the item is null, and the exception that follows is caught and printed.
     */
    private void changeActionBarMenu(MGFragment fragment) {
        try {
            mSearchMenuItem.setVisible(false);
            if (fragment instanceof ResultFragment) {
                mSearchMenuItem.setVisible(true);
            } else if (fragment instanceof DownloadHistoryFragment) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        // Each submit opens a new results screen with the last stored type and no back-stack
        // entry.
        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query, null, false);
            // Returning false leaves the default submit handling to the SearchView.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    /**
     * Adapter position of the highlighted drawer row. It starts at 0, which is the first category
     * row, so no item is highlighted until one is clicked.
     */
    private int mActivePosition = 0;
    private View.OnClickListener mMenuDrawerItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean isDisplayArrow = true;
            // The position comes from the tag set in getView.
            int position = (Integer) v.getTag(R.id.mdActiveViewPosition);

            // getView sets each row's view id to its title string resource, so the switch matches
            // on those ids.
            switch (v.getId()) {
                case R.string.mv_search_mp3_title:
                    // The song and artist searches are skipped when their row is already active,
                    // so tapping it again does not reload the screen.
                    if (position != mActivePosition) {
                        search(null, MusicParser.SearchOptions.Type.SONG, false);
                    }
                    break;

                case R.string.mv_search_artist_title:
                    if (position != mActivePosition) {
                        search(null, MusicParser.SearchOptions.Type.ARTIST, false);
                    }
                    break;

                case R.string.mv_search_chart_title:
                    // The chart, download and library screens are always attached again, even when
                    // their row is already active.
                    attachFragment(BillboadChartFragment.newInstance(), false);
                    break;

                case R.string.mv_management_download_title:
                    attachFragment(DownloadHistoryFragment.newInstance(), false);
                    break;

                case R.string.mv_management_library_title:
                    attachFragment(LibraryFragment.newInstance(), false);
                    break;

                case R.string.mv_more_share_title:
                    doShare();
                    // Share, recommend and rate open other activities, so the highlight and the
                    // drawer are left unchanged.
                    isDisplayArrow = false;
                    break;

                case R.string.mv_more_reco_title:
                    showRecoApps();
                    isDisplayArrow = false;
                    break;

                case R.string.mv_more_rate_title:
                    doRate();
                    isDisplayArrow = false;
                    break;

                default:
                    break;
            }

            // Moves the highlight to the tapped row, remembers its position for getView, and
            // closes the drawer.
            if (isDisplayArrow) {
                mMenuDrawer.setActiveView(v, position);
                mActivePosition = position;
                mMenuDrawer.closeMenu();
            }

        }
    };

    /**
     * Attaches a drawer that sits behind the content on the left and can be dragged open from the
     * content. The activity_main layout goes into the drawer as its content, and a list of
     * categories and items becomes its menu.
     */
    private MenuDrawer initializeMenuView() {

        final MenuDrawer menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);
        menuDrawer.setContentView(R.layout.activity_main);
        List<Object> menuItems = new ArrayList<Object>();

        // Search menu
        menuItems.add(new MenuDrawerCategory(R.string.mv_search_category));
        // The id and the title are the same resource, and getView uses that id as the row's view
        // id for the click switch.
        menuItems.add(new MenuDrawerItem(R.string.mv_search_mp3_title, R.string.mv_search_mp3_title, R.string.mv_search_mp3_desc, R.drawable.music));

        // Management menu
        menuItems.add(new MenuDrawerCategory(R.string.mv_management_category));
        menuItems.add(new MenuDrawerItem(R.string.mv_management_download_title, R.string.mv_management_download_title,
                R.string.mv_management_download_desc, R.drawable.download));

        // More menu
        menuItems.add(new MenuDrawerCategory(R.string.mv_more_category));
        menuItems.add(new MenuDrawerItem(R.string.mv_more_share_title, R.string.mv_more_share_title, R.string.mv_more_share_desc, R.drawable.share));
        menuItems.add(new MenuDrawerItem(R.string.mv_more_reco_title, R.string.mv_more_reco_title, R.string.mv_more_reco_desc, R.drawable.heart));
        menuItems.add(new MenuDrawerItem(R.string.mv_more_rate_title, R.string.mv_more_rate_title, R.string.mv_more_rate_desc, R.drawable.star_fav));

        ListView listView = new ListView(this);
        listView.setBackgroundColor(Color.WHITE);
        MenuAdapter menuAdapter = new MenuAdapter(menuItems);
        listView.setAdapter(menuAdapter);
        // Every scroll callback asks the drawer to redraw while the rows move.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                menuDrawer.invalidate();
            }
        });
        menuDrawer.setMenuView(listView);

        return menuDrawer;
    }

    /**
     * A header row holding its resolved title text. The adapter makes it neither clickable nor
     * highlightable.
     */
    private class MenuDrawerCategory {
        String mTitle;

        MenuDrawerCategory(int titleRes) {
            mTitle = getString(titleRes);
        }
    }

    /**
     * A clickable row. mId becomes the row view's id, which the click listener switches on.
     */
    private class MenuDrawerItem {

        String mTitle;
        String mDesc;
        int mId;
        int mIconRes;

        MenuDrawerItem(int id, int titleRes, int descRes, int iconRes) {
            mId = id;
            mTitle = getString(titleRes);
            mDesc = getString(descRes);
            mIconRes = iconRes;
        }
    }

    private class MenuAdapter extends BaseAdapter {

        private List<Object> mItems;

        MenuAdapter(List<Object> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Items are type 0 and categories type 1. This count of 2 must match getViewTypeCount
            // so that a recycled category view is never handed to an item row.
            return getItem(position) instanceof MenuDrawerItem ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only item rows are enabled, so the list treats category headers as not clickable.
            return getItem(position) instanceof MenuDrawerItem;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Object item = getItem(position);
            if (item instanceof MenuDrawerCategory) {
                MenuDrawerCategory category = (MenuDrawerCategory) item;
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.menu_row_category, parent, false);
                }
                ((TextView) v).setText(category.mTitle);
            } else if (item instanceof MenuDrawerItem) {
                MenuDrawerItem menuItem = (MenuDrawerItem) item;
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
                }
                TextView tv = (TextView) v.findViewById(R.id.tv_menu_title);
                TextView tvDesc = (TextView) v.findViewById(R.id.tv_menu_desc);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_menu);

                tv.setText(menuItem.mTitle);
                tvDesc.setText(menuItem.mDesc);
                iv.setImageResource(menuItem.mIconRes);

                // The id, position tag and listener are set on every bind because the list
                // recycles row views between positions.
                v.setId(menuItem.mId);
                v.setTag(R.id.mdActiveViewPosition, position);
                v.setOnClickListener(mMenuDrawerItemClickListener);

                // The highlight is applied again whenever the active row's view is rebuilt by
                // scrolling or recycling.
                if (position == mActivePosition) {
                    mMenuDrawer.setActiveView(v, position);
                }
            }
            return v;
        }

    }

    /**
     * getActivity returns the enclosing activity instance that created this binder.
     */
    public class LocalBinder extends Binder {
        public MainActivity getActivity() {
            return MainActivity.this;
        }
    }

    /**
     * Each service is started before it is bound, so a started service keeps running after
     * onDestroy unbinds. Both bindings use this activity as the connection, and any exception is
     * printed.
     */
    private void initializeService() {
        try {
            startService(new Intent(this, DownloadService.class));
            startService(new Intent(this, PlayBackService.class));
            bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
            bindService(new Intent(this, PlayBackService.class), this, BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
