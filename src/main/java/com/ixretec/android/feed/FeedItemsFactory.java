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
        // An out-of-range type already throws in fromInt, so the default branch only guards future
        // enum values.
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
     * The long id is narrowed to int before being used as the query argument.
     */
    public static FeedItem createFromId(Context context, long id) {
        Cursor c = context.getContentResolver().query(
                FeedItem.Columns.CONTENT_URI,
                null,
                FeedItem.Columns._ID + "=?",
                new String[] {Integer.toString((int) id)},
                null);
        // The result of moveToFirst is not checked, so a missing id makes createFromCursor read an
        // empty cursor and throw. The cursor is never closed here.
        c.moveToFirst();
        return createFromCursor(c);
    }
}
