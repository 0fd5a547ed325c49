/*
 * Represents one contact attached to an alarm, stored as a row of the ALARM_CONTACT table through
 * the content resolver. An instance is built either from field values or from a cursor row laid
 * out in QUERY_COLUMNS order. Both constructors then try to load a circular bitmap from the image
 * URI, using the application context. insert stores the row and reads the new row id from the
 * returned URI, delete removes the row by that id, and update writes the current fields on a
 * background task. The nested Columns class holds the table and column names, the create statement
 * and the fixed cursor indexes.
 */
package com.ixretec.android.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ixretec.android.R;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.log.Logger;
import com.ixretec.android.provider.WakeMeProvider;
import com.ixretec.android.utils.AppUtils;
import com.ixretec.android.utils.PhoneUtils;

import java.util.List;
import java.util.Locale;

public class AlarmContact {
    public static class Columns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(WakeMeProvider.ALARM_CONTACT_URI);

        public static final String TABLE_NAME = "ALARM_CONTACT";
        public static final String ALARM_ID = "alarmId";
        public static final String CONTACT_URI = "contactUri";
        public static final String CONTACT_IMAGE_URI = "contactImageUri";
        public static final String CONTACT_PHONE = "contactPhone";
        public static final String CONTACT_NAME = "contactName";
        public static final String NOTIFIED = "notified";
        public static final String IXRETEC_USER = "ixretecUser";

        private static final String SQL_FORMAT = "CREATE TABLE %s (" +
                "%s INTEGER PRIMARY KEY, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s INTEGER);";

        /**
         * The arguments fill the %s slots in order: the table name, _ID as the INTEGER primary
         * key, the alarm id as INTEGER, four TEXT columns (contact URI, name, phone, image URI),
         * then the two flags as INTEGER.
         */
        public static final String SQL_CREATE = String.format(SQL_FORMAT,
                TABLE_NAME,
                _ID,
                ALARM_ID,
                CONTACT_URI,
                CONTACT_NAME,
                CONTACT_PHONE,
                CONTACT_IMAGE_URI,
                NOTIFIED,
                IXRETEC_USER);

        public static final String[] QUERY_COLUMNS = {
                _ID,
                ALARM_ID,
                CONTACT_URI,
                CONTACT_NAME,
                CONTACT_PHONE,
                CONTACT_IMAGE_URI,
                NOTIFIED,
                IXRETEC_USER};

