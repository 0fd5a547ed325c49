/*
 * Models one alarm row with its schedule, alert sound, vibrate flag, label and counts of invited
 * contacts and content. An instance is read from a cursor whose columns follow
 * Columns.QUERY_COLUMNS, written back through getContentValues, and passed between Android
 * components as a Parcelable. Columns keeps the table name, create statement, projection and
 * cursor indices, which must stay in step with one another.
 */
package com.ixretec.android.alarm;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixretec.android.provider.WakeMeProvider;
import com.ixretec.android.utils.AppUtils;

public class Alarm implements Parcelable {

    // Used to indicate no alert was chosen by the user.
    public final static Uri NO_RINGTONE_URI = Uri.EMPTY;

    /**
     * Read from _id but never put into getContentValues, so the row is chosen separately on update
     * and assigned by the table on insert.
     */
    public int id; // alarm db id
    public boolean enabled;
    public int hour;
    public int minutes;
    /**
     * A coded value of 0 means no repeat days until it is set.
     */
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    /**
     * Zero means no absolute time is stored; getTimeForDisplay then formats from hour and minutes.
     */
    public long time;
    public boolean vibrate;
    public Uri alert;
    public String label;
    public int invitedContacts = 0; // contacts invited for this alarm
    public int hasContent; // non-zero when this alarm has content
    public boolean silent;

    /**
     * The cursor must sit on a row fetched with QUERY_COLUMNS as its projection, since the INDEX_
     * constants are positions in that array, with _id first.
     */
    public Alarm(Cursor c) {
        this.id = c.getInt(Columns.INDEX_ALARM_ID);
        // Only a stored value of exactly 1 counts as enabled; getContentValues writes 1 or 0 to
        // match.
        this.enabled = c.getInt(Columns.INDEX_ALARM_ENABLED) == 1;
        this.hour = c.getInt(Columns.INDEX_ALARM_HOUR);
        this.minutes = c.getInt(Columns.INDEX_ALARM_MINUTES);
        this.daysOfWeek = new DaysOfWeek(c.getInt(Columns.INDEX_ALARM_DAYS_OF_WEEK));
        this.time = c.getLong(Columns.INDEX_ALARM_TIME);
        this.vibrate = c.getInt(Columns.INDEX_ALARM_VIBRATE) == 1;
        String alertString = c.getString(Columns.INDEX_ALARM_ALERT);
        setAlert(alertString);
        this.label = c.getString(Columns.INDEX_ALARM_LABEL);
        this.invitedContacts = c.getInt(Columns.INDEX_ALARM_CONTACTS);
        this.hasContent = c.getInt(Columns.INDEX_HAS_CONTENT);
        readAlarmContent();
    }

