/*
 * Base type for notification feed entries and their storage in the FEED_ITEMS table through the
 * app's content provider. An item built in memory starts with id -1 and the current time, while
 * one read from a cursor takes every field by the fixed column positions in Columns. save inserts
 * while the id is still -1 and records the new row id; after that it updates the row and refreshes
 * its time. Subclasses supply the string resource that is formatted with the owner's name and
 * decide what a click does; addFeedItemToIntent passes all fields to the activity they open.
 */
package com.ixretec.android.feed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixretec.android.content.ContentType;
import com.ixretec.android.log.Logger;
import com.ixretec.android.provider.WakeMeProvider;

public abstract class FeedItem {
    /**
     * Marks an item that has not yet been written to the database; save checks it to choose
     * between insert and update.
     */
    private final static int INVALID_ID = -1;

    /**
     * Copies every field into intent extras under fixed keys so the opened activity can rebuild
     * the item. Content type travels as its ordinal, so contentType must be non-null here.
     */
    public void addFeedItemToIntent(Intent i) {
        i.putExtra("feed.item._id", _id);

        i.putExtra("owner.username", ownerUsername);
        i.putExtra("owner.name", ownerName);
        i.putExtra("owner.phone", ownerPhone);
        i.putExtra("owner.channel", ownerChannel);

        i.putExtra("alarm.id", alarmId);
        i.putExtra("feed.item.message", message);
        i.putExtra("object.id", objectId);

        i.putExtra("feed.item.valid", valid);
        i.putExtra("feed.item.contentType", contentType.ordinal());
    }

    /**
     * Schema of the feed table. The INDEX_ constants, QUERY_COLUMNS and the column order in
     * SQL_CREATE must agree, because the cursor constructor reads by position. A query with a null
     * projection returns the columns in creation order, and that order matches the indexes.
     */
    public static class Columns implements BaseColumns {
        public static final int INDEX_ID = 0;
        public static final int INDEX_TYPE = 1;
        public static final int INDEX_CREATE_TIME = 2;
        public static final int INDEX_OWNER_USERNAME = 3;
        public static final int INDEX_OWNER_NAME = 4;
        public static final int INDEX_OWNER_PHONE = 5;
        public static final int INDEX_OWNER_CHANNEL = 6;
        public static final int INDEX_ALARM_ID = 7;
        public static final int INDEX_MESSAGE = 8;
        public static final int INDEX_OBJECT_ID = 9;
        public static final int INDEX_VALID = 10;
        public static final int INDEX_CONTENT_TYPE = 11;

        // Columns
        public static final String TYPE = "type"; // INT
        public static final String CREATE_TIME = "createTime"; // INT

        public static final String OWNER_USERNAME = "ownerUsername"; // TEXT
        public static final String OWNER_NAME = "ownerName"; // TEXT
        public static final String OWNER_PHONE = "ownerPhone"; // TEXT
        public static final String OWNER_CHANNEL = "ownerChannel"; // TEXT

        public static final String ALARM_ID = "alarmId"; // INT

        public static final String MESSAGE = "message"; // TEXT

        public static final String OBJECT_ID = "objectId"; // TEXT

        public static final String VALID = "validity"; // INT

        public static final String CONTENT_TYPE = "contentType"; // INT
        // end

        public static final String TABLE_NAME = "FEED_ITEMS";

        public static final Uri CONTENT_URI = Uri.parse(WakeMeProvider.FEED_ITEMS_URI);

        /**
         * Newest items come first. Because an update refreshes createTime, an updated item moves
         * back to the top.
         */
        public static final String DEFAULT_SORT_ORDER = CREATE_TIME + " DESC";

        public static final String[] QUERY_COLUMNS = {
                FeedItem.Columns._ID,
                FeedItem.Columns.TYPE,
                FeedItem.Columns.CREATE_TIME,
                FeedItem.Columns.OWNER_USERNAME,
                FeedItem.Columns.OWNER_NAME,
                FeedItem.Columns.OWNER_PHONE,
                FeedItem.Columns.OWNER_CHANNEL,
                FeedItem.Columns.ALARM_ID,
                FeedItem.Columns.MESSAGE,
                FeedItem.Columns.OBJECT_ID,
                FeedItem.Columns.VALID,
                FeedItem.Columns.CONTENT_TYPE
        };

        public static final String SQL_CREATE = String.format("CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY, " +
                "%s INTEGER, %s INTEGER, " +
                "%s TEXT, %s TEXT, %s TEXT, %s TEXT, " + // users identifications
                "%s INTEGER, %s TEXT, %s TEXT, %s INTEGER, " + // alarm specific
                "%s INTEGER);", // item helper settings
                TABLE_NAME,
                _ID, TYPE, CREATE_TIME,
                OWNER_USERNAME, OWNER_NAME, OWNER_PHONE, OWNER_CHANNEL,
                ALARM_ID, MESSAGE, OBJECT_ID, VALID,
                CONTENT_TYPE
        );
    }

    protected int _id;

    protected FeedItemTypes type;
    protected long createTime;

    // users identifications
    protected String ownerUsername;
    protected String ownerName;
    protected String ownerPhone;
    protected String ownerChannel;

    // alarm entity
    protected int alarmId;
    protected String message;
    protected String objectId;

    /**
     * Read back as true only when the column holds 1. AddContentRequest checks it before opening
     * the editor, and the adapter shows it as a coloured dot.
     */
    protected boolean valid;

    protected ContentType contentType;

