/*
 * Edits the user's own content, starting from the newest local feed item for the selected alarm
 * and the current user's phone. initContent starts a loader instead of initializing directly. When
 * the load finishes, the first row, if any, replaces selectedContent, and only then does the
 * inherited initContent run. Saving refreshes the feed asynchronously rather than finishing with a
 * result.
 */
package com.ixretec.android.alarm.edit;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import com.ixretec.android.app.Loaders;
import com.ixretec.android.feed.ContentAddedLocal;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemsFactory;
import com.ixretec.android.log.Logger;

import java.util.Locale;

public class MyContentEditor extends ContentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initSelectedContent() {
        // Kept as the default item when the feed query returns no rows.
        selectedContent = new ContentAddedLocal();
    }

    @Override
    protected void initContent() {
        // load from local feed first; content is initialized once loading finishes
        getLoaderManager().initLoader(Loaders.QUERY_NOTIFICATIONS_BY_ALARM, null, this);
    }

    @Override
    protected void onContentSaved(int pResult, String pErrorMessage, int pContentType) {
        asyncUpdateFeed(null);
    }

    @Override
    public void onResult(String pContentId, String pErrorMessage) {}

    @Override
    public void onProgress(Integer percentComplete) {
        Logger.d("load progress [%d]", percentComplete);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case Loaders.QUERY_NOTIFICATIONS_BY_ALARM:
                // Matches rows by alarm id and owner phone, passing both values through
                // selectionArgs rather than into the SQL text.
                String selection = String.format(Locale.US, "%s = ? AND %s = ?", "alarmId",
                    "ownerPhone");
                String[] selectionArgs = {
                    Integer.toString(selectedContent.getAlarmId()),
                    currentUser.getMobile()};

                CursorLoader cursorLoader = new CursorLoader(this,
                    FeedItem.Columns.CONTENT_URI,
                    FeedItem.Columns.QUERY_COLUMNS, selection, selectionArgs, "createTime DESC");

                // Limits reloads after data changes to at most one every 500 ms.
                cursorLoader.setUpdateThrottle(500L);

                return cursorLoader;
            default:
                throw new IllegalArgumentException("wrong id on the Feed fragment loader");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int cursorRowCount = cursor.getCount();

        if (cursorRowCount > 0) {
            cursor.moveToFirst();
            // Rows are sorted by createTime DESC, so the first row is the newest item for this
            // alarm.
            selectedContent = FeedItemsFactory.createFromCursor(cursor);
        }

        // Runs even for an empty cursor, and again on every reload the loader delivers, so the
        // inherited setup can run several times.
        super.initContent();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
}
