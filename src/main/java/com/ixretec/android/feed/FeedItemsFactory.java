/*
 * Turns a feed table row into the FeedItem subclass that matches its stored type ordinal. It works
 * either from a cursor the caller has already positioned or by looking up a row by id.
 */
package com.ixretec.android.feed;

import android.content.Context;
import android.database.Cursor;

/**
 * Simply creates FeedItem from Cursor or _id
 */
public class FeedItemsFactory {

    public static FeedItem createFromCursor(Cursor c) {
        FeedItem res;
        int type = c.getInt(FeedItem.Columns.INDEX_TYPE);
        FeedItemTypes feedType = FeedItemTypes.fromInt(type);
        // An ordinal outside the enum already fails inside FeedItemTypes.fromInt with an array
        // index exception. The default branch is reached only if a new type constant is added
        // without a case here.
        switch (feedType) {
            case ADD_CONTENT_REQUEST:
                res = new AddContentRequest(c);
                break;
            case CONTENT_ADDED:
                res = new ContentAddedRemote(c);
                break;
            case MY_CONTENT:
                res = new ContentAddedLocal(c);
                break;
            case CONTENT_USED:
                res = new ContentUsedReport(c);
                break;
            default:
                throw new IllegalArgumentException("Feed factory failed to identify item type");
        }
        return res;
    }

    /**
     * The long id is narrowed to int before being used as the query argument. Returns null when no
     * row has that id.
     */
    public static FeedItem createFromId(Context context, long id) {
        Cursor c = context.getContentResolver().query(
                FeedItem.Columns.CONTENT_URI,
                null,
                FeedItem.Columns._ID + "=?",
                new String[] {Integer.toString((int) id)},
                null);
        // Only the first matching row is used, and the cursor is closed whether or not a row was
        // found.
        FeedItem item = null;
        if (c != null) {
            if (c.moveToFirst()) {
                item = createFromCursor(c);
            }
            c.close();
        }
        return item;
    }
}