    protected FeedItem(FeedItemTypes type,
                       String ownerUsername,
                       String ownerName,
                       String ownerPhone,
                       String ownerChannel,
                       int alarmId,
                       String message,
                       String objectId,
                       boolean valid,
                       ContentType contentType) {
        _id = INVALID_ID;
        this.type = type;
        this.createTime = System.currentTimeMillis();

        this.ownerUsername = ownerUsername;
        this.ownerName = ownerName;
        this.ownerPhone = ownerPhone;
        this.ownerChannel = ownerChannel;

        this.alarmId = alarmId;
        this.message = message;
        this.objectId = objectId;

        this.valid = valid;

        this.contentType = contentType;
    }

    /**
     * Reads the cursor's current row by position, so the cursor must already be moved to a row and
     * laid out as in QUERY_COLUMNS. Type and content type are stored as ordinals and turned back
     * into enum constants here.
     */
    protected FeedItem(Cursor c) {
        _id = c.getInt(Columns.INDEX_ID);
        type = FeedItemTypes.fromInt(c.getInt(Columns.INDEX_TYPE));
        createTime = c.getLong(Columns.INDEX_CREATE_TIME);

        ownerUsername = c.getString(Columns.INDEX_OWNER_USERNAME);
        ownerName = c.getString(Columns.INDEX_OWNER_NAME);
        ownerPhone = c.getString(Columns.INDEX_OWNER_PHONE);
        ownerChannel = c.getString(Columns.INDEX_OWNER_CHANNEL);

        alarmId = c.getInt(Columns.INDEX_ALARM_ID);
        message = c.getString(Columns.INDEX_MESSAGE);
        objectId = c.getString(Columns.INDEX_OBJECT_ID);

        valid = c.getInt(Columns.INDEX_VALID) == 1;

        contentType = ContentType.fromInt(c.getInt(Columns.INDEX_CONTENT_TYPE));
    }

    /**
     * Returns the new row id after an insert but the number of updated rows after an update, so
     * the result means different things in the two cases. cv is used only on update: null writes
     * all fields, otherwise only the given values plus the refreshed time are written.
     */
    public int save(Context context, ContentValues cv) {
        if (_id == INVALID_ID) {
            return insertItem(context);
        } else {
            return updateItem(context, cv);
        }
    }

    private int insertItem(Context context) {
        Uri insertUri = context.getContentResolver().insert(Columns.CONTENT_URI, getContentValues());
        // Takes the row id from the second path segment of the returned URI; for example, a path
        // of two segments ending in 42 gives 42. Storing it in _id makes the next save an update.
        _id = Integer.parseInt(insertUri.getPathSegments().get(1));

        Logger.d("FeedItem _id [%d] inserted to DB", _id);

        return _id;
    }

    private int updateItem(Context context, ContentValues cv) {
        // The new time is written in both branches: getContentValues includes it, and a caller's
        // partial values get it added, so the caller's ContentValues object is modified.
        createTime = System.currentTimeMillis();

        if (cv == null) {
            cv = getContentValues();
        } else {
            cv.put(Columns.CREATE_TIME, createTime);
        }

        String where = Columns._ID + "=?";
        // Matches the row by its id, passed as a string selection argument. A result of 0 means no
        // row had that id.
        String[] selectionArgs = new String[]{Integer.toString(_id)};
        int updateRes = context.getContentResolver().update(Columns.CONTENT_URI, cv, where, selectionArgs);

        Logger.d("FeedItem _id [%d] updated to DB, result = [%d]", _id, updateRes);

        return updateRes;
    }

    /**
     * Builds the full row except _id, which the INTEGER PRIMARY KEY column leaves SQLite to
     * assign. Enums are stored by ordinal, so reordering the FeedItemTypes or ContentType
     * constants would change what existing rows mean.
     */
    private ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Columns.TYPE, type.ordinal());
        cv.put(Columns.CREATE_TIME, createTime);

        cv.put(Columns.OWNER_USERNAME, ownerUsername);
        cv.put(Columns.OWNER_NAME, ownerName);
        cv.put(Columns.OWNER_PHONE, ownerPhone);
        cv.put(Columns.OWNER_CHANNEL, ownerChannel);

        cv.put(Columns.ALARM_ID, alarmId);
        cv.put(Columns.MESSAGE, message);
        cv.put(Columns.OBJECT_ID, objectId);

        cv.put(Columns.VALID, valid);

        cv.put(Columns.CONTENT_TYPE, contentType.ordinal());

        return cv;
    }

    /**
     * String resource with one format argument, which getFeedText fills with the owner's display
     * name.
     */
    protected abstract int getItemTextFormat();

    public abstract void actOnClick(Activity activity);

    // Getters and setters

    public int getId() {
        return _id;
    }

    /**
     * Setting the id back to -1 makes the next save insert a new row instead of updating the old
     * one.
     */
    public void setId(int id) {
        _id = id;
    }

    public FeedItemTypes getType() {
        return type;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    public void setOwnerChannel(String ownerChannel) {
        this.ownerChannel = ownerChannel;
    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setAlarmValid(boolean alarmValid) {
        this.valid = alarmValid;
    }

    /**
     * Falls back to the phone number when the name is null or empty, so the feed text and the
     * avatar still show who the item is from.
     */
    public String getOwnerName() {
        return TextUtils.isEmpty(ownerName) ? ownerPhone : ownerName;
    }

    public String getOwnerChannel() {
        return ownerChannel;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getFeedText(Context context) {
        return context.getString(getItemTextFormat(), getOwnerName());
    }

    public boolean isValid() {
        return valid;
    }

    public void setContentType(ContentType type) {
        this.contentType = type;
    }

    public ContentType getContentType() {
        return contentType;
    }
}
