/*
 * Creates the SQLite database that backs the provider, building the alarms, alarm-contact and
 * feed-item tables from the SQL each model class supplies. On any version change it drops all
 * three tables and rebuilds them empty, so stored rows are lost.
 */
package com.ixretec.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixretec.android.alarm.Alarm;
import com.ixretec.android.alarm.AlarmContact;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.log.Logger;

class WakeMeDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wakeme.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which wipes every table.
     */
    private static final int DATABASE_VERSION = 1;

    public WakeMeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Alarm.Columns.SQL_CREATE);
        db.execSQL(AlarmContact.Columns.SQL_CREATE);
        db.execSQL(FeedItem.Columns.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Logger.v(
                "Upgrading alarms database from ver [%d] to ver [%d] - data will be destroyed",
                oldVersion, currentVersion);
        // These are the table names the provider reads and writes, and IF EXISTS lets each drop
        // pass on a database where that table was never made.
        db.execSQL("DROP TABLE IF EXISTS ALARMS");
        db.execSQL("DROP TABLE IF EXISTS ALARM_CONTACT");
        db.execSQL("DROP TABLE IF EXISTS FEED_ITEMS");
        // Rebuilding through onCreate keeps the new schema identical to a fresh install.
        onCreate(db);
    }
}
