/*
 * Exposes the alarms, alarm contacts and feed items tables through content URIs under one
 * authority. Each call matches the URI against sURLMatcher to pick a table and, for /ALARMS/<id>,
 * narrows the call to one row. It then runs the operation on the database from the open helper
 * made in onCreate. Writes call notifyChange so cursors that query registered are told to reload.
 * Only ALARMS has a single-row URI, and each operation accepts its own subset of the four codes.
 */
package com.ixretec.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixretec.android.log.Logger;

import java.util.Locale;

public class WakeMeProvider extends ContentProvider {
    private static final String AUTHORITY = "com.wakeme.android.provider";
    private static final int ALARMS_CODE = 1;
    private static final int ALARMS_ID_CODE = 2;
    private static final int ALARM_CONTACTS_CODE = 3;
    private static final int FEED_ITEMS_CODE = 4;

    /**
     * The last path segment of each URI is also the SQL table name used below.
     */
    public static final String ALARMS_URI = String.format(Locale.US, "content://%s/%s", AUTHORITY, "ALARMS");
    public static final String ALARM_CONTACT_URI = String.format(Locale.US, "content://%s/%s", AUTHORITY, "ALARM_CONTACT");
    public static final String FEED_ITEMS_URI = String.format(Locale.US, "content://%s/%s", AUTHORITY, "FEED_ITEMS");

    /**
     * With NO_MATCH, unknown URIs match to -1 and fall into the default branches, which throw.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI(AUTHORITY, "ALARMS", ALARMS_CODE);
        // "#" matches only a run of digits, so under ALARMS_ID_CODE path segment 1 is numeric.
        sURLMatcher.addURI(AUTHORITY, "ALARMS/#", ALARMS_ID_CODE);
        sURLMatcher.addURI(AUTHORITY, "ALARM_CONTACT", ALARM_CONTACTS_CODE);
        sURLMatcher.addURI(AUTHORITY, "FEED_ITEMS", FEED_ITEMS_CODE);
    }

    /**
     * Set in onCreate; each operation asks it for a readable or writable database when it runs.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new WakeMeDatabaseHelper(getContext());
        // The database itself is not opened here, only on the first query or write.
        return true;
    }

    @Override
    public String getType(Uri url) {
        // Whole-table URIs get a dir type and a single alarm gets an item type; any other URI
        // throws.
        int match = sURLMatcher.match(url);
        String s;
        switch (match) {
            case ALARMS_CODE:
                s = "vnd.android.cursor.dir/ALARMS";
                break;
            case ALARMS_ID_CODE:
                s = "vnd.android.cursor.item/ALARMS";
                break;
            case ALARM_CONTACTS_CODE:
                s = "vnd.android.cursor.dir/ALARM_CONTACT";
                break;
            case FEED_ITEMS_CODE:
                s = "vnd.android.cursor.dir/FEED_ITEMS";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return s;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
                        String sort) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int match = sURLMatcher.match(url);
        switch (match) {
            case ALARMS_CODE:
                queryBuilder.setTables("ALARMS");
                break;
            case ALARMS_ID_CODE:
                queryBuilder.setTables("ALARMS");
                // SQLiteQueryBuilder joins this fragment with the caller's selection, so /ALARMS/7
                // with selection "x=1" queries WHERE _id=7 AND (x=1).
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhere(url.getPathSegments().get(1));
                break;
            case ALARM_CONTACTS_CODE:
                queryBuilder.setTables("ALARM_CONTACT");
                break;
            case FEED_ITEMS_CODE:
                queryBuilder.setTables("FEED_ITEMS");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = queryBuilder.query(db, projectionIn, selection,
                selectionArgs, null, null, sort);

        // A null cursor is logged and still returned to the caller.
        if (ret == null) {
            Logger.e("query: failed");
        } else {
            // Registering the query URI lets notifyChange from insert, update and delete reach
            // this cursor.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        int match = sURLMatcher.match(url);
        String segment;
        long rowId;
        switch (match) {
            case ALARM_CONTACTS_CODE:
                // The caller's where is used as given; a null where updates every row of the
                // table.
                count = updateValues("ALARM_CONTACT", values, where, whereArgs);
                break;
            case ALARMS_ID_CODE:
                // The caller's where and whereArgs are not used here; the id segment alone picks
                // the row.
                segment = url.getPathSegments().get(1);
                // A digit run too long for a long makes parseLong throw NumberFormatException.
                rowId = Long.parseLong(segment);
                // Formatting the parsed long with Latin digits keeps the id as a plain number, so
                // /ALARMS/7 gives "_id=7" in any locale.
                count = updateValues("ALARMS", values, String.format(Locale.US, "_id=%d", rowId), null);
                break;
            case FEED_ITEMS_CODE:
                count = updateValues("FEED_ITEMS", values, where, whereArgs);
                break;
            default:
                // Whole-table ALARMS URIs reach this branch, so alarms can only be updated one id
                // at a time.
                throw new UnsupportedOperationException("Cannot update URL: " + url);
        }
        // The change is announced even when no row was updated.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    private int updateValues(String tableName, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(tableName, values, where, whereArgs);
        Logger.v("updated [%s] - [%d]", tableName, count);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        int match = sURLMatcher.match(uri);
        switch (match) {
            case ALARMS_CODE:
                returnUri = insertValues("ALARMS", uri, values);
                break;
            case ALARM_CONTACTS_CODE:
                returnUri = insertValues("ALARM_CONTACT", uri, values);
                break;
            case FEED_ITEMS_CODE:
                returnUri = insertValues("FEED_ITEMS", uri, values);
                break;
            default:
                // The single-alarm URI also lands here, since inserts go only to whole-table URIs.
                throw new IllegalArgumentException("Table code do not exist");
        }
        return returnUri;
    }

    private Uri insertValues(String tableName, Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException for the
        // caller.
        if (rowId < 0) throw new SQLException("Failed to insert row into " + uri);
        Logger.v("Added item to [%s], rowId = [%d]", tableName, rowId);
        Uri newUrl = ContentUris.withAppendedId(uri, rowId);
        getContext().getContentResolver().notifyChange(newUrl, null);
        return newUrl;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        String tableName;
        switch (sURLMatcher.match(url)) {
            case ALARMS_ID_CODE:
                String segment = url.getPathSegments().get(1);
                // With where "x=1" on /ALARMS/3 the clause becomes "_id=3 AND (x=1)"; the
                // parentheses keep an OR in the caller's clause from widening the match past that
                // id.
                if (TextUtils.isEmpty(where))
                    where = "_id=" + segment;
                else
                    where = "_id=" + segment + " AND (" + where + ")";
                // falls through to use the alarms table
            case ALARMS_CODE:
                // Both alarm codes end here, the id form having already narrowed where.
                tableName = "ALARMS";
                break;
            case ALARM_CONTACTS_CODE:
                tableName = "ALARM_CONTACT";
                break;
            case FEED_ITEMS_CODE:
                tableName = "FEED_ITEMS";
                break;
            default:
                throw new IllegalArgumentException("Invalid code in matcher");
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null where deletes every row in the table.
        count = db.delete(tableName, where, whereArgs);
        Logger.v("deleted [%d] items from table [%s]", count, tableName);

        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