    /**
     * Three cases: "silent" sets silent and leaves alert null; any other non-empty string is
     * parsed as a Uri; null or "" falls back to the system default alarm ringtone. Clearing alert
     * first is what leaves it null on the silent path.
     */
    private void setAlert(String alertString) {
        alert = null;
        if("silent".equals(alertString)){
            silent = true;
        }else if(!TextUtils.isEmpty(alertString)) {
            alert = Uri.parse(alertString);
        }else{
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
    }

    public void readAlarmContent(){

    }

    public long getTimeInMillis() {
        return time;
    }

    /**
     * With time 0, hour 7 and minutes 5, the text comes from those two fields; with any non-zero
     * time it comes from the millisecond value.
     */
    public CharSequence getTimeForDisplay() {
        return getTimeInMillis() == 0 ?
                AppUtils.formatTimeForDisplay(hour, minutes)
                : AppUtils.formatTimeForDisplay(getTimeInMillis());
    }

    /**
     * Produces the column values for an insert or update, leaving out _id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Columns.ENABLED, (enabled)?1:0);
        values.put(Columns.HOUR, hour);
        values.put(Columns.MINUTES, minutes);
        // The packed day bits are stored as one integer and rebuilt later through the
        // DaysOfWeek(int) constructor.
        values.put(Columns.DAYS_OF_WEEK, daysOfWeek.getCoded());
        values.put(Columns.ALARM_TIME, time);
        values.put(Columns.VIBRATE, vibrate);
        // A silent alarm has no alert and writes the "silent" sentinel back.
        values.put(Columns.ALERT, silent && alert == null ? "silent" : alert.toString());
        values.put(Columns.LABEL, label);
        values.put(Columns.INVITED_CONTACTS, invitedContacts);
        values.put(Columns.HAS_CONTENT, hasContent);

        return values;
    }

    // stuff for Parcelable =========================================================================
    // ==============================================================================================

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in Alarm(Parcel) field for field, with silent
     * last on both sides; any change to one side must be made to the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // Booleans travel as single bytes, and the reader treats any non-zero byte as true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeInt(this.hour);
        dest.writeInt(this.minutes);
        dest.writeParcelable(this.daysOfWeek, flags);
        dest.writeLong(this.time);
        dest.writeByte(this.vibrate ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.alert, 0);
        dest.writeString(this.label);
        dest.writeInt(this.invitedContacts);
        dest.writeInt(this.hasContent);
        dest.writeByte((byte) (silent ? 1 : 0));
    }

    /**
     * Rebuilds an alarm from a parcel in the same order writeToParcel used; it does not go through
     * setAlert, so alert is taken exactly as it was written.
     */
    protected Alarm(Parcel in) {
        this.id = in.readInt();
        this.enabled = in.readByte() != 0;
        this.hour = in.readInt();
        this.minutes = in.readInt();
        this.daysOfWeek = in.readParcelable(DaysOfWeek.class.getClassLoader());
        this.time = in.readLong();
        this.vibrate = in.readByte() != 0;
        this.alert = in.readParcelable(Uri.class.getClassLoader());
        this.label = in.readString();
        this.invitedContacts = in.readInt();
        this.hasContent = in.readInt();
        this.silent = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild Alarm objects, and arrays of them, from parcels.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    // =============================================================================================
    // =============================================================================================

    public static class Columns implements BaseColumns {
        public static final String TABLE_NAME = "ALARMS";

        public static final Uri CONTENT_URI = Uri.parse(WakeMeProvider.ALARMS_URI);

        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        public static final String DAYS_OF_WEEK = "daysOfWeek";
        public static final String ALARM_TIME = "alarmTime";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String ALERT = "alert";
        public static final String LABEL = "label";
        public static final String INVITED_CONTACTS = "invitedContacts";
        public static final String HAS_CONTENT = "hasContent";

        /**
         * Used when filtering enabled alarms.
         */
        public static final String WHERE_ENABLED = ENABLED + "=1";

        /**
         * Sorts by hour and then minutes in ascending order, with hour using SQL's default
         * ascending; for two 7:30 alarms with ids 5 and 9, the one with id 9 comes first.
         */
        public static final String DEFAULT_SORT_ORDER =
            HOUR + ", "
                + MINUTES + " ASC, "
                + _ID + " DESC";

        /**
         * The columns follow _id in the same order as QUERY_COLUMNS, so the INDEX_ constants also
         * describe a row read with all columns in table order. Flags and counts are INTEGER, while
         * alert and label are TEXT.
         */
        public static final String SQL_CREATE = String.format(
            "CREATE TABLE %s (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s INTEGER);",
            TABLE_NAME,
            HOUR,
            MINUTES,
            DAYS_OF_WEEK,
            ALARM_TIME,
            ENABLED,
            VIBRATE,
            ALERT,
            LABEL,
            INVITED_CONTACTS,
            HAS_CONTENT
        );

        /**
         * Each index is a position in QUERY_COLUMNS; adding or moving a column means updating this
         * list, the projection and SQL_CREATE together.
         */
        public static final int INDEX_ALARM_ID = 0;
        public static final int INDEX_ALARM_HOUR = 1;
        public static final int INDEX_ALARM_MINUTES = 2;
        public static final int INDEX_ALARM_DAYS_OF_WEEK = 3;
        public static final int INDEX_ALARM_TIME = 4;
        public static final int INDEX_ALARM_ENABLED = 5;
        public static final int INDEX_ALARM_VIBRATE = 6;
        public static final int INDEX_ALARM_ALERT = 7;
        public static final int INDEX_ALARM_LABEL = 8;
        public static final int INDEX_ALARM_CONTACTS = 9;
        public static final int INDEX_HAS_CONTENT = 10;

        /**
         * The projection the cursor constructor expects, with _id first and the remaining columns
         * in table order.
         */
        public static final String[] QUERY_COLUMNS = {
            _ID,
            HOUR,
            MINUTES,
            DAYS_OF_WEEK,
            ALARM_TIME,
            ENABLED,
            VIBRATE,
            ALERT,
            LABEL,
            INVITED_CONTACTS,
            HAS_CONTENT
        };
    }
}
