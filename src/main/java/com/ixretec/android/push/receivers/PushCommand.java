/*
 * Base class for push handlers. Each subclass implements execute, while the base supplies the
 * command's map key, an analytics service, a title formatter and a feed lookup. The lookup matches
 * owner phone, alarm id and feed item type, and returns the first matching row as a FeedItem, or
 * null.
 */
package com.ixretec.android.push.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.google.inject.Injector;
import com.ixretec.android.analytics.AnalyticsService;
import com.ixretec.android.app.WakeMe;
import com.ixretec.android.feed.FeedItem;
import com.ixretec.android.feed.FeedItemTypes;
import com.ixretec.android.feed.FeedItemsFactory;

import java.util.Locale;

import org.json.JSONObject;

import roboguice.RoboGuice;

public abstract class PushCommand {

    private static final String TITLE_PHONE_NAME = "%s (%s)";
    private static final String TITLE_PHONE = "%s";

    protected final String commandName;

    protected AnalyticsService analytics;

    protected PushCommand() {
        // The simple class name, such as "ContentAdded", is the key PushCommandsModule uses.
        commandName = getClass().getSimpleName();
        // Resolved through the application's base injector, so WakeMe.instance() must be available
        // when any command is constructed.
        Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(WakeMe.instance());
        analytics = injector.getInstance(AnalyticsService.class);
    }

    public String getName() {
        return commandName;
    }

    public abstract void execute(Context context, JSONObject pushDataJson);

    /**
     * Example: ("Ann", "555") gives "Ann (555)", while (null, "555") or ("555", "555") gives
     * "555".
     */
    protected String getNotificationTitle(String senderName, String senderMobile) {
        // Without a known contact name only the phone number is shown
        return senderName == null || senderName.equals(senderMobile) ?
                String.format(Locale.US, TITLE_PHONE, senderMobile) :
                String.format(Locale.US, TITLE_PHONE_NAME, senderName, senderMobile);
    }

    protected FeedItem searchForExistingFeedItem(Context context, String senderMobile,
                                                 int alarmId, FeedItemTypes type) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = String.format(Locale.US, "%s = ? AND %s = ? AND %s = ?",
                "ownerPhone", "alarmId", "type");
        // The type is matched by its ordinal, the same form ContentAdded writes into the type
        // column.
        String[] selectionArgs = new String[]{senderMobile, Integer.toString(alarmId), Integer.toString(type.ordinal())};
        Cursor c = contentResolver.query(FeedItem.Columns.CONTENT_URI, null, selection, selectionArgs, null);

        FeedItem feedItem = null;
        // When several rows match, only the first is turned into a FeedItem.
        if (c.getCount() != 0) {
            c.moveToFirst();
            feedItem = FeedItemsFactory.createFromCursor(c);
        }
        c.close();

        return feedItem;
    }
}
