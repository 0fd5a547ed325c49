/*
 * The feed tab: lists the FEED_ITEMS rows, newest first, through NotificationsAdapter and a
 * CursorLoader, shows an empty view when there are none, and runs a tapped item's actOnClick.
 */
package com.ixretec.android.feed;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixretec.android.R;
import com.ixretec.android.app.Loaders;
import com.ixretec.android.common.WakeMeTabFragment;

/**
 * The list's rows come only from the loader callbacks below. The adapter starts with no cursor.
 */
public class NotificationsFragment extends WakeMeTabFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private NotificationsAdapter adapter;

    public static NotificationsFragment getInstance() {
        return new NotificationsFragment();
    }

    @Override
    public int getActionBarTitle() {
        return R.string.feed_fragment_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework never calls onCreateOptionsMenu or onOptionsItemSelected on
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_notifications, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.frag_notifications_list);
        list.setEmptyView(rootView.findViewById(R.id.frag_notifications_empty));
        adapter = new NotificationsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts here, after onCreateView has built the adapter, so onLoadFinished
        // always has an adapter to feed.
        getLoaderManager().initLoader(Loaders.QUERY_NOTIFICATIONS, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the activity or other tabs, so only the main options
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.options_menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.options_menu_settings:
                startSettingsActivity();
                return true;
            case R.id.options_menu_about:
                startAboutActivity();
                return true;
            case R.id.options_menu_signout:
                onSignout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem returns the cursor moved to the tapped row, and the factory builds
        // the matching feed item from it.
        FeedItemsFactory.createFromCursor((Cursor) adapter.getItem(position)).actOnClick(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), FeedItem.Columns.CONTENT_URI, FeedItem.Columns.QUERY_COLUMNS,
                null, null, FeedItem.Columns.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor. The loader owns and closes it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor before the loader closes it, so the list never reads a
        // closed cursor.
        adapter.swapCursor(null);
    }
}