        /**
         * Each index is the position of its column in QUERY_COLUMNS; for example CONTACT_PHONE is
         * fifth, so it is index 4. A cursor made with any other projection would make the cursor
         * constructor read the wrong columns, so the two lists must change together.
         */
        public static final int INDEX_ID = 0;
        public static final int INDEX_ALARM_ID = 1;
        public static final int INDEX_CONTACT_URI = 2;
        public static final int INDEX_CONTACT_NAME = 3;
        public static final int INDEX_CONTACT_PHONE = 4;
        public static final int INDEX_CONTACT_IMAGE_URI = 5;
        public static final int INDEX_NOTIFIED = 6;
        public static final int INDEX_IXRETEC_USER = 7;
    }

    /**
     * Row id in the table. It stays 0 for an object built from field values until insert sets it,
     * and both delete and the background update match rows on it.
     */
    private int _id;
    private int alarmId;
    private Uri contactUri;
    private String contactName;
    private String contactPhone;
    private Uri contactImageUri = null;
    private boolean isNotified = false;
    private boolean isIxretecUser = false;

    /**
     * Circular contact image made by setBitmap; it is null when there is no image URI or when
     * loading fails.
     */
    private Bitmap bitmap;

    public AlarmContact(int alarmId, Uri contactUri, String contactName, Uri contactImageUri,
                        String contactPhone, boolean isNotified, boolean isIxretecUser) {
        this.alarmId = alarmId;
        this.contactUri = contactUri;
        this.contactName = contactName;
        this.contactPhone = contactPhone;
        this.contactImageUri = contactImageUri;
        this.isNotified = isNotified;
        this.isIxretecUser = isIxretecUser;
        setImageIfAvailable();
    }

    /**
     * Expects the cursor to be positioned on a row whose columns follow QUERY_COLUMNS. Both URI
     * columns are parsed back from the strings that getContentValues stored.
     */
    public AlarmContact(Cursor cursor) {
        _id = cursor.getInt(Columns.INDEX_ID);
        alarmId = cursor.getInt(Columns.INDEX_ALARM_ID);
        contactUri = Uri.parse(cursor.getString(Columns.INDEX_CONTACT_URI));
        contactName = cursor.getString(Columns.INDEX_CONTACT_NAME);
        contactPhone = cursor.getString(Columns.INDEX_CONTACT_PHONE);
        contactImageUri = Uri.parse(cursor.getString(Columns.INDEX_CONTACT_IMAGE_URI));
        // A stored 1 becomes true; any other value reads as false.
        isNotified = cursor.getInt(Columns.INDEX_NOTIFIED) == 1 ? true : false;
        isIxretecUser = cursor.getInt(Columns.INDEX_IXRETEC_USER) == 1 ? true : false;
        setImageIfAvailable();
    }

    /**
     * Runs at the end of both constructors, so the image load and crop happen on whichever thread
     * creates the object.
     */
    private void setImageIfAvailable() {
        if(getPhotoUri() != null) {
            setBitmap();
        }
    }

    /**
     * The provider's returned URI must carry the new row id as its second path segment; for
     * example, a path of /contacts/42 gives the segments [contacts, 42] and sets _id to 42.
     * parseInt throws if that segment is not a number.
     */
    public int insert(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(Columns.CONTENT_URI, getContentValues());
        final List<String> segments = uri.getPathSegments();
        _id = Integer.parseInt(segments.get(1));

        return _id;
    }

    /**
     * Shared by insert and the background update. _id is not put, so on insert the provider
     * assigns it. Both URIs are turned into strings here, so contactUri and contactImageUri must
     * be non-null, and the flags are put as booleans.
     */
    private ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put(Columns.ALARM_ID, alarmId);
        values.put(Columns.CONTACT_URI, contactUri.toString());
        values.put(Columns.CONTACT_NAME, contactName);
        values.put(Columns.CONTACT_PHONE, contactPhone);
        values.put(Columns.CONTACT_IMAGE_URI, contactImageUri.toString());
        values.put(Columns.NOTIFIED, isNotified);
        values.put(Columns.IXRETEC_USER, isIxretecUser);
        return values;
    }

    /**
     * Deletes the row whose _ID equals this object's _id, and returns that id rather than the
     * number of rows deleted.
     */
    public int delete(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final String where = Columns._ID + "=?";
        final String[] args = {Long.toString(_id)};
        resolver.delete(Columns.CONTENT_URI, where, args);
        Logger.v("removed contact from alarm Contacts [%d, %s]", _id, contactName);
        return _id;
    }

    /**
     * Returns before the write happens. The values are read only when the task runs, so field
     * changes made in the meantime are also saved.
     */
    public void update(Context context){
        updateInBackground(context, this);
    }

    public long getId() { return _id;}

    public void setNotified(boolean isNotified) { this.isNotified = isNotified; }

    public boolean isNotified() { return isNotified; }

    public Uri getContactUri() { return contactUri; }

    public boolean isIxretecUser() { return isIxretecUser; }

    public void setIxretecUser(boolean isIxretecUser) { this.isIxretecUser = isIxretecUser; }

    public String getName() { return contactName; }

    public void setName(String name) { this.contactName = name; }

    /**
     * The channel is derived from the stored phone, so it follows any later setPhone call.
     */
    public String getChannel() {
        return PhoneUtils.phoneToChannel(getPhone());
    }

    public String getPhone() { return contactPhone; }

    public void setPhone(String phone) { this.contactPhone = phone;}

    public Uri getPhotoUri() {return contactImageUri;}

    /**
     * Uses the application instance from WakeMe rather than a caller's context. Any exception from
     * reading or cropping the image is logged, and the contact is left with a null bitmap so that
     * a default image can be shown.
     */
    private void setBitmap() {
        // Get the content resolver instance for this context, and use it
        // to get a bitmap for the image URI.
        final Context context = WakeMe.instance();
        final ContentResolver contentResolver = context.getContentResolver();

        if (getPhotoUri() != null) {
            Bitmap bm = null;
            try {
                bm = MediaStore.Images.Media.getBitmap(contentResolver, getPhotoUri());
                // The bitmap is cropped to a circle; 1.0f and the black colour resource are passed
                // through to AppUtils.getCircular.
                bitmap = AppUtils.getCircular(bm, 1.0f, context.getResources().getColor(R.color.black));
            } catch (Exception e) {
                Logger.e("contact [%s] does not have image, use default", getName());
                bitmap = null;
            }
        }
        else {
            bitmap = null;
        }
    }

    @Override
    public String toString() {
        return String.format("[%s] [%s]", getName(), getPhone());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Matches the row by the contact's _id and writes the full set of current values on an
     * AsyncTask worker thread.
     */
    private void updateInBackground(final Context context, final AlarmContact alarmContact) {
        AsyncTask<Void,Void,AlarmContact> task = new AsyncTask<Void, Void, AlarmContact>() {
            @Override
            protected AlarmContact doInBackground(Void... params) {
                final ContentResolver resolver = context.getContentResolver();
                final String selection = String.format(Locale.US, "%s = ?", Columns._ID);
                final String[] paramValues = {Integer.toString(alarmContact._id)};
                final int numRows = resolver.update(Columns.CONTENT_URI,
                        alarmContact.getContentValues(), selection, paramValues);
                // Exactly one updated row counts as success. Zero rows, for example when _id is
                // still 0 because insert never ran, is logged as an error and the task yields
                // null.
                if(numRows != 1) {
                    Logger.e("Error updating contact alarm [%d]", alarmContact._id);
                    return null;
                }
                Logger.v("alarm contact [%d, %s] updated", alarmContact._id, alarmContact.getName());
                return alarmContact;
            }
        };
        task.execute();
    }
}
